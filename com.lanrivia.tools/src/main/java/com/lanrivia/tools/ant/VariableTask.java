/*
 * Sets an Ant project property named by name, either by copying the current value of the property
 * named by from ("copy", the default) or by assigning the literal value ("set"). validateOperation
 * checks that the attributes the chosen operation needs are non-empty. executeOperation then reads
 * or writes the project's properties to match.
 */
package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * This class will add a variable to the ant project
 */
public class VariableTask extends AbstractToolTask 
{
	private static final String OPERATION_COPY = "copy";
	private static final String OPERATION_SET = "set";

	private String name = null;
	private String value = null;
	private String from = null;
	/**
	 * Defaults to copy, so a task that gives only name and from copies without naming the
	 * operation.
	 */
	private String operation = OPERATION_COPY;
	
	/**
	 * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
	 */
	protected void executeOperation()
		throws BuildException 
	{
		if (operation.equals(OPERATION_COPY))
		{
			logOperation(new StringBuffer("copying ")
				.append(from)
				.append("(")
				.append(getProject().getProperty(from))
				.append(") to ")
				.append(name)
				.toString());
			
			// A from property that is not defined yields null here; the target property is then
			// left untouched and only a warning is logged.
			String fromValue = getProject().getProperty(from);
			
			if (fromValue == null)
			{
				logOperation(
					new StringBuffer("property ")
						.append(from)
						.append("is not set, not setting ")
						.append(name)
						.toString(),
					Project.MSG_WARN);
			}
			else
			{
				getProject().setProperty(name, fromValue);
			}
		}
		
		if (operation.equals(OPERATION_SET))
		{
			logOperation(new StringBuffer("setting ")
				.append(name)
				.append(" to ")
				.append(value)
				.toString());

			// The literal value is written as given, with no lookup of other properties.
			getProject().setProperty(name, value);
		}
	}

	/**
	 * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
	 */
	protected void validateOperation()
		throws BuildException 
	{
		if ((operation == null) || (operation.length() == 0))
		{
			throw new BuildException("operation must be specified and can not have a zero length");
		}
		if ((name == null) || (name.length() == 0))
		{
			throw new BuildException("name must be specified and can not have a zero length");
		}
		// Operation and name are checked for every operation, but from is required only for copy
		// and value only for set, matching what executeOperation reads.
		if (operation.equals(OPERATION_COPY))
		{
			if ((from == null) || (from.length() == 0))
			{
				throw new BuildException("from must be specified and can not have a zero length");
			}
		}
		else if (operation.equals(OPERATION_SET))
		{
			if ((value == null) || (value.length() == 0))
			{
				throw new BuildException("value must be specified and can not have a zero length");
			}
		}
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getFrom()
	{
		return from;
	}
	
	public void setFrom(String from)
	{
		this.from = from;
	}
	
	public String getOperation()
	{
		return operation;
	}
	
	public void setOperation(String operation)
	{
		this.operation = operation;
	}
}

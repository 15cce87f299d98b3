package com.lanrivia.tools.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * The abstract implementation of a ANT task.  Allows for organized processing
 * of the tasks logic.  Override methods to use these standardized hooks.
 * 
 */
public abstract class AbstractTask extends Task
{
	// Constants
	protected static final String eol = System.getProperty("line.separator", "\n");
	protected static final String STARS = "***********************************************************";
	
	/** 
	 * Called by ANT task manager.  Uses the template pattern to loosely specify 
	 * a method of execution. Non ANT usage of this template should be uncommon 
	 * but possible.
	 */
	public void execute() throws BuildException
	{
		try	
		{
			setupOperation();
			logOperation();
			validateOperation();
			executeOperation();
		}
		catch(BuildException ex)
		{
			throw ex;
		}
		catch(RuntimeException ex)
		{
			log(ex.getLocalizedMessage(), Project.MSG_ERR);
			throw new BuildException("runtime exception executing ant task", ex);
		}		
	}

	/**
	 * Optional override.  Used in setting up the task.  Example of use is if 
	 * the user_dir property is an always needed reference and can be centralized.
	 */
	protected void setupOperation()
	{}
	
	/**
	 * Optional override.  Used to centrally log output info
	 */
	protected void logOperation()
	{}
	
	/**
	 * Optional override.  Used to validate before operation executes. Should 
	 * throw a ANT BuldException for invalid.
	 * @throws BuildException for invalid values
	 */
	protected void validateOperation() throws BuildException
	{}

	/**
	 * Executes the defined task operation.
	 * @throws BuildException if the task could not execute properly.
	 */
	protected void executeOperation() throws BuildException
	{}

	/** 
	 * Utility logging mechanism.
	 */
	public void logAttributeNoQuotes(String name, String value, int level)
	{
		log("\t"+name+" = " +value, level);
	}
	
	/** Utility logging mechanism, default level.
	 */
	public void logAttributeNoQuotes(String name, String value)
	{
		log("\t"+name+" = " +value, Project.MSG_VERBOSE);
	}

	/** Utility logging mechanism for boolean setting.
	 */
	public void logAttribute(String name, boolean value, int level)
	{
		logAttributeNoQuotes(name, value ? "true" : "false", level);
	}

	/** Utility logging mechanism, default level.
	 */
	public void logAttribute(String name, boolean value)
	{
		logAttributeNoQuotes(name, value ? "true" : "false");
	}

	/** Utility logging mechanism for int setting.
	 */
	public void logAttribute(String name, int value, int level)
	{
		logAttributeNoQuotes(name, Integer.toString(value), level);
	}

	/** Utility logging mechanism, default level.
	 */
	public void logAttribute(String name, int value)
	{
		logAttributeNoQuotes(name, Integer.toString(value));
	}

	/** Utility logging mechanism for String setting.
	 * Prints value in quotes, or prints <null> if value is null.
	 */
	public void logAttribute(String name, String value, int level)
	{
		logAttributeNoQuotes(name, (value != null ) ? "\"" + value +"\"" : "<null>", level);
	}

	/** Utility logging mechanism for String setting, default level.
	 * Prints value in quotes, or prints <null> if value is null.
	 */
	public void logAttribute(String name, String value)
	{
		logAttributeNoQuotes(name, (value != null ) ? "\"" + value +"\"" : "<null>");
	}

	/** Utility logging mechanism for a File setting.
	 * Prints the path, its full path and whether it exists, or prints <null> if file is null.
	 */
	public void logAttribute(String name, File file, int level)
	{
		logAttributeNoQuotes(name, file != null ? file.getPath() : "<null>", level);
		if (file != null)
		{
			logAttribute("\tfull path", file.getAbsolutePath(), level);
			logAttribute("\texists", file.exists(), level);
		}
	}

	/** Utility logging mechanism for a File setting, default level.
	 * Prints the path, its full path and whether it exists, or prints <null> if file is null.
	 */
	public void logAttribute(String name, File file)
	{
		logAttributeNoQuotes(name, file != null ? file.getPath() : "<null>");
		if (file != null)
		{
			logAttribute("\tfull path", file.getAbsolutePath());
			logAttribute("\texists", file.exists());
		}
	}

	public void logOperation(String msg, int level)
	{
		log(msg != null ? msg : "<Msg Null>", level);
	}

	public void logOperation(String msg)
	{
		log(msg, Project.MSG_INFO);
	}

	public void logOperation(File file, int level)
	{
		logOperation(file != null ? file.getPath() : "<null>", level);
	}

	public void logOperation(File file)
	{
		logOperation(file != null ? file.getPath() : "<null>");
	}

}

/*
 * Runs a chain of nested class path operations over the given Ant path and stores the final path
 * string in an Ant property. Through the inherited execute, logOperation first prints the
 * settings. Next, validateOperation rejects a missing path, a missing property or an empty
 * operation list. Only then does executeOperation apply the operations, in the order they were
 * added.
 */
package com.lanrivia.tools.ant;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

/**
 * Applies the nested class path operations to the given path and stores the
 * resulting path in the output property.
 * 
 */
public class ClassPathModifier extends AbstractTask
{
	private Path path;
	private String outProperty;
	private ArrayList operations = new ArrayList();
		
	protected void executeOperation() throws BuildException
	{
		Iterator iter = operations.iterator();
		while (iter.hasNext())
		{
			IClassPathOperation operation = (IClassPathOperation)iter.next();
			// Each operation receives the previous result, and the field is overwritten, so after
			// a run getPath returns the modified path.
			path = operation.doOperation(path);				
    	}
		getProject().setProperty(getOutProperty(), path.toString());
	}
	
	protected void logOperation()
	{
		log("eclipsetools.modifyClasspath");
		// This runs before validation, so path may still be null here.
		logAttribute("path", path == null ? "null" : path.toString());
		logAttribute("outProperty", outProperty);
		logAttribute("operation count", operations.size());
	}

	protected void validateOperation() throws BuildException
	{
		if(path == null)
		{
			throw new BuildException("there must be a path specified");		
		}
		if(outProperty == null)
		{
			throw new BuildException("there must be an output property set");		
		}
		if(operations.size() == 0)
		{
			throw new BuildException("there must be at least one operation");		
		}
	}

	public void addConfigured(IClassPathOperation operation)
	{
		// Null operations are ignored; every stored element is later cast to IClassPathOperation.
		if(operation != null)
		{
			operations.add(operation);
		}
	}

	public void addConfigured(ClassPathOperationAdd operation)
	{
		if(operation != null)
		{
			operations.add(operation);
		}
	}

	public void addConfigured(ClassPathOperationRemove operation)
	{
		if(operation != null)
		{
			operations.add(operation);
		}
	}

	public Path getPath()
	{
		return path;
	}

	public void setPath(Path path)
	{
		this.path = path;
	}

	public String getOutProperty()
	{
		return outProperty;
	}

	public void setOutProperty(String outProperty)
	{
		this.outProperty = outProperty;
	}

}

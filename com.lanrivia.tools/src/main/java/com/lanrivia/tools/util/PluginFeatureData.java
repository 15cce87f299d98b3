/*
 * Records what a lookup learned about one plugin or feature id: the id, a type constant from
 * ResourceUtils, a found flag and the project. ResourceUtils.processProject creates these and
 * stores them in projectCache under the id, and projectForId hands back getProject from a cached
 * entry.
 */
package com.lanrivia.tools.util;

import org.eclipse.core.resources.IProject;

/**
 * Contains metadata about a plugin or feature project
 * 
 *
 */
class PluginFeatureData
{
	private String id = null;
	/**
	 * Defaults to PLUGIN_TYPE until a constructor or setType replaces it.
	 */
	private int    type = ResourceUtils.PLUGIN_TYPE;
	/**
	 * Stays null when the three-argument constructor is used, as for UNKNOWN_TYPE entries.
	 */
	private IProject project = null;
	private boolean found = false;

	public PluginFeatureData(String id, int type, boolean found)
	{
		super();
		this.id = id;
		this.type = type;
		this.found = found;
	}
	

	public PluginFeatureData(String id, int type, boolean found, IProject project)
	{
		this(id, type, found);
		this.project = project;
	}

	
	public boolean isFound()
	{
		return found;
	}

	
	public String getId()
	{
		return id;
	}
	
	public IProject getProject()
	{
		return project;
	}

	
	public int getType()
	{
		return type;
	}

	
	public void setFound(boolean found)
	{
		this.found = found;
	}
	
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	
	public void setProject(IProject project)
	{
		this.project = project;
	}
	
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	
}

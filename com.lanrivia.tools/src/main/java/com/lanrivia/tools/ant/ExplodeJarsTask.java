/*
 * Ant task that hands one plugin root directory to ExplodeJars to expand the jar files found
 * there. setupOperation turns the pluginRootDirectory attribute into a canonical File,
 * validateOperation requires that File to be a readable and writable directory, and
 * executeOperation runs the expansion, turning an IOException into a BuildException.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.classpath.ExplodeJars;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Ant task to explode all the jar files in a plugin root directory.
 *
 * <p>Usage:</p>
 * <pre>
 *    <taskdef resource="instantiations-ant-tools.properties" />
 *    <explodejars pluginRootDirectory="/a/b/c"/>
 * </pre>
 *
 */
public class ExplodeJarsTask extends AbstractToolTask {
	private String pluginRootDirectory = null;
	private File pluginRootDirectoryFile = null;
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
	 */
	protected void executeOperation() throws BuildException {
		ExplodeJars expJars = new ExplodeJars(pluginRootDirectoryFile);
		try {
			expJars.explode();
		} catch(IOException e) {
			throw new BuildException("IO error expanding jar files", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#logOperation()
	 */
	protected void logOperation() {
		log("Running ExplodeJars", Project.MSG_INFO);
		logAttribute("Plugin Root Directory", pluginRootDirectoryFile);
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#setupOperation()
	 */
	protected void setupOperation() {
		// With no attribute the File stays null; validateOperation then throws on the null or
		// empty string before it would touch the File.
		if(pluginRootDirectory != null) {
			pluginRootDirectoryFile = new File(pluginRootDirectory);
			try {
				// Canonical form resolves . and .. segments; if that fails the absolute path is
				// used instead.
				pluginRootDirectoryFile = pluginRootDirectoryFile.getCanonicalFile();
			} catch(IOException e) {
				pluginRootDirectoryFile = pluginRootDirectoryFile.getAbsoluteFile();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
	 */
	protected void validateOperation() throws BuildException {
		if(pluginRootDirectory == null || pluginRootDirectory.length() == 0)
			throw new BuildException("the plugin root directory must be specified and it can not be an empty string");
		// These checks read pluginRootDirectoryFile, so setupOperation must have run before this
		// method.
		if(!pluginRootDirectoryFile.isDirectory())
			throw new BuildException("the plugin root directory must be a directory");
		if(!pluginRootDirectoryFile.canRead())
			throw new BuildException("the plugin root directory must be readable");
		if(!pluginRootDirectoryFile.canWrite())
			throw new BuildException("the plugin root directory must be writeable");
	}

	public String getPluginRootDirectory() {
		return pluginRootDirectory;
	}
	public void setPluginRootDirectory(String pluginRootDirectory) {
		this.pluginRootDirectory = pluginRootDirectory;
	}
	
	
}

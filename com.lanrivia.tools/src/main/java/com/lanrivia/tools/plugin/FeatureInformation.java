package com.lanrivia.tools.plugin;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FeatureInformation extends AbstractPluginInformation {
    /**
     * The setters replace these maps wholesale rather than copying into them.
     */
    private HashMap plugins = new HashMap();
    private HashMap includes = new HashMap();
    private File featurexml = null;
    private File featureLocation = null;
	/**
	 * @return Returns the includes.
	 */
	public HashMap getIncludes() {
		return includes;
	}
	/**
	 * @param includes The includes to set.
	 */
	public void setIncludes(HashMap includes) {
		this.includes = includes;
	}
	/**
	 * @return Returns the plugins.
	 */
	public HashMap getPlugins() {
		return plugins;
	}
	/**
	 * @param plugins The plugins to set.
	 */
	public void setPlugins(HashMap plugins) {
		this.plugins = plugins;
	}
	/**
	 * @return Returns the featurexml.
	 */
	public File getFeaturexml() {
		return featurexml;
	}
	/*
	 * 
	 * @param featurexml The featurexml to set.
	 */
	public void setFeaturexml(File featurexml) {
		this.featurexml = featurexml;
		// Dropping the extension and then one segment gives the containing directory, e.g.
		// /a/x/feature.xml to /a/x/feature to /a/x. featurexml must not be null.
		IPath path = new Path(featurexml.getAbsolutePath());
		path = path.removeFileExtension();
		path = path.removeLastSegments(1);
		path = path.removeTrailingSeparator();
		featureLocation = path.toFile();
	}
	
	/**
	 * This is null until setFeaturexml has been called.
	 */
	public File getFeatureLocation() {
		return featureLocation;
	}
}

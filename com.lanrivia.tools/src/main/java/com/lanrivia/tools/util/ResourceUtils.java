/*
 * Refreshes workspace resources from the file system and finds the workspace project, version,
 * plugins and included features for a plugin or feature id. findProjectForId is the central
 * search: it scans open projects, matches their PDE nature against the requested type, and reads
 * each candidate's feature or plugin manifest to compare ids. The version, plugin and include
 * lookups call it first; when a feature is not in the workspace they fall back to locations and
 * bundles from BundleManager. A separate path, projectForId with processProject, records results
 * in the static projectCache, which clearCache empties.
 */
package com.lanrivia.tools.util;

import com.lanrivia.tools.BundleManager;
import com.lanrivia.tools.ToolsDebugOptions;
import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.ToolsTracer;
import com.lanrivia.tools.plugin.FeatureInformation;
import com.lanrivia.tools.plugin.FeatureManifestReader;
import com.lanrivia.tools.plugin.PluginManifest;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Utilities for refreshing workspace resources and locating plugin and feature projects.
 *
 */
public class ResourceUtils
{
	/**
	 * Type constants passed as the type argument of findProjectForId and stored in
	 * PluginFeatureData.
	 */
	public static final int FEATURE_TYPE = 1;
	public static final int PLUGIN_TYPE = 2;
	public static final int UNKNOWN_TYPE = 3;

	/**
	 * Maps a searched id to its PluginFeatureData; shared by every caller in the JVM, filled by
	 * processProject, read by projectForId and emptied only by clearCache.
	 */
	private static Map projectCache =  new HashMap(15);


	public static void refreshLocal(File file)
	{
		if (file == null)
			return;
		// Converts to an absolute path so the workspace can map the file's location; a null file
		// is ignored.
		refreshLocal(new Path(file.getAbsolutePath()));
	}


	public static void refreshLocal(IPath path)
	{
		if (path == null)
			return;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The file system decides container versus file, so a path that does not exist is treated
		// as a file; a null resource from either lookup is ignored by the IResource overload.
		refreshLocal(path.toFile().isDirectory() ? root.getContainerForLocation(path) : root.getFileForLocation(path));
	}


	public static void refreshLocal(IResource res)
	{
		if (res == null)
			return;
		try
		{
			// DEPTH_INFINITE refreshes the resource and everything below it; the null monitor
			// means no progress is reported. A failure is logged rather than thrown, so callers
			// carry on.
			res.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		catch (CoreException e)
		{
			ToolsLog.logError("Failed to refresh " + res.getFullPath(), e); //$NON-NLS-1$
		}
	}

	/**
	 * getProject returns a handle for the name whether or not such a project exists, so a non-null
	 * result does not prove the project is present; null comes back only when the workspace or its
	 * root is null.
	 */
	public static IProject pluginProjectFor(String pluginName)
	{
		IProject project = null;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		if (workspace != null)
		{
			IWorkspaceRoot root = workspace.getRoot();
			if (root != null)
			{
				project = root.getProject(pluginName);
			}
		}
		return project;
	}


	/**
	 * Looks through the workspace for a project with the given plugin or feature id
	 * Caches the identifier for later retrieval via Id.
	 * 
	 * @param pluginFeatureId
	 * @return IProject for a plugin or feature
	 * @throws CoreException
	 */
	private static IProject projectForId(String pluginFeatureId) throws CoreException
	{
		IProject[] projects = null;
		IProject ret = null;

		// A cached entry is returned as-is, including a null project from an UNKNOWN_TYPE entry,
		// without rescanning the workspace.
		PluginFeatureData pfdata = (PluginFeatureData)projectCache.get(pluginFeatureId);
		if (pfdata == null)
		{
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			if (workspace != null)
			{
				IWorkspaceRoot root = workspace.getRoot();
				if (root != null)
				{
					projects = root.getProjects();
					for (int i = 0; i < projects.length; i++)
					{
						// Only projects with the PDE plugin nature are processed, and ret is
						// overwritten for each one, so the value from the last such project is
						// what is returned.
						if (projects[i].getNature("org.eclipse.pde.PluginNature") != null) {
							ret = processProject(projects[i], pluginFeatureId);
						}
					}
					return ret;
				}
			}
		}
		else {
			ret = pfdata.getProject();
		}
		return ret;
	}
	
	/**
	 * Paths relative to a project root, resolved with project.getFile for each project examined.
	 */
	private static final IPath pathFeature = new Path("feature.xml");
	private static final IPath pathPlugin = new Path("plugin.xml");
	private static final IPath pathManifest = new Path("META-INF/MANIFEST.MF");
	
	private static IProject processProject(IProject project, String id) throws CoreException {
		IFile fileFeature = project.getFile(pathFeature);
		IFile filePlugin = project.getFile(pathPlugin);
		IFile fileManifest = project.getFile(pathManifest);
		boolean found = false;
		IProject ret = null;
		PluginFeatureData fpdata = null;
		
		String message = "ResourceUtil: findProjectForId: Found open project " 
								+ project.getName();
		// With RESOURCE_UTILS tracing on, the project is only traced; classification and the cache
		// update in the else branch run only when tracing is off.
		if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS))
		{
			ToolsTracer.trace(ToolsDebugOptions.RESOURCE_UTILS, message);
		}
		else
		{
			// feature.xml is checked first, so a project holding both feature.xml and a plugin
			// manifest is classified as a feature.
			if (fileFeature != null) {
				found = processFeature(project, fileFeature, id);
				fpdata = new PluginFeatureData(id, FEATURE_TYPE, found, project);
			}
			else if (fileManifest != null || filePlugin != null) {
				found = processPlugin(project, id);
				fpdata = new PluginFeatureData(id, PLUGIN_TYPE, found, project);
			}
			else {
				fpdata = new PluginFeatureData(id, UNKNOWN_TYPE, found);
			}
			// The entry is keyed by the searched id rather than the project, so each project
			// processed for the same id replaces the previous entry.
			projectCache.put(id, fpdata);
		}
		return ret;
	}
	

	public static void clearCache() {
		projectCache.clear();
	}
	
	
	private static boolean processFeature(IProject project, IFile fileFeature, String id) throws CoreException {
	 	// Derives a folder path from the feature file's workspace path, for example
	 	// /myfeature/feature.xml becomes /myfeature/feature, then /myfeature, then /myfeature with
	 	// no trailing separator.
	 	IPath pathTmp = fileFeature.getFullPath();
		pathTmp = pathTmp.removeFileExtension();
		pathTmp = pathTmp.removeLastSegments(1);
		pathTmp = pathTmp.removeTrailingSeparator();
		
		FeatureManifestReader freader = new FeatureManifestReader(pathTmp.toFile());
		freader.readFeatureFile();
		FeatureInformation finfo = freader.getInfo();
		if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
			ToolsTracer.trace(
				ToolsDebugOptions.RESOURCE_UTILS, 
				"ResourceUtil: processFeature: finfo.getId = |" + finfo.getId() + "|" + 
				" id = |" + id + "|" );
		}
		// Exact, case-sensitive comparison of the manifest id with the searched id.
		return finfo.getId().equals(id);
	}
	
	private static boolean processPlugin(IProject project, String id) throws CoreException {
		boolean ret = false;
		PluginManifest pm = new PluginManifest(project.getLocation().toFile());
		// The library paths are read and discarded before getId, the same order used in
		// findProjectForId and findVersionForPluginWithId.
		pm.getLibraryPaths();
		if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
			ToolsTracer.trace(
				ToolsDebugOptions.RESOURCE_UTILS,
				"ResourceUtil: findProjectForId: pm.getId = |" + pm.getId() + "|" + 
				"id = |" + id + "|" );
		}
		return ret;
	}
	
	
	
	
	/**
	 * Wraps the message and cause in a Status carrying the plug-in id com.lanrivia.tools and a
	 * code from Errors; the caller throws the result, e.g. XMLUtils on a SAXException passes
	 * XMLUtils_SAX_Exception_processing (0x066).
	 */
	public static CoreException buildCoreException(int severity, int error, String message,  Throwable throwable) {
		IStatus status = new Status(severity, "com.lanrivia.tools", error, message, throwable);
		return new CoreException(status);
	}
	
	// TODO This method needs to cache it's data!!!
	public static IProject findProjectForId(String id, int type) throws CoreException {
		// Any type other than FEATURE_TYPE is labelled plugin in the trace text.
		String message = "ResourceUtil: findProjectForId: Looking for loaded project for " 
			+ id + " of type " + (type == FEATURE_TYPE ? "Feature" : "plugin");
		if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
			ToolsTracer.trace(ToolsDebugOptions.RESOURCE_UTILS, message);
		}
		
		IProject ret = null;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot workspaceRoot = workspace.getRoot();
		// Every project is rescanned and its manifest reread on each call, so the cost grows with
		// the number of open projects.
		IProject[] projects = workspaceRoot.getProjects();
		for (int i = 0; i < projects.length; i++) {
			IProject project = projects[i];
			// Closed projects are skipped, so a matching project that is closed yields null.
			if (project.isOpen()) {
				message = "ResourceUtil: findProjectForId: Found open project " 
					+ project.getName();
				if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
					ToolsTracer.trace(ToolsDebugOptions.RESOURCE_UTILS, message);
				}
				// Both the PDE nature and the requested type must agree; the id is read from the
				// feature manifest at the project's file-system location.
				if (project.hasNature("org.eclipse.pde.FeatureNature") && type == FEATURE_TYPE) {
					if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
						ToolsTracer.trace(
						ToolsDebugOptions.RESOURCE_UTILS, 
							"ResourceUtil: findProjectForId: Processing feature " 
							);
					}
					FeatureManifestReader fr = new FeatureManifestReader(project.getLocation().toFile());
					fr.readFeatureFile();
					// The null check guards a manifest without an id; the first match ends the
					// scan, so order in getProjects decides between duplicates.
					if (fr.getInfo().getId() != null && fr.getInfo().getId().equals(id)) {
						ret = project;
						break;
					}
				}
				if (project.hasNature("org.eclipse.pde.PluginNature") &&  type == PLUGIN_TYPE)
				{
					if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
						ToolsTracer.trace(
							ToolsDebugOptions.RESOURCE_UTILS, 
							"ResourceUtil: findProjectForId: Processing plugin " 
							);
					}
					PluginManifest pm = new PluginManifest(project.getLocation().toFile());
					pm.getLibraryPaths();
					if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
						ToolsTracer.trace(
							ToolsDebugOptions.RESOURCE_UTILS, 
							"ResourceUtil: findProjectForId: pm.getId = |" + pm.getId() + "|" );
						ToolsTracer.trace(
							ToolsDebugOptions.RESOURCE_UTILS, 
							"ResourceUtil: findProjectForId: id = |" + id + "|" );
					}
						// Same rule as for features: a non-null id equal to the searched id, first
						// match wins.
						if (pm.getId() != null && pm.getId().equals(id)) {
							if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
								ToolsTracer.trace(
									ToolsDebugOptions.RESOURCE_UTILS, 
									"ResourceUtil: findProjectForId: found id = " + pm.getId());
							}
						ret = project;
						break;
					}
				}
				else {
					if (ToolsTracer.isTracing(ToolsDebugOptions.RESOURCE_UTILS)) {
						ToolsTracer.trace(
							ToolsDebugOptions.RESOURCE_UTILS, 
							"ResourceUtil: findProjectForId: " 
							+ project.getName() + " does not have a plugin or feature nature");
						}
				}
			}
		}
		return ret;
	}
	
	
	public static String findVersionForFeatureWithId(String id) throws CoreException {
		String ret = null;
		// Returns null when no open feature project matches; the manifest is read again here to
		// fetch the version, and the id is rechecked.
		IProject project = findProjectForId(id, FEATURE_TYPE);
		if (project != null) {
			FeatureManifestReader fr = new FeatureManifestReader(project.getLocation().toFile());
			fr.readFeatureFile();
			FeatureInformation info = fr.getInfo();
			if (info.getId() != null && info.getId().equals(id)) {
				ret = info.getVersion();
			}
		}
		return ret;		
	}
	
	
	public static String findVersionForPluginWithId(String id) throws CoreException {
		String ret = null;
		// A workspace project takes precedence; only when none matches is the installed bundle
		// with that symbolic name consulted for its Bundle-Version header.
		IProject project = findProjectForId(id, PLUGIN_TYPE);
		if (project != null) {
			PluginManifest pm = new PluginManifest(project.getLocation().toFile());
			pm.getLibraryPaths();
			if (pm.getId() != null && pm.getId().equals(id)) {
				ret = pm.getVersion();
			}
		}
		else {	// not a project in this workspace, but it may still be loaded
			Bundle bundle = BundleManager.getInstance().getBundle(id);
			if (bundle != null) {
				Dictionary dict = bundle.getHeaders();
				ret = dict.get("Bundle-Version").toString();
			}
		}
		return ret;		
	}
	
	
	/**
	 * For a given feature id locate and return all the plugin
	 * ids and projects related to that feature.  The projects
	 * are loaded in the workspace.  If none are found the plugin
	 * id is used as a map key and the value is null
	 * 
	 * @param id Feature id
	 * @return map of plugins and their corresponding projects
	 * @throws CoreException
	 */
	public static HashMap findPluginsForFeatureId(String id) throws CoreException {
		HashMap plugins = new HashMap();
		IProject project = findProjectForId(id, FEATURE_TYPE);
		
		if (project == null) {	// feature not loaded in the workspace
								// check the bundle manager for the feature
			IPath[] paths = BundleManager.getInstance().getLocations();
			for (int i = 0; i < paths.length; i++) {
				IPath path = paths[i];
				IPath featurePath = path.append("features");
				File features = featurePath.toFile();
				File[] members = features.listFiles();
				// listFiles returns null when the features folder is missing or not a directory,
				// so that location is skipped.
				if (members != null) {
					for (int j = 0; j < members.length; j++) {
						File member = members[j];
						if (member.isDirectory()) {
							FeatureManifestReader fmr = new FeatureManifestReader(member);
							fmr.readFeatureFile();
							if (fmr.getInfo().getId().equals(id)) {
								plugins = fmr.getInfo().getPlugins();
								// This break leaves only the member loop, so later locations are
								// still scanned and a later match replaces the map.
								break;
							}
						}
					}
				}
			}
		}
		else {
			FeatureManifestReader fmr = new FeatureManifestReader(project.getLocation().toFile());
			fmr.readFeatureFile();
			plugins = fmr.getInfo().getPlugins();		
		}
		// The manifest's plugin map is rekeyed: keys are copied first because keySet is a view
		// that clear would empty. Each plugin id then maps to its open workspace project or null,
		// e.g. a.b open and c.d not gives {a.b=project, c.d=null}.
		if (plugins.size() > 0) {
			ArrayList keys = new ArrayList();
			for (Iterator iterator = plugins.keySet().iterator(); iterator.hasNext();) {
				keys.add(iterator.next());
			}
			plugins.clear();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String pluginId = (String) iterator.next();
				project = findProjectForId(pluginId, PLUGIN_TYPE);
				plugins.put(pluginId, project);
			}
		}	
		return plugins;
	}
	
	
	
	/**
	 * For a given feature id locate and return all the included
	 * ids and the projects found for them in the workspace.
	 * If none are found the included id is used as a map key
	 * and the value is null
	 * 
	 * @param id Feature id
	 * @return map of included ids and their corresponding projects
	 * @throws CoreException
	 */
	public static HashMap findIncludesForFeatureId(String id) throws CoreException {
		HashMap includes = new HashMap();
		IProject project = findProjectForId(id, FEATURE_TYPE);
		
		if (project == null) {	// feature not loaded in the workspace
								// check the bundle manager for the feature
			IPath[] paths = BundleManager.getInstance().getLocations();
			for (int i = 0; i < paths.length; i++) {
				IPath path = paths[i];
				IPath featurePath = path.append("features");
				File features = featurePath.toFile();
				File[] members = features.listFiles();
				if (members != null) {
					for (int j = 0; j < members.length; j++) {
						File member = members[j];
						if (member.isDirectory()) {
							FeatureManifestReader fmr = new FeatureManifestReader(member);
							fmr.readFeatureFile();
							if (fmr.getInfo().getId().equals(id)) {
								includes = fmr.getInfo().getIncludes();
								break;
							}
						}
					}
				}
			}
		}
		else {
			FeatureManifestReader fmr = new FeatureManifestReader(project.getLocation().toFile());
			fmr.readFeatureFile();
			includes = fmr.getInfo().getIncludes();
		}
		if (includes.size() > 0) {
			ArrayList keys = new ArrayList();
			for (Iterator iterator = includes.keySet().iterator(); iterator.hasNext();) {
				keys.add(iterator.next());
			}
			includes.clear();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String includedId = (String) iterator.next();
				// Included ids are features, so they are looked up as FEATURE_TYPE; an id with no
				// open workspace feature maps to null.
				project = findProjectForId(includedId, FEATURE_TYPE);
				includes.put(includedId, project);
			}
		}	
		return includes;
	}
	
	
		
}

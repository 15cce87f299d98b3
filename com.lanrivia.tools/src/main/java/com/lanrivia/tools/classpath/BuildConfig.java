package com.lanrivia.tools.classpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Describes a build configuration for a set of projects.
 * <p>
 * Configuration changes are accomplished by transforming an existing classpath
 * (as defined by {@link TransformClasspath}).
 */
public class BuildConfig {
	
	/**
	 * The logical name of the configuration.
	 * Used by {@link BuildConfigMap} to sort its elements.
	 */
	private final String name;

	/**
	 * The name of the classpath variable that is unique to this configuration.
	 */
	private String markerVarName;
	
	/**
	 * Projects to be built which should be replaced with other projects.
	 * Maps the name of the project as known to other projects
	 * (which is the name of which other projects would like to consume)
	 * to the names of the projects that this configuration desires to build.
	 */
	private final Map replaceProjMap = new HashMap();

	/**
	 * The reverse of {@link #replaceProjMap}, built lazily.
	 */
	private Map reverseReplaceProjMap = null;

	/**
	 * A map from a classpath variable used by another project
	 * (the name of which is the key)
	 * to the classpath variable that this config is going to modify directly
	 * (the name of which is the value).
	 */
	private final Map replaceVarMap = new HashMap();

	/**
	 * A map from a linked folder or linked file used by another project
	 * (the name of which is the key)
	 * to the linked folder or linked file that this config is going to modify
	 * directly (the name of which is the value).
	 */
	private final Map replaceLibPathMap = new HashMap();

	/**
	 * A map from a path segment to be replaced to its replacement,
	 * both with backslashes converted to forward slashes.
	 */
	private final Map replacePathSegmentMap = new HashMap();

	/**
	 * Create a new empty build configuration.
	 * 
	 * @param name the name used to sort the build configurations
	 * @param markerVarName the name of the classpath variable to be added to projects
	 * which use this configuration
	 */
	public BuildConfig(String name, String markerVarName) {
		this.name = name;
		this.markerVarName = markerVarName;
	}

	/**
	 * Answer the name used to sort the build configurations.
	 * This can be any {@link String} as long sort ordering is important.
	 * 
	 * @return the name (not <code>null</code>)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Answer the name of the classpath variable that is unique
	 * to this configuration. This marker variable is only contained
	 * in classpath entries that are in use for this configuration.
	 * 
	 * @return the classpath variable name (not <code>null</code>)
	 */
	public String getMarkerVarName() {
		return markerVarName;
	}
	
	/**
	 * Indicate that when the build config is applied, the value
	 * of the specified classpath variable should be changed
	 * from its old value to the specified new value.
	 * 
	 * @param replaceVarName the name of the classpath variable to replace
	 * @param withVarName the name of the classpath variable to use instead
	 * (not <code>null</code>)
	 */
	public void newReplaceVar(String replaceVarName, String withVarName) {
		replaceVarMap.put(replaceVarName, withVarName);
	}

	/**
	 * A map from a classpath variable to be replaced to the classpath variable
	 * replacing it (the internal map, not a copy).
	 * 
	 * @return the map (not <code>null</code>)
	 */
	public Map getReplaceVarMap() {
		return replaceVarMap;
	}
	
	/**
	 * Indicate that when the build config is applied, the location of the
	 * specified file or folder should be changed
	 * from its old value to the specified new value.
	 * 
	 * @param replaceLibPathStr the file or folder being replaced 
	 * @param withLibPathStr the file or folder to use instead (not <code>null</code>)
	 */
	public void newReplaceLibPath(String replaceLibPathStr, String withLibPathStr) {
		replaceLibPathMap.put(replaceLibPathStr, withLibPathStr);
	}

	/**
	 * Indicate that when the build config is applied, the path segments of all file
	 * or folder paths should be modified
	 * from their old value to the specified new value.
	 * 
	 * @param replacePathSegmentStr the path segment being replaced 
	 * @param withPathSegmentStr the path segment to use instead (not <code>null</code>)
	 */
	public void newReplacePathSegmentPath(String replacePathSegmentStr, String withPathSegmentStr) {
		StringBuffer replace = new StringBuffer(replacePathSegmentStr.length());
		StringBuffer with = new StringBuffer(withPathSegmentStr.length());
		for (int i = 0; i < replacePathSegmentStr.length(); i++) {
			char ch = replacePathSegmentStr.charAt(i);
			if (ch == '\\')
				ch = '/';
			replace.append(ch);
		}
		for (int i = 0; i < withPathSegmentStr.length(); i++) {
			char ch = withPathSegmentStr.charAt(i);
			if (ch == '\\')
				ch = '/';
			with.append(ch);
		}
		replacePathSegmentMap.put(replace.toString(), with.toString());
	}
	
	/**
	 * Indicate that when the build config is applied, all classpath entries for
	 * the specified project should be removed, and a new classpath entry for the
	 * project of the given name should be added.
	 * 
	 * @param replaceProjName the name of the existing project (as known from other
	 * projects' classpath entries)
	 * @param withProjName the name of the project to use instead (as known
	 * from other projects' classpath entries) (not <code>null</code>)
	 */
	public void newReplaceProj(String replaceProjName, String withProjName) {
		newReplaceProj(replaceProjMap, replaceProjName, withProjName);
	}
	
	/**
	 * A map from the name of a project to be built (according to other
	 * projects' classpath entries) to the collection of names of the projects
	 * which actually reside in the workspace and should be built.
	 * 
	 * @return the map (not <code>null</code>)
	 */
	public Map getReplaceProjMap() {
		return replaceProjMap;
	}

	/**
	 * Apply this build configuration to the given {@link TransformClasspath}.
	 * 
	 * @param transform the transform to apply (not <code>null</code>)
	 * @param monitor the monitor to use (not <code>null</code>)
	 * @throws CoreException
	 */
	public void transform(TransformClasspath transform, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Transform Configuration", 2 * replaceVarMap.size() + replaceProjMap.size() + replaceLibPathMap.size() + replacePathSegmentMap.size());
		Iterator varIter = replaceVarMap.entrySet().iterator();
		while (varIter.hasNext()) {
			Map.Entry entry = (Map.Entry) varIter.next();
			String oldVarName = (String) entry.getKey();
			String newVarName = (String) entry.getValue();
			transform.replaceClasspathVar(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));
			transform.translateBinaryPaths(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));
		}
		Iterator projIter = replaceProjMap.entrySet().iterator();
		while (projIter.hasNext()) {
			Map.Entry entry = (Map.Entry) projIter.next();
			String oldProjName = (String) entry.getKey();
			Collection newProjNames = (Collection) entry.getValue();
			transform.replaceProject(oldProjName, newProjNames, new SubProgressMonitor(monitor, 1));
		}
		Iterator libPathIter = replaceLibPathMap.entrySet().iterator();
		while (libPathIter.hasNext()) {
			Map.Entry entry = (Map.Entry) libPathIter.next();
			String oldLibPathStr = (String) entry.getKey();
			String newLibPathStr = (String) entry.getValue();
			transform.replaceLibPath(oldLibPathStr, newLibPathStr, new SubProgressMonitor(monitor, 1));
		}
		Iterator segmentIter = replacePathSegmentMap.entrySet().iterator();
		while (segmentIter.hasNext()) {
			Map.Entry entry = (Map.Entry) segmentIter.next();
			String oldPathSegment = (String) entry.getKey();
			String newPathSegment = (String) entry.getValue();
			transform.replacePathSegment(oldPathSegment, newPathSegment, new SubProgressMonitor(monitor, 1));
		}
		monitor.done();
	}
	
	/**
	 * A previously applied transformation is reversed by using the old value
	 * in place of the new one where it was previously stored and vice versa. 
	 * 
	 * @param transform the transform to apply (not <code>null</code>)
	 * @param monitor the monitor to use (not <code>null</code>)
	 * @throws CoreException
	 */
	public void reverseTransform(TransformClasspath transform, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Transform Configuration", 2 * replaceVarMap.size() + getReverseReplaceProjMap().size() + replaceLibPathMap.size() + replacePathSegmentMap.size());
		Iterator varIter = replaceVarMap.entrySet().iterator();
		while (varIter.hasNext()) {
			Map.Entry entry = (Map.Entry) varIter.next();
			String oldVarName = (String) entry.getKey();
			String newVarName = (String) entry.getValue();
			transform.replaceClasspathVar(newVarName, oldVarName, new SubProgressMonitor(monitor, 1));
			transform.translateBinaryPaths(newVarName, oldVarName, new SubProgressMonitor(monitor, 1));
		}
		Iterator projIter = getReverseReplaceProjMap().entrySet().iterator();
		while (projIter.hasNext()) {
			Map.Entry entry = (Map.Entry) projIter.next();
			String oldProjName = (String) entry.getKey();
			Collection newProjNames = (Collection) entry.getValue();
			transform.replaceProject(oldProjName, newProjNames, new SubProgressMonitor(monitor, 1));
		}
		Iterator libPathIter = replaceLibPathMap.entrySet().iterator();
		while (libPathIter.hasNext()) {
			Map.Entry entry = (Map.Entry) libPathIter.next();
			String oldLibPathStr = (String) entry.getKey();
			String newLibPathStr = (String) entry.getValue();
			transform.replaceLibPath(newLibPathStr, oldLibPathStr, new SubProgressMonitor(monitor, 1));
		}
		Iterator segmentIter = replacePathSegmentMap.entrySet().iterator();
		while (segmentIter.hasNext()) {
			Map.Entry entry = (Map.Entry) segmentIter.next();
			String oldPathSegment = (String) entry.getKey();
			String newPathSegment = (String) entry.getValue();
			transform.replacePathSegment(newPathSegment, oldPathSegment, new SubProgressMonitor(monitor, 1));
		}
		monitor.done();
	}

	/**
	 * A map from the name of one of the projects to be built by this build configuration
	 * (as it resides in the workspace) to the names of the projects which may
	 * be referenced by another project (by other projects' classpath entries).
	 * This is the reverse of {@link #getReplaceProjMap()}.
	 * 
	 * @return the map (not <code>null</code>)
	 */
	public Map getReverseReplaceProjMap() {
		if (reverseReplaceProjMap != null)
			return reverseReplaceProjMap;
		reverseReplaceProjMap = new HashMap();
		Iterator entryIter = replaceProjMap.entrySet().iterator();
		while (entryIter.hasNext()) {
			Map.Entry entry = (Map.Entry) entryIter.next();
			String oldProjName = (String) entry.getKey();
			Collection newProjNames = (Collection) entry.getValue();
			Iterator nameIter = newProjNames.iterator();
			while (nameIter.hasNext()) {
				String newProjName = (String) nameIter.next();
				newReplaceProj(reverseReplaceProjMap, newProjName, oldProjName);
			}
		}
		return reverseReplaceProjMap;
	}

	/**
	 * Add withProjName to the collection of names stored under replaceProjName
	 * in the given map, creating the collection if needed.
	 */
	private void newReplaceProj(Map replaceMap, String replaceProjName, String withProjName) {
		Collection projNames = (Collection) replaceMap.get(replaceProjName);
		if (projNames == null) {
			projNames = new ArrayList(1);
			replaceMap.put(replaceProjName, projNames);
		}
		projNames.add(withProjName);
	}
}

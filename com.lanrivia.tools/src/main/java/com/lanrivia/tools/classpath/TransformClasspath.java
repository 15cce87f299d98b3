/*
 * Rewrites a Classpath in place through its ClasspathIterator. It can swap project references,
 * classpath variables, library paths or path substrings, port variable paths between Eclipse
 * versions with ClasspathMap, and expand containers, variables and project references into plain
 * library entries. Most transforming methods walk the classpath once, report one unit of progress
 * per entry, and replace an entry either with set or with remove followed by add on the iterator.
 * The instance keeps state between calls: classpath maps loaded on first use, a record of variable
 * renames that translateBinaryPaths consults, and sets of paths the fix methods could not repair,
 * which the getters return.
 */
package com.lanrivia.tools.classpath;

import com.lanrivia.tools.util.ClasspathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Provides high-level classpath transformation capabilities, like finding
 * and replacement, resolution of classpath variables and containers, etc.
 */
public class TransformClasspath {
    /**
     * Name of the classpath variable for the Eclipse install, used both to look up its value and
     * as the first segment of variable entries built here.
     */
    private final static String ECLIPSE_HOME = "ECLIPSE_HOME";
	/**
	 * Used only inside one progress task name in expandRequiredPlugins.
	 */
	private final static String CVS_ID = "$Id: TransformClasspath.java,v 1.28 2007-12-18 04:52:23 dev_user Exp $";
    /**
     * The list every transforming method edits through its iterator; it is held by reference, so
     * edits land in the caller's object.
     */
    private final Classpath classpath;
    /**
     * Set lazily by loadClasspathMaps; null means the maps have not been loaded yet.
     */
    private ClasspathMap[] classpathMaps = null;
    /**
     * Element 0 of classpathMaps, used by translateBinaryPaths when no map knows a variable name.
     */
    private ClasspathMap eclipseClasspathMap = null;
    /**
     * Maps an old variable name to its new name, recorded by replaceClasspathVar; for example
     * after replacing A with B, translateBinaryPaths("A", ...) looks for entries starting with
     * "B".
     */
    private final Map replacedVarMap = new HashMap();
    /**
     * Hash sets record each unfixed path once; both sets keep growing across calls and are never
     * cleared here.
     */
    private final Collection unfixedBinPaths = new HashSet();
    private final Collection unfixedSrcPaths = new HashSet();
    /**
     * Turns project names and workspace paths into projects, folders and filesystem locations.
     */
    private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    /**
     * Compared with the first segment of a container path to pick the container that
     * expandRequiredPlugins expands.
     */
    private static final String REQUIRED_PLUGINS_CONTAINER_ID = "org.eclipse.pde.core.requiredPlugins";

    public TransformClasspath(Classpath classpath) {
        this.classpath = classpath;
    }

    /**
     * Replaces a project in the classpath with one or more existing projects.
     */
    public void replaceProject(String oldProjName, Collection newProjNames, IProgressMonitor monitor) throws CoreException {
        // Joins the names with ", " for the task label; for example ["a", "b"] becomes "a, b".
        StringBuffer newProjNamesText = new StringBuffer(100);
        for (Iterator iter = newProjNames.iterator(); iter.hasNext();) {
            if (newProjNamesText.length() > 0)
                newProjNamesText.append(", ");         
            newProjNamesText.append((String) iter.next());
        }
        // Total work is the entry count, but the loop may stop early at the match, leaving the
        // rest unreported until done.
        monitor.beginTask(new StringBuffer("Replacing project ").append(oldProjName).append(" with ").append(newProjNamesText).toString(), classpath.size());
        Classpath.ClasspathIterator classpathIter = classpath.iterator();
        while (classpathIter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) classpathIter.next();
            // A match must be a project entry whose path is exactly one segment equal to the old
            // name.
            if (entry.getEntryKind() != IClasspathEntry.CPE_PROJECT) continue;
            IPath path = entry.getPath();
            if (path.segmentCount() == 1 && path.segment(0).equals(oldProjName)) {
                // Removing first and then adding puts the new project entries where the old one
                // was; the break means only the first matching reference is replaced.
                classpathIter.remove();
                classpathIter.addProjEntries(newProjNames);
                break;
            }
        }
        monitor.done();        
    }

    /**
     * Replaces one classpath variable with another everywhere that the old
     * variable appears in the current classpath.
     */
    public void replaceClasspathVar(String oldVarName, String newVarName, IProgressMonitor monitor) throws CoreException {
        // Renaming a variable to itself does nothing and keeps a self-mapping out of
        // replacedVarMap.
        if (oldVarName.equals(newVarName)) return;
        // Recorded before the scan, even if no entry uses the variable.
        replacedVarMap.put(oldVarName, newVarName);
        monitor.beginTask(new StringBuffer("Replacing classpath variable ").append(oldVarName).append(" with ").append(newVarName).toString(), classpath.size());
        ListIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) iter.next();
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) continue;
            boolean entryChanged = false;
            IPath binPath = entry.getPath();
            IPath srcPath = entry.getSourceAttachmentPath();
            IPath srcRoot = entry.getSourceAttachmentRootPath();
            // Only the first segment is compared, so "OLD/lib/a.jar" becomes "NEW/lib/a.jar",
            // while OLD in a later segment is left alone.
            if (binPath.segment(0).equals(oldVarName)) {
                binPath = new Path(newVarName).append(binPath.removeFirstSegments(1));
                entryChanged = true;
            }
            // The source attachment may be absent or empty; the source root path is carried over
            // unchanged.
            if (srcPath != null && srcPath.segmentCount() > 0 && srcPath.segment(0).equals(oldVarName)) {
                srcPath = new Path(newVarName).append(srcPath.removeFirstSegments(1));
                entryChanged = true;
            }
            // Only changed entries are rebuilt, keeping their exported flag.
            if (entryChanged)
                iter.set(JavaCore.newVariableEntry(binPath, srcPath, srcRoot, entry.isExported()));
        }
        monitor.done();
    }

    /**
     * Replaces one library path with another.
     */
    public void replaceLibPath(String oldPathStr, String newPathStr, 
    		SubProgressMonitor monitor) throws CoreException {
        monitor.beginTask(new StringBuffer("Replacing library path ").append(oldPathStr)
                .append(" with ").append(newPathStr).toString(), classpath.size());
        
        // Matched as an IPath rather than as text, so both sides go through Path's normalization
        // before equals compares them.
        IPath oldPath = new Path(oldPathStr);
        Classpath.ClasspathIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) iter.next();
            if (entry.getEntryKind() != IClasspathEntry.CPE_LIBRARY || 
              		!entry.getPath().equals(oldPath)) continue;
            // The replacement has no source attachment, and the break limits the change to the
            // first matching library entry.
            iter.set(JavaCore.newLibraryEntry(new Path(newPathStr), null, null, entry.isExported()));
            break;
        }
        monitor.done();
    }

    /**
     * Replaces one library path segment with another.
     */
    public void replacePathSegment(String oldPathSegment, String newPathSegment, SubProgressMonitor monitor) throws CoreException {
        monitor.beginTask(new StringBuffer("replacing path segment ").append(oldPathSegment)
                .append(" with ").append(newPathSegment).toString(), classpath.size());
        
        Classpath.ClasspathIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) iter.next();
           	if (entry.getEntryKind() != IClasspathEntry.CPE_LIBRARY) continue;
           	StringBuffer newPath = new StringBuffer();
           	IPath path = entry.getPath();
           	String data = path.toString();
           	// A plain text search for the first occurrence, which can match inside a segment; for
           	// "/opt/eclipse-3.0/plugins/x.jar" with "3.0" the position is 13, and "3.1" gives
           	// "/opt/eclipse-3.1/plugins/x.jar".
           	int pos = data.indexOf(oldPathSegment);
          	if (pos <0) continue; // not in this one.
           	newPath.append(data.substring(0,pos));
           	newPath.append(newPathSegment);
           	newPath.append(data.substring(pos+oldPathSegment.length()));
           	// Every matching library entry is replaced, with no break, and each loses its source
           	// attachment.
           	iter.set(JavaCore.newLibraryEntry(new Path(newPath.toString()), null, 
           				null, entry.isExported()));
        }
    }

    /**
     * Translates all CPE_VARIABLE binary paths that reference an old version
     * of Eclipse to the equivalent location in the version of Eclipse that the
     * classpath is being ported to.  Nothing is translated unless both
     * versions are found in the same classpath map.
     *
     * @param newEclipseVarName The Eclipse Variable Name to translate to.
     */
    public void translateBinaryPaths(String oldEclipseVarName, String newEclipseVarName,
            IProgressMonitor monitor) throws CoreException {
        // Ensures classpathMaps and eclipseClasspathMap are set before they are indexed.
        loadClasspathMaps();
        ClasspathMap oldMap = null;
        PluginVersionIdentifier oldVersion = null;
        // The first map that reports a version for the old variable name is used.
        for (int i = 0; i < classpathMaps.length; i++) {
            oldMap = classpathMaps[i];
            oldVersion = oldMap.getProductVersion(oldEclipseVarName);
            if (oldVersion != null) break;
        }
        // Fallback: the default Eclipse map, with a version derived from the variable name; if
        // none is found, the method returns without changing anything.
        if (oldVersion == null) {
            oldMap = eclipseClasspathMap;
            oldVersion = ClasspathMap.getEclipseVersion(oldEclipseVarName);
            if (oldVersion == null) return;
        }
        ClasspathMap newMap = null;
        PluginVersionIdentifier newVersion = null;
        for (int i = 0; i < classpathMaps.length; i++) {
            newMap = classpathMaps[i];
            newVersion = newMap.getProductVersion(newEclipseVarName);
            if (newVersion != null) break;
        }
        if (newVersion == null) {
            newMap = eclipseClasspathMap;
            newVersion = ClasspathMap.getEclipseVersion(newEclipseVarName);
            if (newVersion == null) return;
        }
        // The classpath is translated only when both versions come from the same map object;
        // otherwise it is left as it was.
        if (oldMap == newMap) {
            // If replaceClasspathVar already renamed this variable, the entries now carry the new
            // name, so that name is passed on.
            String eclipseVarName = (String) replacedVarMap.get(oldEclipseVarName);
            if (eclipseVarName == null)
                eclipseVarName = oldEclipseVarName;
            newMap.translateBinaryPaths(classpath, eclipseVarName, oldVersion, newVersion, monitor);
        }
    }

    /**
     * Replaces variable binary paths that do not exist with a similar plug-in path.
     */
    public void fixBinaryPaths(IProgressMonitor monitor) throws CoreException {
        loadClasspathMaps();
        monitor.beginTask("Fixing binary paths", classpath.size());
        ListIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) iter.next();
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) continue;
            IPath binPath = entry.getPath();
            // A null result means the variable could not be resolved; such entries are skipped and
            // not recorded.
            IPath resolvedPath = ClasspathUtil.resolvePath(binPath);
            // Only entries that resolve to a file that does not exist are candidates for repair.
            if (resolvedPath != null && !resolvedPath.toFile().exists()) {
                IPath newPath = ClasspathUtil.findSimilarPluginPath(binPath, resolvedPath);
                if (newPath != null) {
                    IPath[] newBinPaths = {newPath};
                    // Removing and then adding keeps the replacement in the same place and behind
                    // the cursor, so it is not visited again; the source attachment is dropped.
                    iter.remove();
                    for (int i = 0; i < newBinPaths.length; i++)
                        iter.add(JavaCore.newVariableEntry(newBinPaths[i], null, null, entry.isExported()));
                } else if (binPath != null) {
                    // Paths with no similar plug-in path are kept for getUnfixedBinaryPaths.
                    unfixedBinPaths.add(binPath);
                }
            }
        }
        monitor.done();
    }

    /**
     * Fixes all variable sourceLocation paths.
     */
    public void fixSourcePaths(IProgressMonitor monitor) throws CoreException {
        loadClasspathMaps();
        monitor.beginTask("Fixing source paths", classpath.size());
        ListIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry) iter.next();
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) continue;
            IPath binPath = entry.getPath();
            IPath srcPath = entry.getSourceAttachmentPath();
            // Compared by identity with the UNKNOWN_PATH sentinel to detect paths that could not
            // be fixed; a null result leaves the entry untouched.
            IPath newSrcPath = ClasspathMap.fixSourcePath(binPath, srcPath);
            if (newSrcPath == ClasspathMap.UNKNOWN_PATH) {
                if (srcPath != null)
                    unfixedSrcPaths.add(srcPath);
            } else if (newSrcPath != null) {
                IPath newSrcRoot = entry.getSourceAttachmentRootPath();
                // A zip named "<id>-source.zip" gets the source root "<prefix>/<id>/src" under a
                // fixed variable prefix; 11 is the length of "-source.zip", so
                // "org.foo-source.zip" (18 characters) gives "org.foo".
                if (newSrcPath.lastSegment().endsWith("-source.zip")) {
                    String pluginId = newSrcPath.lastSegment();
                    pluginId = pluginId.substring(0, pluginId.length() - 11);
                    newSrcRoot = new Path("_COM_IBM_ETOOLS_SRCROOT").append(pluginId).append("src");
                }
                // The binary path and exported flag are kept; only the source attachment changes.
                iter.set(JavaCore.newVariableEntry(binPath, newSrcPath, newSrcRoot, entry.isExported()));
            }
        }
        monitor.done();
    }

    /**
     * Get a list of all binary paths that could not be fixed by fixBinaryPaths.
     *
     * @return a Collection of IPaths.
     */
    public Collection getUnfixedBinaryPaths() {
        // Returns the live set, so later fixBinaryPaths calls still add to what the caller holds.
        return unfixedBinPaths;
    }

    /**
     * Get a list of all source paths that could not be fixed by fixSourcePaths.
     *
     * @return a Collection of IPaths.
     */
    public Collection getUnfixedSourcePaths() {
        // Also returns the live set, which later fixSourcePaths calls keep adding to.
        return unfixedSrcPaths;
    }

    /**
     * Loads the classpath mapping files.
     */
    private void loadClasspathMaps() {
        // Maps load once per instance; getMaps must return at least one map, because element 0
        // serves as the Eclipse fallback.
        if (classpathMaps != null) return;
        classpathMaps = ClasspathMap.getMaps();
        eclipseClasspathMap = classpathMaps[0];
    }
    
    /**
     * Resolve path variables and project references to ordinary library
     * references.
     */
    public void resolveClasspath(IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Resolving classpath", classpath.size());
        Classpath.ClasspathIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            IClasspathEntry original = (IClasspathEntry) iter.next();
            // A non-null result replaces the original entry with the resolved entries.
            Collection resolved = resolveEntry(original);
            if (resolved != null) {
                iter.remove();
                iter.addAll(resolved);
            } else {
            	// A missing jar may exist as a directory plug-in containing bin.jar
            	IPath path = original.getPath();
            	// Fallback for an entry that cannot be resolved and names a ".jar" that does not
            	// exist: look for bin.jar in a sibling directory named like the jar without
            	// ".jar", so "/p/plugins/foo_1.0.jar" becomes "/p/plugins/foo_1.0/bin.jar".
            	if (path!= null && path.toString().endsWith(".jar")) {
                    if (!path.toFile().exists()) {
                    	String jarName = path.lastSegment();
                		String dirName = jarName.substring(0, jarName.length() - 4); // remove .jar
                		IPath altPath = path.removeLastSegments(1).append(dirName).append("bin.jar");
                		if (altPath.toFile().exists()) {
                			monitor.setTaskName(new
                					StringBuffer("Converting JAR'd plugin reference ")
									.append(path).toString());
                			monitor.setTaskName(new
                					StringBuffer("    to directory plugin reference ")
									.append(altPath).toString());
                			// Only library entries are rewritten; other kinds are reported in the
                			// task name and left in place.
                			if (original.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
								iter.remove(); 
                				iter.add(JavaCore.newLibraryEntry(altPath, null, null,
                      					original.isExported()));
                			}
                			else {
                			    
                			    monitor.setTaskName(new
                					StringBuffer("    >>> not converted... not a Library classpath entry: ")
									.append(original.getEntryKind()).toString());
                			}
                		}
                		else {
                			monitor.setTaskName(new StringBuffer("JAR does not exist, and could not find <plugin>/bin.jar\n   for  ").append(path)
        			    			.toString());
                		}
                    }
                }
            }
			// One unit of work is counted per original entry, whether or not it changed.
			monitor.worked(1);
        }
    }

    /**
     * Resolve a classpath entry.  This method will return a collection
     * of entries if more than one entry is found during resolution.
     *
     * @return a Collection of IClasspathEntry objects, or null if the entry could not be resolved.
     */
    private Collection resolveEntry(IClasspathEntry entry) throws CoreException {
        // Returns null both when the entry cannot be resolved and for entry kinds not handled
        // below.
        Collection resolvedEntries = new ArrayList();
        switch (entry.getEntryKind()) {
            case IClasspathEntry.CPE_CONTAINER: {
                // The container is looked up for the classpath's own Java project; if there is
                // none, the entry counts as unresolved.
                IClasspathContainer container =
                        JavaCore.getClasspathContainer(entry.getPath(), classpath.getJavaProject());
                if (container == null) return null;
                IClasspathEntry[] containerEntries = container.getClasspathEntries();
                for (int i = 0; i < containerEntries.length; i++) {
                    IClasspathEntry containerEntry = containerEntries[i];
                    // Each container entry is resolved recursively, and entries that cannot be
                    // resolved further are kept as they are, so a container that exists never
                    // yields null.
                    Collection resolvedContainerEntries = resolveEntry(containerEntry);
                    if (resolvedContainerEntries != null)
                        resolvedEntries.addAll(resolvedContainerEntries);
                    else
                        resolvedEntries.add(containerEntry);
                }
                return resolvedEntries;
                }
            case IClasspathEntry.CPE_LIBRARY: {
                IPath libPath = entry.getPath();
                // The path needs a project name plus at least one more segment; the first segment
                // is replaced by that project's filesystem location, so "/proj/lib/a.jar" becomes
                // "<proj location>/lib/a.jar".
                if (libPath == null || libPath.segmentCount() < 2) return null;
                IProject libProj = root.getProject(libPath.segment(0));
                if (libProj == null || !libProj.exists() || !libProj.isOpen()) return null;
                IPath libProjLoc = libProj.getLocation();
                if (libProjLoc == null) return null;
                IPath resolvedLibPath = libProjLoc.append(libPath.removeFirstSegments(1));
                resolvedEntries.add(JavaCore.newLibraryEntry(resolvedLibPath, null, null));
                return resolvedEntries;
                }
            case IClasspathEntry.CPE_PROJECT: {
                // Requires an existing, open project with the Java nature; it becomes a library
                // entry pointing at the project's output folder on disk.
                IProject proj = root.getProject(entry.getPath().segment(0));
                if (proj == null || !proj.exists() || !proj.isOpen() ||
                        !proj.hasNature(JavaCore.NATURE_ID)) return null;
                IJavaProject javaProj = JavaCore.create(proj);
                IFolder binFolder = root.getFolder(javaProj.getOutputLocation());
                IPath binLoc = binFolder.getLocation();
                resolvedEntries.add(JavaCore.newLibraryEntry(binLoc, null, null, entry.isExported()));
                return resolvedEntries;
                }
            case IClasspathEntry.CPE_SOURCE: {
                // A source folder becomes a library entry at its filesystem location, or is
                // unresolved when it has no location.
                IPath resolvedPath = root.getFolder(entry.getPath()).getLocation();
                if (resolvedPath == null) return null;
                resolvedEntries.add(JavaCore.newLibraryEntry(resolvedPath, null, null, entry.isExported()));
                return resolvedEntries;
                }
            case IClasspathEntry.CPE_VARIABLE: {
                // JDT replaces the variable segment with its value; the result is null when the
                // entry cannot be resolved.
                IClasspathEntry resolvedEntry = JavaCore.getResolvedClasspathEntry(entry);
                if (resolvedEntry == null) return null;
                resolvedEntries.add(resolvedEntry);
                return resolvedEntries;
                }
        }        
        return null;
    }

    /**
     * Replaces the first required-plugins container with its entries, rewriting libraries under
     * ECLIPSE_HOME as variable entries, and afterwards may add an org.eclipse.ui.ide entry; the
     * progress task name acts as a running log.
     */
    public void expandRequiredPlugins(IProgressMonitor monitor)
    				throws CoreException {
    	monitor.setTaskName("enter expandRequiredPlugins");
    	ArrayList jars = new ArrayList();
       
        // Both are set while the container entries are scanned, and the last match wins.
        IPath orgEclipseUi = null;
        IPath orgEclipseUiIde = null;
        Classpath.ClasspathIterator iter = classpath.iterator();
        // Only the first required plug-ins container is expanded.
        while (iter.hasNext()) {
        	IClasspathEntry entry = (IClasspathEntry) iter.next();
        	
        	monitor.setTaskName("entry: " + entry.toString());
        	if (entry.getEntryKind() != IClasspathEntry.CPE_CONTAINER)
        	{
        		monitor.setTaskName("container type not CPE_CONTAINER");
        		continue;
        	}
            IClasspathContainer container =
                        JavaCore.getClasspathContainer(entry.getPath(), classpath.getJavaProject());
            if (container == null) {
            	monitor.setTaskName("Could not get container");
            	continue;
            }
            IPath path = container.getPath();
            
            // The first segment of the container path identifies the kind of container.
            if (!path.segment(0).equals(REQUIRED_PLUGINS_CONTAINER_ID))  {
            	monitor.setTaskName(new StringBuffer("not plugin's container ").append(path.toOSString()).toString());
            	continue;
            }
            
            // The container entry is removed before its contents are added in its place.
            iter.remove();
                        
            IClasspathEntry[] containerEntries = container.getClasspathEntries();
            // Null when ECLIPSE_HOME is not defined, in which case no library is rewritten as a
            // variable entry.
            IPath homePath = JavaCore.getClasspathVariable(ECLIPSE_HOME);
            monitor.setTaskName(new StringBuffer("containerentries ").append(containerEntries.length).toString());
            String os = System.getProperty("os.name", "none");
            monitor.setTaskName(new StringBuffer("os = ").append(os).toString());
            
            // The extra swt entry is added only when os.name contains "nux" and the running
            // platform is version 3.0.
            if (os.indexOf("nux") >=0 && versionIs(3, 0, monitor)) {
	            // Add the GTK swt.jar to the classpath.
	                                    
	            IPath swtPath = new Path(ECLIPSE_HOME).
	               	append("plugins/org.eclipse.swt.gtk_3.0.2/ws/gtk/swt.jar");
	            monitor.setTaskName("Handling eclipse 3.0 linux issue.  adding " +
	            			swtPath.toOSString() + "to the classpath");	               
	            IClasspathEntry swtEntry = JavaCore.newVariableEntry(swtPath, 
	                	null, null, false);
	            iter.add(swtEntry);
            }
            monitor.beginTask("Expand required plugins", containerEntries.length);
        	for (int i = 0; i < containerEntries.length; i++) {
            	
                IClasspathEntry containerEntry = containerEntries[i];
                
                if (containerEntry.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
                {
                	String search_str = "org.eclipse.ui_";
                	IPath jarPath = containerEntry.getPath();
                	jars.add(jarPath);
                	String jarFileName = jarPath.lastSegment();
                	// The file-name checks cannot both match, because "org.eclipse.ui_" needs the
                	// underscore right after "ui", which "org.eclipse.ui.ide_" lacks.
                	int pos = jarFileName.indexOf(search_str);
                	if (pos >=0)
                	{
                		orgEclipseUi = jarPath;
                		monitor.setTaskName(new StringBuffer("org.eclipse.ui = ").append(orgEclipseUi).toString());
                	}
                	search_str = "org.eclipse.ui.ide_";
                	pos = jarFileName.indexOf(search_str);
                	if (pos >=0)
                	{
                		orgEclipseUiIde = jarPath;
                		monitor.setTaskName(new StringBuffer("org.eclipse.ui.ide = ").append(orgEclipseUiIde).toString());
                	}
                }
            	
             	
                monitor.setTaskName(new StringBuffer(String.valueOf(i))
                        .append(" containerEntry: ").append(shortString(containerEntry)).toString());
                // A library under ECLIPSE_HOME becomes a variable entry, so with home "/opt/e",
                // "/opt/e/plugins/x.jar" becomes "ECLIPSE_HOME/plugins/x.jar"; other entries are
                // added unchanged.
                if (containerEntry.getEntryKind() == IClasspathEntry.CPE_LIBRARY &&
                        homePath != null && homePath.isPrefixOf(containerEntry.getPath()))
                    containerEntry = JavaCore.newVariableEntry(
                            new Path(ECLIPSE_HOME).append(containerEntry.getPath()
                            .removeFirstSegments(homePath.segmentCount())), null, null);
                monitor.setTaskName(new StringBuffer(String.valueOf(i))
                        .append(" newContainerEntry ").append(containerEntry.getPath()).toString());
                // Entries are added in container order where the removed container was.
                iter.add(containerEntry);
                monitor.worked(1);
            }
            monitor.done();
            // Only the first required-plugins container is expanded.
            break;
        }
        // Add org.eclipse.ui.ide when org.eclipse.ui is present without it.
        ArrayList entries = new ArrayList();
        // Runs only when org.eclipse.ui was found among the libraries and org.eclipse.ui.ide was
        // not.
        if (orgEclipseUi != null && orgEclipseUiIde == null)
        {
        	monitor.setTaskName("adding org.eclipse.ui.ide to classpth - " + CVS_ID);
        	String jarFileName = orgEclipseUi.lastSegment();
        	String search_str = "org.eclipse.ui_";
        	IPath jarPath = null;
        	int pos_ui = jarFileName.indexOf(search_str);
        	int pos_dotjar = jarFileName.indexOf(".jar");
        	monitor.setTaskName(new StringBuffer("pos_ui = ").append(pos_ui)
				.append(" : pos_dotjar = ").append(pos_dotjar).toString());
        	// Both substrings must be present and the running platform must be 3.1 or 3.2.
        	if (pos_ui >= 0 && pos_dotjar >=0 && (versionIs(3, 1, monitor) ||
        		versionIs(3, 2, monitor)))  {
        		
        		
        		// Derive the ide jar name by inserting ".ide" before the first underscore.
        		pos_ui = jarFileName.indexOf("_");
        		monitor.setTaskName(new StringBuffer("pos_ui = ").append(pos_ui)
    				.append(" : pos_dotjar = ").append(pos_dotjar).toString());
        		// The split is at the first underscore in the name: "org.eclipse.ui_3.1.0.jar" has
        		// it at index 14, which gives "org.eclipse.ui.ide_3.1.0.jar" in the same
        		// directory.
        		String newJar = jarFileName.substring(0,pos_ui);
        		newJar += ".ide_";
        		newJar += jarFileName.substring(1+pos_ui, jarFileName.length());
        		jarPath = orgEclipseUi.removeLastSegments(1);
        		jarPath = jarPath.append(newJar);
				monitor.setTaskName(new StringBuffer("adding ").append(jarPath).append(" to classpath")
				.toString());
        		IClasspathEntry newEntry = JavaCore.newVariableEntry(jarPath, null, null);
        		monitor.setTaskName(new StringBuffer("new classpath = ").append(newEntry)
    				.toString());
        		entries.add(newEntry);
        	}
        }
        // The new entries go after the first classpath entry; if the classpath is empty, nothing
        // is added.
        if (!entries.isEmpty()) // try to add to classpath  
        {
        	Classpath.ClasspathIterator classpathIter = classpath.iterator();
        	if (classpathIter.hasNext())
        	{
        		classpathIter.next();
        		classpathIter.addAll(entries);
        	}
        }
        monitor.setTaskName("exiting expandRequiredPlugins");
    }
    
    private String shortString(IClasspathEntry containerEntry) {
        // Builds text such as "/x.jar[CPE_LIBRARY][K_BINARY]"; an unknown kind leaves its brackets
        // empty.
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(containerEntry.getPath()));
        buffer.append('[');
        switch (containerEntry.getEntryKind()) {
        case IClasspathEntry.CPE_CONTAINER:
            buffer.append("CPE_CONTAINER");
            break;
        case IClasspathEntry.CPE_LIBRARY:
            buffer.append("CPE_LIBRARY");
            break;
        case IClasspathEntry.CPE_PROJECT:
            buffer.append("CPE_PROJECT");
            break;
        case IClasspathEntry.CPE_SOURCE:
            buffer.append("CPE_SOURCE");
            break;
        case IClasspathEntry.CPE_VARIABLE:
            buffer.append("CPE_VARIABLE");
            break;
        }
        buffer.append("][");
        switch (containerEntry.getContentKind()) {
        case IPackageFragmentRoot.K_BINARY:
            buffer.append("K_BINARY");
            break;
        case 10: // output folder content kind
            buffer.append("K_OUTPUT");
            break;
        case IPackageFragmentRoot.K_SOURCE:
            buffer.append("K_SOURCE");
            break;
        }
        return buffer.toString();
    }
    /**
     * Divine the version of the running eclipse.
     * 
     * @param major expected major version of the current eclipse.
     * @param minor expected minor version of the current eclipse.
     * @param monitor receives the detected version as its task name.
     * @return true if the version of the system is the given major and minor version.
     */
	public boolean versionIs(int major, int minor, IProgressMonitor monitor) 
	{		
		boolean ret = false;
		
	    String versionStr;
	    // The version of the core runtime bundle is taken as the Eclipse version; if the bundle is
	    // absent, the result is false.
	    Bundle bundle = Platform.getBundle("org.eclipse.core.runtime"); //$NON-NLS-1$
	    
	    if (bundle != null) {
	        versionStr = bundle.getHeaders().get(Constants.BUNDLE_VERSION);
			Version version = Version.parseVersion(versionStr);
			monitor.setTaskName("got version of eclipse " + version.toString());
			// Only major and minor are compared, so 3.1.2 matches (3, 1).
			if (version.getMajor() == major) {
				if (version.getMinor() == minor) {
					ret = true;
				}
			}
		}
		return ret;
	}

    /**
     * Resolve project references to the location of the binary build directory.
     */
    public void expandProjectReferences(IPath binRoot) throws CoreException {
        // Each open Java project reference becomes a library entry for its output folder; with a
        // binRoot the folder's workspace path is appended to it, so "/build" and "/proj/bin" give
        // "/build/proj/bin", otherwise the folder's filesystem location is used.
        Classpath.ClasspathIterator iter = classpath.iterator();
        while (iter.hasNext()) {
            IClasspathEntry entry = (IClasspathEntry) iter.next();
            if (entry.getEntryKind() != IClasspathEntry.CPE_PROJECT) continue;
            IProject proj = root.getProject(entry.getPath().segment(0));
            // Projects that are missing, closed or not Java projects stay as project references.
            if (proj == null || !proj.exists() || !proj.isOpen() ||
                    !proj.hasNature(JavaCore.NATURE_ID)) continue;
            IJavaProject javaProj = JavaCore.create(proj);
            IFolder binFolder = root.getFolder(javaProj.getOutputLocation());
            IPath binLoc = binRoot != null ?
                    binRoot.append(binFolder.getFullPath()) :
                    binFolder.getLocation();
            iter.remove();
            iter.add(JavaCore.newLibraryEntry(binLoc, null, null, entry.isExported()));                
        }
    }
}

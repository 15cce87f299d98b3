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
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Transforms a classpath's entries according to user
 * settings and Eclipse version mapping data.
 */
public class TransformClasspath {
    
    /** Our classpath. */
    private final Classpath classpath;
    
    /** Eclipse version mappings. */
    private ClasspathMap[] classpathMaps = null;
    
    /** Eclipse home mapping data. */
    private ClasspathMap eclipseClasspathMap = null;
    
    /** Map from old var name to new var name. */
    private final Map replacedVarMap = new HashMap();
    
    /** Set of unfixed binary paths. */
    private final Collection unfixedBinPaths = new HashSet();
    
    /** Set of unfixed source paths. */
    private final Collection unfixedSrcPaths = new HashSet();
    
    /** The Eclipse home classpath variable. */
    private static final String ECLIPSE_HOME = "ECLIPSE_HOME";
    
    /** Workspace root. */
    private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    
    /**
     * Creates a new TransformClasspath.
     * 
     * @param classpath The classpath to transform.
     */
    public TransformClasspath(Classpath classpath) {
        this.classpath = classpath;
    }
    
    /**
     * Replaces a project with a list of other projects in the classpath.
     * 
     * @param oldProjName the name of the project to replace.
     * @param newProjNames the names of the projects to replace it with.
     * @param monitor the cancellable.
     */
    public void replaceProject(String oldProjName, Collection newProjNames, IProgressMonitor monitor) throws CoreException {
        StringBuffer newProjNamesText = new StringBuffer(100);
        Iterator iter = newProjNames.iterator();
        while(iter.hasNext()) {
            if (newProjNamesText.length() > 0) newProjNamesText.append(", ");
            newProjNamesText.append((String)iter.next());
        }
        
        monitor.beginTask(new StringBuffer("Replacing project ").append(oldProjName).append(" with ").append(newProjNamesText).toString(), classpath.size());
        
        Classpath.ClasspathIterator iter1 = classpath.iterator();
        while(iter1.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry)iter1.next();
            
            // We only care about projects => not CPE_LIBRARY, CPE_SOURCE, CPE_VARIABLE, CPE_CONTAINER
            if (entry.getEntryKind() != IClasspathEntry.CPE_PROJECT) {
                continue;
            }
            
            IPath path = entry.getPath();
            if (path.segmentCount() == 1 && path.segment(0).equals(oldProjName)) {
                iter1.remove();
                iter1.addProjEntries(newProjNames);
                break;
            }
        }
        
        monitor.done();
    }
    
    /**
     * Replaces all instances of a classpath variable in a classpath.
     * Only instances of the variable in the binary and source paths are changed.
     * 
     * @param oldVarName the name of the variable to replace.
     * @param newVarName the name of the variable to use instead.
     * @param monitor the cancellable.
     */
    public void replaceClasspathVar(String oldVarName, String newVarName, IProgressMonitor monitor) throws CoreException {
        if (oldVarName.equals(newVarName)) {
            return;
        }
        
        replacedVarMap.put(oldVarName, newVarName);
        
        monitor.beginTask(new StringBuffer("Replacing classpath variable ").append(oldVarName).append(" with ").append(newVarName).toString(), classpath.size());
        
        ListIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry)iter.next();
            
            // We only care about variables => CPE_LIBRARY, CPE_SOURCE, CPE_PROJECT, CPE_CONTAINER
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) {
                continue;
            }
            
            boolean entryChanged = false;
            
            IPath binPath = entry.getPath();
            IPath srcPath = entry.getSourceAttachmentPath();
            IPath srcRoot = entry.getSourceAttachmentRootPath();
            
            if (binPath.segment(0).equals(oldVarName)) {
                binPath = new Path(newVarName).append(binPath.removeFirstSegments(1));
                entryChanged = true;
            }
            
            if (srcPath != null && srcPath.segmentCount() > 0 && srcPath.segment(0).equals(oldVarName)) {
                srcPath = new Path(newVarName).append(srcPath.removeFirstSegments(1));
                entryChanged = true;
            }
            
            if (entryChanged) {
                iter.set(JavaCore.newVariableEntry(binPath, srcPath, srcRoot, entry.isExported()));
            }
        }
        
        monitor.done();
    }
    
    /**
     * Translates binary paths for a given Eclipse version into another
     * Eclipse version.
     * 
     * @param oldEclipseVarName the path in the binary paths to be translated.
     * @param newEclipseVarName the new path to put in the binary paths.
     * @param monitor the cancellable.
     */
    public void translateBinaryPaths(String oldEclipseVarName, String newEclipseVarName, IProgressMonitor monitor) throws CoreException {
        
        loadClasspathMaps();
        
        // Find old version
        ClasspathMap oldMap = null;
        PluginVersionIdentifier oldVersion = null;
        for(int i = 0; i < classpathMaps.length; i++) {
            oldMap = classpathMaps[i];
            oldVersion = oldMap.getProductVersion(oldEclipseVarName);
            if (oldVersion != null) break;
        }
        
        // Check if it's the Eclipse version we're looking for
        if (oldVersion == null) {
            oldMap = eclipseClasspathMap;
            oldVersion = ClasspathMap.getEclipseVersion(oldEclipseVarName);
            if (oldVersion == null) {
                return;
            }
        }
        
        // Find new version
        ClasspathMap newMap = null;
        PluginVersionIdentifier newVersion = null;
        for(int i = 0; i < classpathMaps.length; i++) {
            newMap = classpathMaps[i];
            newVersion = newMap.getProductVersion(newEclipseVarName);
            if (newVersion != null) break;
        }
        
        // Check if it's the Eclipse version we're looking for
        if (newVersion == null) {
            newMap = eclipseClasspathMap;
            newVersion = ClasspathMap.getEclipseVersion(newEclipseVarName);
            if (newVersion == null) {
                return;
            }
        }
        
        // Can't translate between different products
        if (oldMap != newMap) {
            return;
        }
        
        // Find if the old var was replaced with a var on the CP
        String eclipseVarName = (String)replacedVarMap.get(oldEclipseVarName);
        if (eclipseVarName == null) {
            eclipseVarName = oldEclipseVarName;
        }
        
        // Translate from the old to the new version
        newMap.translateBinaryPaths(classpath, eclipseVarName, oldVersion, newVersion, monitor);
    }
    
    /**
     * Attempt to fix binary path entries.
     * 
     * @param monitor The cancellable.
     */
    public void fixBinaryPaths(IProgressMonitor monitor) throws CoreException {
        
        loadClasspathMaps();
        
        monitor.beginTask("Fixing binary paths", classpath.size());
        
        ListIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry)iter.next();
            
            // We only care about variables => CPE_LIBRARY, CPE_SOURCE, CPE_PROJECT, CPE_CONTAINER
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) {
                continue;
            }
            
            IPath binPath = entry.getPath();
            IPath resolvedPath = ClasspathUtil.resolvePath(binPath);
            
            // Path cannot be resolved or points at an existing JAR or directory
            if (resolvedPath == null || resolvedPath.toFile().exists()) {
                continue;
            }
            
            // Try to find the actual correct binary path
            IPath newPath = ClasspathUtil.findSimilarPluginPath(binPath, resolvedPath);
            if (newPath != null) {
                IPath[] newBinPaths = new IPath[] { newPath };
                iter.remove();
                for(int i = 0; i < newBinPaths.length; i++) {
                    iter.add(JavaCore.newVariableEntry(newBinPaths[i], null, null, entry.isExported()));
                }
                continue;
            }
            
            // No replacement found
            IPath[] newBinPaths = ClasspathMap.UNKNOWN_PATHS;
            if (binPath != null) {
                unfixedBinPaths.add(binPath);
            }
        }
        
        monitor.done();
    }
    
    /**
     * Attempt to fix source path entries.
     * 
     * @param monitor The cancellable.
     */
    public void fixSourcePaths(IProgressMonitor monitor) throws CoreException {
        
        loadClasspathMaps();
        
        monitor.beginTask("Fixing source paths", classpath.size());
        
        ListIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            monitor.worked(1);
            IClasspathEntry entry = (IClasspathEntry)iter.next();
            
            // We only care about variables => CPE_LIBRARY, CPE_SOURCE, CPE_PROJECT, CPE_CONTAINER
            if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE) {
                continue;
            }
            
            // Fix source path (if it has one)
            IPath binPath = entry.getPath();
            IPath srcPath = entry.getSourceAttachmentPath();
            IPath newSrcPath = ClasspathMap.fixSourcePath(binPath, srcPath);
            
            // Unsupported source path
            if (newSrcPath == ClasspathMap.UNKNOWN_PATH) {
                if (srcPath != null) {
                    unfixedSrcPaths.add(srcPath);
                }
                continue;
            }
            
            // Got a valid new source path
            if (newSrcPath != null) {
                IPath newSrcRoot = entry.getSourceAttachmentRootPath();
                if (newSrcPath.lastSegment().endsWith("-source.zip")) {
                    String pluginId = newSrcPath.lastSegment();
                    pluginId = pluginId.substring(0, pluginId.length() - 11); // remove "-source.zip"
                    newSrcRoot = new Path("_COM_IBM_ETOOLS_SRCROOT").append(pluginId).append("src");
                }
                iter.set(JavaCore.newVariableEntry(binPath, newSrcPath, newSrcRoot, entry.isExported()));
            }
        }
        
        monitor.done();
    }
    
    /**
     * Returns a collection of binary paths that could not be fixed.
     * 
     * @return The collection of binary paths that could not be fixed.
     */
    public Collection getUnfixedBinaryPaths() {
        return unfixedBinPaths;
    }

    /**
     * Returns a collection of source paths that could not be fixed.
     * 
     * @return The collection of source paths that could not be fixed.
     */
    public Collection getUnfixedSourcePaths() {
        return unfixedSrcPaths;
    }
    
    /**
     * Lazy loads the build maps.
     */
    private void loadClasspathMaps() {
        if (classpathMaps != null) {
            return;
        }
        classpathMaps = ClasspathMap.getMaps();
        eclipseClasspathMap = classpathMaps[0];
    }
    
    /**
     * Resolves any references to libraries, projects or containers to
     * their actual path on disk.
     * 
     * @param monitor The cancellable.
     */
    public void resolveClasspath(IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Resolving classpath", classpath.size());
        
        Classpath.ClasspathIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            Collection resolved = resolveEntry((IClasspathEntry)iter.next());
            if (resolved != null) {
                iter.remove();
                iter.addAll(resolved);
            }
            monitor.worked(1);
        }
    }
    
    /**
     * Resolves a library, project or container.
     * 
     * @param entry the entry to resolve.
     * @return the collection of resolved entries; <code>null</code> if not resolved.
     */
    private Collection resolveEntry(IClasspathEntry entry) throws CoreException {
        Collection resolvedEntries = new ArrayList();
        
        switch(entry.getEntryKind()) {
            
            // src/project/Test.jar -> C:\dev\projects\src\project\Test.jar
            case IClasspathEntry.CPE_LIBRARY: {
                IPath libPath = entry.getPath();
                if (libPath == null  || libPath.segmentCount() < 2) {
                    return null;
                }
                IProject libProj = root.getProject(libPath.segment(0));
                if (libProj == null || !libProj.exists() || !libProj.isOpen()) {
                    return null;
                }
                IPath libProjLoc = libProj.getLocation();
                if (libProjLoc == null) return null;
                IPath resolvedLibPath = libProjLoc.append(libPath.removeFirstSegments(1));
                resolvedEntries.add(JavaCore.newLibraryEntry(resolvedLibPath, null, null));
                return resolvedEntries;
            }
            
            // /myproject -> C:\dev\projects\myproject\bin
            case IClasspathEntry.CPE_PROJECT: {
                IProject proj = root.getProject(entry.getPath().segment(0));
                if (proj == null || !proj.exists() || !proj.isOpen() || !proj.hasNature(JavaCore.NATURE_ID)) {
                    return null;
                }
                IJavaProject javaProj = JavaCore.create(proj);
                
                IFolder binFolder = root.getFolder(javaProj.getOutputLocation());
                IPath binLoc = binFolder.getLocation();
                
                resolvedEntries.add(JavaCore.newLibraryEntry(binLoc, null, null, entry.isExported()));
                return resolvedEntries;
            }
            
            // /myproject/src/ -> C:\dev\projects\myproject\src
            case IClasspathEntry.CPE_SOURCE: {
                IPath resolvedPath = root.getFolder(entry.getPath()).getLocation();
                if (resolvedPath == null) return null;
                resolvedEntries.add(JavaCore.newLibraryEntry(resolvedPath, null, null, entry.isExported()));
                return resolvedEntries;
            }
            
            // ECLIPSE_HOME/plugins/org.xyz.jar -> c:\tools\eclipse321\plugins\org.xyz.jar
            case IClasspathEntry.CPE_VARIABLE: {
                IClasspathEntry resolvedEntry = JavaCore.getResolvedClasspathEntry(entry);
                if (resolvedEntry == null) {
                    return null;
                }
                resolvedEntries.add(resolvedEntry);
                return resolvedEntries;
            }
            
            // /CONTAINER -> lib path 1, lib path 2, lib path 3...
            case IClasspathEntry.CPE_CONTAINER: {
                IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), classpath.getJavaProject());
                if (container == null) {
                    return null;
                }
                IClasspathEntry[] containerEntries = container.getClasspathEntries();
                for(int i = 0; i < containerEntries.length; i++) {
                    IClasspathEntry containerEntry = containerEntries[i];
                    Collection resolvedContainerEntries = resolveEntry(containerEntry);
                    if (resolvedContainerEntries != null) {
                        resolvedEntries.addAll(resolvedContainerEntries);
                    } else {
                        resolvedEntries.add(containerEntry);
                    }
                }
                return resolvedEntries;
            }
        }
        return null;
    }
    
    /** The required plugins container ID. */
    private static final String REQUIRED_PLUGINS_CONTAINER_ID = "org.eclipse.pde.core.requiredPlugins";
    
    /**
     * Expand the required plugins classpath container.
     * 
     * @param monitor The cancellable.
     */
    public void expandRequiredPlugins(IProgressMonitor monitor) throws CoreException {
        Classpath.ClasspathIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            IClasspathEntry entry = (IClasspathEntry)iter.next();
            
            // Only care about containers => not CPE_LIBRARY, CPE_SOURCE, CPE_PROJECT, CPE_VARIABLE
            if (entry.getEntryKind() != IClasspathEntry.CPE_CONTAINER) {
                continue;
            }
            
            IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), classpath.getJavaProject());
            if (container == null) {
                continue;
            }
            IPath path = container.getPath();
            if (!path.segment(0).equals(REQUIRED_PLUGINS_CONTAINER_ID)) {
                continue;
            }
            
            iter.remove();
            
            IClasspathEntry[] containerEntries = container.getClasspathEntries();
            IPath homePath = JavaCore.getClasspathVariable(ECLIPSE_HOME);
            monitor.beginTask("Expand required plugins", containerEntries.length);
            for(int i = 0; i < containerEntries.length; i++) {
                
                IClasspathEntry containerEntry = containerEntries[i];
                
                // Special handling for jars inside ECLIPSE_HOME
                if (containerEntry.getEntryKind() == IClasspathEntry.CPE_LIBRARY && homePath != null && homePath.isPrefixOf(containerEntry.getPath())) {
                    containerEntry = JavaCore.newVariableEntry(new Path(ECLIPSE_HOME).append(containerEntry.getPath().removeFirstSegments(homePath.segmentCount())), null, null);
                }
                
                monitor.setTaskName(new StringBuffer("  ").append(containerEntry.getPath()).toString());
                iter.add(containerEntry);
                monitor.worked(1);
            }
            monitor.done();
            break;
        }
    }
    
    /**
     * Expands project references to their output folder.
     * 
     * @param binRoot the bin root path; or <code>null</code> if it should be the full project path
     */
    public void expandProjectReferences(IPath binRoot) throws CoreException {
        Classpath.ClasspathIterator iter = classpath.iterator();
        while(iter.hasNext()) {
            IClasspathEntry entry = (IClasspathEntry)iter.next();
            
            // We only care about projects => not CPE_LIBRARY, CPE_SOURCE, CPE_VARIABLE, CPE_CONTAINER
            if (entry.getEntryKind() != IClasspathEntry.CPE_PROJECT) {
                continue;
            }
            
            IProject proj = root.getProject(entry.getPath().segment(0));
            if (proj == null || !proj.exists() || !proj.isOpen() || !proj.hasNature(JavaCore.NATURE_ID)) {
                continue;
            }
            IJavaProject javaProj = JavaCore.create(proj);
            
            IFolder binFolder = root.getFolder(javaProj.getOutputLocation());
            IPath binLoc = binRoot != null ? binRoot.append(binFolder.getFullPath()) : binFolder.getLocation();
            
            iter.remove();
            iter.add(JavaCore.newLibraryEntry(binLoc, null, null, entry.isExported()));
        }
    }
}

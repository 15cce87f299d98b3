package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLogger;
import com.lanrivia.tools.plugin.PluginManifest;
import com.lanrivia.tools.util.ClasspathUtil;
import com.lanrivia.tools.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * An entry in a classpath map.  
 * This describes what additions and changes need to be made for a given version of
 *  a particular product in a particular classpath context.
 */
public class ClasspathMapEntry {
	
	private final PluginVersionIdentifier version;
	
	private final IPath marker;
	
	private final Collection additions = new ArrayList();
	
	/**
	 * maps an unanchored old path to the new path collection that replaces it.
	 */
	private final Map replacements = new HashMap();
	
	/** 
	 * reverse lookup of replacements.
	 * maps the unanchored new path to the old path collection it replaces.  null until needed.
	 */
	private Map reverseReplacements = null;
	
	private final Collection removals = new ArrayList();
	
	public ClasspathMapEntry(PluginVersionIdentifier version, IPath marker) {
    
		this.version = version;
		this.marker = marker;
	}

	public void newAddition(String path) {
	  
	  newAddition(new Path(path));
	}
	
	public void newAddition(IPath path) {
		
		additions.add(path);
	}
	
	public void newReplacement(String oldPath, String newPath) {

	  newReplacement(new Path(oldPath), new Path(newPath));
	}
	
	public void newReplacement(IPath oldPath, IPath newPath) {

		Collection newPathCollection = (Collection) replacements.get(oldPath);
		if (newPathCollection == null) {
			
			newPathCollection = new ArrayList(1);
			replacements.put(oldPath, newPathCollection);
		}
		newPathCollection.add(newPath);
	}
	
	public void newRemoval(String path) {

	  newRemoval(new Path(path));
	}
	
	private void newRemoval(IPath path) {
		
		removals.add(path);
	}
	
	public PluginVersionIdentifier getVersion() {
		
		return version;
	}
	
	public IPath getMarker() {
		
		return marker;
	}
	
	public void translateBinaryPaths(Classpath classpath, String eclipseVarName, IProgressMonitor monitor) throws CoreException {
    
		if (additions.size() == 0
		&& replacements.size() == 0
		&& removals.size() == 0)
			return;

		monitor.beginTask(new StringBuffer("Translating binary paths ").append(eclipseVarName).toString(), classpath.size()); //$NON-NLS-1$
		ToolsLogger.log(new StringBuffer("Translating binary paths ").append(eclipseVarName).toString()); //$NON-NLS-1$
		
		// scan through each classpath entry and determine whether or not to change it
		Classpath.ClasspathIterator iter = classpath.iterator();
		while (iter.hasNext()) {
			monitor.worked(1);
			IClasspathEntry entry = (IClasspathEntry) iter.next();

			// ignore non-var entries
			if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE)
				continue;

			IPath binPath = entry.getPath();
			if (binPath.segmentCount() >= 2 && binPath.segment(0).equals(eclipseVarName)) {
        IPath relBinPath = binPath.removeFirstSegments(1);
        
                
				if (containsMatch(removals, relBinPath)) {
				  monitor.subTask(new StringBuffer("Removing ").append(binPath).toString());  //$NON-NLS-1$
				  ToolsLogger.log(new StringBuffer("Removing ").append(binPath).toString());  //$NON-NLS-1$

					// bin path is going away; remove classpath entry
					iter.remove();

				} else {
          
	        // check to see if jar has been replaced by another jar or 
	        //  directory with the same filename
          Collection newBinPaths = getMatchReplacement(replacements, relBinPath);
	        if (newBinPaths != null) {
	          monitor.subTask(new StringBuffer("Replacing ").append(binPath).toString());  //$NON-NLS-1$
	          ToolsLogger.log(new StringBuffer("Replacing ").append(binPath).toString());  //$NON-NLS-1$
	          for (Iterator pathIter = newBinPaths.iterator(); pathIter.hasNext();) {
              Object item = pathIter.next();
	            
	            monitor.subTask(new StringBuffer("  with ").append(item).toString());  //$NON-NLS-1$
	            ToolsLogger.log(new StringBuffer("  with ").append(item).toString());  //$NON-NLS-1$
	          }

	          // replace the classpath entry with a new classpath entry
            iter.remove();
	          iter.addVarEntries(eclipseVarName, newBinPaths, entry.isExported());
	        }
				}
			}
		}
    
    classpath.addVarEntries(eclipseVarName, additions, false);
    
		monitor.done();
	}
  
  private Collection getMatchReplacement(Map replacementMap, IPath relBinPath) {
    
    // find a match in the replacement map
    for (int wildcard = 0; wildcard <= 3; ++wildcard) {
    
      IPath wildcardPath = PathUtil.withPluginWildcard(wildcard, relBinPath);
      Collection replacementPaths = (Collection) replacementMap.get(wildcardPath);
      if (replacementPaths != null)
        return replacementPaths;
    }
    return null;
  }
	private boolean containsMatch(Collection pathCollection, IPath relBinPath) {
    
		// check to see if the supplied path, possibly with wildcarding, is in pathCollection
    for (int wildcard = 0; wildcard <= 3; ++wildcard) {

			IPath wildcardPath = PathUtil.withPluginWildcard(wildcard, relBinPath);
			if (pathCollection.contains(wildcardPath)) {
				return true;
			}
    }
    return false;
	}
	
	/**
	 * The source path is a zip/jar plugin.
	 * The binary path refers to a newer entry.
	 * Determine a plugin jar replacement.
	 */
  private Collection getJarPluginReplacement(IPath path) throws CoreException {
		
    if (!ClasspathUtil.isJarPlugin(path))
			return null;
    
		IPath resolvedPath = ClasspathUtil.resolvePath(path);
		if (resolvedPath == null)
      return null;
    
		IPath similarPath = ClasspathUtil.findSimilarPluginPath(path, resolvedPath);
		if (similarPath != null
		&& !similarPath.getFileExtension().equalsIgnoreCase("jar")) { //$NON-NLS-1$
      
			resolvedPath = ClasspathUtil.resolvePath(similarPath);
			if (resolvedPath != null) {
        
				File pluginDir = resolvedPath.toFile();
				if (!pluginDir.exists())
					return null;

				Collection result = new HashSet();
        
        PluginManifest manifest = new PluginManifest(pluginDir);
        for (Iterator iter = manifest.getLibraryPaths().iterator(); iter.hasNext();) {
          
          String libPath = (String) iter.next();
          result.add(similarPath.append(libPath));
        }
        
				return result;
			}
		}
		return null;
	}

	public void reverseTranslateBinaryPaths(Classpath classpath, String eclipseVarName, IProgressMonitor monitor) throws CoreException {
		
		monitor.beginTask("Translating binary paths", classpath.size()); //$NON-NLS-1$

		reverseReplacements = loadReverseReplacements();

		// scan through each classpath entry and determine whether or not to change it
		Classpath.ClasspathIterator iter = classpath.iterator();
		while (iter.hasNext()) {
			monitor.worked(1);
			IClasspathEntry entry = (IClasspathEntry) iter.next();

			// ignore non-var entries
			if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE)
				continue;

			IPath binPath = entry.getPath();
			if (binPath.segmentCount() >= 2 
      && binPath.segment(0).equals(eclipseVarName)) {
        
				IPath relBinPath = binPath.removeFirstSegments(1);

				if (containsMatch(additions, relBinPath)) {
					monitor.subTask(new StringBuffer("Removing ").append(binPath).toString()); //$NON-NLS-1$

					// bin path is going away; remove classpath entry
					iter.remove();

				} else {
          
					// check to see if jar has been replaced by another jar or
					//  directory with the same filename
          Collection oldBinPaths = getMatchReplacement(reverseReplacements, relBinPath);
					if (oldBinPaths != null) {
						monitor.subTask(new StringBuffer("Replacing ").append(binPath).toString()); //$NON-NLS-1$
            for (Iterator pathIter = oldBinPaths.iterator(); pathIter.hasNext();) {
              monitor.subTask(new StringBuffer("  with ").append(pathIter.next()).toString()); //$NON-NLS-1$
            }

						// replace the classpath entry with a new classpath entry
						iter.remove();
						iter.addVarEntries(eclipseVarName, oldBinPaths, entry.isExported());
            
					} else {
            // check to see if a new jar path is required
            oldBinPaths = getJarPluginReplacement(binPath);
            if (oldBinPaths != null) {
              
              monitor.subTask(new StringBuffer("Replacing ").append(binPath).toString()); //$NON-NLS-1$
              for (Iterator pathIter = oldBinPaths.iterator(); pathIter.hasNext();) {
                monitor.subTask(new StringBuffer("  with ").append(pathIter.next()).toString()); //$NON-NLS-1$
              }
              iter.remove();
              iter.addEntries(oldBinPaths, entry.isExported());
            }
					}
				}
			}
		}
		
		classpath.addVarEntries(eclipseVarName, removals, false);
		
		monitor.done();
	}

	private Map loadReverseReplacements() {
    
		if (reverseReplacements != null)
			return reverseReplacements;

		reverseReplacements = new HashMap();
    
		for (Iterator entryIter = replacements.entrySet().iterator(); entryIter.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIter.next();
      IPath oldPath = (IPath) entry.getKey();
      
			for (Iterator newPathIter = ((Collection) entry.getValue()).iterator(); newPathIter.hasNext();) {
        IPath newPath = (IPath) newPathIter.next();
      
        Collection oldPathCollection = (Collection) reverseReplacements.get(newPath);
        if (oldPathCollection == null) {
          
          oldPathCollection = new ArrayList(1);
          reverseReplacements.put(newPath, oldPathCollection);
        }
        oldPathCollection.add(oldPath);
      }
		}
		return reverseReplacements;
	}
}

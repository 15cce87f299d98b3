package com.lanrivia.tools.classpath;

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
 * A single version entry within a map. Represents a list of additions, replacements, and removals applicable to a specific
 * Eclipse version.
 */
public class ClasspathMapEntry
{
   private final PluginVersionIdentifier version;
   private final IPath marker;
   private final Collection additions = new ArrayList();
   private final Map replacements = new HashMap();
   private Map reverseReplacements = null;
   private final Collection removals = new ArrayList();

   public ClasspathMapEntry(PluginVersionIdentifier version, IPath marker)
   {
      this.version = version;
      this.marker = marker;
   }

   public void newAddition(String path)
   {
      newAddition(new Path(path));
   }

   public void newAddition(IPath path)
   {
      additions.add(path);
   }

   public void newReplacement(String oldPath, String newPath)
   {
      newReplacement(new Path(oldPath), new Path(newPath));
   }

   public void newReplacement(IPath oldPath, IPath newPath)
   {
      Collection newPathCollection = (Collection) replacements.get(oldPath);
      if (newPathCollection == null)
      {
         newPathCollection = new ArrayList(1);
         replacements.put(oldPath, newPathCollection);
      }
      newPathCollection.add(newPath);
   }

   public void newRemoval(String path)
   {
      newRemoval(new Path(path));
   }

   private void newRemoval(IPath path)
   {
      removals.add(path);
   }

   public PluginVersionIdentifier getVersion()
   {
      return version;
   }

   public IPath getMarker()
   {
      return marker;
   }

   /**
    * Updates a binary classpath. This adds, replaces and deletes classpath entries as defined in the class path map.
    * 
    * @param classpath -
    *           the project classpath to translate
    * @param eclipseVarName -
    *           the classpath variable name
    * @param monitor -
    *           the progress monitor
    */
   public void translateBinaryPaths(Classpath classpath, String eclipseVarName,
         IProgressMonitor monitor) throws CoreException
   {
      Map pathMap = replacements; // use forward replacement map
      if (additions.size() == 0 && pathMap.size() == 0 && removals.size() == 0)
         return;

      monitor.beginTask("Translating binary paths " + eclipseVarName, classpath.size());

      // iterate through the binary paths
      for (Classpath.ClasspathIterator iter = classpath.iterator(); iter.hasNext();)
      {
         monitor.worked(1);
         IClasspathEntry entry = (IClasspathEntry) iter.next();
         if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE)
            continue;

         IPath binPath = entry.getPath();
         if (binPath.segmentCount() < 2 || !binPath.segment(0).equals(eclipseVarName))
            continue;

         // remove the eclipse variable segment
         IPath relBinPath = binPath.removeFirstSegments(1);

         // first check the removal list
         if (containsMatch(removals, relBinPath))
         {
            monitor.subTask("Removing " + binPath);
            iter.remove();
            continue;
         }

         // then look for a replacement
         Collection newBinPaths = getMatchReplacement(pathMap, relBinPath);
         if (newBinPaths != null)
         {
            monitor.subTask("Replacing " + binPath);
            for (Iterator pathIter = newBinPaths.iterator(); pathIter.hasNext();)
               monitor.subTask("  with " + pathIter.next());
            iter.remove();
            iter.addVarEntries(eclipseVarName, newBinPaths, entry.isExported());
            continue;
         }
      }

      // add new entries
      classpath.addVarEntries(eclipseVarName, additions, false);
      monitor.done();
   }

   /**
    * Finds a replacement path for the specified relative path. The relative path must only contain the portion of the full path
    * below the eclipse variable root.
    * 
    * @param replacementMap -
    *           the new path (map values) indexed by the old path (map keys)
    * @param relBinPath -
    *           the relative binary path to find matches for
    */
   private Collection getMatchReplacement(Map replacementMap, IPath relBinPath)
   {
      // try each plugin wildcard form of the path
      for (int wildcard = 0; wildcard <= 3; wildcard++)
      {
         IPath wildcardPath = PathUtil.withPluginWildcard(wildcard, relBinPath);
         Collection replacementPaths = (Collection) replacementMap.get(wildcardPath);
         if (replacementPaths != null)
            return replacementPaths;
      }
      return null;
   }

   /**
    * Determines if the specified path matches any of the paths within the collection. The same checks are performed by
    * getMatchReplacement.
    * 
    * @param pathCollection -
    *           the paths to match against
    * @param relBinPath -
    *           the path to check against the paths in the collection
    */
   private boolean containsMatch(Collection pathCollection, IPath relBinPath)
   {
      for (int wildcard = 0; wildcard <= 3; wildcard++)
      {
         IPath wildcardPath = PathUtil.withPluginWildcard(wildcard, relBinPath);
         if (pathCollection.contains(wildcardPath))
            return true;
      }
      return false;
   }

   /**
    * Special mapping that maps jar plugins to their corresponding library jars.
    * 
    * @param path -
    *           the classpath jar entry
    * @return null if no match was found
    */
   private Collection getJarPluginReplacement(IPath path) throws CoreException
   {
      // if not a jar plugin then there is no match
      if (!ClasspathUtil.isJarPlugin(path))
         return null;

      // resolve the exact jar plugin to determine if it is a directory or jar
      IPath resolvedPath = ClasspathUtil.resolvePath(path);
      if (resolvedPath == null)
         return null;

      IPath similarPath = ClasspathUtil.findSimilarPluginPath(path, resolvedPath);
      // if there is no similar plugin or it is a jar then there is no match
      if (similarPath == null || similarPath.getFileExtension().equalsIgnoreCase("jar"))
         return null;

      // resolve the similar path to determine the actual path to the plugin
      resolvedPath = ClasspathUtil.resolvePath(similarPath);
      if (resolvedPath == null)
         return null;

      File pluginDir = resolvedPath.toFile();
      if (!pluginDir.exists()) // jar plugin cannot be mapped to a directory
         return null;

      // there is a match - map to libraries found in the manifest
      Collection result = new HashSet();
      PluginManifest manifest = new PluginManifest(pluginDir);
      for (Iterator iter = manifest.getLibraryPaths().iterator(); iter.hasNext();)
      {
         String libPath = (String) iter.next();
         result.add(similarPath.append(libPath));
      }
      return result;
   }

   /**
    * Updates a binary classpath. This adds, replaces and deletes classpath entries as defined in the class path map. This is the
    * reverse of translateBinaryPaths.
    * 
    * @param classpath -
    *           the project classpath to translate
    * @param eclipseVarName -
    *           the classpath variable name
    * @param monitor -
    *           the progress monitor
    */
   public void reverseTranslateBinaryPaths(Classpath classpath, String eclipseVarName,
         IProgressMonitor monitor) throws CoreException
   {
      monitor.beginTask("Translating binary paths", classpath.size());

      reverseReplacements = loadReverseReplacements();

      // iterate through the binary paths
      for (Classpath.ClasspathIterator iter = classpath.iterator(); iter.hasNext();)
      {
         monitor.worked(1);
         IClasspathEntry entry = (IClasspathEntry) iter.next();
         if (entry.getEntryKind() != IClasspathEntry.CPE_VARIABLE)
            continue;

         IPath binPath = entry.getPath();
         if (binPath.segmentCount() < 2 || !binPath.segment(0).equals(eclipseVarName))
            continue;

         // remove the eclipse variable segment
         IPath relBinPath = binPath.removeFirstSegments(1);

         // first check the addition list
         if (containsMatch(additions, relBinPath))
         {
            monitor.subTask("Removing " + binPath);
            iter.remove();
            continue;
         }

         // then look for a replacement
         Collection oldBinPaths = getMatchReplacement(reverseReplacements, relBinPath);
         if (oldBinPaths != null)
         {
            monitor.subTask("Replacing " + binPath);
            for (Iterator pathIter = oldBinPaths.iterator(); pathIter.hasNext();)
               monitor.subTask("  with " + pathIter.next());
            iter.remove();
            iter.addVarEntries(eclipseVarName, oldBinPaths, entry.isExported());
            continue;
         }

         // then look for a replacement of this version's exposed plugin jars
         oldBinPaths = getJarPluginReplacement(binPath);
         if (oldBinPaths != null)
         {
            monitor.subTask("Replacing " + binPath);
            for (Iterator pathIter = oldBinPaths.iterator(); pathIter.hasNext();)
               monitor.subTask("  with " + pathIter.next());
            iter.remove();
            iter.addEntries(oldBinPaths, entry.isExported());
            continue;
         }
      }

      // add back removed entries
      classpath.addVarEntries(eclipseVarName, removals, false);

      monitor.done();
   }

   /**
    * Computes and caches the reverse replacement map. This map has the old (map values) paths indexed by the new (map keys)
    * paths.
    */
   private Map loadReverseReplacements()
   {
      if (reverseReplacements != null)
         return reverseReplacements;

      reverseReplacements = new HashMap();
      for (Iterator entryIter = replacements.entrySet().iterator(); entryIter.hasNext();)
      {
         Map.Entry entry = (Map.Entry) entryIter.next();
         IPath oldPath = (IPath) entry.getKey();
         for (Iterator newPathIter = ((Collection) entry.getValue()).iterator(); newPathIter
               .hasNext();)
         {
            IPath newPath = (IPath) newPathIter.next();
            Collection oldPathCollection = (Collection) reverseReplacements.get(newPath);
            if (oldPathCollection == null)
            {
               oldPathCollection = new ArrayList(1);
               reverseReplacements.put(newPath, oldPathCollection);
            }
            oldPathCollection.add(oldPath);
         }
      }

      return reverseReplacements;
   }
}

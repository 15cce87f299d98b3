package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.ToolsPlugin;
import com.lanrivia.tools.util.ClasspathUtil;
import com.lanrivia.tools.util.VersionComparator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A mapping between equivalent Eclipse paths in different products/versions. A class path map is made up of a list of classpath
 * map entries, each of which applies to a single version. Each entry includes additions, replacements and removals to a
 * classpath.
 * 
 * Map files are located in the tools plugin's "classpath_maps" dir.
 */
public class ClasspathMap
{
   /** The name of the directory containing plugins */
   private static final String PLUGINS_DIR_NAME = "plugins";

   /** The directory inside the tools plugin containing map xml files */
   private static final String CLASSPATH_MAP_DIRNAME = "classpath_maps";

   /** The name of the Eclipse map file within the map dir */
   private static final String ECLIPSE_MAP_FILENAME = "eclipse.xml";

   /** The filename prefix of the core resources jar */
   private static final String RESOURCES_DIR_PREFIX = "org.eclipse.core.resources_";

   /** An "unknown" path used when there is no path mapping */
   private static final String UNKNOWN_TAG = "UNKNOWN";
   public static final Path UNKNOWN_PATH = new Path(UNKNOWN_TAG);
   public static final IPath[] UNKNOWN_PATHS = new IPath[]
   { UNKNOWN_PATH };

   private static final IPath[] NO_PATHS = new IPath[0];

   /**
    * @return a list of all available class path maps
    */
   public static ClasspathMap[] getMaps()
   {
      List maps = new ArrayList();
      Enumeration relPathEnum = ToolsPlugin.getDefault().getBundle().getEntryPaths(
            CLASSPATH_MAP_DIRNAME);
      while (relPathEnum.hasMoreElements())
      {
         Path path = new Path((String) relPathEnum.nextElement());
         ClasspathMap newMap = new ClasspathMap(path);
         if (path.lastSegment().equals(ECLIPSE_MAP_FILENAME))
            // the eclipse map must be applied first
            maps.add(0, newMap);
         else
            maps.add(newMap);
      }
      return (ClasspathMap[]) maps.toArray(new ClasspathMap[maps.size()]);
   }

   private final IPath relativeMapFilePath;
   private String name = null;
   private ClasspathMapEntry[] entries = null;

   public ClasspathMap(IPath relativeMapFilePath)
   {
      this.relativeMapFilePath = relativeMapFilePath;
   }

   /**
    * Updates a binary classpath. This adds, replaces and deletes classpath entries as defined in the class path map.
    * 
    * @param classpath -
    *           the project classpath to translate
    * @param eclipseVarName -
    *           the classpath variable name
    * @param oldVersion -
    *           the old Eclipse version for the classpath
    * @param newVersion -
    *           the new Eclipse version for the classpath
    * @param monitor -
    *           the progress monitor
    */
   public void translateBinaryPaths(Classpath classpath, String eclipseVarName,
         PluginVersionIdentifier oldVersion, PluginVersionIdentifier newVersion,
         IProgressMonitor monitor) throws CoreException
   {
      loadEntries();

      monitor.beginTask("Translating binary paths " + eclipseVarName + " from " + oldVersion
            + " to " + newVersion, entries.length);

      // apply forward or backward map changes depending on old/new versions
      if (newVersion.isGreaterThan(oldVersion))
      {
         for (int i = 0; i < entries.length; i++)
         {
            ClasspathMapEntry entry = entries[i];
            PluginVersionIdentifier version = entry.getVersion();
            if (version.isGreaterThan(oldVersion) && newVersion.isGreaterOrEqualTo(version))
               entry.translateBinaryPaths(classpath, eclipseVarName, new SubProgressMonitor(
                     monitor, 1));
            else
               monitor.worked(1);
         }
      }
      else
      {
         for (int i = entries.length; --i >= 0;)
         {
            ClasspathMapEntry entry = entries[i];
            PluginVersionIdentifier version = entry.getVersion();
            if (version.isGreaterThan(newVersion) && oldVersion.isGreaterOrEqualTo(version))
               entry.reverseTranslateBinaryPaths(classpath, eclipseVarName,
                     new SubProgressMonitor(monitor, 1));
            else
               monitor.worked(1);
         }
      }
      monitor.done();
   }

   /**
    * Fixes a classpath source attachment path (relative to an eclipse install).
    * <p>
    * If the source path exists then null is returned and no re-mapping is required. Otherwise first looks for a similarly
    * named plugin. If found then the path relative to the new plugin name is returned.
    * <p>
    * If a similarly named plugin cannot be found then find expected source path(s) by looking for source path (prefixes). If
    * more than 1 source path is expected then pick the first one arbitrarily.
    * <p>
    * If an expected path cannot be found then map to the "UNKNOWN" (fake) path.
    * 
    * @param binPath -
    *           the fully qualified path containing the binary files
    * @param srcPath -
    *           the fully qualified path containing the source files
    */
   public static IPath fixSourcePath(IPath binPath, IPath srcPath)
   {
      // the source path is ok so don't fix it
      IPath resolvedSrcPath = ClasspathUtil.resolvePath(srcPath);
      if (resolvedSrcPath != null)
      {
         if (resolvedSrcPath.toFile().exists())
            return null;

         // see if there is a similarly named plugin
         IPath newSrcPath = ClasspathUtil.findSimilarPluginPath(srcPath, resolvedSrcPath);
         if (newSrcPath != null)
            return newSrcPath;
      }

      // find expected source paths
      IPath[] srcPaths = getExpectedSrcPaths(binPath);
      if (srcPaths.length > 0)
         return srcPaths[0]; // take the first one arbitrarily

      // no source path can be found
      return UNKNOWN_PATH;
   }

   private static IPath[] srcPathPrefixes = null;

   /**
    * Gets the best guess fully qualified source paths for the specified binary path based on the set of default source path
    * names.
    * 
    * @param binPath -
    *           the fully qualified path to the class files (can be a directory or jar file)
    * @return array of fully qualified paths where the corresponding source code resides. Empty array if source paths could not
    *         be found.
    */
   public static IPath[] getExpectedSrcPaths(IPath binPath)
   {
      if (srcPathPrefixes == null)
         srcPathPrefixes = ClasspathUtil.getSrcPathPrefixes();

      return ClasspathUtil.getExpectedSrcPaths(binPath, srcPathPrefixes);
   }

   /**
    * Determines the product version associated with the specified classpath variable (relative to a compatible products
    * installation).
    * 
    * @param varName -
    *           the classpath variable name
    * @return the product version, null if it could not be determined
    */
   public PluginVersionIdentifier getProductVersion(String varName) throws CoreException

   {
      IPath varPath = ClasspathUtil.resolvePath(new Path(varName));
      if (varPath == null)
         return null;

      loadEntries();

      for (int i = entries.length; --i >= 0;)
      {
         ClasspathMapEntry entry = entries[i];
         IPath markerPath = varPath.append(entry.getMarker());
         if (markerPath.toFile().exists())
            return entry.getVersion();
      }

      return null;
   }

   /**
    * Determines the Eclipse version installed at the specified classpath variable.
    * 
    * @param eclipseVarName -
    *           the classpath variable name
    * @return the Eclipse version, null if it could not be determined
    */
   public static PluginVersionIdentifier getEclipseVersion(String eclipseVarName)
         throws CoreException
   {
      IPath varPath = ClasspathUtil.resolvePath(new Path(eclipseVarName));
      if (varPath == null)
         return null;

      // store files in a string list immediately to avoid multiple file operations
      File pluginDir = varPath.append(PLUGINS_DIR_NAME).toFile();
      if (!pluginDir.exists())
         return null;

      String files[] = pluginDir.list();

      // determine the version from the core resources plugin
      for (int i = 0; i < files.length; i++)
      {
         if (files[i].startsWith(RESOURCES_DIR_PREFIX))
         {
            String versionStr = files[i].substring(RESOURCES_DIR_PREFIX.length());
            if (versionStr.length() > 4
                  && versionStr.substring(versionStr.length() - 4).equalsIgnoreCase(".jar"))
               versionStr = versionStr.substring(0, versionStr.length() - 4);
            return new PluginVersionIdentifier(versionStr);
         }
      }

      return null;
   }

   // loads entries from file if not already loaded
   private void loadEntries() throws CoreException
   {
      if (entries != null)
         return;

      XMLReader xmlReader;
      try
      {
         xmlReader = XMLReaderFactory.createXMLReader();
      }
      catch (SAXException e)
      {
         throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, 0,
               "Failed to create XMLReader", e));
      }

      // do not resolve external entities
      try
      {
         xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (SAXException e)
      {
         // feature not supported by this parser
      }

      ClasspathMapReader classpathMapReader = new ClasspathMapReader();
      xmlReader.setContentHandler(classpathMapReader);

      InputStream stream = null;
      try
      {
         // open the path map
         stream = ToolsPlugin.getDefault().openStream(relativeMapFilePath);

         // parse the map
         xmlReader.parse(new InputSource(stream));
      }
      catch (SAXException e)
      {
         throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, 0, "Failed to read "
               + relativeMapFilePath, e));
      }
      catch (IOException e)
      {
         throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, 0, "Failed to read "
               + relativeMapFilePath, e));
      }
      finally
      {
         try
         {
            if (stream != null)
               stream.close();
         }
         catch (IOException e)
         {
            // ignore
         }
      }
      name = classpathMapReader.getName();
      if (name == null)
         name = relativeMapFilePath.toString();

      // extract the sorted entries
      Collection sorted = new TreeSet(new VersionComparator());
      Map mapEntries = classpathMapReader.getEntries();
      sorted.addAll(mapEntries.keySet());

      // store entries in an array
      entries = new ClasspathMapEntry[sorted.size()];
      int index = 0;
      for (Iterator iter = sorted.iterator(); iter.hasNext();)
      {
         PluginVersionIdentifier version = (PluginVersionIdentifier) iter.next();
         entries[index++] = (ClasspathMapEntry) mapEntries.get(version);
      }
   }
}

package com.lanrivia.tools.classpath;

import com.lanrivia.eclipse.bundle.BundleUtil;
import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.ToolsPlugin;
import com.lanrivia.tools.util.ClasspathUtil;
import com.lanrivia.tools.util.VersionComparator;
import com.lanrivia.tools.util.XMLUtils;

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

/**
 * Classpath map for a specific product.
 * Maps a product to its plugin versions and the classpath changes of each version.
 */
public class ClasspathMap {
  
  /**
   * directory name of plug-ins
   */
  private static final String PLUGINS_DIR_NAME = "plugins"; //$NON-NLS-1$
  
  /**
   * Name of directory containing classpath maps.
   * This is a subdirectory of this plugin.
   */
  private static final String CLASSPATH_MAP_DIRNAME = "classpath_maps"; //$NON-NLS-1$

  /**
   * Name of primary (eclipse) classpath map.
   */
  private static final String ECLIPSE_MAP_FILENAME = "eclipse.xml"; //$NON-NLS-1$
  
  private static final String RESOURCES_DIR_PREFIX = "org.eclipse.core.resources_"; //$NON-NLS-1$
  
  private static final String UNKNOWN_TAG = "UNKNOWN"; //$NON-NLS-1$
  
  public static final Path UNKNOWN_PATH = new Path(UNKNOWN_TAG);
  
  public static final IPath[] UNKNOWN_PATHS = new IPath[] { UNKNOWN_PATH };
  
  private final IPath relativeMapFilePath;
  
  /**
   * Name of this classpath map.  null until loaded.
   */
  private String name = null;
  
  private ClasspathMapEntry[] entries = null;

  private static IPath[] srcPathPrefixes;
  
  public static ClasspathMap[] getMaps() {
    // get classpath maps
    List maps = new ArrayList();
    Enumeration relPathEnum = BundleUtil.getEntryPaths(ToolsPlugin.getDefault(), CLASSPATH_MAP_DIRNAME);
    while (relPathEnum.hasMoreElements()) {
      IPath path = new Path((String) relPathEnum.nextElement());
      ClasspathMap newMap = new ClasspathMap(path);
      if (path.lastSegment().equals(ECLIPSE_MAP_FILENAME)) maps.add(0, newMap);
      else maps.add(newMap);
    }
    return (ClasspathMap[]) maps.toArray(new ClasspathMap[maps.size()]);
  }
  
  public ClasspathMap(IPath relativeMapFilePath) {
    this.relativeMapFilePath = relativeMapFilePath;
  }
  public void translateBinaryPaths(Classpath classpath, String eclipseVarName, PluginVersionIdentifier oldVersion, PluginVersionIdentifier newVersion, IProgressMonitor monitor) throws CoreException {
    loadEntries();
    monitor.beginTask(new StringBuffer("Translating binary paths ").append(eclipseVarName).append(" from ").append(oldVersion).append(" to ").append(newVersion).toString(), entries.length); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    if (newVersion.isGreaterThan(oldVersion)) {

      // if newVersion > oldVersion, apply changes ahead of oldVersion to newVersion
      for (int i = 0; i < entries.length; ++i) {
        ClasspathMapEntry entry = entries[i];
        PluginVersionIdentifier version = entry.getVersion();
        if (version.isGreaterThan(oldVersion)
        && newVersion.isGreaterOrEqualTo(version))
          entry.translateBinaryPaths(classpath, eclipseVarName, new SubProgressMonitor(monitor, 1));
        else
          monitor.worked(1);
      }
      
    } else {
      // if newVersion < oldVersion, apply changes ahead of new version to old version, *in reverse order*
      for (int i = entries.length; --i >= 0;) {
        ClasspathMapEntry entry = entries[i];
        PluginVersionIdentifier version = entry.getVersion();
        if (version.isGreaterThan(newVersion)
        && oldVersion.isGreaterOrEqualTo(version))
          entry.reverseTranslateBinaryPaths(classpath, eclipseVarName, new SubProgressMonitor(monitor, 1));
        else
          monitor.worked(1);
      }
    }

    monitor.done();
  }
  public static IPath fixSourcePath(IPath binPath, IPath srcPath) {
    // resolve the original src path
    IPath resolvedSrcPath = ClasspathUtil.resolvePath(srcPath);
    if (resolvedSrcPath != null) {
    	
    	if (resolvedSrcPath.toFile().exists()) {
    		// this source path is valid; no need to change it
    		return null;
    	}
      
      // src path didn't actually exist; try to find a similar src path in the new version
      IPath newSrcPath = ClasspathUtil.findSimilarPluginPath(srcPath, resolvedSrcPath);
      if (newSrcPath != null) {
        return newSrcPath;
      }
    }
    
    // fall back to the source paths expected for the binary path
    IPath[] srcPaths = getExpectedSrcPaths(binPath);
    if (srcPaths.length > 0) return srcPaths[0];
    
    // as a last resort, return an UNKNOWN path.
   return UNKNOWN_PATH;
  }
  
	/**
	 * Return the expected source paths for the specified binPath.
	 */
	public static IPath[] getExpectedSrcPaths(IPath path) {

		if (srcPathPrefixes == null) {
			srcPathPrefixes = ClasspathUtil.getSrcPathPrefixes();
		}
		return ClasspathUtil.getExpectedSrcPaths(path, srcPathPrefixes);
	}

	/**
	 * Return the version of the eclipse product represented by the specified eclipse variable.
	 */
	public PluginVersionIdentifier getProductVersion(
		String varName) throws CoreException {

		IPath varPath = ClasspathUtil.resolvePath(new Path(varName));
		if (varPath == null) {
			return null;
		}

		// check the marker of each entry to determine the version
		loadEntries();
		for (int i = entries.length; --i >= 0;) {

			ClasspathMapEntry entry = entries[i];
			IPath markerPath = varPath.append(entry.getMarker());
			if (markerPath.toFile().exists()) {
				return entry.getVersion();
			}
		}
		return null;
	}

	/**
	 * Return the version of eclipse core that is referred to by the specified eclipse var.
	 */
	public static PluginVersionIdentifier getEclipseVersion(String eclipseVarName)
		throws CoreException {

		IPath varPath = ClasspathUtil.resolvePath(new Path(eclipseVarName));
		if (varPath == null) {
			return null;
		}

		File pluginDir = varPath.append(PLUGINS_DIR_NAME).toFile();
		if (!pluginDir.exists()) {
			return null;

		}
		String files[] = pluginDir.list();
		for (int i = 0; i < files.length; i++) {
      // the resources plugin may be either a directory or a jar
			if (files[i].startsWith(RESOURCES_DIR_PREFIX)) {
				String versionStr = files[i].substring(RESOURCES_DIR_PREFIX.length());
        if (versionStr.length() > 4 && versionStr.substring(versionStr.length() - 4).equalsIgnoreCase(".jar")) { //$NON-NLS-1$
          versionStr = versionStr.substring(0, versionStr.length() - 4);
        }
        return new PluginVersionIdentifier(versionStr);
			}
		}
		return null;
	}

	private void loadEntries() throws CoreException {
		if (entries != null)
			return;

		XMLReader xmlReader = XMLUtils.newXMLReader();
		// do not resolve external entities; ignored if the parser does not support the features
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		ClasspathMapReader classpathMapReader = new ClasspathMapReader();
		xmlReader.setContentHandler(classpathMapReader);

		InputStream stream = null;
		try {
			stream = ToolsPlugin.getDefault().openStream(relativeMapFilePath);
			xmlReader.parse(new InputSource(stream));

		} catch (SAXException e) {
			throw new CoreException(
				ToolsLog.createStatus(
					IStatus.ERROR,
					0,
					new StringBuffer("Failed to read ").append(relativeMapFilePath).toString(),
					e));

		} catch (IOException e) {
			throw new CoreException(
				ToolsLog.createStatus(
					IStatus.ERROR,
					0,
					new StringBuffer("Failed to read ").append(relativeMapFilePath).toString(),
					e));

		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}

		name = classpathMapReader.getName();
		if (name == null)
			name = relativeMapFilePath.toString();

		// order entries from oldest to newest
		Collection sorted = new TreeSet(new VersionComparator());
		Map mapEntries = classpathMapReader.getEntries();
		sorted.addAll(mapEntries.keySet());

		entries = new ClasspathMapEntry[sorted.size()];
		int index = 0;
		for (Iterator iter = sorted.iterator(); iter.hasNext();) {
			PluginVersionIdentifier version = (PluginVersionIdentifier) iter.next();
			entries[index++] = (ClasspathMapEntry) mapEntries.get(version);
		}
	}
}

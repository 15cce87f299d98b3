/*
 * Finds a plugin's files on disk. getInstallDir resolves the bundle's root entry through a
 * plugin.xml URL to a local file and returns that file's parent, or logs and returns null if
 * resolution fails. getEntryPaths lists the bundle entries under a path.
 */
package com.lanrivia.eclipse.bundle;

import com.lanrivia.tools.ToolsLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

/**
 * Provides methods to support plugin/bundle operations.
 */
public class BundleUtil {

  public static File getInstallDir(Plugin plugin) {
    URL url = plugin.getBundle().getEntry("/"); //$NON-NLS-1$
    try {
      // Resolving plugin.xml against the root gives a local URL that names a file, so the file's
      // parent directory is the install directory.
      url = new URL(url, "plugin.xml"); //$NON-NLS-1$
    } catch (MalformedURLException e) {
      ToolsLog.logError(e);
      return null;
    }
    
    try {
      url = Platform.asLocalURL(url);
    } catch (IOException e) {
      ToolsLog.logError(e);
      return null;
    }
    
    return new Path(url.getFile()).toFile().getParentFile();
  }

  public static Enumeration getEntryPaths(Plugin plugin, String path) {
    Bundle bundle = plugin.getBundle();
    return bundle.getEntryPaths(path);
  }

}

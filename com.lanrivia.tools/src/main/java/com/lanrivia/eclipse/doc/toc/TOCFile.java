/*
 * Immutable record of a toc file, the name and id of its plugin, and a primary flag.
 */
package com.lanrivia.eclipse.doc.toc;

import java.io.File;

public class TOCFile {
  private final File file;
  private final String pluginName;
  private final String pluginId;
  private final boolean primary;
  
  public TOCFile() {
    this(null, null, null, false);
  }
  
  public TOCFile(File file, String pluginName, String pluginId, boolean primary) {
    this.file = file;
    this.pluginName = pluginName;
    this.pluginId = pluginId;
    this.primary = primary;
  }
  
  public File getFile() {
    return file;
  }
  
  /**
   * Returns only the last path segment. With the no-arg constructor, file is null, so this method
   * and toString throw NullPointerException.
   */
  public String getFileName() {
    return file.getName();
  }
  
  public String getPluginId() {
    return pluginId;
  }
  
  public String getPluginName() {
    return pluginName;
  }
  
  public boolean isPrimary() {
    return primary;
  }
  
  public String toString() {
    return "TOCFile: " + getFileName() + "\t\t" + pluginName + "\t\t" + primary;
  }
}

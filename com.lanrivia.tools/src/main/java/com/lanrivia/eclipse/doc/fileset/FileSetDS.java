/*
 * Pairs a base directory with file names relative to it, and answers whether a full path names one
 * of them. Each candidate path is built as the base's absolute path, then the platform file
 * separator, then the name.
 */
package com.lanrivia.eclipse.doc.fileset;

import java.io.File;

public class FileSetDS {
  private final File baseFile;
  private final String[] files; 
  
  public FileSetDS(File baseFile, String[] files) {
    this.baseFile = baseFile;
    this.files = files;
  }
  
  public File getBaseFile() {
    return baseFile;
  }
  
  public String[] getFiles() {
    return files;
  }
  
  public boolean hasFile(String passedFile) {
    // With base /docs and files {"a.html"}, the path "/docs/A.HTML" passes this case-sensitive
    // prefix test. It then equals "/docs/a.html" ignoring case, so the method returns true.
    if (passedFile.startsWith(baseFile.getAbsolutePath())) {
      for (int i=0; i<files.length; i++) {
        String currentFile = baseFile.getAbsolutePath() + 
                             System.getProperty("file.separator") + 
                             files[i];
        if (passedFile.equalsIgnoreCase(currentFile))
          return true;
      }
      return false;
    }
    return false;
  }
  
  public String toString() {
    String result = "";
    result += "    directory: " + baseFile.getAbsolutePath() + System.getProperty("file.separator") + 
              System.getProperty("line.separator");
    for (int i=0; i<files.length; i++)
      result += "      files[" + i + "] = \t" + files[i] + System.getProperty("line.separator");
    return result;
  }
}

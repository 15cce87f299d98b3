/*
 * A file-set list tied to one template file. Its toString prints the template's absolute path on a
 * header line, above the inherited per-set listing.
 */
package com.lanrivia.eclipse.doc.fileset;

import java.io.File;

public class AlternateAttribute extends FileSetDSList {
  private final File templateFile;
  
  public AlternateAttribute(File templateFile) {
    this.templateFile = templateFile;
  }

  public File getTemplateFile() {
    return templateFile;
  }
  
  public String toString() {
    String result = "  Template file name = \"" + templateFile.getAbsolutePath() + "\"" + System.getProperty("line.separator");
    result += super.toString();
    return result;
  }
}

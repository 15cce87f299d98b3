/*
 * A file-set list tagged with a project name. Its toString puts the quoted name on a header line
 * above the inherited per-set listing.
 */
package com.lanrivia.eclipse.doc.fileset;

public class ProjectAttribute extends FileSetDSList {
  private final String projectName;
  
  public ProjectAttribute(String projectName) {
    super();
    this.projectName = projectName;
  }
  
  public String getProjectName() {
    return projectName;
  }

  public String toString() {
    String result = "  project name = \"" + projectName + "\"" + System.getProperty("line.separator");
    result += super.toString();
    return result;
  }
  
}

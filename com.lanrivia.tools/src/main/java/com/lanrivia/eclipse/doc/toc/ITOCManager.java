package com.lanrivia.eclipse.doc.toc;

import java.io.File;

public interface ITOCManager {

  /**
   * Answers an array of all of the root toc files.
   * 
   * @return the set of root toc files in the project space in an arbitrary order.
   */
  public TOCFile[] getRootFiles();
  
  /**
   * Answers the set of toc files that link to the given toc file name with the given
   * anchor id.
   * 
   * @param anchorId The topic anchor id to search for.
   * @param tocFileName The path (relative to its plug-in) of the toc file declaring the anchor.
   * @param pluginId The plugin id used to qualify the link.
   * 
   * @return the set of toc files in the project space where a link with the given
   * anchor id is found.
   */
  public TOCFile[] getFileWithAnchorId(String anchorId, String tocFileName, String pluginId);
  
  /**
   * Answers the toc file with the given file name in the plugin with the given id.
   * 
   * @param fileName the toc file name
   * @param pluginId the id of the plugin declaring the toc file
   * @return the matching toc file
   * @throws MultipleTOCFilesExistException if multiple toc files match
   * @throws TOCFileDoesNotExistException if no toc file matches
   */
  public TOCFile getFileWithLink(String fileName, String pluginId) 
    throws TOCFileDoesNotExistException, MultipleTOCFilesExistException;
  
  /**
   * Answers the project root path in the file system for the primary project.
   * 
   * @return the path to the project root
   */
  public File getPrimaryProjectPath();

  /**
   * Answers the workspace path in the file system for the eclipse instance.
   * 
   * @return the workspace path
   */
  public File getWorkspacePath();
  
}

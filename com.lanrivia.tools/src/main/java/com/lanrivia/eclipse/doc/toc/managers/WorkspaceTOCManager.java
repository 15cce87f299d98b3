/*
 * Answers table-of-contents queries over a chosen set of Eclipse workspace projects, one of which
 * is primary. The constructor validates the names and resolves each one to a workspace project
 * handle, but parses nothing. On the first query, setupTOCFiles reads each project's plugin
 * descriptor through PluginFileXMLParser. It gathers the toc files of projects with help
 * extensions into the cached tocFiles array and checks that they exist on disk. Each query method
 * calls setupTOCFiles first and then scans that cache linearly; read and parse failures become
 * IllegalStateException.
 */
package com.lanrivia.eclipse.doc.toc.managers;

import com.lanrivia.tools.FileUtilities;
import com.lanrivia.eclipse.doc.toc.ITOCManager;
import com.lanrivia.eclipse.doc.toc.MultipleTOCFilesExistException;
import com.lanrivia.eclipse.doc.toc.TOCFile;
import com.lanrivia.eclipse.doc.toc.TOCFileDoesNotExistException;
import com.lanrivia.eclipse.doc.xml.PluginFileXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.xml.sax.SAXException;

public class WorkspaceTOCManager implements ITOCManager {
  /**
   * Snapshot of all workspace projects taken in the constructor, used to resolve the given names.
   */
  private final IProject[] workspaceProjects;
  /**
   * Parallel to the constructor's projectNames: entry i is the handle for projectNames[i].
   */
  private final IProject[] consideredProjects;
  /**
   * Index of the primary project in consideredProjects; it is -1 only while the constructor runs.
   */
  private int primaryProjectIndex;
  /**
   * Null until setupTOCFiles finishes. It then holds the primary project's toc files first,
   * followed by those of the other projects in the order given to the constructor.
   */
  private TOCFile[] tocFiles = null;
  /**
   * Set from the primary project's parser when the cache is built.
   */
  String primaryPluginName = null;
  
  /**
   * Checks the arguments in order (null, empty, primary not listed) and fails with
   * IllegalArgumentException before looking up the workspace.
   */
  public WorkspaceTOCManager(String primaryProjectName, String[] projectNames) {
    if (primaryProjectName == null)
      throw new IllegalArgumentException("WorkspaceTOCManager was given a null primary project name.");
    if (primaryProjectName.length()==0)
      throw new IllegalArgumentException("WorkspaceTOCManager was given an empty primary project name.");
    if (projectNames == null)
      throw new IllegalArgumentException("WorkspaceTOCManager was given a null project names set.");
    if (projectNames.length==0)
      throw new IllegalArgumentException("WorkspaceTOCManager was given an empty project names set.");
    // primary project must be in namesSet
    boolean foundPrimaryInSet = false;
    for (int i=0; i<projectNames.length; i++) {
      if (primaryProjectName.equals(projectNames[i])) {
        foundPrimaryInSet = true;
        break;
      }
    }
    if (!foundPrimaryInSet) {
      throw new IllegalArgumentException("The given primary project, " + 
          primaryProjectName + " must be included in the project set.");
    }
    // want to convert names to project handles.
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    workspaceProjects = workspaceRoot.getProjects();
    consideredProjects = new IProject[projectNames.length];
    primaryProjectIndex = -1;
    // For each name, scans every workspace project without breaking, so the last matching handle
    // is kept. An unknown name stops construction with IllegalStateException.
    for (int i=0; i<projectNames.length; i++) {
      int projectIndex = -1;
      /*
       * this should probably be a hash map
       */
      for (int j=0; j<workspaceProjects.length; j++) {
        if (projectNames[i].equals(workspaceProjects[j].getName())) {
          projectIndex = j;
        }
      }
      if (projectIndex == -1) {
        throw new IllegalStateException("The given project name " + projectNames[i] + 
              " is not a project in the workspace.");
      }
      consideredProjects[i] =  workspaceProjects[projectIndex];
      // If the primary name is listed more than once, its last position becomes
      // primaryProjectIndex.
      if  (consideredProjects[i].getName().equals(primaryProjectName)) {
        primaryProjectIndex = i;
      }
      
    }
    if (primaryProjectIndex == -1) 
      throw new IllegalStateException("Was not able to store a reference to the primary project: " + primaryProjectName + ".");
    // no null projects
    for (int i=0; i<consideredProjects.length; i++) {
      if (consideredProjects[i] == null)
        throw new IllegalStateException("Was not able to store a reference to the project with name " + projectNames[i]  + ".");
    }
  }

  
  /**
   * Copies the cached entries flagged primary into a fresh array, so changing the returned array
   * leaves the cache intact.
   */
  public TOCFile[] getRootFiles() {
    setupTOCFiles();
    List resultArrayList = new ArrayList(); 
    for (int i=0; i<tocFiles.length; i++) {
      if (tocFiles[i].isPrimary()) {
        resultArrayList.add(tocFiles[i]);
      }
    }
    TOCFile[] result = new TOCFile[resultArrayList.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = (TOCFile)resultArrayList.get(i);
    }
    return result;
  }
  
  /**
   * For pluginId "p", parentFileName "toc.xml" and anchorId "a", a file matches on the text
   * ../p/toc.xml#a" or, failing that, on "toc.xml#a" with quotes on both sides. The closing quote
   * keeps anchor "a" from matching a link to "ab".
   */
  public TOCFile[] getFileWithAnchorId(String anchorId, String parentFileName, String pluginId) {
    setupTOCFiles();
    List resultArrayList = new ArrayList(); 
    for (int i=0; i<tocFiles.length; i++) {
      try {
        /*
         * first check to see if the toc file contains a link to the file name with the
         * plugin specification
         */
        if (FileUtilities.fileContains(tocFiles[i].getFile(), "../" + pluginId+'/'+ parentFileName + '#' + anchorId + '"')) {
          resultArrayList.add(tocFiles[i]);
        }
          /*
           * if that search came up empty, then check to see if the toc file contains
           * a link to the file name
           */
        else {
          // The leading quote means a link qualified with another plugin, such as ../q/toc.xml#a",
          // does not count here; only a bare link does. The else keeps each file from being added
          // twice.
          if (FileUtilities.fileContains(tocFiles[i].getFile(), '"'+ parentFileName + '#'+anchorId +'"')) {
            resultArrayList.add(tocFiles[i]);
          }
        }
      } catch (IOException e) {
        // One unreadable toc file aborts the whole search instead of being skipped.
        throw new IllegalStateException("Could not read from the file \"" + tocFiles[i].getFile() + 
            "\", change the permissions " +
            "and try again: " + e.getMessage());
      }
    }
    TOCFile[] result = new TOCFile[resultArrayList.size()];
    for (int i=0; i<result.length; i++) {
      result[i] = (TOCFile)resultArrayList.get(i);
    }
    return result;
  }
  
  /**
   * Matches the plugin id exactly and the file name ignoring case, against the last path segment
   * only, so a fileName containing a directory never matches. Zero hits or several hits raise the
   * checked exceptions.
   */
  public TOCFile getFileWithLink(String fileName, String pluginId) 
        throws TOCFileDoesNotExistException, MultipleTOCFilesExistException {
    setupTOCFiles();
    List resultArrayList = new ArrayList(); 
    for (int i=0; i<tocFiles.length; i++) {
      if (pluginId.equals(tocFiles[i].getPluginId()) && tocFiles[i].getFileName().equalsIgnoreCase(fileName)) {
        resultArrayList.add(tocFiles[i]);
      }
    }
    if (resultArrayList.size()==0) {
      throw new TOCFileDoesNotExistException("Could not find toc file " + fileName + " in project pluginId: " + pluginId + '.');
    }
    if (resultArrayList.size()>1) {
      throw new MultipleTOCFilesExistException("Multiple TOC files found with pluginId " + 
          pluginId + " and file name " + fileName + '.');
    }
    return (TOCFile)resultArrayList.get(0);    
  }
  
  /**
   * Answers the project root path in the file system for the primary project.
   * 
   * @return the path to the project root
   */
  public File getPrimaryProjectPath() {
    // Uses the handle fixed in the constructor, so it needs no parsing and does not build the toc
    // cache.
    return consideredProjects[primaryProjectIndex].getLocation().toFile();
  }

  /**
   * Answers the workspace path in the file system for the eclipse instance.
   * 
   * @return the workspace path
   */
  public File getWorkspacePath() {
    // Reads the workspace root anew on each call, independent of the considered projects.
    return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
  }

  /**
   * Builds the cache once; later calls return at once because tocFiles is no longer null.
   */
  private void setupTOCFiles() {
    if (tocFiles != null) {
      return;
    }
    
    List tocFilesArrayList = new ArrayList();
    
    /*
     * First do the primaryProjectIndex
     */
    
    IProject primaryProject = consideredProjects[primaryProjectIndex];
    // Stays empty when the descriptor declares no help extensions, so such a project contributes
    // no toc files.
    TOCFile[] projectTOCFiles = new TOCFile[0];
    PluginFileXMLParser parser;
    try {
      // Parsing the primary project first puts its toc files at the front of the cache. It is the
      // only project parsed with getTOCFiles(true).
      parser = new PluginFileXMLParser(primaryProject);
      this.primaryPluginName = parser.getPluginName();
    } catch (IOException e) {
      throw new IllegalStateException("Caught an IOException, while trying to parse Eclipse workspace: " + e.getMessage());
    } catch (SAXException e) {
      throw new IllegalStateException("Caught a SAXException, while trying to parse Eclipse workspace: " + e.getMessage());
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException("Caught a ParserConfigurationException, while trying to parse Eclipse workspace: " + e.getMessage());
    }

    if (parser.hasHelpExtensions()) {
      projectTOCFiles = parser.getTOCFiles(true);
    }
    for (int i=0; i<projectTOCFiles.length; i++) {
      tocFilesArrayList.add(projectTOCFiles[i]);
    }
    /*
     * then do the required projects
     */
    for (int i=0; i<consideredProjects.length; i++) {
      // Skips the primary project so it is not parsed or added a second time.
      if (primaryProjectIndex != i) {
        IProject consideredProject = consideredProjects[i];
        projectTOCFiles = new TOCFile[0];

        PluginFileXMLParser projectParser;
        try {
          projectParser = new PluginFileXMLParser(consideredProject);
        } catch (IOException e) {
          throw new IllegalStateException("Caught an IOException, while trying to parse Eclipse workspace: " + e.getMessage());
        } catch (SAXException e) {
          throw new IllegalStateException("Caught a IllegalStateException, while trying to parse Eclipse workspace: " + e.getMessage());
        } catch (ParserConfigurationException e) {
          throw new IllegalStateException("Caught a ParserConfigurationException, while trying to parse Eclipse workspace: " + e.getMessage());
        }

        if (projectParser.hasHelpExtensions()) {
          projectTOCFiles = projectParser.getTOCFiles(false);
        }
        for (int k=0; k<projectTOCFiles.length; k++) {
          tocFilesArrayList.add(projectTOCFiles[k]);
        }        
      }      
    }
    
    // This local shadows the field. The field is assigned only after the existence check, so a
    // missing file leaves tocFiles null and the next query rebuilds from scratch.
    TOCFile[] tocFiles = new TOCFile[tocFilesArrayList.size()];
    for (int i=0; i<tocFiles.length; i++) {
      tocFiles[i] = (TOCFile)tocFilesArrayList.get(i);      
    }
    
    
    /*
     * And now, do sanity check to ensure each file exists
     */
    
    for (int i=0; i<tocFiles.length; i++) {
      // Each collected file must exist on disk; one missing file fails the whole build.
      if (!tocFiles[i].getFile().exists())
        throw new IllegalStateException("Could not find the required table-of-contents file \"" + tocFiles[i].getFile().getAbsolutePath() +
              "\" in the file system.");
    }
    this.tocFiles = tocFiles;
  }
  
}

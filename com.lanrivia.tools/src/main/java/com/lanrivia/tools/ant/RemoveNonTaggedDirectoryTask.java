package com.lanrivia.tools.ant;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Removes all directories from a parent directory that are missing a tagfile.  
 * Directories whose names start with "_" are kept.
 */
public class RemoveNonTaggedDirectoryTask extends AbstractDeleteDirectoryTask {

    
    /**
     * A file filter that will inform the caller of directories that are not tagged.
     * 
     */
    public class BadBuildFileFilter implements FileFilter{

        // data
        private String tagFile = null;
        
        /**
         * @param tagFile the name of the tag file
         */
        public BadBuildFileFilter(String tagFile) {
            super();
            this.tagFile = tagFile;
        }


        /**
         * Accept all directories that don't have the tagfile inside of them.
         * 
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(File element) {
            boolean ret = false;
            logAttribute("accept", element, Project.MSG_INFO);
            if (element.isDirectory() && !element.getName().startsWith("_")){
               if (!elementContains(tagFile, element))
                   ret = true;
            }
            return ret;
        }


        /**
         * @param tagFile the name of the tag file
         * @param dir the directory to search
         * @return true if the directory directly contains the tag file
         */
        private boolean elementContains(final String tagFile, File dir) {
            logAttribute("elementContains", dir, Project.MSG_INFO);
            
           File files[] = dir.listFiles(new FilenameFilter(){

                   public boolean accept(File parent, String fileName) {
                        return fileName.equals(tagFile);
                    }
                
            
            });
           return files.length > 0;
        }
    }
    
    // data
    private String tagfile=null;
    
    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
     */
    protected void executeOperation() throws BuildException {
        
        File badBuildDirs[] = this.getDirLoc().listFiles(new BadBuildFileFilter(tagfile));
        logOperation("deleting directories:", Project.MSG_VERBOSE);
        for (int i =0; i < badBuildDirs.length; i++) {
            logOperation(badBuildDirs[i],Project.MSG_VERBOSE);
            this.cleanDir(badBuildDirs[i]);
        }
    }

    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
     */
    protected void validateOperation() throws BuildException {
        
        if (getDir() == null)
            throw new BuildException("dir attribute must not be null");
        
        if (!getDirLoc().exists())
            throw new BuildException("dir (" + getDir() + ") must exist");
        
        if (!getDirLoc().isDirectory())
            throw new BuildException("dir (" + getDir() + ") has to be a directory");
        
        
        
        if (tagfile == null)
            throw new BuildException("tagfile attribute must not be null");
        
        String dirName = null;
        try
        {
            dirName = this.getDirLoc().getCanonicalPath();
        }
        catch (IOException e)
        {
            dirName = this.getDirLoc().getAbsolutePath();
        }
        
        log("clearing all subdirectories of " + dirName + " when the file " + tagfile + " is missing");
       
    }


    /**
     * @return Returns the tagfile.
     */
    public String getTagfile() {
        return tagfile;
    }
    /**
     * @param tagfile The tagfile to set.
     */
    public void setTagfile(String tagfile) {
        this.tagfile = tagfile;
    }
}

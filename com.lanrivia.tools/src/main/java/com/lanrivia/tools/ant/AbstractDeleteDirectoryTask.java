/*
 * Deletes a build directory or file along with its matching copies under two fixed log roots. When
 * a show value is set, it only logs what would be deleted. Subclasses call cleanDir or cleanFile.
 * Both get the same three targets from pathsToDelete, wrap each existing target in a fileset on
 * one Ant Delete task, and run that task once at the end.
 */
package com.lanrivia.tools.ant;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class AbstractDeleteDirectoryTask  extends AbstractToolTask
{
	/**
	 * Roots under which log copies are sought; pathsToDelete appends the project folder name and
	 * the trimmed last segment to each.
	 */
	protected final static IPath[] logRootPaths = new IPath[] 
									{new Path("/opt/download/logs"),
									new Path("/opt/cruisecontrol/logs")};
    private String dir = null;
    private File dirLoc = null;
    private String show = null;
    /**
     * True whenever setShow received any non-null value, even an empty string; this puts both
     * clean methods into report-only mode.
     */
    private boolean showFlag = false;
    
    protected void cleanDir(File dir)
    {
        boolean filesAdded = false;
		if (dir.exists())
        {
        	IPath[] paths = pathsToDelete(dir, false);
			// create an instance of the delete task
	        Delete del = new Delete();
	        del.setProject(getProject());
	        // Empty directories are removed too, so a whole tree goes rather than just its files.
	        del.setIncludeEmptyDirs(true);
	        del.setTaskName("AbstractDeleteDirectoryTask: cleanDir");
				
            for (int i=0; i< paths.length; i++)
			{
                if (getShowFlag())
    				logOperation("Directory " + paths[i].toString() + " should be deleated", Project.MSG_WARN);
                else
                {
                    logOperation("deleting Directory: " + paths[i].toString(), Project.MSG_VERBOSE);
                    FileSet fs = new FileSet();
                	// Turning off default excludes lets files Ant normally skips, such as
                	// version-control metadata, be deleted as well.
                	fs.setDefaultexcludes(false);
                	// Targets that do not exist are skipped; if none remain, filesAdded stays
                	// false and the Delete task never runs.
                	if (paths[i].toFile().exists())
	                {
						fs.setDir(paths[i].toFile());
			            del.addFileset(fs);
	                    filesAdded = true;
	                }
                }
			}
            if (filesAdded)
    			del.execute();
		}		
    }

    /**
     * Builds three targets from the last two levels of the path. For example,
     * /w/proj/build/ws_nightly gives currentDir nightly (the text after the first underscore, or
     * the whole name if there is none) and projectDirName proj. The two log targets are then
     * /opt/download/logs/proj/nightly and /opt/cruisecontrol/logs/proj/nightly.
     */
    private IPath[]  pathsToDelete(File dir, boolean fileDelete)
	{
	 	IPath[] paths = new IPath[3];
		IPath path = new Path(dir.getAbsolutePath());
		path = path.makeAbsolute();
		String currentDir = path.lastSegment();
		int pos = currentDir.indexOf('_');
		if (pos >= 0)
			currentDir = currentDir.substring(pos+1);
		IPath projectDir = path.removeLastSegments(2);
		String projectDirName = projectDir.lastSegment();
        // For a file, the local target is a sibling named with the trimmed name, so
        // /w/proj/out/a_report.txt becomes /w/proj/out/report.txt; for a directory it is the path
        // unchanged.
        if (fileDelete)
            paths[0] = path.removeLastSegments(1).append(currentDir);
        else
            paths[0] = path;
		paths[1] = logRootPaths[0].append(projectDirName).append(currentDir);
		paths[2] = logRootPaths[1].append(projectDirName).append(currentDir);
		return paths;		
	}

    protected void cleanFile(File file)
    {
        boolean filesAdded = false;
		if (file.exists())
        {
        	IPath[] paths = pathsToDelete(file, true);
			// create an instance of the delete task
	        Delete del = new Delete();
	        del.setProject(getProject());
	        del.setIncludeEmptyDirs(true);
	        del.setTaskName("AbstractDeleteDirectoryTask: cleanFile");
				
            for (int i=0; i< paths.length; i++)
			{
                if (getShowFlag())
    				logOperation("File " + paths[i].toString() + " should be deleated", Project.MSG_WARN);
                else
                {
                    logOperation("deleting file: " + paths[i].toString(), Project.MSG_VERBOSE);
                    String fileName = paths[i].lastSegment();
                    IPath parentPath = paths[i].removeLastSegments(1);
                    FileSet fs = new FileSet();
                	fs.setDefaultexcludes(false);
                	if (parentPath.toFile().exists())
	                {
						fs.setDir(parentPath.toFile());
                        // The name is matched as a substring in the parent folder only, not in
                        // subfolders, so report.txt also deletes old_report.txt.bak there.
                        fs.setIncludes("*" + fileName + "*");
			            del.addFileset(fs);
	                    filesAdded = true;
	                }
                }
			}
            if (filesAdded)
    			del.execute();
		}		
    }


    /**
	 * @return Returns the dir.
	 */
	public String getDir() {
		return dir;
	}

    /**
	 * @return Returns the dirLoc.
	 */
	protected File getDirLoc() {
		return dirLoc;
	}

	/**
	 * @param dir The dir to set.
	 */
	public void setDir(String dir)
    {
		this.dir = dir;
        this.dirLoc = new File(dir);
	}

    public String getShow()
    {
        return show;
    }

    public void setShow(String show)
    {
        this.show = show;
        showFlag = (show != null);
    }

    protected boolean getShowFlag()
    {
		return showFlag;
    }
}

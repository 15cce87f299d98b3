/*
 * Ant task that copies several source directories into one target directory through a single Ant
 * Copy task. setupOperation splits the comma-separated dirs attribute into the directories list,
 * and validateOperation requires a target directory. executeOperation turns each listed directory
 * into a FileSet that shares the same include, exclude, case and symlink settings, adds them all
 * to the Copy and runs it once. Relative source and target paths are resolved against the project
 * base directory, not the process working directory.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;

/**
 * Task for copying a set of directories/files to another location.
 * 
 * <pre>
 *     <taskdef resource="instantiations-ant-tools.properties" />
 *     
 *     <!-- 
 *     - copy directory a /b1/b2 to x1/y1 and all sub-directories and
 *     - any file in .0 directory.
 *     -->
 *     <target name="test" >
 *        <echo>testing copy directory started</echo>
 *        <copydirectories dirs="/b1/b2,./g7/../g7/,g6/./" todir="x1/y1" failonerror="true" casesensitive="true" includes="**\/*" excludes="*.zip"/>
 *        <echo>testing copy directory completed</echo>
 *     </target>
 * </pre>
 */
public class CopyDirectories extends AbstractToolTask {
	private String dirs = null;
	/**
	 * An empty string means no pattern, so the FileSet keeps its own defaults; executeOperation
	 * passes only non-empty patterns on.
	 */
	private String excludes = "";
	private String includes = "";
	private String toDir = null;
	
	private boolean followsymboliclinks = true;
	private boolean casesensitive = true;	    
	private boolean failonerror = true;
	private boolean verbose = false;
	private boolean overwrite = false;
	private boolean preservelastmodified = false;

	/**
	 * Filled by setupOperation with trimmed directory names, in attribute order, and read by
	 * executeOperation.
	 */
	private LinkedList directories = new LinkedList();


	/**
	 * Runs the task from the command line against a Project whose base directory is the current
	 * directory; no attributes are set before execute, and the process ends with exit status 1.
	 */
	public static void main(String [] args) {
		File currentDir = new File(".");
		Project project  = new Project();
		project.setBaseDir(currentDir);
		project.setName("test Project");
		
		
		try {
			System.out.println(StringUtils.format("current directory is {0}", currentDir.getCanonicalPath()));
		} catch(Exception e) {
			System.err.println("could not get the path for .");
		}
		
		
		CopyDirectories cd = new CopyDirectories();
		cd.setProject(project);
		cd.execute();
		
		System.exit(1);
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
	 */
	protected void executeOperation() throws BuildException {
		Iterator iter = directories.iterator();
		Copy copy = new Copy();
		copy.setProject(getProject());
		// Copy-level options apply to every FileSet added below, so they cannot differ per source
		// directory.
		copy.setFailOnError(failonerror);
		copy.setTaskName(getTaskName());
	    copy.setOverwrite(overwrite);
	    copy.setVerbose(verbose);

	    File toFile = new File(toDir);
	    // Example: todir "x1/y1" with base directory /work becomes /work/x1/y1, while an absolute
	    // todir is used as given.
	    if(!toFile.isAbsolute()) {
	    	toFile = new File(getProject().getBaseDir(), toDir);
	    }
	    copy.setTodir(toFile);
	    copy.setPreserveLastModified(preservelastmodified);
	    
	    while(iter.hasNext()) {
	    	String dir = (String)iter.next();
	    	FileSet fs = new FileSet();
		    File dirFile = new File(dir);
		    
		    if(!dirFile.isAbsolute()) {
		    	dirFile = new File(getProject().getBaseDir(), dir);
		    }
	    	
	    	fs.setDir(dirFile);
			// An empty includes leaves the FileSet selecting everything under the directory.
			if(excludes.length() >0) 
				fs.setExcludes(excludes);
			
			if(includes.length() > 0) 
				fs.setIncludes(includes);
			
			fs.setProject(getProject());
			fs.setCaseSensitive(casesensitive);
			fs.setFollowSymlinks(followsymboliclinks);
			copy.addFileset(fs);
	    }
		// One execute call copies all filesets; failonerror, set above, decides whether a copy
		// error ends the build.
		copy.execute();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#logOperation()
	 */
	protected void logOperation() {
		logOperation(StringUtils.format("coping directories {0} to {1}", dirs, toDir ));		
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#setupOperation()
	 */
	protected void setupOperation() {
		if(dirs== null || dirs.length() == 0) 
			throw new BuildException("you must specify a comma seperated list of directories to copy");
		
		// StringTokenizer skips empty tokens, so "a,,b" yields a and b; each token is trimmed, so
		// " /b1/b2 , g6/./" yields /b1/b2 and g6/./.
		StringTokenizer tokenizer = new StringTokenizer(dirs.trim(), ",");
		while(tokenizer.hasMoreTokens()) {
			String dir = tokenizer.nextToken();
			this.directories.add(dir.trim());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
	 */
	protected void validateOperation() throws BuildException {
		// An empty or missing todir is rejected here because executeOperation builds a File from
		// it without further checks.
		if(this.toDir == null || this.toDir.length() == 0) 
			throw new BuildException("you must specify a directory to copy to");
	}	
	
	public String getDirs() {
		return dirs;
	}
	public void setDirs(String dirs) {
		this.dirs = dirs;
	}
	public String getExcludes() {
		return excludes;
	}
	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}
	public String getIncludes() {
		return includes;
	}
	public void setIncludes(String includes) {
		this.includes = includes;
	}
	public boolean isCasesensitive() {
		return casesensitive;
	}
	public void setCasesensitive(boolean casesensitive) {
		this.casesensitive = casesensitive;
	}
	public boolean isFailonerror() {
		return failonerror;
	}
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}
	public boolean isFollowsymboliclinks() {
		return followsymboliclinks;
	}
	public void setFollowsymboliclinks(boolean followsymboliclinks) {
		this.followsymboliclinks = followsymboliclinks;
	}
	public boolean isOverwrite() {
		return overwrite;
	}
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	public String getToDir() {
		return toDir;
	}
	public void setToDir(String todir) {
		this.toDir = todir;
	}
	
	public boolean isVerbose() {
		return verbose;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}

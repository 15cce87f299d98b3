/*
 * Ant task that keeps only the newest entries of one directory and deletes the rest.
 * executeOperation lists the directory's immediate children of the chosen type, files or
 * directories, sorts them oldest first with FileDateComparitor, and passes all but the newest
 * elementstosave of them to cleanFile or cleanDir from the base class. validateOperation checks
 * that the directory exists and is a directory, and rejects linked together with the file type.
 */
package com.lanrivia.tools.ant;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * This task deletes the oldest directories
 * or files in a specified directory.
 * <p>
 * The modification date is obtained from the File.lastModified() call.
 * </p>
 * Usage:
 * <pre>
 *    <!-- delete all but newest 2 directories in C:\\tmp -->
 *    <deleteoldest dir="C:\\tmp" elementstosave="2" />
 *    <!-- delete all but newest 2 files in C:\\tmp -->
 *    <deleteoldest dir="C:\\tmp" elementstosave="2"  linked="false" elementType="file"/>
 *    <!-- delete all but newest 2 linked directories in C:\\tmp -->
 *    <deleteoldest dir="C:\\tmp" elementstosave="2"  linked="true"/>
 * </pre>
 *           
 */
public class DeleteOldestTask extends AbstractDeleteDirectoryTask {
	/**
	 * Orders File objects by File.lastModified, oldest first, so iterating the TreeSet visits the
	 * oldest entries before the newest.
	 */
	public class FileDateComparitor implements Comparator {
		private final static int LESSTHAN = -1;
		private final static int GREATERTHAN = 1;
		private final static int EQUALS = 0;
		
		/**
		 * Example: modification times 100 and 200 give -1, times 200 and 100 give 1; only equal
		 * times reach the path comparison.
		 */
		public int compare(Object arg0, Object arg1) {
			int ret = EQUALS;
			File file1 = (File) arg0;
			File file2 = (File) arg1;

			long file1Modified = file1.lastModified();
			long file2Modified = file2.lastModified();
			
			if(file1Modified < file2Modified) ret = LESSTHAN;
			else if(file1Modified > file2Modified) ret = GREATERTHAN;
			// equal dates fall back to the path so no element is dropped from the sorted set
			else ret = file1.compareTo(file2);
			
			return ret;
		}
	}
	
	/**
	 * Accepts a name only when it begins with startPattern, compared case sensitively.
	 */
	private class LinkedFileFileNameFilter implements FilenameFilter {
		private String startPattern = null;
		
		public LinkedFileFileNameFilter(String startPattern) {
			this.startPattern = startPattern;
		}

		/* (non-Javadoc)
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		public boolean accept(File dir, String name) {
			return name.startsWith(startPattern);
		}
		
		public String getStartPattern() {
			return startPattern;
		}

		protected void setStartPattern(String startPattern) {
			this.startPattern = startPattern;
		}

	}
	
	public static final int TYPE_FILE = 1;
	public static final int TYPE_DIR = 2;
	
	public static class TypeChoices extends EnumeratedAttribute {
		public String [] getValues() {
			return new String[] { "file", "dir" };
		}
	}
	
	/**
	 * Defaults are directories, keep the two newest, not linked.
	 */
	private int elementType = TYPE_DIR;
	private int elementstosave = 2;
	private boolean linked = false;
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractDeleteDirectoryTask#executeOperation()
	 */
	protected void executeOperation() throws BuildException {

		// Only direct children are listed, nothing below them is examined, and entries that are
		// not of the chosen type are skipped.
		File [] files = getDirLoc().listFiles(new FileFilter() {
			public boolean accept(File candidate) {
				boolean ret = false;
				
				if(elementType == TYPE_DIR && candidate.isDirectory()) ret = true;
				if(elementType == TYPE_FILE && candidate.isFile()) ret = true;
				
				return ret;
			}			
		});
		
		log (new StringBuffer("returned ").append(files.length).append(" elements to process").toString());
		
		TreeSet sortedElements = new TreeSet(new FileDateComparitor());
		for(int i=0;i<files.length;i++) {
			sortedElements.add(files[i]);
		}
		
		// Example: 5 directories with elementstosave 2 give oldElementsToRemove 3, so the three
		// oldest are cleaned and the two newest kept; with 2 or fewer entries nothing is touched.
		// An elementstosave of zero or below cleans every entry.
		if(sortedElements.size() > elementstosave) {
			Iterator iter = sortedElements.iterator();
			int count = 0;
			File file  = null;
			int oldElementsToRemove = sortedElements.size() - elementstosave;
			while(iter.hasNext()) {
				file = (File)iter.next();
				if(count < oldElementsToRemove) {
					if(elementType == TYPE_FILE) {
						cleanFile(file);
					} else {
						// For linked directories the entry is first passed to cleanFile and then
						// to cleanDir.
						if(linked) {
							cleanFile(file);
						}
						cleanDir(file);
					}
				}
				count ++;
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractDeleteDirectoryTask#validateOperation()
	 */
	protected void validateOperation() throws BuildException {

		if(getDir() == null) {
			throw new BuildException("dir attribute must not be null");
		}
		if(!getDirLoc().exists()) {
			throw new BuildException(new StringBuffer("dir (").append(getDir()).append(") must exist").toString());
		} else {
			if(!getDirLoc().isDirectory()) {
				throw new BuildException(new StringBuffer("dir (").append(getDir()).append(") has to be a directory").toString());
			}
		}
		
		// The canonical path is used only in the log message below; if it cannot be resolved the
		// absolute path is logged instead.
		String dirName = null;
		try {
			dirName = getDirLoc().getCanonicalPath();
		} catch (IOException e) {
			dirName = getDirLoc().getAbsolutePath();
		}
		
		// The linked flag only has meaning for directories, so combining it with elementType file
		// is rejected.
		if(linked && this.elementType == TYPE_FILE) {
			throw new BuildException("can not select linked files if the elementType is file");
		}
		
		log(new StringBuffer("saving ").append(elementstosave).append(" in directory ").append(dirName).append(" linked files ").append(linked).toString());
	}

	
	public int getElementstosave() {
		return elementstosave;
	}
	public void setElementstosave(int elementstosave) {
		this.elementstosave = elementstosave;
	}


	public int getElementType() {
		return elementType;
	}
	/**
	 * EnumeratedAttribute limits the value to file or dir; any other value would leave elementType
	 * unchanged.
	 */
	public void setElementType(TypeChoices type) {
		String typeValue = type.getValue();
		if (typeValue.equalsIgnoreCase("dir")) {
			elementType = TYPE_DIR;
		} else if(typeValue.equalsIgnoreCase("file")) {
			elementType = TYPE_FILE;
		}
	}


	public boolean isLinked() {
		return linked;
	}


	public void setLinked(boolean linked) {
		this.linked = linked;
	}
}

/*
 * Holds an ordered list of FileSetDS entries that subclasses tag with a project name or a template
 * file. Membership tests delegate to each entry's hasFile. findIntersection rebuilds this list's
 * full paths and probes another list with them.
 */
package com.lanrivia.eclipse.doc.fileset;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FileSetDSList {
  /**
   * Raw list; the casts below require every element to be a FileSetDS.
   */
  protected List fileSetList = new ArrayList(4);

  protected FileSetDSList() {
  }
  
  public void add(FileSetDS fileSet) {
    this.fileSetList.add(fileSet);
  }
  
  public boolean isEmpty() {
    return fileSetList.isEmpty();
  }
  
  public int getSize() {
    return fileSetList.size();
  }
  
  /**
   * i indexes the list in insertion order; an out-of-range i makes ArrayList.get throw.
   */
  public File getBaseFile(int i) {
    return ((FileSetDS)fileSetList.get(i)).getBaseFile();
  }

  public String[] getFiles(int i) {
    return ((FileSetDS)fileSetList.get(i)).getFiles();
  }

  public boolean hasFile(String needle) {
    Iterator iter = fileSetList.iterator();
    while (iter.hasNext()) {
      FileSetDS fileSet = (FileSetDS)iter.next();
      if (fileSet.hasFile(needle))
        return true;
    }
    return false;
  }
  
  /**
   * Returns the first path, in list order and then file order, that otherList also holds, or null
   * when there is none. For example, base /a with {"x"} yields "/a/x" if otherList contains it.
   */
  public String findIntersection(FileSetDSList otherList) {
    int sizeI = getSize();
    for (int i=0; i<sizeI; i++) {
      File baseFile = getBaseFile(i);
      String[] files = getFiles(i);
      int sizeJ = files.length;
      for (int j=0; j<sizeJ; j++) {
        String file = baseFile.getAbsolutePath() + System.getProperty("file.separator") + 
                      files[j];
        if (otherList.hasFile(file))
          return file;
      }
    }
    return null;

  }
  
  public String toString() {
    String result = "";
    Iterator iter = fileSetList.iterator();
    while (iter.hasNext()) {
      FileSetDS fileSet = (FileSetDS)iter.next();
      result += fileSet.toString();
    }
    // Every FileSetDS prints at least its directory line, so the placeholder appears only when the
    // list is empty.
    if (result.equals(""))
      return "    ::no files::";
    return result;
  }
}

package com.lanrivia.tools.classpath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Class for dealing with MANIFEST.MF on a rawest level - all data is stored as
 * a String
 * 
 */
public class ManifestFile {
  
  private static final int BUFFER_SIZE = 120;
  
  private static final String BUNDLE_CLASSPATH = "Bundle-ClassPath:"; //$NON-NLS-1$
  private static final int DEFAULT_SIZE = 20;
  
  private File manifestFile = null;
  private List lines = new LinkedList();
  
  public ManifestFile(File file) throws IOException {
    
    manifestFile = file;
    load();
  }
  
  
  // Public Methods
  
  /**
   * returns the Classpath with line continuation.
   * Removes the classpath entry from the manifest..
   */
  public String getClasspath() {
  
    boolean inClasspath = false;
    StringBuffer ret = new StringBuffer(BUFFER_SIZE);
    
    ListIterator iter = lines.listIterator();
    String line = null;
    
    while (iter.hasNext()) {
      line = (String) iter.next();
      int posColon = line.trim().indexOf(':');
      
      // a line with a colon starts a new header, a blank line ends the section; collect it if it is Bundle-ClassPath
      if (posColon >= 0 || line.length() == 0) {
        if (line.indexOf(BUNDLE_CLASSPATH) >= 0) {
          inClasspath = true;
          line = line.substring(posColon + 1);
        } else
          inClasspath = false; // line contains : but is not bundle-classpath
      }

      if (inClasspath) {
        ret.append(line.startsWith(" ") ? line.substring(1) : line); // a continuation line loses its first space
        iter.remove();
      }
    }
    
    return ret.toString();    
  }
  
  
  
  // Private Methods
  
  
  /**
   * loads the manifest file into memory.
   */
  private void load() throws IOException {
  
    BufferedReader br = null;
    
    try {
      br = new BufferedReader(new FileReader(manifestFile));
      String data = br.readLine();
      
      while (data != null) {
        lines.add(data);
        data = br.readLine();
      }
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignore) {
        }
      }
    }
  }
  

  
  /**
   * sets the passed String in the Bundle-ClassPath entry of MANIFEST.MF
   * 
   * @param newClasspath
   */
  public void setClasspath(String newClasspath) {
  
    if (newClasspath.trim().equals(".") || newClasspath.trim().length() == 0) //$NON-NLS-1$
      return;
    
    // the header goes at the end of the main section, before its blank line
    int end = lines.indexOf(""); //$NON-NLS-1$
    if (end < 0)
      end = lines.size();
    StringBuffer cpEntry = new StringBuffer(BUFFER_SIZE);
    cpEntry.append(BUNDLE_CLASSPATH).append(' ');
    
    if (newClasspath.indexOf(',') >= 0) {
      List cpEntries = new ArrayList(DEFAULT_SIZE);
      StringTokenizer tokenizer = new StringTokenizer(newClasspath, ","); //$NON-NLS-1$
      
      while (tokenizer.hasMoreTokens()) {
        String elem = tokenizer.nextToken();
        cpEntry.append(' ').append(elem.trim()).append(',');
        cpEntries.add(cpEntry.toString());
        // each further element goes on its own continuation line
        cpEntry.setLength(0);
      }
      
      int lastEntryPos = cpEntries.size() - 1;
      String lastEntry = new StringBuffer(" ").append(cpEntries.get(lastEntryPos).toString().trim()).toString(); //$NON-NLS-1$ 
      String newLastEntry = lastEntry.substring(0, lastEntry.length() - 1);
      cpEntries.set(lastEntryPos, newLastEntry);
      lines.addAll(end, cpEntries);
    } else {
      cpEntry.append(newClasspath);
      lines.add(end, cpEntry.toString());
    }
  }
  
  public void write() throws IOException {
    
    Iterator iter = lines.iterator();
    PrintWriter pw = null;
    
    try {
      pw = new PrintWriter(new FileWriter(manifestFile));
      
      while (iter.hasNext()) {
        String line = (String) iter.next();
        pw.println(line);
      }
    } finally {
      if (pw != null) {
        pw.close();
      }
    }
  }
  
}

package com.lanrivia.eclipse.doc.core;

import com.lanrivia.tools.FileUtilities;
import com.lanrivia.tools.ezt.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * This class generates the EZTDocs for usage within Eclipse.
 * The resulting files are then packaged up into a zip archive for deployment.
 * All input is expected to be sourced as HTML files.
 * 
 * The program also writes a report of the processed links,
 * <b>link-details.txt</b>, next to the processed directory.
 */
public class BuildEZTDoc {
  private static final String EZT_ZIP_FILE = "all-ezt.zip";
  private static final String EZT_TOC_LINK_FILE = "link-details.txt";
  private static String directories[] = new String[100];
  private static boolean debug = false;
  private static File sourceFile;
  private static boolean codepro = false;
  private static boolean gwtdesigner = false;
  private static boolean wbpro = false;
  private static boolean windowtester = false;
  protected static HashMap otherLinks = new HashMap();

  private static IProgressMonitor monitor;

  /**
   * constructor when monitor is unknown use default constructor
   */
  public BuildEZTDoc() {
    this(new NullProgressMonitor());

  }

  /**
   * Constructor allowing the monitor to be set
   * 
   * @param newmonitor
   *          the IProgressMonitor to use or null for no progress monitoring
   */
  public BuildEZTDoc(IProgressMonitor newmonitor) {
    if (newmonitor != null) {
      monitor = newmonitor;
    } else {
      monitor = new NullProgressMonitor();
    }
  }

  /**
   * Main entry point. Processes each directory or file passed in, packages
   * the generated EZT files into a product specific zip archive and writes
   * a report of the processed links.
   * 
   * @param args
   *          Takes a list 1 or more directory to process.
   */
  public static void main(String args[]) {

    System.out.println(new StringBuffer("BuildEZTDoc.main Started! @ ").append(new Date().toString()).toString());
    HashMap processedLinks = new HashMap();
    if (args.length == 0) {
      System.out.println("\n\nNo Directories passed into BuildEZTDoc.main() for processing.\n\n");
      return;
    } else {
      directories = args;
    }

    if (monitor != null) {
      monitor.subTask(new StringBuffer("Building EZT Docs for:\n").append(Arrays.toString(directories)).toString());
    }

    String destinationZip = EZT_ZIP_FILE;
    for (int i = 0; directories.length > i; i++) {
      if (directories[i] != null) {
        sourceFile = new File(directories[i]).getAbsoluteFile();
        codepro = gwtdesigner = wbpro = windowtester = false;
        HashMap links = new HashMap();
        destinationZip = new StringBuffer(sourceFile.getParentFile().getAbsolutePath()).append(System.getProperty("file.separator")).toString();//$NON-NLS-1$
        String productString = sourceFile.getAbsolutePath();
        productString = productString.toLowerCase();
        if (productString.indexOf("codepro") != -1) { //$NON-NLS-1$
          codepro = true;
          EZTTemplateGenerator.setTocFileInformation("codepro"); //$NON-NLS-1$
          destinationZip = new StringBuffer(destinationZip).append("codepro-").append(EZT_ZIP_FILE).toString(); //$NON-NLS-1$
        } else if (productString.indexOf("gwt") != -1) { //$NON-NLS-1$
          gwtdesigner = true;
          EZTTemplateGenerator.setTocFileInformation("gwtdesigner"); //$NON-NLS-1$
          destinationZip = new StringBuffer(destinationZip).append("gwtdesigner-").append(EZT_ZIP_FILE).toString(); //$NON-NLS-1$
        } else if (productString.indexOf("wbpro") != -1) { //$NON-NLS-1$
          wbpro = true;
          EZTTemplateGenerator.setTocFileInformation("wbpro"); //$NON-NLS-1$
          destinationZip = new StringBuffer(destinationZip).append("wbpro-").append(EZT_ZIP_FILE).toString(); //$NON-NLS-1$
        } else if (productString.indexOf("windowtester") != -1) { //$NON-NLS-1$
          windowtester = true;
          EZTTemplateGenerator.setTocFileInformation("wintester"); //$NON-NLS-1$
          destinationZip = new StringBuffer(destinationZip).append("wintester-").append(EZT_ZIP_FILE).toString(); //$NON-NLS-1$
        }
        if (sourceFile.exists() && sourceFile.isDirectory()) {
          if (sourceFile.getName().endsWith("html")) { //$NON-NLS-1$
            if (codepro) {
              links = EZTTemplateGenerator.generateAllInclusiveTOC(new File(new StringBuffer().append(sourceFile).append(System.getProperty("file.separator")).append("toc.html").toString())); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (gwtdesigner) {
              links = EZTTemplateGenerator
                  .generateAllInclusiveTOC(new File(new StringBuffer().append(sourceFile).append(System.getProperty("file.separator")).append("GWT-index.html").toString())); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
              links = EZTTemplateGenerator.generateAllInclusiveTOC(new File(new StringBuffer().append(sourceFile).append(System.getProperty("file.separator")).append("index.html").toString())); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
          processSource(links);
          processedLinks.putAll(links);
        } else {
          processFile(sourceFile);
        }
      }
    }

    processedLinks.putAll(otherLinks);
    StringBuffer sb = new StringBuffer("Total links processed: ").append(processedLinks.size()); //$NON-NLS-1$
    sb.append(System.getProperty("line.separator")); //$NON-NLS-1$
    List sourceList = new ArrayList();
    Iterator iter = processedLinks.values().iterator();
    while(iter.hasNext()){
      sourceList.add(iter.next());
    }
    Collections.sort(sourceList, new Comparator() {

      public int compare(Object o1, Object o2) {
        Link l1 = (Link)o1;
        Link l2 = (Link)o2;
        return l1.getResource().compareTo(l2.getResource());
      }    
    });
    
    createZip(sourceList.iterator(), destinationZip);
    for (int z = 0; sourceList.size() > z; z++) {
      sb.append(sourceList.get(z).toString());
    }

    try {
      FileUtilities.setContents(new File(new StringBuffer(sourceFile.getParentFile().getAbsolutePath()).append(System.getProperty("file.separator")).append(EZT_TOC_LINK_FILE).toString()), sb.toString()); //$NON-NLS-1$
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println(new StringBuffer("BuildEZTDoc.main Complete! @ ").append(new Date().toString()).toString());

  }

  /**
   * Processes each Link in the source and stores the generated EZT resource
   * on the link.
   * 
   * @param source
   *          HashMap containg Link objects
   */
  public static void processSource(HashMap source) {
    Iterator iter = source.values().iterator();
    while (iter.hasNext()) {
      Link link = (Link) iter.next();
      File file = new File(link.getResource());
      String eztFile = processFile(file);
      link.setEztResource(eztFile);
    }
  }

  /**
   * Used to Process the file if it is NOT a directory
   * 
   * @param file
   *          the File Object
   * @return the generated EZT resource, or an empty string if the file is not
   *         an HTML document
   */
  private static String processFile(File file) {
    if (debug) {
      System.out.println(new StringBuffer("Processing File: ").append(file.getAbsolutePath()).toString());
    }
    if (file.isFile() && FileUtilities.isAnHTMLDocument(file)) {
      return EZTTemplateGenerator.generateEZTDocFromHTML(file, otherLinks);
    }
    return "";
  }

  /**
   * Create a zip file with the processed results of the EZT links found. If a
   * processed file is not located, an exception is recorded on that
   * particular link and it is excluded from the zip file.
   * 
   * @param source
   *          the iterator over the links to generate a zip from
   * @param destination
   *          the archive file to be created
   */
  public static void createZip(Iterator source, String destination) {
    if (debug) {
      System.out.println(new StringBuffer("BuildEZTDoc.createEZTZip() called for: ").append(destination).toString()); //$NON-NLS-1$
    }
    byte[] buf = new byte[1024];
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination))) {
      while (source.hasNext()) {
        Link l = (Link) source.next();
        if (!l.isExcluded()) {
          FileInputStream in = null;
          try {
            StringBuffer entryName;
            if (l.getEztResource() != null && l.getEztResource().trim().length() > 0) {
              in = new FileInputStream(l.getEztResource());
              entryName = new StringBuffer(l.getEztResource());
            } else {
              entryName = new StringBuffer(l.getResource());
              in = new FileInputStream(l.getResource());
            }
            entryName = entryName.delete(0, entryName.indexOf("/docs/") + 5);
            if (codepro) {
              if (entryName.toString().endsWith(EZTTemplateGenerator.TOC_CODEPRO_FILE)) {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).toString());
              } else {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).append("codepro")
                    .append(System.getProperty("file.separator")).toString());
              }

            } else if (gwtdesigner) {
              if (entryName.indexOf("/html/") != -1) {
                entryName.replace(1, 5, "gwtdesigner"); //$NON-NLS-1$
              } else {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("gwtdesigner").append(System.getProperty("file.separator")).toString());
              }
            } else if (wbpro) {
              if (entryName.toString().endsWith(EZTTemplateGenerator.TOC_WBPRO_FILE)) {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).toString());
              } else if (entryName.indexOf("/html/") != -1) {
                entryName.replace(1, 5, new StringBuffer("javadevtools").append(System.getProperty("file.separator")).append("wbpro").toString());
              } else {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).append("wbpro")
                    .append(System.getProperty("file.separator")).toString());
              }

            } else if (windowtester) {
              if (entryName.toString().endsWith(EZTTemplateGenerator.TOC_WINTESTER_FILE)) {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).toString());
              } else {
                entryName.replace(0, 1, new StringBuffer(System.getProperty("file.separator")).append("javadevtools").append(System.getProperty("file.separator")).append("wintester")
                    .append(System.getProperty("file.separator")).toString());
              }
            }
            out.putNextEntry(new ZipEntry(entryName.toString()));
            int len;
            while ((len = in.read(buf)) > 0) {
              out.write(buf, 0, len);
            }
            out.closeEntry();
          } catch (FileNotFoundException e) {
            l.setException("FILE NOT FOUND EXCEPTION");
          }catch(StringIndexOutOfBoundsException sioobe){
            sioobe.printStackTrace();
          } finally {
            if (in != null) {
              in.close();
            }
          }
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}

package com.lanrivia.tools.ant;

import com.lanrivia.tools.ToolsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * The ScanJarAntTask
 * 
 * Scans the class files in a jar for a string and fails the build if it is found.
 */
public class ScanJarAntTask extends AbstractToolTask {

    //-------------------------------------------------------------------------
    // Testing
    //-------------------------------------------------------------------------
    
    /**
     * For testing purposes only
     * 
     * @param args the search string followed by the jar file
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: scan jar [string] [jar file]");
            return;
        }
        
        ScanJarAntTask task = new ScanJarAntTask();
        task.setProject(
            new Project() {
                protected void fireMessageLogged(Project project, String message, int priority) {System.out.println(message);}
                protected void fireMessageLogged(Target target, String message, int priority) {System.out.println(message);}
                protected void fireMessageLogged(Task task, String message, int priority) {System.out.println(message);}
            });
        task.setFind(args[0]);
        task.setJarFile(new File(args[1]));
        task.execute();
    }
    
    //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------
    
    /**
     * The string to be found 
     */
    private String findString;
    
    /**
     * The string to be found (in byte array form)
     */
    private byte[] findStringBytes;
    
    /**
     * The jar file to be scanned
     */
    private File jarFile;
    
    /**
     * The number of files found containing the string
     */
    private int fileCount;
    
    //-------------------------------------------------------------------------
    // Initialization
    //-------------------------------------------------------------------------
    
    public ScanJarAntTask() {
        super();
    }
   
    /**
     * Specify the find parameter.
     * 
     * @param findString The string to be found
     */
    public void setFind(String findString) {
        this.findString = findString;
        this.findStringBytes = (findString != null)
            ? findString.getBytes()
            : null;
    }
    
    /**
     * Specify the jar file to be searched.
     * 
     * @param jarFile the jar file
     */
    public void setJarFile(File jarFile) {
        this.jarFile = jarFile;
    }
    
    //-------------------------------------------------------------------------
    // Execution
    //-------------------------------------------------------------------------
    
    /**
     * Log information regarding this operation
     */
    protected void logOperation() {
        log("Scan Jar");
        logAttribute("find", findString);
        logAttribute("jarFile", jarFile);
    }
    
    /**
     * Validate before executing the operation.
     * 
     * @throws BuildException If the operation is not valid to be executed
     */
    protected void validateOperation() throws BuildException {
        if (findString == null) {
            throw new BuildException("Must specify 'find' attribute indicating string to be located.");
        }
        if (findString.length() == 0) {
            throw new BuildException("Invalid 'find' attribute. Must specify non-empty string to be located.");
        }
        if (jarFile == null) {
            throw new BuildException("Must specify 'jarFile' to be searched.");
        }
        if (!jarFile.exists()) {
            throw new BuildException("Specified 'jarFile' does not exist");
        }
    }
    
    /**
     * Execute the operation.
     * 
     * @throws BuildException if an error occurrs
     */
    protected void executeOperation() throws BuildException {
        
        // initialization
        fileCount = 0;
        
        // open the jar file
        ZipFile zip;
        try {
            zip = new ZipFile(jarFile);
        }
        catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }
        
        // Locate the string in all the relevant file(s) in the jar
        try {
            scanJar(zip);
        }
        catch (IOException e) {
            throw new BuildException(e.getMessage(), e);
        }
        finally {
            try {
                zip.close();
            }
            catch (IOException e) {
                ToolsLog.logError("Failed to close file", e);
            }
        }
        
        // Indicate to ANT that the specified find text was found and the file does not match
        if (fileCount > 0) {
            throw new BuildException(new StringBuffer("Found ").append(fileCount).append(" files in ").append(jarFile.getPath()).append(" containing \"").append(findString).append("\"").toString());
        }
    }
    
    /**
     * Scan all relevant entries in the specified jar .
     * 
     * @param zip the jar file
     * @throws IOException if an error occurrs
     */
    protected void scanJar(ZipFile zip) throws IOException {
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements()) {
            scanEntry(zip, (ZipEntry)entries.nextElement());
        }
    }
    
    /**
     * Scan a single entry within the jar file.
     * 
     * @param zip the jar file
     * @param entry the entry
     * @throws IOException if an error occurrs
     */
    private void scanEntry(ZipFile zip, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name == null || !name.toLowerCase().endsWith(".class")) {
            return;
        }
        InputStream stream = zip.getInputStream(entry);
        try {
            Collection matches = scanContent(readBytes(stream));
            if (matches.size() > 0) {
                if (fileCount++ == 0) {
                    log(new StringBuffer("Files in ").append(jarFile.getPath()).append(" containing \"").append(findString).append("\"").toString());
                }
                log(new StringBuffer("\t").append(name).toString());
                for (Iterator iter = matches.iterator(); iter.hasNext();) {
                    log(new StringBuffer("\t\t").append(iter.next()).toString());
                }
            }
        }
        finally {
            stream.close();
        }
    }

    /**
     * Read the specified stream into a byte array.
     * 
     * @param stream the content
     * @return the byte array containing the entire input stream
     * @throws IOException if an error occurrs
     */
    protected byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream temp = new ByteArrayOutputStream(1000);
        byte[] buf = new byte[100];
        while (true) {
            int count = stream.read(buf, 0, buf.length);
            if (count == -1) break;
            temp.write(buf, 0, count);
        }
        return temp.toByteArray();
    }

    /**
     * Search the specified byte content for the find string.
     * 
     * @param content the content
     * @return the matches
     */
    protected Collection scanContent(byte[] content) {
        Collection matches = new ArrayList();
        byte firstByte = findStringBytes[0];
        for (int i = 0, end = content.length - findStringBytes.length; i <= end; i++) {
            if (content[i] != firstByte) continue;
            if (isMatchStartingAt(content, i)) {
                int start = i;
                i += findStringBytes.length;
                // extend the match over the following printable ASCII characters
                while ((i < content.length) && (content[i] >= 32) && (content[i] <= 126)) i++;
                matches.add(new String(content, start, i - start));
            }
        }
        return matches;
    }
    
    /**
     * Answer whether this content contains the find string starting at the specified location
     * 
     * @param content the content
     * @param start the specified start location
     * @return true if it does contain the string, else false
     */
    protected boolean isMatchStartingAt(byte[] content, int start) {
        int end = start + findStringBytes.length;
        if (end > content.length) return false;
        for (int i = start; i < end; i++) {
            if (content[i] != findStringBytes[i - start]) return false;
        }
        return true;
    }
        
}

/*
 * Ant task that copies source files through a version preprocessor into a destination tree. Input
 * file sets come from nested filesets, the comma-separated dir attribute and the file attribute,
 * and all of them accumulate in _fileSets. validateOperation must run before executeOperation. It
 * checks todir, fills _validVersions from a required project property and takes the source and
 * target versions from attributes or, failing that, from properties. Both versions must be in that
 * list, and only afterwards is "dev" added to it. executeOperation runs each file set through a
 * Convert instance into the same relative path under todir, then refreshes todir once.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.preprocessor.Convert;
import com.lanrivia.tools.preprocessor.VersionIdentifier;
import com.lanrivia.tools.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The PreProcessorAntTask.
 */
public class PreProcessorAntTask extends AbstractToolTask {
    /**
     * These property names are read only when the matching attribute was not set, except the
     * valid-versions property, which is always required.
     */
    private static final String SOURCE_VERSION_PROP_NAME = "eclipsetools.preprocessor.version.source";
    private static final String TARGET_VERSION_PROP_NAME = "eclipsetools.preprocessor.version.target";
    private static final String VALID_VERSIONS_PROP_NAME = "eclipsetools.preprocessor.version.valid";
    /**
     * Key for an optional Eclipse progress monitor in the project references. When it is absent,
     * the lookup yields null and that null is what gets passed on.
     */
    private static final String ECLIPSE_PROGRESS_MONITOR = "eclipse.progress.monitor"; //$NON-NLS-1$
    
    // data
    protected ArrayList _fileSets = new ArrayList(); // a list of file sets to be processed
    private File _todir;
    /**
     * This set is filled by validateOperation and passed statically to Convert. Because it is a
     * HashSet, membership tests rely on VersionIdentifier's equals and hashCode.
     */
    private final HashSet _validVersions = new HashSet();

    /**
     * These stay null until set by an attribute or filled from a project property during
     * validation.
     */
    private VersionIdentifier _sourceVersion;
    private VersionIdentifier _targetVersion;

    /**
     * Construct an operation to preprocess the specified files and directories.
     */
    public PreProcessorAntTask() {
        super();
    }

    /** Add a fileset.  **/
    public void addFileset(FileSet set) {
        _fileSets.add(set);
    }

    /**
     * Set the directories.
     * 
     * @param dirList A comma separated list of directories containing the files to be included.
     * 
     */
    public void setDir(String dirList) {
        // Each entry is trimmed and resolved against the project base dir, so "src, test" gives
        // basedir/src and basedir/test. If a later entry is not a directory, the exception leaves
        // earlier entries already added.
        StringTokenizer tokenizer = new StringTokenizer(dirList, ","); //$NON-NLS-1$
        while (tokenizer.hasMoreTokens()) {
            String eachDirPath = tokenizer.nextToken().trim();
            File dir = new File(getProject().getBaseDir(), eachDirPath);
            if (!dir.isDirectory())
                throw new BuildException(new StringBuffer("Specified dir attribute is not a directory: ").append(dir.getAbsolutePath()).toString()); //$NON-NLS-1$
            FileSet fileSet = new FileSet();
            fileSet.setDir(dir.getAbsoluteFile());
            _fileSets.add(fileSet);
        }
    }
    
    /**
     * Set the file.
     *
     * @param file  the file to be included.
     */
    public void setFile(File file) {
        // The set is rooted at the file's parent directory and includes only its name, so the
        // output lands directly under todir.
        if (!file.isFile())
            throw new BuildException(new StringBuffer("Specified file attribute is not a file: ").append(file.getAbsolutePath()).toString()); //$NON-NLS-1$
        FileSet fileSet = new FileSet();
        fileSet.setDir(file.getAbsoluteFile().getParentFile());
        fileSet.setIncludes(file.getName());
        _fileSets.add(fileSet);
    }
    
    /**
     * Set the destination directory.
     */
    public void setTodir(File toDir) {
        _todir = toDir;
    }
    
    public void setSourceVersion(String version) {
        _sourceVersion = new VersionIdentifier(version);
    }
    
   public void setTargetVersion(String version) {
        _targetVersion = new VersionIdentifier(version);
    }

    /**
     * Setup the operation.
     */
    protected void setupOperation() {}

    /**
     * Log information regarding the operation.
     */
    protected void logOperation() {}

    /**
     * Validate this operation before executing it.
     * @throws BuildException 
     */
    protected void validateOperation() throws BuildException {
        
        // log each file set
        for (Iterator iter = _fileSets.iterator(); iter.hasNext();) {
            FileSet fileSet = (FileSet) iter.next();
            log(new StringBuffer("  dir=").append(fileSet.getDir(getProject()).getPath()).toString(), Project.MSG_INFO); //$NON-NLS-1$
        }
        
        // sanity checks
        if (_todir == null)
            throw new BuildException("Missing todir attribute specifing destination directory tree"); //$NON-NLS-1$
        // A todir that does not exist yet is accepted, because processFileset creates directories
        // with mkdirs.
        if (_todir.exists() && !_todir.isDirectory())
            throw new BuildException(new StringBuffer("Destination directory is not a directory: ").append(_todir.getPath()).toString()); //$NON-NLS-1$
        log(new StringBuffer("  todir=").append(_todir.getPath()).toString(), Project.MSG_INFO); //$NON-NLS-1$
       
        // The valid version
        String validVersionsString = getProject().getProperty(VALID_VERSIONS_PROP_NAME);
        // The list is mandatory even when both versions are given as attributes.
        if (validVersionsString == null || validVersionsString.length() == 0)
            throw new BuildException("Missing valid version property: " + VALID_VERSIONS_PROP_NAME);//$NON-NLS-1$
        StringTokenizer tokenizer = new StringTokenizer(validVersionsString, ",");
        StringBuffer buf = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            // Tokens are passed on without trimming, unlike in setDir. Duplicates collapse in the
            // set but are still logged.
            VersionIdentifier vid = new VersionIdentifier(tokenizer.nextToken());
            _validVersions.add(vid);
            if (buf.length() > 0)
                buf.append(", ");
            buf.append(vid.toString());
        }
        logAttribute("valid versions",buf.toString());
        
        // The source version
        if (_sourceVersion == null) {
            String sourceVersionString = getProject().getProperty(SOURCE_VERSION_PROP_NAME);
            if (sourceVersionString == null || sourceVersionString.length() == 0)
                throw new BuildException("Missing source version property: " + SOURCE_VERSION_PROP_NAME);//$NON-NLS-1$
            _sourceVersion = new VersionIdentifier(sourceVersionString);
        }
        // An explicit attribute takes precedence, and the property is consulted only when the
        // attribute is null.
        if (!_validVersions.contains(_sourceVersion))
            throw new BuildException(new StringBuffer("Invalid source version: ").append(_sourceVersion).toString());
        logAttribute("source version",_sourceVersion.toString());
        
        // The target version
        if (_targetVersion == null) {
            String targetVersionString = getProject().getProperty(TARGET_VERSION_PROP_NAME);
            if (targetVersionString == null || targetVersionString.length() == 0)
                throw new BuildException("Missing target version attribute or property: " + TARGET_VERSION_PROP_NAME);//$NON-NLS-1$
            _targetVersion = new VersionIdentifier(targetVersionString);
        }
        if (!_validVersions.contains(_targetVersion))
            throw new BuildException(new StringBuffer("Invalid target version: ").append(_targetVersion).toString());
        logAttribute("target version",_targetVersion.toString());
        
        // treat the "dev" version as valid
        _validVersions.add(new VersionIdentifier("dev"));
    }
    
    /**
     * Parse the input and generate the output.
     * 
     * @throws BuildException
     */
    protected void executeOperation() throws BuildException {
        // File sets are processed in the order they were added. A relative path present in two
        // sets is written twice, and the later set wins.
        for (Iterator iter = _fileSets.iterator(); iter.hasNext();) {
            FileSet fileSet = (FileSet) iter.next();
            processFileset(fileSet);
        }
        // The refresh runs once, after every file set has been written.
        ResourceUtils.refreshLocal(_todir);
    }

    /**
     * Process the files in the specified file set.
     * 
     * @param fileSet  the file set.
     */
    private void processFileset(FileSet fileSet) {
        DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
        File srcDir = scanner.getBasedir().getAbsoluteFile();
        File dstDir = _todir.getAbsoluteFile();
        String[] pathNames = scanner.getIncludedFiles();
        
        // Initialize progress reporting
        IProgressMonitor refMonitor = (IProgressMonitor)getProject().getReferences().get(ECLIPSE_PROGRESS_MONITOR);
        // The total work equals the number of files included in this set. For example, 12 files
        // give a monitor sized 12.
        AntTaskProgressMonitor monitor = new AntTaskProgressMonitor(refMonitor, pathNames.length, this, Project.MSG_VERBOSE);

        // Create the converter
        Convert.set_validVersions(_validVersions);
        // A converter is created per file set. It shares the static valid-version set assigned
        // just before.
        Convert converter = new Convert(_sourceVersion,_targetVersion, monitor);
        
        // Iterate over all the source files
        for (int index = 0 ; index < pathNames.length; index++) {
            File srcFile = new File(srcDir,pathNames[index]);
            File dstFile = new File(dstDir,pathNames[index]);
            // Parent directories are created first so that nested relative paths such as
            // a/b/X.java mirror the source tree.
            dstFile.getParentFile().mkdirs();
            try {    
                converter.processFile(srcFile, dstFile);
            }
            catch (CoreException e) {
                // The first failing file stops the task, and files and sets after it are left
                // unprocessed.
                throw new BuildException(e.getMessage(), e);
            }
        }
    }    
}

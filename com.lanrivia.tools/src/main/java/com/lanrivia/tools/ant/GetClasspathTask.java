package com.lanrivia.tools.ant;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.classpath.BuildConfig;
import com.lanrivia.tools.classpath.BuildConfigMap;
import com.lanrivia.tools.classpath.Classpath;
import com.lanrivia.tools.classpath.TransformClasspath;
import com.lanrivia.tools.util.PathComparator;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * <code>getcp</code> Ant task - used to obtain an Eclipse project's classpath.
 */
public class GetClasspathTask extends Task {

    /**
     * The progress monitor key in the Ant project reference table
     */
    private static final String ECLIPSE_PROGRESS_MONITOR = "eclipse.progress.monitor";

    /**
     * The Java project name specified for this task,
     * <code>null</code> if not specified
     */
    private String javaProjectName;

    /**
     * The property name used to set the Ant project property
     * with the project's classpath,
     * <code>null</code> to use the default property
     */
    private String propertyName;

    /**
     * The path to the relative location of the project binary root
     * or <code>null</code> if none
     */
    private String binRoot;

    /**
     * The path to the build map file used to determine configuration settings,
     * or <code>null</code> is a build map should not be used
     */
    private String buildMapPath;

    /**
     * The name of the build configuration settings,
     * or <code>null</code> is a build map should not be used
     */
    private String configName;

    /**
     * The name of the current build configuration settings,
     * or <code>null</code> if it needs to be determined
     */
    private String oldConfigName;

    /**
     * The message level used to report progress or exception messages.
     * This is either <code>Project.MSG_WARN</code> or
     * <code>Project.MSG_VERBOSE</code> depending upon
     * the users desire for verbose reporting.
     */
    private int verboseMsgLevel = Project.MSG_VERBOSE;

    /**
     * Construct a new task used to obtain an Eclipse project's classpath.
     */
    public GetClasspathTask() {
        super();
    }

    /**
     * Return the name of the Java project whose classpath is being obtained.
     *
     * @return the Java project name (may be <code>null</code>)
     */
    public String getJavaProject() {
        if ((javaProjectName == null) || (javaProjectName.length() == 0)) {
            return getDefaultJavaProject();
        }
        return javaProjectName;
    }

    /**
     * Return the default Java project name based upon
     * the Ant project's current location.
     *
     * @return the Java project name (may be <code>null</code>)
     */
    public String getDefaultJavaProject() {
        Project antProj = getProject();
        if (antProj == null) return null;
        File baseDir = antProj.getBaseDir();
        if (baseDir == null) return null;
        IPath basePath = new Path(baseDir.getAbsolutePath());
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; i++) {
            if (projects[i].getLocation().isPrefixOf(basePath)) {
                return projects[i].getName();
            }
        }
        return null;
    }

    /**
     * Set the project name.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param name the name of the Eclipse Java project whose
     * classpath is being obtained (not <code>null</code>)
     */
    public void setJavaProject(String name) {
        javaProjectName = name;
    }

    /**
     * Return the name of the property used to set
     * the Ant project property for the specified Java project classpath.
     *
     * @return the property name (not <code>null</code>)
     */
    public String getProperty() {
        if ((propertyName == null) || (propertyName.length() == 0)) {
            return getDefaultProperty();
        }
        return propertyName;
    }

    /**
     * Return the default property used to set the Ant project property
     * for the specified Java project classpath.
     *
     * @return the property name (not <code>null</code>)
     */
    public String getDefaultProperty() {
        return "eclipse.project." + getJavaProject() + ".classpath";
    }

    /**
     * Set the property used to set the Ant project property
     * for the specified Java project classpath.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param name the property (not <code>null</code>)
     */
    public void setProperty(String name) {
        propertyName = name;
    }

    /**
     * Set the path to the relative location of the project binary root
     * inside the project location or <code>null</code> if none
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param binRoot the path to the bin root inside the project location
     * or <code>null</code> if none
     */
    public void setBinRoot(String binRoot) {
        this.binRoot = binRoot;
    }

    /**
     * Set the path to the build map file that the Ant task can use
     * to determine build configuration settings.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param buildMapPath the path to the build map file or <code>null</code>
     * if a build map should not be used
     */
    public void setBuildMap(String buildMapPath) {
        this.buildMapPath = buildMapPath;
    }

    /**
     * Set the name of the build configuration settings for which build binaries should be selected.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param configName the name of the configuration for which build binaries
     * should be selected or <code>null</code> if build settings should not be used
     */
    public void setConfig(String configName) {
        this.configName = configName;
    }

    /**
     * Set the name of the current build configuration settings.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param oldConfigName the name of the current build configuration
     * settings or <code>null</code> is it needs to be determined
     */
    public void setOldConfig(String oldConfigName) {
        this.oldConfigName = oldConfigName;
    }

    /**
     * Indicate whether progress messages should be displayed in verbose mode.
     * This is an Ant-injected setter method that is called
     * before the Ant task attribute values have been added.
     *
     * @param isVerbose <code>true</code> to display many progress and status messages,
     * <code>false</code> display only a few key messages
     */
    public void setVerbose(boolean isVerbose) {
        verboseMsgLevel = isVerbose ? Project.MSG_WARN : Project.MSG_VERBOSE;
    }

    /**
     * Execute the Ant task.  This is an Ant-injected method.
     * This method invokes {@link #execute0} and catches exceptions
     * so that they can be logged before being
     * rethrown to Ant for reporting.
     */
    public void execute() throws BuildException {
        try {
            execute0();
        }
        catch (CoreException e) {
            ToolsLog.logError(e);
            throw new BuildException("Core Exception: " + e, e);
        }
        catch (BuildException e) {
            ToolsLog.logError(e);
            throw e;
        }
        catch (RuntimeException e) {
            ToolsLog.logError(e);
            throw e;
        }
    }

    /**
     * Perform the set of operations required to obtain an Eclipse project's resolved classpath.
     *
     * @throws CoreException if a workspace operation fails
     * @throws BuildException if cannot proceed because of errors
     */
    private void execute0() throws CoreException {

        // Validate arguments

        String projName = getJavaProject();
        if (projName == null)
            throw new BuildException("Missing javaProject attribute");
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject proj = root.getProject(projName);

        if (!proj.exists())
            throw new BuildException("Missing project named: " + projName);
        if (!proj.isOpen())
            throw new BuildException("Project is not open: " + projName);
        if (!proj.hasNature(JavaCore.NATURE_ID))
            throw new BuildException("Project is not a Java Project: " + projName);

        IJavaProject javaProj = JavaCore.create(proj);
        String propName = getProperty();

        log(propName + " = classpath of " + projName);

        // get classpath and transform it

        Classpath classpath = new Classpath(javaProj);
        TransformClasspath transform = new TransformClasspath(classpath);

        // Transform the classpath by resolving the required plugins

        IProgressMonitor monitor = new AntTaskProgressMonitor(
            (IProgressMonitor)getProject().getReferences().get(ECLIPSE_PROGRESS_MONITOR),
            3, this, verboseMsgLevel);
        monitor.beginTask("Get " + getJavaProject() + " classpath", 8);

        for (Iterator iter = classpath.iterator(); iter.hasNext();) {
            log("  " + ((IClasspathEntry)iter.next()).getPath().toString(), verboseMsgLevel);
        }
        transform.expandRequiredPlugins(new SubProgressMonitor(monitor, 1));

        // Transform the classpath based upon build map information

        if ((buildMapPath != null) || (configName != null)) {

            // If build configuration information specified, then verify arguments

            if (buildMapPath == null)
                throw new BuildException("Missing buildMap attribute");
            IPath realPath = new Path(buildMapPath);
            if (realPath.segmentCount() == 1) {
                realPath = realPath.append(".buildmap");
            }

            IFile buildMapFile = root.getFile(realPath);
            String buildMapFilePathStr = buildMapFile.getFullPath().toString();
            if (!buildMapFile.exists())
                throw new BuildException("Missing buildMap: " + buildMapFilePathStr);

            log("using build map " + buildMapFilePathStr, verboseMsgLevel);

            // Get old and new configurations
            BuildConfigMap buildMap = new BuildConfigMap(buildMapFile);

            if (configName == null)
                throw new BuildException("Missing config attribute");
            BuildConfig newConfig = buildMap.getConfiguration(configName);
            if (newConfig == null)
                throw new BuildException("Missing config: " + configName);
            log("new config = " + configName, verboseMsgLevel);

            if (oldConfigName != null) {
                BuildConfig oldConfig = buildMap.getConfiguration(oldConfigName);
                if (oldConfig == null)
                    throw new BuildException("Missing oldConfig: " + oldConfigName);
            } else {
                BuildConfig oldConfig = buildMap.determineConfig(classpath);
                if (oldConfig == null)
                    throw new BuildException("Failed to determine current configuration");
                oldConfigName = oldConfig.getName();
            }
            log("old config = " + oldConfigName, verboseMsgLevel);

            // Remap binaries for the new configuration

            buildMap.transform(transform, oldConfigName, configName, new SubProgressMonitor(monitor, 1));
        }

        // Replace project references with project binary location

        if (binRoot != null) {
            transform.expandProjectReferences(new Path(binRoot));
        }

        // Resolve references to binary plugins or projects

        transform.resolveClasspath(new SubProgressMonitor(monitor, 1));

        // Report any failed resolutions

        Collection sorted = new TreeSet(new PathComparator());
        sorted.addAll(transform.getUnfixedBinaryPaths());
        if (sorted.size() > 0) {
            log("Failed to resolve:", Project.MSG_WARN);
            for (Iterator iter = sorted.iterator(); iter.hasNext();) {
                log("  " + iter.next(), Project.MSG_WARN);
            }
        }

        // Display the resolved classpath

        log("Resolved classpath", verboseMsgLevel);
        for (Iterator iter = classpath.iterator(); iter.hasNext();) {
            log("  " + ((IClasspathEntry)iter.next()).getPath().toString(), verboseMsgLevel);
        }

        // Set the property

        getProject().setProperty(propName, classpath.getString());
        monitor.done();
    }
}

package com.lanrivia.tools.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * This task is used to interface with Eclipse's JavaCore class so that classpath variables can be set
 * or displayed.
 *
 */
public class SetClasspathVariableTask extends AbstractToolTask{
    
    private static final String ECLIPSE_PROGRESS_MONITOR = "eclipse.progress.monitor"; //$NON-NLS-1$
    
    /**
     * Choices for Enumerated Attribute VerbosityLevel.
     */
    public static class VerbosityLevelChoices extends EnumeratedAttribute
    {
        private static final String[] values = {"error", "warn", "info", "verbose", "debug"};
        
        /**
         * @return String[]
         */
        public String[] getValues()
        {
        		return values;
        }

    }
    
    // data
    private String name=null;
    private String value=null;
    private boolean displaying=false;
    private int loglevel      = Project.MSG_INFO;
       
    /*
     * Execute the operation
     * 
     * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
     */
    protected void executeOperation() throws BuildException {
        
        Path path = null;
        File f = null;
        
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        String[] variables = JavaCore.getClasspathVariableNames();
        showClasspathVariables(variables,"Variables Before Operation",Project.MSG_DEBUG);
        
        if (displaying) {
            showClasspathVariables(variables,"Classpath Variables", loglevel);
        } else {
            
            f = new File(value);
            if (f.isAbsolute()) {
                path = new Path(value);
            } else {
                IWorkspaceRoot root = workspace.getRoot();
                if (root != null) {
                    IPath ipath = root.getLocation();
                    if (ipath != null) {
                        path = new Path(ipath.toOSString() + File.separator + value);
                    }
                }
                if (path == null) {
                    path = new Path(f.getAbsolutePath()); // resort to default and try best effort
                }
		    }
            if (!path.isValidPath(path.toOSString())) {
                log("Warning: classpath " + path.toOSString() + " is not a valid path", Project.MSG_WARN);
            }
            
            else if (!path.toFile().exists()) {
                log("Warning: classpath " + path.toOSString() + " does not exist", Project.MSG_WARN);
            }
            
            // Initialize progress reporting
            IProgressMonitor monitor = null;
            IProgressMonitor refMonitor = (IProgressMonitor)getProject().getReferences().get(ECLIPSE_PROGRESS_MONITOR);
            
            //create a monitor that log information out to the user.
            monitor = new AntTaskProgressMonitor(refMonitor, 3, this, Project.MSG_VERBOSE);
            if (monitor == null) {
                monitor = new NullProgressMonitor();
            }
            
            try{
               JavaCore.setClasspathVariable(name, path, monitor);
            }catch(JavaModelException e){
                throw new BuildException("could no set claspath variable", e);
            }
            showClasspathVariables(JavaCore.getClasspathVariableNames(),"Variables After Operation",Project.MSG_VERBOSE);
        }
    }

    /**
     * Helper method that displays the classpath variables.
     * @param variables The names of the classpath variables to display.
     * @param header The name to used as the prefix of this listing
     * @param level The verbosity for the displayed information.
     */
    private void showClasspathVariables(final String[] variables, final String header, final int level){
       
        if (header != null && header.length() > 0)
            logOperation (header,level);
        
        for (int i = 0 ;i < variables.length; i++) {
            IPath ipath = JavaCore.getClasspathVariable(variables[i]);
            logAttribute(variables[i], ipath == null ? "<null>" : ipath.toOSString(), level);
        }
    }
    
    /*
     * 
     * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
     */
    protected void validateOperation() throws BuildException{
        
        logAttribute("name",getName(),Project.MSG_DEBUG);
        logAttribute("value",getValue(),Project.MSG_DEBUG);
        
        if(getName() == null && getValue() == null){
            displaying = true;
            logOperation("SETTING DISPLAY TO TRUE", Project.MSG_DEBUG);
        }else if(getName() != null && getValue() != null){
            logOperation("SETTING processCommand TO TRUE", Project.MSG_DEBUG);
        }else
            throw new BuildException("Both a name and (location or value) must be specified");
        
    }
    
    /*
     * 
     * @see com.lanrivia.tools.ant.AbstractToolTask#logOperation()
     */
    protected void logOperation(){
        if(getName() == null && getValue() == null)
            logOperation("Displaying Classpath Variables");
        else
            logOperation("setting " + name + " to " + value);
    }

    /**
     * Set the location.
     */
    public void setLocation(File location) {
        value = location.getAbsolutePath();
    }

    /**
     * Get the name to be used for this Classpath Variable.
     */
    public String getName(){
        return name;
    }
    
    /**
     * Set the name to be used for this Classpath Variable.
     */
    public void setName(String name){
        this.name = name;
    }
    
    /**
     * Get the value associated with this Classpath Variable.
     */
    public String getValue(){
        return value;
    }

    /**
     * Set the value associated with this Classpath Variable.
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Get the verbosity level of information to be sent to the log.
     */
    public int getLoglevel() {
        return loglevel;
    }
    
    /**
     * Set the verbosity level of information to be sent to the log.
     */
    public void setLoglevel(VerbosityLevelChoices level)
    {
    		String lev = level.getValue();
        if (lev.equalsIgnoreCase("error"))
        		loglevel = Project.MSG_ERR;
        else if (lev.equalsIgnoreCase("warn"))
        		loglevel = Project.MSG_WARN;
        else if (lev.equalsIgnoreCase("info"))
            loglevel = Project.MSG_INFO;
        else if (lev.equalsIgnoreCase("verbose"))
            loglevel = Project.MSG_VERBOSE;
        else if (lev.equalsIgnoreCase("debug"))
        		loglevel = Project.MSG_DEBUG;
    }

}

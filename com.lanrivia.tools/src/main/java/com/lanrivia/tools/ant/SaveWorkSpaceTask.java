package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildException;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;

/** 
 * Save the current workspace to the harddrive.  Possible save types are full and snapshot.  Snapshots
 * do not include the full set of metadata that is saved in a full save but still save all of the important information. 
 **/
public class SaveWorkSpaceTask extends AbstractToolTask{
    
    // data
    boolean fullsave = true;
        
    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
     */
    protected void executeOperation() throws BuildException {

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        try
        {
            // true requests a full save with the complete metadata and false a snapshot; the null
            // monitor means no progress is reported and no cancellation can be requested through
            // it.
            workspace.save(isFullsave(), null);
        }
        catch (OperationCanceledException e)
        {
            // Both failures are rethrown as BuildException with the cause attached, so Ant stops
            // the build instead of carrying on with an unsaved workspace.
            throw new BuildException("Workspace save was cancled.  No save could be preformed", e);
        }
        catch (CoreException e)
        {
            throw new BuildException("Error saving the workspace.  No save could be preformed", e);
        }
        
        
        // Reached only after a successful save, since each catch block throws.
        super.executeOperation();
    }

    /*
     * 
     * @see com.lanrivia.tools.ant.AbstractToolTask#logOperation()
     */
    protected void logOperation() {
        // The label follows the fullsave flag at the time of logging.
        String saveType = "Snapshot";
        if (isFullsave())
            saveType = "Full";
        logOperation("About to save the workspace.  This is a " + saveType + " save");
     
    }

    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.AbstractToolTask#setupOperation()
     */
    protected void setupOperation() {
        super.setupOperation();
    }

    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.AbstractToolTask#validateOperation()
     */
    protected void validateOperation() throws BuildException {
        super.validateOperation();
    }



    /**
     * @return Returns the fullsave.
     */
    public boolean isFullsave() {
        return fullsave;
    }
    /**
     * @param fullsave The fullsave to set.
     */
    public void setFullsave(boolean fullsave) {
        this.fullsave = fullsave;
    }
    
}

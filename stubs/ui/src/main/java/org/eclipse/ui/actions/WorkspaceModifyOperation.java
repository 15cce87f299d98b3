// Stand-in for the Eclipse workbench's org.eclipse.ui.actions.WorkspaceModifyOperation.
package org.eclipse.ui.actions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A runnable that runs {@link #execute} inside the workspace as one workspace operation.
 */
public abstract class WorkspaceModifyOperation implements IRunnableWithProgress {
    protected abstract void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException;

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        InvocationTargetException[] failure = new InvocationTargetException[1];
        IWorkspaceRunnable runnable = pm -> {
            try {
                execute(pm);
            } catch (InvocationTargetException e) {
                failure[0] = e;
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e.getMessage());
            }
        };
        try {
            ResourcesPlugin.getWorkspace().run(runnable, ResourcesPlugin.getWorkspace().getRoot(), IResource.NONE, monitor);
        } catch (CoreException e) {
            throw new InvocationTargetException(e);
        } catch (OperationCanceledException e) {
            throw new InterruptedException(e.getMessage());
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}

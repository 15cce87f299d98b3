package com.lanrivia.tools.actions;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.dialogs.ExceptionDetailsDialog;
import com.lanrivia.tools.wizards.TransformClasspathWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Context-menu action on projects that opens the
 * TransformClasspathWizard for the selected projects.
 */
public class TransformClasspathAction implements IObjectActionDelegate {
    private IWorkbenchWindow window;
    private Collection projects = new ArrayList();

    /**
     * Remembers the window of the part whose context menu holds the action.
     * 
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        window = targetPart.getSite().getWorkbenchWindow();
    }

    /**
     * Opens the wizard on the selected projects.
     * 
     * @see org.eclipse.ui.IActionDelegate#run(IAction)
     */
    public void run(IAction action) {
        TransformClasspathWizard wizard = new TransformClasspathWizard();
        wizard.init(window, (IProject[]) projects.toArray(new IProject[projects.size()]));
        new WizardDialog(window.getShell(), wizard).open();
    }

    /**
     * Collects the selected projects (IProject, IJavaProject or adaptable to IProject).
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        projects = new ArrayList();
        if (selection instanceof IStructuredSelection) {
            for (Iterator iter = ((IStructuredSelection) selection).iterator(); iter.hasNext();) {
                Object element = iter.next();
                if (element instanceof IJavaProject) {
                    element = ((IJavaProject) element).getProject();
                }
                IProject project = Adapters.adapt(element, IProject.class);
                if (project != null) {
                    projects.add(project);
                }
            }
        }
    }

    /**
     * Shows an error dialog for the exception (the target of an
     * InvocationTargetException), its stack trace as details, and logs it.
     * 
     * @param shell Parent shell of the dialog.
     * @param message What failed; the dialog's title.
     * @param e The exception.
     */
    public static void reportError(Shell shell, String message, Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        ToolsLog.logError(message, e);
        new ExceptionDetailsDialog(shell, message, shell.getDisplay().getSystemImage(SWT.ICON_ERROR),
                e.getMessage() != null ? e.getMessage() : e.toString(), e).open();
    }
}

package com.lanrivia.tools.wizards;

import com.lanrivia.tools.actions.TransformClasspathAction;
import com.lanrivia.tools.classpath.Classpath;
import com.lanrivia.tools.classpath.TransformClasspath;
import com.lanrivia.tools.dialogs.ExceptionDetailsDialog;
import com.lanrivia.tools.util.PathComparator;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard that provides a user interface for transforming the
 * classpaths of one or more projects.
 */
public class TransformClasspathWizard extends Wizard {
    private IWorkbenchWindow window;
    private IProject[] projects;

    private TransformClasspathWizardPage page;

    /**
     * Constructor for TransformClasspathWizard.
     */
    public TransformClasspathWizard() {
        super();

        setNeedsProgressMonitor(true);
    }

    /**
     * Initializes the wizard.
     * 
     * @param window Workbench window the wizard is associated with.
     * @param projects Project the wizard is associated with.
     */
    public void init(IWorkbenchWindow window, IProject[] projects) {
        this.window = window;
        this.projects = projects;
    }

    /**
     * Adds the one wizard page (TransformClasspathWizardPage) to the wizard.
     * 
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        page = new TransformClasspathWizardPage(projects);
        addPage(page);
    }

    /**
     * Transforms the classpaths, as indicated by the user through the
     * wizard page.
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        final String oldVarName = page.getOldVarName();
        final String newVarName = page.getNewVarName();
        final Collection unfixed;
        if (page.getFixPluginJarPaths()) {
            unfixed = new TreeSet(new PathComparator());
        } else {
            unfixed = null;
        }

        try {
            getContainer().run(true, false, new WorkspaceModifyOperation() {
                public void execute(IProgressMonitor monitor) throws InvocationTargetException, CoreException {
                    doFinish(oldVarName, newVarName, unfixed, monitor);
                }
            });
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            TransformClasspathAction.reportError(getShell(), "Error", e);
            return false;
        }

        if (unfixed != null && unfixed.size() > 0) {
            ExceptionDetailsDialog dialog = new ExceptionDetailsDialog(
                    getShell(), // parentShell
                    "Unfixed classpath entries", // title
                    getShell().getDisplay().getSystemImage(SWT.ICON_WARNING), // image
                    unfixed.size() + " plugin jar paths could not be automatically fixed.", // message
                    unfixed); // missing jars
            dialog.open();
        }

        return true;
    }

    /**
     * Transforms the classpath for each project.
     */
    protected void doFinish(String oldVarName, String newVarName, Collection unfixed, IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Transform Classpaths...", projects.length);
        for (int i = 0; i < projects.length; i++) {
            processProject(projects[i], oldVarName, newVarName, unfixed, new SubProgressMonitor(monitor, 1));
        }
        monitor.done();
    }

    /**
     * Transforms the classpath for one project.
     * 
     * @param project IProject, project to be processed.
     * @param oldVarName String, old value of classpath variable.
     * @param newVarName String, new value of classpath variable.
     * @param unfixed Collection of Strings, accumulation of
     *            binary paths that could not be automatically fixed.
     * @param monitor IProgressMonitor, to indicate progress and to
     *            permit cancelling.
     */
    private void processProject(final IProject project, String oldVarName, String newVarName, Collection unfixed, IProgressMonitor monitor)
            throws CoreException {
        monitor.beginTask(new StringBuffer("Transform Classpath for ").append(project.getName()).toString(), 5);

        IJavaProject javaProj = JavaCore.create(project);
        Classpath classpath = new Classpath(javaProj);

        TransformClasspath transform = new TransformClasspath(classpath);
        transform.replaceClasspathVar(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));

        if (unfixed != null) {
            transform.translateBinaryPaths(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));
            transform.fixBinaryPaths(new SubProgressMonitor(monitor, 1));
            unfixed.addAll(transform.getUnfixedBinaryPaths());
            transform.fixSourcePaths(new SubProgressMonitor(monitor, 1));
            unfixed.addAll(transform.getUnfixedSourcePaths());
        }

        classpath.saveClasspathIfChanged(new SubProgressMonitor(monitor, 1));
        monitor.done();
    }
}

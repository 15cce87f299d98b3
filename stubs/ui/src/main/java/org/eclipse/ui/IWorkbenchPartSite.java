// Stand-in for the Eclipse workbench's org.eclipse.ui.IWorkbenchPartSite.
package org.eclipse.ui;

/**
 * The site of a workbench part: the window that holds it.
 */
public interface IWorkbenchPartSite {
    IWorkbenchWindow getWorkbenchWindow();
}

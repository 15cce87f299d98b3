// Stand-in for the Eclipse workbench's org.eclipse.ui.IWorkbenchPart.
package org.eclipse.ui;

/**
 * A workbench part (view or editor): here only its site.
 */
public interface IWorkbenchPart {
    IWorkbenchPartSite getSite();
}

// Stand-in for the Eclipse workbench's org.eclipse.ui.IWorkbenchWindow.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * A workbench window: here only its shell.
 */
public interface IWorkbenchWindow {
    Shell getShell();
}

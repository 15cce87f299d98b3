// Stand-in for the Eclipse workbench's org.eclipse.ui.IActionDelegate.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/**
 * The code behind an action contributed in plugin.xml.
 */
public interface IActionDelegate {
    void run(IAction action);

    void selectionChanged(IAction action, ISelection selection);
}

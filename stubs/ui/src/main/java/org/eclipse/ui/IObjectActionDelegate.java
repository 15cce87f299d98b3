// Stand-in for the Eclipse workbench's org.eclipse.ui.IObjectActionDelegate.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;

/**
 * The delegate of a popupMenus objectContribution action; told the part whose context menu it is in.
 */
public interface IObjectActionDelegate extends IActionDelegate {
    void setActivePart(IAction action, IWorkbenchPart targetPart);
}

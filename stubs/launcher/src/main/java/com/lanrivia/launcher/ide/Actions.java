/*
 * Stand-in for the Eclipse IDE's workbench context menu: hands each action that plug-ins contribute to the
 * org.eclipse.ui.popupMenus extension point the selected projects and a window with a shell, as the workbench does,
 * and runs it.
 */
package com.lanrivia.launcher.ide;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The projects' context menu.
 */
public class Actions {
	/** Runs the context-menu actions on the named projects; answers the exit code. */
	public static int run(String[] projectNames) throws CoreException {
		IProject[] projects = new IProject[projectNames.length];
		for (int i = 0; i < projects.length; i++)
			projects[i] = ResourcesPlugin.getWorkspace().getRoot().getProject(projectNames[i]);
		System.setProperty("org.eclipse.swt.internal.SessionManagerDBus.disable", "true"); // no desktop session here
		Shell shell = new Shell(Display.getDefault());
		IWorkbenchWindow window = () -> shell;
		IWorkbenchPart part = () -> () -> window;
		try {
			for (IConfigurationElement contribution : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
				for (IConfigurationElement element : contribution.getChildren("action")) {
					IObjectActionDelegate delegate = (IObjectActionDelegate) element.createExecutableExtension("class");
					Action action = new Action(element.getAttribute("label")) {
					};
					delegate.setActivePart(action, part);
					delegate.selectionChanged(action, new StructuredSelection(projects));
					delegate.run(action);
				}
			}
		} finally {
			shell.dispose();
		}
		return 0;
	}
}

package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrivia.launcher.ide.Actions;
import com.lanrivia.tools.dialogs.ExceptionDetailsDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J23 the Transform Classpath wizard, opened by plugin.xml's context-menu action through the launcher, driven on
 * screen (Xvfb).
 */
@RunWith(PlatformRunner.class)
public class TransformClasspathActionTest
{
	/** T5_OLD: an install with org.x_1.0.0; T5_NEW: one with org.x_2.0.0 only. */
	@BeforeClass
	public static void installs() throws Exception
	{
		File dir = Files.createTempDirectory("installs").toFile();
		AntRun.write(dir, "e1/plugins/org.x_1.0.0/x.jar", "", "e2/plugins/org.x_2.0.0/x.jar", "");
		JavaCore.setClasspathVariable("T5_OLD", new Path(new File(dir, "e1").getPath()), null);
		JavaCore.setClasspathVariable("T5_NEW", new Path(new File(dir, "e2").getPath()), null);
	}

	@Test
	public void finishReplacesVariableAndFixesPluginJarsInEachProject() throws Exception
	{
		File a = AntRun.javaProject("t5a", "<classpathentry kind='var' path='T5_OLD/plugins/org.x_1.0.0/x.jar'/>");
		File b = AntRun.javaProject("t5b", "<classpathentry kind='var' path='T5_OLD/plugins/org.x_1.0.0/x.jar'/>"
			+ "<classpathentry kind='var' path='T5_OLD/plugins/org.y_1.0.0/y.jar'/>");
		List<String> dialogs = runAction(true, "t5a", "t5b");
		String cpA = Files.readString(new File(a, ".classpath").toPath());
		String cpB = Files.readString(new File(b, ".classpath").toPath());
		assertTrue(cpA, cpA.contains("\"T5_NEW/plugins/org.x_2.0.0/x.jar\"") && !cpA.contains("T5_OLD"));
		assertTrue(cpB, cpB.contains("\"T5_NEW/plugins/org.x_2.0.0/x.jar\"")
			&& cpB.contains("\"T5_NEW/plugins/org.y_1.0.0/y.jar\"") && !cpB.contains("T5_OLD"));
		assertEquals(List.of("Unfixed classpath entries\n1 plugin jar paths could not be automatically fixed.\n"
			+ "T5_NEW/plugins/org.y_1.0.0/y.jar\n"), dialogs);
	}

	@Test
	public void withoutFixOnlyVariableIsReplacedAndErrorsAreReported() throws Exception
	{
		AntRun.write(new File(AntRun.workspace(), "t5plain"), ".project",
			"<projectDescription><name>t5plain</name></projectDescription>");
		File c = AntRun.javaProject("t5c", "<classpathentry kind='var' path='T5_OLD/plugins/org.x_1.0.0/x.jar'/>");
		List<String> dialogs = runAction(false, "t5c", "t5plain");
		String cp = Files.readString(new File(c, ".classpath").toPath());
		assertTrue(cp, cp.contains("\"T5_NEW/plugins/org.x_1.0.0/x.jar\"") && !cp.contains("T5_OLD"));
		assertEquals(dialogs.toString(), 2, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Exception processing classpath in t5plain\nt5plain does not exist\n"
			+ "Java Model Exception: "));
		assertTrue(dialogs.get(1), dialogs.get(1).startsWith("Error\nt5plain does not exist\nJava Model Exception: "));
		assertFalse(dialogs.get(1), dialogs.get(1).contains("InvocationTargetException"));
		String log = Files.readString(new File(AntRun.workspace(), ".metadata/.log").toPath());
		assertTrue(log, log.contains("!MESSAGE Exception processing classpath in t5plain") && log.contains("!MESSAGE Error"));
	}

	@Test
	public void finishWithoutVariableEntriesKeepsClasspath() throws Exception
	{
		File d = AntRun.javaProject("t5d", "<classpathentry kind='lib' path='/t5d/a.jar'/>");
		String before = Files.readString(new File(d, ".classpath").toPath());
		assertEquals(List.of(), runAction(true, "t5d"));
		assertEquals(before, Files.readString(new File(d, ".classpath").toPath()));
	}

	/**
	 * Runs the projects' context-menu action as the launcher does, while the screen is driven: the wizard is given
	 * T5_NEW and the fix choice and finished; each details dialog shows its details and is closed. Answers the title
	 * and texts of the details dialogs, one string each, and "Finish threw" if finishing threw.
	 */
	private static List<String> runAction(boolean fix, String... projects) throws Exception
	{
		Display display = Display.getDefault();
		List<String> dialogs = new ArrayList<>();
		Set<Shell> seen = new HashSet<>();
		boolean[] done = { false };
		long end = System.currentTimeMillis() + 60000;
		display.timerExec(100, new Runnable()
		{
			public void run()
			{
				if (done[0])
					return;
				display.timerExec(100, this);
				for (Shell shell : display.getShells())
				{
					if (System.currentTimeMillis() > end)
						shell.dispose();
					if (shell.isDisposed() || !shell.isVisible() || !seen.add(shell))
						continue;
					if (shell.getData() instanceof WizardDialog)
					{
						Combo to = (Combo) controls(shell, Combo.class).get(1);
						to.select(to.indexOf("T5_NEW"));
						button(shell, "fix plugin jar paths").setSelection(fix);
						dialogs.add("Finish threw");
						button(shell, IDialogConstants.FINISH_LABEL).notifyListeners(SWT.Selection, new Event());
						dialogs.remove("Finish threw");
						if (!shell.isDisposed())
							button(shell, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
					}
					else if (shell.getData() instanceof ExceptionDetailsDialog)
					{
						button(shell, IDialogConstants.SHOW_DETAILS_LABEL).notifyListeners(SWT.Selection, new Event());
						StringBuilder text = new StringBuilder(shell.getText()).append('\n');
						for (Control control : controls(shell, Control.class))
							if (control instanceof Label && ((Label) control).getText().length() > 0)
								text.append(((Label) control).getText()).append('\n');
							else if (control instanceof Text)
								text.append(((Text) control).getText());
						dialogs.add(text.toString());
						((ExceptionDetailsDialog) shell.getData()).close();
					}
				}
			}
		});
		try
		{
			Actions.run(projects);
		}
		finally
		{
			done[0] = true;
		}
		return dialogs;
	}

	/** The controls of that type in the composite, depth first. */
	private static List<Control> controls(Composite parent, Class<?> type)
	{
		List<Control> found = new ArrayList<>();
		for (Control child : parent.getChildren())
		{
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Composite)
				found.addAll(controls((Composite) child, type));
		}
		return found;
	}

	private static Button button(Shell shell, String label)
	{
		for (Control button : controls(shell, Button.class))
			if (label.equals(((Button) button).getText()))
				return (Button) button;
		return null;
	}
}

package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J1 getcp, J3 classpath variables, J4 workspace save, through the launcher's Ant runner.
 */
@RunWith(PlatformRunner.class)
public class GetClasspathTaskTest
{
	@Test
	public void getcpResolvesSourceLibraryVariableAndProjectInOrder() throws Exception
	{
		File other = AntRun.javaProject("cpOther", "<classpathentry kind='src' path='src'/>");
		File jars = AntRun.write(new File(AntRun.workspace(), "jars"), "v.jar", "");
		File app = AntRun.javaProject("cpApp", "<classpathentry kind='src' path='src'/>"
			+ "<classpathentry kind='lib' path='lib/a.jar'/><classpathentry kind='var' path='CP_JARS/v.jar'/>"
			+ "<classpathentry kind='src' path='/cpOther'/>");
		AntRun.write(app, "lib/a.jar", "");
		AntRun run = AntRun.run(app, "<setclasspathvariable name='CP_JARS' value='jars'/>"
			+ "<getcp javaProject='cpApp' property='cp'/><echo>cp=${cp}</echo><saveworkspace/>");
		assertEquals(run.output, null, run.error);
		assertEquals(String.join(File.pathSeparator, new File(app, "src").getPath(), new File(app, "lib/a.jar").getPath(),
			new File(jars, "v.jar").getPath(), new File(other, "bin").getPath()), run.project.getProperty("cp"));
		assertTrue(run.output, run.output.contains("cp=" + run.project.getProperty("cp")));
		assertFalse(run.output, run.output.contains("Resolved classpath")); // progress only when verbose
	}

	@Test
	public void getcpFailsForMissingOrNonJavaProject() throws Exception
	{
		AntRun.write(new File(AntRun.workspace(), "cpPlain"), ".project",
			"<projectDescription><name>cpPlain</name></projectDescription>");
		com.lanrivia.launcher.ide.Workbench.openWorkspace();
		assertEquals("Missing project named: cpNone",
			AntRun.run(AntRun.workspace(), "<getcp javaProject='cpNone'/>").error.getMessage());
		assertEquals("Project is not a Java Project: cpPlain",
			AntRun.run(AntRun.workspace(), "<getcp javaProject='cpPlain'/>").error.getMessage());
	}
}

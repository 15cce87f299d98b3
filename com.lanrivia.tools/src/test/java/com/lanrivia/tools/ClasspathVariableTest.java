package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J3 setclasspathvariable: the location form, the listing and its loglevel, the error (the value form with getcp:
 * GetClasspathTaskTest).
 */
@RunWith(PlatformRunner.class)
public class ClasspathVariableTest
{
	@Test
	public void locationIsTakenFromBaseDirAndWarnedWhenMissing() throws Exception
	{
		File base = Files.createTempDirectory("cpv").toFile();
		AntRun run = AntRun.run(base, "<setclasspathvariable name='CPV_LOC' location='none'/>");
		assertEquals(run.output, new File(base, "none").getPath(), JavaCore.getClasspathVariable("CPV_LOC").toOSString());
		assertTrue(run.output, run.output.contains("Warning: classpath " + new File(base, "none") + " does not exist"));
	}

	@Test
	public void listsVariablesAtLoglevelAndNeedsNameAndValue() throws Exception
	{
		File base = Files.createTempDirectory("cpv").toFile();
		String line = "CPV_LIST = \"" + base.getPath() + "\"";
		AntRun run = AntRun.run(base, "<setclasspathvariable name='CPV_LIST' location='.'/><setclasspathvariable/>");
		assertTrue(run.output, run.output.contains(line));
		run = AntRun.run(base, "<setclasspathvariable loglevel='verbose'/>");
		assertEquals(run.output, null, run.error);
		assertFalse(run.output, run.output.contains(line));
		assertEquals("Both a name and (location or value) must be specified",
			AntRun.run(base, "<setclasspathvariable name='CPV_LIST'/>").error.getMessage());
	}
}

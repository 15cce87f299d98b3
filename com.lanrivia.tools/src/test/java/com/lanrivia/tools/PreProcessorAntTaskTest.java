package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrivia.launcher.ide.Workbench;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J17 preprocessorant, through the launcher's Ant runner.
 */
@RunWith(PlatformRunner.class)
public class PreProcessorAntTaskTest
{
	private static final String VALID = "<property name='eclipsetools.preprocessor.version.valid' value='3.0,3.1,3.2,3.3'/>";
	private static final String P = "$codepro.preprocessor.";
	private static final String A30 = "class A {\n/*" + P + "if version < 3.1 $*/\n\tint a;\n/*" + P
		+ "elseif version >< 3.1:3.2 $\n\tint b;\n" + P + "elseif version >= 3.3 $\n\tint c;\n" + P + "endif $*/\n}\n";
	private static final String A32 = "class A {\n/*" + P + "if version < 3.1 $\n\tint a;\n" + P
		+ "elseif version >< 3.1:3.2 $*/\n\tint b;\n/*" + P + "elseif version >= 3.3 $\n\tint c;\n" + P + "endif $*/\n}\n";

	private static File project(String name, String... namesAndContents) throws Exception
	{
		File dir = AntRun.write(new File(AntRun.workspace(), name), namesAndContents);
		AntRun.write(dir, ".project", "<projectDescription><name>" + name + "</name></projectDescription>");
		Workbench.openWorkspace();
		return dir;
	}

	@Test
	public void convertsAnIfElseifChainToTheTargetVersionAndBack() throws Exception
	{
		File dir = project("ppChain", "src/A.java", A30);
		AntRun run = AntRun.run(dir, VALID + "<preprocessorant dir='src' todir='out' sourceVersion='3.0' targetVersion='3.2'/>");
		assertEquals(run.output, null, run.error);
		assertEquals(A32, Files.readString(new File(dir, "out/A.java").toPath()));
		run = AntRun.run(dir, VALID + "<property name='eclipsetools.preprocessor.version.source' value='3.2'/>"
			+ "<property name='eclipsetools.preprocessor.version.target' value='3.0'/>"
			+ "<preprocessorant todir='back'><fileset dir='out'/></preprocessorant>");
		assertEquals(run.output, null, run.error);
		assertEquals(A30, Files.readString(new File(dir, "back/A.java").toPath()));
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("ppChain").getFile("back/A.java").exists());
	}

	@Test
	public void devBlocksAreLiveInTheSourceOnly() throws Exception
	{
		File dir = project("ppDev", "a.xml", "<a>\n<!--" + P + "if version == dev $-->\n<dev/>\n<!--" + P
			+ "elseif version != dev $\n<release/>\n" + P + "endif $-->\n</a>\n");
		AntRun run = AntRun.run(dir, VALID + "<preprocessorant file='a.xml' todir='out' sourceVersion='3.0' targetVersion='3.1'/>");
		assertEquals(run.output, null, run.error);
		assertEquals("<a>\n<!--" + P + "if version == dev $\n<dev/>\n" + P + "elseif version != dev $-->\n<release/>\n<!--"
			+ P + "endif $-->\n</a>\n", Files.readString(new File(dir, "out/a.xml").toPath()));
	}

	@Test
	public void failsForUnknownVersionAndInvalidExpressions() throws Exception
	{
		File dir = project("ppErr", "a/A.java", "/*" + P + "if version = 3.0 $*/\n" + P + "endif $*/\n", "b/B.java",
			"\n/*" + P + "if version < dev $*/\n" + P + "endif $*/\n");
		String task = VALID + "<preprocessorant todir='out' sourceVersion='3.0' targetVersion=";
		assertEquals("Invalid target version: 4.0.0", AntRun.run(dir, task + "'4.0' dir='a'/>").error.getMessage());
		String message = AntRun.run(dir, task + "'3.1' dir='a'/>").error.getMessage();
		assertTrue(message, message.endsWith("Unknown comparison operator: =: line number 1"));
		message = AntRun.run(dir, task + "'3.1' dir='b'/>").error.getMessage();
		assertTrue(message, message.contains("Invalid comparison (can only use == or != with \"dev\" keyword)"));
	}
}

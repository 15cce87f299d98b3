package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J4 saveworkspace: a snapshot save, then a full save, of a workspace with a new project.
 */
@RunWith(PlatformRunner.class)
public class SaveWorkSpaceTest
{
	@Test
	public void snapshotThenFullSaveWriteTheWorkspaceTree() throws Exception
	{
		AntRun.javaProject("saveNew", "");
		File meta = new File(AntRun.workspace(), ".metadata/.plugins/org.eclipse.core.resources");
		AntRun run = AntRun.run(meta, "<saveworkspace fullsave='false'/>");
		assertTrue(run.output, run.output.contains("This is a Snapshot save"));
		assertTrue(read(meta, ".snap").contains("saveNew"));
		run = AntRun.run(meta, "<saveworkspace/>");
		assertEquals(run.output, null, run.error);
		assertEquals("", read(meta, ".snap"));
		assertTrue(read(new File(meta, ".root"), ".tree").contains("saveNew"));
	}

	/** The files of the folder whose names end with the suffix, as one string. */
	private static String read(File dir, String suffix) throws Exception
	{
		String text = "";
		for (File file : dir.listFiles((d, name) -> name.endsWith(suffix)))
			text += new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		return text;
	}
}

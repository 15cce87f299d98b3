package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrivia.tools.ant.BuildListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J5-J13 and J22: the plain Ant tasks and types (no workspace), through the launcher's Ant runner, on files made here.
 */
@RunWith(PlatformRunner.class)
public class PlainTasksTest
{
	private final File dir;

	public PlainTasksTest() throws Exception
	{
		dir = Files.createTempDirectory("plain").toFile();
	}

	@Test
	public void modifyClassPathAppliesItsOperationsInOrderAndNamesWhatIsMissing() throws Exception
	{
		String types = "<typedef resource='instantiations-ant-types.properties'/>";
		AntRun run = AntRun.run(dir, types + "<modifyClassPath path='/dirA/dirB:/dirB/dirC/acme.jar' outProperty='cp'>"
			+ "<add addto='front' pathToAdd='x.jar'/><remove element='/dirC/'/><add addto='BACK' pathToAdd='/y.jar'/>"
			+ "</modifyClassPath>");
		assertNull(run.output, run.error);
		assertEquals(String.join(File.pathSeparator, new File(dir, "x.jar").getPath(), "/dirA/dirB", "/y.jar"),
			run.project.getProperty("cp"));
		assertEquals("there must be a path specified", AntRun.run(dir, types
			+ "<modifyClassPath outProperty='cp'><remove element='a'/></modifyClassPath>").error.getMessage());
		assertEquals("there must be an output property set", AntRun.run(dir, types
			+ "<modifyClassPath path='a'><remove element='a'/></modifyClassPath>").error.getMessage());
		assertEquals("there must be at least one operation",
			AntRun.run(dir, "<modifyClassPath path='a' outProperty='cp'/>").error.getMessage());
	}

	@Test
	public void copyDirectoriesCopiesRelativeFoldersIntoOneWithIncludesAndExcludes() throws Exception
	{
		AntRun.write(dir, "a/x.txt", "x", "a/old.txt", "o", "a/z.dat", "z", "b/sub/y.txt", "y");
		AntRun run = AntRun.run(dir,
			"<copydirectories dirs='a, ./b/../b/' todir='out' includes='**/*.txt' excludes='**/old*'/>");
		assertNull(run.output, run.error);
		assertTrue(new File(dir, "out/x.txt").isFile() && new File(dir, "out/sub/y.txt").isFile());
		assertEquals(2, new File(dir, "out").list().length);
	}

	@Test
	public void deleteOldestShowsThenKeepsTheNewestFoldersWithTheirLinkedFilesThenTheNewestFiles() throws Exception
	{
		AntRun.write(dir, "r_1/a", "", "r_2/a", "", "r_3/a", "", "r_1.zip", "", "r_2.zip", "", "notes.txt", "");
		String[] ages = { "r_1", "r_1.zip", "r_2", "r_2.zip", "notes.txt", "r_3" };
		for (int i = 0; i < ages.length; i++)
			new File(dir, ages[i]).setLastModified(1000000000000L + i * 60000);
		String task = "<deleteoldest dir='" + dir + "' ";
		AntRun run = AntRun.run(dir, task + "elementstosave='2' show='yes'/>");
		assertTrue(run.output, run.output.contains("Directory " + new File(dir, "r_1") + " should be deleated"));
		assertEquals(6, dir.list().length);
		assertNull(AntRun.run(dir, task + "elementstosave='2' linked='true'/>").error);
		assertFalse(new File(dir, "r_1").exists() || new File(dir, "r_1.zip").exists());
		assertNull(AntRun.run(dir, task + "elementstosave='1' elementType='file'/>").error);
		assertEquals("[notes.txt, r_2, r_3]", new TreeSet<>(List.of(dir.list())).toString());
	}

	@Test
	public void removeNonTaggedDirectoryDeletesTheSubFoldersWithoutTheTagButUnderscoreOnes() throws Exception
	{
		AntRun.write(dir, "a/ok.tag", "", "b/sub/ok.tag", "", "_c/x", "", "f.txt", "");
		AntRun run = AntRun.run(dir, "<removenontaggeddirectory dir='" + dir + "' tagfile='ok.tag'/>");
		assertNull(run.output, run.error);
		assertEquals("[_c, a, f.txt]", new TreeSet<>(List.of(dir.list())).toString());
	}

	@Test
	public void echoListPrintsAPropertyOrAListSortedOrNotWithItsSeparatorAtItsLogLevel() throws Exception
	{
		AntRun run = AntRun.run(dir, "<property name='p' value='c;a;b'/><echolist name='p' sorted='true' seperator=';'/>"
			+ "<echolist list='z,y'/><echolist list='q1,q2' loglevel='verbose'/>");
		assertNull(run.output, run.error);
		String out = run.output.replaceAll(" *\\[echolist\\] ", "");
		assertTrue(out, out.contains("List of property p\na\nb\nc\n\nListing of (z,y)\nz\ny\n\nListing of (q1,q2)\n\n"));
	}

	@Test
	public void scanJarFailsWhenAClassHoldsTheStringEvenAtItsEndAndPassesWhenNot() throws Exception
	{
		jar(new File(dir, "clean.jar"), "a/B.class", "nothing here", "notes.txt", "SECRET");
		jar(new File(dir, "found.jar"), "a/B.class", "nothing here", "a/A.class", "\1\2SECRET",
			"b/Tail.class", "\1\2SECRET_TAIL_VALUE");
		AntRun run = AntRun.run(dir, "<scanjarant find='SECRET' jarFile='clean.jar'/>");
		assertNull(run.output, run.error);
		run = AntRun.run(dir, "<scanjarant find='SECRET' jarFile='found.jar'/>");
		assertEquals("Found 2 files in " + new File(dir, "found.jar") + " containing \"SECRET\"", run.error.getMessage());
		assertTrue(run.output, run.output.contains("a/A.class"));
		assertTrue(run.output, run.output.contains("\tSECRET_TAIL_VALUE\n"));
	}

	@Test
	public void variableSetsOverAPropertyAndCopiesOnlySetOnes() throws Exception
	{
		AntRun run = AntRun.run(dir, "<property name='v' value='1'/><variable name='v' value='2' operation='set'/>"
			+ "<variable name='w' from='v'/><variable name='u' from='none'/>");
		assertNull(run.output, run.error);
		assertEquals("2", run.project.getProperty("v"));
		assertEquals("2", run.project.getProperty("w"));
		assertNull(run.project.getProperty("u"));
	}

	@Test
	public void variableMathComputesTheFourOperationsWithZeroForBadNumbersAndDivisors() throws Exception
	{
		String[] cases = { "7 + 2 9", "7 - 2 5", "7 * 2 14", "7 / 2 3", "7 / 0 0", "x + 2 2" };
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < cases.length; i++)
		{
			String[] c = cases[i].split(" ");
			body.append("<variablemath name='r" + i + "' arg1='" + c[0] + "' operation='" + c[1] + "' arg2='" + c[2]
				+ "'/>");
		}
		AntRun run = AntRun.run(dir, body.toString());
		assertNull(run.output, run.error);
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i], cases[i].split(" ")[3], run.project.getProperty("r" + i));
		assertTrue(run.output, run.output.contains("arg1 is an invalid number setting it to 0(zero)"));
		assertEquals("operation must be +, -, *, or /",
			AntRun.run(dir, "<variablemath name='r' arg1='1' operation='%' arg2='2'/>").error.getMessage());
	}

	@Test
	public void explodeJarsUnpacksTheBundleClassPathJarsIntoTheOutputFolderAndRewritesTheManifest() throws Exception
	{
		File plugin = AntRun.write(new File(dir, "p1"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"
			+ "Bundle-SymbolicName: p1\nBundle-ClassPath: .,\n lib/a.jar,\n data/,\n lib/b\n .jar\n\nName: x/\n\n",
			"build.properties", "output.. = classes/\n");
		jar(new File(plugin, "lib/a.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "x/A.class", "A");
		jar(new File(plugin, "lib/b.jar"), "y/b.txt", "b");
		File other = AntRun.write(new File(dir, "p2"), "META-INF/MANIFEST.MF", "Bundle-ClassPath: .,lib/c.jar\n");
		jar(new File(other, "lib/c.jar"), "c.txt", "c");
		File xml = AntRun.write(new File(dir, "p3"), "plugin.xml", "<plugin/>");
		AntRun run = AntRun.run(dir, "<explodejars pluginRootDirectory='" + plugin + "'/>"
			+ "<explodejars pluginRootDirectory='" + other + "'/><explodejars pluginRootDirectory='" + xml + "'/>");
		assertNull(run.output, run.error);
		assertEquals("A", Files.readString(new File(plugin, "classes/x/A.class").toPath()));
		assertEquals("b", Files.readString(new File(plugin, "classes/y/b.txt").toPath()));
		assertFalse(new File(plugin, "classes/META-INF").exists());
		assertEquals("Manifest-Version: 1.0\nBundle-SymbolicName: p1\nBundle-ClassPath:  .,\n data/\n\nName: x/\n\n",
			Files.readString(new File(plugin, "META-INF/MANIFEST.MF").toPath()));
		assertTrue(new File(other, "bin/c.txt").isFile());
		assertEquals("", Files.readString(new File(other, "META-INF/MANIFEST.MF").toPath()));
		assertFalse(new File(xml, "META-INF").exists());
	}

	@Test
	public void buildListenerPrintsTheEventsAtOrBelowItsLevel() throws Exception
	{
		AntRun.write(dir, "build.xml", "<project default='main'><target name='main'>"
			+ "<echo level='warning'>careful</echo><echo level='info'>hello</echo></target></project>");
		Project project = new Project();
		project.addBuildListener(new BuildListener(Project.MSG_VERBOSE));
		project.addBuildListener(new BuildListener(Project.MSG_WARN));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			project.fireBuildStarted();
			project.init();
			ProjectHelper.configureProject(project, new File(dir, "build.xml"));
			project.executeTarget("main");
			project.fireBuildFinished(null);
		}
		finally
		{
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.startsWith("testLogger: BuildStart: \n")
			&& printed.contains("testLogger: targetStart: \n") && printed.contains("testLogger: TaskStarted: \n")
			&& printed.endsWith("testLogger: BuildFinished: \n"));
		assertEquals(printed, 2, printed.split("testLogger: MessageLogged: Warn: careful\n", -1).length - 1);
		assertEquals(printed, 1, printed.split("testLogger: MessageLogged: Info: hello\n", -1).length - 1);
	}

	/** Writes a zip file holding the entries (name, content, name, content, ...). */
	private static void jar(File file, String... namesAndContents) throws Exception
	{
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes());
			}
		}
	}
}

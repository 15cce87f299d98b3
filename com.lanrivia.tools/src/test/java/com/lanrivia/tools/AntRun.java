package com.lanrivia.tools;

import com.lanrivia.launcher.ide.Workbench;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * A build file run by the launcher's Ant runner inside the platform, and what it left: the project's
 * properties, its output, the exception that ended it.
 */
public class AntRun
{
	public Project project;
	public String output;
	public BuildException error;

	/** Runs the target "main" holding body, after the plug-in's taskdef, with the given base directory. */
	public static AntRun run(File baseDir, String body) throws Exception
	{
		File buildFile = File.createTempFile("build", ".xml");
		Files.writeString(buildFile.toPath(), "<project default='main' basedir='" + baseDir.getAbsolutePath()
			+ "'><taskdef resource='instantiations-ant-tools.properties'/><target name='main'>" + body
			+ "</target></project>");
		System.clearProperty("basedir"); // surefire's: Ant would take it for the base directory of every project
		AntRun run = new AntRun();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			run.project = Workbench.ant(buildFile, Map.of(), List.of(), new PrintStream(out, true));
		}
		catch (BuildException e)
		{
			run.error = e;
		}
		run.output = out.toString();
		return run;
	}

	/** Answers the workspace folder. */
	public static File workspace()
	{
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
	}

	/** Writes the files (name, content, name, content, ...) into the folder, and answers it. */
	public static File write(File dir, String... namesAndContents) throws Exception
	{
		for (int i = 0; i < namesAndContents.length; i += 2)
		{
			File file = new File(dir, namesAndContents[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), namesAndContents[i + 1]);
		}
		return dir;
	}

	/** Writes a Java project with the given .classpath entries into the workspace folder and opens the workspace. */
	public static File javaProject(String name, String classpathEntries) throws Exception
	{
		File dir = write(new File(workspace(), name), ".project",
			"<projectDescription><name>" + name + "</name><natures><nature>org.eclipse.jdt.core.javanature</nature>"
				+ "</natures></projectDescription>", ".classpath",
			"<classpath>" + classpathEntries + "<classpathentry kind='output' path='bin'/></classpath>");
		Workbench.openWorkspace();
		return dir;
	}
}

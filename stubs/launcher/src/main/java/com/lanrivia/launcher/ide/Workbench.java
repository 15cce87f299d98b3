/*
 * Stand-in for the Eclipse IDE's workbench and its Ant runner (org.eclipse.ant.core.AntRunner), which cannot be had
 * here: runs inside the real platform, opens the workspace with the projects that its folder holds, and runs an Ant
 * build file with the plug-in's classes visible to Ant and the "eclipse.progress.monitor" reference that
 * Eclipse's Ant runner gives.
 */
package com.lanrivia.launcher.ide;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.util.ClasspathUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The IDE's part: workspace, Ant runner.
 */
public class Workbench {
	private static final String PROGRESS_MONITOR = "eclipse.progress.monitor";

	/** Runs the launcher's command line (see Launcher); answers the exit code. */
	public static int run(String[] args) throws Exception {
		openWorkspace();
		File buildFile = new File("build.xml");
		Map<String, String> properties = new HashMap<>();
		List<String> listeners = new ArrayList<>();
		List<String> rest = new ArrayList<>();
		boolean action = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-data"))
				i++;
			else if (args[i].equals("-buildfile"))
				buildFile = new File(args[++i]);
			else if (args[i].equals("-listener"))
				listeners.add(args[++i]);
			else if (args[i].equals("-action"))
				action = true;
			else if (args[i].startsWith("-D") && args[i].contains("="))
				properties.put(args[i].substring(2, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			else
				rest.add(args[i]);
		}
		if (action)
			return Actions.run(rest.toArray(new String[0]));
		try {
			ant(buildFile, properties, listeners, System.out, rest.toArray(new String[0]));
			return 0;
		} catch (BuildException e) {
			return 1;
		}
	}

	/** Adds to the workspace each project whose folder (with its .project file) stands in the workspace folder. */
	public static void openWorkspace() throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File[] dirs = workspace.getRoot().getLocation().toFile().listFiles();
		for (File dir : dirs) {
			if (!new File(dir, ".project").isFile())
				continue;
			IProjectDescription description = workspace
					.loadProjectDescription(new Path(dir.getAbsolutePath()).append(".project"));
			IProject project = workspace.getRoot().getProject(description.getName());
			if (!project.exists()) {
				if (dir.getName().equals(description.getName()))
					description.setLocation(null);
				project.create(description, null);
			}
			project.open(null);
		}
	}

	/** The Ant project of a build: the plug-in's classes are its core loader, in every sub-build too. */
	public static class PluginProject extends Project {
		public PluginProject() { // Project.createSubProject makes the sub-builds' projects with this constructor
			setCoreLoader(Platform.getBundle("com.lanrivia.tools").adapt(BundleWiring.class).getClassLoader());
		}
	}

	/**
	 * Runs the targets (none: the default target) of an Ant build file inside the platform, logging to out and to
	 * the build listeners of the given classes; answers the Ant project, or throws the BuildException that ended
	 * the build.
	 */
	public static Project ant(File buildFile, Map<String, String> properties, List<String> listeners, PrintStream out,
			String... targets) {
		Project project = new PluginProject();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		RuntimeException error = null;
		try {
			for (String listener : listeners)
				project.addBuildListener(ClasspathUtils.newInstance(listener, project.getCoreLoader(), BuildListener.class));
			project.fireBuildStarted();
			project.init();
			properties.forEach(project::setUserProperty);
			project.setUserProperty("ant.file", buildFile.getAbsolutePath());
			project.addReference(PROGRESS_MONITOR, new NullProgressMonitor());
			ProjectHelper.configureProject(project, buildFile);
			Vector<String> names = new Vector<>(List.of(targets));
			if (names.isEmpty())
				names.add(project.getDefaultTarget());
			project.executeTargets(names);
		} catch (RuntimeException e) {
			error = e;
			throw e;
		} finally {
			project.fireBuildFinished(error);
		}
		return project;
	}
}

package com.lanrivia.tools;

import com.lanrivia.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside the platform: boots it once per JVM, as the launcher does, with the test classes as a
 * fragment of com.lanrivia.tools, and runs the class as loaded from the plug-in.
 */
public class PlatformRunner extends Runner
{
	private static BundleContext context;

	private final Runner runner;

	public PlatformRunner(Class testClass) throws Exception
	{
		if (context == null)
			context = Launcher.boot(new File(System.getProperty("lanrivia.install")),
				Files.createTempDirectory("workspace").toFile(),
				new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				new File(System.getProperty("lanrivia.bundle")), new File(System.getProperty("lanrivia.fragment")));
		runner = new BlockJUnit4ClassRunner(Launcher.bundle(context, ToolsPlugin.ID).loadClass(testClass.getName()));
	}

	public Description getDescription()
	{
		return runner.getDescription();
	}

	public void run(RunNotifier notifier)
	{
		runner.run(notifier);
	}
}

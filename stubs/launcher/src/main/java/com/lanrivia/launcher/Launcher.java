/*
 * Stand-in for the Eclipse IDE's launcher (the "eclipse" executable and its startup code). The IDE itself cannot
 * be had here; this boots the real Eclipse platform (Equinox with the bundles of the install folder's plugins/),
 * opens the workspace it is given and hands over to the Workbench class of this bundle, which runs an Ant build
 * file or a context-menu action of plugin.xml inside the platform.
 *
 * java -jar launcher.jar -data WORKSPACE [-buildfile build.xml] [-listener CLASS ...] [-Dname=value ...] [target ...]
 * java -jar launcher.jar -data WORKSPACE -action PROJECT [PROJECT ...]
 */
package com.lanrivia.launcher;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Boots the platform and runs the Workbench stand-in in it.
 */
public class Launcher {
	/** The bundles that the platform starts at start level 2, as the IDE's config.ini does. */
	private static final Set<String> EARLY = Set.of("org.apache.felix.scr", "org.eclipse.equinox.common");

	public static void main(String[] args) throws Exception {
		File workspace = new File(".");
		for (int i = 0; i < args.length - 1; i++)
			if (args[i].equals("-data"))
				workspace = new File(args[i + 1]);
		File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		BundleContext context = boot(jar.getParentFile(), workspace, jar);
		int rc;
		try {
			rc = (Integer) bundle(context, "com.lanrivia.launcher").loadClass("com.lanrivia.launcher.ide.Workbench")
					.getMethod("run", String[].class).invoke(null, (Object) args);
		} finally {
			EclipseStarter.shutdown();
		}
		System.exit(rc);
	}

	/**
	 * Starts the platform on the bundles of install/plugins and the given bundles (jars or folders), with the
	 * workspace directory as the instance area; Ant, and JUnit when present, come from this class path.
	 */
	public static BundleContext boot(File install, File workspace, File... bundles) throws Exception {
		Map<String, File> files = new HashMap<>();
		for (File file : new File(install, "plugins").listFiles())
			files.put(symbolicName(file), file);
		for (File file : bundles) // these replace the install's bundles of the same name
			files.put(symbolicName(file), file);
		files.remove(null);
		List<String> entries = new ArrayList<>();
		for (Map.Entry<String, File> bundle : files.entrySet()) {
			String name = bundle.getKey();
			entries.add("reference:" + bundle.getValue().getAbsoluteFile().toURI()
					+ (EARLY.contains(name) ? "@2:start" : name.equals("org.eclipse.core.runtime") ? "@start" : ""));
		}
		Map<String, String> props = new HashMap<>();
		props.put("osgi.install.area", install.getAbsoluteFile().toURI().toString());
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		Path config = Files.createTempDirectory("eclipse-config");
		props.put("osgi.configuration.area", config.toUri().toString());
		props.put("osgi.clean", "true");
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.bundles", String.join(",", entries));
		props.put("org.osgi.framework.system.packages.extra",
				packagesOf("org/apache/tools/ant/Project.class", "org/junit/Test.class", "org/hamcrest/Matcher.class"));
		EclipseStarter.setInitialProperties(props);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { // the configuration goes once the platform is shut down
			try {
				EclipseStarter.shutdown();
				try (Stream<Path> paths = Files.walk(config)) {
					paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		bundle(context, "com.lanrivia.tools").start();
		return context;
	}

	/** Answers the bundle of that symbolic name. */
	public static Bundle bundle(BundleContext context, String name) {
		for (Bundle bundle : context.getBundles())
			if (name.equals(bundle.getSymbolicName()))
				return bundle;
		throw new IllegalStateException("bundle not installed: " + name);
	}

	/** The Bundle-SymbolicName of a jar or folder, or null when it is no bundle. */
	private static String symbolicName(File file) throws Exception {
		java.util.jar.Manifest manifest;
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF");
			if (!mf.isFile())
				return null;
			try (var in = new java.io.FileInputStream(mf)) {
				manifest = new java.util.jar.Manifest(in);
			}
		} else {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		return name == null ? null : name.split(";")[0].trim();
	}

	/** The packages of the jars on this class path that hold the given resources, for the system bundle to export. */
	private static String packagesOf(String... resources) throws Exception {
		Set<String> packages = new TreeSet<>();
		for (String resource : resources) {
			URL url = Launcher.class.getClassLoader().getResource(resource);
			if (url == null)
				continue;
			String path = url.getPath();
			try (JarFile jar = new JarFile(new File(new URL(path.substring(0, path.indexOf("!/"))).toURI()))) {
				for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.endsWith(".class") && name.indexOf('/') > 0)
						packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
				}
			}
		}
		packages.removeIf(p -> p.startsWith("META-INF"));
		return String.join(",", packages);
	}
}

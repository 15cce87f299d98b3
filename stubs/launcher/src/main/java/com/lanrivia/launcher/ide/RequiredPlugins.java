/*
 * Stand-in for PDE's required plug-ins container (org.eclipse.pde.core.requiredPlugins, from the Eclipse IDE's PDE,
 * which cannot be had here), registered by this bundle's plugin.xml: resolves the container of a plug-in project to
 * the plug-ins that its META-INF/MANIFEST.MF requires (Require-Bundle), found in the plugins folder under the
 * ECLIPSE_HOME classpath variable: the jar plug-in <id>_<version>.jar, or the jars of the folder plug-in
 * <id>_<version> (the folder itself when it holds none); the newest version when there are several.
 */
package com.lanrivia.launcher.ide;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Version;

/**
 * Sets the container of a project; its entries are found anew each time they are asked for.
 */
public class RequiredPlugins extends ClasspathContainerInitializer {
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
		IFile manifest = project.getProject().getFile("META-INF/MANIFEST.MF");
		IClasspathContainer container = new IClasspathContainer() {
			public IClasspathEntry[] getClasspathEntries() {
				List<IClasspathEntry> entries = new ArrayList<>();
				IPath home = JavaCore.getClasspathVariable("ECLIPSE_HOME");
				File[] files = home == null ? null : home.append("plugins").toFile().listFiles();
				for (String id : required(manifest)) {
					File plugin = null;
					Version newest = null;
					for (File file : files == null ? new File[0] : files) {
						Version version = version(file, id);
						if (version != null && (newest == null || version.compareTo(newest) > 0)) {
							plugin = file;
							newest = version;
						}
					}
					File[] jars = plugin == null || plugin.isFile() ? null
							: plugin.listFiles((dir, name) -> name.endsWith(".jar"));
					if (jars != null && jars.length > 0) {
						Arrays.sort(jars);
						for (File jar : jars)
							entries.add(JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null, null));
					} else if (plugin != null)
						entries.add(JavaCore.newLibraryEntry(new Path(plugin.getAbsolutePath()), null, null));
				}
				return entries.toArray(new IClasspathEntry[0]);
			}

			public String getDescription() {
				return "Plug-in Dependencies";
			}

			public int getKind() {
				return K_APPLICATION;
			}

			public IPath getPath() {
				return containerPath;
			}
		};
		JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
				new IClasspathContainer[] { container }, null);
	}

	/** The ids of the Require-Bundle header of the manifest, none when it cannot be read. */
	static List<String> required(IFile manifest) {
		List<String> ids = new ArrayList<>();
		try (InputStream in = manifest.getContents()) {
			String header = new Manifest(in).getMainAttributes().getValue("Require-Bundle");
			for (String clause : header == null ? new String[0] : header.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
				ids.add(clause.split(";")[0].trim());
		} catch (Exception e) {
			// no manifest: no plug-ins
		}
		return ids;
	}

	/** The version of the plug-in jar or folder <id>_<version>[.jar], or null when it is not that plug-in. */
	static Version version(File file, String id) {
		String name = file.getName();
		if (file.isFile() && name.endsWith(".jar"))
			name = name.substring(0, name.length() - 4);
		else if (file.isFile())
			return null;
		try {
			return name.startsWith(id + "_") ? Version.parseVersion(name.substring(id.length() + 1)) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

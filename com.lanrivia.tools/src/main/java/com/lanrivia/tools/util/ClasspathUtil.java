package com.lanrivia.tools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jdt.core.JavaCore;

/**
 * Utility methods for classpath variable paths into the "plugins" directory
 * of an Eclipse installation.
 */
public class ClasspathUtil
{
	/**
	 * Answers the location of a classpath variable path.
	 * 
	 * @param path a path whose first segment is a classpath variable
	 * @return the resolved path, null for a null path or an undefined variable
	 */
	public static IPath resolvePath(IPath path)
	{
		if (path == null || path.segmentCount() == 0)
			return null;
		IPath varPath = JavaCore.getClasspathVariable(path.segment(0));
		return varPath == null ? null : varPath.append(path.removeFirstSegments(1));
	}

	/**
	 * Finds another version of the plug-in that the path refers to in the
	 * same plugins directory, holding the rest of the path.
	 * 
	 * @param path a classpath variable path such as ECLIPSE_HOME/plugins/org.eclipse.ui_3.0.0/ui.jar
	 * @param resolvedPath the resolved path
	 * @return the variable path into such a plug-in (the newest version), null if none
	 */
	public static IPath findSimilarPluginPath(IPath path, IPath resolvedPath)
	{
		int index = PathUtil.pluginSegment(path);
		if (index < 0)
			return null;
		IPath pluginsDir = resolvedPath.removeLastSegments(path.segmentCount() - index);
		IPath rest = path.removeFirstSegments(index + 1);
		List names = findPlugins(pluginsDir, PathUtil.pluginId(path.segment(index)));
		names.remove(path.segment(index));
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.get(i);
			if (pluginsDir.append(name).append(rest).toFile().exists())
				return path.uptoSegment(index).append(name).append(rest);
		}
		return null;
	}

	/**
	 * @return true if the path refers to a jar plug-in, such as
	 * ECLIPSE_HOME/plugins/org.eclipse.ui_3.1.0.jar
	 */
	public static boolean isJarPlugin(IPath path)
	{
		return PathUtil.pluginSegment(path) == path.segmentCount() - 1
			&& "jar".equalsIgnoreCase(path.getFileExtension()); //$NON-NLS-1$
	}

	/**
	 * @return the ids of the source plug-ins to search for source paths:
	 * those of the Eclipse SDK and those for the running os and windowing system
	 */
	public static IPath[] getSrcPathPrefixes()
	{
		String osWs = Platform.getOS() + "." + Platform.getWS(); //$NON-NLS-1$
		String[] ids = { "org.eclipse.platform.source", "org.eclipse.jdt.source", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.pde.source", "org.eclipse.rcp.source", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.platform." + osWs + ".source", "org.eclipse.rcp." + osWs + ".source" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		IPath[] prefixes = new IPath[ids.length];
		for (int i = 0; i < ids.length; i++)
			prefixes[i] = new Path(ids[i]);
		return prefixes;
	}

	/**
	 * Answers the existing source paths of a plug-in binary path, found in the
	 * source plug-ins of the same plugins directory: for
	 * ECLIPSE_HOME/plugins/org.eclipse.ui_3.0.0/ui.jar these are
	 * ECLIPSE_HOME/plugins/&lt;source id&gt;_&lt;version&gt;/src/org.eclipse.ui_3.0.0/uisrc.zip,
	 * and src/&lt;plug-in&gt;/src.zip for a jar plug-in.
	 * 
	 * @param binPath the classpath variable path of the binaries
	 * @param srcPathPrefixes the source plug-in ids
	 * @return the source paths, an empty array if none
	 */
	public static IPath[] getExpectedSrcPaths(IPath binPath, IPath[] srcPathPrefixes)
	{
		List result = new ArrayList();
		int index = PathUtil.pluginSegment(binPath);
		IPath pluginsDir = index < 0 ? null : resolvePath(binPath.uptoSegment(index));
		if (pluginsDir == null)
			return new IPath[0];
		String plugin = binPath.segment(index);
		IPath srcPath = binPath.removeFirstSegments(index + 1);
		if (srcPath.isEmpty())
			srcPath = new Path(plugin.endsWith(".jar") ? plugin.substring(0, plugin.length() - 4) : plugin).append("src.zip"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			srcPath = new Path(plugin).append(srcPath.removeLastSegments(1)).append(srcPath.removeFileExtension().lastSegment() + "src.zip"); //$NON-NLS-1$
		for (int i = 0; i < srcPathPrefixes.length; i++)
		{
			List names = findPlugins(pluginsDir, srcPathPrefixes[i].toString());
			for (int j = 0; j < names.size(); j++)
			{
				IPath path = new Path((String) names.get(j)).append("src").append(srcPath); //$NON-NLS-1$
				if (pluginsDir.append(path).toFile().exists())
					result.add(binPath.uptoSegment(index).append(path));
			}
		}
		return (IPath[]) result.toArray(new IPath[result.size()]);
	}

	/**
	 * @return the names of the plug-ins with the given id in the directory,
	 * last name first
	 */
	private static List findPlugins(IPath pluginsDir, String id)
	{
		List names = new ArrayList();
		String[] files = pluginsDir.toFile().list();
		for (int i = 0; files != null && i < files.length; i++)
			if (id.equals(PathUtil.pluginId(files[i])))
				names.add(files[i]);
		Collections.sort(names, new Comparator()
		{
			private final Comparator versions = new VersionComparator();

			// the newest version first
			public int compare(Object name1, Object name2)
			{
				return versions.compare(version((String) name2), version((String) name1));
			}
		});
		return names;
	}

	/** Answers the version of a plug-in directory or jar name. */
	private static PluginVersionIdentifier version(String name)
	{
		if (name.endsWith(".jar")) //$NON-NLS-1$
			name = name.substring(0, name.length() - 4);
		return new PluginVersionIdentifier(name.substring(PathUtil.pluginId(name).length() + 1));
	}
}

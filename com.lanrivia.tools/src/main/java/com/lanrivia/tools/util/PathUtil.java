package com.lanrivia.tools.util;

import org.eclipse.core.runtime.IPath;

/**
 * Utility methods for paths into a "plugins" directory, whose plug-in
 * directories and jars are named &lt;id&gt;_&lt;version&gt;[.jar].
 */
public class PathUtil
{
	private static final String PLUGINS_DIR_NAME = "plugins"; //$NON-NLS-1$

	/**
	 * Answers the plug-in path with the version of its plug-in segment
	 * wildcarded as spelled in the classpath maps: form 0 is the path itself,
	 * 1 keeps major.minor (org.eclipse.ui_3.0.*), 2 keeps major
	 * (org.eclipse.ui_3.*) and 3 keeps none (org.eclipse.ui_*); a jar plug-in
	 * keeps its extension (org.eclipse.ui_3.*.jar).
	 * 
	 * @param wildcard the form, 0 to 3
	 * @param path a path such as plugins/org.eclipse.ui_3.0.1/ui.jar
	 * @return the wildcard form, or the path itself if it is not a plug-in path
	 */
	public static IPath withPluginWildcard(int wildcard, IPath path)
	{
		int index = pluginSegment(path);
		if (wildcard == 0 || index < 0)
			return path;
		String name = path.segment(index);
		boolean jar = name.endsWith(".jar"); //$NON-NLS-1$
		if (jar)
			name = name.substring(0, name.length() - 4);
		int start = versionStart(name) + 1;
		StringBuffer buf = new StringBuffer(name.substring(0, start));
		String[] parts = name.substring(start).split("\\."); //$NON-NLS-1$
		for (int i = 0; i < 3 - wildcard && i < parts.length; i++)
			buf.append(parts[i]).append('.');
		buf.append(jar ? "*.jar" : "*"); //$NON-NLS-1$ //$NON-NLS-2$
		return path.uptoSegment(index).append(buf.toString()).append(path.removeFirstSegments(index + 1));
	}

	/**
	 * @return the index of the versioned plug-in segment that follows a
	 * "plugins" segment, -1 if none
	 */
	static int pluginSegment(IPath path)
	{
		for (int i = 1; i < path.segmentCount(); i++)
			if (path.segment(i - 1).equals(PLUGINS_DIR_NAME) && versionStart(path.segment(i)) > 0)
				return i;
		return -1;
	}

	/**
	 * @return the id of a plug-in directory or jar name, null if it has no version
	 */
	static String pluginId(String name)
	{
		int pos = versionStart(name);
		return pos > 0 ? name.substring(0, pos) : null;
	}

	/** Answers the index of the '_' that starts the version, -1 if none. */
	private static int versionStart(String name)
	{
		for (int pos = name.indexOf('_'); pos >= 0; pos = name.indexOf('_', pos + 1))
			if (name.substring(pos + 1).matches("\\d+(\\..*)?")) //$NON-NLS-1$
				return pos;
		return -1;
	}
}

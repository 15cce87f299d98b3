package com.lanrivia.tools.util;

import java.util.Comparator;

import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
 * Orders PluginVersionIdentifiers from the oldest to the newest version.
 */
public class VersionComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		PluginVersionIdentifier v1 = (PluginVersionIdentifier) o1;
		PluginVersionIdentifier v2 = (PluginVersionIdentifier) o2;
		if (v1.equals(v2))
			return 0;
		return v1.isGreaterThan(v2) ? 1 : -1;
	}
}

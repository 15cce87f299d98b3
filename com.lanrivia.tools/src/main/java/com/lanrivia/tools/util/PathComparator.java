package com.lanrivia.tools.util;

import java.util.Comparator;

/**
 * Orders IPaths alphabetically by their string form.
 */
public class PathComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		return o1.toString().compareTo(o2.toString());
	}
}

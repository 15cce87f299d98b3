package com.lanrivia.tools.ant;

import org.apache.tools.ant.types.Path;

/**
 * An operation that ClassPathModifier applies to a class path.
 */
public interface IClassPathOperation
{
	/**
	 * @param ref the class path to operate on
	 * @return the resulting class path
	 */
	public Path doOperation(Path ref);
}

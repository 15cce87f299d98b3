package com.lanrivia.tools.ant;

import java.io.File;

/**
 * Logging of operation messages through an Ant task, at the given Ant level
 * (Project.MSG_*) or the default level.
 */
public interface IAntLogging
{
	public void logOperation(String msg, int level);

	public void logOperation(String msg);

	public void logOperation(File file, int level);

	public void logOperation(File file);
}

package com.lanrivia.tools;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * logs errors and information of the Tools plugin and creates its status objects
 */
public class ToolsLog
{
	public static IStatus createStatus (int severity, int code, String message, Throwable exception)
	{
		return new Status (severity, ToolsPlugin.ID, code, message, exception);
	}

	public static void logError (Throwable exception)
	{
		logError (exception.toString (), exception);
	}

	public static void logError (String message, Throwable exception)
	{
		ToolsLogger.log (message, exception);
	}

	public static void logInfo (String message)
	{
		ToolsLogger.log (message);
	}
}

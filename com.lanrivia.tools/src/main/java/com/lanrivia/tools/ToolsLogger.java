package com.lanrivia.tools;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * writes messages to the plugin's log, or to standard error while the plugin is not running
 */
public class ToolsLogger
{
	private static ILog log;

	public static void setLog (ILog newLog)
	{
		log = newLog;
	}

	public static void log (String message)
	{
		log (log, new Status (IStatus.INFO, ToolsPlugin.ID, IStatus.OK, message, null));
	}

	public static void log (String message, Throwable exception)
	{
		log (log, new Status (IStatus.ERROR, ToolsPlugin.ID, IStatus.OK, message, exception));
	}

	/**
	 * creates an error status with the given message and exception, holding the detail as its child
	 */
	public static IStatus createLogStatus (String message, Throwable exception, String detail)
	{
		MultiStatus status = new MultiStatus (ToolsPlugin.ID, IStatus.OK, message, exception);
		status.add (new Status (IStatus.ERROR, ToolsPlugin.ID, IStatus.OK, detail, null));
		return status;
	}

	static void log (ILog target, IStatus status)
	{
		if (target != null)
		{
			target.log (status);
			return;
		}
		System.err.println (status.getMessage ());
		if (status.getException () != null)
		{
			status.getException ().printStackTrace ();
		}
	}
}

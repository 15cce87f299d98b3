package com.lanrivia.tools;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * writes trace messages for the debug options in {@link ToolsDebugOptions} when the plugin is debugging
 */
public class ToolsTracer
{
	private static ILog log;
	private static boolean debugging = false;

	public static void setLog (ILog newLog)
	{
		log = newLog;
	}

	public static void setDebugging (boolean newDebugging)
	{
		debugging = newDebugging;
	}

	public static boolean isDebugging ()
	{
		return debugging;
	}

	/**
	 * @return true if debugging is on and the debug option is set to "true"
	 */
	public static boolean isTracing (String option)
	{
		return debugging && "true".equalsIgnoreCase (Platform.getDebugOption (option));
	}

	public static void trace (String option, String message)
	{
		trace (option, message, ToolsPlugin.ID);
	}

	/**
	 * traces the message if the option is traced, or with a null option whenever debugging is on
	 */
	public static void trace (String option, String message, String pluginId)
	{
		if (option == null ? debugging : isTracing (option))
		{
			ToolsLogger.log (log, new Status (IStatus.INFO, pluginId, IStatus.OK,
				option == null ? message : option + ": " + message, null));
		}
	}
}

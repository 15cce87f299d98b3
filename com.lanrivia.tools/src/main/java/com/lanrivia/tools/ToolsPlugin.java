package com.lanrivia.tools;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * the base plugin class for the Tools plugin
 */
public class ToolsPlugin extends Plugin
{
	public static final String ID = "com.lanrivia.tools";

	/** The shared instance */
	private static ToolsPlugin plugin;
	
	/**
	 * no op constructor
	 */
	public ToolsPlugin ()
	{
		super ();
	}

	/**
	 * accesses the default plugin
	 *
	 * @return the default plugin
	 */
	public static ToolsPlugin getDefault ()
	{
		return plugin;
	}

	@Override
	public void start (BundleContext context) throws Exception
	{
		super.start (context);
		// getDefault returns null until start reaches this point.
		plugin = this;
	
		// Logger and tracer get the log before the first trace call, so "started" has somewhere to
		// go.
		ToolsLogger.setLog(getLog());
		ToolsTracer.setLog(getLog());
		ToolsTracer.setDebugging(isDebugging());
		ToolsTracer.trace(null, "started", ID);				

		BundleManager.getInstance ().setBundleContext (context);
		
	}

	@Override
	public void stop (BundleContext context) throws Exception
	{
		super.stop (context);

		// BundleManager drops the context of the stopped bundle.
		BundleManager.getInstance ().setBundleContext (null);

		ToolsTracer.trace(null, "stopped", ID);
	}
}

package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * J24 ToolsPlugin start/stop: the plug-in's log, tracing by the debug options, BundleManager's bundle context.
 */
@RunWith(PlatformRunner.class)
public class ToolsPluginTest
{
	private final List<IStatus> logged = new ArrayList<>();
	private final ILogListener listener = (status, plugin) -> logged.add(status);

	@Test
	public void failedTaskIsLoggedToPluginLog() throws Exception
	{
		ToolsPlugin.getDefault().getLog().addLogListener(listener);
		AntRun run = AntRun.run(AntRun.workspace(), "<setclasspathvariable value='x'/>");
		ToolsPlugin.getDefault().getLog().removeLogListener(listener);
		assertEquals(1, logged.size());
		assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		assertEquals(ToolsPlugin.ID, logged.get(0).getPlugin());
		assertSame(run.error, logged.get(0).getException());
	}

	@Test
	public void restartTracesByDebugOptionsAndSetsBundleContext() throws Exception
	{
		Bundle bundle = FrameworkUtil.getBundle(ToolsPlugin.class);
		BundleContext context = bundle.getBundleContext();
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		options.setDebugEnabled(true);
		options.setOption(ToolsPlugin.ID + "/debug", "true");
		options.setOption(ToolsDebugOptions.BUNDLE_MANAGER, "true");
		ILog log = ToolsPlugin.getDefault().getLog();
		log.addLogListener(listener);
		try
		{
			// before the restart: its bundle events reach BundleManager's listener later, on the framework's thread
			assertTrue(BundleManager.getInstance().getLocation(BundleManager.getInstance().getBundle("org.eclipse.jdt.core"),
				"org.eclipse.jdt.core").toFile().isFile());
			bundle.stop();
			assertNull(BundleManager.getInstance().getBundleContext());
			bundle.start();
			assertSame(bundle.getBundleContext(), BundleManager.getInstance().getBundleContext());
			assertEquals(List.of("started"), messages("st"));
			int traces = messages(ToolsDebugOptions.BUNDLE_MANAGER).size();
			assertTrue(traces > 0);
			options.setOption(ToolsDebugOptions.BUNDLE_MANAGER, "false");
			BundleManager.getInstance();
			assertEquals(traces, messages(ToolsDebugOptions.BUNDLE_MANAGER).size());
		}
		finally
		{
			log.removeLogListener(listener);
			options.setDebugEnabled(false);
			ToolsTracer.setDebugging(false);
		}
	}

	/** The logged messages that start with the prefix. */
	private List<String> messages(String prefix)
	{
		List<String> found = new ArrayList<>();
		for (IStatus status : logged)
			if (status.getMessage().startsWith(prefix))
				found.add(status.getMessage());
		return found;
	}
}

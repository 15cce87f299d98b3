/*
 * Keeps one shared instance that caches, for the current bundle context, every bundle by id and by
 * symbolic name, plus a list of install root directories worked out from each bundle's location.
 * The cache is built lazily on the first query and dropped on any bundle event or context change,
 * so the next query rebuilds it. A bundle's file is found by stripping prefixes from its location
 * string and appending the rest to the platform install location. When that file does not exist,
 * the plugins directories under the cached roots are scanned instead. A context must be set before
 * getBundle, getLocations or isBundleJar is called, because the cache is built from its bundles.
 */
package com.lanrivia.tools;

import com.lanrivia.tools.plugin.PluginManifest;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * caches the installed bundles and the directories they are installed in
 */
public class BundleManager
{
	/**
	 * Created on the first getInstance call and then reused for every caller.
	 */
	private static BundleManager instance = null;

	private BundleContext context = null;
	/**
	 * Registered only on the current context; any bundle event clears the cache so the next query
	 * rebuilds it.
	 */
	private BundleListener contextListener = new BundleListener()
	{
		public void bundleChanged (BundleEvent event)
		{
			clearBundleInfo ();
		}
	};

	/**
	 * Holds two keys per bundle, a Long id and a symbolic name string, both mapping to the same
	 * Bundle; null while the cache is cleared.
	 */
	private HashMap bundles; // bundle id and symbolic name to bundle
	private ArrayList locations; // path
	/**
	 * Filled once by getInstallLocation; stays null if the install URL cannot be resolved.
	 */
	private IPath installLocation;

	private BundleManager ()
	{
	}

	public static BundleManager getInstance ()
	{
		trace ("BundleManager: getInstance() ");
		if (instance == null)
		{
			instance = new BundleManager ();
		}
		return instance;
	}

	public BundleContext getBundleContext ()
	{
		return context;
	}
	
	/**
	 * The listener is removed from the old context before the swap, and the cache is cleared so
	 * bundles from the old context are not served; passing null just detaches.
	 */
	public void setBundleContext (BundleContext newContext)
	{
		if (context != null)
		{
			context.removeBundleListener (contextListener);
		}

		context = newContext;
		clearBundleInfo ();

		if (context != null)
		{
			context.addBundleListener (contextListener);
		}
	}

	public synchronized Bundle getBundle (String symbolicName)
	{
		cacheBundleInfo ();
		Bundle bundle = (Bundle) bundles.get (symbolicName);
		if (bundle == null)
		{
			// The fallback covers names missing from the cache; the result can still be null.
			bundle = Platform.getBundle (symbolicName);
			if (bundle == null)
			{
				trace ("BundleManager: getBundle: bundle == null, id " + symbolicName);
			}
		}
		return bundle;
	}

	public synchronized IPath[] getLocations ()
	{
		cacheBundleInfo ();

		// Returns a new array, so callers cannot change the cached list through it.
		return (IPath[]) locations.toArray (new IPath[locations.size ()]);
	}

	public IPath getLocation (Bundle bundle, String symbolicName)
	{
		trace ("BundleManager: GetLocation(Bundle bundle, String id) " + symbolicName);

		IPath ret = null;

		String location = bundle.getLocation ();

		// For example, "reference:file:plugins/foo_1.0.jar" has no "@" and is cut after its last
		// ":" to "plugins/foo_1.0.jar".
		int pos = location.indexOf ("@");
		if (pos >= 0)
		{
			location = location.substring (pos + 1);
		}

		pos = location.lastIndexOf (":");
		if (pos >= 0)
		{
			location = location.substring (pos + 1);
		}

		trace ("Location = " + location);

		// Called only for its side effect of filling installLocation, which is read next.
		getInstallLocation ();

		if (installLocation.isValidPath (location))
		{
			ret = installLocation;
			ret = ret.append (location);
			ret = ret.removeTrailingSeparator ();
		}
		
		File f = ret.toFile ();
		if (!f.exists ()) // fall back to searching the plugins directories
		{
			ret = getLocation (symbolicName);
		}

		trace ("BundleManager: GetLocation(Bundle bundle, String id) return " + ret);

		// The result is absolute, or null when the directory scan finds nothing.
		return ret == null ? null : ret.makeAbsolute();
	}
	
	public boolean isBundleJar (String symbolicName)
	{
		cacheBundleInfo ();
		
		trace ("BundleManager: isBundleJar: isBundleJar for id " + symbolicName);
		Bundle bundle = getBundle (symbolicName);

		IPath path;
		if (bundle == null)
		{
			path = getLocation (symbolicName);
		}
		else
		{
			path = getLocation (bundle, symbolicName);
		}

		// For example, "foo_1.0.jar" has the extension "jar" and gives true, while a directory
		// "foo_1.0.0" has the extension "0" and gives false.
		return path != null && path.getFileExtension () != null && path.getFileExtension ().endsWith ("jar");
	}

	private synchronized void cacheBundleInfo ()
	{
		if (bundles != null) return;

		trace ("BundleManager: cacheBundleInfo()");

		bundles = new HashMap ();
		locations = new ArrayList ();

		// Throws if no context has been set.
		Bundle[] allBundles = getBundleContext ().getBundles ();
		for (int i = 0; i < allBundles.length; ++i)
		{
			Bundle eachBundle = allBundles [i];
			long bundleId = eachBundle.getBundleId ();
			String bundleName = eachBundle.getSymbolicName ();
			bundles.put (new Long (bundleId), eachBundle);
			bundles.put (bundleName, eachBundle);

			// If this falls back to the directory scan, that scan sees only the roots added so
			// far, because bundles is already non-null.
			IPath loc = getLocation (eachBundle, bundleName);
			if (loc != null)
			{
				trace ("BundleManager: Bundle " + bundleName + " loc " + loc.toOSString ());

				// For example, "/e/plugins/foo_1.0.jar" becomes "/e/plugins/foo_1.0", then
				// "/e/plugins", and then "/e" after the next step. A name without a dot, such as
				// "/e/plugins/foo", only becomes "/e/plugins".
				if (loc.getFileExtension () != null)
				{
					loc = loc.removeFileExtension ();
					loc = loc.removeLastSegments (1);
				}
				loc = loc.removeLastSegments (1);
				File f = loc.toFile ();
				if (f.exists ())
				{
					// Keeps each root once, even when many bundles share it.
					if (!locations.contains (loc))
					{
						locations.add (loc);
					}
				}
			}
		}
	}

	synchronized void clearBundleInfo ()
	{
		bundles = null;
		locations = null;
	}

	/**
	 * Stops at the first root whose plugins directory yields a match; within one root, a later
	 * match replaces an earlier one.
	 */
	private synchronized IPath getLocation (final String symbolicName)
	{
		cacheBundleInfo ();

		trace ("BundleManager: GetLocation(String id) " + symbolicName);

		IPath ret = null;

		for (Iterator iterator = locations.iterator (); iterator.hasNext ();)
		{
			IPath path = (IPath) iterator.next ();
			path = path.append ("plugins");

			File f = path.toFile ();

			trace ("BundleManager: GetLocation: Processing directory " + f.getAbsolutePath ());

			// The filter is a plain prefix test, so candidates are checked more strictly below;
			// listFiles gives null when the directory is missing.
			File[] plugins = f.listFiles (new FilenameFilter ()
			{
				public boolean accept (File dir, String name)
				{
					return name.startsWith (symbolicName);
				}
			});

			for (int i = 0; plugins !=null && i < plugins.length; ++i)
			{
				File file = plugins [i];

				trace ("BundleManager: GetLocation: found file  " + file.getAbsolutePath ());

				IPath filePath = new Path (file.getAbsolutePath ());
				// Keeps only the last segment, the entry's own name.
				IPath pluginDirPath = filePath.removeFirstSegments (filePath.segmentCount ()- 1);
				trace ("BundleManager: GetLocation: pluginDirPath" + pluginDirPath);

				if (!"jar".equals (filePath.getFileExtension ()))
				{
					trace ("BundleManager: GetLocation: finding manifest  ");
					PluginManifest man = new PluginManifest (file);
					try
					{
						// Either call may throw CoreException; the entry is then logged and
						// skipped.
						man.getLibraryPaths();
						if (man.getId ().equals (symbolicName))
						{
							ret = new Path (file.getAbsolutePath ());
						}
					}
					catch (CoreException e)
					{
						ToolsLog.logError ("failed to parse plugin infor for " + file, e);
					}
				}
				else
				{
					trace ("BundleManager: GetLocation: pluginDirPath set(0) " + pluginDirPath.segment (0));
					// For example, "foo" matches "foo_1.0.jar" but not "foobar_1.0.jar".
					if (pluginDirPath.segment (0).startsWith (symbolicName + "_"))
					{
						ret = filePath;
					}
				}
			}

			if (ret != null)
			{
				break;
			}
		}

		trace ("BundleManager: GetLocation(String id) return " + ret);

		return ret;
	}

	private IPath getInstallLocation ()
	{
		if (installLocation == null)
		{
			URL localURL = null;
			try
			{
				localURL = Platform.asLocalURL (Platform.getInstallLocation ().getURL ());
				String path = localURL.getPath ();
				// On win32 the leading character of the URL path is dropped, for example
				// "/C:/eclipse/" becomes "C:/eclipse/".
				if (Platform.getOS () == Platform.OS_WIN32)
				{
					path = path.substring (1);
				}
				ToolsLogger.log ("localURL = " + localURL);
				ToolsLogger.log ("path = " + path);
				installLocation = new Path (path);
				trace ("installLocation = " + installLocation);
			}
			catch (IOException e)
			{
				ToolsLog.logError ("could not get install location of eclipse", e);
			}
		}
		
		return installLocation;
	}

	static void trace (String message)
	{
		// Messages are emitted only while the BUNDLE_MANAGER option is being traced.
		if (ToolsTracer.isTracing (ToolsDebugOptions.BUNDLE_MANAGER))
		{
			ToolsTracer.trace (ToolsDebugOptions.BUNDLE_MANAGER, message);
		}
	}
}

package com.lanrivia.tools.plugin;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.util.ResourceUtils;
import com.lanrivia.tools.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <code>AbstractPluginInformation</code> holds the id, name, version and
 * fragment flag of a plugin, fragment or feature, and reads them from
 * the directory where it is located.
 *
 * @see PluginInformation
 * @see FeatureInformation
 */
public abstract class AbstractPluginInformation {

	/**
	 * These are the status codes given to buildCoreException, so callers can tell the failure
	 * causes apart.
	 */
	public static final int NO_FILE_TO_PROCESS_ERROR = 2001;
	public static final int ATTRIBUTE_NOT_DIRECTORY_ERROR = 2002;
	public static final int COULD_NOT_READ_MANIFEST = 2003;
	public static final int COULD_NOT_FIND_MANIFEST = 2004;
	
	// common
	private String id = null;
	private String version = null;
	private String name = null;
	private boolean fragment = false;

	// fileNames
	private static final String MANIFEST_FILE_PATH  = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
	private static final String PLUGIN_FILE_PATH    = "plugin.xml";    //$NON-NLS-1$
	private static final String FEATURE_FILE_PATH   = "feature.xml";   //$NON-NLS-1$
    private static final String FRAGMENT_FILE_PATH  = "fragment.xml";  //$NON-NLS-1$

    /**
     * Creates and returns a new PluginInformation object by parsing the
     * files located inside the given directory. This method will
     * determine the appropriate reading implementation (based on
     * the existence of specific file names) and delegate all the
     * reading operations to the corresponding plugin information
     * object.
     * @param dir directory where the plugin or feature files are
     * located.
     * @return PluginInformation.
     * @throws CoreException.
     */
    public static AbstractPluginInformation loadFrom(File dir) throws CoreException 
	{
    	AbstractPluginInformation ret = null;
		
		// This check also rejects a path that does not exist, since isDirectory is false for it.
		if (!dir.isDirectory()) {
			throw ResourceUtils.buildCoreException(IStatus.ERROR, ATTRIBUTE_NOT_DIRECTORY_ERROR, "AbstractPluginInformation: argument is not a directory", null);
		}	
		
		// The checks run in order: manifest, plugin.xml, feature.xml, then fragment.xml. A
		// directory with both MANIFEST.MF and plugin.xml is read from the manifest only.
		File manifestFile = new File(dir, MANIFEST_FILE_PATH);    	
		File pluginFile   = new File(dir, PLUGIN_FILE_PATH);    	
		File featureFile  = new File(dir, FEATURE_FILE_PATH);    	
        File fragmentFile = new File(dir, FRAGMENT_FILE_PATH);

    	// If the manifest file exists, we will assume it is just a plugin, or
		// a fragment with a manifest file.
    	if (manifestFile.exists()) {
    		ret = processManifest(manifestFile);
    	}
    	// If not, we'll assume there is a plugin.xml
    	else if (pluginFile.exists()) {
    		ret = processPlugin(pluginFile);
    	} 
    	else if (featureFile.exists()) {
    		ret = processFeature(featureFile);
    	}
        else if (fragmentFile.exists()) {
            ret = processFragment(fragmentFile);
        }
    	// The directory looks bad. This is not a plugin or feature.
    	else {
    		throw ResourceUtils.buildCoreException(
                IStatus.ERROR, 
                NO_FILE_TO_PROCESS_ERROR, 
                new StringBuffer("Could not find ") //$NON-NLS-1$
                  .append(FRAGMENT_FILE_PATH).append(", ") //$NON-NLS-1$
				  .append(FEATURE_FILE_PATH).append(", ") //$NON-NLS-1$
				  .append(PLUGIN_FILE_PATH).append(", or ") //$NON-NLS-1$
				  .append(MANIFEST_FILE_PATH).append(" in ") //$NON-NLS-1$
				  .append(dir).toString(), null);
		}
		
		return ret;
	}	

    
    /**
     * Process a bundle manifest.
     *
     * @param manifest the manifest file to process.
     *
     * @return AbstractInformation which contains the information read. 
     *
	 * @throws CoreException.
     */
	private static AbstractPluginInformation processManifest(File manifest) 
		throws CoreException
	{
		// loadFrom already checked this file. The check keeps this method correct on its own, but
		// uses code IStatus.OK instead of the constants above.
		if (!manifest.exists()) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
				new StringBuffer("could not find ").append(manifest).toString(), null)); //$NON-NLS-1$
		}
            
		ManifestReader reader = null;
		try {
			// Going up two levels yields the bundle root, e.g. dir/META-INF/MANIFEST.MF gives dir.
			reader = new ManifestReader(manifest.getParentFile().getParentFile());
			reader.read();    		
		}
		catch (FileNotFoundException e) {
			throw ResourceUtils.buildCoreException(
				IStatus.ERROR, 
				COULD_NOT_FIND_MANIFEST, 
				new StringBuffer("could not find manifestfile ").append(manifest).toString(), //$NON-NLS-1$
            	e);
		}
		catch (IOException e) {
			throw ResourceUtils.buildCoreException(
				IStatus.ERROR, 
				COULD_NOT_READ_MANIFEST, 
				new StringBuffer("could not read manifestfile ").append(manifest).toString(), //$NON-NLS-1$
				e);
		}
           
		ManifestData data = reader.getManifestData();
            
		// Fragment bundles with a manifest are also returned as PluginInformation, with only the
		// flag set.
		PluginInformation fi = new PluginInformation();
		fi.setId(data.getBundleSymbolicName());
		fi.setName(data.getBundleName());
		fi.setVersion(data.getBundleVersion());
		fi.setFragment(data.isFragment());

		return fi;
	}

    /**
     * Process a plugin manifest.
     *
     * @param plugin the plugin file to process.
     *
     * @return AbstractInformation which contains the information read. 
     *
	 * @throws CoreException.
     */
	private static AbstractPluginInformation processPlugin(File plugin) 
		throws CoreException
	{
		if (!plugin.exists()) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
				new StringBuffer("could not find ").append(plugin).toString(), null)); //$NON-NLS-1$
		}
            
		PluginManifest reader = new PluginManifest(plugin);
		reader.getLibraryPaths();
           
		// The fragment flag is never set on this path, so it stays false.
		PluginInformation fi = new PluginInformation();
		fi.setId(reader.getId());
		fi.setName(reader.getName());
		fi.setVersion(reader.getVersion());
           
		return fi;
	}
    
    /**
     * Process a feature manifest.
     *
     * @param file the feature file to process.
     *
     * @return AbstractInformation which contains the information read. 
     */
	private static AbstractPluginInformation processFeature(File file) {
		// There is no existence check and no CoreException here. This relies on loadFrom having
		// found the file.
		FeatureManifestReader reader = new FeatureManifestReader(file);
		return reader.getInfo();
	}

    /**
     * Process a fragment manifest.
     *
     * @param fragment the fragment file to process.
     *
     * @return AbstractInformation which contains the information read. 
     *
	 * @throws CoreException.
     */
	private static AbstractPluginInformation processFragment(File fragment) 
		throws CoreException
	{
		if (!fragment.exists()) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
				new StringBuffer("could not find ").append(fragment).toString(), null)); //$NON-NLS-1$
		}
        
		// Parsing fills the FragmentReader through SAX callbacks, so its getters are read only
		// after parse returns.
		XMLReader xmlReader = XMLUtils.newXMLReader();
		FragmentReader reader = new FragmentReader(fragment);
		xmlReader.setContentHandler(reader); 
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(fragment));
			xmlReader.parse(new InputSource(stream));
		}
		catch (SAXException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(fragment).toString(), e)); //$NON-NLS-1$
		}
		catch (IOException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(fragment).toString(), e)); //$NON-NLS-1$
		}
		finally {
			// The stream is closed on success and on failure. A close error is ignored so it
			// cannot replace the parse exception.
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException e) {}
		}
		
		FragmentInformation fi = new FragmentInformation();
		fi.setId(reader.getId());
		fi.setName(reader.getName());
		fi.setVersion(reader.getVersion());
		// Set unconditionally, because this data always comes from fragment.xml.
		fi.setFragment(true);
        
		return fi;
	}
    	
	// generic getters/setters
	public String getId() {
        return id;
    }
    public void setId(String aId) {
        id = aId;
    }
    public String getName() {
        return name;
    }
    public void setName(String aName) {
        name = aName;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String aVersion) {
        version = aVersion;
    }
    public boolean isFragment() {
        return fragment;
    }
    
	/**
	 * @param fragment The fragment to set.
	 */
	public void setFragment(boolean fragment) {
		this.fragment = fragment;
	}
}

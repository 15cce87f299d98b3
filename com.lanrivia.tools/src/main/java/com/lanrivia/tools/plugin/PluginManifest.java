package com.lanrivia.tools.plugin;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class will read the id, name, version and library paths of a plugin
 * from its META-INF/MANIFEST.MF, or else from its plugin.xml, and the
 * extensions declared in its plugin.xml.
 */
public class PluginManifest extends DefaultHandler {
	private static final String MANIFEST_FILE_PATH = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
	private static final String PLUGIN_FILE_NAME   = "plugin.xml"; //$NON-NLS-1$
	private static final String PLUGIN_TAG    = "plugin";    //$NON-NLS-1$
	private static final String LIBRARY_TAG   = "library";   //$NON-NLS-1$
	private static final String EXTENSION_TAG = "extension"; //$NON-NLS-1$
	private static final String ID_TAG        = "id";        //$NON-NLS-1$
	private static final String NAME_TAG      = "name";      //$NON-NLS-1$
	private static final String VERSION_TAG   = "version";   //$NON-NLS-1$
	private static final String POINT_TAG     = "point";     //$NON-NLS-1$

	private final File pluginDir;
	private boolean fromManifest = false;
	private Collection libPaths = null;
	private ArrayList extensions = null;
	private String id = null;
	private String name = null;
	private String version = null;

	/**
	 * @param plugin the plugin directory, or its plugin.xml file.
	 */
	public PluginManifest(File plugin) {
		pluginDir = plugin.isDirectory() ? plugin : plugin.getParentFile();
	}

	/**
	 * Reads the plugin and answers its library paths.
	 *
	 * @return Collection of strings which represents each library path.
	 * @throws CoreException if the plugin has no manifest or it cannot be read.
	 */
	public Collection getLibraryPaths() throws CoreException {
		libPaths = new ArrayList();
		extensions = null;
		File manifest = new File(pluginDir, MANIFEST_FILE_PATH);
		File pluginFile = new File(pluginDir, PLUGIN_FILE_NAME);
		fromManifest = manifest.exists();
		if (fromManifest) {
			ManifestReader reader = new ManifestReader(pluginDir);
			try {
				reader.read();
			}
			catch (IOException e) {
				throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(manifest).toString(), e)); //$NON-NLS-1$
			}
			ManifestData data = reader.getManifestData();
			id = data.getBundleSymbolicName();
			name = data.getBundleName();
			version = data.getBundleVersion();
			libPaths.addAll(data.getBundleClassPath());
		}
		else if (!pluginFile.exists()) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
				new StringBuffer("Could not find ").append(manifest).append(" or ").append(pluginFile).toString(), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (pluginFile.exists()) {
			readPluginFile(pluginFile);
		}
		return libPaths;
	}

	private void readPluginFile(File pluginFile) throws CoreException {
		XMLReader xmlReader = XMLUtils.newXMLReader();
		xmlReader.setContentHandler(this);
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(pluginFile));
			xmlReader.parse(new InputSource(stream));
		}
		catch (SAXException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(pluginFile).toString(), e)); //$NON-NLS-1$
		}
		catch (IOException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(pluginFile).toString(), e)); //$NON-NLS-1$
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException e) {}
		}
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException
	{
		if (localName.equals(EXTENSION_TAG)) {
			if (extensions == null) {
				extensions = new ArrayList();
			}
			extensions.add(atts.getValue(ID_TAG) + "|" + atts.getValue(POINT_TAG)); //$NON-NLS-1$
		}
		else if (fromManifest) {
			return;
		}
		else if (localName.equals(PLUGIN_TAG)) {
			id = atts.getValue(ID_TAG);
			name = atts.getValue(NAME_TAG);
			version = atts.getValue(VERSION_TAG);
		}
		else if (localName.equals(LIBRARY_TAG)) {
			libPaths.add(atts.getValue(NAME_TAG));
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return the extensions of plugin.xml as "id|point" strings,
	 * null if it declares none.
	 */
	public ArrayList getExtensions() {
		return extensions;
	}
}

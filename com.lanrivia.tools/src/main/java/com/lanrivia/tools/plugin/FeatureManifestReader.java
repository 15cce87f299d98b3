/*
 * Reads a feature.xml file through a SAX parser, with this object as the content handler, and
 * fills in a FeatureInformation. Call readFeatureFile first: it creates the result object that
 * startElement writes into and getInfo or getLibraryPaths return. The feature element supplies the
 * id and version, each plugin element adds an id-to-version entry to the plugins map, and each
 * includes element adds one to the includes map.
 */
package com.lanrivia.tools.plugin;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class will read a feature.xml manifest and extract
 * the id and version information.
 * 
 */
public class FeatureManifestReader extends DefaultHandler {
    private static final String PLUGIN_TAG          = "plugin";   //$NON-NLS-1$
    private static final String FEATURE_TAG         = "feature";  //$NON-NLS-1$
    private static final String INCLUDES_TAG        = "includes"; //$NON-NLS-1$
    private static final String ID_TAG              = "id";        //$NON-NLS-1$
    private static final String VERSION_TAG         = "version";   //$NON-NLS-1$
	
	private static final String FEATURE_FILE_NAME   = "feature.xml"; //$NON-NLS-1$


	private static final int INITIAL_STATE = 0;

	/**
	 * Nothing in this class ever changes state, so both handlers always take the INITIAL_STATE
	 * branch.
	 */
	private int state = INITIAL_STATE;
	private File featureDir = null;
	/**
	 * Stays null until readFeatureFile runs.
	 */
	private FeatureInformation info = null;
	private File featureFile = null;

	public FeatureManifestReader(File featureDir) {
		this.featureDir = featureDir;
	}

	/**
	 * Gets the feature information from the manifest reader object.
	 *
	 * @return FeatureInformation read from the feature file.
	 */
   	public FeatureInformation getLibraryPaths() {
		// Returns the same object as getInfo, despite the method's name.
		return info;
	}
    
    public void readFeatureFile() throws CoreException
    {
    	// Each call starts from a new object, so plugins and includes found by an earlier call do
    	// not carry over.
    	setInfo(new FeatureInformation());
    	
		featureFile = new File(featureDir, FEATURE_FILE_NAME);
            
        if (!featureFile.exists()) {
			// If the file is missing, the caller gets an empty FeatureInformation with no id, no
			// version and no location, and no exception.
			return;
		}
        // Setting the file also works out its folder through FeatureInformation.setFeaturexml,
        // before parsing begins.
        info.setFeaturexml(featureFile);
		XMLReader xmlReader = XMLUtils.newXMLReader();
		xmlReader.setContentHandler(this); 
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(featureFile));
			xmlReader.parse(new InputSource(stream));
		}
		catch (SAXException e) {
			// Both kinds of failure become a CoreException that names the file and keeps the
			// cause.
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(featureFile).toString(), e)); //$NON-NLS-1$
		}
		catch (IOException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, IStatus.OK,
					new StringBuffer("Failed to read ").append(featureFile).toString(), e)); //$NON-NLS-1$
		}
		finally {
			// The stream is closed on every path, and any error while closing is ignored.
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException e) {}
		}
       
    }
    

	public void startElement(String namespaceURI, String localName, String qName,
        Attributes atts) 
        throws SAXException 
    {
        switch (state) {
			case INITIAL_STATE:
				// These checks are independent; an element matching none of the three names is
				// skipped.
				if (localName.equals(FEATURE_TAG)) {
					String id = atts.getValue(ID_TAG);
					String version = atts.getValue(VERSION_TAG);
					getInfo().setId(id);
					getInfo().setVersion(version);
				}
				if (localName.equals(PLUGIN_TAG)) {
					String plugInId = atts.getValue(ID_TAG);
					String plugInVersion = atts.getValue(VERSION_TAG);
					// An absent attribute gives null, which the map accepts. A repeated id
					// overwrites the earlier entry, so plugin a at 1.0 and then at 2.0 leaves a
					// mapped to 2.0.
					info.getPlugins().put(plugInId, plugInVersion);
				}
				if (localName.equals(INCLUDES_TAG)) {
					String featureId = atts.getValue(ID_TAG);
					String featureVersion = atts.getValue(VERSION_TAG);
					info.getIncludes().put(featureId, featureVersion);
				}
				break;
			default:
				logInfo(new StringBuffer("unknown state ").append(state).append("processing").append(featureFile.getAbsolutePath()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                break;
        }
    }    

    public void endElement(String uri, String localName, String qName) 
		throws SAXException
	{
    	// End tags need no handling because no element changes the state.
    	switch (state) {
			case INITIAL_STATE:
				break;			
			default:
				logInfo(new StringBuffer("unknown state ").append(state).append("processing").append(featureFile.getAbsolutePath()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                break;
    	}
    }

    /**
     * Format a message and log it.
     *
     * @param msg message to be logged
     */
    private void logInfo(String msg) {
        // The message is prefixed with the class name.
        ToolsLog.logInfo(new StringBuffer(getClass().getName()).append(" ").append(msg).toString()); //$NON-NLS-1$
    }

	/**
	 * @return Returns the info.
	 */
	public FeatureInformation getInfo() {
		return info;
	}
	
	/**
	 * @param info The info to set.
	 */
	public void setInfo(FeatureInformation info) {
		this.info = info;
	}
}

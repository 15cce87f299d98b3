package com.lanrivia.tools.plugin;

import com.lanrivia.tools.ToolsLog;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class will read a fragment.xml manifest and extract
 * the id, name, version and library paths.
 */
public class FragmentReader extends DefaultHandler {
    private static final String FRAGMENT_TAG = "fragment"; //$NON-NLS-1$
    private static final String ID_TAG       = "id";  //$NON-NLS-1$
    private static final String NAME_TAG     = "name"; //$NON-NLS-1$
	private static final String VERSION_TAG  = "version"; //$NON-NLS-1$
    private static final String RUNTIME_TAG  = "runtime"; //$NON-NLS-1$
	private static final String LIBRARY_TAG  = "library"; //$NON-NLS-1$
    
	private static final int INITIAL_STATE = 0;
	private static final int RUNTIME_STATE = 1;

	private int state = INITIAL_STATE;
	private Collection libPaths = new HashSet();
	private String id = null;
	private String version = null;
    private String name;
	private File fragmentFile = null;
	

	public FragmentReader(File file) {
		fragmentFile = file;
	}

	/**
	 * Gets the version from the manifest reader object.
	 *
	 * @return String version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Gets the id from the manifest reader object.
	 *
	 * @return String id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets the library paths from the manifest reader object.
	 *
	 * @return Collection of strings which represents each library path.
	 */
	public Collection getLibraryPaths() {
		return libPaths;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
        throws SAXException 
    {
        switch (state) {
			case INITIAL_STATE:
				if ( localName.equals(RUNTIME_TAG) ) {
                    state = RUNTIME_STATE;
				}
                else if ( localName.equals(FRAGMENT_TAG) ) {
					id = atts.getValue(ID_TAG);
					version = atts.getValue(VERSION_TAG);
					name = atts.getValue(NAME_TAG);
				}
				break;
			case RUNTIME_STATE:
                if ( localName.equals(LIBRARY_TAG) ) {
                    String libPath = atts.getValue(NAME_TAG);
                    libPaths.add(libPath);
                }			
				break;
			default:
				logInfo(new StringBuffer("unknown state (start element) ").append(state).append("processing").append(fragmentFile.getAbsolutePath()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                break;
        }
    }    

    public void endElement(String uri, String localName, String qName) 
		throws SAXException
	{
    	switch (state) {
			case INITIAL_STATE:
				break;
			case RUNTIME_STATE:
				if (localName.equals(RUNTIME_TAG)) {
					state = INITIAL_STATE;
				}
				break;
			default:
				logInfo(new StringBuffer("unknown state(end Element) ").append(state).append(" processing ").append(fragmentFile.getAbsolutePath()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                break;
    	}
    }

    /**
     * Format a message and log it.
     *
     * @param msg message to be logged
     */
    private void logInfo(String msg) {
        ToolsLog.logInfo(new StringBuffer(getClass().getName()).append(" ").append(msg).toString()); //$NON-NLS-1$
    }
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
}

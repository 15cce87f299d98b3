package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader for the configuration file.
 * The contents of the buildMap tag are parsed into BuildConfig objects.
 */
public class BuildConfigMapReader extends DefaultHandler {

    private static final String MARKER_TAG = "marker";

    private static final String PROJECT_OR_VARIABLE = "project or variable";

    private static final String WITH_PROJECT_TAG = "withProject";

    private static final String WITH_VARIABLE_TAG = "withVariable";

    private static final String WITH_TAG = "with";

    private static final String PROJECT_TAG = "project";

    private static final String REPLACE_TAG = "replace";

    private static final String VARIABLE_TAG = "variable";

    private static final String NAME_TAG = "name";

    private static final String CONFIG_TAG = "config";

    private static final String BUILDMAP_TAG = "buildmap";

    private static final int INITIAL_STATE = 0;

    private static final int BUILDMAP_STATE = 1;

    private static final int CONFIG_STATE = 2;

    private static final int REPLACE_STATE = 3;

    private final Map elements = new HashMap(10);

    private int state = INITIAL_STATE;

    private BuildConfig element = null;

    private String replaceProjName;

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     *      java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        switch (state) {
        
        case INITIAL_STATE:
            if (localName.equals(BUILDMAP_TAG)) state = BUILDMAP_STATE;
            break;
            
        case BUILDMAP_STATE:
            if (localName.equals(CONFIG_TAG)) {
                createElement(atts);
                state = CONFIG_STATE;
            }
            break;
            
        case CONFIG_STATE:
            if (localName.equals(REPLACE_TAG)) {
                parseReplace(atts);
                state = REPLACE_STATE;
            }
            break;
            
        case REPLACE_STATE:
            if (localName.equals(WITH_TAG)) {
                parseReplaceWith(atts);
            }
            break;
            
        default:
            logInfo(new StringBuffer("unknown state ").append(state).toString());
        }
    }

    /**
     * Create a build element
     * 
     * @param atts
     */
    private void createElement(Attributes atts) {
        String name = atts.getValue(NAME_TAG);
        if (name == null || name.length() == 0) {
            missingAttributeTag(CONFIG_TAG, NAME_TAG);
            return;
        }
        String markerVarName = atts.getValue(MARKER_TAG);
        if (markerVarName == null || markerVarName.length() == 0) {
            missingAttributeTag(CONFIG_TAG, MARKER_TAG);
            return;
        }
        element = new BuildConfig(name, markerVarName);
        elements.put(name, element);
    }

    /**
     * Parse the replace elements
     * 
     * @param atts
     */
    private void parseReplace(Attributes atts) {
        replaceProjName = atts.getValue(PROJECT_TAG);
        if (replaceProjName != null && replaceProjName.length() > 0) {
            String withProjName = atts.getValue(WITH_PROJECT_TAG);
            if (withProjName == null || withProjName.length() == 0) return;
            element.newReplaceProj(replaceProjName, withProjName);
            return;
        }
        replaceProjName = null;
        String replaceVarName = atts.getValue(VARIABLE_TAG);
        if (replaceVarName == null || replaceVarName.length() <= 0) {
            replaceVarName = null;
            missingAttributeTag(REPLACE_TAG, PROJECT_OR_VARIABLE);
            return;
        }
        String withVarName = atts.getValue(WITH_VARIABLE_TAG);
        if (withVarName != null && withVarName.length() != 0) {
            element.newReplaceVar(replaceVarName, withVarName);
            return;
        }
        missingAttributeTag(REPLACE_TAG, WITH_VARIABLE_TAG);
    }

    /**
     * Parse elements contained inside the replace tags
     * 
     * @param atts
     */
    private void parseReplaceWith(Attributes atts) {
        if (replaceProjName != null) {
            // replace
            String withProjName = atts.getValue(PROJECT_TAG);
            if (withProjName == null || withProjName.length() == 0) {
                missingAttributeTag(WITH_TAG, PROJECT_TAG);
                return;
            }
            element.newReplaceProj(replaceProjName, withProjName);
            return;
        }
        // unknown state
        throw new BuildException("Unknown state");
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (state) {
        
        case INITIAL_STATE:
            break;
            
        case BUILDMAP_STATE:
            if (localName.equals(BUILDMAP_TAG)) state = INITIAL_STATE;
            break;
            
        case CONFIG_STATE:
            if (localName.equals(CONFIG_TAG)) {
                element = null;
                state = BUILDMAP_STATE;
            }
            break;
            
        case REPLACE_STATE:
            if (localName.equals(REPLACE_TAG)) {
                replaceProjName = null;
                state = CONFIG_STATE;
            }
            break;
            
        default:
            logInfo(new StringBuffer("unknown state ").append(state).toString());
        }
    }

    public Map getElements() {
        return elements;
    }

    private void missingAttributeTag(String elemTag, String attTag) {
        logInfo(new StringBuffer(String.valueOf(elemTag)).append(" missing ").append(attTag).append(
            " attribute").toString());
    }

    private void logInfo(String msg) {
        ToolsLog.logInfo(new StringBuffer(String.valueOf(getClass().getName())).append(" ").append(msg).toString());
    }

}

/*
 * Builds BuildConfig objects from a buildmap XML document using a four-state SAX handler that
 * follows the nesting buildmap, config, replace, with. startElement moves one state deeper on the
 * expected tag and records the attributes on the current config, and endElement moves back one
 * state only on the matching closing tag. In every state, elements with other names are ignored
 * and leave the state unchanged. Missing or empty attributes are logged and that entry is skipped,
 * so the parse continues. The configs end up in a map keyed by name, read through getElements once
 * parsing is done.
 */
package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX reader for BuildConfigMaps.
 */
public class BuildConfigMapReader extends DefaultHandler {

private static final String MARKER_TAG = "marker";
private static final String PROJECT_OR_VARIABLE = "project or variable";
private static final String WITH_PROJECT_TAG = "withProject";
private static final String WITH_VARIABLE_TAG = "withVariable";
private static final String WITH_LIBRARY_TAG = "withLibrary";
private static final String WITH_TAG = "with";
private static final String PROJECT_TAG = "project";
private static final String PATH_SEGMENT_TAG = "pathSegment";
private static final String WITH_PATH_SEGMENT_TAG = "withPathSegment";
private static final String REPLACE_TAG = "replace";
private static final String VARIABLE_TAG = "variable";
private static final String LIBRARY_TAG = "library";
private static final String NAME_TAG = "name";
private static final String CONFIG_TAG = "config";
private static final String BUILDMAP_TAG = "buildmap";

private static final int INITIAL_STATE     = 0;
private static final int BUILDMAP_STATE    = 1;
private static final int CONFIG_STATE      = 2;
private static final int REPLACE_STATE     = 3;

/**
 * Keyed by config name; a second config with the same name replaces the first in this map.
 */
private final Map elements = new HashMap(10);

private int state = INITIAL_STATE;
private BuildConfig element = null;
/**
 * Project name of the replace element being read, or null when that replace names a variable,
 * library or path segment; parseReplaceWith relies on this to know where nested with elements
 * belong.
 */
private String replaceProjName;

public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

	switch (state) {

		case INITIAL_STATE :
			if (localName.equals(BUILDMAP_TAG))
				state = BUILDMAP_STATE;
			break;
		
		case BUILDMAP_STATE :
			if (localName.equals(CONFIG_TAG)) {
				createElement(atts);
				// When the config lacks a name or marker, element stays null (endElement cleared
				// it), the state stays BUILDMAP_STATE, and every replace inside that config is
				// ignored.
				if (element != null)
					state = CONFIG_STATE;
			}
			break;
		
		case CONFIG_STATE :
			if (localName.equals(REPLACE_TAG)) {
				parseReplace(atts);
				// The state changes even when the replace attributes were missing, so nested with
				// elements are still passed to parseReplaceWith.
				state = REPLACE_STATE;
			}
			break;
		
		case REPLACE_STATE :
			if (localName.equals(WITH_TAG))
				parseReplaceWith(atts);
			break;
	
		default :
			logInfo("unknown state "+state);

	}// end switch

}

private void createElement(Attributes atts) {
	String name = atts.getValue(NAME_TAG);
	if (name == null || name.length() == 0)
		missingAttributeTag(CONFIG_TAG, NAME_TAG);
	else {
		String markerVarName = atts.getValue(MARKER_TAG);
		if (markerVarName == null || markerVarName.length() == 0)
			missingAttributeTag(CONFIG_TAG, MARKER_TAG);
		else {
			element = new BuildConfig(name, markerVarName);
			elements.put(name, element);
		}
	}
}

private void parseReplace(Attributes atts) {
	replaceProjName = atts.getValue(PROJECT_TAG);
	// Attributes are checked in a fixed order (project, variable, library, pathSegment); only the
	// first non-empty one is used, and the rest are ignored.
	if (replaceProjName != null && replaceProjName.length() > 0) {
		// Without a withProject attribute, the replacements come from nested "with" elements
		String withProjName = atts.getValue(WITH_PROJECT_TAG);
		if (withProjName != null && withProjName.length() != 0)
			element.newReplaceProj(replaceProjName, withProjName);
	} else {
		replaceProjName = null;
		String replaceVarName = atts.getValue(VARIABLE_TAG);
		if (replaceVarName != null && replaceVarName.length() > 0) {
			String withVarName = atts.getValue(WITH_VARIABLE_TAG);
			if (withVarName == null || withVarName.length() == 0)
				missingAttributeTag(REPLACE_TAG, WITH_VARIABLE_TAG);
			else
				element.newReplaceVar(replaceVarName, withVarName);
		} else {
			replaceVarName = null;
			String replaceLibPathStr = atts.getValue(LIBRARY_TAG);
			if (replaceLibPathStr != null && replaceLibPathStr.length() > 0) {
				String withLibPathStr = atts.getValue(WITH_LIBRARY_TAG);
				if (withLibPathStr == null || withLibPathStr.length() == 0)
					missingAttributeTag(REPLACE_TAG, WITH_LIBRARY_TAG);
				else
					element.newReplaceLibPath(replaceLibPathStr, withLibPathStr);
			} else {
				String replacePathSegmentStr = atts.getValue(PATH_SEGMENT_TAG);
				if (replacePathSegmentStr != null && replacePathSegmentStr.length() > 0) {
					String withPathSegment = atts.getValue(WITH_PATH_SEGMENT_TAG);
					if (withPathSegment == null || withPathSegment.length()==0)
						missingAttributeTag(REPLACE_TAG, WITH_PATH_SEGMENT_TAG);
					else
						element.newReplacePathSegmentPath(replacePathSegmentStr, withPathSegment);
				} else {
					replaceLibPathStr = null;
					missingAttributeTag(REPLACE_TAG, PROJECT_OR_VARIABLE);
				}
			}
		}
	}
}

private void parseReplaceWith(Attributes atts) {
	// A with element under a variable, library or path segment replace throws an unchecked
	// exception that propagates out of the parse, unlike missing attributes, which are only
	// logged.
	if (replaceProjName != null) {
		String withProjName = atts.getValue(PROJECT_TAG);
		if (withProjName == null || withProjName.length() == 0)
			missingAttributeTag(WITH_TAG, PROJECT_TAG);
		else
			element.newReplaceProj(replaceProjName, withProjName);
	} else
		throw new IllegalArgumentException("Unknown state");
}

public void endElement(String uri, String localName, String qName) throws SAXException {

	switch (state) {

		case INITIAL_STATE :
			break;
			
		case BUILDMAP_STATE :
			if (localName.equals(BUILDMAP_TAG))
				state = INITIAL_STATE;
			break;
		
		case CONFIG_STATE :
			if (localName.equals(CONFIG_TAG)) {
				element = null;
				state = BUILDMAP_STATE;
			}
			break;
		
		case REPLACE_STATE :
			// Closing with tags leave the state alone; only the closing replace tag returns to
			// CONFIG_STATE.
			if (localName.equals(REPLACE_TAG)) {
				replaceProjName = null;
				state = CONFIG_STATE;
			}
			break;

		default :
			logInfo("unknown state "+state);
	
	}// end switch

}

/**
 * Returns the live map that was filled during parsing; BuildConfigMap sorts its keys to order the
 * configurations.
 */
public Map getElements() {
	return elements;
}

/**
 * Logs at info level instead of throwing, so a malformed entry is dropped while the rest of the
 * file still loads.
 */
private void missingAttributeTag(String elemTag, String attTag) {
	logInfo(elemTag + " missing " + attTag + " attribute");
}

private void logInfo(String msg) {
	ToolsLog.logInfo(getClass().getName()+" "+msg);
}

}

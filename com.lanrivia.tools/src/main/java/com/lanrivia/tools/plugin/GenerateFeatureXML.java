package com.lanrivia.tools.plugin;

import com.lanrivia.tools.ant.IAntLogging;
import com.lanrivia.tools.util.Errors;
import com.lanrivia.tools.util.ResourceUtils;
import com.lanrivia.tools.util.XMLUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.Project;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes a copy of a feature.xml whose plug-in and included feature
 * versions are those found in the workspace.
 */
public class GenerateFeatureXML {
	private IAntLogging logging;
	private File destination = null;

	public GenerateFeatureXML(IAntLogging logging) {
		this.logging = logging;
	}

	/**
	 * @param destination The feature.xml file to write.
	 */
	public void setDestination(File destination) {
		this.destination = destination;
	}

	/**
	 * Reads the given feature.xml, sets the version of each plugin and
	 * includes element to the one found in the workspace and writes
	 * the result to the destination.
	 *
	 * @param feature the original feature.xml, in the workspace
	 */
	public void createNewFeature(File feature)
			throws CoreException, IOException, SAXException, TransformerException {
		if (!feature.isFile()) {
			throw ResourceUtils.buildCoreException(IStatus.ERROR, Errors.GenerateFeatureXML_the_original_feature_must_exist,
					"the original feature must exist: " + feature, null);
		}
		if (ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(feature.getAbsolutePath())) == null) {
			throw ResourceUtils.buildCoreException(IStatus.ERROR, Errors.GenerateFeatureXML_the_original_feature_must_be_in_the_workspace,
					"the original feature must be in the workspace: " + feature, null);
		}
		Document doc = XMLUtils.getXMLBuilder().parse(feature);
		updateVersions(doc, "plugin", false);
		updateVersions(doc, "includes", true);
		destination.getAbsoluteFile().getParentFile().mkdirs();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(destination));
		logging.logOperation("wrote " + destination);
		ResourceUtils.refreshLocal(destination);
	}

	/**
	 * Sets the version attribute of each element with the given tag to the
	 * workspace version of its id; elements not found keep their version.
	 */
	private void updateVersions(Document doc, String tag, boolean isFeature) throws CoreException {
		NodeList list = doc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String id = element.getAttribute("id");
			String version = isFeature ? ResourceUtils.findVersionForFeatureWithId(id)
					: ResourceUtils.findVersionForPluginWithId(id);
			if (version == null) {
				logging.logOperation(tag + " " + id + " not found, keeping version " + element.getAttribute("version"),
						Project.MSG_WARN);
			}
			else {
				logging.logOperation(tag + " " + id + " version " + version, Project.MSG_VERBOSE);
				element.setAttribute("version", version);
			}
		}
	}
}

package com.lanrivia.eclipse.doc.xml;

import com.lanrivia.eclipse.doc.toc.TOCFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the plugin.xml (and bundle manifest) of a plug-in project: the plug-in's
 * name and id and the toc files of its org.eclipse.help.toc extensions.
 */
public class PluginFileXMLParser {
  private final File projectDir;
  private final String pluginId;
  private final String pluginName;
  private final List tocElements = new ArrayList();

  public PluginFileXMLParser(IProject project) throws IOException, SAXException, ParserConfigurationException {
    projectDir = project.getLocation().toFile();
    String id = null;
    String name = null;
    File manifestFile = new File(projectDir, "META-INF/MANIFEST.MF");
    if (manifestFile.isFile()) {
      InputStream in = new FileInputStream(manifestFile);
      try {
        Attributes attributes = new Manifest(in).getMainAttributes();
        id = attributes.getValue("Bundle-SymbolicName");
        name = attributes.getValue("Bundle-Name");
      } finally {
        in.close();
      }
    }
    File pluginFile = new File(projectDir, "plugin.xml");
    if (pluginFile.isFile()) {
      Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginFile).getDocumentElement();
      if (plugin.getAttribute("id").length()>0)
        id = plugin.getAttribute("id");
      if (plugin.getAttribute("name").length()>0)
        name = plugin.getAttribute("name");
      NodeList extensions = plugin.getElementsByTagName("extension");
      for (int i=0; i<extensions.getLength(); i++) {
        Element extension = (Element)extensions.item(i);
        if ("org.eclipse.help.toc".equals(extension.getAttribute("point"))) {
          NodeList tocs = extension.getElementsByTagName("toc");
          for (int j=0; j<tocs.getLength(); j++)
            tocElements.add(tocs.item(j));
        }
      }
    }
    // Bundle-SymbolicName may carry directives, e.g. "id;singleton:=true"
    pluginId = id == null ? project.getName() : id.split(";")[0].trim();
    pluginName = name == null ? pluginId : name;
  }

  public String getPluginName() {
    return pluginName;
  }

  public boolean hasHelpExtensions() {
    return !tocElements.isEmpty();
  }

  /**
   * Answers the toc files of the plug-in; with primary set, those declared
   * primary="true" are the root toc files.
   */
  public TOCFile[] getTOCFiles(boolean primary) {
    TOCFile[] result = new TOCFile[tocElements.size()];
    for (int i=0; i<result.length; i++) {
      Element toc = (Element)tocElements.get(i);
      result[i] = new TOCFile(new File(projectDir, toc.getAttribute("file")), pluginName, pluginId,
          primary && "true".equalsIgnoreCase(toc.getAttribute("primary")));
    }
    return result;
  }
}

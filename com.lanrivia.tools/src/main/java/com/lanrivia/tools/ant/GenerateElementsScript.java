/*
 * Generates an Ant build script for a feature from Ant project properties. The
 * generate(PrintWriter) hook first fills the features and plugins lists by splitting
 * comma-separated property values, whose names can carry a prefix. It logs what it found, then
 * writes three template-expanded sections in a fixed order: build elements, then one sub-feature
 * entry per feature id, then one bundle entry per plugin id whose workspace project can be found.
 * The lists are instance fields that are only ever appended to, so each generate call adds the ids
 * again to whatever earlier calls collected.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.ant.templates.Template;
import com.lanrivia.tools.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenerateElementsScript extends GenerateScript
{
  /**
   * Map key under which a plugin's workspace project name is handed to the single-bundle template;
   * generateBundles puts it into the map before each bundle entry.
   */
  private static final String HASH_KEY_PLUGIN_PROJECT = "pluginProject";
  /**
   * Map key under which one feature id is handed to the single-feature template inside
   * generateSubFeatures.
   */
  private static final String HASH_KEY_FEATURE_ID = "featureId";

  /**
   * The prefix is stored by the base class and read back through getPrefix() when property names
   * are built, so it must not be null.
   */
  public GenerateElementsScript(File scriptIn, Project projectIn, String prefixIn)
  {
    super(scriptIn, projectIn, prefixIn);
  }
  
  // for testing
  public static void main(String[] args)
  {
    // Standalone driver: builds a bare Ant project rooted at /tmp, loads a test feature.xml into
    // its properties, and generates a script from them.
    Project project = new Project();
    project.setBaseDir(new File("/tmp"));
    project.setName("testProject");
    BuildListener listener = new BuildListener();
    project.addBuildListener(listener);

    XmlProperty xmlp = new XmlProperty();
    xmlp.setProject(project);
    xmlp.setFile(new File(""));
    xmlp.setKeeproot(true);
    xmlp.setLocation(Location.UNKNOWN_LOCATION);
    xmlp.setCollapseAttributes(true);
    File featureFile = new File("../com.lanrivia.tools_testdata/testfiles/feature.xml");
    xmlp.setFile(featureFile);
    // The properties must be loaded here, before generate runs, because collectFeatures and
    // collectPlugins read them from this project.
    xmlp.execute();
    
    GenerateElementsScript gs = new GenerateElementsScript(new File("/tmp/build-element.xml"), project, "");
    gs.setMacrosPath(".");
    // The catch for Throwable comes last so that IOException and ScriptModifiedException get their
    // own handlers; anything else, such as a BuildException, is reported instead of ending the
    // run.
    try
    {
      gs.generate();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (ScriptModifiedException e) 
    {
      e.printStackTrace();
    } catch (Throwable e)
    {
      System.err.println("uncaught exception "); 
      e.printStackTrace();
    }
    System.out.println("script: " + gs.getScript());
  }

  
  /**
   * generate all relorent scripts elements
   */
  protected void generate(PrintWriter writer)
  {
    // Both collect steps must run first, since the logging below and all three generate steps read
    // the features and plugins lists they fill.
    collectFeatures();
    collectPlugins();
    if(!features.isEmpty())
    {
      getProject().log("Found features:", Project.MSG_VERBOSE);
      for(Iterator iter = features.iterator(); iter.hasNext();)
      {
        String element = (String) iter.next();
        getProject().log(element, Project.MSG_VERBOSE);
      }
    }
    else
    {
      getProject().log("No features found", Project.MSG_VERBOSE);
    }
    
    if(!plugins.isEmpty())
    {
      getProject().log("Found plugins:", Project.MSG_VERBOSE);
      for(Iterator iter = plugins.iterator(); iter.hasNext();)
      {
        String element = (String) iter.next();
        getProject().log(element, Project.MSG_VERBOSE);
      }
    }
    else
    {
      getProject().log("No plugins found", Project.MSG_VERBOSE);
    }
    
    // Sections are written in this order: elements, sub-features, bundles. Reordering these calls
    // reorders the generated file.
    generateElements(writer);
    generateSubFeatures(writer);
    generateBundles(writer);
  }

  /**
   *  List of features to build.
   */
  private List features = new ArrayList();

  /**
   *  List of plugins to build.
   */
  private List plugins = new ArrayList();
  
  /**
   * build a list of the features to build.
   * <P>
   * parse the property INCLUDES_ID_PROPERTY and store it in features. 
   *
   */
  private void collectFeatures()
  {
    // With prefix "sub" this reads property "sub.feature.includes(id)"; with an empty prefix it
    // reads "feature.includes(id)".
    String propertyName = prefixedPropertyName(INCLUDES_ID_PROPERTY); 
    String featureIds = getProject().getProperty(propertyName);
    
    getProject().log("collectFeatures: getting property " + propertyName + " = " + featureIds);  
    
    // A missing property leaves the list unchanged. StringTokenizer drops empty tokens, so "a,,b"
    // yields two ids, but it does not trim, so "a, b" keeps the leading space in " b".
    if (featureIds != null)
      {
        // now split the sub feature list into individual feature ids and build the new list.        
        StringTokenizer tokenizer = new StringTokenizer(featureIds, ",");
        while (tokenizer.hasMoreTokens())
        {
          String featureId = tokenizer.nextToken();
          features.add(featureId);
        }
      }
  }

  /**
   * build a list of the plugins to build.
   * <P>
   * parse the property PLUGINS_ID_PROPERTY and store it in plugins. 
   */
  private void collectPlugins()
  {

    // Same lookup as collectFeatures but for the plugin list, e.g. prefix "sub" gives
    // "sub.feature.plugin(id)".
    String propertyName = prefixedPropertyName(PLUGINS_ID_PROPERTY);
    String pluginIds = getProject().getProperty(propertyName);
    
    getProject().log("collectPlugins: getting property " + propertyName + " = " + pluginIds);  
    
    // No property means no plugins, and generateBundles then writes only the opening and closing
    // templates.
    if (pluginIds != null)
      {
        // now split the plugin list into individual plugin ids and build the new list.
        StringTokenizer tokenizer = new StringTokenizer(pluginIds, ",");
        while (tokenizer.hasMoreTokens())
        {
          String pluginId = tokenizer.nextToken();
          plugins.add(pluginId);
        }
      }

  }
  Document root = null;
  
  private void determineOrder()
  {
    try{
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    root = builder.newDocument();
    root.appendChild(root.createElement("dependancy"));
    Element topLevel = root.getDocumentElement();
    String featureId = getProject().getProperty(getPrefix() + "." + GenerateElementsScript.FEATURE_ID_PROPERTY);
    topLevel.setAttribute("feature", featureId);
    this.processFeatures(topLevel);
    NodeList list = topLevel.getChildNodes();
    for (int i=0; i<list.getLength(); i++)
    {
      Node node =list.item(i);
      Node attr = node.getAttributes().getNamedItem("id");
      getProject().log(featureId + ": " + node.getNodeName() + ": " + attr.getNodeValue());
    }
    }
    catch (FactoryConfigurationError e)
    {
      throw new BuildException("Could not locate a JAXP DocumentBuilderFactory class", e);
    }
    catch (ParserConfigurationException e)
    {
      throw new BuildException("Could not locate a JAXP DocumentBuilder class", e);
    }
    
  }
  
  private void processFeatures(Element element)
  {
    ListIterator iter = features.listIterator();
    String featureId = null;
    while (iter.hasNext())
    {
      try
      {
        featureId = (String)iter.next();
        HashMap featurePlugins =  ResourceUtils.findPluginsForFeatureId(featureId);
        HashMap includes =  ResourceUtils.findIncludesForFeatureId(featureId);
        for(Iterator iterSub = includes.keySet().iterator(); iterSub.hasNext();)
        {
          String subFeatureId = (String) iterSub.next();
          Element featureElem = root.createElement(NODE_FEATURE);
          featureElem.setAttribute("id", subFeatureId);
          element.appendChild(featureElem);
        }
        for(Iterator iterSub = featurePlugins.keySet().iterator(); iterSub.hasNext();)
        {
          String pluginId = (String) iterSub.next();
          Element pluginElem = root.createElement(NODE_PLUGIN);
          pluginElem.setAttribute("id", pluginId);
          element.appendChild(pluginElem);
        }
      } catch (CoreException e)
      {
        throw new BuildException("Internal error getting feature information on " + featureId, e);
      }
      
    }
  }
  
  /**
   * generate elements for the build script
   * @param writer the place where the elemts are generated to.
   */
  protected void generateElements(PrintWriter writer)
  {
    // The elements template is expanded with an empty map, so it gets no per-feature values.
    HashMap map = new HashMap();
    Template buildElements = getFactory().templateFor(TEMPLATE_BUILD_ELEMENTS);
    writer.println(buildElements.text(map));
  }

  /**
   * generate bundles for the build script
   * @param writer the place where the elemts are generated to.
   */
  private void generateBundles(PrintWriter writer)
  {
    // One map is reused for every template here; it is cleared before each bundle and before the
    // end template, so no entry from a previous bundle reaches the next expansion.
    HashMap map = new HashMap();
    Template buildBundle = getFactory().templateFor(TEMPLATE_BUILD_BUNDLE);
    Template buildBundles = getFactory().templateFor(TEMPLATE_BUILD_BUNDLES);
    Template buildBundlesEnd = getFactory().templateFor(TEMPLATE_BUILD_BUNDLES_END);
    writer.println(buildBundles.text(map));
    for (Iterator iter = plugins.iterator(); iter.hasNext();)
    {
      String pluginId = (String) iter.next();
      IProject project = null;
      getProject().log("generateBundles: processing " + pluginId);
      try
      {
        // Each plugin id is looked up as a workspace project of plugin type; the lookup is
        // repeated for every id in the list, duplicates included.
        project = ResourceUtils.findProjectForId(pluginId, ResourceUtils.PLUGIN_TYPE);
      } catch (CoreException e)
      {
        // The stack trace is captured into a string and logged at error level, because the
        // BuildException thrown next carries only a message and no cause.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        getProject().log("exception finding project " + pluginId + sw.getBuffer().toString() , Project.MSG_ERR);
        throw new BuildException("internal error getting project for ID: " + pluginId);
      }
      // A plugin id with no matching workspace project is logged and skipped, so the script gets
      // no bundle entry for it and the build goes on.
      if (project != null)
      {
        map.clear();
        // The template receives the workspace project name, not the plugin id, so the two may
        // differ in the output.
        map.put(HASH_KEY_PLUGIN_PROJECT, project.getName());
        writer.println(buildBundle.text(map));
      }
      else
      {
        getProject().log("generateBundles: could not find project for " + pluginId);
      }
    }
    map.clear();
    writer.println(buildBundlesEnd.text(map));
      
  }


  /**
   * prepend the prefix to a property name, separated by a dot.
   * 
   * @param propertyName the unprefixed property name
   * @return the prefixed property name
   */
  private String prefixedPropertyName(String propertyName)
  {
    // Examples: prefix "" gives "feature.plugin(id)", prefix "sub" gives "sub.feature.plugin(id)",
    // and prefix "sub." also gives "sub.feature.plugin(id)", because no second dot is added.
    StringBuffer buf = new StringBuffer();
    buf.append(getPrefix());
    // getPrefix() is dereferenced here, so a null prefix throws a NullPointerException.
    if (getPrefix().length() > 0 && !getPrefix().endsWith("."))
      buf.append(".");
    buf.append(propertyName);
    return buf.toString();
  }

  /**
   * generate sub features element for the build script
   * @param writer the place where the elemts are generated to.
   */
  private void generateSubFeatures(PrintWriter writer)
  {
    HashMap map = new HashMap();
    Template buildFeature = getFactory().templateFor(TEMPLATE_BUILD_FEATURE);
    Template buildSubFeatures = getFactory().templateFor(TEMPLATE_BUILD_SUB_FEATURES);
    Template buildSubFeaturesEnd = getFactory().templateFor(TEMPLATE_BUILD_SUB_FEATURES_END);
    // The sub-features start and end templates always bracket the entries, even when the features
    // list is empty.
    writer.println(buildSubFeatures.text(map));
    // One feature entry is written per collected id, in property order, with no de-duplication.
    for(Iterator iter = features.iterator(); iter.hasNext();)
    {
      String featureId = (String) iter.next();
      map.clear();
      map.put(HASH_KEY_FEATURE_ID, featureId);
      writer.println(buildFeature.text(map));
      
    }
    map.clear();
    writer.println(buildSubFeaturesEnd.text(map));
      
  }
  
  
/* (non-Javadoc)
 * @see com.lanrivia.tools.ant.GenerateScript#defaultTarget()
 */
public String defaultTarget()
  {
    // Name of the generated script's default target; it has to match a target defined by the
    // templates' output for the script to run by default.
    return "build_elements";
  }

  /* (non-Javadoc)
   * @see com.lanrivia.tools.ant.GenerateScript#projectName()
   */
  public String projectName()
  {
    return "build_all_elements";
  }

  /* (non-Javadoc)
   * @see com.lanrivia.tools.ant.GenerateScript#editKey()
   */
  public String editKey()
  {
    return "generateBuildElements";
  }

  /**
   * Template resource names, each resolved through getFactory().templateFor when a section is
   * written.
   */
  private static final String TEMPLATE_BUILD_ELEMENTS = "build-elements.template";
  private static final String TEMPLATE_BUILD_BUNDLES = "build-bundles.template";
  private static final String TEMPLATE_BUILD_BUNDLES_END = "build-bundles-end.template";
  private static final String TEMPLATE_BUILD_BUNDLE = "build-bundle.template";
  private static final String TEMPLATE_BUILD_FEATURE = "build-feature.template";
  private static final String TEMPLATE_BUILD_SUB_FEATURES = "build-sub-features.template";
  private static final String TEMPLATE_BUILD_SUB_FEATURES_END = "build-sub-features-end.template";
  
  /**
   * Property names use Ant XmlProperty's attribute form element(attribute), so a root element
   * feature with attribute id yields feature(id).
   */
  public static final String FEATURE_ID_PROPERTY = "feature(id)";
  public static final String PLUGIN_ID_PROPERTY = "feature.plugin(id)";
  /**
   * Holds the comma-separated ids of included features, split by collectFeatures.
   */
  public static final String INCLUDES_ID_PROPERTY = "feature.includes(id)";
  public static final String PLUGINS_ID_PROPERTY = "feature.plugin(id)";
  
  public static final String NODE_FEATURE = "feature";
  public static final String NODE_PLUGIN = "plugin";

}

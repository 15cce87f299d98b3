/*
 * Generates an Ant build script that assembles an RCP product from the properties an Ant project
 * already holds for a loaded product file. generate first collects the product's features and
 * plugins into FeaturePluginData lists. It then finds the primary plugin, whose products extension
 * matches the product id. Last, it writes targets for the product, the .eclipseproduct file,
 * either the feature copies or the plugin copies, and config.ini. Each writing step fills a
 * HashMap and renders a template from getFactory into the same PrintWriter. The instance fields
 * are state shared in that order, so the call order in generate must be kept: productId, the
 * counts and the lists come from the first step; primaryPluginId and primaryPluginVersion from the
 * second; and allPlugins from the feature or plugin step, which config.ini then reads.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.BundleManager;
import com.lanrivia.tools.ToolsDebugOptions;
import com.lanrivia.tools.ToolsLogger;
import com.lanrivia.tools.ToolsTracer;
import com.lanrivia.tools.ant.templates.Template;
import com.lanrivia.tools.plugin.FeatureInformation;
import com.lanrivia.tools.plugin.PluginFeatureData;
import com.lanrivia.tools.plugin.PluginManifest;
import com.lanrivia.tools.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class GenerateBuildConfigurationScript extends GenerateScript {
    /**
     * Cached result of getEclipseVersion, shared by all instances. It is null until the first
     * call, and once set it is never recomputed, so a fallback of 0.0.0 also stays.
     */
    private static PluginVersionIdentifier eclipseVersion;

	/**
	 * One id, version and kind entry read from the product properties. The features and plugins
	 * lists store these, and generateSystemBundles and generateBuildConfigIni read the id back. As
	 * an inner class, each instance belongs to an enclosing generator.
	 */
	public class FeaturePluginData {
			/**
			 * The kinds passed as type. UNKNOWN is the default, and toString prints no kind for it
			 * or for any other unlisted value.
			 */
			static public final int UNKNOWN = 0;
			static public final int FEATURE = 1;
			static public final int PLUGIN  = 2;

			private String id = null;
			private String version = null;
			private int type = UNKNOWN; 
			
			public FeaturePluginData(String idIn, String versionIn, int typeIn) {
				id = idIn;
				version = versionIn;
				type = typeIn;
			}

			public String getId() {
				return id;
			}
			public void setId(String id) {
				this.id = id;
			}
			public int getType() {
				return type;
			}
			public void setType(int type) {
				this.type = type;
			}
			public String getVersion() {
				return version;
			}
			public void setVersion(String version) {
				this.version = version;
			}
			/**
			 * For example, id org.foo, version 1.0.0 and type PLUGIN give "id = org.foo version =
			 * 1.0.0 PLUGIN".
			 */
			public String toString() {
				StringBuffer buffer = new StringBuffer();
				buffer.append("id = ").
					append(id).
					append(" version = ").
					append(version);


				switch (type) {
				case FEATURE :
					buffer.append(" FEATURE");
					break;
				case PLUGIN :
					buffer.append(" PLUGIN");
					break;
				}
				return buffer.toString();
			}
			
	}

	
    /**
     * Threshold checked in generateBuildConfigIni: a running platform at 3.2.0 or above gets the
     * newer osgi.bundles start-level syntax.
     */
    private final static PluginVersionIdentifier eclipse32vid = new PluginVersionIdentifier(3, 2, 0);

	/**
	 * Paths relative to a workspace project root. primaryPlugin uses the first to locate the
	 * plugin manifest; getPluginsFromFeature uses the second to locate the feature manifest.
	 */
	private static IPath pluginPath = new Path("plugin.xml");
    private static IPath featurePath = new Path("feature.xml");

	// product contains
	private static final String FEATURE_ID_PROPERTY     = "product.features.feature(id)";
	/**
	 * Keys produced by loading the product XML as Ant properties; each is read with getPrefix() in
	 * front. Several ids arrive comma-separated, and the feature version key lists versions in the
	 * same order as the feature ids.
	 */
	private static final String PLUGIN_ID_PROPERTY      = "product.plugins.plugin(id)";
	private static final String FEATURE_VERSION_PROPERTY = "product.features.feature(version)";
	private static final String USE_FEATURE_PROPERTY    = "product(useFeatures)";
	private static final String PRODUCT_ID_PROPERTY     = "product(id)";

	/**
	 * Template names resolved through getFactory().templateFor. Each is rendered with a map built
	 * from the HASH_KEY constants below.
	 */
	private static final String TEMPLATE_BUILD_FEATURES = "build-features.template";
	private static final String TEMPLATE_BUILD_FEATURE  = "build-feature.template";
	private static final String TEMPLATE_BUILD_FEATURES_END  = "build-features-end.template";

	private static final String TEMPLATE_BUILD_PLUGINS  = "build-plugins.template";
	private static final String TEMPLATE_BUILD_BUNDLE   = "build-bundle.template";
	private static final String TEMPLATE_BUILD_PLUGINS_END = "build-plugins-end.template";
	
	private static final String TEMPLATE_BUILD_SYSTEM   = "build-system.template";
	private static final String TEMPLATE_BUILD_SYSTEM_JAR = "build-system-jar.template";
	private static final String TEMPLATE_BUILD_PRODUCT  = "build-product.template";

	private static final String TEMPLATE_TARGET = "target.template";
	private static final String TEMPLATE_PROPERTY_FILE = "property-file.template";
	private static final String TEMPLATE_PROPERTY_FILE_END = "property-file-end.template";
	private static final String TEMPLATE_ENTRY = "entry.template";

	private static final String TEMPLATE_JAR_BUNDLE   = "jar-bundle.template";  

    /**
     * Keys of the maps handed to Template.text; they must match the placeholders the templates
     * read.
     */
    private static final String HASH_KEY_PLUGIN_ID             = "pluginId";
    private static final String HASH_KEY_PLUGIN_PROJECT        = "pluginProject";

	private static final String HASH_KEY_FEATURE_ID            = "featureId";
	private static final String HASH_KEY_SYSTEM_BUNDLES        = "systemBundles";
	private static final String HASH_KEY_FEATURE_NAME          = "featureName";
	private static final String HASH_KEY_BUILD_TARGET          = "buildTarget";
    private static final String HASH_KEY_TYPE                  = "type";
    private static final String HASH_KEY_TO_DIR                = "toDir";
    private static final String HASH_KEY_SRC                   = "src";
	private static final String HASH_KEY_BUILD_TYPE            = "buildType";
	private static final String HASH_KEY_COMMENT			   = "comment";
	private static final String HASH_KEY_NAME			       = "name";
	private static final String HASH_KEY_DESCRIPTION		   = "description";
	private static final String HASH_KEY_CONTENTS		       = "contents";
	private static final String HASH_KEY_PRODUCT			   = "product";
	private static final String HASH_KEY_FILE			       = "file";
	private static final String HASH_KEY_KEY			       = "key";
	private static final String HASH_KEY_DEFAULT		       = "default";
	private static final String HASH_KEY_VALUE			       = "value";
	private static final String HASH_KEY_FEATURE			   = "feature";
	private static final String HASH_KEY_VERSION	   		   = "version";

	/**
	 * Carries the comma-separated ids of plugins that calculateNumberFeaturesAndPlugins found
	 * neither in the workspace nor among installed bundles.
	 */
	private static final String HASH_KEY_NOT_FOUND_PLUGINS     = "notfoundplugins";

    
    
    /**
     * Chooses between the feature build and the plugin build. generate sets it from the product
     * property before primaryPlugin or any writer reads it.
     */
    private boolean usingFeatures = false;
    /**
     * Counts of entries added to features and plugins. A plugin whose version cannot be found is
     * not added and not counted.
     */
    private int numFeatures = 0;
    private int numPlugins = 0;
    
    private ArrayList plugins = new ArrayList();
    private ArrayList features = new ArrayList();
    
    /**
     * Set by calculateNumberFeaturesAndPlugins, then compared in primaryPlugin and written into
     * the product target.
     */
    private String productId = null;
	/**
	 * Set by processExtension for each workspace plugin examined. After primaryPlugin stops on a
	 * match, they describe the plugin whose products extension defines productId; if nothing
	 * matches, they keep the last examined plugin's values.
	 */
	private String primaryPluginId = null;
	private String primaryPluginVersion = null;
	/**
	 * Mixed list read by generateBuildConfigIni. It holds the plugin keys from
	 * ResourceUtils.findPluginsForFeatureId for each feature, FeaturePluginData for installed
	 * plugins, and "project|id|version" strings for workspace plugins.
	 */
	private ArrayList allPlugins = new ArrayList();
	


	/**
	 * Boolean.getBoolean treats its argument as the name of a Java system property, not as text to
	 * parse. generate replaces usingFeatures from the prefixed product(useFeatures) key before the
	 * flag is read.
	 */
	public GenerateBuildConfigurationScript(File scriptIn, Project projectIn, String prefixIn, String macrosPathIn) {
		super(scriptIn, projectIn, prefixIn);
		setPrefix(prefixIn);
	    if(ToolsTracer.isTracing(ToolsDebugOptions.PRODUCT_READER)) {
	        ToolsTracer.trace(ToolsDebugOptions.PRODUCT_READER_TRACE,"ProductReader: startElement");
	    }
		setMacrosPath(macrosPathIn);
		String useFeaturesValue = getProject().getProperty(getPrefix() + "product." + USE_FEATURE_PROPERTY);
		this.usingFeatures =  Boolean.getBoolean(useFeaturesValue);
	}

	/**
	 * Entry point called through GenerateScript. The steps run in this order because each later
	 * step reads fields the earlier ones set. Throws BuildException when the product yields
	 * neither features nor plugins.
	 */
	protected void generate(PrintWriter writer) {
	    if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
	        ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generate");
	    }

		calculateNumberFeaturesAndPlugins();

		// Both counts are zero when no id property exists, or when every listed plugin was
		// missing, because missing plugins are not counted.
		if(numFeatures == 0 && numPlugins == 0) {
			throw new BuildException("the product contains no features or plugins");
		}

        // Must run before primaryPlugin, which picks feature ids or plugin ids from this flag.
        // Boolean.parseBoolean gives true only for "true" in any case, and false for null.
        String useFeatS = getProject().getProperty(getPrefix() + USE_FEATURE_PROPERTY);
        usingFeatures = Boolean.parseBoolean(useFeatS);
        
	    if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
	        ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"usingFeatures: " + usingFeatures);
	    }
		primaryPlugin();
		generateProduct(writer);
        generateBuildEclipseproduct(writer);
		// Only one of the two copy sections is written. That step also fills allPlugins, so it
		// must come before generateBuildConfigIni.
		if(usingFeatures) {
		    generateFeatures(writer);
		}
		else {
			generatePlugins(writer);
		}
		generateBuildConfigIni(writer);
		
	}
    
    /**
     * Writes the top-level product target. Its buildType lists the targets the later steps write,
     * for example "build_plugins,build_eclipseproduct,build_config_ini" when features are not
     * used.
     */
    private void generateProduct(PrintWriter writer) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generateProduct");
        }
        getProject().log("Entering: generateProduct", Project.MSG_DEBUG);
        
        HashMap map = new HashMap();
        Template buildProduct = getFactory().templateFor(TEMPLATE_BUILD_PRODUCT);
        
        map.put(HASH_KEY_TYPE,usingFeatures ? "features" : "plugins");
	    String type = (usingFeatures ? "build_features" : "build_plugins") + ",build_eclipseproduct,build_config_ini";
        map.put(HASH_KEY_BUILD_TYPE,type);
        map.put(HASH_KEY_PRODUCT,productId);
        // calculateNumberFeaturesAndPlugins sets this property; "None" is written when every
        // plugin was found.
        String value = getProject().getProperty("rcp.developer.missing.plugins");
        if(value == null) {
        	value = "None";
        }
        map.put(HASH_KEY_NOT_FOUND_PLUGINS,value);
        
		writer.write(buildProduct.text(map));
    }
    

    /**
     * Writes the build_config_ini target, whose content is a property file at
     * ${Product-Configuration}/config.ini holding splash path, bundle list, default start level
     * and product id entries. Every entry reuses mapProperty: the comment and file keys set first
     * stay in the map, while key, default and value are overwritten for each entry.
     */
    private void generateBuildConfigIni(PrintWriter writer) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generateBuildConfigIni");
        }        
        
		// This is the version of the running platform, not of the product being built. Below 3.2,
		// including the 0.0.0 fallback, the older start-level syntax is used.
		PluginVersionIdentifier currentVersion = getEclipseVersion();
		boolean eclipse32 = currentVersion.isGreaterOrEqualTo(eclipse32vid);
		
        if(eclipse32) {
            ToolsLogger.log("generating config.ini for eclipse >= 3.2");
        } else {
            ToolsLogger.log("generating config.ini for eclipse < 3.2");
        	
        }
        
        getProject().log("Entering: generateBuildConfigIni", Project.MSG_DEBUG);
        
        HashMap  mapTarget   = new HashMap();
        HashMap  mapProperty = new HashMap();
        StringBuffer buf = new StringBuffer();
        Template target = getFactory().templateFor(TEMPLATE_TARGET);
        Template propertyFile = getFactory().templateFor(TEMPLATE_PROPERTY_FILE);
        Template propertyFileEnd = getFactory().templateFor(TEMPLATE_PROPERTY_FILE_END);
        Template entry = getFactory().templateFor(TEMPLATE_ENTRY);
        
        mapProperty.put(HASH_KEY_COMMENT,"Product Runtime Configuration File");
        mapProperty.put(HASH_KEY_FILE,"${Product-Configuration}/config.ini");
        buf.append(propertyFile.text(mapProperty));

        mapProperty.put(HASH_KEY_KEY,"osgi.splashPath");
        // Points the splash at the primary plugin's directory by its id alone, with no version.
        String value = "platform:/base/plugins/" + primaryPluginId;
        mapProperty.put(HASH_KEY_DEFAULT,value);
        mapProperty.put(HASH_KEY_VALUE,value);
        buf.append(entry.text(mapProperty));

        
        // Builds the comma-separated osgi.bundles value, reducing each element to a bare id. A
        // String first goes through stripVersion; if it has the "project|id|version" form from
        // generatePlugins, the middle part is kept, so "myproj|org.foo|1.0.0" becomes "org.foo".
        Iterator iterator = allPlugins.iterator();
        StringBuffer bundles = new StringBuffer(120);
        while(iterator.hasNext()) {
            Object data = iterator.next();
            String plugin = null;
            if(data instanceof FeatureInformation) {
                FeatureInformation fi = (FeatureInformation)data;
                plugin = fi.getId();
                
            } else if (data instanceof FeaturePluginData) {
                FeaturePluginData fpdata = (FeaturePluginData)data;  
                plugin = fpdata.getId();  
            }
            if(data instanceof String) {
                plugin = (String)data;
                plugin = stripVersion(plugin);
            }

            // before we write out the plugin we must clean it up
            int pos = plugin.indexOf("|");
            if(pos >= 0) {
                plugin = plugin.split("\\|")[1]; // projectName|id|version
            }
            // From 3.2 on, org.eclipse.osgi is left out of the list; below 3.2, every id is
            // appended.
            if(eclipse32) {
            	
	            if(!plugin.trim().equals("org.eclipse.osgi")) {

	               bundles.append(bundles.length() > 0 ? "," : "").append(plugin);
	            }
            } else {
                bundles.append(bundles.length() > 0 ? "," : "").append(plugin);
            }
            
            // Start-level suffixes go right after the id. For 3.2 and later, the input order
            // equinox.common, core.runtime, app gives
            // "org.eclipse.equinox.common@2:start,org.eclipse.core.runtime@start,app". Below 3.2,
            // core.runtime gets "@2:start" and equinox.common gets no suffix. update.configurator
            // gets "@3:start" in both cases.
            if(plugin.trim().equals("org.eclipse.core.runtime")) {
                if(eclipse32) {
                   bundles.append("@start");	
                }
                else {
                    bundles.append("@2:start");
                }
            }
            else if(plugin.trim().equals("org.eclipse.update.configurator")) {
            	bundles.append("@3:start");
            }
            else if(plugin.trim().equals("org.eclipse.equinox.common")) {
            	if(eclipse32) {
            		bundles.append("@2:start");	
            	}
            }	
            
            
        }
        mapProperty.put(HASH_KEY_KEY,"osgi.bundles");
        mapProperty.put(HASH_KEY_DEFAULT,bundles.toString());
        mapProperty.put(HASH_KEY_VALUE,bundles.toString());
        buf.append(entry.text(mapProperty));
        
        
        // Bundles listed without an explicit level start at level 4.
        mapProperty.put(HASH_KEY_KEY,"osgi.bundles.defaultStartLevel");
        mapProperty.put(HASH_KEY_DEFAULT,"4");
        mapProperty.put(HASH_KEY_VALUE,"4");
        buf.append(entry.text(mapProperty));


        // Left as an Ant reference to product(id), without the prefix, so it is resolved when the
        // generated script runs.
        mapProperty.put(HASH_KEY_KEY,"eclipse.product");
        mapProperty.put(HASH_KEY_DEFAULT,"${"+PRODUCT_ID_PROPERTY+"}");
        mapProperty.put(HASH_KEY_VALUE,"${"+PRODUCT_ID_PROPERTY+"}");
        buf.append(entry.text(mapProperty));
        // The end template is rendered with the same map, which still holds the last entry's
        // values.
        buf.append(propertyFileEnd.text(mapProperty));
   

        mapTarget.put(HASH_KEY_COMMENT,"createating the config.ini file for the RCP");
        mapTarget.put(HASH_KEY_NAME,"build_config_ini");
        mapTarget.put(HASH_KEY_DESCRIPTION,"create the config.ini file for the RCP");
        mapTarget.put(HASH_KEY_CONTENTS,buf.toString());

        writer.write(target.text(mapTarget));
    }

    // removes a trailing "_major.minor.service" version from a plugin name
    private String stripVersion(String plugin) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: stripVersion");
        }
        
        String ret = plugin;

        // Only the text after the last underscore is examined. It is split at up to two dots into
        // at most three parts, the last part taking the rest. The suffix is removed only when
        // there are exactly three parts and each starts with an integer. "org.foo_1.2.3" gives
        // "org.foo", and so does "org.foo_1.2.3.v1", since "3.v1" parses from its leading digit.
        // "org.foo_bar" and "org.foo_1.2" are returned unchanged.
        int pos = plugin.lastIndexOf("_");
        if(pos >= 0){	
            boolean bad = false;
            ArrayList numbers = new ArrayList(3);
            String ending = plugin.substring(pos + 1);
            int start = 0;
            int end = ending.indexOf(".");
            if(end >= 0) {
                numbers.add(ending.substring(start,end));
                start = end + 1;
            }
            end = ending.indexOf(".",start);
            if(end >= 0) {
                numbers.add(ending.substring(start,end));
                start = end + 1;
            }
            numbers.add(ending.substring(start));
            
            if(numbers.size() == 3) {
                // NumberFormat.parse(String) throws ParseException only when no number can be read
                // at the start, so text after the digits is accepted; an empty part such as the
                // middle of "1..3" fails.
                NumberFormat format = NumberFormat.getIntegerInstance();
                for(int i = 0;i < numbers.size();i++) {
                    try {
                    	format.parse(numbers.get(i).toString());
                    } catch(ParseException e) {
                        bad = true;
                    }
                }
            } else {
                bad = true;
            }

            if(!bad) {
                ret = plugin.substring(0,pos);
            }
            
        }
        return ret;
    }

    /**
     * Writes the build_eclipseproduct target, a property file at ${Product-Root}/.eclipseproduct
     * with the primary plugin's version, the product name and an Ant reference to product(id). It
     * relies on primaryPlugin having set primaryPluginVersion, and reuses the map the same way
     * generateBuildConfigIni does.
     */
    private void generateBuildEclipseproduct(PrintWriter writer) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generateBuildEclipseproduct");
        }        
        getProject().log("Entering: generateBuildEclipseproduct", Project.MSG_DEBUG);
        
        HashMap  mapTarget   = new HashMap();
        HashMap  mapProperty = new HashMap();
        StringBuffer buf = new StringBuffer();
        Template target = getFactory().templateFor(TEMPLATE_TARGET);
        Template propertyFile = getFactory().templateFor(TEMPLATE_PROPERTY_FILE);
        Template propertyFileEnd = getFactory().templateFor(TEMPLATE_PROPERTY_FILE_END);
        Template entry = getFactory().templateFor(TEMPLATE_ENTRY);
        
        mapProperty.put(HASH_KEY_COMMENT,"Eclipse Product File");
        mapProperty.put(HASH_KEY_FILE,"${Product-Root}/.eclipseproduct");
        buf.append(propertyFile.text(mapProperty));

        mapProperty.put(HASH_KEY_KEY,"version");
        mapProperty.put(HASH_KEY_DEFAULT,primaryPluginVersion);
        mapProperty.put(HASH_KEY_VALUE,primaryPluginVersion);
        buf.append(entry.text(mapProperty));

        mapProperty.put(HASH_KEY_KEY,"name");
        // The name is read now from the prefixed property and written as literal text, unlike the
        // id entry below.
        mapProperty.put(HASH_KEY_DEFAULT,getProject().getProperty(getPrefix() + "product(name)"));
        mapProperty.put(HASH_KEY_VALUE,getProject().getProperty(getPrefix() + "product(name)"));
        buf.append(entry.text(mapProperty));


        mapProperty.put(HASH_KEY_KEY,"id");
        mapProperty.put(HASH_KEY_DEFAULT,"${"+PRODUCT_ID_PROPERTY+"}");
        mapProperty.put(HASH_KEY_VALUE,"${"+PRODUCT_ID_PROPERTY+"}");
        buf.append(entry.text(mapProperty));
        buf.append(propertyFileEnd.text(mapProperty));
   

        mapTarget.put(HASH_KEY_COMMENT,"createating the .eclipseproduct file for" +
                "the RCP");
        mapTarget.put(HASH_KEY_NAME,"build_eclipseproduct");
        mapTarget.put(HASH_KEY_DESCRIPTION,"create the .eclipseproduct file for the RCP");
        mapTarget.put(HASH_KEY_CONTENTS,buf.toString());

        writer.write(target.text(mapTarget));

    }
    
    /**
     * Writes the feature build. A listed feature that is a workspace project gets a build-feature
     * section. Any other feature has its FeatureInformation passed to generateSystemBundles, which
     * writes a copy target named copy_ plus the id with dots turned into underscores. Throws
     * BuildException when there are no features.
     */
    private void generateFeatures(PrintWriter writer) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generateFeatures");
        }
        getProject().log("Entering: generateFeatures", Project.MSG_DEBUG);
        
        HashMap map = new HashMap();
		ArrayList localFeatures = new ArrayList();
		ArrayList systemFeatures = new ArrayList();
		StringBuffer buf = new StringBuffer();
		Template buildFeatures = getFactory().templateFor(TEMPLATE_BUILD_FEATURES);
		Template buildFeature = getFactory().templateFor(TEMPLATE_BUILD_FEATURE);
		Template buildFeaturesEnd = getFactory().templateFor(TEMPLATE_BUILD_FEATURES_END);
		buf.append("depends=\"");
		if(numFeatures > 0) {
			Iterator iterator = features.iterator();
			while(iterator.hasNext()) {
				FeaturePluginData fpdata = (FeaturePluginData)iterator.next();	
				String feature = fpdata.getId();
                IProject project = null;
				try {
	                project = ResourceUtils.findProjectForId(feature,ResourceUtils.FEATURE_TYPE);	
	                // Called for every listed feature, whether or not it is in the workspace, so
	                // allPlugins gets plugin keys for both kinds.
	                allPlugins.addAll(ResourceUtils.findPluginsForFeatureId(feature).keySet());
				} catch (CoreException ce ) {
				    throw new BuildException("Internal error trying to find feature " + feature + " in workspace",ce);	
				}
				// null means the feature is not a workspace project;
				// PluginFeatureData.featureFromId then supplies its installed location.
				if(project == null) {
                    FeatureInformation fi = null;
                    try {
                       fi = PluginFeatureData.featureFromId(feature);
                    } catch(CoreException ce) {
                                throw new BuildException("Internal error, could not get information of feature " + feature,ce);
                    }

                     buf.append("copy_"+feature.replace('.','_')+" ");
					systemFeatures.add(fi);
				}
				else {
					localFeatures.add(feature);
				}
                map.put(HASH_KEY_FEATURE_ID,feature);
				
			}
			buf.append("\"");
			// The systemBundles placeholder is rendered empty. Installed features are written as
			// separate targets by generateSystemBundles after the local sections.
			map.clear();
			map.put(HASH_KEY_SYSTEM_BUNDLES,"");
			writer.write(buildFeatures.text(map));
			
			Iterator localIterator = localFeatures.iterator();
			while(localIterator.hasNext()) {
                String featureId = (String)localIterator.next();
                map.clear();
                map.put(HASH_KEY_FEATURE_ID,featureId);
	            writer.write(buildFeature.text(map));
			}

			map.clear();
			generateSystemBundles(systemFeatures,writer,true);
			
			
			writer.write(buildFeaturesEnd.text(map));
						
		}
		else {
			throw new BuildException("use features was selected but no features were specified");
		}
    }

    /**
     * Writes one copy target per installed entry. With feature true, the list holds
     * FeatureInformation and the whole feature directory is copied to ${Product-Features}. With
     * feature false, it holds FeaturePluginData and the bundle is copied to ${Product-Plugins}.
     * The target name is copy_ plus the id with dots as underscores, for example
     * copy_org_eclipse_ui. The map is not cleared between entries, but all six keys are set again
     * before each template is written.
     */
    private void generateSystemBundles(ArrayList systemBundles,PrintWriter writer,boolean feature) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generateSystemBundles");
        }
        getProject().log("Entering: generateSystemFeatures", Project.MSG_DEBUG);

        HashMap  map = new HashMap();
        Template buildSystem = getFactory().templateFor(TEMPLATE_BUILD_SYSTEM);
        Template buildSystemJar = getFactory().templateFor(TEMPLATE_BUILD_SYSTEM_JAR);
        Iterator iterator = systemBundles.iterator();
        while(iterator.hasNext()) {
            String id = null;
            if(feature) {
                FeatureInformation info = (FeatureInformation)iterator.next();
                id = info.getId();
                // The location is split into its last segment and its parent:
                // /eclipse/features/org.foo_1.0.0 gives feature "org.foo_1.0.0" and src
                // "/eclipse/features".
                IPath featureP = new Path(info.getFeatureLocation().getAbsolutePath());
                String featureLoc = featureP.segment(featureP.segmentCount() - 1);
                featureP = featureP.removeLastSegments(1);
                map.put(HASH_KEY_TO_DIR,"${Product-Features}");
                map.put(HASH_KEY_TYPE,"feature");
                map.put(HASH_KEY_FEATURE,featureLoc);
                map.put(HASH_KEY_SRC,featureP.toFile().getAbsolutePath());
                map.put(HASH_KEY_FEATURE_NAME,id);
                map.put(HASH_KEY_BUILD_TARGET,"copy_" + id.replace('.','_'));
                writer.write(buildSystem.text(map));
                

            }
            else {
                FeaturePluginData fpdata = (FeaturePluginData)iterator.next();
                id = fpdata.getId();
                BundleManager manager = BundleManager.getInstance();
                Bundle bundle = manager.getBundle(id);
                
             
                
                // BundleManager resolves where the installed bundle lives. A null path means no
                // copy target is written for it, only a log line.
                IPath bundlePath = manager.getLocation(bundle,id);
            	
                
                if(bundlePath != null) {
	                int lastIndex = bundlePath.segmentCount() -1;
	                
	                String bundleLoc = bundlePath.segment(lastIndex);
	                
	                
	                map.put(HASH_KEY_TYPE,"plugin");
	                map.put(HASH_KEY_TO_DIR,"${Product-Plugins}");
	                map.put(HASH_KEY_FEATURE,bundleLoc);
	                map.put(HASH_KEY_FEATURE_NAME,id);
	                map.put(HASH_KEY_BUILD_TARGET,"copy_" + id.replace('.','_'));
	                
	                // A jarred bundle is copied as the single file at bundlePath. A directory
	                // bundle uses its parent as src and its directory name as the feature value,
	                // and is rendered with the other template.
	                if(manager.isBundleJar(id)) {
	                    map.put(HASH_KEY_SRC,bundlePath.toFile().getAbsolutePath());
	                    writer.write(buildSystemJar.text(map));
	                }
	                else {
	 	               map.put(HASH_KEY_SRC,bundlePath.removeLastSegments(1).toFile().getAbsolutePath());
	 	               writer.write(buildSystem.text(map));
	                }
                } else {
                	getProject().log("Could not get a path for bundle " + bundle.getSymbolicName());
                }

                
    		}
            
        }
    }

    /**
     * Writes the plugin build when features are not used. A plugin found in the workspace is
     * recorded as "project|id|version" and gets a build-bundle and a jar-bundle section. Any other
     * plugin goes to generateSystemBundles for a copy target. Both groups are then added to
     * allPlugins for config.ini. Throws BuildException when no plugin was counted.
     */
    private void generatePlugins(PrintWriter writer) {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: generatePlugins");
        }
        getProject().log("Entering: generatePlugins", Project.MSG_DEBUG);
        
		HashMap map = new HashMap();
		ArrayList localBundles = new ArrayList();
		ArrayList systemBundles = new ArrayList();
		StringBuffer buf = new StringBuffer();
		Template buildPlugins = getFactory().templateFor(TEMPLATE_BUILD_PLUGINS);
		Template buildPlugin = getFactory().templateFor(TEMPLATE_BUILD_BUNDLE);
		Template buildPluginsEnd = getFactory().templateFor(TEMPLATE_BUILD_PLUGINS_END);
		Template buildJarBundle = getFactory().templateFor(TEMPLATE_JAR_BUNDLE);
		
		buf.append("depends=\"");
        boolean first = true;
		if(numPlugins > 0) {
			Iterator iterator = plugins.iterator();
			while(iterator.hasNext()) {
				FeaturePluginData fpdata = (FeaturePluginData)iterator.next();	
				String id = fpdata.getId();
				String version = fpdata.getVersion();
				getProject().log("processing plugin " + id);
				IProject project = null;
				try {
                   project = ResourceUtils.findProjectForId(id,ResourceUtils.PLUGIN_TYPE);
				} catch (CoreException ce) {
				    throw new BuildException("Internal error trying to find plugin " + id + " in workspace",ce);
				}
				// null means the plugin is not a workspace project, so its data object is kept for
				// generateSystemBundles.
				if(project == null) {
				    getProject().log("project not found for " + id + " processing system lookup");
                    if(first) {
                        first = false;
                    } else {
                        buf.append(",");
                    }
					buf.append("copy_"+id.replace('.','_')+" ");
					systemBundles.add(fpdata);
				}
				else {
					String projectName = project.getName();
                    getProject().log("project for " + id + " calling local build");
					localBundles.add(projectName + "|" + id + "|" + version);
				}
			}
			buf.append("\"");
			map.clear();
			map.put(HASH_KEY_SYSTEM_BUNDLES,"");
			
			writer.write(buildPlugins.text(map));
			
			Iterator localIterator = localBundles.iterator();
			while(localIterator.hasNext()) {
				String idVer = (String)localIterator.next();
			    ToolsLogger.log("**processing idVer = " + idVer);
				// Splits "project|id|version" back into three tokens: "myproj|org.foo|1.0.0" gives
				// project "myproj", id "org.foo" and version "1.0.0". The array holds exactly
				// three tokens.
				StringTokenizer tokenizer = new StringTokenizer(idVer,"|");
				String[] tokens = new String[3];
				int i = 0;
				while(tokenizer.hasMoreTokens()) {
				   tokens[i] = tokenizer.nextToken();	
				   i++;
				}
				map.clear();
				map.put(HASH_KEY_PLUGIN_ID,tokens[1]);
				map.put(HASH_KEY_PLUGIN_PROJECT,tokens[0]);
				map.put(HASH_KEY_TYPE,"plugins");
				map.put(HASH_KEY_VERSION,tokens[2]);
				writer.write(buildPlugin.text(map));
				// Both sections get the same map, so the jar-bundle template sees the same id,
				// project, type and version.
				writer.write(buildJarBundle.text(map));
			}
			
			generateSystemBundles(systemBundles,writer,false);

			// The map is not cleared here. Besides product, it still holds the last local plugin's
			// entries, or the systemBundles entry when there were no local plugins.
			map.put(HASH_KEY_PRODUCT,productId);
			writer.write(buildPluginsEnd.text(map));

			// Added only after every section is written; generateBuildConfigIni reads the list
			// afterwards.
			allPlugins.addAll(systemBundles);
			allPlugins.addAll(localBundles);
		}
		else {
			throw new BuildException("use features was not selected but no plugins were specified");
		}
    }

    /**
     * Fills productId, features and plugins from the prefixed product properties and counts them.
     * Neither list is cleared here, so a second call would append duplicates.
     */
    private void calculateNumberFeaturesAndPlugins() {
        if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: calculateNumberFeaturesAndPlugins");
        }
        
        
        getProject().log("Entering: calculateNumberFeaturesAndPlugins", Project.MSG_DEBUG);

        productId = getProject().getProperty(getPrefix() + PRODUCT_ID_PROPERTY);
        
        String ids = getProject().getProperty(getPrefix() + FEATURE_ID_PROPERTY);
		String versions = getProject().getProperty(getPrefix() + FEATURE_VERSION_PROPERTY);
		StringTokenizer tokenizer = null;
		StringTokenizer tokenizerVersion = null;
		// Feature ids and versions are paired by position: ids "a,b" with versions "1.0,2.0" give
		// a at 1.0 and b at 2.0. The versions property must be present and have at least as many
		// entries. Otherwise the tokenizer constructor throws on null, or nextToken throws
		// NoSuchElementException.
		if(ids != null) {
			tokenizer = new StringTokenizer(ids,",");
			tokenizerVersion = new StringTokenizer(versions,",");
			while(tokenizer.hasMoreTokens()) {
				features.add(new FeaturePluginData(tokenizer.nextToken(),tokenizerVersion.nextToken(),FeaturePluginData.FEATURE));
				numFeatures++;
			}
		}
		
		ids = getProject().getProperty(getPrefix() + PLUGIN_ID_PROPERTY);
		if(ids != null) {
			BundleManager manager = BundleManager.getInstance();
			tokenizer = new StringTokenizer(ids,",");
			while(tokenizer.hasMoreTokens()) {
				String id = tokenizer.nextToken();
				IProject project = null;
				try {
				   project = ResourceUtils.findProjectForId(id,ResourceUtils.PLUGIN_TYPE);
				} catch (CoreException ce) {
				    throw new BuildException("Internal error trying to find plugin " + id + " in workspace",ce);
				}
				String version = null;
				// The version comes from the workspace manifest when the plugin is a project.
				// Otherwise it comes from the Bundle-Version header of the bundle installed in the
				// running platform.
				if(project == null) {
					Bundle bundle = manager.getBundle(id);
					// A plugin found in neither place is appended to
					// rcp.developer.missing.plugins, so an existing "a" plus id "b" gives "a,b".
					// It is then left out of plugins, because version stays null.
					if(bundle == null) {
						String missingPlugins = getProject().getProperty("rcp.developer.missing.plugins");
						if(missingPlugins == null || missingPlugins.length() == 0) {
							missingPlugins = id;
						} else {
							missingPlugins = missingPlugins + "," + id;
						}
						getProject().setProperty("rcp.developer.missing.plugins", missingPlugins);
						getProject().log("could not get bundle for id " + id + " this plugin/fragment will need to be coppied in manually");
					}
					else {
				       Dictionary dict = bundle.getHeaders();
				       version = dict.get(Constants.BUNDLE_VERSION).toString();
					}
				}
				else {
					PluginManifest manifest = new PluginManifest(project.getLocation().toFile());
					try {
						// getLibraryPaths is called before the version is read, the same order as
						// in processExtension. A CoreException becomes a BuildException without
						// the cause attached.
						manifest.getLibraryPaths();
						version = manifest.getVersion();
					} catch (CoreException ce) {
						throw new BuildException("could not get the version of plugin " + id);
					}
				}
				if(version != null) {
					plugins.add(new FeaturePluginData(id,version,FeaturePluginData.PLUGIN));
					numPlugins++;
				}
			}
		} 
	}
	
    /**
     * Searches the product's plugins for the one that declares the product. With usingFeatures
     * set, the ids come from the workspace features' manifests; otherwise they come from the
     * plugin id property. Plugins that are not workspace projects, or that have no extensions, are
     * skipped. processExtension sets the primary fields for each remaining plugin, and the search
     * stops at the first match. Throws BuildException when the product name or the id list is
     * missing.
     */
    private void primaryPlugin() {
        if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
            ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: primaryPlugin");
        }

		String productName = getProject().getProperty(getPrefix() + "product(name)");
		if(productName == null) {
			throw new BuildException("could not find product name make sure the .product file is loded");
		}
		getProject().log("product Name = " + productName,Project.MSG_VERBOSE);
		String ids = null;
		if(usingFeatures ) {
		    ids = getPluginsFromFeature(getProject().getProperty(getPrefix() + FEATURE_ID_PROPERTY));
		}
		else {
		    ids = getProject().getProperty(getPrefix() + PLUGIN_ID_PROPERTY);
		}
		
		if(ids == null) {
			throw new BuildException("could not find any plugins make sure the .product file is loded");
		}

		if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
	        ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"Searching for Primary plugin in " + ids);
		}
		getProject().log("Searching for Primary plugin in " + ids,Project.MSG_VERBOSE);

		StringTokenizer tokenizer = new StringTokenizer(ids,",");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			
            if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
                ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"looking up project with ID " + id);
            }
            getProject().log("looking up project with ID " + id);
            try {
	            IProject iproj = ResourceUtils.findProjectForId(id,ResourceUtils.PLUGIN_TYPE);
	            if(iproj == null) {
	                continue;
	            }
				IFile file = iproj.getFile(pluginPath);
				IPath path = file.getLocation();
				
				if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
					ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"peocessing plugin path " + path.removeLastSegments(1).toFile());
				}
				getProject().log("peocessing plugin path " + path.removeLastSegments(1).toFile(),Project.MSG_VERBOSE);
				
				ArrayList extensions = processExtension(path.removeLastSegments(1).toFile());
				if(extensions == null) {
				    getProject().log("No extensions found in  " + path.removeLastSegments(1).toFile());
					
					if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
					    ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"No extensions found in  " + path.removeLastSegments(1).toFile());
					}
					// not all plugins have extensions some are libraries
					continue;
				}
				Iterator iter = extensions.iterator();
				while(iter.hasNext()) {
					// Each extension is encoded as "extensionId|point"; the text before the first
					// bar is the id.
					String element = (String)iter.next();
					int pos = element.indexOf("|");
					String extid = element.substring(0,pos);
					String point = element.substring(pos+1);
					
					if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
						ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"processing extension " + extid + " point " + point);
					}
					getProject().log("processing extension " + extid + " point " + point,Project.MSG_VERBOSE);
					// A plugin org.foo with an extension "product" on point
					// org.eclipse.core.runtime.products matches productId "org.foo.product".
					if(point.equals("org.eclipse.core.runtime.products") && (primaryPluginId + "." + extid).equals(productId)) {
					    return;
					}
				}
            } catch (CoreException ce) {
                throw new BuildException("error trying to find project " + id,ce);
            }
		}
	}
	

	/**
	 * Reads the manifest in pluginDir and returns its extensions. As a side effect it stores the
	 * plugin's id and version in the primary plugin fields. primaryPlugin treats a null result as
	 * a plugin without extensions.
	 */
	private ArrayList processExtension(File pluginDir) throws CoreException  {
	    if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
	        ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: processExtension");
	    }
		PluginManifest manifest = new PluginManifest(pluginDir);
		manifest.getLibraryPaths();
		primaryPluginId = manifest.getId();
		primaryPluginVersion = manifest.getVersion();

		if(ToolsTracer.isDebugging() && ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
			ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION,"Processing  " + pluginDir + " found id " + 
			        primaryPluginId + " version " + primaryPluginVersion);
		}
		
		return manifest.getExtensions();
	}

	/**
	 * Runs Ant's XmlProperty on the file so its elements and attributes become project properties
	 * under pfx. For example, the id attribute of a plugin element in feature.xml becomes pfx plus
	 * ".feature.plugin(id)".
	 */
	private void loadXmlFile(IPath path,String pfx) {
		XmlProperty xmlp = new XmlProperty();
		xmlp.setProject(getProject());
		xmlp.setPrefix(pfx);
		xmlp.setFile(path.toFile());
		xmlp.execute();
		
	}
	
	/**
	 * Turns comma-separated feature ids into a comma-separated list of their plugin ids by loading
	 * each workspace feature's feature.xml, with the feature id as property prefix. Features that
	 * are not workspace projects add nothing. XmlProperty joins the ids of repeated plugin
	 * elements with commas, so one feature can contribute several ids.
	 */
	private String getPluginsFromFeature(String ids) {
	    if(ToolsTracer.isTracing(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION)) {
	        ToolsTracer.trace(ToolsDebugOptions.CONFIGURATION_SCRIPT_GENERATION_TRACE,"Entering: getpluginsFromFeature");
	    }
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		StringTokenizer tokenizer = new StringTokenizer(ids,",");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			try {
                 IProject iproject = ResourceUtils.findProjectForId(id,ResourceUtils.FEATURE_TYPE);	
				if(iproject != null){
					IFile file = iproject.getFile(featurePath); 
					IPath path = file.getLocation();
					loadXmlFile(path,id);
					if(first) {
						first = false;
					}
					else {
						buf.append(",");
					}
					buf.append(getProject().getProperty(id+".feature.plugin(id)"));	
				}
								
			} catch (CoreException ce) {
                throw new BuildException("failure finding a project for id " + id,ce);
			}

		}
		return buf.toString();
	}

    /**
     * Fixed names reported through GenerateScript; the generated project is "build-configuration"
     * and its default target is "build_configuration".
     */
    public String projectName() {
        return "build-configuration";
    }

    /* (non-Javadoc)
     * @see com.lanrivia.tools.ant.GenerateScript#defaultTarget()
     */
    public String defaultTarget() {
        return "build_configuration";
    }


    public String editKey() {
        return "generateBuildCOmponent";
    }
    
	/**
	 * Returns the running platform version, computed once and cached in eclipseVersion. It starts
	 * from the Bundle-Version of org.eclipse.core.runtime. For runtime 3.5, it takes the version
	 * of org.eclipse.jdt.ui instead when that is 3.6. When the result has an empty qualifier, the
	 * build id from the about.mappings of org.eclipse.jdt becomes the qualifier with a "v" in
	 * front, so 3.2.0 with build id "123" gives 3.2.0.v123.
	 */
	public static PluginVersionIdentifier getEclipseVersion() {
		if(eclipseVersion == null) {
			try {
				// first try the core runtime plug-in version
				eclipseVersion = getVersion("org.eclipse.core.runtime");
				if(eclipseVersion.getMajorComponent() == 3 && eclipseVersion.getMinorComponent() == 5) {
					PluginVersionIdentifier version = getVersion("org.eclipse.jdt.ui");
					if(version.getMajorComponent() == 3 && version.getMinorComponent() == 6) {
						// only if in 3.6 do we replace the version number
						eclipseVersion = version;
					}
				}
				String buildId = eclipseVersion.getQualifierComponent().length() == 0 ? readBuildId("org.eclipse.jdt", "about.mappings") : null;
				if(buildId != null) {
					// without a qualifier, use the build id from about.mappings
					eclipseVersion = new PluginVersionIdentifier(eclipseVersion.getMajorComponent(), eclipseVersion.getMinorComponent(), eclipseVersion.getServiceComponent(),
						"v" + buildId);
				}
			} catch (Exception e) {
				// ignore
			}
			// Any exception stops the lookup with whatever value was set so far. A missing jdt.ui
			// keeps the runtime version; a missing runtime bundle makes getVersion return null,
			// and the value falls back to 0.0.0, which generateBuildConfigIni treats as older than
			// 3.2.
			if(eclipseVersion == null) {
				eclipseVersion = new PluginVersionIdentifier(0, 0, 0);
			}
		}
		return eclipseVersion;
	}

	/**
	 * Returns null when no bundle with that id is installed; otherwise it parses the bundle's
	 * Bundle-Version header.
	 */
	public static PluginVersionIdentifier getVersion(String pluginId) {
		Bundle bundle = Platform.getBundle(pluginId);
		if(bundle == null) {
			return null;
		}
		String version = bundle.getHeaders().get(Constants.BUNDLE_VERSION);
		return new PluginVersionIdentifier(version);
	}


	/**
	 * Returns the trimmed text after "0=" on the first line that starts with it, so "0=123" gives
	 * "123". A missing bundle or file, a read error or no such line gives null. The stream is
	 * closed whenever it was opened.
	 */
	private static String readBuildId(String pluginId, String fileName) {
		InputStream stream = null;
		try {
			URL url = getUrl(pluginId, fileName);
			stream = url.openStream();
			String line;
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
			while(true) {
				line = reader.readLine();
				if(line == null)
					break;
				if(line.startsWith("0=")) {
					return line.substring(2).trim();
				}
			}
		} catch (Exception e) {
			// ignored, just return null
		} finally {
			try {
				if(stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				// swallow, can't recover
			}
		}
		return null;
	}

	/**
	 * Resolves a path inside an installed bundle through Bundle.getEntry. Returns null for null
	 * arguments or an unknown bundle.
	 */
	public static URL getUrl(String pluginId, String relativePath) {
		if(pluginId == null || relativePath == null) {
			return null;
		}
		Bundle bundle = Platform.getBundle(pluginId);
		if(bundle != null) {
			return bundle.getEntry(relativePath);
		}
		return null;
	}

}

/*
 * Debug option keys, each built from the plugin id, "/debug/" and an area name, so that
 * ToolsTracer can check and emit tracing for each area separately. For example, BundleManager
 * passes BUNDLE_MANAGER to both isTracing and trace.
 */
package com.lanrivia.tools;

public interface ToolsDebugOptions
{
	public static final String CONFIGURATION_SCRIPT_GENERATION = ToolsPlugin.ID + "/debug/ConfigScriptGeneration";
	public static final String CONFIGURATION_SCRIPT_GENERATION_TRACE = ToolsPlugin.ID + "/debug/ConfigScriptGenerationTrace";
	
	public static final String ELEMENT_SCRIPT_GENERATION = ToolsPlugin.ID + "/debug/ElementScriptGeneration";

	public static final String JAR_SCRIPT_GENERATION = ToolsPlugin.ID + "/debug/JarScriptGeneration";

	public static final String RESOURCE_UTILS = ToolsPlugin.ID + "/debug/ResourceUtils";

	/**
	 * Evaluates to "com.lanrivia.tools/debug/BundleManager".
	 */
	public static final String BUNDLE_MANAGER = ToolsPlugin.ID + "/debug/BundleManager";
	public static final String BUNDLE_MANAGER_PLUGINS = ToolsPlugin.ID + "/debug/BundleManagerPlugins";
	public static final String BUNDLE_MANAGER_TRACE = ToolsPlugin.ID + "/debug/BundleManagerTrace";

	public static final String PRODUCT_READER = ToolsPlugin.ID + "/debug/ProductReader";
	public static final String PRODUCT_READER_TRACE = ToolsPlugin.ID + "/debug/ProductReaderTracing";
	public static final String PRODUCT_READER_XML = ToolsPlugin.ID + "/debug/ProductReaderXmlDetail";
	public static final String PRODUCT_READER_SUMMARY = ToolsPlugin.ID+ "/debug/ProductReaderXmlSumary";
}

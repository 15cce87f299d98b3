package com.lanrivia.tools.plugin;

/**
 * <code>PluginInformation</code> holds the id, name and version of a plugin
 * read from its bundle manifest or plugin.xml.
 */
public class PluginInformation extends AbstractPluginInformation {

}

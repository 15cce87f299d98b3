package com.lanrivia.tools;

import org.eclipse.core.runtime.Plugin;

/**
 * The class is used to encapsulate this plugin interface as a singleton
 * 
 */
public class ToolsPlugin extends Plugin {

    private static ToolsPlugin plugin;

    /**
     * Returns the singleton instance of this plugin.
     * 
     * @return Get the singleton instance of this plugin
     */
    public static ToolsPlugin getDefault() {
        return plugin;
    }

    /**
     * Construct this plugin as a singleton
     */
    public ToolsPlugin() {
        super();
        plugin = this;
    }

}

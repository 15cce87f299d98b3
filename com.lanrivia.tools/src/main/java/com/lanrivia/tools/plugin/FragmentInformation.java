/*
 * Result type for fragment.xml reads; it adds no members of its own.
 */
package com.lanrivia.tools.plugin;

public class FragmentInformation extends AbstractPluginInformation {
    
    

}

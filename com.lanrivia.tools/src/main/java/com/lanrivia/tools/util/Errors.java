/*
 * Holds the numeric codes, 0x064 to 0x06C (100 to 108), that go in the code field of IStatus
 * objects built for CoreExceptions. XMLUtils, for one, passes them to
 * ResourceUtils.buildCoreException together with a message.
 */
package com.lanrivia.tools.util;

/**
 * Error codes used in exception statuses
 * 
 *
 */
public class Errors
{
	/**
	 * Private, so the class is never instantiated and the codes are reached only through the
	 * static fields.
	 */
	private Errors()
	{
	}


	// Tools specific
	static public int GenerateFeatureXMLTest_system_property_development_workspace             = 0x064;
	static public int XMLUtils_DOM_Exception_processing                                        = 0x065;
	static public int XMLUtils_SAX_Exception_processing                                        = 0x066;
	static public int XMLUtils_IO_Exception_processing                                         = 0x067;
	static public int XMLUtils_could_not_configure_the_xml_builder_factory                     = 0x068;
	static public int XMLUtils_could_not_configure_the_xml_parser                              = 0x069;
	static public int GenerateFeatureXML_the_original_feature_must_be_in_the_workspace         = 0x06A;
	static public int GenerateFeatureXML_the_new_feature_must_be_in_the_workspace              = 0x06B;
	static public int GenerateFeatureXML_the_original_feature_must_exist                       = 0x06C;
}

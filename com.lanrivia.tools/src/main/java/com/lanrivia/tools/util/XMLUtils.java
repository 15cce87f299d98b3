package com.lanrivia.tools.util;

import com.lanrivia.tools.ToolsLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLUtils
{

	private static DocumentBuilderFactory xmlFactory = null;
	private static DocumentBuilder xmlBuilder = null;

	
	public static XMLReader newXMLReader(String className) throws CoreException
	{
		XMLReader xmlreader = null;
		try
		{
			xmlreader = XMLReaderFactory.createXMLReader(className);
		}
		catch (SAXException e)
		{
			//Include the Throwable also
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR,0,
					"Failed to create XMLReader with class "+ className +
				 "\ntherefore no XML can be parsed\n", e));
		}
		return xmlreader;
	}

	/**
	 * <pre>
	 * Create an XMLReader.
	 * 1. Try the default method.
	 * 2. If the default method fails, the create a Crimson XML Parser and return that
	 * 3. If everything fails, tell the user what they might do.
	 * </pre>
	 */
					
	public static XMLReader newXMLReader() throws CoreException
	{		
		XMLReader xmlReader;
		try
		{
			xmlReader = XMLReaderFactory.createXMLReader();
		}
		catch ( SAXException e )
		{
			
			try
			{
				xmlReader = XMLReaderFactory.createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
			}
			catch ( SAXException e1 )
			{
				throw new CoreException( ToolsLog.createStatus( IStatus.ERROR, 0,
						"Failed to create XMLReader using both the default method and org.apache.crimson.parser.XMLReaderImpl\n" +
						"Try defining the org.xml.sax.driver property.\n" +
						"For example:\n\n   org.xml.sax.driver=org.apache.crimson.parser.XMLReaderImpl\n\n" +
						"You can define this property on the Ant command line.\n" +
						"For example:\n\n   -Dorg.xml.sax.driver=org.apache.crimson.parser.XMLReaderImpl\n\n" +
						"You can define this property when you launch Eclipse.\n" +
						"For example:\n\n   C:\\Programs\\eclipse_311\\eclipse.exe -vmargs -Dorg.xml.sax.driver=org.apache.crimson.parser.XMLReaderImpl\n\n", e ) );
			}
			
		}
		return xmlReader;
	}

	
	
	static public String nodeInfo(Node node) {
		StringBuffer ret = new StringBuffer();
		short type = node.getNodeType();
		switch(type) {
			case Node.ATTRIBUTE_NODE :
				ret.append("type: ATTRIBUTE_NODE");
				break;
				case Node.CDATA_SECTION_NODE :
					ret.append("type: CDATA_SECTION_NODE");
				break;
			case Node.COMMENT_NODE :
				ret.append("type: COMMENT_NODE");
				break;
			case Node.DOCUMENT_FRAGMENT_NODE :
				ret.append("type: DOCUMENT_FRAGMENT_NODE");  
				break;
			case Node.DOCUMENT_NODE :
				ret.append("type: DOCUMENT_NODE");  
				break;
			case Node.DOCUMENT_TYPE_NODE :
				ret.append("type: DOCUMENT_TYPE_NODE"); 
				break;
			case Node.ELEMENT_NODE :
				ret.append("type: ELEMENT_NODE"); 
				break;
			case Node.ENTITY_NODE :
				ret.append("type: ENTITY_NODE"); 
				break;
			case Node.ENTITY_REFERENCE_NODE :
				ret.append("type: ENTITY_REFERENCE_NODE");  
				break;
			case Node.NOTATION_NODE :
				ret.append("type: NOTATION_NODE");  
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
				ret.append("type: PROCESSING_INSTRUCTION_NODE");  
				break;
			case Node.TEXT_NODE :
				ret.append("type: TEXT_NODE");
				break;
			default:
				ret.append("type: unknown");
				break;
		}
		ret.append(" Name: ");
		ret.append(node.getNodeName());
		ret.append("Value:");
		ret.append(node.getNodeValue());
		return ret.toString();
	}

	public static String findElementNameAttributeValue(IFile xmlFile, String elementTag, String attributeTag)
			throws CoreException
	{
		return findElementNameAttributeValue(xmlFile, elementTag, attributeTag, 0);
	}

	/**
	 * Locates the element specified by the 'elementTag' in the given XML
	 * document assumed to be represented by 'xmlFile'. It then locates and
	 * returns the value of the attribute specified by the 'attributeTag' for
	 * the specified 'elementTag' element.
	 * 
	 * @param xmlFile
	 *            model of the XML file
	 * @param elementTag
	 *            name of the element tag
	 * @param attributeTag
	 *            name of the attribute to be found
	 * @return value of the specified attribute for the specified element
	 * @throws CoreException
	 */
	public static String findElementNameAttributeValue(IFile xmlFile, String elementTag, String attributeTag,
			int occurrence) throws CoreException
	{
		Node item;
		String ret = null;
		Document root = null;
		try (InputStream contents = xmlFile.getContents())
		{
			root = getXMLBuilder().parse(contents);
			int offset = occurrence;
			Element docElement = root.getDocumentElement();
			ArrayList list = new ArrayList();
			findElement(docElement, elementTag, list);
			if (offset < 0)
				offset = 0;
			if (offset >= 0 && offset < list.size())
			{
				item = (Node) list.get(offset);
				NamedNodeMap map = item.getAttributes();
				for (int i = 0; i < map.getLength(); i++)
				{
					Node attribute = map.item(i);
					if (attributeTag.equals(attribute.getNodeName()))
						ret = attribute.getNodeValue();
				}
			}
		}
		catch (DOMException e)
		{
			throw ResourceUtils.buildCoreException(IStatus.ERROR, Errors.XMLUtils_DOM_Exception_processing,
					"DOM Exception processing " + xmlFile.getName(), e);
		}
		catch (SAXException e)
		{
			throw ResourceUtils.buildCoreException(IStatus.ERROR, Errors.XMLUtils_SAX_Exception_processing,
					"SAX Exception processing " + xmlFile.getName(), e);
		}
		catch (IOException e)
		{
			throw ResourceUtils.buildCoreException(IStatus.ERROR, Errors.XMLUtils_IO_Exception_processing,
					"IO Exception processing " + xmlFile.getName(), e);
		}
		return ret;
	}

	/**
	 * Inner recursive method to find the elements with a given name.
	 * 
	 * @param node
	 * @param tag
	 * @param list
	 *            that accumulates the quantity of elements found that match the
	 *            element tag name.
	 */
	private static void findElement(Node node, String tag, ArrayList list)
	{
		if (tag.equals(node.getNodeName()))
		{
			list.add(node);
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			findElement(children.item(i), tag, list);
		}
	}

	/**
	 * Returns a shared document builder instance.
	 * 
	 * @return a DocumentBuilder instance
	 * @throws CoreException
	 *             if it fails to get one
	 */
	public static DocumentBuilder getXMLBuilder() throws CoreException
	{
		if (xmlBuilder == null)
		{
			try
			{
				xmlFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs
				xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xmlBuilder = xmlFactory.newDocumentBuilder();
			}
			catch (FactoryConfigurationError e)
			{
				throw ResourceUtils.buildCoreException(IStatus.ERROR,
						Errors.XMLUtils_could_not_configure_the_xml_builder_factory,
						"could not configure the xml builder factory", e);
			}
			catch (ParserConfigurationException e)
			{
				throw ResourceUtils.buildCoreException(IStatus.ERROR,
						Errors.XMLUtils_could_not_configure_the_xml_parser, "could not configure the xml parser", e);
			}
		}
		return xmlBuilder;
	}

}

/*
 * Parses one XML file with a SAX reader shared by all instances, logging every parse event through
 * ToolsLogger and appending all character data to an output buffer. Strip drives a run: it resets
 * the buffer and the problem lists, registers the instance as content and error handler on the
 * shared reader, and parses the file. The callbacks below then fill those fields, which the
 * getters expose afterwards. The file must be set through the one-argument constructor before
 * Strip is called.
 */
package com.lanrivia.tools.xml;

import com.lanrivia.tools.ToolsLogger;
import com.lanrivia.tools.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * THIS CLASS IS INCOMPLETE
 * 
 * Meant to strip certain elements (and their attributes) from an XML file;
 * currently it only logs the parse events and collects the character data.
 * 
 */
public class StripTags implements ContentHandler, ErrorHandler {

	/**
	 * Holds the SAXParseExceptions passed to error and fatalError, and is cleared at the start of
	 * each Strip run.
	 */
	private List errors;

	private List warnings;

	private File fileToProcess;

	/**
	 * Null until Strip or setOutput supplies a buffer; characters appends to it, so a parse
	 * started without one would fail.
	 */
	private StringBuffer output;

	private static XMLReader reader = null;
    static {
        try {
            reader = XMLUtils.newXMLReader();
        } catch ( Exception e ) {
            // Loading the class fails here if no reader can be made, so no instance exists without
            // one.
            throw new ExceptionInInitializerError( "could not initialize xml reader" );
        }
    }

	public StripTags() {
		this.errors = new ArrayList();
		this.warnings = new ArrayList();
		this.fileToProcess = null;
		this.output = null;
	}

	public static void main( String[] args ) {
		File file = null;
		try {
			// Only the first argument is read, and with none nothing runs.
			if ( args.length > 0 ) {
				file = new File( args[ 0 ] );
				StripTags strip = new StripTags( file );
				strip.Strip( new String[] { "extension" } );
			}
		} catch ( Exception e ) {
	        ToolsLogger.log( 
	            "exception processing " + file, e );
		}

	}

	/** Constructor
	 * 
	 * @param fileToProcess The file to process
	 */
	public StripTags( File fileToProcess ) {
		this();
		this.fileToProcess = fileToProcess;
	}

	public void Strip ( String[] elements ) throws IOException, SAXException {

		// Reset before parsing because the callbacks accumulate into these fields; without this,
		// results from earlier runs would mix in.
		this.output = new StringBuffer();
		errors.clear();
		warnings.clear();

		// Handlers are set on every call because the reader is static and may last have been given
		// to another instance.
		reader.setContentHandler( this );
		reader.setErrorHandler( this );
		// try-with-resources closes the stream even when parse throws.
		try ( FileInputStream in = new FileInputStream( this.fileToProcess ) ) {
			reader.parse( new InputSource( in ) );
		}

		// Only counts are logged here; callers read the details through getErrors and getWarnings.
		if ( errors.size() > 0 ) {
			ToolsLogger.log( 
				"run of Strip ended with " + errors.size() + " errors");
		}

		if ( warnings.size() > 0 ) {
			ToolsLogger.log( 
				"run of Strip ended with " + warnings.size() + " warnings");
		}

	}

	// ContentHandler implementation

	public void characters (
		char[] ch,
		int start,
		int length)
		throws SAXException {

		String s = new String( ch, start, length );
		ToolsLogger.log( "characters: " + s );
		// SAX may split one text node over several calls, so appending keeps the full text in
		// order.
		output.append( s );

	}

	public void endDocument () throws SAXException {
		ToolsLogger.log("endDocument");

	}

	public void endElement (String uri, String localName, String qName)
		throws SAXException {

		ToolsLogger.log(
			"endElement: " + uri + " " + localName + " " + qName);

	}

	public void endPrefixMapping (String prefix) throws SAXException {
		ToolsLogger.log(
			"endPrefixMapping: " + prefix );

	}

	public void ignorableWhitespace (char[] ch, int start, int length)
		throws SAXException {

		String s = new String( ch, start, length );
		// Bars around the text make whitespace visible in the log; this text is not added to
		// output.
		ToolsLogger.log( "ignorableWhitespace: |" + s + "|" );

	}

	public void processingInstruction (String target, String data)
		throws SAXException {
		ToolsLogger.log(
			"processingInstruction: " + target + " " + data );

	}

	public void setDocumentLocator (Locator locator) {
		ToolsLogger.log(
			"setDocumentLocator: " + locator );

	}

	public void skippedEntity (String name) throws SAXException {
		ToolsLogger.log( "skippedEntity: " + name );

	}

	public void startDocument () throws SAXException {
		ToolsLogger.log( "startDocument");

	}

	public void startElement (
		String uri,
		String localName,
		String qName,
		Attributes attributes)
		throws SAXException {

		ToolsLogger.log(
				"startelement: " + uri + " " + localName + " " + qName + " " );

		if ( attributes.getLength() > 0 ) {

			ToolsLogger.log( " attributes:" );
			for ( int i = 0; i < attributes.getLength(); i++ ) {
				// Attributes are logged by local name, so prefixes do not appear.
				ToolsLogger.log( attributes.getLocalName( i ) + "=" + attributes.getValue( i ) );
			}
		}	

	}

	public void startPrefixMapping (String prefix, String uri) throws SAXException {
		ToolsLogger.log( "startPrefixMapping: " + uri + " " + prefix );

	}

	// Error Handler implementations

	public void error (SAXParseException e) throws SAXException {
		this.errors.add( e );
	}

	/**
	 * Recorded like an ordinary error; this handler itself does not throw.
	 */
	public void fatalError (SAXParseException e) throws SAXException {
		this.errors.add( e );
	}

	public void warning (SAXParseException e) throws SAXException {
		this.warnings.add( e );
	}

	/**
	 * Returns the live list, which the next Strip call clears.
	 */
	public List getErrors() {
		return this.errors;
	}

	public List getWarnings() {
		return this.warnings;
	}

	public StringBuffer getOutput() {
		return output;
	}

	/**
	 * A buffer set here is replaced when Strip runs, since Strip always creates a new one.
	 */
	public void setOutput( StringBuffer output ) {
		this.output = output;
	}

}

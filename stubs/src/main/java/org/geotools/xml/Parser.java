/*
 * Stand-in for the XML parser of GeoTools' gt-xsd (not served). GML parsing is not available in
 * this build: parse always fails with an IOException.
 */
package org.geotools.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Parser {

	/**
	 * The configuration is ignored here, unlike gt-xsd's parser, which parses by it.
	 */
	public Parser(Configuration configuration) {
	}

	public Object parse(InputStream input) throws IOException, SAXException, ParserConfigurationException {
		throw new IOException("GML parsing is not available: gt-xsd is not part of this build");
	}
}

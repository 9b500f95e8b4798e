/*
 * Gives WPS processes a shared base that fetches a GML document from a URL and parses it into a
 * simple feature collection with the GeoTools GML3 parser. Subclasses call parseGML and must treat
 * a null result as a failed fetch or parse, because every checked error is logged at FINER and
 * swallowed.
 */
package com.brinorex.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.gml3.GMLConfiguration;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.util.logging.Logging;
import org.geotools.xml.Configuration;
import org.geotools.xml.Parser;
import org.xml.sax.SAXException;

public abstract class AbstractWpsProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(AbstractWpsProcess.class);

	protected AbstractWpsProcess(ProcessFactory factory) {
		super(factory);
	}

	protected SimpleFeatureCollection parseGML(String gmlURL) {
		// Applied to both the connect and the read phase, so a stalled server fails after 60
		// seconds instead of blocking the process.
		final int CONNECTION_TIMEOUT = 60000; // ms
		SimpleFeatureCollection parsedFeatures = null;
		URLConnection conn = null;
		try {
			URL srcURL = new URL(gmlURL);
			conn = srcURL.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream inputStream = conn.getInputStream()) {
				Configuration configuration = new GMLConfiguration();
				Parser gmlParser = new Parser(configuration);
				// The cast assumes the document holds simple features; any other result type
				// raises a ClassCastException that none of the handlers below catch.
				parsedFeatures = (SimpleFeatureCollection) gmlParser.parse(inputStream);
			}
		} catch (MalformedURLException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} catch (SAXException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		}

		return parsedFeatures;
	}
}

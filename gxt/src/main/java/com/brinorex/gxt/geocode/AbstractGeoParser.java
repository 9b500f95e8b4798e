/*
 * Each request builds a service URL and fetches and parses it with getDocument. Values are then
 * picked out of the DOM with XPath through getContent. Results go into the shared coordinate and
 * refinedAddress fields, so an instance holds only the outcome of its latest request. OpenKey is
 * the fallback key for the overloads that take none.
 */
package com.brinorex.gxt.geocode;

import org.locationtech.jts.geom.Coordinate;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.geotools.util.logging.Logging;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base of the geocoding service parsers. A parser requests a service's XML answer with
 * getDocument, reads it with getContent and leaves its result in coordinate and refinedAddress.
 */
public abstract class AbstractGeoParser {
	protected static final Logger LOGGER = Logging.getLogger(AbstractGeoParser.class);

	/** Connect and read timeout of a request, in milliseconds. */
	static final int TIMEOUT = 10000;

	/** The coordinate (x = longitude, y = latitude) of the last request. */
	protected Coordinate coordinate;

	/** The address the service gave back for the last request. */
	protected String refinedAddress;

	/** When set, an imprecise or ambiguous answer gives no coordinate. */
	protected boolean useCorrectAddress = false;

	/** The service key used when a call gives none. */
	protected String OpenKey;

	public abstract void SetOpenKey(String openKey);

	public abstract Coordinate geocode(String address) throws Exception;

	public abstract Coordinate geocode(String address, String openKey) throws Exception;

	public abstract String reverseGeocode(double lon, double lat) throws Exception;

	public abstract String reverseGeocode(double lon, double lat, String openKey) throws Exception;

	/**
	 * Requests the url and parses the answer as XML.
	 * @return the document, or null when the service cannot be reached or the answer is not XML
	 */
	protected Document getDocument(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			// The same 10000 ms limit applies to connecting and to reading, so a stalled service
			// ends the call with a logged failure instead of blocking.
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (InputStream in = connection.getInputStream()) {
				// try-with-resources closes the stream even when parsing throws.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, url + " : " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * @param tag XPath of the element, e.g. "/geocode/item[1]/address"
	 * @return the trimmed text of the first element found, or null when there is none
	 */
	protected String getContent(Document document, String tag) throws XPathExpressionException {
		// Evaluating as NODE yields the first match in document order; "/geocode/item/address"
		// with two items gives the first item's address.
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(tag, document, XPathConstants.NODE);
		// getTextContent joins the text of all descendants, and an empty element gives an empty
		// string, not null.
		return node == null ? null : node.getTextContent().trim();
	}
}

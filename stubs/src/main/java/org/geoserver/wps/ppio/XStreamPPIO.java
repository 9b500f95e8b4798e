/*
 * Stand-in for GeoServer's XStreamPPIO (GeoServer, the host that loads this plug-in, is not
 * served): the base of the encoders that write a process result as XML through XStream.
 */
package org.geoserver.wps.ppio;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;

import org.xml.sax.ContentHandler;

public abstract class XStreamPPIO {
	private final Class<?> type;

	protected XStreamPPIO(Class<?> type) {
		this.type = type;
	}

	/** The process result type this encoder takes. */
	public Class<?> getType() {
		return type;
	}

	public String getMimeType() {
		return "text/xml";
	}

	protected abstract XStream buildXStream();

	/**
	 * This is abstract in this stub, unlike GeoServer, whose XStreamPPIO encodes and decodes
	 * through buildXStream itself.
	 */
	public abstract void encode(Object object, ContentHandler handler) throws Exception;

	public abstract Object decode(InputStream input) throws Exception;
}

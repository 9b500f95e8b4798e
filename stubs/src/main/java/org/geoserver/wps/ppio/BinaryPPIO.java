/*
 * Stand-in for GeoServer's BinaryPPIO (GeoServer, the host that loads this plug-in, is not
 * served): the base of the encoders that write a process result as a stream of bytes.
 */
package org.geoserver.wps.ppio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This stub extends nothing, unlike GeoServer, where BinaryPPIO extends ComplexPPIO.
 */
public abstract class BinaryPPIO {
	private final Class<?> externalType;

	private final Class<?> internalType;

	private final String mimeType;

	protected BinaryPPIO(Class<?> externalType, Class<?> internalType, String mimeType) {
		this.externalType = externalType;
		this.internalType = internalType;
		this.mimeType = mimeType;
	}

	/** The process result type this encoder takes. */
	public Class<?> getType() {
		return internalType;
	}

	public Class<?> getExternalType() {
		return externalType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public abstract void encode(Object value, OutputStream os) throws Exception;

	public abstract Object decode(InputStream input) throws Exception;

	public String getFileExtension() {
		return "bin";
	}
}

/*
 * Stand-in for gt-shapefile's DbaseFileException (gt-shapefile is not served): a field or value
 * that the dBASE file cannot hold.
 */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;

public class DbaseFileException extends IOException {
	private static final long serialVersionUID = 1L;

	public DbaseFileException(String message) {
		super(message);
	}
}

/*
 * Stand-in for GeoServer's WPS storage cleaner (GeoServer, the host that loads this plug-in, is
 * not served). It only hands out the folder where processes and PPIOs keep temporary files.
 */
package org.geoserver.wps;

import java.io.File;

public class WPSStorageCleaner {

	/** The folder "wps" under the system temp dir, made when missing. */
	public File getStorage() {
		File storage = new File(System.getProperty("java.io.tmpdir"), "wps");
		storage.mkdirs();
		return storage;
	}
}

/*
 * Holds the local GeoServer settings used to publish process output: the data directory from the
 * environment, the WPS temp folder beneath it and a matching base URL. getStoredURL writes a
 * coverage there as a GeoTIFF and returns the base URL plus the file name.
 */
package com.brinorex.process;

import com.brinorex.gridcoverage.conversion.RasterSaveAsOp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.util.logging.Logging;

public class GeoServer {
	protected static final Logger LOGGER = Logging.getLogger(GeoServer.class);

	public static final int CONNECTION_TIMEOUT = 60000; // ms

	static final String GEOSERVER_DATA_DIR = "GEOSERVER_DATA_DIR";

	static final String baseURL = "http://localhost:8090/geoserver/temp/wps/";

	public static String getDataDir() {
		// Returns null when GEOSERVER_DATA_DIR is not set in the environment.
		String dataDir = System.getenv(GEOSERVER_DATA_DIR);

		return dataDir;
	}

	public static String getBaseURL() {
		return baseURL;
	}

	public static String getWPSTmpDir() {
		return getDataDir() + "/temp/wps/";
	}

	public static URL getStoredURL(GridCoverage2D srcCoverage) {
		URL url = null;

		try {
			// create tmp file name
			File tempolder = new File(getWPSTmpDir());
			// createTempFile picks an unused gc_*.tif name; if the folder is missing it throws
			// IOException, and the method then returns null.
			File fileToSave = File.createTempFile("gc_", ".tif", tempolder);

			RasterSaveAsOp saveAsOp = new RasterSaveAsOp();
			saveAsOp.saveAsGeoTiff(srcCoverage, fileToSave.getAbsolutePath());

			// url
			url = new URL(getBaseURL() + fileToSave.getName());

		} catch (MalformedURLException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		}
		return url;
	}
}

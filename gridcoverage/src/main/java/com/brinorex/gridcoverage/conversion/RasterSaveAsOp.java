/*
 * Writes a grid coverage to disk as a GeoTIFF through GeoTools' GeoTiffWriter.
 */
package com.brinorex.gridcoverage.conversion;

import java.io.File;
import java.io.IOException;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffWriter;

/**
 * Saves a grid coverage to a file.
 */
public class RasterSaveAsOp {

	/**
	 * Writes the coverage to filePath as a GeoTIFF (GeoTools' GeoTiffWriter).
	 */
	public void saveAsGeoTiff(GridCoverage2D inputGc, String filePath) throws IOException {
		GeoTiffWriter writer = new GeoTiffWriter(new File(filePath));
		try {
			// No write parameters are passed; dispose sits in finally so the writer is released
			// even when writing throws.
			writer.write(inputGc, null);
		} finally {
			writer.dispose();
		}
	}
}

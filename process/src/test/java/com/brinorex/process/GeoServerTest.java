/*
 * Checks that GeoServer.getStoredURL writes a coverage as a GeoTIFF into the WPS temp directory.
 * It also checks that the returned URL is the base URL followed by the new file name.
 */
package com.brinorex.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.junit.Test;

public class GeoServerTest {

	@Test
	public void storesGeoTiffAndGivesItsURL() throws Exception {
		// The pom points GEOSERVER_DATA_DIR at target/geoserver for the tests.
		File wps = new File(GeoServer.getWPSTmpDir());
		// Makes sure the directory exists, so the GeoTIFF can be read back from it below.
		wps.mkdirs();
		// A 2x2 grid over a 20 by 20 square in EPSG:5186, with the axis order forced to x first,
		// so each cell is 10 by 10.
		GridCoverage2D gc = new GridCoverageFactory().create("grid", new float[][] { { 1, 2 }, { 3, 4 } },
				new ReferencedEnvelope(200000, 200020, 500000, 500020, CRS.decode("EPSG:5186", true)));

		URL url = GeoServer.getStoredURL(gc);
		// The file name is the last path segment, for example "gc_….tif", and it is used both to
		// rebuild the expected URL and to open the stored file.
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		assertEquals(GeoServer.getBaseURL() + name, url.toString());
		assertTrue(name.startsWith("gc_") && name.endsWith(".tif"));

		GridCoverage2D stored = new GeoTiffReader(new File(wps, name)).read(null);
		assertEquals(gc.getEnvelope2D(), stored.getEnvelope2D());
		// Sample (1,1) of band 0 is the second value of the second row, 4, so this checks the cell
		// data survived the round trip, not just the envelope.
		assertEquals(4, stored.getRenderedImage().getData().getSampleFloat(1, 1, 0), 0);
	}
}

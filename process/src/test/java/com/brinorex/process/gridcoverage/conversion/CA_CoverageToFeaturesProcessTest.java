/*
 * Writes a 3 by 2 ASCII grid with one NoData cell and a matching .prj, and converts it with
 * kopss:CA_CoverageToFeatures into polygons. It checks the feature count, the EPSG code carried
 * over, and the area for each GRID_CODE. The static process method is then called with the
 * coverage and with null.
 */
package com.brinorex.process.gridcoverage.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.NameImpl;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;

public class CA_CoverageToFeaturesProcessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zonesBecomePolygons() throws Exception {
		File asc = tmp.newFile("zones.asc");
		// Top row 5 5 NoData, bottom row 7 5 5: the four 5 cells join edge to edge into one
		// polygon of 400, 7 is a single cell of 100, and the NoData cell gives no feature.
		Files.writeString(asc.toPath(), "ncols 3\nnrows 2\nxllcorner 0\nyllcorner 0\ncellsize 10\n"
				+ "NODATA_value -9\n5 5 -9\n7 5 5\n");
		// a .prj beside it, as the runner writes with every coverage
		Files.writeString(tmp.newFile("zones.prj").toPath(), CRS.decode("EPSG:5179").toWKT());
		// The reader gets only the .asc file, so the EPSG code 5179 checked below has to come from
		// the .prj of the same base name.
		GridCoverage2D zones = new ArcGridReader(asc).read(null);
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputCoverage", zones);
		input.put("featureType", "Polygon");
		input.put("weeding", "false");
		SimpleFeatureCollection result = (SimpleFeatureCollection) Processors
				.createProcess(new NameImpl("kopss", "CA_CoverageToFeatures")).execute(input, null).get("result");

		// four cells of 5 in one polygon, one cell of 7
		assertEquals(2, result.size());
		assertEquals(Integer.valueOf(5179), CRS.lookupEpsgCode(result.getSchema().getCoordinateReferenceSystem(), true));
		Map<Object, Double> areas = new HashMap<Object, Double>();
		try (SimpleFeatureIterator it = result.features()) {
			while (it.hasNext()) {
				SimpleFeature f = it.next();
				// GRID_CODE holds the cell value as a Double, so the expected map has the keys 5.0
				// and 7.0, which an Integer 5 would not equal.
				areas.put(f.getAttribute("GRID_CODE"), ((Geometry) f.getDefaultGeometry()).getArea());
			}
		}
		assertEquals(Map.of(5.0, 400.0, 7.0, 100.0), areas);
		// the static call gives the same features
		assertEquals(2, CA_CoverageToFeaturesProcess.process(zones, "Polygon", "false", null).size());
		// with no coverage execute fails, and the static call gives null
		assertNull(CA_CoverageToFeaturesProcess.process(null, "Polygon", "false", null));
	}
}

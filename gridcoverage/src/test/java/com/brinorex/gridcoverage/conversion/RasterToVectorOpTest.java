/*
 * Converts small grids to points, polygons and lines with RasterToVectorOp, RasterToPolygon and
 * RasterToPolyline. It checks feature counts, vertex totals, and per GRID_CODE the point count,
 * summed length or summed area. It also covers the NaN cells of a float coverage and a feature
 * store whose write fails. measure and points reduce a feature collection to the numbers that are
 * compared.
 */
package com.brinorex.gridcoverage.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gridcoverage.TestGrids;
import com.brinorex.gxt.common.FeatureInserter;
import com.brinorex.gxt.common.IFeatureInserter;

public class RasterToVectorOpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** For each GRID_CODE: the number of points, or the summed length of lines or area of polygons. */
	static Map<Object, Double> measure(SimpleFeatureCollection features) {
		// A TreeMap gives a fixed key order, and merge adds up the sizes of features that share a
		// GRID_CODE. Map equality compares keys with equals, so the expected maps use Double keys
		// for points and polygons and Integer keys for lines, as the outputs carry them.
		Map<Object, Double> result = new TreeMap<>();
		try (SimpleFeatureIterator it = features.features()) {
			while (it.hasNext()) {
				SimpleFeature f = it.next();
				Geometry g = (Geometry) f.getDefaultGeometry();
				// A feature of dimension 0 counts 1, dimension 1 its length, and dimension 2 its
				// area.
				double size = g.getDimension() == 0 ? 1 : g.getDimension() == 1 ? g.getLength() : g.getArea();
				result.merge(f.getAttribute("GRID_CODE"), size, Double::sum);
			}
		}
		return result;
	}

	static int points(SimpleFeatureCollection features) {
		int points = 0;
		try (SimpleFeatureIterator it = features.features()) {
			while (it.hasNext()) {
				// getNumPoints counts every vertex, including a ring's repeated closing point.
				points += ((Geometry) it.next().getDefaultGeometry()).getNumPoints();
			}
		}
		return points;
	}

	@Test
	public void pointsPolygonsAndLines() throws Exception {
		// Cells of 10 by 10; -9 is NoData.
		GridCoverage2D zones = TestGrids.read(tmp.newFile(), "1 1 2 -9\n1 2 2 -9\n3 3 -9 -9");

		// The eight non-NoData cells give eight points: three of code 1, three of code 2 and two
		// of code 3.
		SimpleFeatureCollection points = new RasterToVectorOp().execute(zones, "Point", "0");
		assertEquals(8, points.size());
		assertEquals(Map.of(1.0, 3.0, 2.0, 3.0, 3.0, 2.0), measure(points));
		// A coverage with no NoData of its own (NaN, as the float outputs of the raster processes):
		// its NaN cells make no points.
		GridCoverage2D floats = new GridCoverageFactory().create("f", new float[][] { { 1, Float.NaN }, { 2, 3 } },
				new ReferencedEnvelope(0, 20, 0, 20, null));
		assertEquals(3, new RasterToVectorOp().execute(floats, "Point", "0").size());

		SimpleFeatureCollection polygons = new RasterToVectorOp().execute(zones, "3", "F");
		assertEquals(3, polygons.size());
		// Each cell is 10 by 10 = 100, so three cells give 300.
		assertEquals(Map.of(1.0, 300.0, 2.0, 300.0, 3.0, 200.0), measure(polygons));

		// An L of three cells has six corners, the rectangle four (rings repeat their start, and
		// may start in the middle of a side).
		assertTrue(points(polygons) >= 7 + 7 + 5);
		// Weeding (Douglas-Peucker by half a cell diagonal) leaves at most four corners of each,
		// wherever its ring starts.
		polygons = new RasterToVectorOp().execute(zones, "POLYGON", "T");
		assertEquals(3, polygons.size());
		assertTrue(points(polygons) <= 5 + 5 + 5);

		// A NoData list replaces the coverage's NoData: the -9 cells make a polygon, the 1 cells none.
		polygons = new RasterToPolygon().execute(zones, 0, true, Arrays.asList(1)).getFeatures();
		// The four -9 cells give 400.
		assertEquals(Map.of(-9.0, 400.0, 2.0, 300.0, 3.0, 200.0), measure(polygons));
		// Without inside edges the zones make one polygon.
		polygons = new RasterToPolygon().execute(zones, 0, false, null).getFeatures();
		assertEquals(1, polygons.size());
		// All eight valid cells together: 8 * 100 = 800.
		assertEquals(800, ((Geometry) polygons.features().next().getDefaultGeometry()).getArea(), 0);

		// An inverted V (its walk starts at the apex) and a T of line cells: the walk from the left
		// ends at the fork (10 long), then each branch is a line of its own from the fork's centre
		// (10 and 20 long; GRID_CODE at the branch's first cell).
		GridCoverage2D tee = TestGrids.read(tmp.newFile(), "-9 1 -9 -9\n1 -9 1 -9\n-9 -9 -9 -9\n7 7 7 -9\n-9 8 -9 -9\n-9 8 -9 -9");
		SimpleFeatureCollection lines = new RasterToVectorOp().execute(tee, "LINE", "0");
		assertEquals(5, lines.size());
		// The V's two diagonals of 10 * sqrt(2) each make 20 * sqrt(2). Code 7 gets 10 + 10, from
		// the walk and the right branch, and code 8 gets its 20 long branch: 2 + 3 = 5 lines.
		assertEquals(Map.of(1, 20 * Math.sqrt(2), 7, 20.0, 8, 20.0), measure(lines));
		// A line the store refuses to write (the second) fails the conversion; it is not left out.
		RasterToPolyline refused = new RasterToPolyline() {
			@Override
			protected IFeatureInserter getTransactionFeatureStore(SimpleFeatureType type) throws IOException {
				return new FeatureInserter(getOutputDataStore(), type) {
					@Override
					public void write(SimpleFeature feature) throws IOException {
						if (feature.getAttribute("ID").equals(2))
							throw new IOException("disk full");
						super.write(feature);
					}
				};
			}
		};
		// execute must throw rather than return a result that is missing that line.
		assertThrows(IOException.class, () -> refused.execute(tee, false));
		// NaN cells (the float outputs' NoData) are no line cells: one line of 20 from the 1 cell.
		assertEquals(Map.of(1, 20.0), measure(new RasterToVectorOp().execute(floats, "LINE", "0")));
	}
}

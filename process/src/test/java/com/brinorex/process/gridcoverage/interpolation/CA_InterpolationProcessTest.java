/*
 * Builds five samples on cell centres of a 10 by 10 grid, runs the interpolation processes over
 * it, and reads cells back by world coordinate. IDW is checked against hand-worked inverse-square
 * means, with a variable and a fixed radius, including too few samples and none in reach. The thin
 * plate spline is checked against the samples it must pass through.
 */
package com.brinorex.process.gridcoverage.interpolation;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.brinorex.gridcoverage.interpolation.AbstractInterpolationOperator.RadiusType;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeatureType;

public class CA_InterpolationProcessTest {

	// x, y, v: four corners and the centre of a 10 x 10 grid of 1 x 1 cells, each on a cell centre
	static final double[][] SAMPLES = { { 0.5, 0.5, 10 }, { 9.5, 0.5, 20 }, { 0.5, 9.5, 30 }, { 9.5, 9.5, 40 },
			{ 4.5, 4.5, 0 } };

	/**
	 * Passing true to CRS.decode gives longitude-first axis order, so the WKT x and y match the
	 * extent's east and north.
	 */
	static GridCoverage2D run(String name, Object... params) throws Exception {
		// east, north as GeoServer decodes it
		SimpleFeatureType type = SimpleFeatureTypeBuilder.retype(DataUtilities.createType("samples", "*geom:Point,v:Double"),
				CRS.decode("EPSG:5186", true));
		ListFeatureCollection features = new ListFeatureCollection(type);
		for (double[] s : SAMPLES) {
			features.add(SimpleFeatureBuilder.build(type,
					new Object[] { new WKTReader().read("POINT (" + s[0] + " " + s[1] + ")"), s[2] }, null));
		}
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", features);
		input.put("inputField", "v");
		input.put("cellSize", 1.0);
		// Cell size 1 over 0 to 10 puts every sample on a cell centre.
		input.put("extent", new ReferencedEnvelope(0, 10, 0, 10, type.getCoordinateReferenceSystem()));
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		return (GridCoverage2D) Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
	}

	/**
	 * Gives band 0 of the cell that holds the world point.
	 */
	static double cell(GridCoverage2D gc, double x, double y) {
		return gc.evaluate(new Point2D.Double(x, y), (double[]) null)[0];
	}

	@Test
	public void idwVariableAndFixedRadius() throws Exception {
		GridCoverage2D variable = run("CA_IDW");
		assertEquals(10, variable.getRenderedImage().getWidth());
		// The cell on the sample at (9.5 9.5) gives exactly its value of 40.
		assertEquals(40.0, cell(variable, 9.5, 9.5), 1e-6);
		// all five samples, weights 1 / d^2: d^2 = 1, 41, 32, 50, 41 from (5.5, 4.5)
		double mean = (10 / 41.0 + 20 / 32.0 + 30 / 50.0 + 40 / 41.0) / (1 + 2 / 41.0 + 1 / 32.0 + 1 / 50.0);
		// The centre sample's value 0 adds nothing to the numerator but a weight of 1 / 1 to the
		// denominator, which pulls the mean down.
		assertEquals(mean, cell(variable, 5.5, 4.5), 1e-5);
		// the nearest two of (2.5, 2.5): (0.5, 0.5) and (4.5, 4.5) at equal distance
		assertEquals(5.0, cell(run("CA_IDW", "numberOfPoints", 2), 2.5, 2.5), 1e-5);

		// With radius 1.5, (1.5 8.5) is about 1.41 from (0.5 9.5) alone and gets 30, while (2.5
		// 2.5) is about 2.83 from its nearest samples and stays NaN.
		GridCoverage2D fixed = run("CA_IDW", "radiusType", RadiusType.Fixed,
				"distance", 1.5, "numberOfPoints", 0);
		assertEquals(30.0, cell(fixed, 1.5, 8.5), 1e-6);
		assertEquals(Double.NaN, cell(fixed, 2.5, 2.5), 0);
		// fewer samples within 1.5 than the 12 asked: the nearest ones, here all five
		fixed = run("CA_IDW", "radiusType", RadiusType.Fixed, "distance", 1.5);
		// With the default count of points, the fixed radius falls back to the nearest samples, so
		// this cell matches the variable result.
		assertEquals(mean, cell(fixed, 5.5, 4.5), 1e-5);
		// no sample within 1 of any cell of 200..300: a 10 x 10 grid all NoData
		fixed = run("CA_IDW", "radiusType", RadiusType.Fixed, "distance", 1.0, "numberOfPoints", 0, "cellSize", 10.0,
				"extent", new ReferencedEnvelope(200, 300, 200, 300, CRS.decode("EPSG:5186", true)));
		double[] none = fixed.getRenderedImage().getData().getSamples(0, 0, 10, 10, 0, (double[]) null);
		// Cells of 10 from 200 to 300 give 100 cells, every one NaN.
		assertEquals(100, Arrays.stream(none).filter(Double::isNaN).count());
	}

	@Test
	public void thinPlateSplinePassesThroughSamples() throws Exception {
		GridCoverage2D tps = run("CA_ThinPlateSpline");
		for (double[] s : SAMPLES) {
			// Each sample lies on a cell centre, so the spline must give back its value there
			// within 1e-4.
			assertEquals(s[2], cell(tps, s[0], s[1]), 1e-4);
		}
	}
}

/*
 * Runs the centrographic processes (mean center, mean center series, median center, standard
 * distance and standard deviational ellipse) over small point sets and compares named attributes
 * of each output row with hand-worked values. events turns rows of the form case,x,y,w,d into
 * point features with case c, weight w and extra value d. run feeds EVENTS to the named process
 * with optional name/value parameters, and check compares the results row by row within 1e-6.
 */
package com.brinorex.process.spatialstatistics.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class DistributionProcessTest {

	// Case a: (-2 -2), (2 2), (-1 1), (1 -1) of weight 1; case b: (10 0) w 1, (14 0) w 3,
	// (13 1) w 2, (13 -1) w 2.
	static final String[] EVENTS = { "a,-2,-2,1,1", "a,2,2,1,2", "a,-1,1,1,3", "a,1,-1,1,4",
			"b,10,0,1,0", "b,14,0,3,4", "b,13,1,2,2", "b,13,-1,2,2" };

	static SimpleFeatureCollection events(String... rows) throws Exception {
		SimpleFeatureType type = DataUtilities.createType("events", "*geom:Point:srid=5186,c:String,w:Double,d:Double");
		ListFeatureCollection features = new ListFeatureCollection(type);
		for (String row : rows) {
			// Each row must hold all five fields; Double.valueOf throws on anything that is not a
			// number.
			String[] v = row.split(",");
			features.add(SimpleFeatureBuilder.build(type, new Object[] { new WKTReader().read("POINT (" + v[1] + " " + v[2] + ")"),
					v[0], Double.valueOf(v[3]), Double.valueOf(v[4]) }, null));
		}
		return features;
	}

	static List<SimpleFeature> run(String name, Object... params) throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", events(EVENTS));
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		return DataUtilities.list((SimpleFeatureCollection) Processors.createProcess(new NameImpl("kopss", name))
				.execute(input, null).get("result"));
	}

	/** Checks the named attributes of each feature, row by row. */
	static void check(List<SimpleFeature> result, String[] names, double[][] expected) {
		assertEquals(expected.length, result.size());
		for (int i = 0; i < expected.length; i++) {
			for (int j = 0; j < names.length; j++) {
				// The message names the attribute and the row; a null attribute throws on
				// unboxing.
				assertEquals(names[j] + " " + i, expected[i][j], (Double) result.get(i).getAttribute(names[j]), 1e-6);
			}
		}
	}

	@Test
	public void meanCenter() throws Exception {
		String[] names = { "XCoord", "YCoord" };
		// Unweighted, x sums to -2 + 2 - 1 + 1 + 10 + 14 + 13 + 13 = 50 over 8 events.
		check(run("SA_MeanCenter"), names, new double[][] { { 50 / 8.0, 0 } });
		// b weighted: x = (10 + 42 + 26 + 26) / 8, d = (0 + 12 + 4 + 4) / 8.
		List<SimpleFeature> result = run("SA_MeanCenter", "weightField", "w", "caseField", "c", "dimensionField", "d");
		// Case a has weight 1 throughout, so its d is (1 + 2 + 3 + 4) / 4 = 2.5; the dimension
		// field is averaged with the same weights as the coordinates.
		check(result, new String[] { "XCoord", "YCoord", "d" }, new double[][] { { 0, 0, 2.5 }, { 13, 0, 2.5 } });
		assertEquals("b", result.get(1).getAttribute("c"));
		assertEquals(13, ((Geometry) result.get(1).getDefaultGeometry()).getCoordinate().x, 0);
	}

	@Test
	public void meanCenterSeries() throws Exception {
		// Weighted by d: a (-2 + 4 - 3 + 4) / 10, (-2 + 4 + 3 - 4) / 10; b 108 / 8; all 111 / 18.
		check(run("SA_MeanCenterSeries", "seriesFields", "w, d"), new String[] { "XCoord", "YCoord" },
				new double[][] { { 104 / 12.0, 0 }, { 111 / 18.0, 1 / 18.0 } });
		// Rows come per case and series field, a before b and w before d, and d is averaged with
		// each series field's weights: a under d gives (1 + 4 + 9 + 16) / 10 = 3. The list has no
		// space here, unlike above, so blanks after commas are expected to be ignored.
		List<SimpleFeature> result = run("SA_MeanCenterSeries", "seriesFields", "w,d", "caseField", "c", "dimensionField", "d");
		check(result, new String[] { "XCoord", "YCoord", "d" },
				new double[][] { { 0, 0, 2.5 }, { 0.3, 0.1, 3 }, { 13, 0, 2.5 }, { 13.5, 0, 3 } });
		// The Series attribute names the weighting field of the row.
		assertEquals("d", result.get(3).getAttribute("Series"));
	}

	@Test
	public void medianCenter() throws Exception {
		// Triangle: each side seen at 120 degrees from (0 1/sqrt(3)); line: weight 3 at 10 outweighs
		// the others (1 + 1), so the center stays on it. The medians of d: 2 of (1 5 2), 3 of (7 1 3).
		Map<String, Object> input = new HashMap<String, Object>();
		// All the triangle's angles are under 120 degrees, so the point of least total distance
		// lies inside it.
		input.put("inputFeatures", events("t,-1,0,1,1", "t,1,0,1,5", "t,0,3,1,2", "l,0,10,1,7", "l,1,10,1,1", "l,10,10,3,3"));
		input.put("weightField", "w");
		input.put("caseField", "c");
		// attributeField asks for the median of d within each case.
		input.put("attributeField", "d");
		check(DataUtilities.list((SimpleFeatureCollection) Processors.createProcess(new NameImpl("kopss", "SA_MedianCenter"))
				.execute(input, null).get("result")), new String[] { "XCoord", "YCoord", "d" },
				new double[][] { { 0, 1 / Math.sqrt(3), 2 }, { 10, 10, 3 } });
		// Without a weight: a symmetric about (0 0); b on y = 0 between 10 and 14, where
		// 4 + 2 * sqrt((13 - x)^2 + 1) is least at 13 (its mean is 12.5).
		check(run("SA_MedianCenter", "caseField", "c"), new String[] { "XCoord", "YCoord" },
				new double[][] { { 0, 0 }, { 13, 0 } });
	}

	@Test
	public void standardDistance() throws Exception {
		// All, about (6.25 0): sum of x^2 = 10 + 634, of y^2 = 10 + 2.
		check(run("SA_StandardDistance"), new String[] { "CenterX", "StdDist" },
				new double[][] { { 6.25, Math.sqrt((644 - 8 * 6.25 * 6.25 + 12) / 8) } });
		// a: sqrt(20 / 4) twice; b: sqrt((9 + 3 + 2 + 2) / 8) twice.
		List<SimpleFeature> result = run("SA_StandardDistance", "weightField", "w", "caseField", "c", "circleSize", "2_STANDARD_DEVIATION");
		// circleSize 2_STANDARD_DEVIATION doubles each radius, hence the factor 2 in both expected
		// values.
		check(result, new String[] { "CenterX", "StdDist" }, new double[][] { { 0, 2 * Math.sqrt(5) }, { 13, 2 * Math.sqrt(2) } });
		// The circle is a polygon, so its area only approaches pi * (2 * sqrt(2))^2 = 8 pi, hence
		// the 0.02 tolerance.
		assertEquals(Math.PI * 8, ((Geometry) result.get(1).getDefaultGeometry()).getArea(), 0.02);
	}

	@Test
	public void standardDeviationalEllipse() throws Exception {
		// a: x^2 = y^2 = 10 / 4, xy = 6 / 4: A = 0, C = 3, B = 3, tan t = 1; 2 * (2.5 -+ 1.5).
		// b: x^2 = 12 / 8, y^2 = 4 / 8, xy = 0: A = 1, B = 1, C = 0, t = 90; 2 * (0.5, 1.5).
		List<SimpleFeature> result = run("SA_StandardDeviationalEllipse", "weightField", "w", "caseField", "c");
		// The axes are sqrt(2 * eigenvalue) of the covariance: for a, [[2.5 1.5] [1.5 2.5]] has
		// eigenvalues 1 and 4, giving sqrt(2) and sqrt(8) at 45 degrees.
		check(result, new String[] { "CenterX", "XStdDist", "YStdDist", "Rotation" },
				new double[][] { { 0, Math.sqrt(2), Math.sqrt(8), 45 }, { 13, 1, Math.sqrt(3), 90 } });
		Geometry ellipse = (Geometry) result.get(0).getDefaultGeometry();
		// (1.9 1.9) lies 2.69 along the major axis, inside sqrt(8) = 2.83; (-1.9 1.9) lies as far
		// along the minor axis, beyond sqrt(2) = 1.41.
		assertTrue(ellipse.contains(new WKTReader().read("POINT (1.9 1.9)")));
		assertTrue(!ellipse.contains(new WKTReader().read("POINT (-1.9 1.9)")));
		// Without the weight b gives x = 12.5, x^2 = (6.25 + 2.25 + 0.25 * 2) / 4, y^2 = 2 / 4.
		check(run("SA_StandardDeviationalEllipse", "caseField", "c", "ellipseSize", "3_STANDARD_DEVIATION").subList(1, 2),
				new String[] { "CenterX", "XStdDist", "YStdDist", "Rotation" },
				new double[][] { { 12.5, 3 * Math.sqrt(1), 3 * Math.sqrt(4.5), 90 } });
		// A case on the line y = 7x, whose least variance rounds below 0: a minor axis of 0, the major
		// sqrt(2 * 50 * 0.2075 / 4) at atan(1 / 7); b (unweighted, as above) is kept too.
		Map<String, Object> input = new HashMap<String, Object>();
		// Case l's points lie on y = 7x about (0.325 2.275), so all their spread runs in one
		// direction; the test expects a minor axis of exactly 0, not the NaN that sqrt of a
		// negative gives.
		input.put("inputFeatures", events("l,0.1,0.7,1,0", "l,0.2,1.4,1,0", "l,0.3,2.1,1,0", "l,0.7,4.9,1,0",
				"b,10,0,1,0", "b,14,0,3,4", "b,13,1,2,2", "b,13,-1,2,2"));
		input.put("caseField", "c");
		check(DataUtilities.list((SimpleFeatureCollection) Processors.createProcess(new NameImpl("kopss", "SA_StandardDeviationalEllipse"))
				.execute(input, null).get("result")), new String[] { "CenterX", "XStdDist", "YStdDist", "Rotation" },
				new double[][] { { 0.325, 0, Math.sqrt(5.1875), Math.toDegrees(Math.atan(1 / 7.0)) }, { 12.5, 1, Math.sqrt(4.5), 90 } });
	}
}

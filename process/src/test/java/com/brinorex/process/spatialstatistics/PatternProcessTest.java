/*
 * Runs the global and local spatial chi-square and spatial location quotient processes over the
 * three square zones in SQUARES, with the numeric fields a and b filled from parallel arrays, and
 * checks the results against hand-worked values. The global test also listens on the
 * AbstractOperator logger and reads further figures from the parameters of the records published
 * during each run.
 */
package com.brinorex.process.spatialstatistics;

import static org.junit.Assert.assertEquals;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.enumeration.DistanceMethod;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.SpatialConcept;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.StandardizationMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.geotools.util.logging.Logging;
import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class PatternProcessTest {

	// a and b touch, their centroids 10 apart, c far: pop 100, 100, 200 and obs 20 each give the
	// expected counts 15, 15, 30 and the Pearson residuals 5 / sqrt(15) twice and -10 / sqrt(30).
	static final String[] SQUARES = { "0 0, 10 0, 10 10, 0 10, 0 0", "10 0, 20 0, 20 10, 10 10, 10 0",
			"1000 100, 1010 100, 1010 110, 1000 110, 1000 100" };

	/**
	 * Feature i takes polygon SQUARES[i], so first and second may hold at most three values;
	 * params are name/value pairs copied into the input map, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Object run(String name, double[] first, double[] second, Object... params) throws Exception {
		SimpleFeatureType type = DataUtilities.createType("zones", "*geom:Polygon:srid=5186,a:Double,b:Double");
		ListFeatureCollection features = new ListFeatureCollection(type);
		for (int i = 0; i < first.length; i++) {
			features.add(SimpleFeatureBuilder.build(type, new Object[] { new WKTReader().read("POLYGON ((" + SQUARES[i] + "))"),
					first[i], second[i] }, null));
		}
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", features);
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		return Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
	}

	static double[] values(Object result, String name) {
		List<SimpleFeature> features = DataUtilities.list((SimpleFeatureCollection) result);
		double[] values = new double[features.size()];
		for (int i = 0; i < values.length; i++) {
			// Each attribute must be a Double; a null throws NullPointerException on unboxing.
			values[i] = (Double) features.get(i).getAttribute(name);
		}
		return values;
	}

	/**
	 * Totals 400 and 60 give a rate of 0.15, so the expected counts are 100 * 0.15, 100 * 0.15 and
	 * 200 * 0.15.
	 */
	static final double[] POP = { 100, 100, 200 }, OBS = { 20, 20, 20 };

	@Test
	public void globalSpatialChiSquareAndItsPValue() throws Exception {
		final List<Object[]> reported = new ArrayList<Object[]>();
		Logger logger = Logging.getLogger(AbstractOperator.class);
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				// Records without parameters add null, so the indices below count every record the
				// logger publishes during the runs.
				reported.add(record.getParameters());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			// No neighbour within 5: Pearson's chi-square 25 / 15 * 2 + 100 / 30, 2 degrees of
			// freedom, P(chi2_2 > x) = exp(-x / 2).
			assertEquals(20 / 3.0, (Double) run("SA_SpatialChiSquareGlobal", POP, OBS, "popField", "A", "obsField", "b",
					"spatialConcept", SpatialConcept.FIXEDDISTANCEBAND, "searchDistance", 5.0), 1e-12);
			// Index 2 of the first record's parameters holds the tail probability exp(-20 / 6).
			assertEquals(Math.exp(-10 / 3.0), (Double) reported.get(0)[2], 1e-9);
			// a and b neighbours: (z_a + z_b)^2 + z_c^2 = 100 / 15 + 100 / 30 = 1.5 * (z_a + z_b)^2,
			// with z_a + z_b standard normal: P(chi2_1 > 10 / 1.5) (scipy's chi2.sf).
			assertEquals(10, (Double) run("SA_SpatialChiSquareGlobal", POP, OBS, "popField", "a", "obsField", "b",
					"spatialConcept", SpatialConcept.FIXEDDISTANCEBAND, "searchDistance", 15.0), 1e-12);
			// Here index 1 holds 1, the single degree of freedom named above.
			assertEquals(1, (Double) reported.get(1)[1], 1e-9);
			assertEquals(0.009823274507519235, (Double) reported.get(1)[2], 1e-9);
			// Inverse Manhattan distance, weights scaled to a sum of 3: w_ab = 1 / 10, w_ac = 1 / 1100,
			// w_bc = 1 / 1090 and 1 for each feature itself, before the scaling.
			double[] z = { 5 / Math.sqrt(15), 5 / Math.sqrt(15), -10 / Math.sqrt(30) };
			double scale = 3 / (3 + 2 * (0.1 + 1 / 1100.0 + 1 / 1090.0));
			assertEquals(scale * (20 / 3.0 + 2 * (0.1 * z[0] * z[1] + z[0] * z[2] / 1100 + z[1] * z[2] / 1090)),
					(Double) run("SA_SpatialChiSquareGlobal", POP, OBS, "popField", "a", "obsField", "b",
							"distanceMethod", DistanceMethod.Manhattan, "standardization", StandardizationMethod.GLOBAL), 1e-12);
		} finally {
			// The logger is shared through Logging, so the handler is removed even when an
			// assertion fails.
			logger.removeHandler(handler);
		}
	}

	@Test
	public void localSpatialChiSquare() throws Exception {
		// a and b touch; rows standardized: z_a * (z_a + z_b) / 2 = 25 / 15 twice, and z_c^2.
		Object result = run("SA_SpatialChiSquareLocal", POP, OBS, "popField", "a", "obsField", "b",
				"spatialConcept", SpatialConcept.POLYGONCONTIGUITY, "standardization", StandardizationMethod.ROW);
		// With row standardization each zone also weighs itself: c has no neighbour and keeps
		// z_c^2 = 100 / 30 = 10 / 3.
		assertArrayEquals(new double[] { 15, 15, 30 }, values(result, "Expected"));
		assertArrayEquals(new double[] { 5 / 3.0, 5 / 3.0, 10 / 3.0 }, values(result, "LocChiSq"));
	}

	@Test
	public void spatialLocationQuotient() throws Exception {
		// a over b in all: 60 / 400. Alone: 0.1, 0.3, 0.1; within 15 of each other a and b: 40 / 200.
		double[] a = { 10, 30, 20 }, b = { 100, 100, 200 };
		// Whole-area rate 60 / 400 = 0.15: 0.1 / 0.15 = 2 / 3 and 0.3 / 0.15 = 2; fieldName1 A
		// matches attribute a.
		assertArrayEquals(new double[] { 2 / 3.0, 2, 2 / 3.0 }, values(run("SA_SpatialLQ", a, b, "fieldName1", "A", "fieldName2", "b"), "LQ"));
		// Pooled within 15: (10 + 30) / (100 + 100) = 0.2, and 0.2 / 0.15 = 4 / 3 for both a and
		// b; c stays alone at 2 / 3.
		assertArrayEquals(new double[] { 4 / 3.0, 4 / 3.0, 2 / 3.0 },
				values(run("SA_SpatialLQ", a, b, "fieldName1", "a", "fieldName2", "b", "searchDistance", 15.0), "LQ"));
	}

	/**
	 * Shadows JUnit's double-array assertion so both local checks share the 1e-12 tolerance.
	 */
	static void assertArrayEquals(double[] expected, double[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual, 1e-12);
	}
}

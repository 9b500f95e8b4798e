/*
 * Wraps VALUES in a one-row float coverage, runs kopss:CA_Fuzzy with the given parameters, and
 * reads one membership at each cell centre. The linear, sigmoidal and symmetric memberships are
 * then checked against their formulas, including clamping outside the range and NaN passing
 * through.
 */
package com.brinorex.process.gridcoverage.classification;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Processors;
import org.junit.Test;

public class CA_FuzzyProcessTest {

	/**
	 * Values below the range, its quarters, values above it, and NaN.
	 */
	static final float[] VALUES = { -10, 0, 25, 50, 75, 100, 110, Float.NaN };

	/** The memberships of VALUES, a row of cells, from minValue 0 to maxValue 100. */
	static double[] fuzzy(Object... params) {
		Map<String, Object> input = new HashMap<String, Object>();
		// One unit per cell from 0 to 8 on x, so cell x is centred at x + 0.5, where it is sampled
		// below.
		input.put("inputCoverage", new GridCoverageFactory().create("g", new float[][] { VALUES },
				new ReferencedEnvelope(0, VALUES.length, 0, 1, null)));
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		GridCoverage2D gc = (GridCoverage2D) Processors.createProcess(new NameImpl("kopss", "CA_Fuzzy"))
				.execute(input, null).get("result");
		double[] memberships = new double[VALUES.length];
		for (int x = 0; x < VALUES.length; x++) {
			memberships[x] = gc.evaluate(new Point2D.Double(x + 0.5, 0.5), (double[]) null)[0];
		}
		return memberships;
	}

	@Test
	public void membershipOfEachType() {
		// s is sin^2(0.25 * pi / 2), about 0.146, and 75 gives 1 - s by symmetry. In the symmetric
		// case, 25 lies 25 of the 40 up from 0 to 40, and 75 lies 25 of the 40 down from 60 to
		// 100, so both give 0.625 * 255.
		double nan = Double.NaN, s = Math.pow(Math.sin(Math.PI / 8), 2); // sigmoidal at a quarter
		// linear: (x - min) / (max - min), decreasing by default
		assertEquals(new double[] { 1, 1, 0.75, 0.5, 0.25, 0, 0, nan }, fuzzy(), 1e-6);
		assertEquals(new double[] { 0, 0, 0.25, 0.5, 0.75, 1, 1, nan }, fuzzy("isDecreasing", false), 1e-6);
		// sigmoidal: sin^2(t * pi / 2), t = (x - min) / (max - min)
		assertEquals(new double[] { 0, 0, s, 0.5, 1 - s, 1, 1, nan },
				fuzzy("fuzzyType", CA_FuzzyFactory.FuzzyType.SigmoidalCurve, "isDecreasing", false), 1e-6);
		// symmetric: rising to midValue1, 1 up to midValue2, falling to maxValue; scaled by maxRange
		assertEquals(new double[] { 0, 0, 25 / 40.0 * 255, 255, 25 / 40.0 * 255, 0, 0, nan },
				fuzzy("midValue1", 40.0, "midValue2", 60.0, "maxRange", 255.0), 1e-4);
	}

	/**
	 * An overload for double arrays; its double[] parameters make overload resolution choose it
	 * over the statically imported methods.
	 */
	static void assertEquals(double[] expected, double[] actual, double delta) {
		org.junit.Assert.assertArrayEquals(expected, actual, delta);
	}
}

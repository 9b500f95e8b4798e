/*
 * Fits a thin plate spline once in prepare, by building and solving a linear system of size n + 3
 * with EJML. valueAt then evaluates the spline at each cell centre from the stored samples,
 * coefficients, centre and scale. The coefficient vector holds the n weights w_i first, then a0,
 * a1 and a2.
 */
package com.brinorex.gridcoverage.interpolation;

import java.util.List;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/**
 * Thin plate spline interpolation (Duchon, 1976; the interpolating spline of Franke, 1982): the
 * surface f(x, y) = a0 + a1 x + a2 y + sum of w_i U(r_i), U(r) = r^2 ln r and r_i the distance to
 * sample i, that passes through every sample value with the least bending energy. The weights and
 * a0, a1, a2 solve the linear system of the n sample values and the conditions sum w_i =
 * sum w_i x_i = sum w_i y_i = 0. Coordinates are taken from the samples' centre in units of their
 * extent, which gives the same surface from a better conditioned system.
 */
public class RasterInterpolationTPSOp extends AbstractInterpolationOperator {

	List<Coordinate> samples;

	DMatrixRMaj coefficients;

	double centerX, centerY, scale;

	/** Interpolates the values of inputField of the point features. */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String inputField) {
		return interpolate(inputFeatures, inputField);
	}

	@Override
	protected void prepare(List<Coordinate> samples) {
		this.samples = samples;
		Envelope bounds = new Envelope();
		for (Coordinate sample : samples) {
			bounds.expandToInclude(sample);
		}
		centerX = bounds.centre().x;
		centerY = bounds.centre().y;
		scale = Math.max(bounds.getWidth(), bounds.getHeight());
		// A single sample, or samples all at one place, give zero extent; a scale of 1 keeps the
		// division defined.
		scale = scale > 0.0 ? scale : 1.0;

		int n = samples.size();
		// The bottom-right 3 by 3 block and the last three entries of values stay at the zeros a
		// new matrix holds, and these encode the three side conditions on the weights.
		DMatrixRMaj system = new DMatrixRMaj(n + 3, n + 3);
		DMatrixRMaj values = new DMatrixRMaj(n + 3, 1);
		for (int i = 0; i < n; i++) {
			Coordinate sample = samples.get(i);
			double[] terms = { 1.0, (sample.x - centerX) / scale, (sample.y - centerY) / scale };
			for (int j = 0; j < n; j++) {
				// The diagonal is U(0) = 0.
				system.set(i, j, kernel(sample, samples.get(j)));
			}
			for (int k = 0; k < 3; k++) {
				system.set(i, n + k, terms[k]);
				system.set(n + k, i, terms[k]);
			}
			values.set(i, 0, sample.getZ());
		}
		coefficients = new DMatrixRMaj(n + 3, 1);
		// The system is singular when there are fewer than three samples, when all samples lie on
		// one line, or when two samples share a place, because columns or rows then become
		// dependent.
		if (!CommonOps_DDRM.solve(system, values, coefficients)) {
			throw new IllegalArgumentException("The thin plate spline of the samples has no solution");
		}
	}

	@Override
	protected double valueAt(Coordinate cell) {
		int n = samples.size();
		double value = coefficients.get(n) + coefficients.get(n + 1) * (cell.x - centerX) / scale
				+ coefficients.get(n + 2) * (cell.y - centerY) / scale;
		for (int i = 0; i < n; i++) {
			value += coefficients.get(i) * kernel(cell, samples.get(i));
		}
		return value;
	}

	/** U(r) = r^2 ln r of the scaled distance r between a and b; U(0) = 0. */
	double kernel(Coordinate a, Coordinate b) {
		double r = a.distance(b) / scale;
		// Example: r 0.5 gives 0.25 * ln 0.5, about -0.173, so U is negative within one unit of
		// the scaled extent and positive beyond it.
		return r == 0.0 ? 0.0 : r * r * Math.log(r);
	}
}

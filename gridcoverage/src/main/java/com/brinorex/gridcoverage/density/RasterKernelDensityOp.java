/*
 * Computes kernel density by choosing a kernel and a radius, then handing a share function to
 * DensityOperator.density, which sums weight times share over the points near each cell.
 * kernelType is read at every evaluation, so it must be set before execute.
 */
package com.brinorex.gridcoverage.density;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * Kernel density: each point's weight spread over the disc of the search radius around it by a
 * kernel function, in weight per square map unit. With t = d / r (d the distance from the cell
 * centre to a point, r the search radius), a cell holds 1 / r^2 * sum of w * K(t) over the
 * points with d < r, each K scaled to integrate to 1 over its disc, so the surface holds the
 * points' total weight. QUADRATIC is the quartic kernel of Silverman (Density Estimation for
 * Statistics and Data Analysis, 1986, p. 76, eq. 4.5) that most GIS use: K(t) = 3 / pi *
 * (1 - t^2)^2.
 */
public class RasterKernelDensityOp extends DensityOperator {

	/** The kernel functions, as kernel gives them. */
	public static enum KernelType {
		BINARY, COSINE, DISTANCE, EPANECHNIKOV, GAUSSIAN, INVERSE_DISTANCE, QUADRATIC, QUARTIC, TRIANGULAR, TRIWEIGHT
	}

	KernelType kernelType = KernelType.QUADRATIC;

	public void setKernelType(KernelType kernelType) {
		this.kernelType = kernelType;
	}

	/**
	 * The density with the default search radius: the shorter side of the output extent divided
	 * by 30.
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String populationField) {
		initializeRasterEnvironment(inputFeatures.getBounds());
		// Runs initializeRasterEnvironment first so that Extent is known for the default radius;
		// for example, a 6000 by 3000 extent gives 100. The three-argument execute then runs it
		// again on the same bounds.
		return execute(inputFeatures, populationField, Math.min(Extent.getWidth(), Extent.getHeight()) / 30.0);
	}

	/**
	 * The density within searchRadius (map units), each point weighted by populationField (1 when
	 * null or not a field of the features).
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String populationField,
			double searchRadius) {
		initializeRasterEnvironment(inputFeatures.getBounds());
		return density(inputFeatures, populationField, searchRadius, searchRadius, (dx, dy) -> {
			double d = Math.hypot(dx, dy);
			// Dividing by r^2 moves a kernel that integrates to 1 over the unit disc onto the disc
			// of radius r, which is r^2 times larger. Example with QUADRATIC, r 100 and d 50: t is
			// 0.5, K is 3 / pi * 0.5625, about 0.537, and the share is about 5.37e-5 per square
			// unit.
			return d < searchRadius ? kernel(d, searchRadius) / (searchRadius * searchRadius) : 0;
		});
	}

	/**
	 * K(t), t = d / r: the kernel of kernelType, scaled to integrate to 1 over the unit disc.
	 * INVERSE_DISTANCE takes d as at least half a cell.
	 */
	double kernel(double d, double r) {
		double t = d / r;
		switch (kernelType) {
		case BINARY:
			// Constant over the disc: 1 / pi times the disc's area pi is 1.
			return 1 / Math.PI;
		case COSINE:
			return Math.PI / (4 * (Math.PI - 2)) * Math.cos(Math.PI / 2 * t);
		case DISTANCE:
			return 3 / (2 * Math.PI) * t;
		case EPANECHNIKOV: // Silverman eq. 4.4
			return 2 / Math.PI * (1 - t * t);
		case GAUSSIAN:
			// The divisor is the integral of exp(-t^2 / 2) over the unit disc, 2 pi (1 - e^-0.5),
			// so the Gaussian cut off at t = 1 still integrates to 1.
			return Math.exp(-t * t / 2) / (2 * Math.PI * (1 - Math.exp(-0.5)));
		case INVERSE_DISTANCE:
			// This equals 1 / (2 pi t); the floor on d keeps a point at a cell centre from giving
			// an infinite value.
			return r / (2 * Math.PI * Math.max(d, CellSize / 2));
		case TRIANGULAR:
			return 3 / Math.PI * (1 - t);
		case TRIWEIGHT: // Silverman p. 76, K3
			return 4 / Math.PI * Math.pow(1 - t * t, 3);
		default: // QUADRATIC, QUARTIC: the biweight kernel, Silverman eq. 4.5
			// QUARTIC falls through to here as well, so it gives the same surface as QUADRATIC.
			return 3 / Math.PI * Math.pow(1 - t * t, 2);
		}
	}
}

/*
 * Reuses the allocation search, with feature order as a value it never reads, and overrides
 * cellValue to return a bearing to the nearest source instead.
 */
package com.brinorex.gridcoverage.distance;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * Euclidean direction: each cell holds the direction to its nearest source (see
 * RasterEuclideanAllocationOp), in degrees clockwise from north as the usual GIS convention: 90
 * east, 180 south, 270 west, 360 north, and 0 in the source cells.
 */
public class RasterEuclideanDirectionOp extends RasterEuclideanAllocationOp {

	/** Cells farther than maximumDistance (map units) from every source are NoData. */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, double maximumDistance) {
		return execute(inputFeatures, null, maximumDistance);
	}

	@Override
	double cellValue(double[] source, double x, double y) {
		if (source[0] == x && source[1] == y) {
			return 0;
		}
		// atan2 of (dx, dy) measures clockwise from north. dx 1, dy 0 gives 90; dx 0, dy -1 gives
		// 180 or -180, which becomes 180; due north gives 0, which becomes 360.
		double degrees = Math.toDegrees(Math.atan2(source[0] - x, source[1] - y));
		return degrees <= 0 ? degrees + 360 : degrees;
	}
}

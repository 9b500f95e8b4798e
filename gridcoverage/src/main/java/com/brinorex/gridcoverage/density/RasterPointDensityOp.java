/*
 * Computes point density by turning the configured neighbourhood into map units and a constant
 * share per point, then letting DensityOperator.density sum weight times share around each cell.
 */
package com.brinorex.gridcoverage.density;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;

import com.brinorex.gridcoverage.RasterNeighborhood;
import com.brinorex.gridcoverage.RasterNeighborhood.NeighborUnits;
import com.brinorex.gridcoverage.RasterNeighborhood.NeighborhoodType;

/**
 * Point density: each cell holds the sum of the weights of the points within its neighbourhood
 * (the circle or rectangle of setNeighbor around the cell centre) divided by the neighbourhood's
 * area, in weight per square map unit.
 */
public class RasterPointDensityOp extends DensityOperator {

	RasterNeighborhood neighbor = new RasterNeighborhood();

	public void setNeighbor(RasterNeighborhood neighbor) {
		this.neighbor = neighbor;
	}

	/**
	 * The density of the points, each weighted by weightField (1 when null or not a field of the
	 * features); a neighbourhood in cells takes cells of the output cell size.
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String weightField) {
		initializeRasterEnvironment(inputFeatures.getBounds());
		// CELL units are multiplied by CellSize; any other units are taken as map units.
		double unit = neighbor.getNeighborUnits() == NeighborUnits.CELL ? CellSize : 1;
		if (neighbor.getNeighborType() == NeighborhoodType.CIRCLE) {
			double r = neighbor.getRadius() * unit, area = Math.PI * r * r;
			// Example: radius 3 cells with CellSize 10 gives r 30 and an area of about 2827, so
			// each point within 30 adds its weight / 2827; a point exactly on the circle counts.
			return density(inputFeatures, weightField, r, r, (dx, dy) -> Math.hypot(dx, dy) <= r ? 1 / area : 0);
		}
		double halfWidth = neighbor.getWidth() * unit / 2, halfHeight = neighbor.getHeight() * unit / 2;
		// The query box already is the rectangle, so the share is a constant 1 / area; width 4 and
		// height 2 cells of size 10 give 1 / 800.
		return density(inputFeatures, weightField, halfWidth, halfHeight, (dx, dy) -> 1 / (4 * halfWidth * halfHeight));
	}
}

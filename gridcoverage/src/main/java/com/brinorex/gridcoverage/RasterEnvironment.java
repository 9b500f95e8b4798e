/*
 * Plain holder of the two output-grid settings that
 * RasterProcessingOperator.initializeRasterEnvironment reads.
 */
package com.brinorex.gridcoverage;

import org.geotools.geometry.jts.ReferencedEnvelope;

/**
 * The extent and cell size that a raster operation's output grid takes, as its caller sets them
 * through RasterProcessingOperator.getRasterEnvironment. An extent left null or a cell size not
 * above 0 lets the operation choose (see RasterProcessingOperator.initializeRasterEnvironment).
 */
public class RasterEnvironment {
	ReferencedEnvelope extent = null;

	/**
	 * Any value of 0 or less counts as unset.
	 */
	double cellSize = 0.0;

	public ReferencedEnvelope getExtent() {
		return extent;
	}

	public void setExtent(ReferencedEnvelope extent) {
		this.extent = extent;
	}

	public double getCellSize() {
		return cellSize;
	}

	public void setCellSize(double cellSize) {
		this.cellSize = cellSize;
	}
}

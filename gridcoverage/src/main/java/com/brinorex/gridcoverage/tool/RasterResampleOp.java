/*
 * Sets the requested cell size and initializes the raster environment over the input's envelope.
 * It then builds a target GridGeometry2D from the resulting Extent and CellSize, and hands the
 * coverage, that geometry and the interpolation picked by resampleType to GeoTools' resample
 * operation.
 */
package com.brinorex.gridcoverage.tool;

import java.util.logging.Logger;

import javax.media.jai.Interpolation;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.processing.Operations;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.logging.Logging;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.ResampleType;

/**
 * Resamples a coverage to another cell size with GeoTools' Resample operation. The new grid keeps
 * the upper left corner of the coverage and covers it in whole cells.
 */
public class RasterResampleOp extends RasterProcessingOperator {
	protected static final Logger LOGGER = Logging.getLogger(RasterResampleOp.class);

	public GridCoverage2D execute(GridCoverage2D inputCoverage, double cellSize, ResampleType resampleType) {
		getRasterEnvironment().setCellSize(cellSize);
		initializeRasterEnvironment(new ReferencedEnvelope(inputCoverage.getEnvelope()));
		// The grid range starts at 0,0 and spans Extent's width and height divided by CellSize,
		// each rounded to the nearest whole number. For example, 300 by 200 at 30 gives 10 by 7,
		// since 6.67 rounds up.
		GridGeometry2D gridGeometry = new GridGeometry2D(new GridEnvelope2D(0, 0,
				(int) Math.round(Extent.getWidth() / CellSize), (int) Math.round(Extent.getHeight() / CellSize)), Extent);
		// in the order of ResampleType: NEAREST, BILINEAR, BICUBIC
		int interpolation = new int[] { Interpolation.INTERP_NEAREST, Interpolation.INTERP_BILINEAR,
				Interpolation.INTERP_BICUBIC }[resampleType.ordinal()];
		// The cast is needed because resample returns a general Coverage.
		return (GridCoverage2D) Operations.DEFAULT.resample(inputCoverage, null, gridGeometry,
				Interpolation.getInstance(interpolation));
	}
}

/*
 * Static queries on a GridCoverage2D: cell width, declared and suggested NoData, and the sample
 * type as a DataBuffer code and as a RasterPixelType. It also holds a helper that keeps a colour
 * map ascending once its NoData entry has been put first.
 */
package com.brinorex.gridcoverage;

import java.awt.Color;
import java.awt.image.DataBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;

import com.brinorex.gxt.enumeration.RasterPixelType;

import it.geosolutions.jaiext.range.NoDataContainer;

/**
 * Reads the cell size, NoData value and sample type of a grid coverage.
 */
public class RasterHelper {

	/**
	 * Width of one cell in map units: the width of the coverage's envelope over its number of
	 * columns.
	 */
	public static double getCellSize(GridCoverage2D gc) {
		// Horizontal size only: a coverage 1000 map units wide over 400 columns gives 2.5,
		// whatever the height of its rows.
		return gc.getEnvelope2D().getWidth() / gc.getGridGeometry().getGridRange2D().getWidth();
	}

	/**
	 * The NoData value the coverage declares (its NoData property, as the ArcGrid and GeoTIFF
	 * readers and RasterProcessingOperator.createGridCoverage set it), or NaN when it declares
	 * none.
	 */
	public static double getNoDataValue(GridCoverage2D gc) {
		NoDataContainer noData = CoverageUtilities.getNoDataProperty(gc);
		// A NoData range is reduced to its single value.
		return noData == null ? Double.NaN : noData.getAsSingleValue();
	}

	/**
	 * GeoTools' suggested NoData value for the coverage's sample type: 0 for bytes, the smallest
	 * value for shorts and integers, NaN for floating types.
	 */
	public static double getSuggestedNoDataValue(GridCoverage2D gc) {
		return CoverageUtilities.suggestNoDataValue(getDataType(gc)).doubleValue();
	}

	/**
	 * The DataBuffer type (DataBuffer.TYPE_BYTE, ...) of the coverage's cells.
	 */
	public static int getDataType(GridCoverage2D gc) {
		// A sample model has one data type for all its bands, so this covers every band.
		return gc.getRenderedImage().getSampleModel().getDataType();
	}

	/**
	 * The sample type of the coverage's cells; unsigned shorts are INTEGER, which holds them.
	 */
	public static RasterPixelType getTransferType(GridCoverage2D gc) {
		switch (getDataType(gc)) {
		case DataBuffer.TYPE_BYTE:
			return RasterPixelType.BYTE;
		case DataBuffer.TYPE_SHORT:
			return RasterPixelType.SHORT;
		// USHORT reaches 65535, beyond a signed short, so it maps to INTEGER.
		case DataBuffer.TYPE_USHORT:
		case DataBuffer.TYPE_INT:
			return RasterPixelType.INTEGER;
		case DataBuffer.TYPE_FLOAT:
			return RasterPixelType.FLOAT;
		// DOUBLE, and any other DataBuffer type, lands here.
		default:
			return RasterPixelType.DOUBLE;
		}
	}

	/**
	 * Moves the first (No Data) entry of a colour map up to where its value sorts (last when it
	 * lies above the values), with its label and colour, so the entries stay ascending.
	 */
	public static void sortNoDataEntry(double[] values, String[] labels, Color[] colors) {
		// Only the first entry moves. With values {5, 1, 2, 3} it swaps forward to {1, 2, 3, 5},
		// and the loop stops at the first pair already in order, so the rest must be ascending.
		// labels and colors need at least as many entries as values.
		for (int i = 1; i < values.length && values[i] < values[i - 1]; i++) {
			double value = values[i];
			values[i] = values[i - 1];
			values[i - 1] = value;
			// Arrays.asList is a view onto the array, so the swap writes through to labels.
			Collections.swap(Arrays.asList(labels), i - 1, i);
			Collections.swap(Arrays.asList(colors), i - 1, i);
		}
	}
}

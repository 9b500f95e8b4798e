/*
 * Builds the output grid from the union envelope of all inputs and the cell size of the first
 * input. For each output cell, it maps the cell centre into every input's grid, reads band 0 there
 * and folds the valid values by MergeType. Per-input iterators and NoData values are gathered once
 * in the first loop and indexed in step with the coverage list. The output NoData is picked from
 * the chosen sample type, and the declared value range covers only cells that received data.
 */
package com.brinorex.gridcoverage.tool;

import java.util.List;
import java.util.logging.Logger;

import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.logging.Logging;
import org.jaitools.tiledimage.DiskMemImage;
import org.opengis.referencing.operation.TransformException;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Mosaics coverages into one grid over the union of their extents, in the cell size of the first
 * and the widest sample type of them (floats at least for MEAN). Each cell takes the values of the
 * coverages whose cell under its centre is not NoData, merged by MergeType; it is NoData where
 * there is none.
 */
public class RasterMergeOp extends RasterProcessingOperator {
	protected static final Logger LOGGER = Logging.getLogger(RasterMergeOp.class);

	/** How the values of overlapping cells are merged. */
	public enum MergeType {
		/** the value of the first coverage in the list */
		FIRST,
		/** the value of the last coverage in the list */
		LAST,
		/**
		 * MEAN averages the valid values of a cell; MINIMUM and MAXIMUM keep the smallest and the
		 * largest.
		 */
		MEAN, MINIMUM, MAXIMUM
	}

	public GridCoverage2D execute(List<GridCoverage2D> coverages, MergeType mergeType) throws TransformException {
		// The list must hold at least one coverage; get(0) throws on an empty list.
		GridCoverage2D first = coverages.get(0);
		ReferencedEnvelope bounds = new ReferencedEnvelope(first.getEnvelope());
		RasterPixelType pixelType = mergeType == MergeType.MEAN ? RasterPixelType.FLOAT : RasterPixelType.BYTE;
		RandomIter[] iters = new RandomIter[coverages.size()];
		double[] noData = new double[coverages.size()];
		for (int i = 0; i < iters.length; i++) {
			GridCoverage2D coverage = coverages.get(i);
			bounds.expandToInclude(new ReferencedEnvelope(coverage.getEnvelope()));
			// compareTo on an enum compares declaration order, so a transfer type declared after
			// the current pixelType replaces it. The starting value, BYTE or FLOAT for MEAN, is
			// the floor.
			if (RasterHelper.getTransferType(coverage).compareTo(pixelType) > 0) {
				pixelType = RasterHelper.getTransferType(coverage);
			}
			iters[i] = RandomIterFactory.create(coverage.getRenderedImage(), null);
			noData[i] = RasterHelper.getNoDataValue(coverage);
		}
		// The cell size is set before the environment is initialized over bounds, and Extent and
		// CellSize are read below only after both calls.
		getRasterEnvironment().setCellSize(RasterHelper.getCellSize(first));
		initializeRasterEnvironment(bounds);
		DiskMemImage image = createDiskMemImage(pixelType);
		// NaN for floating cells, the smallest value for integral ones
		NoData = CoverageUtilities.suggestNoDataValue(image.getSampleModel().getDataType()).doubleValue();

		// These sentinels stay as they are if no cell gets a value.
		double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
		for (int row = 0; row < image.getHeight(); row++) {
			for (int col = 0; col < image.getWidth(); col++) {
				// This is the centre of the output cell, with x measured from the left edge and y
				// down from the top. For example, with Extent starting at x 0 and reaching up to y
				// 100 and CellSize 10, column 2 of row 0 is at (25, 95).
				DirectPosition2D centre = new DirectPosition2D(Extent.getMinX() + (col + 0.5) * CellSize,
						Extent.getMaxY() - (row + 0.5) * CellSize);
				double merged = NoData;
				int count = 0;
				for (int i = 0; i < iters.length; i++) {
					// Each input is sampled through its own grid geometry, so an input with
					// another cell size or origin is read at the output cell's centre, not at the
					// same index.
					GridCoordinates2D cell = coverages.get(i).getGridGeometry().worldToGrid(centre);
					// A centre outside this coverage's grid range adds nothing from it.
					if (!coverages.get(i).getGridGeometry().getGridRange2D().contains(cell)) {
						continue;
					}
					double value = iters[i].getSampleDouble(cell.x, cell.y, 0);
					// NaN is tested apart from noData[i] because NaN never equals itself.
					if (value == noData[i] || Double.isNaN(value)) {
						continue;
					}
					// The first valid value always initializes merged. LAST then overwrites on
					// every later value, and FIRST, matching no branch, keeps the first. For
					// values 3, 5, 4 this gives FIRST 3, LAST 4, MEAN 12 / 3 = 4, MINIMUM 3 and
					// MAXIMUM 5.
					if (count++ == 0 || mergeType == MergeType.LAST) {
						merged = value;
					} else if (mergeType == MergeType.MEAN) {
						merged += value;
					} else if (mergeType == MergeType.MINIMUM) {
						merged = Math.min(merged, value);
					} else if (mergeType == MergeType.MAXIMUM) {
						merged = Math.max(merged, value);
					}
				}
				// A cell with no valid value keeps NoData and is left out of the min and max.
				if (count > 0) {
					merged = mergeType == MergeType.MEAN ? merged / count : merged;
					minValue = Math.min(minValue, merged);
					maxValue = Math.max(maxValue, merged);
				}
				image.setSample(col, row, 0, merged);
			}
		}
		return createGridCoverage(getOutputTypeName(), image, 0, NoData, minValue, maxValue, Extent);
	}
}

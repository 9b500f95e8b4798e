/*
 * Parses a text table of ranges, then walks every cell of band 0 of the input. Each cell gets the
 * new value of the first matching range, written into a new disk-backed image on the same grid,
 * which is wrapped as a coverage whose declared range spans the new values. The output's NoData is
 * chosen from its sample type and stored in the shared NoData field before any cell is written. A
 * ProgressListener can stop the walk between rows.
 */
package com.brinorex.gridcoverage.reclass;

import java.util.logging.Logger;

import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.jaitools.tiledimage.DiskMemImage;
import org.opengis.util.ProgressListener;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Gives the cells of a coverage new values by ranges of their values.
 */
public class RasterReclassOp extends RasterProcessingOperator {
	protected static final Logger LOGGER = Logging.getLogger(RasterReclassOp.class);

	/** The listener of the caller's process; reclass stops at a row when it is canceled. */
	public ProgressListener Progress = new NullProgressListener();

	/**
	 * Gives each cell of inputGc the new value of the first range that holds its value, on the
	 * grid of inputGc. ranges holds "from to newValue" triples separated by semicolons, e.g.
	 * "0 30 1; 31 270 2; 271 365 3", from and to included. NoData cells and cells in no range
	 * become NoData. The cells are integers when all new values are whole, else floats.
	 *
	 * @return the reclassified coverage, or null when canceled
	 */
	public GridCoverage2D reclass(GridCoverage2D inputGc, String ranges) {
		// Whitespace around each semicolon is dropped along with it, so "0 30 1 ; 31 270 2" splits
		// into the same two items as "0 30 1;31 270 2".
		String[] items = ranges.trim().split("\\s*;\\s*");
		double[][] table = new double[items.length][3];
		boolean whole = true;
		// Only the new values set these bounds, which become the output's declared range; the from
		// and to bounds play no part.
		double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
		for (int i = 0; i < items.length; i++) {
			// Each item needs at least three numbers. Fewer throws ArrayIndexOutOfBoundsException,
			// a non-number throws NumberFormatException, and tokens after the third are ignored.
			String[] values = items[i].split("\\s+");
			for (int j = 0; j < 3; j++) {
				table[i][j] = Double.parseDouble(values[j]);
			}
			// A single fractional new value, such as 2.5, makes the whole output float; 2.0 counts
			// as whole.
			whole &= table[i][2] == Math.rint(table[i][2]);
			minValue = Math.min(minValue, table[i][2]);
			maxValue = Math.max(maxValue, table[i][2]);
		}

		DiskMemImage image = createDiskMemImage(inputGc, whole ? RasterPixelType.INTEGER : RasterPixelType.FLOAT);
		// Overwrites the inherited NoData to suit the output sample type, so the cells written as
		// NoData below and the declared NoData agree.
		NoData = CoverageUtilities.suggestNoDataValue(image.getSampleModel().getDataType()).doubleValue();
		double srcNoData = RasterHelper.getNoDataValue(inputGc);
		RandomIter iter = RandomIterFactory.create(inputGc.getRenderedImage(), null);
		for (int y = image.getMinY(); y < image.getMinY() + image.getHeight(); y++) {
			// Checked once per row; on cancel, the partly written image is dropped and null is
			// returned.
			if (Progress.isCanceled()) {
				return null;
			}
			for (int x = image.getMinX(); x < image.getMinX() + image.getWidth(); x++) {
				double value = iter.getSampleDouble(x, y, 0);
				double newValue = NoData;
				// NoData cells skip the lookup and keep NoData. Ranges are tried in order, so
				// where ranges overlap the earlier one wins. A value in a gap, such as 30.5 in "0
				// 30 1; 31 270 2", or a NaN, matches no range and becomes NoData.
				for (int i = 0; value != srcNoData && i < table.length; i++) {
					if (table[i][0] <= value && value <= table[i][1]) {
						newValue = table[i][2];
						break;
					}
				}
				image.setSample(x, y, 0, newValue);
			}
		}
		return createGridCoverage(getOutputTypeName(), image, 0, NoData, minValue, maxValue, Extent);
	}
}

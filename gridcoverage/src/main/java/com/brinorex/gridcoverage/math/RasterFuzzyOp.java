/*
 * Turns each cell of band 0 of a coverage into a fuzzy membership and writes it, times maxRange,
 * into a new float disk-backed image on the same grid. The setters fix the curve shape, the
 * direction and the scale, so they must be called before execute. For each cell, execute picks the
 * symmetric or the monotonic curve. Every curve is built from rising, which maps a value between
 * two control points to 0 .. 1. A falling side is 1 minus a rising one.
 */
package com.brinorex.gridcoverage.math;

import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

import org.geotools.coverage.grid.GridCoverage2D;
import org.jaitools.tiledimage.DiskMemImage;

import com.brinorex.geoprocessing.calculator.CalculateFuzzyOp.FuzzyDirectionType;
import com.brinorex.geoprocessing.calculator.CalculateFuzzyOp.FuzzyFunctionType;
import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Fuzzy membership of a coverage's cells, by the fuzzy set membership functions of Eastman (IDRISI
 * FUZZY), scaled to 0 .. maxRange. Between the control points a and b a rising membership is
 * t = (x - a) / (b - a) when LINEAR and sin^2(t * pi / 2) (Eastman's cos^2 form) when SIGMOIDAL, 0
 * below a and 1 above b; a falling one is 1 less the rising one. Without middle values the function
 * is monotonic from minValue to maxValue, INCREASING or DECREASING; with midValue1 it is symmetric:
 * rising from minValue to midValue1, 1 up to midValue2 (midValue1 when NaN), falling to maxValue.
 * NoData cells stay NoData.
 */
public class RasterFuzzyOp extends RasterProcessingOperator {

	FuzzyFunctionType functionType = FuzzyFunctionType.LINEAR;

	FuzzyDirectionType direction = FuzzyDirectionType.INCREASING;

	double maxRange = 1.0;

	public void setFunctionType(FuzzyFunctionType functionType) {
		this.functionType = functionType;
	}

	public void setDirection(FuzzyDirectionType direction) {
		this.direction = direction;
	}

	/** The membership of 1 is written as maxRange. */
	public void setMaxRange(double maxRange) {
		this.maxRange = maxRange;
	}

	/** A float coverage on the grid of inputCoverage holding the membership of each cell. */
	public GridCoverage2D execute(GridCoverage2D inputCoverage, double minValue, double maxValue, double midValue1,
			double midValue2) {
		DiskMemImage outputImage = createDiskMemImage(inputCoverage, RasterPixelType.FLOAT);
		double srcNoData = RasterHelper.getNoDataValue(inputCoverage);
		RandomIter srcIter = RandomIterFactory.create(inputCoverage.getRenderedImage(), null);
		// The falling side starts at topValue, so a cell between midValue1 and topValue gets
		// rising(value, topValue, maxValue) = 0 and a membership of 1. With midValue2 NaN, that
		// plateau shrinks to the single point midValue1.
		double topValue = Double.isNaN(midValue2) ? midValue1 : midValue2;
		for (int y = outputImage.getMinY(); y < outputImage.getMinY() + outputImage.getHeight(); y++) {
			for (int x = outputImage.getMinX(); x < outputImage.getMinX() + outputImage.getWidth(); x++) {
				double value = srcIter.getSampleDouble(x, y, 0);
				double membership;
				// NaN is tested on its own because NaN == NaN is false, so a NaN srcNoData would
				// never match here.
				if (Double.isNaN(value) || value == srcNoData) {
					membership = NoData;
				} else if (!Double.isNaN(midValue1)) {
					// For example, with LINEAR, minValue 0, midValue1 4, midValue2 6 and maxValue
					// 10, value 2 gives 0.5, value 5 gives 1, and value 8 gives 1 - (8 - 6) / 4 =
					// 0.5. The symmetric form is used whenever midValue1 is a number, and
					// direction is then ignored.
					membership = value <= midValue1 ? rising(value, minValue, midValue1)
							: 1.0 - rising(value, topValue, maxValue);
				} else if (direction == FuzzyDirectionType.INCREASING) {
					membership = rising(value, minValue, maxValue);
				} else {
					membership = 1.0 - rising(value, minValue, maxValue);
				}
				// Membership is 0 .. 1 at this point; scaling by maxRange gives the range 0 ..
				// maxRange that is declared in createGridCoverage below.
				outputImage.setSample(x, y, 0, membership * maxRange);
			}
		}
		// Releases the iterator once every cell has been read.
		srcIter.done();
		return createGridCoverage("Fuzzy", outputImage, 0, NoData, 0.0, maxRange, Extent);
	}

	/** The rising membership of value between the control points a and b. */
	double rising(double value, double a, double b) {
		// Both end tests return before the division. So when a == b or a > b, any value is either
		// <= a or >= b, and the code never divides by zero or yields a negative t.
		if (value <= a) {
			return 0.0;
		} else if (value >= b) {
			return 1.0;
		}
		double t = (value - a) / (b - a);
		// Here t lies in (0, 1). For SIGMOIDAL, t = 0.5 gives sin(pi/4)^2 = 0.5 and t = 0.25 gives
		// about 0.146, so the curve is flat near both control points and steepest in the middle.
		return functionType == FuzzyFunctionType.LINEAR ? t : Math.pow(Math.sin(t * Math.PI / 2.0), 2);
	}
}

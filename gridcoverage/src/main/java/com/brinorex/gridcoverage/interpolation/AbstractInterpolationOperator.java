/*
 * Drives every interpolation in a fixed order. It collects one sample per feature from the
 * centroid, with the field value as z, and calls prepare once with all samples. It then sets up
 * the output grid and calls valueAt for each cell centre, row by row, writing into a float image
 * and tracking the range. Subclasses keep whatever prepare builds in fields and read it in
 * valueAt, so one instance runs one interpolation at a time.
 */
package com.brinorex.gridcoverage.interpolation;

import java.util.ArrayList;
import java.util.List;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.util.Converters;
import org.jaitools.tiledimage.DiskMemImage;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Base of the operations that interpolate a surface grid from sample points: each cell takes the
 * value that the operation gives at the cell's centre.
 */
public abstract class AbstractInterpolationOperator extends RasterProcessingOperator {

	/** The search radius of an interpolation (see RasterRadius). */
	public enum RadiusType {
		Variable, Fixed
	}

	/**
	 * Takes a sample of each feature that has a value of inputField (the centroid of its geometry,
	 * the value as z), gives them to prepare and makes a float grid over the output grid of the
	 * features' bounds (see initializeRasterEnvironment) whose cells take valueAt their centres.
	 */
	protected GridCoverage2D interpolate(SimpleFeatureCollection inputFeatures, String inputField) {
		List<Coordinate> samples = new ArrayList<Coordinate>();
		SimpleFeatureIterator featureIter = inputFeatures.features();
		try {
			while (featureIter.hasNext()) {
				SimpleFeature feature = featureIter.next();
				// A feature whose field is null or does not convert to a number gives no sample.
				Double value = Converters.convert(feature.getAttribute(inputField), Double.class);
				if (value != null) {
					Coordinate sample = ((Geometry) feature.getDefaultGeometry()).getCentroid().getCoordinate();
					samples.add(new Coordinate(sample.x, sample.y, value));
				}
			}
		} finally {
			featureIter.close();
		}
		// prepare is called once, with every sample, before any valueAt call.
		prepare(samples);

		initializeRasterEnvironment(inputFeatures.getBounds());
		DiskMemImage outputImage = createDiskMemImage(RasterPixelType.FLOAT);
		double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
		// One Coordinate is reused for every cell, so valueAt must not keep a reference to it.
		Coordinate cell = new Coordinate();
		for (int row = 0; row < outputImage.getHeight(); row++) {
			// Rows run downward from the max y of Extent; with max y 1000 and CellSize 10, row 0
			// is at y 995 and row 1 at 985.
			cell.y = Extent.getMaxY() - (row + 0.5) * CellSize;
			for (int column = 0; column < outputImage.getWidth(); column++) {
				cell.x = Extent.getMinX() + (column + 0.5) * CellSize;
				double value = valueAt(cell);
				// NaN results are still written, but they are kept out of the range.
				if (!Double.isNaN(value)) {
					minValue = Math.min(minValue, value);
					maxValue = Math.max(maxValue, value);
				}
				outputImage.setSample(column, row, 0, value);
			}
		}
		return createGridCoverage(getOutputTypeName(), outputImage, 0, NoData, minValue, maxValue, Extent);
	}

	/** Takes the sample points (x, y and the value as z) before the cells are interpolated. */
	protected abstract void prepare(List<Coordinate> samples);

	/** The interpolated value at the centre of a cell, or NoData. */
	protected abstract double valueAt(Coordinate cell);
}

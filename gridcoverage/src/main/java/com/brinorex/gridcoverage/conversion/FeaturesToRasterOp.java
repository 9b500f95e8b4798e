/*
 * Turns a feature collection into a one-band raster. The pixel type comes from the Java class of
 * the burn value, and initializeRasterEnvironment lays out the grid. Every cell is first set to
 * NoData; then each feature's geometry is tested against the cells under its envelope, and the
 * value is written into the cells it hits. The inherited fields Extent, CellSize and NoData link
 * these steps, so initializeRasterEnvironment must run before any cell index is computed. NoData
 * is set on the operator as a side effect.
 */
package com.brinorex.gridcoverage.conversion;

import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.logging.Logging;
import org.jaitools.tiledimage.DiskMemImage;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.enumeration.RasterPixelType;

/**
 * Burns features into a one-band grid over the raster environment's extent (else the features'
 * bounds) in its cell size (see initializeRasterEnvironment): a polygon into the cells whose
 * centre it holds, a point or line into the cells it touches, a later feature over an earlier one.
 * The other cells are NoData.
 */
public class FeaturesToRasterOp extends RasterProcessingOperator {
	protected static final Logger LOGGER = Logging.getLogger(FeaturesToRasterOp.class);

	/**
	 * One shared filter factory builds the property and literal expressions that the execute
	 * overloads evaluate for each feature.
	 */
	static final FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);

	/**
	 * Burns the value of each feature's property fieldName; the cells take the type of the
	 * property's binding.
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String fieldName) {
		Class<?> binding = inputFeatures.getSchema().getDescriptor(fieldName).getType().getBinding();
		return execute(inputFeatures, ff.property(fieldName), binding);
	}

	/**
	 * Burns value into the cells of every feature; the cells take its type (Short, Integer,
	 * Float, Double).
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, Number value) {
		// value.getClass() is the boxed type of the argument, so passing 5 gives Integer and
		// integer cells, and 5L gives Long and also integer cells.
		return execute(inputFeatures, ff.literal(value), value.getClass());
	}

	GridCoverage2D execute(SimpleFeatureCollection inputFeatures, Expression value, Class<?> binding) {
		// Double is the fallback for any binding not listed, such as BigDecimal or String; Byte
		// widens to SHORT and Long narrows to INTEGER.
		RasterPixelType pixelType = RasterPixelType.DOUBLE;
		if (binding == Float.class) {
			pixelType = RasterPixelType.FLOAT;
		} else if (binding == Short.class || binding == Byte.class) {
			pixelType = RasterPixelType.SHORT;
		} else if (binding == Integer.class || binding == Long.class) {
			pixelType = RasterPixelType.INTEGER;
		}
		// Sets Extent and CellSize, which the index arithmetic below and createGridCoverage read;
		// it runs before the image is made.
		initializeRasterEnvironment(inputFeatures.getBounds());
		DiskMemImage image = createDiskMemImage(pixelType);
		// NaN for floating cells, the smallest value for integral ones
		NoData = CoverageUtilities.suggestNoDataValue(image.getSampleModel().getDataType()).doubleValue();
		// Filling with NoData first is what leaves cells that no feature reaches as NoData.
		for (int row = 0; row < image.getHeight(); row++) {
			for (int col = 0; col < image.getWidth(); col++) {
				image.setSample(col, row, 0, NoData);
			}
		}

		GeometryFactory gf = new GeometryFactory();
		// The range covers only burned values; if nothing is burned, Double.MAX_VALUE and
		// -Double.MAX_VALUE are passed on unchanged.
		double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
		try (SimpleFeatureIterator iter = inputFeatures.features()) {
			while (iter.hasNext()) {
				SimpleFeature feature = iter.next();
				Geometry geometry = (Geometry) feature.getDefaultGeometry();
				Double cellValue = value.evaluate(feature, Double.class);
				// A feature with no geometry, an empty geometry or an expression that evaluates to
				// null is skipped and leaves its cells untouched.
				if (geometry == null || geometry.isEmpty() || cellValue == null) {
					continue;
				}
				PreparedGeometry prepared = PreparedGeometryFactory.prepare(geometry);
				Envelope bounds = geometry.getEnvelopeInternal();
				// Columns count from the min x of Extent and rows downward from its max y; for
				// example, min x 0, CellSize 10 and an envelope from x 25 to 47 give columns 2 to
				// 4. Lower bounds are clamped into the grid, and the intersects test below still
				// rejects clamped cells that the geometry does not reach.
				int minCol = Math.max(0, Math.min(image.getWidth() - 1, (int) Math.floor((bounds.getMinX() - Extent.getMinX()) / CellSize)));
				int maxCol = Math.min(image.getWidth() - 1, (int) Math.floor((bounds.getMaxX() - Extent.getMinX()) / CellSize));
				int minRow = Math.max(0, Math.min(image.getHeight() - 1, (int) Math.floor((Extent.getMaxY() - bounds.getMaxY()) / CellSize)));
				int maxRow = Math.min(image.getHeight() - 1, (int) Math.floor((Extent.getMaxY() - bounds.getMinY()) / CellSize));
				for (int row = minRow; row <= maxRow; row++) {
					for (int col = minCol; col <= maxCol; col++) {
						Envelope box = cellBounds(col, row);
						// A polygon is tested with a point at the cell centre, so it burns only
						// the cells whose centre it covers. Points and lines are tested with the
						// whole cell box, since they rarely pass exactly through a centre.
						Geometry cell = geometry.getDimension() == 2
								? gf.createPoint(new Coordinate(box.getMinX() + CellSize / 2, box.getMinY() + CellSize / 2))
								: gf.toGeometry(box);
						if (prepared.intersects(cell)) {
							// Later features overwrite earlier ones in the same cell, in iteration
							// order.
							image.setSample(col, row, 0, cellValue);
							minValue = Math.min(minValue, cellValue);
							maxValue = Math.max(maxValue, cellValue);
						}
					}
				}
			}
		}
		// Band 0, with the NoData value and the range found above, over the whole Extent.
		return createGridCoverage(getOutputTypeName(), image, 0, NoData, minValue, maxValue, Extent);
	}
}

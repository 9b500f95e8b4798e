/*
 * Assigns every cell the value of its nearest source cell. First, each feature's geometry is
 * rasterised onto the grid of initializeRasterEnvironment, and the centres of the cells it touches
 * are stored in an STRtree with the feature's value. Then, for every output position, the nearest
 * stored centre is looked up and cellValue turns it into the cell value. Subclasses change only
 * cellValue, so the search and the maximumDistance cut-off are shared.
 */
package com.brinorex.gridcoverage.distance;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.util.Converters;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.ItemDistance;
import org.locationtech.jts.index.strtree.STRtree;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.FeatureTypes;

/**
 * Euclidean allocation: each cell takes the value of its nearest source. The sources are the
 * cells the input features touch; distances go from cell centre to cell centre.
 */
public class RasterEuclideanAllocationOp extends RasterProcessingOperator {

	/** Distance between the x, y of two items (cells or source cells). */
	static final ItemDistance CENTRE_DISTANCE = (a, b) -> {
		// An item is {x, y} or {x, y, value}; only the first two entries count.
		double[] p = (double[]) a.getItem(), q = (double[]) b.getItem();
		return Math.hypot(p[0] - q[0], p[1] - q[1]);
	};

	/**
	 * Gives each cell the value of sourceField of its nearest source (the feature's order from 1
	 * when null or not a field of the features); cells farther than maximumDistance (map units)
	 * from every source are NoData.
	 */
	public GridCoverage2D execute(SimpleFeatureCollection inputFeatures, String sourceField,
			double maximumDistance) {
		initializeRasterEnvironment(inputFeatures.getBounds());
		SimpleFeatureType schema = inputFeatures.getSchema();
		int valueIndex = sourceField == null ? -1
				: schema.indexOf(FeatureTypes.validateProperty(schema, sourceField));
		// The grid size here is Extent divided by CellSize, rounded; for example, a 1005 by 500
		// extent with CellSize 10 gives 101 columns (100.5 rounds up) and 50 rows.
		int columns = (int) Math.round(Extent.getWidth() / CellSize);
		int rows = (int) Math.round(Extent.getHeight() / CellSize);
		STRtree sources = new STRtree();
		int order = 0;
		try (SimpleFeatureIterator it = inputFeatures.features()) {
			while (it.hasNext()) {
				SimpleFeature feature = it.next();
				Geometry geometry = (Geometry) feature.getDefaultGeometry();
				// order is incremented for every feature, even one later skipped for lacking
				// geometry, so such a feature still uses up its number.
				Double value = valueIndex < 0 ? Double.valueOf(++order)
						: Converters.convert(feature.getAttribute(valueIndex), Double.class);
				if (geometry == null) {
					continue;
				}
				// the cells of the grid that the geometry touches, in ranges half-open at the max edge
				// as at the min edge (a point on a grid line keeps its one cell)
				Envelope bounds = geometry.getEnvelopeInternal();
				int col0 = Math.max(0, Math.min(columns - 1, (int) Math.floor((bounds.getMinX() - Extent.getMinX()) / CellSize)));
				// Example with CellSize 10 from min x 0: an envelope from 20 to 30 gives columns 2
				// to 2, not 2 to 3, and a point at 20 gives column 2 only.
				int col1 = Math.min(columns - 1, Math.max(col0, (int) Math.ceil((bounds.getMaxX() - Extent.getMinX()) / CellSize) - 1));
				int row0 = Math.max(0, Math.min(rows - 1, (int) Math.floor((Extent.getMaxY() - bounds.getMaxY()) / CellSize)));
				int row1 = Math.min(rows - 1, Math.max(row0, (int) Math.ceil((Extent.getMaxY() - bounds.getMinY()) / CellSize) - 1));
				for (int row = row0; row <= row1; row++) {
					for (int col = col0; col <= col1; col++) {
						double x = Extent.getMinX() + (col + 0.5) * CellSize;
						double y = Extent.getMaxY() - (row + 0.5) * CellSize;
						// The box test drops cells in the range that the geometry does not reach,
						// such as the corners of a diagonal line's envelope.
						if (geometry.intersects(geometry.getFactory().toGeometry(cellBounds(col, row)))) {
							sources.insert(new Envelope(x, x, y, y),
									new double[] { x, y, value == null ? Double.NaN : value });
						}
					}
				}
			}
		}
		return createGridCoverage(getOutputTypeName(), (x, y) -> {
			// With no sources at all, every cell is NoData.
			double[] source = sources.isEmpty() ? null
					: (double[]) sources.nearestNeighbour(new Envelope(x, x, y, y), new double[] { x, y }, CENTRE_DISTANCE);
			// Cells exactly maximumDistance from their source keep the value; only cells farther
			// away become NoData.
			return source == null || Math.hypot(source[0] - x, source[1] - y) > maximumDistance ? NoData
					: cellValue(source, x, y);
		});
	}

	/** The value of the cell at x, y whose nearest source is source (x, y, value): the value. */
	double cellValue(double[] source, double x, double y) {
		return source[2];
	}
}

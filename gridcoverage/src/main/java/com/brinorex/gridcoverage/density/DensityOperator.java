/*
 * Shared machinery for the density operators. density turns every feature into weighted sample
 * points held in an STRtree. It then builds the output grid from a function that, for each
 * position, sums the weight of each nearby point times the share that the subclass passes in.
 * Subclasses call initializeRasterEnvironment before density, because CellSize sets how lines are
 * split and createGridCoverage reads the grid.
 */
package com.brinorex.gridcoverage.density;

import java.util.function.DoubleBinaryOperator;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.util.Converters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import com.brinorex.gxt.FeatureTypes;

/**
 * Base of the density operations: each input point's weight shared out among the cells around it.
 */
abstract class DensityOperator extends RasterProcessingOperator {

	/**
	 * Makes the density coverage over the output grid (set by initializeRasterEnvironment first):
	 * each cell holds, over the points within halfWidth and halfHeight of its centre, the sum of
	 * the point's weight times share(dx, dy), dx and dy going from the centre to the point. Each
	 * point of a geometry counts at its place, a line in pieces no longer than a cell (each with its
	 * share of the weight, at its middle), a polygon at its centroid; the weight is the value of
	 * weightField, or 1 when the features have no such field (null, "NONE").
	 */
	GridCoverage2D density(SimpleFeatureCollection features, String weightField, double halfWidth,
			double halfHeight, DoubleBinaryOperator share) {
		SimpleFeatureType schema = features.getSchema();
		// When weightField is null, or the validated name is not in the schema (indexOf then gives
		// -1), every point weighs 1.
		int weightIndex = weightField == null ? -1
				: schema.indexOf(FeatureTypes.validateProperty(schema, weightField));
		STRtree points = new STRtree();
		try (SimpleFeatureIterator it = features.features()) {
			while (it.hasNext()) {
				SimpleFeature feature = it.next();
				Geometry geometry = (Geometry) feature.getDefaultGeometry();
				// A weight that does not convert to a number is null, and the loop condition then
				// skips the whole feature.
				Double weight = weightIndex < 0 ? Double.valueOf(1)
						: Converters.convert(feature.getAttribute(weightIndex), Double.class);
				// Each part of a multi-geometry carries the whole weight of its feature, not a
				// share of it.
				for (int i = 0; geometry != null && weight != null && i < geometry.getNumGeometries(); i++) {
					Geometry part = geometry.getGeometryN(i);
					// A line part is cut into ceil(length / CellSize) pieces, at least 1; for
					// example, a 25-unit line with CellSize 10 gives 3 pieces of weight w / 3
					// each, at lengths 4.17, 12.5 and 20.83.
					int pieces = part.getDimension() == 1 ? Math.max(1, (int) Math.ceil(part.getLength() / CellSize)) : 1;
					for (int k = 0; k < pieces; k++) {
						Coordinate c = part.getDimension() != 1 ? part.getCentroid().getCoordinate()
								: new LengthIndexedLine(part).extractPoint((k + 0.5) * part.getLength() / pieces);
						// Each item is {x, y, weight}, indexed under a zero-size envelope as a
						// point.
						points.insert(new Envelope(c), new double[] { c.x, c.y, weight / pieces });
					}
				}
			}
		}
		return createGridCoverage(getOutputTypeName(), (x, y) -> {
			double sum = 0;
			// The query box only bounds the candidates, so share must itself give 0 outside a
			// circular window. The first query builds the tree, and no points are added after it.
			for (Object item : points.query(new Envelope(x - halfWidth, x + halfWidth, y - halfHeight, y + halfHeight))) {
				double[] p = (double[]) item;
				sum += p[2] * share.applyAsDouble(p[0] - x, p[1] - y);
			}
			return sum;
		});
	}
}

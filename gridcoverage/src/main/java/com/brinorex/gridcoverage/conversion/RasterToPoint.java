/*
 * Converts each valid cell of a grid coverage into a point feature at the cell's world position,
 * with the cell value in a GRID_CODE attribute. execute loads the coverage's noData value and CRS
 * into fields and derives the feature type from the pixel type. It then walks the rendered image
 * tile by tile and writes features through a transactional inserter obtained from the
 * RasterToVectorOp base. The inserter is closed in a finally block, and the result is read back
 * from its feature source afterwards.
 */
package com.brinorex.gridcoverage.conversion;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.enumeration.RasterPixelType;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Point;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

public class RasterToPoint extends RasterToVectorOp {
	protected static final Logger LOGGER = Logging
			.getLogger(RasterToPoint.class);

	double noData = Double.NaN;
	CoordinateReferenceSystem crs = null;

	public SimpleFeatureCollection execute(GridCoverage2D inputGc)
			throws IOException {
		// Overwritten on every call; the per-cell comparison below reads this field rather than a
		// local.
		this.noData = RasterHelper.getNoDataValue(inputGc);
		crs = inputGc.getCoordinateReferenceSystem();
		SimpleFeatureType featureType = FeatureTypes
				.getDefaultType(getOutputTypeName(), Point.class, crs);
		RasterPixelType pixelType = RasterHelper.getTransferType(inputGc);
		// Integer pixel types store GRID_CODE as Integer and floating types as Double. Any other
		// type adds no GRID_CODE attribute, and the matching switch below then sets none.
		switch (pixelType) {
		case BYTE:
		case SHORT:
		case INTEGER:
			featureType = FeatureTypes.add(featureType, "GRID_CODE",
					Integer.class);
			break;
		case FLOAT:
		case DOUBLE:
			featureType = FeatureTypes.add(featureType, "GRID_CODE",
					Double.class);
			break;
		default:
			break;
		}

		final IFeatureInserter featureWriter = getTransactionFeatureStore(featureType);
		featureWriter.setFlushInterval(5000);
		Number curVal;
		Point xyPos;
		SimpleFeature newFeature;

		final RenderedImage data = inputGc.getRenderedImage();
		DirectPosition dp;
		GridGeometry2D gg2D = inputGc.getGridGeometry();
		GridEnvelope2D ge2D = gg2D.getGridRange2D(); // for check boundaries

		GridCoordinates2D coordinate = new GridCoordinates2D();
		JTSFactory jtsOperator = new JTSFactory();
		try {
			final int numXTiles = data.getNumXTiles(), numYTiles = data
					.getNumYTiles();
			for (int tileX = 0; tileX < numXTiles; tileX++) {
				for (int tileY = 0; tileY < numYTiles; tileY++) {
					final Raster srcTile = data.getTile(tileX, tileY);
					final Rectangle bounds = srcTile.getBounds();
					// dx and dy are absolute image coordinates that start at the tile origin,
					// while drow and dcol only count cells within the tile.
					for (int drow = 0, dy = bounds.y; drow < bounds.height; drow++, dy++) {
						for (int dcol = 0, dx = bounds.x; dcol < bounds.width; dcol++, dx++) {
							// ensure the grid point is inside the requested
							// envelope
							coordinate.setLocation(dx, dy);
							if (!ge2D.contains(coordinate))
								// the current grid point is outside the
								// requested envelope
								continue;
							try {
								// Only band 0 is read, as a double; for integer pixel types
								// intValue later gives back the exact integer sample.
								curVal = srcTile.getSampleDouble(dx, dy, 0);
								// Double.compare holds NaN equal to NaN, so a NaN noData skips
								// the NaN cells too.
								if (Double.compare(noData, curVal.doubleValue()) != 0) {
									// gridToWorld maps the cell to world coordinates in the
									// coverage CRS. A TransformException here skips only this
									// cell, and the loops continue.
									dp = gg2D.gridToWorld(coordinate);
									xyPos = jtsOperator.createPoint(dp);
									// The feature comes from the inserter built on featureType, so
									// it carries GRID_CODE whenever the switch above added it.
									newFeature = featureWriter.buildFeature(null);
									newFeature.setDefaultGeometry(xyPos);
									switch (pixelType) {
									case BYTE:
									case SHORT:
									case INTEGER:
										newFeature.setAttribute("GRID_CODE",
												curVal.intValue());
										break;
									case FLOAT:
									case DOUBLE:
										newFeature.setAttribute("GRID_CODE",
												curVal.doubleValue());
										break;
									default:
										break;
									}

									featureWriter.write(newFeature);
								}
							} catch (TransformException e) {
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// didn't write feature
			featureWriter.rollback(e);
		} finally {
			// done writing, cleanup
			featureWriter.close(null);
		}
		// Reads the features back from the store the inserter wrote to, after the finally block
		// has already closed the inserter.
		return featureWriter.getFeatureSource().getFeatures();
	}
}

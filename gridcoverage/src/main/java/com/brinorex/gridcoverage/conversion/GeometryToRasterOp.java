/*
 * Wraps a single geometry in a one-feature collection and hands it to the inherited literal-value
 * execute, so the pixel type, the grid and the burning rules are those of FeaturesToRasterOp.
 */
package com.brinorex.gridcoverage.conversion;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataUtilities;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.brinorex.gxt.FeatureTypes;

/**
 * Burns one geometry into a grid over its envelope (or the raster environment's extent), as
 * FeaturesToRasterOp burns a feature.
 */
public class GeometryToRasterOp extends FeaturesToRasterOp {

	/**
	 * Burns value into the cells of inputGeometry, in crs; the cells take the value's type (a Short
	 * gives short cells, a Float float cells).
	 */
	public GridCoverage2D execute(Geometry inputGeometry, CoordinateReferenceSystem crs, Number value) {
		// The feature type holds only a geometry attribute, under the output type name and crs,
		// and the feature id argument is null.
		SimpleFeatureType featureType = FeatureTypes.getDefaultType(getOutputTypeName(), Geometry.class, crs);
		return execute(DataUtilities.collection(SimpleFeatureBuilder.build(featureType,
				new Object[] { inputGeometry }, null)), value);
	}
}

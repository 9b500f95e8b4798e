/*
 * Relabels the CRS of a feature collection without touching its coordinates and returns the result
 * as a feature source.
 */
package com.brinorex.geoprocessing;

import java.io.IOException;

import org.geotools.data.DataUtilities;
import org.geotools.data.crs.ForceCoordinateSystemFeatureResults;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.SchemaException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Gives the features the forced CRS without reprojecting them: the schema carries the CRS, the
 * coordinates stay as they are (GeoTools ForceCoordinateSystemFeatureResults).
 */
public class DefineProjectionOp {

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures,
            CoordinateReferenceSystem forcedCRS) throws IOException {
        try {
            // false forces the CRS even on features that already declare one, not only where it is
            // missing; a SchemaException is rethrown as IOException so callers face one checked
            // type.
            return DataUtilities.source(
                    new ForceCoordinateSystemFeatureResults(inputFeatures, forcedCRS, false));
        } catch (SchemaException e) {
            throw new IOException(e);
        }
    }
}

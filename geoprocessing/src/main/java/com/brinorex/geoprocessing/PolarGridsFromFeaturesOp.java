/*
 * Writes a polar grid around every feature of a collection into one output type. The output schema
 * is the input's with a polygon geometry plus radius and sector, and each input feature's
 * attributes are copied to all its cells. The grid settings come from AbstractPolarGridOperator.
 * Features are read through one iterator and written through one inserter, and both are closed
 * together at the end.
 */
package com.brinorex.geoprocessing;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Creates a polar grid around the centroid of each feature. Each cell keeps the attributes of its
 * feature and adds the radius of its ring (RADIUS_FIELD) and its sector number from 1
 * (SECTOR_FIELD).
 */
public class PolarGridsFromFeaturesOp extends AbstractPolarGridOperator {

    protected static final Logger LOGGER = Logging.getLogger(PolarGridsFromFeaturesOp.class);

    static final String RADIUS_FIELD = "radius";

    static final String SECTOR_FIELD = "sector";

    public SimpleFeatureSource execute(SimpleFeatureCollection features, double[] radius)
            throws IOException {
        // Sorting a copy leaves the caller's array unchanged and gives createPolarGrids the rising
        // order it needs, so ring i matches rising[i]: {300, 100, 200} gives rings of 100, 200 and
        // 300.
        double[] rising = radius.clone();
        Arrays.sort(rising);

        SimpleFeatureType featureType = FeatureTypes.build(features.getSchema(),
                getOutputTypeName(), Polygon.class);
        featureType = FeatureTypes.add(featureType, RADIUS_FIELD, Double.class);
        featureType = FeatureTypes.add(featureType, SECTOR_FIELD, Integer.class);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = features.features();
            while (featureIter.hasNext()) {
                final SimpleFeature feature = featureIter.next();
                final Geometry geometry = (Geometry) feature.getDefaultGeometry();
                // Features with no geometry or an empty geometry have no centre.
                if (geometry == null || geometry.isEmpty()) {
                    continue;
                }

                // The centroid of the whole geometry is the centre, and for a concave or
                // multi-part feature it can lie outside the feature. Each feature yields rings
                // times sectors cells: 3 radii and 8 sides give 24 features.
                Geometry[][] cells = createPolarGrids(geometry.getCentroid(), rising);
                for (int ring = 0; ring < cells.length; ring++) {
                    for (int sector = 0; sector < cells[ring].length; sector++) {
                        SimpleFeature newFeature = featureWriter.buildFeature(null);
                        featureWriter.copyAttributes(feature, newFeature, false);
                        newFeature.setDefaultGeometry(cells[ring][sector]);
                        newFeature.setAttribute(RADIUS_FIELD, rising[ring]);
                        // Sector numbers start at 1; with POLAR, sector 1 begins at north and the
                        // numbers run clockwise.
                        newFeature.setAttribute(SECTOR_FIELD, sector + 1);
                        featureWriter.write(newFeature);
                    }
                }
            }
        } catch (IOException e) {
            // A write failure goes to rollback and is not rethrown; the feature source is still
            // returned below.
            featureWriter.rollback(e);
        } finally {
            // close is given the iterator as well, so both the inserter and the input iterator are
            // released in one place.
            featureWriter.close(featureIter);
        }

        return featureWriter.getFeatureSource();
    }
}

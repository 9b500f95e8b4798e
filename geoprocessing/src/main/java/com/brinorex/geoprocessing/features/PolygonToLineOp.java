/*
 * Turns each input feature's geometry into lines with JTSFactory.toLineString and writes it
 * together with the feature's copied attributes. The feature-source overload swaps a null filter
 * for Filter.INCLUDE and delegates. The collection overload builds the output type, skips features
 * with null or empty geometry, and returns the writer's feature source after closing the writer.
 */
package com.brinorex.geoprocessing.features;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;

import java.io.IOException;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class PolygonToLineOp extends AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(PolygonToLineOp.class);

    public SimpleFeatureSource execute(SimpleFeatureSource inputFeatureSource,
            Filter filter) throws IOException {
        filter = (filter == null) ? Filter.INCLUDE : filter;
        return execute(inputFeatureSource.getFeatures(filter));
    }

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures) throws IOException {
        // Output schema keeps the input attributes with MultiLineString as the geometry binding:
        // a polygon with holes gives one line a ring, which a LineString binding would join up.
        final SimpleFeatureType featureType = FeatureTypes.build(
                inputFeatures.getSchema(),
                getOutputTypeName(), MultiLineString.class);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        // Stays null if features() throws, and close in the finally block then receives that null.
        SimpleFeatureIterator featureIter = null;
        JTSFactory jtsOperator = new JTSFactory();
        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                final SimpleFeature feature = featureIter.next();
                final Geometry geometry = (Geometry) feature.getDefaultGeometry();
                if (geometry != null && !geometry.isEmpty()) {
                    // Attributes are copied first and the geometry is set afterwards, so the
                    // converted lines replace whatever the copy left as the default geometry.
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    featureWriter.copyAttributes(feature, newFeature, false);
                    newFeature.setDefaultGeometry(jtsOperator.toLineString(geometry));
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            // The IOException goes to the writer's rollback rather than being rethrown; the
            // writer's feature source is still returned unless rollback throws.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }

}

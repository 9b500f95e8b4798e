/*
 * Writes concentric buffer rings around features as MultiPolygon features, each carrying its
 * distance. The collection form rings each feature directly, or, when the dissolve field is set,
 * unions all non-null geometries and rings that union as a single feature. The geometry forms wrap
 * one geometry in a one-feature collection of a plain default type, so every path ends in rings.
 * rings sorts a copy of the distances, extends the input type with the distance attribute and
 * writes one feature for each non-empty ring. The outside flag and bufferParameters are instance
 * state that rings reads for every feature.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.util.Converters;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Buffers each feature at every distance of a list (sorted), one feature a distance with the
 * distance in DISTANCE_FIELD (JTSFactory.multipleRingBuffer). With outside, each buffer but the
 * first is the band beyond the distance before it; without, each covers the feature. With
 * dissolve, the union of all features is buffered, one feature a distance with only the distance.
 */
public class MultipleRingBufferOp extends BufferOp {

    protected static final Logger LOGGER = Logging.getLogger(MultipleRingBufferOp.class);

    /** Name of the attribute that holds the buffer distance of each ring. */
    public static final String DISTANCE_FIELD = "distance";

    /**
     * False by default, and passed unchanged to multipleRingBuffer for each feature.
     */
    protected boolean outside = false;

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, double[] distances)
            throws IOException {
        // Without dissolve, each ring feature keeps the attributes of its own source feature.
        if (!dissolve) {
            return rings(inputFeatures, distances);
        }
        final List<Geometry> geometries = new ArrayList<Geometry>();
        try (SimpleFeatureIterator featureIter = inputFeatures.features()) {
            while (featureIter.hasNext()) {
                Geometry geometry = (Geometry) featureIter.next().getDefaultGeometry();
                // Features without a geometry add nothing to the union.
                if (geometry != null) {
                    geometries.add(geometry);
                }
            }
        }
        // The dissolved output keeps only the CRS of the input schema, because the union feature
        // has nothing but a geometry.
        return execute(UnaryUnionOp.union(geometries),
                inputFeatures.getSchema().getCoordinateReferenceSystem(), distances);
    }

    /**
     * Rings of one geometry, in the CRS its user data holds, if any.
     */
    public SimpleFeatureSource execute(Geometry inputGeometry, double[] distances) throws IOException {
        // User data that is null or not a CRS gives a null CRS for the output type.
        Object crs = inputGeometry.getUserData();
        return execute(inputGeometry,
                crs instanceof CoordinateReferenceSystem ? (CoordinateReferenceSystem) crs : null, distances);
    }

    SimpleFeatureSource execute(Geometry geometry, CoordinateReferenceSystem crs, double[] distances)
            throws IOException {
        // The type has only a default geometry, so the ring features carry just the geometry and
        // the distance.
        SimpleFeatureType type = FeatureTypes.getDefaultType(getOutputTypeName(), Geometry.class, crs);
        return rings(new ListFeatureCollection(type, Collections.singletonList(
                SimpleFeatureBuilder.build(type, new Object[] { geometry }, null))), distances);
    }

    SimpleFeatureSource rings(SimpleFeatureCollection inputFeatures, double[] distances)
            throws IOException {
        // The array is cloned before sorting so that the caller's array keeps its order.
        distances = distances.clone();
        // Sorting is ascending, so distances {50, 10, 20} give rings for 10, 20 and 50 in that
        // order, and rings[0] is tagged 10.
        Arrays.sort(distances);
        // The output type is the input's attributes with the geometry rebound to MultiPolygon,
        // plus a Double distance attribute.
        final SimpleFeatureType featureType = FeatureTypes.add(
                FeatureTypes.build(inputFeatures.getSchema(), getOutputTypeName(), MultiPolygon.class),
                DISTANCE_FIELD, Double.class);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        final JTSFactory jtsOperator = new JTSFactory();
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                final SimpleFeature feature = featureIter.next();
                final Geometry geometry = (Geometry) feature.getDefaultGeometry();
                // A null or empty geometry gives no rings and no features.
                if (geometry == null || geometry.isEmpty()) {
                    continue;
                }
                // rings[index] is paired with distances[index], so the returned array must follow
                // the sorted distances one to one.
                Geometry[] rings = jtsOperator.multipleRingBuffer(geometry, distances, outside,
                        bufferParameters);
                for (int index = 0; index < rings.length; index++) {
                    // Empty rings are skipped, so a feature can give fewer features than there are
                    // distances, but each written one keeps its own distance.
                    if (!rings[index].isEmpty()) {
                        SimpleFeature newFeature = featureWriter.buildFeature(null);
                        // Every ring feature repeats the attributes of the source feature it was
                        // built from.
                        featureWriter.copyAttributes(feature, newFeature, false);
                        // The ring is converted to match the MultiPolygon binding of the output
                        // type.
                        newFeature.setDefaultGeometry(Converters.convert(rings[index], MultiPolygon.class));
                        newFeature.setAttribute(DISTANCE_FIELD, distances[index]);
                        featureWriter.write(newFeature);
                    }
                }
            }
        } catch (IOException e) {
            featureWriter.rollback(e);
        } finally {
            // The iterator is handed to close, which runs whether the loop finished or failed; it
            // is still null if features() threw.
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }
}

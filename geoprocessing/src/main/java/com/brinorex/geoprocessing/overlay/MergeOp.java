/*
 * Copies every feature of several collections into one output that uses the template's attributes.
 * merge first settles the geometry binding: it checks each input's binding against the template's,
 * and widens to the Multi* type of the template's shape when an input does not fit. It then builds
 * the output schema and passes the inputs, in list order, through insertFeature. The template
 * collection is read only for its schema, and its features are written only if it is also in the
 * list.
 */
package com.brinorex.geoprocessing.overlay;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Merges feature collections of one kind of geometry into one, in the schema of the template:
 * each feature keeps its geometry and the values of the template's attributes it has by name;
 * the others stay null.
 */
public class MergeOp extends AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(MergeOp.class);

    public SimpleFeatureSource merge(List<SimpleFeatureCollection> inputFeatures,
            SimpleFeatureCollection templateFeatures) throws IOException {
        final SimpleFeatureType templateType = templateFeatures.getSchema();
        // Single and multi parts of one kind: the Multi* binding of that kind holds both.
        Class<?> binding = templateType.getGeometryDescriptor().getType().getBinding();
        for (SimpleFeatureCollection features : inputFeatures) {
            Class<?> inputBinding = features.getSchema().getGeometryDescriptor().getType().getBinding();
            // With a Polygon template and a MultiPolygon input, Polygon is not assignable from
            // MultiPolygon, so the binding becomes MultiPolygon. Any later Polygon input also
            // fails the check against MultiPolygon and sets the same value again.
            if (!binding.isAssignableFrom(inputBinding)) {
                binding = DissolveOp.MULTI_PARTS[FeatureTypes.getSimpleShapeType(templateType).ordinal()];
            }
        }
        final SimpleFeatureType featureType = FeatureTypes.build(templateType, getOutputTypeName(),
                binding);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        try {
            for (SimpleFeatureCollection features : inputFeatures) {
                // Each input's iterator is closed before the next input is opened.
                try (SimpleFeatureIterator featureIter = features.features()) {
                    while (featureIter.hasNext()) {
                        final SimpleFeature feature = featureIter.next();
                        insertFeature(featureWriter, feature, (Geometry) feature.getDefaultGeometry());
                    }
                }
            }
        } catch (IOException e) {
            // An IOException goes to the writer's rollback, and the writer is still closed by the
            // finally block.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close();
        }
        return featureWriter.getFeatureSource();
    }
}

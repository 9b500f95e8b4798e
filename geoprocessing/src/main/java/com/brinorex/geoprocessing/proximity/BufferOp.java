/*
 * Turns each input feature into a buffer polygon. The two public execute overloads build a
 * GeoTools expression for the distance, a literal or a property. The package-level execute
 * evaluates that expression for each feature and calls JTS BufferOp with the shared
 * BufferParameters. Each result is either written at once or collected for one union, which is
 * written after the loop. The setters change the instance's parameters and flag, so they apply to
 * every later execute call on that instance.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.Converters;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

/**
 * Buffers each feature at a fixed distance or at the distance its field holds, with the quadrant
 * segments, end cap style and join style set here (JTS BufferParameters). The buffers are written
 * as MultiPolygons with the attributes of their features, or, with dissolve, unioned into one
 * feature that holds only the geometry.
 */
public class BufferOp extends AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(BufferOp.class);

    /**
     * One filter factory is shared by all instances, for building the distance expressions.
     */
    static final FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);

    /**
     * A single parameters object that the setters change in place and every buffer call reads.
     */
    protected final BufferParameters bufferParameters = new BufferParameters();

    protected boolean dissolve = false;

    public void setQuadrantSegments(int quadrantSegments) {
        // The number of segments used for a quarter circle in round caps and joins; 8 gives 32
        // segments around a buffered point.
        bufferParameters.setQuadrantSegments(quadrantSegments);
    }

    /**
     * BufferParameters.CAP_ROUND (1), CAP_FLAT (2) or CAP_SQUARE (3).
     */
    public void setEndCapStyle(int endCapStyle) {
        bufferParameters.setEndCapStyle(endCapStyle);
    }

    /**
     * BufferParameters.JOIN_ROUND (1), JOIN_MITRE (2) or JOIN_BEVEL (3).
     */
    public void setJoinStyle(int joinStyle) {
        bufferParameters.setJoinStyle(joinStyle);
    }

    public void setDissolve(boolean dissolve) {
        this.dissolve = dissolve;
    }

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, double distance)
            throws IOException {
        // A literal evaluates to the same distance for every feature.
        return execute(inputFeatures, ff.literal(distance));
    }

    /**
     * Buffers each feature at the value of its distanceField (case ignored); a feature whose value
     * is null is left out.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, String distanceField)
            throws IOException {
        return execute(inputFeatures,
                ff.property(FeatureTypes.validateProperty(inputFeatures.getSchema(), distanceField)));
    }

    /**
     * Package-level so that code in the package can pass any distance expression, such as a
     * computed one.
     */
    SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures, Expression distance)
            throws IOException {
        final SimpleFeatureType schema = inputFeatures.getSchema();
        // With dissolve, the schema is the default type with only the input's coordinate reference
        // system, so no input attribute survives. Otherwise the input schema is rebuilt with a
        // MultiPolygon geometry.
        final SimpleFeatureType featureType = dissolve
                ? FeatureTypes.getDefaultType(getOutputTypeName(), MultiPolygon.class,
                        schema.getCoordinateReferenceSystem())
                : FeatureTypes.build(schema, getOutputTypeName(), MultiPolygon.class);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        final List<Geometry> buffers = new ArrayList<Geometry>();
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                final SimpleFeature feature = featureIter.next();
                final Geometry geometry = (Geometry) feature.getDefaultGeometry();
                final Double bufferDistance = distance.evaluate(feature, Double.class);
                // A feature with no geometry or a null distance, such as an empty field, is
                // skipped and writes nothing.
                if (geometry == null || bufferDistance == null) {
                    continue;
                }
                // The JTS class is named in full because this class has the same simple name.
                Geometry buffer = org.locationtech.jts.operation.buffer.BufferOp.bufferOp(geometry,
                        bufferDistance, bufferParameters);
                // A point or line buffered at zero or less gives an empty buffer: no feature.
                if (buffer.isEmpty()) {
                    // A polygon buffered inward past its size is also empty and skipped: a 10 by
                    // 10 square at −6 shrinks by 12 in each direction.
                    continue;
                }
                if (dissolve) {
                    buffers.add(buffer);
                } else {
                    // The buffer of one geometry may be a Polygon, so it is converted to fit the
                    // MultiPolygon schema.
                    insertFeature(featureWriter, feature, Converters.convert(buffer, MultiPolygon.class));
                }
            }
            // The list is filled only under dissolve. When every buffer was skipped, nothing is
            // written and the output is empty.
            if (!buffers.isEmpty()) {
                SimpleFeature newFeature = featureWriter.buildFeature(null);
                newFeature.setDefaultGeometry(
                        Converters.convert(UnaryUnionOp.union(buffers), MultiPolygon.class));
                featureWriter.write(newFeature);
            }
        } catch (IOException e) {
            // An IOException goes to the writer's rollback, and the finally block still closes the
            // writer, which is handed the iterator as well.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }
}

/*
 * Builds, for each input feature, a polygon that bounds its geometry in the shape chosen by
 * BoundingGeometryType, and writes it with the feature through a writer obtained from
 * AbstractOperator. The feature-source overload only settles the filter and hands the collection
 * on. The collection overload builds the output type from the input schema with Polygon as the
 * geometry binding. It then walks the features, skips those whose geometry or bound is null or
 * empty, and inserts the rest. The static getMBG does the shape choice and can be used alone;
 * getMinimumAreaRectangle serves it for the area rectangle.
 */
package com.brinorex.geoprocessing.features;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.geoprocessing.enumeration.BoundingGeometryType;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.algorithm.Angle;
import org.locationtech.jts.algorithm.MinimumBoundingCircle;
import org.locationtech.jts.algorithm.MinimumDiameter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.AffineTransformation;

import java.io.IOException;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Calculate Feature Geometry Minimum Bounding Geometry
 */
public class MinimumBoundingGeometryOp extends AbstractOperator {

    protected static final Logger LOGGER = Logging.getLogger(MinimumBoundingGeometryOp.class);

    public SimpleFeatureSource execute(SimpleFeatureSource featuresource,
            Filter filter,
            BoundingGeometryType geometryType) throws IOException {

        // A null filter becomes Filter.INCLUDE, so every feature of the source is read.
        filter = (filter == null) ? Filter.INCLUDE : filter;

        return execute(featuresource.getFeatures(filter), geometryType);
    }

    /**
     * Calculate minimum bounding geometry for features
     * 
     * @param inputFeatures
     * @param geometryType
     * @return SimpleFeatureSource
     * @throws IOException
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures,
            BoundingGeometryType geometryType) throws IOException {

        final SimpleFeatureType featureType = FeatureTypes.build(
                inputFeatures.getSchema(),
                getOutputTypeName(), Polygon.class);

        final IFeatureInserter featureWriter = getFeatureWriter(featureType);
        // Declared outside the try so the finally block can pass it to close; it is still null
        // there if features() throws.
        SimpleFeatureIterator featureIter = null;

        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                final SimpleFeature feature = featureIter.next();
                final Geometry geometry = (Geometry) feature.getDefaultGeometry();
                // Features with no geometry or an empty one produce no output feature.
                if (geometry != null && !geometry.isEmpty()) {
                    Geometry mbg = getMBG(geometry, geometryType);

                    if (mbg != null && !mbg.isEmpty()) {
                        insertFeature(featureWriter, feature, mbg);
                    }
                }
            }
        } catch (IOException e) {
            // The IOException goes to the writer's rollback and is not rethrown here; the writer
            // is then closed and its feature source returned, unless rollback itself throws.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }

        return featureWriter.getFeatureSource();
    }

    public static Geometry getMBG(Geometry geometry,
            BoundingGeometryType geometryType) {
        Geometry mbg = null;
        // A null geometryType makes this switch throw a NullPointerException.
        switch (geometryType) {
        case RECTANGLE_BY_AREA:
            mbg = getMinimumAreaRectangle(geometry);
            break;
        case RECTANGLE_BY_WIDTH:
            // JTS MinimumDiameter gives the rectangle of least width.
            mbg = new MinimumDiameter(geometry).getMinimumRectangle();
            break;
        case CONVEX_HULL:
            mbg = geometry.convexHull();
            break;
        case CIRCLE:
            mbg = new MinimumBoundingCircle(geometry).getCircle();
            break;
        case ENVELOPE:
            mbg = geometry.getFactory().toGeometry(geometry.getEnvelopeInternal());
            break;
        default:
            // Any other type falls back to the axis-aligned envelope, the same result as ENVELOPE.
            mbg = geometry.getFactory().toGeometry(geometry.getEnvelopeInternal());
            break;
        }
        return mbg;
    }

    /**
     * The rectangle of least area that encloses the geometry; one of its sides lies on an edge of
     * the convex hull. A point or collinear input gives its convex hull.
     */
    static Geometry getMinimumAreaRectangle(Geometry geometry) {
        Geometry hull = geometry.convexHull();
        if (!(hull instanceof Polygon)) {
            return hull;
        }
        // The hull is a polygon without holes, so these are its shell coordinates, with the last
        // repeating the first; hence coords.length - 1 edges.
        Coordinate[] coords = hull.getCoordinates();
        Geometry mbr = null;
        for (int i = 0; i < coords.length - 1; i++) {
            // The hull turned so that this edge is horizontal; its envelope, turned back.
            double angle = Angle.angle(coords[i], coords[i + 1]);
            Envelope envelope = AffineTransformation.rotationInstance(-angle).transform(hull)
                    .getEnvelopeInternal();
            // Rotation keeps area, so the turned envelope's area equals that of the rectangle it
            // becomes. The strict test keeps the first of equal rectangles: for a unit square the
            // first edge gives area 1, and later edges, also area 1, replace nothing.
            if (mbr == null || envelope.getArea() < mbr.getArea()) {
                // rotationInstance turns about the origin, so turning back by the same angle puts
                // the rectangle over the hull again.
                mbr = AffineTransformation.rotationInstance(angle)
                        .transform(hull.getFactory().toGeometry(envelope));
            }
        }
        return mbr;
    }
}

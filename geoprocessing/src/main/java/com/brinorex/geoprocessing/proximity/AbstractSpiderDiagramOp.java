/*
 * Shared machinery for spider diagrams. A subclass passes writeLines a function that returns, for
 * each destination feature, the origin features to connect to it. writeLines goes through the
 * destinations, asks that function for their origins, and writes each pair through writeLine. The
 * three settings are instance state read while writing, so they must be set before writeLines
 * runs. getLine is protected and not final, so a subclass can change how a pair is joined.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Function;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Base of the spider diagrams: lines from origin (hub) features to the destination (spoke)
 * features they serve, each with ORIGIN_FID, DEST_FID and its length as DISTANCE, and the
 * origin's attributes when they are preserved.
 */
public abstract class AbstractSpiderDiagramOp extends AbstractOperator {

    static final String ORIGIN_FID = "ORIGIN_FID";

    static final String DEST_FID = "DEST_FID";

    static final String DISTANCE = "DISTANCE";

    /**
     * The default of Double.MAX_VALUE means no line is too long to write.
     */
    private double maximumDistance = Double.MAX_VALUE;

    /**
     * This flag chooses the output schema: a copy of the origin schema, or a bare default type
     * that carries only the origin's coordinate reference system.
     */
    private boolean preserverAttributes = true;

    private boolean useCentroid = true;

    /**
     * One JTSFactory per operator instance, used by getLine.
     */
    private final JTSFactory jtsFactory = JTSFactory.newInstance();

    /**
     * Lines longer than this are not written.
     */
    public void setMaximumDistance(double maximumDistance) {
        this.maximumDistance = maximumDistance;
    }

    public void setPreserverAttributes(boolean preserverAttributes) {
        this.preserverAttributes = preserverAttributes;
    }

    /**
     * When true, polygons are joined at their centroid; else at their nearest points.
     */
    public void setUseCentroid(boolean useCentroid) {
        this.useCentroid = useCentroid;
    }

    /**
     * Writes the lines from the origins that hubs gives for each destination feature.
     */
    protected SimpleFeatureSource writeLines(SimpleFeatureCollection originFeatures,
            SimpleFeatureCollection destFeatures,
            Function<SimpleFeature, Collection<SimpleFeature>> hubs) throws IOException {
        SimpleFeatureType originSchema = originFeatures.getSchema();
        SimpleFeatureType featureType = preserverAttributes
                ? FeatureTypes.build(originSchema, getOutputTypeName(), LineString.class)
                : FeatureTypes.getDefaultType(getOutputTypeName(), LineString.class,
                        originSchema.getCoordinateReferenceSystem());
        featureType = FeatureTypes.add(featureType, ORIGIN_FID, String.class);
        featureType = FeatureTypes.add(featureType, DEST_FID, String.class);
        // The DISTANCE field is added in the same call that opens the writer, so the writer's type
        // has all three added fields.
        IFeatureInserter featureWriter = getFeatureWriter(
                FeatureTypes.add(featureType, DISTANCE, Double.class));
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = destFeatures.features();
            while (featureIter.hasNext()) {
                SimpleFeature dest = featureIter.next();
                // Output follows the order of the destinations, then the order of their origins.
                // An empty collection writes nothing for that destination, and one origin may
                // serve many destinations.
                for (SimpleFeature origin : hubs.apply(dest)) {
                    writeLine(featureWriter, origin, dest);
                }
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

    /**
     * The line from the origin to the destination feature, as the centroid setting joins them.
     */
    protected LineString getLine(SimpleFeature origin, SimpleFeature dest) {
        return jtsFactory.getShortestLine((Geometry) origin.getDefaultGeometry(),
                (Geometry) dest.getDefaultGeometry(), useCentroid);
    }

    /**
     * Writes the line from the origin to the destination feature, unless it is longer than the
     * maximum distance.
     */
    private void writeLine(IFeatureInserter featureWriter, SimpleFeature origin,
            SimpleFeature dest) throws IOException {
        LineString line = getLine(origin, dest);
        // The test is inclusive, so a line exactly as long as the maximum distance is written.
        if (line.getLength() <= maximumDistance) {
            SimpleFeature newFeature = featureWriter.buildFeature(null);
            featureWriter.copyAttributes(origin, newFeature, false);
            // These fields are set after the attributes are copied, so their values replace any
            // copied attribute of the same name.
            newFeature.setAttribute(ORIGIN_FID, origin.getID());
            newFeature.setAttribute(DEST_FID, dest.getID());
            newFeature.setAttribute(DISTANCE, line.getLength());
            newFeature.setDefaultGeometry(line);
            featureWriter.write(newFeature);
        }
    }
}

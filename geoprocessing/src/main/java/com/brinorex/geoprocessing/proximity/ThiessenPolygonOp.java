/*
 * Builds a Voronoi diagram over the vertices of all input features and writes one cell feature for
 * each input feature, found by the feature's point coordinate. It borrows getBinding, getSites and
 * clip from DelaunayTriangulationOp, so its output binding and clipping match that operator. The
 * cells are first indexed by the site coordinate that JTS stores as their user data. The input is
 * then read a second time to attach each feature's attributes and ID to its cell.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.geoprocessing.enumeration.ThiessenAttributeMode;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Creates the Thiessen (Voronoi) polygon of each point feature: the area nearer to it than to any
 * other point. The polygons reach to the extent of the points, widened to the clip area's, and
 * are clipped to the clip area when one is set.
 */
public class ThiessenPolygonOp extends AbstractOperator {

    /** Attribute that holds the ID of the point feature of each polygon. */
    static final String INPUT_FID = "INPUT_FID";

    /**
     * ONLY_FID by default, which gives an output of just the geometry and INPUT_FID; any mode
     * other than ALL gives that same slim type.
     */
    private ThiessenAttributeMode attributeMode = ThiessenAttributeMode.ONLY_FID;

    private Geometry clipArea;

    public void setAttributeMode(ThiessenAttributeMode attributeMode) {
        this.attributeMode = attributeMode;
    }

    public void setClipArea(Geometry clipArea) {
        this.clipArea = clipArea;
    }

    /**
     * Writes one polygon a point feature, with INPUT_FID and, in mode ALL, all the attributes of
     * the point. Points at one place share their polygon.
     */
    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures) throws IOException {
        SimpleFeatureType schema = inputFeatures.getSchema();
        Class<?> binding = DelaunayTriangulationOp.getBinding(clipArea);
        SimpleFeatureType featureType = attributeMode == ThiessenAttributeMode.ALL
                ? FeatureTypes.build(schema, getOutputTypeName(), binding)
                : FeatureTypes.getDefaultType(getOutputTypeName(), binding,
                        schema.getCoordinateReferenceSystem());
        // INPUT_FID is added last in either mode, after any copied attributes.
        featureType = FeatureTypes.add(featureType, INPUT_FID, String.class);

        // JTS gives each cell its site coordinate as user data.
        Geometry sites = DelaunayTriangulationOp.getSites(inputFeatures);
        // The diagram is bounded by the envelope of the sites, grown to hold the clip area's
        // envelope, so that the cells cover the whole clip area.
        Envelope envelope = sites.getEnvelopeInternal();
        if (clipArea != null) {
            envelope.expandToInclude(clipArea.getEnvelopeInternal());
        }
        VoronoiDiagramBuilder builder = new VoronoiDiagramBuilder();
        builder.setClipEnvelope(envelope);
        builder.setSites(sites);
        Geometry diagram = builder.getDiagram(sites.getFactory());
        // Coordinate equality and hashing use only x and y, so a cell is found by any point that
        // has the same x and y as its site.
        Map<Coordinate, Geometry> cells = new HashMap<Coordinate, Geometry>();
        for (int i = 0; i < diagram.getNumGeometries(); i++) {
            Geometry cell = diagram.getGeometryN(i);
            cells.put((Coordinate) cell.getUserData(), cell);
        }

        IFeatureInserter featureWriter = getFeatureWriter(featureType);
        SimpleFeatureIterator featureIter = null;
        try {
            featureIter = inputFeatures.features();
            while (featureIter.hasNext()) {
                SimpleFeature feature = featureIter.next();
                // Only the first coordinate of each geometry is looked up, so a line or polygon
                // feature gets the cell of its first vertex.
                Geometry point = (Geometry) feature.getDefaultGeometry();
                // With no clip area set, a coordinate that has no cell gives null here, and that
                // feature is skipped below.
                Geometry cell = DelaunayTriangulationOp.clip(cells.get(point.getCoordinate()),
                        clipArea);
                if (cell != null) {
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    featureWriter.copyAttributes(feature, newFeature, false);
                    // INPUT_FID links each cell back to the point feature it came from.
                    newFeature.setAttribute(INPUT_FID, feature.getID());
                    newFeature.setDefaultGeometry(cell);
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            featureWriter.rollback(e);
        } finally {
            featureWriter.close(featureIter);
        }
        return featureWriter.getFeatureSource();
    }
}

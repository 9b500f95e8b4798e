/*
 * Triangulates the vertices of all input feature geometries and writes each triangle as a polygon
 * feature, clipped to an area when one is set. execute builds the output type from getBinding,
 * gathers every geometry into one collection through getSites, asks JTSFactory for the triangles
 * and passes each one through clip before writing it. getSites, getBinding and clip are package
 * static helpers that ThiessenPolygonOp also calls, so a change to them changes both operators.
 * The tolerance and clip area are read only when execute runs, so the setters must be called
 * before it.
 */
package com.brinorex.geoprocessing.proximity;

import com.brinorex.geoprocessing.AbstractOperator;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Creates the Delaunay triangles of the vertices of the input features, one polygon feature a
 * triangle.
 */
public class DelaunayTriangulationOp extends AbstractOperator {

    private double proximalTolerance = 0.0;

    /**
     * Null by default, which makes getBinding choose Polygon and clip return each triangle
     * unchanged.
     */
    private Geometry clipArea;

    /**
     * Distance below which vertices are taken as one.
     */
    public void setProximalTolerance(double proximalTolerance) {
        this.proximalTolerance = proximalTolerance;
    }

    /**
     * Area the triangles are clipped to; null keeps them whole.
     */
    public void setClipArea(Geometry clipArea) {
        this.clipArea = clipArea;
    }

    public SimpleFeatureSource execute(SimpleFeatureCollection inputFeatures) throws IOException {
        // The output has only a default geometry; its binding follows the clip area and its CRS is
        // the input's.
        SimpleFeatureType featureType = FeatureTypes.getDefaultType(getOutputTypeName(),
                getBinding(clipArea), inputFeatures.getSchema().getCoordinateReferenceSystem());
        IFeatureInserter featureWriter = getFeatureWriter(featureType);
        try {
            // All input geometries form one site collection, so the triangulation spans every
            // feature rather than each feature on its own.
            Geometry triangles = JTSFactory.newInstance().getDelaunayTriangles(
                    getSites(inputFeatures), proximalTolerance, 0);
            for (int i = 0; i < triangles.getNumGeometries(); i++) {
                Geometry triangle = clip(triangles.getGeometryN(i), clipArea);
                // clip gives null for a triangle outside the clip area, and such a triangle
                // becomes no feature.
                if (triangle != null) {
                    SimpleFeature newFeature = featureWriter.buildFeature(null);
                    newFeature.setDefaultGeometry(triangle);
                    featureWriter.write(newFeature);
                }
            }
        } catch (IOException e) {
            // An IOException while writing goes to rollback instead of being rethrown here; close
            // in finally still runs afterwards.
            featureWriter.rollback(e);
        } finally {
            featureWriter.close();
        }
        return featureWriter.getFeatureSource();
    }

    /**
     * The geometries of the features, in one collection.
     */
    static Geometry getSites(SimpleFeatureCollection features) {
        List<Geometry> geometries = new ArrayList<Geometry>();
        // The whole collection is read into a list first, so every feature is held in memory at
        // once.
        for (SimpleFeature feature : DataUtilities.list(features)) {
            geometries.add((Geometry) feature.getDefaultGeometry());
        }
        // buildGeometry returns the narrowest collection type for the list, such as a MultiPoint
        // when every geometry is a point.
        return JTSFactoryFinder.getGeometryFactory().buildGeometry(geometries);
    }

    /**
     * Polygon, or MultiPolygon when a clip area may cut a polygon in parts.
     */
    static Class<?> getBinding(Geometry clipArea) {
        return clipArea == null ? Polygon.class : MultiPolygon.class;
    }

    /**
     * The geometry clipped to the area (null when they do not overlap), or the geometry itself
     * when there is no area.
     */
    static Geometry clip(Geometry geometry, Geometry clipArea) {
        return clipArea == null ? geometry : JTSFactory.newInstance().clip(geometry, clipArea);
    }
}

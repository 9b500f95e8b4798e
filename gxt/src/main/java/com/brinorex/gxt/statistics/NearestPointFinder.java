/*
 * Indexes the first coordinate of each point feature in a JTS KdTree, tagged with an attribute
 * value or the feature ID, and answers radius queries against it. Every constructor runs
 * buildIndex once. With a GridGeometry2D, each point is first moved to the world position its grid
 * cell maps back to, so points in one cell share a coordinate. Radius queries use the envelope of
 * a buffer as a coarse KdTree search, then keep only nodes whose straight-line distance from the
 * query centroid is within the radius.
 */
package com.brinorex.gxt.statistics;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.index.kdtree.KdNode;
import org.locationtech.jts.index.kdtree.KdTree;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.util.factory.GeoTools;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 最邻近点查找器。
 *
 */
public class NearestPointFinder {
    protected final static Logger LOGGER = Logging.getLogger(NearestPointFinder.class);

    /** The spatialIndex of point KdTree */
    KdTree spatialIndex = new KdTree(0);

    /**
     * Used only to turn a Coordinate into a Point for the coordinate overload of
     * getClosestGeometries.
     */
    GeometryFactory gf = JTSFactoryFinder.getGeometryFactory(GeoTools.getDefaultHints());

    /**
     * Counts every feature read in buildIndex, even where several share a coordinate.
     */
    int featureCount = 0;

    /** tagged field index.*/
    int idxField = -1;

    /**
     * Constructor of NearestPointFinder.
     * <li>Build geometry spatial index without tagged field.
     * @param pointpointFeatures
     */
    public NearestPointFinder(SimpleFeatureCollection pointpointFeatures){
        // Both extra arguments are null: tags are feature IDs and coordinates are inserted as
        // read.
        this(pointpointFeatures, null, null);
    }

    /**
     * Constructor of NearestPointFinder.
     * <li>Build geometry spatial index with tagged text field.
     * @param pointFeatures
     */
    public NearestPointFinder(SimpleFeatureCollection pointFeatures, String tagField) {
        buildIndex(pointFeatures, tagField, null);
    }

    /**
     * Constructor of NearestPointFinder.
     * <li>Build grid spatial index without tagged field.
     * @param pointFeatures
     */
    public NearestPointFinder(SimpleFeatureCollection pointFeatures, GridGeometry2D gg2D){
        this(pointFeatures, null, gg2D);
    }

    /**
     * Constructor of NearestPointFinder.
     * <li>Build grid spatial index with tagged text field.
     * @param pointFeatures
     */
    public NearestPointFinder(SimpleFeatureCollection pointFeatures, String tagField, GridGeometry2D gg2D){
        buildIndex(pointFeatures, tagField, gg2D);
    }

    /**
     * 获得索引要素数量。
     * @return
     */
    public int getFeatureCount(){
        return this.featureCount;
    }

    /**
     * 查找距离范围内的所有点。
     * @param point
     * @param distance 邻近范围。
     * @return
     */
    public List<KdNode> getClosestGeometries(Geometry point, double distance){
        Geometry bufGeom = point.buffer(distance);
        // Distance is measured from the centroid, so for a non-point geometry, nodes covered by
        // the buffer but farther than the radius from that center are dropped.
        Coordinate coordinate = point.getCentroid().getCoordinate();
        List<KdNode> nodeList = getClosestGeometries(bufGeom.getEnvelopeInternal());

        List<KdNode> resultList = new ArrayList<KdNode>();
        for(KdNode curNode: nodeList){
            double curDist = coordinate.distance(curNode.getCoordinate());
            // Example: a point at (0,0) with distance 5 searches about the box [-5,5]x[-5,5]; a
            // node at (4,4) lies in it but is 5.66 away and is dropped, while (3,4) at exactly 5
            // is kept.
            if(curDist > distance) continue;

            resultList.add(curNode);
        }
        return resultList;
    }

    public List<KdNode> getClosestGeometries(Coordinate coordinate, double distance){
        return getClosestGeometries(gf.createPoint(coordinate),distance);
    }

    public List<KdNode> getClosestGeometries(Envelope search){
        // Returns every node whose coordinate falls inside the envelope; each node's data is the
        // tag value given at insertion.
        return spatialIndex.query(search);
    }

    private void buildIndex(SimpleFeatureCollection pointFeatures, String tagField, GridGeometry2D gg2D){
        //build spatial index.
        featureCount = 0;

        /* 查询属性字段名称 */
        if(tagField != null && tagField.length() > 0){
            // indexOf gives -1 for a missing field, which leaves feature IDs as tags.
            idxField = pointFeatures.getSchema().indexOf(tagField);
        }

        CoordinateReferenceSystem crs = pointFeatures.getSchema().getCoordinateReferenceSystem();
        SimpleFeatureIterator featureIter = pointFeatures.features();
        try {
            while (featureIter.hasNext()){
                SimpleFeature feature = featureIter.next();

                Geometry geometry = (Geometry)feature.getDefaultGeometry();
                Object tagValue = feature.getID();
                if(idxField != -1) tagValue = feature.getAttribute(idxField);

                // Only the first coordinate is indexed, so a line or polygon is represented by one
                // vertex.
                Coordinate coord = geometry.getCoordinate();
                if(gg2D == null){
                    spatialIndex.insert(coord, tagValue);
                }else {
                    DirectPosition dirPos = new DirectPosition2D(crs, coord.x, coord.y);
                    try {
                        GridCoordinates2D gc2D = gg2D.worldToGrid(dirPos);
                        DirectPosition realPos = gg2D.gridToWorld(gc2D);
                        double[] coords = realPos.getCoordinate();
                        coord = new Coordinate(coords[0], coords[1]);
                        spatialIndex.insert(coord, tagValue);
                    }catch (Exception e){
                        spatialIndex.insert(coord, tagValue);
                    }
                }
                featureCount ++;
            }
        }finally {
            featureIter.close();
        }
    }
}

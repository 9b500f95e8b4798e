/*
 * Acts as an ItemVisitor for spatial index queries, keeping the visited points within a set
 * distance of a centre.
 */
package com.brinorex.gxt.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.ItemVisitor;

/**
 * Collects the points of a spatial index query that lie within a distance of a centre point. The
 * centre itself is collected too when it is in the index.
 */
public class PointVisitor implements ItemVisitor {

    /** The points found, in the order the index visits them. */
    public List<Point> PointList = new ArrayList<Point>();

    Point center;

    double distance;

    public PointVisitor(Point center, double distance) {
        this.center = center;
        this.distance = distance;
    }

    @Override
    public void visitItem(Object item) {
        // Index items must be Points; any other item makes the cast throw ClassCastException.
        Point point = (Point) item;
        // Index results are only candidates, and this test trims them to a circle. With centre (0,
        // 0) and distance 1, (0.8, 0.8) is about 1.13 away and is dropped; a point exactly 1 away
        // is kept.
        if (center.distance(point) <= distance) {
            PointList.add(point);
        }
    }
}

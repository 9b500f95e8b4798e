/*
 * Five enclosing shapes; a caller picks one to bound each feature.
 */
package com.brinorex.geoprocessing.enumeration;

/**
 * Kind of geometry that encloses each feature in the minimum bounding geometry operation.
 */
public enum BoundingGeometryType {
    ENVELOPE, RECTANGLE_BY_AREA, RECTANGLE_BY_WIDTH, CONVEX_HULL, CIRCLE
}

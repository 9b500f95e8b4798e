/*
 * Cuts polygonal geometry into pieces along a line by polygonizing the noded linework.
 */
package com.brinorex.gxt.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;

/**
 * Splits polygons along a cutting line.
 */
public class GeometrySplitter {

    /**
     * Cuts a Polygon or MultiPolygon along the line. The polygon's rings and the line are noded
     * together and polygonized, and the faces that lie inside the polygon are its parts. A line
     * that does not cross the polygon leaves one part, the polygon itself; holes stay holes.
     *
     * @param polygon polygonal geometry to split
     * @param cutter cutting line, which may reach past the polygon
     * @return the parts, built with the polygon's factory
     */
    public GeometryCollection split(Geometry polygon, LineString cutter) {
        Polygonizer polygonizer = new Polygonizer();
        // The union nodes the rings and the cutter at every crossing, which the Polygonizer needs
        // in order to close faces at the cut.
        polygonizer.add(polygon.getBoundary().union(cutter));

        List<Geometry> parts = new ArrayList<Geometry>();
        for (Polygon face : (Collection<Polygon>) polygonizer.getPolygons()) {
            // Faces inside holes or outside the polygon, formed where the cutter closes loops with
            // the boundary, are dropped. An interior point is used because, unlike a centroid, it
            // lies inside a non-convex face.
            if (polygon.contains(face.getInteriorPoint())) {
                parts.add(face);
            }
        }
        GeometryFactory factory = polygon.getFactory();
        // Gives an empty collection when no face lies inside the polygon.
        return factory.createGeometryCollection(GeometryFactory.toGeometryArray(parts));
    }
}

/*
 * Stand-in for gt-shapefile's JTSUtilities (gt-shapefile is not served): the shape type of a
 * geometry class, and a geometry brought to the form its shape type writes.
 */
package org.geotools.data.shapefile.shp;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class JTSUtilities {

	/** The 2D shape type of a geometry class; a class of mixed or unknown kind has none. */
	public static ShapeType getShapeType(Class<?> binding) {
		if (Point.class.isAssignableFrom(binding)) {
			return ShapeType.POINT;
		} else if (MultiPoint.class.isAssignableFrom(binding)) {
			return ShapeType.MULTIPOINT;
		} else if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) {
			return ShapeType.ARC;
		} else if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) {
			return ShapeType.POLYGON;
		}
		throw new IllegalArgumentException("No shape type for " + binding.getName());
	}

	/** A single point, line or polygon as the one-member collection the multi-part shape types hold. */
	public static Geometry convertToCollection(Geometry geometry, ShapeType type) {
		GeometryFactory factory = geometry.getFactory();
		if (type == ShapeType.MULTIPOINT && geometry instanceof Point) {
			return factory.createMultiPoint(new Point[] { (Point) geometry });
		} else if (type == ShapeType.ARC && geometry instanceof LineString) {
			return factory.createMultiLineString(new LineString[] { (LineString) geometry });
		} else if (type == ShapeType.POLYGON && geometry instanceof Polygon) {
			return factory.createMultiPolygon(new Polygon[] { (Polygon) geometry });
		}
		return geometry;
	}
}

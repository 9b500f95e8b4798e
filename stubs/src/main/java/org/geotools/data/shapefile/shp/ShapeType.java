/*
 * Stand-in for gt-shapefile's ShapeType (gt-shapefile is not served): the 2D shape types of the
 * ESRI shapefile format that this build writes, with their ids and the geometry class each reads
 * back as.
 */
package org.geotools.data.shapefile.shp;

import java.io.IOException;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public enum ShapeType {
	/**
	 * Only four types are defined here; GeoTools also defines NULL, UNDEFINED and the Z and M
	 * variants.
	 */
	POINT(1, Point.class), ARC(3, MultiLineString.class), POLYGON(5, MultiPolygon.class), MULTIPOINT(8, MultiPoint.class);

	/** The id written in the file header and in each record. */
	public final int id;

	/** The geometry class a record of this type is read as. */
	public final Class<?> binding;

	ShapeType(int id, Class<?> binding) {
		this.id = id;
		this.binding = binding;
	}

	public static ShapeType forID(int id) throws IOException {
		for (ShapeType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		// An unknown id throws here, while GeoTools' forID returns UNDEFINED.
		throw new IOException("Unsupported shape type: " + id);
	}

	public ShapeHandler getShapeHandler(GeometryFactory factory) {
		return new ShapeHandler(this, factory);
	}
}

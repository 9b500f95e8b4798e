/*
 * Stand-in for gt-shapefile's ShapeHandler (gt-shapefile is not served): reads and writes the
 * content of one shapefile record of a 2D shape type, by the ESRI format (little endian; a
 * bounding box before the parts of multi-part types; polygon shells clockwise, holes
 * counter-clockwise).
 */
package org.geotools.data.shapefile.shp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * ShapeHandler is a class here; in GeoTools it is an interface with a handler class per shape
 * type, and its read also takes the shape type and a flag for flat geometry.
 */
public class ShapeHandler {
	private final ShapeType type;

	private final GeometryFactory factory;

	ShapeHandler(ShapeType type, GeometryFactory factory) {
		this.type = type;
		this.factory = factory;
	}

	/** The content length in bytes of the record of the geometry, record header left out. */
	public int getLength(Geometry geometry) {
		if (type == ShapeType.POINT) {
			return 20;
		} else if (type == ShapeType.MULTIPOINT) {
			return 40 + 16 * geometry.getNumPoints();
		}
		return 44 + 4 * parts(geometry).size() + 16 * geometry.getNumPoints();
	}

	/** Writes the record content of the geometry into a little endian buffer. */
	void write(ByteBuffer buffer, Geometry geometry) {
		buffer.putInt(type.id);
		if (type == ShapeType.POINT) {
			Coordinate c = geometry.getCoordinate();
			buffer.putDouble(c.x).putDouble(c.y);
			return;
		}
		Envelope box = geometry.getEnvelopeInternal();
		buffer.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
		List<Coordinate[]> parts = parts(geometry);
		if (type == ShapeType.MULTIPOINT) {
			buffer.putInt(geometry.getNumPoints());
		} else {
			buffer.putInt(parts.size()).putInt(geometry.getNumPoints());
			int start = 0;
			for (Coordinate[] part : parts) {
				buffer.putInt(start);
				start += part.length;
			}
		}
		for (Coordinate[] part : parts) {
			for (Coordinate c : part) {
				buffer.putDouble(c.x).putDouble(c.y);
			}
		}
	}

	/** The parts of a geometry: one per point, line, polygon shell (clockwise) and hole (counter-clockwise). */
	private static List<Coordinate[]> parts(Geometry geometry) {
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (part instanceof Polygon) {
				Polygon polygon = (Polygon) part;
				parts.add(ring(polygon.getExteriorRing(), false));
				for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
					parts.add(ring(polygon.getInteriorRingN(h), true));
				}
			} else {
				parts.add(part.getCoordinates());
			}
		}
		return parts;
	}

	private static Coordinate[] ring(LineString ring, boolean counterClockwise) {
		Coordinate[] coordinates = ring.getCoordinates();
		if (Orientation.isCCW(coordinates) != counterClockwise) {
			coordinates = coordinates.clone();
			CoordinateArrays.reverse(coordinates);
		}
		return coordinates;
	}

	/** Reads the record content at the position of a little endian buffer; a null shape gives null. */
	public Geometry read(ByteBuffer buffer) {
		if (buffer.getInt() == 0) {
			return null;
		} else if (type == ShapeType.POINT) {
			return factory.createPoint(new Coordinate(buffer.getDouble(), buffer.getDouble()));
		}
		buffer.position(buffer.position() + 32);
		int numParts = type == ShapeType.MULTIPOINT ? 0 : buffer.getInt();
		int numPoints = buffer.getInt();
		int[] starts = new int[numParts + 1];
		for (int i = 0; i < numParts; i++) {
			starts[i] = buffer.getInt();
		}
		starts[numParts] = numPoints;
		Coordinate[] points = new Coordinate[numPoints];
		for (int i = 0; i < numPoints; i++) {
			points[i] = new Coordinate(buffer.getDouble(), buffer.getDouble());
		}
		if (type == ShapeType.MULTIPOINT) {
			return factory.createMultiPointFromCoords(points);
		}
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		for (int i = 0; i < numParts; i++) {
			parts.add(CoordinateArrays.extract(points, starts[i], starts[i + 1] - 1));
		}
		if (type == ShapeType.ARC) {
			LineString[] lines = new LineString[numParts];
			for (int i = 0; i < numParts; i++) {
				lines[i] = factory.createLineString(parts.get(i));
			}
			return factory.createMultiLineString(lines);
		}
		return polygons(parts);
	}

	/** Clockwise rings are shells; each hole goes into the smallest shell that holds it. */
	private Geometry polygons(List<Coordinate[]> rings) {
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
		List<LinearRing> loose = new ArrayList<LinearRing>();
		for (Coordinate[] ring : rings) {
			(Orientation.isCCW(ring) ? loose : shells).add(factory.createLinearRing(ring));
			holes.add(new ArrayList<LinearRing>());
		}
		for (LinearRing hole : loose) {
			int owner = -1;
			for (int i = 0; i < shells.size(); i++) {
				Envelope box = shells.get(i).getEnvelopeInternal();
				if (box.covers(hole.getEnvelopeInternal())
						&& PointLocation.isInRing(hole.getCoordinateN(0), shells.get(i).getCoordinates())
						&& (owner < 0 || box.getArea() < shells.get(owner).getEnvelopeInternal().getArea())) {
					owner = i;
				}
			}
			if (owner < 0) {
				shells.add(hole);
			} else {
				holes.get(owner).add(hole);
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = factory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
		}
		return factory.createMultiPolygon(polygons);
	}
}

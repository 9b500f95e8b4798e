/*
 * Checks JTSFactory geometry helpers on small WKT inputs. These cover reprojection to WGS84 with
 * the CRS carried in user data, linear referencing by distance or by fraction, and splitting and
 * merging lines. They also cover line extension, compass angles, buffers, shortest lines and
 * length-weighted centroids.
 */
package com.brinorex.gxt.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.geotools.referencing.CRS;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class JTSFactoryTest {

	JTSFactory jts = new JTSFactory();

	Geometry wkt(String text) throws Exception {
		return new WKTReader().read(text);
	}

	@Test
	public void toWGS84FromKoreaCentralBelt() throws Exception {
		// The natural origin of EPSG:5186 (false easting 200000, false northing 600000) is 127E 38N.
		Geometry point = wkt("POINT (200000 600000)");
		// The CRS travels in user data; true forces x-first axis order.
		point.setUserData(CRS.decode("EPSG:5186", true));
		Geometry wgs84 = jts.toWGS84(point);
		assertEquals(127, wgs84.getCoordinate().x, 1e-7);
		assertEquals(38, wgs84.getCoordinate().y, 1e-7);
		// The result carries a CRS that resolves back to EPSG 4326.
		assertEquals(Integer.valueOf(4326), CRS.lookupEpsgCode((CoordinateReferenceSystem) wgs84.getUserData(), false));

		// Longitude-first 4326 asked for latitude first: the swapped point carries the latitude-first CRS.
		point = wkt("POINT (127 38)");
		point.setUserData(CRS.decode("EPSG:4326", true));
		// false asks for latitude-first output, so the coordinates swap.
		wgs84 = jts.toWGS84(point, false);
		assertTrue(wgs84.equalsExact(wkt("POINT (38 127)")));
		assertEquals(CRS.getAxisOrder(CRS.decode("EPSG:4326")), CRS.getAxisOrder((CoordinateReferenceSystem) wgs84.getUserData()));
	}

	@Test
	public void linearReferencingAndMerge() throws Exception {
		Geometry line = wkt("LINESTRING (0 0, 10 0, 10 10)");
		assertTrue(jts.extractPoint(line, 15, false).equalsExact(wkt("POINT (10 5)")));
		// true reads the measure as a fraction: 0.25 of 20 is 5.
		assertTrue(jts.extractPoint(line, 0.25, true).equalsExact(wkt("POINT (5 0)")));
		// 5 to 15 keeps the corner vertex (10 0) between the two cut ends.
		assertTrue(jts.extractLine(line, 5, 15, false).equalsExact(wkt("LINESTRING (5 0, 10 0, 10 5)")));
		// Fractions 0.5 to 1 are distances 10 to 20, which is exactly the second leg.
		assertTrue(jts.extractLine(line, 0.5, 1, true).equalsExact(wkt("LINESTRING (10 0, 10 10)")));
		// Two cuts on the first segment each cut it.
		assertEquals("[LINESTRING (0 0, 2 0), LINESTRING (2 0, 5 0), LINESTRING (5 0, 10 0, 10 5), LINESTRING (10 5, 10 10)]",
				jts.splitLine((LineString) line, (MultiPoint) wkt("MULTIPOINT ((5 0), (10 5), (2 0))")).toString());

		// The first two parts meet at (1 0) and join into one line of length 2; the diagonal stays
		// apart and adds √2.
		MultiLineString merged = jts.mergeLineStrings(wkt("MULTILINESTRING ((0 0, 1 0), (1 0, 2 0), (5 5, 6 6))"));
		assertEquals(2, merged.getNumGeometries());
		assertEquals(2 + Math.sqrt(2), merged.getLength(), 1e-9);
	}

	@Test
	public void extendLineAndCompassAngle() throws Exception {
		LineString line = (LineString) wkt("LINESTRING (0 0, 10 0)");
		// Extension adds 2 before the start and 3 after the end.
		assertTrue(jts.exendLine(line, 2, 3).equalsExact(wkt("LINESTRING (-2 0, 13 0)")));
		// The given line and its envelope stay as they were.
		assertTrue(line.equalsExact(wkt("LINESTRING (0 0, 10 0)")));
		// The envelope still ends at x 10, so the cached envelope was not widened.
		assertEquals(10, line.getEnvelopeInternal().getMaxX(), 0);

		// Clockwise from north, origin to destination.
		Coordinate origin = new Coordinate(0, 0);
		assertEquals(90, jts.getAngleAsCompass(origin, new Coordinate(5, 0)), 1e-9);
		// Due north gives 360, not 0.
		assertEquals(360, jts.getAngleAsCompass(origin, new Coordinate(0, 5)), 1e-9);
		assertEquals(225, jts.getAngleAsCompass(origin, new Coordinate(-5, -5)), 1e-9);
	}

	@Test
	public void bufferShortestLineAndCentroid() throws Exception {
		Geometry line = wkt("LINESTRING (0 0, 10 0)");
		// A flat cap stops at the ends: 10 long by 2 wide is 20.
		assertEquals(20, jts.buffer(line, 1, "CAP_FLAT", null, 0).getArea(), 1e-9);
		// Square caps add 1 at each end: 12 by 2 is 24.
		assertEquals(24, jts.buffer(line, 1, "square", "mitre", 0).getArea(), 1e-9);
		// Anything else is round: 8 segments a quarter circle approximate the two half discs.
		double round = jts.buffer(line, 1, "1", "x", 0).getArea();
		// Exact round caps would give 20 + π; the polygon stays inside them, so its area falls
		// below that.
		assertTrue(round > 22.9 && round < 20 + Math.PI);

		Geometry square = wkt("POLYGON ((2 0, 4 0, 4 2, 2 2, 2 0))");
		LineString shortest = jts.getShortestLine(wkt("POINT (0 1)"), square);
		// The square's nearest point to (0 1) is (2 1), on its left edge.
		assertTrue(shortest.equalsExact(wkt("LINESTRING (0 1, 2 1)")));
		// With true the length is 3, the distance from (0 1) to the square's centre (3 1), rather
		// than 2.
		assertEquals(3, jts.getShortestLine(wkt("POINT (0 1)"), square, true).getLength(), 1e-9);

		// Parts weigh by length: 1 at x 0.5 and 3 at x 5.5 give x 4.25.
		Coordinate centroid = jts.getTrueCentroid(wkt("MULTILINESTRING ((0 0, 1 0), (4 0, 7 0))"));
		assertEquals(4.25, centroid.x, 1e-9);
		assertEquals(0, centroid.y, 1e-9);
		Point single = (Point) wkt("POINT (3 4)");
		// A point's centroid is its own coordinate.
		assertEquals(single.getCoordinate(), jts.getTrueCentroid(single));
	}
}

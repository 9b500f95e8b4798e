/*
 * Runs the VA_Fishnet, VA_Hexagon and VA_PolarGridsFromFeatures processes through the GeoTools
 * process registry and checks the number, area and placement of the cells they return. Each test
 * builds an envelope, a geometry or a small collection from WKT and passes it by parameter name to
 * run. run finds the process under the kopss namespace and returns its result output as a feature
 * list, which the test then checks with assertCells or by coordinates. The helpers hold no state,
 * so the tests can run in any order.
 */
package com.brinorex.process.vector.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.grid.hexagon.HexagonOrientation;
import org.geotools.process.Processors;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class VA_GridProcessesTest {

	/**
	 * Takes params as alternating name and value. An odd count throws
	 * ArrayIndexOutOfBoundsException at params[i + 1], a non-String name throws
	 * ClassCastException, and a repeated name keeps its last value. The null passed to execute is
	 * the progress listener, so no progress is reported.
	 */
	private static List<SimpleFeature> run(String name, Object... params) {
		Map<String, Object> input = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		// The result output is cast to SimpleFeatureCollection, so a process returning any other
		// type fails here with ClassCastException rather than in an assertion.
		Object result = Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
		return DataUtilities.list((SimpleFeatureCollection) result);
	}

	private static SimpleFeatureCollection features(String... wkt) throws Exception {
		// The geometry attribute is typed Geometry rather than Point or Polygon, so one collection
		// can mix points and polygons, as the hexagon test's bounds do. Each feature's name is its
		// own WKT, which the polar test reads back.
		SimpleFeatureType type = DataUtilities.createType("src", "geom:Geometry,name:String");
		ListFeatureCollection features = new ListFeatureCollection(type);
		for (String text : wkt) {
			features.add(SimpleFeatureBuilder.build(type, new Object[] { new WKTReader().read(text), text }, null));
		}
		return features;
	}

	private static void assertCells(List<SimpleFeature> cells, int count, double area) {
		assertEquals(count, cells.size());
		for (SimpleFeature cell : cells) {
			assertEquals(area, ((Geometry) cell.getDefaultGeometry()).getArea(), 1e-6);
		}
	}

	@Test
	public void fishnet() throws Exception {
		ReferencedEnvelope extent = new ReferencedEnvelope(0, 400, 0, 300, null);
		// 400 / 4 columns and 300 / 3 rows give square cells of 100, so there are 12 cells of
		// 10000 each.
		assertCells(run("VA_Fishnet", "extent", extent, "rows", 3, "columns", 4), 12, 100 * 100);
		// 150 by 100: three columns cover the 400 wide extent (the last reaches to 450).
		List<SimpleFeature> cells = run("VA_Fishnet", "extent", extent, "width", 150.0, "height", 100.0);
		assertCells(cells, 9, 150 * 100);
		assertEquals(450, DataUtilities.collection(cells).getBounds().getMaxX(), 0);
		// 0.7 wide over 2.1 (2.1 / 0.7 = 3.0000000000000004): three columns, none beyond 2.1.
		cells = run("VA_Fishnet", "extent", new ReferencedEnvelope(0, 2.1, 0, 1, null), "width", 0.7, "height", 1.0);
		assertCells(cells, 3, 0.7);
		assertEquals(2.1, DataUtilities.collection(cells).getBounds().getMaxX(), 1e-9);
		// Over the triangle's envelope, the cells that overlap it: 4 + 3 + 2 from the bottom row
		// up (the cell at (300 100) only meets the hypotenuse's line beyond the triangle).
		Geometry triangle = new WKTReader().read("POLYGON ((0 0, 400 0, 0 300, 0 0))");
		assertCells(run("VA_Fishnet", "boundary", triangle, "boundaryInside", true, "rows", 3, "columns", 4), 9, 100 * 100);
		// Without boundaryInside, every one of the 4 × 3 = 12 cells over the triangle's envelope
		// is kept.
		assertCells(run("VA_Fishnet", "boundary", triangle, "rows", 3, "columns", 4), 12, 100 * 100);
	}

	@Test
	public void hexagon() throws Exception {
		// Side 10 in 100 by 100: 6 columns 15 apart (20 wide) by 5 rows of height 10 sqrt(3),
		// the other way round when ANGLED; each hexagon 1.5 sqrt(3) 10^2.
		ReferencedEnvelope extent = new ReferencedEnvelope(0, 100, 0, 100, null);
		for (HexagonOrientation orientation : HexagonOrientation.values()) {
			List<SimpleFeature> cells = run("VA_Hexagon", "extent", extent, "sideLen", 10.0, "orientation", orientation);
			// Each cell is 1.5 sqrt(3) × 100 ≈ 259.81, and there are 6 × 5 = 30 cells.
			assertCells(cells, 30, 150 * Math.sqrt(3));
			Geometry hexagon = (Geometry) cells.get(0).getDefaultGeometry();
			// Every vertex of a regular hexagon lies one side length from its centre, so a first
			// vertex 10 from the centroid shows that sideLen sets the side and not the width.
			assertEquals(10, hexagon.getCentroid().distance(hexagon.getFactory().createPoint(hexagon.getCoordinate())), 1e-9);
		}
		// FLAT, over a square (0 0, 30 30) and a point: the 4 hexagons that overlap the square
		// (the one at (40 8.66) only touches it) and the one holding the point.
		SimpleFeatureCollection bounds = features("POLYGON ((0 0, 30 0, 30 30, 0 30, 0 0))", "POINT (80 80)");
		assertCells(run("VA_Hexagon", "extent", extent, "sideLen", 10.0, "boundsSource", bounds), 5, 150 * Math.sqrt(3));
	}

	@Test
	public void polarGrids() throws Exception {
		// The circles are drawn as 128-gons (JTSFactory's buffers): area 64 sin(pi / 64) r^2.
		double disk = 64 * Math.sin(Math.PI / 64);
		SimpleFeatureCollection origin = features("POINT (1000 2000)");
		// The radii come as one string, out of order and with a space, yet the ring of 100 comes
		// first below: 2 rings × 4 sides = 8 cells.
		List<SimpleFeature> cells = run("VA_PolarGridsFromFeatures", "origin", origin, "radius", "200, 100", "sides", 4);
		assertEquals(8, cells.size());
		for (int i = 0; i < 8; i++) {
			SimpleFeature cell = cells.get(i);
			assertEquals(i < 4 ? 100.0 : 200.0, cell.getAttribute("radius"));
			assertEquals(i % 4 + 1, cell.getAttribute("sector"));
			assertEquals("POINT (1000 2000)", cell.getAttribute("name"));
			// outsideOnly (default): the outer ring is the band between 100 and 200.
			assertEquals(disk * (i < 4 ? 100 * 100 : 200 * 200 - 100 * 100) / 4, ((Geometry) cell.getDefaultGeometry()).getArea(), 1e-6);
		}
		// POLAR numbers clockwise from north, BASE counter-clockwise from east: sector 2 lies
		// south-east, north-west.
		Point second = ((Geometry) cells.get(1).getDefaultGeometry()).getCentroid();
		assertTrue(second.getX() > 1000 && second.getY() < 2000);
		// This time the radii are sorted and have no space. With outsideOnly false, each outer
		// cell is a whole quarter of the 200 disk instead of a band.
		cells = run("VA_PolarGridsFromFeatures", "origin", origin, "radius", "100,200", "sides", 4, "outsideOnly", false, "radialType",
				com.brinorex.geoprocessing.AbstractPolarGridOperator.RadialType.BASE);
		second = ((Geometry) cells.get(1).getDefaultGeometry()).getCentroid();
		assertTrue(second.getX() < 1000 && second.getY() > 2000);
		// Cell 4, the first of the 200 ring, is a full quarter: 3.1403 × 40000 / 4 ≈ 31403.
		assertEquals(disk * 200 * 200 / 4, ((Geometry) cells.get(4).getDefaultGeometry()).getArea(), 1e-6);
	}
}

/*
 * Runs the proximity processes (Delaunay triangulation, Thiessen polygons, point distance, spider
 * diagrams by attribute and by nearest feature, and point statistics per polygon) through the
 * GeoTools process registry. Each result is checked against hand-worked geometry. POINTS, HUBS and
 * SPOKES are built once by features and shared by the tests. run passes named parameters to a
 * process found under the kopss namespace and returns its result output, and list turns that into
 * an array in iteration order. Most assertions index that array, so they rely on the processes
 * keeping input order.
 */
package com.brinorex.process.vector.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinorex.geoprocessing.enumeration.ThiessenAttributeMode;
import com.brinorex.geoprocessing.proximity.DistanceMatrixOp.DistanceMatrixItem;
import com.brinorex.geoprocessing.proximity.DistanceMatrixOp.DistanceMatrixResult;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class VA_ProximityProcessTest {

	/** Corners of a square of 10 (a to d) and its centre e, val 1, 2, 3, 4, 10. */
	static final SimpleFeatureCollection POINTS = features("geom:Point,val:Double", "POINT (0 0)|1",
			"POINT (10 0)|2", "POINT (10 10)|3", "POINT (0 10)|4", "POINT (5 5)|10");

	/** Two hubs: H1 a point, H2 a square with its centroid at (11 11). */
	static final SimpleFeatureCollection HUBS = features("geom:Geometry,grp:String", "POINT (0 0)|A",
			"POLYGON ((10 10, 12 10, 12 12, 10 12, 10 10))|B");

	/**
	 * The s1 to s4 of the comments are ids f0 to f3. s4 at (9 9) has group C, which no hub
	 * carries.
	 */
	static final SimpleFeatureCollection SPOKES = features("geom:Point,grp:String", "POINT (3 4)|A",
			"POINT (11 15)|B", "POINT (6 8)|A", "POINT (9 9)|C");

	/** Features f0, f1, ... of the type spec, from rows of WKT and values split by |. */
	static SimpleFeatureCollection features(String spec, String... rows) {
		try {
			SimpleFeatureType type = DataUtilities.createType("t", spec);
			ListFeatureCollection features = new ListFeatureCollection(type);
			for (String row : rows) {
				// copyOf pads with null up to the attribute count and drops extra values, so a
				// bare WKT row leaves every other attribute null. Element 0 is then parsed as WKT,
				// so the geometry must be the first attribute of spec.
				Object[] values = Arrays.copyOf(row.split("\\|"), type.getAttributeCount(), Object[].class);
				values[0] = new WKTReader().read((String) values[0]);
				// Ids come from the collection size before each add, so f0, f1, ... follow row
				// order.
				features.add(SimpleFeatureBuilder.build(type, values, "f" + features.size()));
			}
			return features;
		} catch (Exception e) {
			// Wrapping the checked exception lets the static fields call this method; a bad spec
			// or WKT then fails class initialisation.
			throw new IllegalStateException(e);
		}
	}

	static Object run(String name, Object... params) {
		Map<String, Object> input = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		return Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
	}

	static SimpleFeature[] list(Object result) {
		return DataUtilities.list((SimpleFeatureCollection) result).toArray(new SimpleFeature[0]);
	}

	static double area(SimpleFeature feature) {
		return ((Geometry) feature.getDefaultGeometry()).getArea();
	}

	static Geometry wkt(String text) throws Exception {
		return new WKTReader().read(text);
	}

	@Test
	public void delaunayTriangulation() throws Exception {
		// A sixth point 0.3 from the centre is taken as the centre at a tolerance of 0.5: the four
		// triangles of 25 around the centre; the left half of the square clips them to 25, 12.5, 12.5.
		SimpleFeatureCollection points = features("geom:Point", "POINT (0 0)", "POINT (10 0)",
				"POINT (10 10)", "POINT (0 10)", "POINT (5 5)", "POINT (5.3 5)");
		// Only areas are checked, not the number of triangles. Any triangle built on an unmerged
		// (5.3 5) would be smaller than 25 and fail.
		for (SimpleFeature triangle : list(run("VA_DelaunayTriangulation", "inputFeatures", points,
				"proximalTolerance", 0.5))) {
			assertEquals(25, area(triangle), 1e-9);
		}
		SimpleFeature[] clipped = list(run("VA_DelaunayTriangulation", "inputFeatures", POINTS, "clipArea",
				wkt("POLYGON ((0 0, 5 0, 5 10, 0 10, 0 0))")));
		// The right triangle lies beyond x = 5 and is dropped, and the three pieces left sum to
		// the clip area, 5 × 10 = 50.
		assertEquals(3, clipped.length);
		assertEquals(50, area(clipped[0]) + area(clipped[1]) + area(clipped[2]), 1e-9);
	}

	@Test
	public void thiessenPolygonsByAttributeMode() throws Exception {
		// Corner cells are triangles of 12.5, the centre's a diamond of 50.
		SimpleFeature[] cells = list(run("VA_ThiessenPolygon", "inputFeatures", POINTS));
		// Without a clip area the cells fill the points' 10 × 10 envelope: 4 × 12.5 + 50 = 100.
		assertEquals(5, cells.length);
		assertEquals(2, cells[0].getAttributeCount());
		assertEquals("f0", cells[0].getAttribute("INPUT_FID"));
		assertEquals(12.5, area(cells[0]), 1e-9);
		assertEquals(50, area(cells[4]), 1e-9);
		cells = list(run("VA_ThiessenPolygon", "inputFeatures", POINTS, "attributes", ThiessenAttributeMode.ALL));
		assertEquals(10.0, cells[4].getAttribute("val"));
		assertEquals("f4", cells[4].getAttribute("INPUT_FID"));
		// A U of 64 cuts the centre's cell into three triangles of 1; the cells fill the U.
		cells = list(run("VA_ThiessenPolygon", "inputFeatures", POINTS, "clipArea",
				wkt("POLYGON ((-1 -1, 11 -1, 11 11, 9 11, 9 1, 1 1, 1 11, -1 11, -1 -1))")));
		// 12 × 12 = 144 less the 8 × 10 notch gives 64. This total shows the cells reach the U's
		// edges at -1 and 11, beyond the points' envelope.
		double total = 0;
		for (SimpleFeature cell : cells) {
			total += area(cell);
		}
		assertEquals(64, total, 1e-9);
		// The diamond has corners (5 0), (10 5), (5 10) and (0 5). Each strip of the U is 1 deep
		// and keeps a tip of base 2 and height 1, area 1.
		assertEquals(3, ((Geometry) cells[4].getDefaultGeometry()).getNumGeometries());
		assertEquals(3, area(cells[4]), 1e-9);
	}

	@Test
	public void pointDistanceWithinSearchRadius() {
		SimpleFeatureCollection near = features("geom:Point", "POINT (3 4)", "POINT (20 0)");
		List<DistanceMatrixItem> items = ((DistanceMatrixResult) run("VA_PointDistance", "inputFeatures", POINTS,
				"nearFeatures", near, "searchRadius", 8.0)).getItems();
		// (10 0) is sqrt(65) > 8 from (3 4); (20 0) is beyond 8 of all.
		assertEquals(3, items.size());
		assertEquals("f0", items.get(0).getInputFid());
		assertEquals("f0", items.get(0).getNearFid());
		assertEquals(5, items.get(0).getDistance(), 1e-9);
		assertEquals("f3", items.get(1).getInputFid());
		assertEquals(Math.sqrt(45), items.get(1).getDistance(), 1e-9);
		assertEquals(Math.sqrt(5), items.get(2).getDistance(), 1e-9);
		// No radius: every pair.
		assertEquals(10, ((DistanceMatrixResult) run("VA_PointDistance", "inputFeatures", POINTS, "nearFeatures",
				near)).getItems().size());
		// A near feature without a geometry fails the distances: the static call gives null, not an
		// empty matrix.
		SimpleFeatureCollection blank = DataUtilities.collection(SimpleFeatureBuilder.build(near.getSchema(),
				new Object[] { null }, "n0"));
		assertNull(VA_PointDistanceProcess.process(POINTS, blank, 0.0, null));
	}

	@Test
	public void spiderDiagramByAttributes() {
		// The key is found with case ignored; s4 (C) has no hub. H2 is joined at its centroid.
		SimpleFeature[] lines = list(run("VA_SpiderDiagramByAttributes", "originFeatures", HUBS, "originKey", "GRP",
				"destFeatures", SPOKES, "destKey", "grp"));
		// s1 (3 4) is 5 from H1, s2 (11 15) is 4 from H2's centroid (11 11), and s3 (6 8) is 10
		// from H1, in destination order.
		assertEquals(3, lines.length);
		double[] lengths = { 5, 4, 10 };
		for (int i = 0; i < 3; i++) {
			assertEquals(lengths[i], (Double) lines[i].getAttribute("DISTANCE"), 1e-9);
		}
		assertEquals("B", lines[1].getAttribute("grp"));
		assertEquals("f1", lines[1].getAttribute("ORIGIN_FID"));
		// ORIGIN_FID f1 is H2 and DEST_FID f1 is s2. With the attributes kept, the origin's grp is
		// copied onto the line.
		assertEquals("f1", lines[1].getAttribute("DEST_FID"));
		// Nearest points instead of centroid, no origin attributes, none longer than 9.
		lines = list(run("VA_SpiderDiagramByAttributes", "originFeatures", HUBS, "originKey", "grp",
				"destFeatures", SPOKES, "destKey", "grp", "centroid", false, "preserverAttributes", false,
				"maximumDistance", 9.0));
		// s2 lies 3 above the square's top edge at y = 12. s3 is still 10 from the point H1, past
		// the limit of 9, so only 2 lines remain.
		assertEquals(2, lines.length);
		assertEquals(4, lines[1].getAttributeCount());
		assertEquals(3, ((Geometry) lines[1].getDefaultGeometry()).getLength(), 1e-9);
	}

	@Test
	public void spiderDiagramByNearestFeature() {
		// s3 (6 8) is 10 from H1 but sqrt(34) from H2's centroid, and sqrt(20) from its corner.
		SimpleFeature[] lines = list(run("VA_SpiderDiagramByFeatures", "originFeatures", HUBS, "destFeatures",
				SPOKES));
		// Keys play no part here, so s4 of group C also gets a line.
		assertEquals(4, lines.length);
		assertEquals("f1", lines[2].getAttribute("ORIGIN_FID"));
		assertEquals(Math.sqrt(34), (Double) lines[2].getAttribute("DISTANCE"), 1e-9);
		lines = list(run("VA_SpiderDiagramByFeatures", "originFeatures", HUBS, "destFeatures", SPOKES,
				"centroid", false));
		assertEquals(Math.sqrt(20), (Double) lines[2].getAttribute("DISTANCE"), 1e-9);
	}

	@Test
	public void pointStatisticsPerPolygon() throws Exception {
		SimpleFeatureCollection zones = features("geom:Polygon,zone:String",
				"POLYGON ((0 0, 6 0, 6 11, 0 11, 0 0))|west", "POLYGON ((6 0, 11 0, 11 11, 6 11, 6 0))|east",
				"POLYGON ((20 20, 21 20, 21 21, 20 20))|none");
		// Each spec is Statistic.field, with the field matched ignoring case (Mean.VAL) and spaces
		// allowed. The bare val adds a count column, Count_val.
		SimpleFeature[] result = list(run("VA_PointStatistics", "inputFeatures", zones, "overlayFeatures", POINTS,
				"statisticsFields", "Sum.val, Mean.VAL,Std.val,First.val,Last.val,Min.val,Max.val,val"));
		// west holds 1, 4, 10; east 2, 3; none no point.
		Object[][] expected = { { 3, 15.0, 5.0, Math.sqrt(14), 1.0, 10.0, 1.0, 10.0, 3.0 },
				{ 2, 5.0, 2.5, 0.5, 2.0, 3.0, 2.0, 3.0, 2.0 } };
		for (int i = 0; i < 2; i++) {
			assertEquals(expected[i][0], result[i].getAttribute("feature_cnt"));
			for (int j = 1; j < 9; j++) {
				// The statistics sit at attributes 3 to 10 in the order asked, with Count_val
				// last.
				assertEquals((Double) expected[i][j], (Double) result[i].getAttribute(j + 2), 1e-9);
			}
		}
		assertEquals("Count_val", result[0].getFeatureType().getDescriptor(10).getLocalName());
		assertEquals(0, result[2].getAttribute("feature_cnt"));
		assertEquals(0.0, result[2].getAttribute("Sum_val"));
		// The empty zone gets a count of 0 and a Sum of 0.0, but a null Mean rather than 0 / 0.
		assertNull(result[2].getAttribute("Mean_val"));
	}
}

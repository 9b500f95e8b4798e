/*
 * Exercises the vector geoprocessing processes (buffer, multiple ring buffer, dissolve, merge,
 * define projection and generalize) on tiny feature collections, checking counts, attributes and
 * areas. features builds a collection from a type spec and WKT rows, and run passes name/value
 * pairs to the named process and lists its result. circle gives the area of the polygonal circle a
 * buffer produces, so areas can be compared to 1e-9.
 */
package com.brinorex.process.vector.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class VA_GeoprocessingTest {

	/** Area of a circle of radius r buffered with 24 quadrant segments: a 96-gon. */
	static double circle(double r) {
		// A regular n-gon of circumradius r has area n / 2 * r^2 * sin(2 pi / n); with 24 segments
		// per quadrant n is 96, and circle(10) is about 313.94, some 0.22 under pi * 100.
		return 48 * r * r * Math.sin(2 * Math.PI / 96);
	}

	/** Features of the type spec; each row the WKT of the geometry, then the other values. */
	static SimpleFeatureCollection features(String spec, Object[]... rows) throws Exception {
		SimpleFeatureType type = DataUtilities.createType("input", spec);
		SimpleFeature[] features = new SimpleFeature[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// The WKT in the first column is replaced by its geometry in place, so a row array
			// cannot be passed in twice.
			rows[i][0] = new WKTReader().read((String) rows[i][0]);
			features[i] = SimpleFeatureBuilder.build(type, rows[i], null);
		}
		return new ListFeatureCollection(type, features);
	}

	static SimpleFeatureCollection points() throws Exception {
		// a and b lie 15 apart, so disks of radius 10 around them overlap and disks of radius 5 do
		// not; c is far from both.
		return features("*geom:Point:srid=5186,name:String,DIST:Double", new Object[] { "POINT (0 0)", "a", 10.0 },
				new Object[] { "POINT (15 0)", "b", 5.0 }, new Object[] { "POINT (100 100)", "c", 20.0 });
	}

	static List<SimpleFeature> run(String name, Object... params) {
		Map<String, Object> input = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		SimpleFeatureCollection result = (SimpleFeatureCollection) Processors
				.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
		return result == null ? null : DataUtilities.list(result);
	}

	static double area(SimpleFeature feature) {
		return ((Geometry) feature.getDefaultGeometry()).getArea();
	}

	@Test
	public void buffer() throws Exception {
		// The distance is given as text; a number is used as the same distance for every feature.
		List<SimpleFeature> fixed = run("VA_Buffer", "inputFeatures", points(), "distance", "10");
		assertEquals(3, fixed.size());
		assertEquals(circle(10), area(fixed.get(2)), 1e-9);
		assertEquals("c", fixed.get(2).getAttribute("name"));

		// The distance of each feature from its field, named in another case.
		List<SimpleFeature> byField = run("VA_Buffer", "inputFeatures", points(), "distance", "dist");
		// The field is named dist while the schema says DIST, so the name is expected to match
		// ignoring case.
		assertEquals(circle(5), area(byField.get(1)), 1e-9);
		assertEquals(circle(20), area(byField.get(2)), 1e-9);

		// a and b overlap in a lens of 200 acos(0.75) - 7.5 sqrt(175): one feature, no attributes.
		List<SimpleFeature> all = run("VA_Buffer", "inputFeatures", points(), "distance", "10", "dissolveType",
				com.brinorex.geoprocessing.enumeration.DissolveType.All);
		assertEquals(1, all.size());
		assertEquals(1, all.get(0).getAttributeCount());
		// The tolerance of 1.0 covers the three 96-gons, each about 0.22 short of a true circle.
		assertEquals(3 * Math.PI * 100 - (200 * Math.acos(0.75) - 7.5 * Math.sqrt(175)), area(all.get(0)), 1.0);

		// An L of two legs of 10 at distance 1 with flat ends: 40 with a mitred corner, 39.5 bevelled;
		// square ends add 2 at each end.
		SimpleFeatureCollection l = features("*geom:LineString", new Object[] { "LINESTRING (0 0, 10 0, 10 10)" });
		// Cap styles are accepted with a prefix, by number (2 is the JTS flat cap) or in any case,
		// and joins likewise; square caps extend each end by 1 over a width of 2, adding 4.
		String[][] styles = { { "cap_flat", "JOIN_MITRE", "40" }, { "2", "bevel", "39.5" },
				{ "Square", "miter", "44" } };
		for (String[] style : styles) {
			List<SimpleFeature> result = run("VA_Buffer", "inputFeatures", l, "distance", "1", "endCapStyle",
					style[0], "joinStyle", style[1]);
			// The cap name is the failure message, telling which style broke.
			assertEquals(style[0], Double.parseDouble(style[2]), area(result.get(0)), 1e-9);
		}
	}

	@Test
	public void multipleRingBuffer() throws Exception {
		List<SimpleFeature> rings = run("VA_MultipleRingBuffer", "inputFeatures", points(), "distance", "5, 10");
		// One ring per point and distance, with a point's rings together: index 1 is a at 10.
		assertEquals(6, rings.size());
		assertEquals(10.0, rings.get(1).getAttribute("distance"));
		assertEquals("a", rings.get(1).getAttribute("name"));
		// Without outside, each ring is the full disk, not a band.
		assertEquals(circle(10), area(rings.get(1)), 1e-9);

		// Outside: the second ring is the band from 5 to 10.
		Geometry point = new WKTReader().read("POINT (0 0)");
		rings = run("VA_MultipleRingBuffer", "inputGeometry", point, "distance", "5,10", "outside", true);
		assertEquals(5.0, rings.get(0).getAttribute("distance"));
		assertEquals(circle(10) - circle(5), area(rings.get(1)), 1e-9);
		// Distances out of order are taken rising: the disk of 10, the bands 10-20 and 20-30.
		rings = run("VA_MultipleRingBuffer", "inputGeometry", point, "distance", "30,10,20", "outside", true);
		// The distance attribute holds each ring's outer distance: 20 for the band from 10 to 20.
		assertEquals(20.0, rings.get(1).getAttribute("distance"));
		assertEquals(circle(10), area(rings.get(0)), 1e-9);
		assertEquals(circle(20) - circle(10), area(rings.get(1)), 1e-9);
		assertEquals(circle(30) - circle(20), area(rings.get(2)), 1e-9);

		// Dissolved: one ring a distance over all features, with only the distance.
		rings = run("VA_MultipleRingBuffer", "inputFeatures", points(), "distance", "5,10", "dissolveType",
				com.brinorex.geoprocessing.enumeration.DissolveType.All);
		assertEquals(2, rings.size());
		assertEquals(2, rings.get(1).getAttributeCount());
		// The radius-5 disks at a and b are 15 apart and stay separate, so the dissolved ring
		// holds three whole disks.
		assertEquals(3 * circle(5), area(rings.get(0)), 1e-9);
	}

	@Test
	public void dissolve() throws Exception {
		SimpleFeatureCollection parcels = features("*geom:Polygon:srid=5186,REGION:String,pop:Double",
				new Object[] { "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))", "A", 100.0 },
				new Object[] { "POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))", "A", 200.0 },
				new Object[] { "POLYGON ((50 50, 60 50, 60 60, 50 60, 50 50))", "A", 50.0 },
				new Object[] { "POLYGON ((100 100, 110 100, 110 110, 100 110, 100 100))", "B", null });
		// REGION is named region and the statistics mix cases; each is written as Kind.field,
		// separated by commas.
		List<SimpleFeature> result = run("VA_Dissolve", "inputFeatures", parcels, "dissolveField", "region",
				"statisticsFields", "Sum.pop, mean.POP, Std.pop, Count.pop, First.pop, Last.pop, Min.pop, Max.pop");
		assertEquals(2, result.size());
		SimpleFeature a = result.get(0);
		assertEquals("A", a.getAttribute("REGION"));
		assertEquals(300.0, area(a), 1e-9);
		// The first two squares share an edge and merge, the third stands apart: a 200 part and a
		// 100 part.
		assertEquals(2, ((Geometry) a.getDefaultGeometry()).getNumGeometries());
		// The spread divides by n: squared deviations from 350 / 3 sum to 11666.7, and / 3 gives
		// 35000 / 9. The count is an Integer, and first and last follow input order.
		Object[] expected = { 350.0, 350.0 / 3, Math.sqrt(35000.0 / 9), 3, 100.0, 50.0, 50.0, 200.0 };
		for (int i = 0; i < expected.length; i++) {
			// Attribute 0 is the geometry and 1 is REGION, so the statistics start at index 2 in
			// the requested order.
			assertEquals(expected[i], a.getAttribute(i + 2));
		}
		// No values: no sum, a count of 0.
		assertNull(result.get(1).getAttribute("SUM_pop"));
		// Output names are the statistic in capitals, an underscore and the field as the schema
		// spells it.
		assertEquals(0, result.get(1).getAttribute("COUNT_pop"));

		// Single parts: A's two parts are two features.
		assertEquals(3, run("VA_Dissolve", "inputFeatures", parcels, "dissolveField", "REGION", "useMultiPart",
				false).size());
		// An unknown statistic fails the run, and execute returns null.
		assertNull(Processors.createProcess(new NameImpl("kopss", "VA_Dissolve")).execute(Map.of("inputFeatures",
				parcels, "dissolveField", "REGION", "statisticsFields", "Median.pop"), null));
	}

	@Test
	public void merge() throws Exception {
		SimpleFeatureCollection other = features("*geom:Point,name:String,kind:String",
				new Object[] { "POINT (500 500)", "d", "x" });
		// The output schema follows the first input: d keeps its name, and DIST, absent from the
		// second input, is null.
		List<SimpleFeature> result = run("VA_Merge", "inputFeatures1", points(), "inputFeatures2", other);
		assertEquals(4, result.size());
		assertEquals("d", result.get(3).getAttribute("name"));
		assertNull(result.get(3).getAttribute("DIST"));
		assertEquals(20.0, result.get(2).getAttribute("DIST"));

		// With templateFeatures the schema follows the template instead: geom, name and kind.
		result = run("VA_Merge", "inputFeatures1", points(), "inputFeatures2", other, "templateFeatures", other);
		assertEquals(3, result.get(0).getAttributeCount());
		assertEquals("x", result.get(3).getAttribute("kind"));

		// A polygon and a multipolygon of two squares: both kept whole, as multipolygons.
		result = run("VA_Merge", "inputFeatures1", features("*geom:Polygon", new Object[] { "POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))" }),
				"inputFeatures2", features("*geom:MultiPolygon",
						new Object[] { "MULTIPOLYGON (((2 2, 3 2, 3 3, 2 3, 2 2)), ((5 5, 6 5, 6 6, 5 6, 5 5)))" }));
		assertEquals(1.0, area(result.get(0)), 1e-9);
		assertEquals(2.0, area(result.get(1)), 1e-9);
		assertEquals(2, ((Geometry) result.get(1).getDefaultGeometry()).getNumGeometries());

		// Of another kind of geometry: the first input as it is.
		SimpleFeatureCollection points = points();
		SimpleFeatureCollection lines = features("*geom:LineString", new Object[] { "LINESTRING (0 0, 1 1)" });
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures1", points);
		input.put("inputFeatures2", lines);
		// Mixing points and lines returns the very first collection object, unchanged.
		assertSame(points, Processors.createProcess(new NameImpl("kopss", "VA_Merge")).execute(input, null)
				.get("result"));
	}

	@Test
	public void defineProjection() throws Exception {
		// The true flag asks GeoTools for longitude-first axis order.
		CoordinateReferenceSystem crs = CRS.decode("EPSG:5179", true);
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", points());
		input.put("forcedCRS", crs);
		SimpleFeatureCollection result = (SimpleFeatureCollection) Processors
				.createProcess(new NameImpl("kopss", "VA_DefineProjection")).execute(input, null).get("result");
		// The given CRS object itself becomes the schema's, and coordinates stay as they were: no
		// reprojection.
		assertSame(crs, result.getSchema().getCoordinateReferenceSystem());
		assertEquals(new WKTReader().read("POINT (15 0)"), DataUtilities.list(result).get(1).getDefaultGeometry());
	}

	@Test
	public void generalize() throws Exception {
		SimpleFeatureCollection shapes = features("*geom:Geometry",
				new Object[] { "LINESTRING (0 0, 1 0.1, 2 -0.1, 3 0.1, 4 0, 5 0.05, 10 0)" },
				new Object[] { "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))" });
		// The line strays from the chord (0 0)-(10 0) by at most 0.1; at tolerance 0.08 six of its
		// seven points stay, at 0.2 only the two ends.
		List<SimpleFeature> result = run("VA_Generalize", "inputFeatures", shapes, "tolerance", 0.08);
		assertEquals(6, ((Geometry) result.get(0).getDefaultGeometry()).getNumPoints());
		result = run("VA_Generalize", "inputFeatures", shapes, "tolerance", 0.2);
		assertEquals(2, ((Geometry) result.get(0).getDefaultGeometry()).getNumPoints());

		// Beyond the size of the square: Douglas-Peucker drops it, topology preserving keeps a ring.
		result = run("VA_Generalize", "inputFeatures", shapes, "tolerance", 20.0);
		// The 10 by 10 square collapses to an empty geometry under the default method.
		assertTrue(((Geometry) result.get(1).getDefaultGeometry()).isEmpty());
		result = run("VA_Generalize", "inputFeatures", shapes, "tolerance", 20.0, "simplifyMethod",
				com.brinorex.geoprocessing.enumeration.SimplifyMethod.TopologyPreserving);
		assertEquals(100.0, area(result.get(1)), 1e-9);
	}
}

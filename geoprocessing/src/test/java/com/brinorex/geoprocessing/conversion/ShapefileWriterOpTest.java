/*
 * Writes feature collections through ShapefileWriterOp into a temporary folder and checks what is
 * read back. The checks cover geometry, attribute values (including a non-ASCII string, a null
 * date and a UTF-8 .dbf), the CRS, reprojection with a .prj, batch writing of a whole DataStore,
 * and name casing and truncation. features builds collections from WKT rows, and assertReadBack
 * compares the written features with the returned source in order.
 */
package com.brinorex.geoprocessing.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brinorex.gxt.DataStoreFactory;
import com.brinorex.gxt.enumeration.NamePolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.DataUtilities;
import org.geotools.data.Query;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileWriterOpTest {

	/**
	 * A fresh folder per test, deleted afterwards, so files written by one test never meet
	 * another's.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Appended after a geometry spec: srid=5186 gives the geometry EPSG:5186, and the four
	 * attributes cover the String, Integer, Double and Date .dbf field types.
	 */
	private static final String FIELDS = ":srid=5186,name:String,count:Integer,ratio:Double,built:Date";

	/**
	 * GregorianCalendar months count from 0. The value has no time of day, since a .dbf date field
	 * keeps only the day.
	 */
	private static final Date DAY = new GregorianCalendar(2020, 4, 17).getTime();

	/** Features of the spec, one per row: WKT first, then the other attribute values. */
	private static SimpleFeatureCollection features(String name, String spec, Object[]... rows) throws Exception {
		SimpleFeatureType type = DataUtilities.createType(name, spec);
		DefaultFeatureCollection features = new DefaultFeatureCollection();
		for (Object[] row : rows) {
			// Replaces the WKT string in the caller's own array with its Geometry, so a row array
			// can be built into features only once.
			row[0] = new WKTReader().read((String) row[0]);
			// A null id lets the builder generate one.
			features.add(SimpleFeatureBuilder.build(type, row, null));
		}
		return features;
	}

	/** Each feature read back has the same geometry and the same values as the one written. */
	private static void assertReadBack(SimpleFeatureCollection written, SimpleFeatureSource read) throws Exception {
		List<SimpleFeature> in = DataUtilities.list(written);
		// Comparing by index relies on the shapefile returning features in the order they were
		// written.
		List<SimpleFeature> out = DataUtilities.list(read.getFeatures());
		assertEquals(in.size(), read.getCount(Query.ALL));
		for (int i = 0; i < in.size(); i++) {
			// equalsTopo compares point sets, so a ring written reversed or from another start
			// vertex still matches.
			assertTrue(((Geometry) in.get(i).getDefaultGeometry()).equalsTopo((Geometry) out.get(i).getDefaultGeometry()));
			// Starts at 1 to skip attribute 0, which is the geometry in every spec here.
			for (int a = 1; a < in.get(i).getAttributeCount(); a++) {
				// Object equality, so each value must come back with the same class as well as the
				// same value, null included.
				assertEquals(in.get(i).getAttribute(a), out.get(i).getAttribute(a));
			}
		}
	}

	@Test
	public void pointsAndPolygonsReadBackWithTheirValues() throws Exception {
		// Covers a non-ASCII name, a negative count, a fractional ratio and a null date.
		SimpleFeatureCollection points = features("points", "*geom:Point" + FIELDS,
				new Object[] { "POINT (200000 500000)", "서울", 12, 0.25, DAY },
				new Object[] { "POINT (200100.5 500200.25)", "Busan", -3, 1234.5678, null });
		// A polygon with a hole, and a triangle.
		SimpleFeatureCollection polygons = features("parcels", "*geom:Polygon" + FIELDS,
				new Object[] { "POLYGON ((0 0, 100 0, 100 100, 0 100, 0 0), (20 20, 20 40, 40 40, 40 20, 20 20))", "a", 1, -7.5, DAY },
				new Object[] { "POLYGON ((200 0, 300 0, 250 80, 200 0))", "b", 2, 1e-3, DAY });
		String folder = temp.getRoot().getPath();

		SimpleFeatureSource read = new ShapefileWriterOp().execute(points, folder, "points");
		assertReadBack(points, read);
		// Ignores metadata, since the CRS parsed from the .prj need not keep the authority's
		// names.
		assertTrue(CRS.equalsIgnoreMetadata(CRS.decode("EPSG:5186"), read.getSchema().getCoordinateReferenceSystem()));
		assertReadBack(polygons, new ShapefileWriterOp().execute(polygons, folder, "parcels"));
		// a UTF-8 .dbf is read back in UTF-8
		ShapefileWriterOp utf8 = new ShapefileWriterOp();
		// Set before execute. The new name points8 keeps this write apart from the earlier points
		// files.
		utf8.setDbfCharset(StandardCharsets.UTF_8);
		assertReadBack(points, utf8.execute(points, folder, "points8"));
	}

	@Test
	public void targetCrsTransformsAndWritesPrj() throws Exception {
		SimpleFeatureCollection points = features("points", "*geom:Point" + FIELDS,
				new Object[] { "POINT (200000 500000)", "a", 1, 0.5, DAY });
		CoordinateReferenceSystem target = CRS.decode("EPSG:5179");

		// The four-argument execute reprojects into target.
		SimpleFeatureSource read = new ShapefileWriterOp().execute(points, temp.getRoot().getPath(), "moved", target);
		// The .prj must be written for the target CRS.
		assertTrue(new File(temp.getRoot(), "moved.prj").exists());
		assertTrue(CRS.equalsIgnoreMetadata(target, read.getSchema().getCoordinateReferenceSystem()));
		// The expected geometry is transformed independently, from EPSG:5186 to the target, for
		// comparison.
		Geometry expected = JTS.transform((Geometry) points.features().next().getDefaultGeometry(),
				CRS.findMathTransform(CRS.decode("EPSG:5186"), target));
		// A 1e-6 tolerance allows for double rounding through the transform and the file.
		assertTrue(expected.equalsExact((Geometry) DataUtilities.first(read.getFeatures()).getDefaultGeometry(), 1e-6));
		// a geometry that cannot be transformed fails the write, not written in the source CRS
		SimpleFeatureCollection pole = features("pole", "*geom:Point:srid=4326,name:String", new Object[] { "POINT (90 0)", "n" });
		// Any IOException subclass satisfies assertThrows; another exception type fails the test.
		assertThrows(IOException.class, () -> new ShapefileWriterOp().execute(pole, temp.getRoot().getPath(), "pole",
				CRS.decode("EPSG:3857")));
	}

	@Test
	public void batchWritesEveryTypeWithFeaturesAndGeometry() throws Exception {
		// The source holds four types: two with features and geometry, one empty geometry type,
		// and one table without geometry.
		MemoryDataStore source = new MemoryDataStore();
		SimpleFeatureCollection lines = features("roads", "*geom:LineString:srid=5186,name:String",
				new Object[] { "LINESTRING (0 0, 10 10, 20 0)", "r1" }, new Object[] { "LINESTRING (5 5, 6 6)", "r2" });
		SimpleFeatureCollection stops = features("stops", "*geom:MultiPoint:srid=5186,name:String",
				new Object[] { "MULTIPOINT ((1 1), (2 3))", "s1" });
		source.addFeatures(lines);
		source.addFeatures(stops);
		source.createSchema(DataUtilities.createType("empty", "*geom:Point:srid=5186,name:String"));
		// addFeature creates the type table from the feature's own type.
		source.addFeature(SimpleFeatureBuilder.build(DataUtilities.createType("table", "name:String"), new Object[] { "x" }, null));

		new ShapefileWriterOp().executeBatch(source, temp.getRoot().getPath());
		DataStore written = DataStoreFactory.getShapefileDataStore(temp.getRoot().getPath());
		String[] names = written.getTypeNames();
		// Sorted, since getTypeNames gives no fixed order.
		Arrays.sort(names);
		// Only the two types holding features with geometry are written; empty and table produce
		// no shapefile.
		assertArrayEquals(new String[] { "roads", "stops" }, names);
		assertReadBack(lines, written.getFeatureSource("roads"));
		assertReadBack(stops, written.getFeatureSource("stops"));
	}

	@Test
	public void namePolicyCasesFileAndFieldNamesAndFieldNamesAreCutToTen() throws Exception {
		// Mixed-case names; PopulationCount is 15 characters long.
		SimpleFeatureCollection towns = features("towns", "*geom:Point:srid=5186,Name:String,PopulationCount:Integer",
				new Object[] { "POINT (1 2)", "a", 5 });
		ShapefileWriterOp op = new ShapefileWriterOp();
		op.setNamePolicy(NamePolicy.LOWERCASE);

		SimpleFeatureType read = op.execute(towns, temp.getRoot().getPath(), "towns").getSchema();
		assertEquals("name", read.getDescriptor(1).getLocalName());
		// populationcount cut to its first 10 characters.
		assertEquals("population", read.getDescriptor(2).getLocalName());
		// the policy cases the file name only, not the folder, and the store is reopened under it
		op.setNamePolicy(NamePolicy.UPPERCASE);
		// The folder keeps its lowercase name under the UPPERCASE policy.
		File out = temp.newFolder("out");
		// Towns becomes TOWNS; the type name read back shows the store was reopened under the
		// cased name.
		assertEquals("TOWNS", op.execute(towns, out.getPath(), "Towns").getSchema().getTypeName());
		assertTrue(new File(out, "TOWNS.shp").exists());
	}
}

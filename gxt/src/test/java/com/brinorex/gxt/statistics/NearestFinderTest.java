/*
 * Places four named points at distances 1, 4.5, 9 and 5.66 from the origin. It checks that both
 * finders, searching within 5 units, return only A and B.
 */
package com.brinorex.gxt.statistics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.index.kdtree.KdNode;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gxt.geometry.TaggedGeometry;

public class NearestFinderTest {

	@Test
	public void closestFeaturesWithinDistance() throws Exception {
		SimpleFeatureType type = DataUtilities.createType("sites", "geom:Point,name:String");
		ListFeatureCollection sites = new ListFeatureCollection(type);
		WKTReader wkt = new WKTReader();
		// D lies inside the envelope of the 5-unit buffer but 5.66 away.
		String[][] rows = { { "A", "POINT (1 0)" }, { "B", "POINT (0 4.5)" }, { "C", "POINT (9 0)" }, { "D", "POINT (4 4)" } };
		for (String[] row : rows) {
			// Feature ids are site. plus the name, so the two kinds of tag differ.
			sites.add(SimpleFeatureBuilder.build(type, new Object[] { wkt.read(row[1]), row[0] }, "site." + row[0]));
		}
		Coordinate origin = new Coordinate(0, 0);

		// A TreeSet sorts the tags, so the check does not depend on result order.
		TreeSet<Object> tags = new TreeSet<Object>();
		// With a property name, the tag is that attribute's value.
		for (TaggedGeometry found : new NearestFeatureFinder(sites, "name").getClosestGeometries(origin, 5)) {
			tags.add(found.getTagValue());
		}
		assertEquals("[A, B]", tags.toString());
		tags.clear();
		// Without one, the tag is the feature id.
		for (TaggedGeometry found : new NearestFeatureFinder(sites).getClosestGeometries(origin, 5)) {
			tags.add(found.getTagValue());
		}
		assertEquals("[site.A, site.B]", tags.toString());

		NearestPointFinder pointFinder = new NearestPointFinder(sites, "name");
		// All four points are counted, not only those in range.
		assertEquals(4, pointFinder.getFeatureCount());
		List<Object> names = new ArrayList<Object>();
		for (KdNode node : pointFinder.getClosestGeometries(origin, 5)) {
			// Each KdNode's data holds the name attribute.
			names.add(node.getData());
		}
		assertEquals(new TreeSet<Object>(names).toString(), "[A, B]");
	}
}

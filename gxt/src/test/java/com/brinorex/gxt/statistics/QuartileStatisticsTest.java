/*
 * Checks QuartileStatistics on a numeric field of eight values plus one feature with no value. It
 * then reuses the same instance on two values, so a later calculate replaces the earlier figures.
 * Each getStatistics call reads, by QuartileType, what the latest successful calculate produced.
 */
package com.brinorex.gxt.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gxt.statistics.QuartileStatistics.QuartileType;

public class QuartileStatisticsTest {

	@Test
	public void quartilesOfField() throws Exception {
		// Only VAL is read; every feature is built with a null geometry.
		SimpleFeatureType type = DataUtilities.createType("parcels", "geom:Point,VAL:Double");
		ListFeatureCollection parcels = new ListFeatureCollection(type);
		// 1 to 8 out of order; the feature without a value is skipped.
		for (Double value : new Double[] { 8.0, 3.0, null, 1.0, 6.0, 2.0, 7.0, 5.0, 4.0 }) {
			parcels.add(SimpleFeatureBuilder.build(type, new Object[] { null, value }, null));
		}
		QuartileStatistics stats = new QuartileStatistics();
		// A field the schema lacks makes calculate return false.
		assertFalse(stats.calculate(parcels, "AREA"));
		// Lowercase "val" still finds VAL, so the field name is matched regardless of case.
		assertTrue(stats.calculate(parcels, "val"));

		// Positions (n + 1) / 4 = 2.25, 4.5 and 6.75 among the sorted values.
		assertEquals(2.25, stats.getStatistics(QuartileType.Q1), 1e-12);
		// Q1 at position 2.25 lies a quarter of the way from the 2nd sorted value (2) to the 3rd
		// (3). Q2 at position 4.5 lies halfway between 4 and 5.
		assertEquals(4.5, stats.getStatistics(QuartileType.Q2), 1e-12);
		// Position 6.75 gives 6 + 0.75 × (7 − 6).
		assertEquals(6.75, stats.getStatistics(QuartileType.Q3), 1e-12);
		// Q4 is the largest value.
		assertEquals(8, stats.getStatistics(QuartileType.Q4), 1e-12);
		// RANGE is largest minus smallest: 8 − 1.
		assertEquals(7, stats.getStatistics(QuartileType.RANGE), 1e-12);
		// Q3 − Q1 = 6.75 − 2.25.
		assertEquals(4.5, stats.getStatistics(QuartileType.InterQuartileRange), 1e-12);
		// Half the interquartile range.
		assertEquals(2.25, stats.getStatistics(QuartileType.QuartileDeviationm), 1e-12);

		// Two values: positions 0.75 and 2.25 take the first and the last.
		parcels.clear();
		for (Double value : new Double[] { 7.0, 3.0 }) {
			parcels.add(SimpleFeatureBuilder.build(type, new Object[] { null, value }, null));
		}
		// The same instance recomputes from the new contents.
		assertTrue(stats.calculate(parcels, "VAL"));
		assertEquals(3, stats.getStatistics(QuartileType.Q1), 1e-12);
		assertEquals(7, stats.getStatistics(QuartileType.Q3), 1e-12);
		// 7 − 3; the deviation below is half of it.
		assertEquals(4, stats.getStatistics(QuartileType.InterQuartileRange), 1e-12);
		assertEquals(2, stats.getStatistics(QuartileType.QuartileDeviationm), 1e-12);
	}
}

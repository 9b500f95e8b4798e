/*
 * Builds seven unit squares whose pop values run from 1 to 40 and runs kopss:CM_PolygonStyle on
 * them with EqualInterval, three classes and the YlOrRd palette. It checks that the returned Style
 * has one rule per class and that the rule filters split the features with no overlap. It also
 * checks the fill of each rule and that the static process method gives the same number of rules.
 */
package com.brinorex.process.common;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.Rule;
import org.geotools.styling.Style;
import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class CM_PolygonStyleProcessTest {

	@Test
	public void rulesSplitTheValuesIntoGraduatedClasses() throws Exception {
		SimpleFeatureType type = DataUtilities.createType("parcels", "geom:Polygon,pop:Double");
		Object square = new WKTReader().read("POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))");
		// With a minimum of 1 and a maximum of 40, three equal intervals are each (40 - 1) / 3 =
		// 13 wide.
		double[] pops = { 1, 2, 12, 14, 20, 27, 40 };
		List<SimpleFeature> features = new ArrayList<SimpleFeature>();
		for (double pop : pops) {
			features.add(SimpleFeatureBuilder.build(type, new Object[] { square, pop }, null));
		}
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", new ListFeatureCollection(type, features));
		input.put("fieldName", "pop");
		input.put("methodName", "EqualInterval");
		input.put("numClasses", 3);
		input.put("colorPalette", "YlOrRd");
		Style style = (Style) Processors.createProcess(new NameImpl("kopss", "CM_PolygonStyle")).execute(input, null).get("result");

		// breaks 1, 14, 27, 40: each value falls in exactly one rule, a break in the lower one
		List<Rule> rules = style.featureTypeStyles().get(0).rules();
		assertEquals(3, rules.size());
		// The expected rule for each value: 14 and 27 lie on breaks and fall into rules 0 and 1,
		// not into the rule above.
		int[] classOf = { 0, 0, 0, 0, 1, 1, 2 };
		for (int i = 0; i < pops.length; i++) {
			for (int r = 0; r < rules.size(); r++) {
				// Every rule is evaluated on every feature, so a filter that also matched a
				// neighbouring class fails here, as well as a filter that matched nothing.
				assertEquals(pops[i] + " in rule " + r, classOf[i] == r, rules.get(r).getFilter().evaluate(features.get(i)));
			}
		}
		// colours run from the palette's lightest to its darkest
		assertEquals(new Color(0xffffcc), fill(rules.get(0)));
		assertEquals(new Color(0xfd8d3c), fill(rules.get(1)));
		assertEquals(new Color(0x800026), fill(rules.get(2)));

		// The static call of a Java caller gives the Style too.
		style = CM_PolygonStyleProcess.process(new ListFeatureCollection(type, features), "pop", "EqualInterval", 3, "YlOrRd", null);
		assertEquals(3, style.featureTypeStyles().get(0).rules().size());
	}

	/**
	 * Takes the rule's first symbolizer as a PolygonSymbolizer and evaluates its fill colour with
	 * no feature, which works for a literal colour.
	 */
	private static Color fill(Rule rule) {
		return ((PolygonSymbolizer) rule.symbolizers().get(0)).getFill().getColor().evaluate(null, Color.class);
	}
}

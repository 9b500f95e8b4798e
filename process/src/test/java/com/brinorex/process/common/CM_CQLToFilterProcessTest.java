/*
 * Runs the process registered as kopss:CM_CQLToFilter through the GeoTools process registry and
 * checks its output. A compound CQL text becomes a Filter that tests both clauses on built
 * features. An empty text gives Filter.INCLUDE, and a null or unparsable text makes execute return
 * no output map at all.
 */
package com.brinorex.process.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.geotools.data.DataUtilities;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.process.Processors;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public class CM_CQLToFilterProcessTest {

	/**
	 * Returns the whole output map rather than its result entry, so a test can check that the map
	 * itself is null.
	 */
	private static Map<String, Object> run(String cql) {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputCQL", cql);
		return Processors.createProcess(new NameImpl("kopss", "CM_CQLToFilter")).execute(input, null);
	}

	@Test
	public void cqlBecomesFilter() throws Exception {
		Filter filter = (Filter) run("population > 1000 AND name LIKE 'S%'").get("result");
		SimpleFeatureType type = DataUtilities.createType("cities", "name:String,population:Double");
		assertTrue(filter.evaluate(SimpleFeatureBuilder.build(type, new Object[] { "Seoul", 9700000.0 }, null)));
		// Busan passes the population clause but fails LIKE 'S%', and Sokcho does the reverse, so
		// only a city meeting both clauses gives true.
		assertFalse(filter.evaluate(SimpleFeatureBuilder.build(type, new Object[] { "Busan", 3400000.0 }, null)));
		assertFalse(filter.evaluate(SimpleFeatureBuilder.build(type, new Object[] { "Sokcho", 800.0 }, null)));
	}

	@Test
	public void emptyCqlIncludesAll() {
		assertEquals(Filter.INCLUDE, run("").get("result"));
	}

	@Test
	public void missingOrBadCqlGivesNoResult() {
		assertNull(run(null));
		assertNull(run("population >"));
	}
}

/*
 * Turns the raw inputs of a process into typed values. getParam supplies defaults for absent
 * entries, and getBoundingBox parses a comma-separated box.
 */
package com.brinorex.process;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Reads process inputs from the map that GeoServer hands to execute.
 */
public class ParamUtil {

	/**
	 * The value stored under the parameter's key, or defaultValue when the key is absent or null.
	 */
	public static Object getParam(Map<String, Object> input, Parameter<?> parameter, Object defaultValue) {
		// A key that is present but mapped to null gets the default too.
		Object value = input.get(parameter.key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Parses "minx,miny,maxx,maxy" into an envelope in the given crs; null when absent or not four
	 * numbers.
	 */
	public static ReferencedEnvelope getBoundingBox(String bBox, CoordinateReferenceSystem crs) {
		if (bBox == null) {
			return null;
		}
		// For example, "1,2,3" yields three parts and so gives null. String.split drops trailing
		// empty parts, so "1,2,3,4," still yields four.
		String[] coords = bBox.split(",");
		if (coords.length != 4) {
			return null;
		}
		try {
			// trim lets spaces follow the commas, as in "1, 2, 3, 4".
			double minX = Double.parseDouble(coords[0].trim());
			double minY = Double.parseDouble(coords[1].trim());
			double maxX = Double.parseDouble(coords[2].trim());
			double maxY = Double.parseDouble(coords[3].trim());
			// The envelope constructor takes both x values before both y values, so the order is
			// rearranged from the input string.
			return new ReferencedEnvelope(minX, maxX, minY, maxY, crs);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

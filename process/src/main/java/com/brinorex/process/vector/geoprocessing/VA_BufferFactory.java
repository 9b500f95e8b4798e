/*
 * Describes a vector buffer process to the GeoTools process framework. It names the process under
 * the "kopss" namespace and declares the five buffer options as static parameter descriptors.
 * addParameters puts them into the supplied map, and create builds a VA_BufferProcess. The static
 * descriptors also serve as key constants: VA_BufferProcess uses them to build its input map and
 * to read the values back.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.DissolveType;
import com.brinorex.process.vector.VA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_BufferFactory extends VA_AbstractFactory {

	private static final String PROCESS_NAME = "VA_Buffer";

	public VA_BufferFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Uses the short constructor, so unlike the other options it passes no required flag,
	 * occurrence limits or default. VA_BufferProcess treats a missing value as an error. The text
	 * holds either a number or a field name.
	 */
	public static final Parameter<String> distance = new Parameter<String>("distance", String.class,
			Text.text("Buffer distance(Value) or distance field"), Text.text("Buffer distance(Value) or distance field"));

	public static final Parameter<DissolveType> dissolveType = new Parameter<DissolveType>("dissolveType",
			DissolveType.class, Text.text("Dissolve type: None(default), All"),
			Text.text("Specifies the dissolve to be performed to remove output buffer overlap: None(default), All"),
			false, 0, 1, DissolveType.None, null);

	/**
	 * Kept as a string so callers may give either the digit or the name. VA_BufferProcess matches
	 * either one by substring, so "2" and "CAP_FLAT" both select a flat cap.
	 */
	public static final Parameter<String> endCapStyle = new Parameter<String>("endCapStyle", String.class,
			Text.text("End Cap Style: CAP_ROUND(1, default), CAP_FLAT(2), CAP_SQUARE(3)"),
			Text.text("The buffer cap style, CAP_ROUND(1, default), CAP_FLAT(2), CAP_SQUARE(3)"), false, 0, 1, "1",
			null);

	public static final Parameter<String> joinStyle = new Parameter<String>("joinStyle", String.class,
			Text.text("Join Style: JOIN_ROUND(1, default), JOIN_MITRE(2), JOIN_BEVEL(3)"),
			Text.text("The buffer join style, JOIN_ROUND(1, default), JOIN_MITRE(2), JOIN_BEVEL(3)"), false, 0, 1, "1",
			null);

	/**
	 * The default 24 is repeated as the fallback in VA_BufferProcess.execute, so the two must
	 * change together.
	 */
	public static final Parameter<Integer> quadrantSegments = new Parameter<Integer>("quadrantSegments", Integer.class,
			Text.text("Quadrant Segments: 24(default)"),
			Text.text("The default number of facets into which to divide a fillet of 90 degrees. default = 24"), false,
			0, 1, 24, null);

	@Override
	protected void addParameters(final Map<String, Parameter<?>> parameters) {

		parameters.put(distance.key, distance);
		parameters.put(dissolveType.key, dissolveType);
		parameters.put(endCapStyle.key, endCapStyle);
		parameters.put(joinStyle.key, joinStyle);
		parameters.put(quadrantSegments.key, quadrantSegments);
	}

	protected org.geotools.process.Process create() {
		return new VA_BufferProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text(
				"Creates buffer polygons around input features to a specified distance. An optional dissolve can be performed to combine overlapping buffers.");
	}

}

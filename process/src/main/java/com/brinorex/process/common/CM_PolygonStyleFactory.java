/*
 * Describes and creates the CM_PolygonStyle process, which produces a Style from a feature
 * collection and one of its fields through GraduatedColorStyleBuilder. It declares the inputs
 * (features, field name, classification method, class count and palette) with their sample values,
 * one Style output, and metadata whose description lists the palette names by colour scheme. The
 * keys here are the constants CM_PolygonStyleProcess reads and writes, so a renamed key changes
 * both sides.
 */
package com.brinorex.process.common;

import static com.brinorex.process.ProcessConstant.NAMESPACE;
import static com.brinorex.process.ProcessConstant.VERSION;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.styling.Style;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

/**
 * Feature Style using ColorBrewer: http://colorbrewer2.org/
 */
public class CM_PolygonStyleFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "CM_PolygonStyle";

	public CM_PolygonStyleFactory() {
		super(new NameImpl(NAMESPACE, PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// A new instance per call, since each process instance refuses a second run.
		return new CM_PolygonStyleProcess(this);
	}

	//
	// Parameter specification
	//

	public final static Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>("inputFeatures",
			SimpleFeatureCollection.class, Text.text("inputFeatures"), Text.text("inputFeatures"));

	/**
	 * The process rejects a null or empty field name, so this input has to be supplied.
	 */
	protected final static Parameter<String> fieldName = new Parameter<String>("fieldName", String.class, Text.text("fieldName"),
			Text.text("fieldName: features only"), true, 0, 1, "None", null);

	/**
	 * The process passes EqualInterval as its own fallback too, so the two values must change
	 * together.
	 */
	protected final static Parameter<String> methodName = new Parameter<String>("methodName", String.class, Text.text("methodName"),
			Text.text("methodName: NaturalBreaks, Quantile, EqualInterval(Default), StandardDeviation"), false, 0, 1, "EqualInterval", null);

	/**
	 * The 3 to 12 range is stated in the description only; the value reaches
	 * GraduatedColorStyleBuilder as given, with 5 as the process's fallback.
	 */
	protected final static Parameter<Integer> numClasses = new Parameter<Integer>("numClasses", Integer.class, Text.text("numClasses"),
			Text.text("number of Classes: 3 ~ 12"), false, 0, 1, 5, null);

	protected final static Parameter<String> colorScheme = new Parameter<String>("colorScheme", String.class, Text.text("colorScheme"),
			Text.text("colorScheme: http://colorbrewer2.org/, Diverging, Qualitative, Sequential(Default)"), false, 0, 1, "Sequential", null); // default

	/**
	 * Expects one of the palette names listed in getDescription; YlOrRd is also the process's
	 * fallback.
	 */
	protected final static Parameter<String> colorPalette = new Parameter<String>("colorPalette", String.class, Text.text("colorPalette"),
			Text.text("colorPalette: http://colorbrewer2.org/"), false, 0, 1, "YlOrRd", null); // default

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// Inputs are published in this order because LinkedHashMap keeps insertion order.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

		parameterInfo.put(inputFeatures.key, inputFeatures);

		parameterInfo.put(fieldName.key, fieldName);
		parameterInfo.put(methodName.key, methodName);
		parameterInfo.put(numClasses.key, numClasses);
		parameterInfo.put(colorPalette.key, colorPalette);

		return parameterInfo;
	}

	//
	// Result specification
	//

	protected static final Parameter<Style> RESULT = new Parameter<Style>("result", Style.class, Text.text("Result"), Text.text("Result"));

	/**
	 * Shared static result description, the same whatever the parameters.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(final Map<String, Object> parameters) throws IllegalArgumentException {
		return Collections.unmodifiableMap(resultInfo);
	}

	//
	// Meta
	//

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		// Palette names are grouped by colour scheme so clients can choose a colorPalette value.
		return Text.text("Polygon Feature Style using ColorBrewer 2.0: http://colorbrewer2.org/\n"
				+ "Diverging: PuOr, BrBG, PRGn, PiYG, RdBu, RdGy, RdYlBu, Spectral, RdYlGn\n"
				+ "Qualitative: Set1, Pastel1, Set2, Pastel2, Dark2, Set3, Paired, Accents\n"
				+ "Sequential: YlGn, YlGnBu, GnBu, BuGn, PuBuGn, PuBu, BuPu, RdPu, PuRd, OrRd, YlOrRd, YlOrBr\n"
				+ "Purples, Blues, Greens, Oranges, Reds, Grays");
	}

	@Override
	protected String getVersion() {
		return VERSION;
	}

	@Override
	protected boolean supportsProgress() {
		return true;
	}
}

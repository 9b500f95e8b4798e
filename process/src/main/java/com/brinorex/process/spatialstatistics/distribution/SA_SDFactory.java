/*
 * Describes the standard distance process to the GeoTools process framework. It names the process
 * SA_StandardDistance in the kopss namespace, builds SA_SDProcess instances and publishes the
 * input and result parameter descriptors whose keys SA_SDProcess uses to read its inputs and store
 * its output. Parameter info lists the inputs in declaration order, and result info exposes a
 * single result entry that does not depend on the parameters supplied.
 */
package com.brinorex.process.spatialstatistics.distribution;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class SA_SDFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "SA_StandardDistance";

	public SA_SDFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// Returns a new process on each call, which matters because SA_SDProcess refuses a second
		// execute.
		return new SA_SDProcess(this);
	}

	/**
	 * The four-argument Parameter constructor marks this input as required, with exactly one
	 * value.
	 */
	protected static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter("inputFeatures",
			SimpleFeatureCollection.class, Text.text("Input features"),
			Text.text(
					"The feature class containing a distribution of features for which the standard distance will be calculated."));

	/**
	 * Optional, with at most one value; its sample value matches the default SA_SDProcess falls
	 * back on, and only the digit in the text is used there to pick 1, 2 or 3 deviations.
	 */
	protected static final Parameter<String> circleSize = new Parameter("circleSize", String.class,
			Text.text("Circle size: 1(default), 2, 3 standard deviations"),
			Text.text(
					"The size of output circles in standard deviations. The default circle size is 1; valid choices are 1, 2, or 3 standard deviations.: 1_STANDARD_DEVIATION(Default), 2_STANDARD_DEVIATION, 3_STANDARD_DEVIATION"),
			false, 0, 1, "1_STANDARD_DEVIATION", null);

	protected static final Parameter<String> weightField = new Parameter("weightField", String.class,
			Text.text("Weight field"),
			Text.text("The numeric field used to weight locations according to their relative importance."), false, 0, 1,
			null, null);

	protected static final Parameter<String> caseField = new Parameter("caseField", String.class,
			Text.text("Case field"),
			Text.text(
					"The field used to group features for separate standard distance calculations. The case field can be of integer, date, or string type."),
			false, 0, 1, null, null);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// A LinkedHashMap keeps the inputs in the order they are put here, so clients that list
		// them see input features first and the case field last.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(inputFeatures.key, inputFeatures);
		parameterInfo.put(circleSize.key, circleSize);
		parameterInfo.put(weightField.key, weightField);
		parameterInfo.put(caseField.key, caseField);

		return parameterInfo;
	}

	/**
	 * Must stay above the static block below: static initializers run in textual order, so moving
	 * this after the block would leave RESULT null when the block reads RESULT.key.
	 */
	protected static final Parameter<SimpleFeatureCollection> RESULT = new Parameter("result",
			SimpleFeatureCollection.class, Text.text("Result"), Text.text("Result"));

	final static Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// Returns a read-only view of the shared static map so that no caller can change it for
		// later lookups; the parameters argument is not consulted.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Measures the degree to which features are concentrated or dispersed around the geometric mean center. ex)How dispersed, compact, or integrated are features?");
	}

	@Override
	protected String getVersion() {
		return "1.0.0";
	}

	@Override
	protected boolean supportsProgress() {
		return true;
	}
}

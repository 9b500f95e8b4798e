/*
 * Describes the SA_ClassifyFeatures process to the GeoTools framework. It names the process in the
 * kopss namespace, creates SA_ClassifyFeaturesProcess instances and declares five inputs plus a
 * result of type ClassifyProcessPPIO.ClassifyProcessResult. The input features and the field name
 * are required, while the method, class count and deviation interval are optional, with sample
 * values NaturalBreaks, 5 and 1.0. Result info holds one entry and does not depend on the
 * parameters passed in.
 */
package com.brinorex.process.statistics;

import com.brinorex.gxt.enumeration.ClassifyMethod;
import com.brinorex.process.ppio.ClassifyProcessPPIO;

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

public class SA_ClassifyFeaturesFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "SA_ClassifyFeatures";

	public SA_ClassifyFeaturesFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// Returns a new process for each request rather than sharing one instance.
		return new SA_ClassifyFeaturesProcess(this);
	}

	/**
	 * The four-argument constructor makes this input required, with exactly one value; so is
	 * fieldName below.
	 */
	protected static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter("inputFeatures",
			SimpleFeatureCollection.class, Text.text("Input features"), Text.text("inputFeatures"));

	protected static final Parameter<String> fieldName = new Parameter("fieldName", String.class,
			Text.text("Numeric field"),
			Text.text("The numeric field containing attribute values used to calculate frequency."));

	/**
	 * Optional, with at most one value; NaturalBreaks is passed as the sample value and matches
	 * the default named in the description.
	 */
	protected static final Parameter<ClassifyMethod> methodName = new Parameter("methodName", ClassifyMethod.class,
			Text.text("Classification method"),
			Text.text("Classification method: NaturalBreaks(default), Quantile, EqualInterval, StandardDeviation"),
			false, 0, 1, ClassifyMethod.NaturalBreaks, null);

	/**
	 * The sample value 5 is autoboxed to Integer, matching the declared parameter type.
	 */
	protected static final Parameter<Integer> numClasses = new Parameter("numClasses", Integer.class,
			Text.text("Number of classes"), Text.text("the number of classes"), false, 0, 1, 5, null);

	/**
	 * The 0.25 to 1.0 range and the StandardDeviation-only use appear only in the description
	 * text; this factory does not check the value.
	 */
	protected static final Parameter<Double> deviationInterval = new Parameter("deviationInterval", Double.class,
			Text.text("Deviation interval(StandardDeviation only)"), Text.text(
					"The interval is expressed as a percentage of 1 standard deviation. The value range that may be entered is 0.25 to 1.0(default)"),
			false, 0, 1, 1.0, null);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// A LinkedHashMap preserves this insertion order, so clients listing the inputs see the
		// features first and the deviation interval last.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(inputFeatures.key, inputFeatures);
		parameterInfo.put(fieldName.key, fieldName);
		parameterInfo.put(methodName.key, methodName);
		parameterInfo.put(numClasses.key, numClasses);
		parameterInfo.put(deviationInterval.key, deviationInterval);

		return parameterInfo;
	}

	/**
	 * Declared before the static block below, because static initializers run top to bottom and
	 * the block reads RESULT.key.
	 */
	protected static final Parameter<ClassifyProcessPPIO.ClassifyProcessResult> RESULT = new Parameter("result",
			ClassifyProcessPPIO.ClassifyProcessResult.class, Text.text("Result"), Text.text("Result"));

	final static Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// Hands out a read-only view so callers cannot modify the shared static map; the
		// parameters argument is unused.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"Classify objects apply one of several methods to statistically subdivide a set of numeric values into classes.");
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

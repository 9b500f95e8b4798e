/*
 * Shared base for vector process factories whose first input is inputFeatures and whose only
 * output is a feature collection under the key "result". getParameterInfo puts inputFeatures first
 * and then calls the subclass hook, so every such process lists the collection before its own
 * options. The result description, the version and progress support are common to all subclasses.
 */
package com.brinorex.process.vector;

import static com.brinorex.process.ProcessConstant.VERSION;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.feature.type.Name;

/**
 * Base of the vector process factories that take one inputFeatures collection and give one
 * feature collection as RESULT. Subclasses add their own parameters in addParameters.
 */
public abstract class VA_AbstractFactory extends SingleProcessFactory {

	protected VA_AbstractFactory(Name processName) {
		super(processName);
	}

	/** (Required) the input features */
	public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
			"inputFeatures", SimpleFeatureCollection.class, Text.text("Input features"),
			Text.text("Input SimpleFeatureCollection"));

	/** the result features */
	public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>("result",
			SimpleFeatureCollection.class, Text.text("Result"), Text.text("Result SimpleFeatureCollection"));

	/**
	 * One static map shared by every subclass and filled once with RESULT. getResultInfo returns
	 * it read-only, so no subclass or caller can change what the others see.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	/** puts the parameters that follow inputFeatures */
	protected abstract void addParameters(Map<String, Parameter<?>> parameters);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// LinkedHashMap keeps insertion order, so inputFeatures stays first and the subclass
		// entries follow in the order addParameters puts them. A subclass that puts the
		// inputFeatures key again replaces the value but keeps the first position.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(inputFeatures.key, inputFeatures);
		addParameters(parameterInfo);
		return parameterInfo;
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	protected String getVersion() {
		// The version comes from ProcessConstant, so all subclasses report the same one.
		return VERSION;
	}

	@Override
	protected boolean supportsProgress() {
		return true;
	}
}

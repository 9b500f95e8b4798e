/*
 * Describes the dissolve process. It names the process under "kopss", adds the dissolve field, the
 * statistics fields and the multipart flag to the parameter map, and creates VA_DissolveProcess.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.process.vector.VA_AbstractFactory;

import java.util.Map;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_DissolveFactory extends VA_AbstractFactory {

	private static final String PROCESS_NAME = "VA_Dissolve";

	public VA_DissolveFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	/**
	 * Uses the short constructor, so unlike the other two options it passes no required flag,
	 * occurrence limits or default.
	 */
	public static final Parameter<String> dissolveField = new Parameter<String>("dissolveField", String.class,
			Text.text("Dissolve field"), Text.text("dissolveField"));

	/**
	 * A single string whose description asks for Function.PropertyName entries, each using one of
	 * the eight listed functions; the default is null.
	 */
	public static final Parameter<String> statisticsFields = new Parameter<String>("statisticsFields", String.class,
			Text.text("Statistics fields(Function.PropertyName): First, Last, Sum, Mean, Min, Max, Std, Count"),
			Text.text("Statistics Fields: Function.PropertyName(First, Last, Sum, Mean, Min, Max, Std, Count)"), false,
			0, 1, null, null);

	/**
	 * Defaults to Boolean true, matching the "True(default)" in its description text.
	 */
	public static final Parameter<Boolean> useMultiPart = new Parameter<Boolean>("useMultiPart", Boolean.class,
			Text.text("Use MultiPart"), Text.text("useMultiPart: True(default), False"), false, 0, 1, true, null);

	@Override
	protected void addParameters(final Map<String, Parameter<?>> parameters) {

		parameters.put(dissolveField.key, dissolveField);
		parameters.put(statisticsFields.key, statisticsFields);
		parameters.put(useMultiPart.key, useMultiPart);
	}

	/**
	 * Each call returns a new VA_DissolveProcess tied to this factory.
	 */
	protected org.geotools.process.Process create() {
		return new VA_DissolveProcess(this);
	}

	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	protected InternationalString getDescription() {
		return Text.text("Aggregates features based on specified attributes.");
	}

}

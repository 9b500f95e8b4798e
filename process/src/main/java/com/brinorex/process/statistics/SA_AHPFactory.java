/*
 * Registers the AHP process as SA_AHP in the kopss namespace, creates SA_AHPProcess instances and
 * declares one input and one output, both QuestionReportList values, whose keys SA_AHPProcess uses
 * to read its input and store its result.
 */
package com.brinorex.process.statistics;

import com.brinorex.gxt.statistics.QuestionReportList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class SA_AHPFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "SA_AHP";

	public SA_AHPFactory() {
		super(new NameImpl("kopss", PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// Returns a fresh process on each call, since each SA_AHPProcess instance can execute only
		// once.
		return new SA_AHPProcess(this);
	}

	/**
	 * Required through the four-argument constructor, and SA_AHPProcess also throws inside its try
	 * when this input is absent.
	 */
	protected static final Parameter<QuestionReportList> inputMatrix = new Parameter("inputMatrix",
			QuestionReportList.class, Text.text("The input matrix to be processed"),
			Text.text("The input matrix to be processed."));

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		parameterInfo.put(inputMatrix.key, inputMatrix);

		return parameterInfo;
	}

	/**
	 * Must precede the static block below, because static initializers run in textual order and
	 * the block reads RESULT.key.
	 */
	protected static final Parameter<QuestionReportList> RESULT = new Parameter("result", QuestionReportList.class,
			Text.text("Result"), Text.text("Result"), true, 0, 1, null, null);

	final static Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// A read-only view, so callers cannot alter the shared static map; the parameters are
		// ignored.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	public InternationalString getTitle() {
		return Text.text(PROCESS_NAME);
	}

	@Override
	protected InternationalString getDescription() {
		return Text.text(
				"The Analytic Hierarchy Process (AHP) is a structured technique for organizing and analyzing complex decisions.");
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

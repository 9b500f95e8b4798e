/*
 * Describes and creates the CM_CQLToFilter process: it registers the process name under the shared
 * namespace, declares one String input and one Filter output, and supplies title, description and
 * version metadata. The parameter and result keys are the constants CM_CQLToFilterProcess reads
 * and writes, so renaming a key here changes both sides.
 */
package com.brinorex.process.common;

import static com.brinorex.process.ProcessConstant.NAMESPACE;
import static com.brinorex.process.ProcessConstant.VERSION;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.filter.Filter;
import org.opengis.util.InternationalString;

/**
 * CQL(Common Query Language-OGC Catalog specification) to OGC Filter Encoding
 */
public class CM_CQLToFilterFactory extends SingleProcessFactory {
	private static final String PROCESS_NAME = "CM_CQLToFilter";

	public CM_CQLToFilterFactory() {
		super(new NameImpl(NAMESPACE, PROCESS_NAME));
	}

	@Override
	protected org.geotools.process.Process create() {
		// Each call builds a fresh process, which matters because a process instance runs only
		// once.
		return new CM_CQLToFilterProcess(this);
	}

	//
	// Parameter specification
	//

	public final static Parameter<String> inputCQL = new Parameter<String>("inputCQL", String.class, Text.text("inputCQL"),
			Text.text("inputCQL: AREA > 0 AND TYPE = '3'"));

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// LinkedHashMap keeps parameters in declaration order for clients that list them.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

		parameterInfo.put(inputCQL.key, inputCQL);

		return parameterInfo;
	}

	//
	// Result specification
	//

	protected static final Parameter<Filter> RESULT = new Parameter<Filter>("result", Filter.class, Text.text("Result"),
			Text.text("Result"));

	/**
	 * Static and shared by all instances; the result keys do not depend on the input parameters.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(final Map<String, Object> parameters) throws IllegalArgumentException {
		// Wrapped read-only so callers cannot alter the shared static map.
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
		return Text.text("CQL(Common Query Language-OGC Catalog specification) to OGC Filter Encoding");
	}

	@Override
	protected String getVersion() {
		return VERSION;
	}

	@Override
	protected boolean supportsProgress() {
		// The process reports 10, 25 and 90 percent stages through its listener.
		return true;
	}
}

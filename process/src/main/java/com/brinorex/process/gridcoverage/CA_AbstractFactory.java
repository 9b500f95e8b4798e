/*
 * Base for raster process factories. Subclasses fill the parameter map through addParameters. The
 * base supplies the single coverage result, the shared version, and progress support.
 */
package com.brinorex.process.gridcoverage;

import static com.brinorex.process.ProcessConstant.VERSION;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.feature.type.Name;

/**
 * Base of the raster process factories that give one coverage as RESULT. Subclasses put their
 * parameters, inputCoverage among them, in addParameters.
 */
public abstract class CA_AbstractFactory extends SingleProcessFactory {

	protected CA_AbstractFactory(Name processName) {
		super(processName);
	}

	/** (Required) the input coverage */
	public static final Parameter<GridCoverage2D> inputCoverage = new Parameter<GridCoverage2D>("inputCoverage",
			GridCoverage2D.class, Text.text("Input gridcoverage"), Text.text("Input GridCoverage2D"));

	/** the result coverage */
	public static final Parameter<GridCoverage2D> RESULT = new Parameter<GridCoverage2D>("result",
			GridCoverage2D.class, Text.text("Result"), Text.text("Result GridCoverage2D"));

	/**
	 * Shared by every subclass and filled once by the static block below. It is handed out only
	 * through an unmodifiable view.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

	static {
		resultInfo.put(RESULT.key, RESULT);
	}

	/** puts the process parameters */
	protected abstract void addParameters(Map<String, Parameter<?>> parameters);

	@Override
	protected Map<String, Parameter<?>> getParameterInfo() {
		// The map keeps insertion order, so parameters are listed in the order addParameters puts
		// them. A new map is built on every call.
		Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
		addParameters(parameterInfo);
		return parameterInfo;
	}

	@Override
	protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
		// Callers cannot change the shared map through this view; a put on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(resultInfo);
	}

	@Override
	protected String getVersion() {
		// One version constant for every factory that extends this class.
		return VERSION;
	}

	@Override
	protected boolean supportsProgress() {
		return true;
	}
}

/*
 * Turns CQL/ECQL text into an OGC Filter inside the GeoTools process framework. The static process
 * helper packs the text into an input map, runs a fresh instance with no factory and unpacks the
 * Filter. execute checks the input, reports progress, parses with ECQL and returns a one-entry
 * result map, turning any failure into a null result reported to the listener.
 */
package com.brinorex.process.common;

import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.filter.text.ecql.ECQL;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.filter.Filter;
import org.opengis.util.ProgressListener;

public class CM_CQLToFilterProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(CM_CQLToFilterProcess.class);

	/**
	 * Guards single use: a second execute call on the same instance throws IllegalStateException.
	 */
	private boolean started = false;

	protected CM_CQLToFilterProcess(final ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return factory;
	}

	public static Filter process(String inputCQL, ProgressListener monitor) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(CM_CQLToFilterFactory.inputCQL.key, inputCQL);
		org.geotools.process.Process process = new CM_CQLToFilterProcess(null);

		try {
			Map<String, Object> resultMap = process.execute(m, monitor);
			// A null map means the run was cancelled or failed; the helper passes that on as a
			// null Filter.
			if (resultMap == null) {
				return null;
			}
			return (Filter) resultMap.get(CM_CQLToFilterFactory.RESULT.key);
		} catch (ProcessException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
		}

		return null;
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
		if (started)
			throw new IllegalStateException("Process can only be run once");

		started = true;

		final ProgressListener listener;
		if (monitor == null) {
			// In case we get passed in a null monitor - if you use an already
			// made, you know that you will have the events you wanted
			listener = new NullProgressListener();
		} else {
			listener = monitor;
		}

		try {
			//
			// Grab the variables from the Map
			//
			listener.started();

			listener.setTask(Text.text("Grabbing arguments"));

			listener.progress(10.0f);

			final String inputCQL = (String) ParamUtil.getParam(input, CM_CQLToFilterFactory.inputCQL, null);
			if (inputCQL == null) {
				// Caught by the handler below, so a missing inputCQL reaches the caller as a null
				// result and an exceptionOccurred event, not as an exception.
				throw new NullPointerException("inputCQL parameter required");
			}

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));

			listener.progress(25.0f);

			if (listener.isCanceled()) {
				return null;
			}

			// An empty string yields Filter.INCLUDE, which matches every feature; for example AREA
			// > 0 AND TYPE = '3' parses into a filter combining both comparisons.
			Filter filter = Filter.INCLUDE;
			if (inputCQL != null && inputCQL.length() > 0) {
				filter = ECQL.toFilter(inputCQL);
			}

			//
			// Build result
			//
			listener.setTask(Text.text("Encoding result"));

			listener.progress(90.0f);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put(CM_CQLToFilterFactory.RESULT.key, filter);

			listener.complete();

			return result;
		} catch (Exception eek) {
			listener.exceptionOccurred(eek);

			return null;
		} finally {
			// Runs after completion, cancellation and failure alike, so the listener is disposed
			// on each of those paths.
			listener.dispose();
		}
	}

}

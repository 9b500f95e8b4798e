/*
 * Runs a standard deviational ellipse computation as a GeoTools process. Callers either use the
 * static process helper, which packs its arguments into a map keyed by the SA_SDEFactory parameter
 * keys, or call execute directly with such a map. execute reads the parameters, turns the ellipse
 * size text into a deviation multiplier, runs StandardDistanceEllipseOp and returns its features
 * under the RESULT key. An instance can execute only once, and any failure or cancellation inside
 * execute comes back as null, with failures passed to the progress listener.
 */
package com.brinorex.process.spatialstatistics.distribution;

import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.distribution.StandardDistanceEllipseOp;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class SA_SDEProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(SA_SDEProcess.class);
	/**
	 * Set by the first execute call and never cleared, so a second call on the same instance
	 * throws before any work is done; the static helper avoids this by building a new instance for
	 * every call.
	 */
	private boolean started = false;

	public SA_SDEProcess(ProcessFactory factory) {
		super(factory);
	}

	/**
	 * Obtain the ProcessFactory responsible for this process.
	 *
	 * @return the factory responsible for this process
	 */
	public ProcessFactory getFactory() {
		return factory;
	}

	/**
	 * Convenience method to execute the default process.
	 */
	public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, String ellipseSize,
			String weightField, String caseField, ProgressListener monitor) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(SA_SDEFactory.inputFeatures.key, inputFeatures);
		map.put(SA_SDEFactory.ellipseSize.key, ellipseSize);
		map.put(SA_SDEFactory.weightField.key, weightField);
		map.put(SA_SDEFactory.caseField.key, caseField);
		// The null factory means getFactory returns null for this throwaway instance, which is
		// used for one call and then dropped.
		org.geotools.process.Process process = new SA_SDEProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null on failure or cancellation
			return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(SA_SDEFactory.RESULT.key);
		} catch (ProcessException e) {
			// Only ProcessException is caught here, since failures inside execute's try block
			// already come back as a null map rather than as an exception.
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
	}

	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		if (monitor == null) {
			// A no-op listener stands in for a missing one so that every later monitor call can
			// run without null checks.
			monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					SA_SDEFactory.inputFeatures, null);
			if (inputFeatures == null) {
				// Thrown inside the try, so it is caught below, reported through
				// monitor.exceptionOccurred and turned into a null result instead of reaching the
				// caller.
				throw new NullPointerException("inputFeatures parameter required");
			}

			String ellipseSize = (String) ParamUtil.getParam(input, SA_SDEFactory.ellipseSize,
					"1_STANDARD_DEVIATION");

			String weightField = (String) ParamUtil.getParam(input, SA_SDEFactory.weightField, null);
			String caseField = (String) ParamUtil.getParam(input, SA_SDEFactory.caseField, null);

			monitor.setTask(Text.text("Processing Statistics"));
			monitor.progress(25.0f);
			if (monitor.isCanceled()) {
				// On cancel, complete is never called, but the finally block still disposes the
				// monitor.
				return null; // user has canceled this operation
			}

			SimpleFeatureCollection resultFc = null;
			double stdDeviation = 1;
			// The size text is matched by the digit it contains, with 2 tested before 3:
			// "2_STANDARD_DEVIATION" gives 2, "3_STANDARD_DEVIATION" gives 3, and
			// "1_STANDARD_DEVIATION" or any text with neither digit keeps 1.
			if (ellipseSize.contains("2"))
				stdDeviation = 2;
			else if (ellipseSize.contains("3"))
				stdDeviation = 3;

			StandardDistanceEllipseOp process = new StandardDistanceEllipseOp();
			process.setStdDeviation(stdDeviation);
			process.setOutputTypeName("StandardDistanceEllipse");

			resultFc = process.execute(inputFeatures, weightField, caseField).getFeatures();

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			// Return the result
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(SA_SDEFactory.RESULT.key, resultFc);

			monitor.complete();

			return resultMap;
		} catch (Exception eek) {
			// Any exception from reading parameters or running the ellipse operation lands here,
			// so callers get null and must look to the listener for the cause.
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			// Runs on success, cancel and failure alike, so the listener is disposed once for
			// every execute call that gets past the single-use check.
			monitor.dispose();
		}
	}
}

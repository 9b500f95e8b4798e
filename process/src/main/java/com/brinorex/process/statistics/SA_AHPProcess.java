/*
 * Runs the analytic hierarchy process over a QuestionReportList. The static helper wraps the list
 * in a map under SA_AHPFactory's inputMatrix key and calls execute on a fresh instance, and
 * execute hands the list to AHPOp and returns the list AHPOp produces under the RESULT key.
 * Progress is reported at 10, 25 and 90 percent. An instance runs only once, and failure or
 * cancellation yields null.
 */
package com.brinorex.process.statistics;

import com.brinorex.gxt.statistics.AHPOp;
import com.brinorex.gxt.statistics.QuestionReportList;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class SA_AHPProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(SA_AHPProcess.class);
	/**
	 * Set by the first execute and never reset, so a reused instance throws IllegalStateException
	 * before the try block and before the listener is touched.
	 */
	private boolean started = false;

	public SA_AHPProcess(ProcessFactory factory) {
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
	public static QuestionReportList process(QuestionReportList inputMatrix, ProgressListener monitor) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(SA_AHPFactory.inputMatrix.key, inputMatrix);

		// A new instance per helper call keeps the single-use flag from tripping here.
		org.geotools.process.Process process = new SA_AHPProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null on failure or cancellation
			return resultMap == null ? null : (QuestionReportList) resultMap.get(SA_AHPFactory.RESULT.key);
		} catch (ProcessException e) {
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
			// A no-op listener means every later monitor call works without null checks.
			monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			QuestionReportList inputMatrix = (QuestionReportList) ParamUtil.getParam(input, SA_AHPFactory.inputMatrix,
					null);

			// Thrown inside the try, so it is caught below and reported to the listener, and the
			// caller receives null rather than the exception.
			if (inputMatrix == null) {
				throw new NullPointerException("inputMatrix parameter required");
			}

			monitor.setTask(Text.text("Processing Statistics"));
			monitor.progress(25.0f);

			// A cancelled run stops before AHPOp runs and returns null without calling complete;
			// the finally block still disposes the monitor.
			if (monitor.isCanceled()) {
				return null; // user has canceled this operation
			}

			AHPOp process = new AHPOp();
			// The list that AHPOp returns, not inputMatrix, is what gets stored as the result.
			QuestionReportList processResult = process.execute(inputMatrix);

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			// Return the result
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(SA_AHPFactory.RESULT.key, processResult);

			monitor.complete();

			return resultMap;
		} catch (Exception eek) {
			// Any exception from parameter reading or AHPOp ends here, so callers must check the
			// listener to learn why the result is null.
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			monitor.dispose();
		}
	}

}

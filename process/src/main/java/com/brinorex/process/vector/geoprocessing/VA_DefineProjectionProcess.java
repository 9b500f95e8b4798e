/*
 * Wraps DefineProjectionOp as a single-use GeoTools process that assigns a given coordinate
 * reference system to a feature collection. execute reads inputFeatures and forcedCRS by the
 * factory keys, requires both, runs the operation and returns its features under RESULT. Failures
 * are reported to the listener and yield null. The static process method builds the input map and
 * a fresh instance for each call.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.DefineProjectionOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.ProgressListener;

public class VA_DefineProjectionProcess extends AbstractProcess {

	protected static final Logger LOGGER = Logging.getLogger(VA_DefineProjectionProcess.class);

	/**
	 * Enforces the one-run rule; the static process method avoids it by creating a new instance
	 * per call.
	 */
	private boolean started = false;

	public VA_DefineProjectionProcess(final ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return this.factory;
	}

	/**
	 * Convenience entry point that runs a new instance. Returns the RESULT entry, or null when execute
	 * fails or throws ProcessException.
	 */
	public static SimpleFeatureCollection process(final SimpleFeatureCollection inputFeatures,
			final CoordinateReferenceSystem forcedCRS, final ProgressListener monitor) {

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(VA_DefineProjectionFactory.inputFeatures.key, inputFeatures);
		map.put(VA_DefineProjectionFactory.forcedCRS.key, forcedCRS);

		final org.geotools.process.Process process = new VA_DefineProjectionProcess(null);

		try {

			// execute returns null on failure, cancellation or a missing input, so the null check
			// must come before RESULT is read.
			final Map<String, Object> resultMap = process.execute(map, monitor);
			final SimpleFeatureCollection result = resultMap == null ? null : (SimpleFeatureCollection) resultMap
					.get(VA_DefineProjectionFactory.RESULT.key);

			return result;

		} catch (final ProcessException e) {

			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}

	}

	@Override
	public Map<String, Object> execute(final Map<String, Object> input, final ProgressListener monitor)
			throws ProcessException {

		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		ProgressListener listener = monitor;

		if (listener == null) {
			listener = new NullProgressListener();
		}

		try {

			listener.started();

			listener.setTask(Text.text("Grabbing arguments"));
			listener.progress(10);

			final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_DefineProjectionFactory.inputFeatures, null);

			final CoordinateReferenceSystem forcedCRS = (CoordinateReferenceSystem) ParamUtil
					.getParam(input, VA_DefineProjectionFactory.forcedCRS, null);

			// Both inputs are required. The outer catch catches this exception and turns it into a
			// listener report and a null return.
			if (inputFeatures == null || forcedCRS == null) {
				throw new NullPointerException("inputFeatures, forcedCRS parameter required");
			}

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			listener.progress(25);

			// Cancellation is checked only once, after the arguments are read, and the method
			// returns null without calling complete.
			if (listener.isCanceled())
				return null; // user has canceled this operation

			SimpleFeatureCollection resultFc = null;

			try {

				final DefineProjectionOp process = new DefineProjectionOp();

				final SimpleFeatureSource sfc = process.execute(inputFeatures, forcedCRS);

				// Unlike the buffer process, a null source becomes an empty
				// DefaultFeatureCollection, so a successful run never stores null under RESULT.
				resultFc = (sfc == null ? new DefaultFeatureCollection() : sfc.getFeatures());

			} catch (final Exception ee) {
				// Failures are reported, and execute returns null.
				listener.exceptionOccurred(ee);
				return null;
			}

			listener.setTask(Text.text("Encoding result"));
			listener.progress(90);

			final Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_DefineProjectionFactory.RESULT.key, resultFc);

			listener.complete(); // same as 100.0

			return resultMap;

		} catch (final Exception eek) {
			listener.exceptionOccurred(eek);
			return null;
		} finally {
			// Runs on every path after the started flag is set, including the cancellation and
			// failure returns.
			listener.dispose();
		}

	}

}

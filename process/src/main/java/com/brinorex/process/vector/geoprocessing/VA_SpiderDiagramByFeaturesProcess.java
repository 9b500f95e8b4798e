/*
 * Runs SpiderDiagramByFeaturesOp as a GeoTools process over an origin and a destination feature
 * collection, without key attributes. The static process method builds an input map keyed by the
 * VA_SpiderDiagramByFeaturesFactory descriptors, executes a new instance and returns the RESULT
 * entry. execute reads those keys, applies fallbacks, configures the operation and reports
 * progress at 10, 25 and 90 percent before completing. An instance refuses a second execute call.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.proximity.SpiderDiagramByFeaturesOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class VA_SpiderDiagramByFeaturesProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging
			.getLogger(VA_SpiderDiagramByFeaturesProcess.class);

	/**
	 * Set on the first execute and never reset, so reusing an instance throws
	 * IllegalStateException.
	 */
	private boolean started = false;

	public VA_SpiderDiagramByFeaturesProcess(ProcessFactory factory) {
		super(factory);
	}

	public org.geotools.process.ProcessFactory getFactory() {
		return factory;
	}

	/**
	 * Returns null when execute returns null. That happens on cancellation, on a missing
	 * collection or on any exception from the operation. A ProcessException is logged at FINER and
	 * also yields null.
	 */
	public static SimpleFeatureCollection process(SimpleFeatureCollection originFeatures,
			SimpleFeatureCollection destFeatures, Boolean centroid, Boolean preserverAttributes,Double maximumDistance,
			ProgressListener monitor) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(VA_SpiderDiagramByFeaturesFactory.originFeatures.key, originFeatures);
		map.put(VA_SpiderDiagramByFeaturesFactory.destFeatures.key, destFeatures);
		map.put(VA_SpiderDiagramByFeaturesFactory.centroid.key, centroid);
		map.put(VA_SpiderDiagramByFeaturesFactory.preserverAttributes.key, preserverAttributes);
		map.put(VA_SpiderDiagramByFeaturesFactory.maximumDistance.key, maximumDistance);

		org.geotools.process.Process process = new VA_SpiderDiagramByFeaturesProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null when canceled or failed
			if (resultMap == null) {
				return null;
			}
			return (SimpleFeatureCollection) resultMap.get(VA_SpiderDiagramByFeaturesFactory.RESULT.key);
		} catch (ProcessException e) {
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
			throws ProcessException {
		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		// Using a NullProgressListener lets the rest of the method and the finally block call the
		// monitor without null checks.
		if (monitor == null) {
			monitor = new NullProgressListener();
		}

		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			monitor.progress(25.0f);
			// This is the only cancellation check. It runs before the parameters are looked up,
			// and the monitor is never handed to the operation.
			if (monitor.isCanceled()) {
				return null;
			}

			SimpleFeatureCollection originFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_SpiderDiagramByFeaturesFactory.originFeatures, null);
			SimpleFeatureCollection destFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_SpiderDiagramByFeaturesFactory.destFeatures, null);
			Boolean centroid = (Boolean) ParamUtil.getParam(input, VA_SpiderDiagramByFeaturesFactory.centroid,
					Boolean.TRUE);
			Boolean preserverAttributes = (Boolean) ParamUtil.getParam(input, VA_SpiderDiagramByFeaturesFactory.preserverAttributes,
					Boolean.TRUE);
			Double maximumDistance = (Double) ParamUtil.getParam(input, VA_SpiderDiagramByFeaturesFactory.maximumDistance,
					Double.MAX_VALUE);

			// Only the two collections are required, while the flags and the distance fall back to
			// TRUE, TRUE and Double.MAX_VALUE. The NullPointerException is caught by the outer
			// catch, reported to the monitor and turned into a null result.
			if (originFeatures == null || destFeatures == null) {
				throw new NullPointerException(
						"originFeatures, destFeatures parameters required");
			}

			SimpleFeatureCollection resultFc = null;
			try {
				SimpleFeatureSource sfc = null;
				
				SpiderDiagramByFeaturesOp process = new SpiderDiagramByFeaturesOp();
				process.setMaximumDistance(maximumDistance);
				process.setPreserverAttributes(preserverAttributes);
				process.setUseCentroid(centroid);
				sfc = process.execute(originFeatures, destFeatures);
				
				// A null source from the operation maps RESULT to null instead of failing, so
				// callers can get a null collection even from a completed run.
				resultFc = sfc == null ? null : sfc.getFeatures();
			} catch (Exception ee) {
				monitor.exceptionOccurred(ee);
				return null;
			}

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_SpiderDiagramByFeaturesFactory.RESULT.key, resultFc);

			monitor.complete();

			return resultMap;
		} catch (Exception eek) {
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			// dispose runs on every exit path, including the early return on cancellation and both
			// exception branches.
			monitor.dispose();
		}
	}
}

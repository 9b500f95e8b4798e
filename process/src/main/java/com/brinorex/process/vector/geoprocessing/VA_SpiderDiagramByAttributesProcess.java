/*
 * Wraps SpiderDiagramByAttributesOp as a GeoTools process that links origin and destination
 * features through a key attribute on each side. The static process method fills a map keyed by
 * the VA_SpiderDiagramByAttributesFactory descriptors, runs a fresh instance and unpacks the
 * RESULT entry. execute reads the same keys back, configures the operation, runs it and reports
 * progress through the listener. Each instance can execute only once, so each run needs a new one.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.proximity.SpiderDiagramByAttributesOp;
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

public class VA_SpiderDiagramByAttributesProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging
			.getLogger(VA_SpiderDiagramByAttributesProcess.class);

	/**
	 * Set by the first execute call and never reset, so a second call on the same instance throws
	 * IllegalStateException before any work starts.
	 */
	private boolean started = false;

	public VA_SpiderDiagramByAttributesProcess(ProcessFactory factory) {
		super(factory);
	}

	public org.geotools.process.ProcessFactory getFactory() {
		return factory;
	}

	/**
	 * Entry point that needs no factory. Cancellation, a missing required argument and any
	 * exception from the operation all come back as null rather than as an exception, because
	 * execute reports them to the monitor and returns null.
	 */
	public static SimpleFeatureCollection process(SimpleFeatureCollection originFeatures,
			String originKey, SimpleFeatureCollection destFeatures, String destKey,
			Boolean centroid, Boolean preserverAttributes, Double maximumDistance,
			ProgressListener monitor) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(VA_SpiderDiagramByAttributesFactory.originFeatures.key, originFeatures);
		map.put(VA_SpiderDiagramByAttributesFactory.originKey.key, originKey);
		map.put(VA_SpiderDiagramByAttributesFactory.destFeatures.key, destFeatures);
		map.put(VA_SpiderDiagramByAttributesFactory.destKey.key, destKey);
		map.put(VA_SpiderDiagramByAttributesFactory.centroid.key, centroid);
		map.put(VA_SpiderDiagramByAttributesFactory.preserverAttributes.key, preserverAttributes);
		map.put(VA_SpiderDiagramByAttributesFactory.maximumDistance.key, maximumDistance);

		// A new instance per call means the single-run guard in execute is never hit here. The
		// factory is passed as null.
		org.geotools.process.Process process = new VA_SpiderDiagramByAttributesProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null when canceled or failed
			if (resultMap == null) {
				return null;
			}
			return (SimpleFeatureCollection) resultMap.get(VA_SpiderDiagramByAttributesFactory.RESULT.key);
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

		// A null monitor is replaced so that every later monitor call, including the one in
		// finally, can be made without null checks.
		if (monitor == null) {
			monitor = new NullProgressListener();
		}

		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			monitor.progress(25.0f);
			// This is the only cancellation check, and it comes before the arguments are read. The
			// monitor is not passed to the operation, so cancelling after this point does not end
			// this method early.
			if (monitor.isCanceled()) {
				return null;
			}

			SimpleFeatureCollection originFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_SpiderDiagramByAttributesFactory.originFeatures, null);
			String originKey = (String) ParamUtil.getParam(input, VA_SpiderDiagramByAttributesFactory.originKey,
					null);
			SimpleFeatureCollection destFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_SpiderDiagramByAttributesFactory.destFeatures, null);
			String destKey = (String) ParamUtil.getParam(input, VA_SpiderDiagramByAttributesFactory.destKey,
					null);
			// The third argument of each getParam call is the fallback given to ParamUtil: TRUE
			// for both flags and Double.MAX_VALUE for maximumDistance.
			Boolean centroid = (Boolean) ParamUtil.getParam(input, VA_SpiderDiagramByAttributesFactory.centroid,
					Boolean.TRUE);
			Boolean preserverAttributes = (Boolean) ParamUtil.getParam(input, VA_SpiderDiagramByAttributesFactory.preserverAttributes,
					Boolean.TRUE);
			Double maximumDistance = (Double) ParamUtil.getParam(input, VA_SpiderDiagramByAttributesFactory.maximumDistance,
					Double.MAX_VALUE);

			// These four inputs have no fallback. The NullPointerException thrown here is caught
			// by the outer catch, sent to monitor.exceptionOccurred and turned into a null return,
			// so a missing key never reaches the caller as an exception.
			if (originFeatures == null || originKey == null || destFeatures == null
					|| destKey == null) {
				throw new NullPointerException(
						"originFeatures, originKey, destFeatures, destKey parameters required");
			}

			SimpleFeatureCollection resultFc = null;
			try {
				SimpleFeatureSource sfc = null;
				
				SpiderDiagramByAttributesOp process = new SpiderDiagramByAttributesOp();
				process.setMaximumDistance(maximumDistance);
				process.setPreserverAttributes(preserverAttributes);
				process.setUseCentroid(centroid);
				sfc = process.execute(originFeatures, originKey, destFeatures, destKey);
				
				// If the operation returns a null source, RESULT is mapped to null, which the
				// static process method then returns as null.
				resultFc = sfc == null ? null : sfc.getFeatures();
			} catch (Exception ee) {
				monitor.exceptionOccurred(ee);
				return null;
			}

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_SpiderDiagramByAttributesFactory.RESULT.key, resultFc);

			monitor.complete();

			return resultMap;
		} catch (Exception eek) {
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			monitor.dispose();
		}
	}
}

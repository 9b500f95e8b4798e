/*
 * Exposes ThiessenPolygonOp as a GeoTools process that builds Thiessen polygons from one input
 * feature collection, with an optional clip geometry and an attribute mode. The static process
 * method fills an input map keyed by the VA_ThiessenPolygonFactory descriptors, runs a new
 * single-use instance and pulls out the RESULT collection, returning null whenever execute does.
 * execute reads and checks the arguments, configures the operation and reports progress through
 * the listener.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.ThiessenAttributeMode;
import com.brinorex.geoprocessing.proximity.ThiessenPolygonOp;
import com.brinorex.process.ParamUtil;
import org.locationtech.jts.geom.Geometry;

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

public class VA_ThiessenPolygonProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging
			.getLogger(VA_ThiessenPolygonProcess.class);

	private boolean started = false;

	public VA_ThiessenPolygonProcess(ProcessFactory factory) {
		super(factory);
	}

	public org.geotools.process.ProcessFactory getFactory() {
		return factory;
	}

	public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures,
			ThiessenAttributeMode attributes, Geometry clipArea, ProgressListener monitor) {

		Map<String, Object> map = new HashMap<String, Object>();
		// inputFeatures and RESULT are reached through VA_ThiessenPolygonFactory but inherited
		// from its superclass, since that factory itself declares only attributes and clipArea.
		map.put(VA_ThiessenPolygonFactory.inputFeatures.key, inputFeatures);
		map.put(VA_ThiessenPolygonFactory.attributes.key, attributes);
		map.put(VA_ThiessenPolygonFactory.clipArea.key, clipArea);

		org.geotools.process.Process process = new VA_ThiessenPolygonProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null when canceled or failed
			if (resultMap == null) {
				return null;
			}
			return (SimpleFeatureCollection) resultMap.get(VA_ThiessenPolygonFactory.RESULT.key);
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

		if (monitor == null) {
			monitor = new NullProgressListener();
		}

		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);
			
			// Here the arguments are read and inputFeatures is checked before the cancellation
			// test. The NullPointerException is caught by the outer catch, reported to the
			// monitor, and the method returns null.
			SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_ThiessenPolygonFactory.inputFeatures, null);
			if(inputFeatures == null) throw new NullPointerException("inputFeatures parameter required");
			
			Geometry clipArea = (Geometry) ParamUtil.getParam(input,
					VA_ThiessenPolygonFactory.clipArea, null);

			// ONLY_FID is passed as the fallback when no attribute mode is supplied.
			ThiessenAttributeMode attributes = (ThiessenAttributeMode) ParamUtil.getParam(input,
					VA_ThiessenPolygonFactory.attributes, ThiessenAttributeMode.ONLY_FID);

			monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			monitor.progress(25.0f);
			// Checked once, after the arguments are read and before the operation starts. The
			// operation itself never sees the monitor.
			if (monitor.isCanceled()) {
				return null;
			}

			SimpleFeatureCollection resultFc = null;
			try {
				ThiessenPolygonOp process = new ThiessenPolygonOp();
				process.setClipArea(clipArea);
				process.setAttributeMode(attributes);
				SimpleFeatureSource sfc = process.execute(inputFeatures);
				// A null source from the operation leaves RESULT mapped to null in an otherwise
				// normal, completed result.
				resultFc = sfc == null ? null : sfc.getFeatures();
			} catch (Exception ee) {
				monitor.exceptionOccurred(ee);
				return null;
			}

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_ThiessenPolygonFactory.RESULT.key, resultFc);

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

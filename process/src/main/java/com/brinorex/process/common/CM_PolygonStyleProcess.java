/*
 * Builds a Style for a feature collection by passing its inputs to GraduatedColorStyleBuilder,
 * wrapped in the GeoTools process life cycle. The static process helper packs the arguments into
 * an input map, runs a fresh instance with no factory and unpacks the Style. execute reads each
 * input with a fallback, checks that features and a field name are present, reports progress at
 * 10, 25 and 90 percent and returns a one-entry map. Any failure inside it becomes a null result
 * reported to the listener.
 */
package com.brinorex.process.common;

import com.brinorex.gxt.style.GraduatedColorStyleBuilder;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.styling.Style;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CM_PolygonStyleProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(CM_PolygonStyleProcess.class);

	/**
	 * Set on the first execute call; a second call on the same instance throws
	 * IllegalStateException.
	 */
	private boolean started = false;

	protected CM_PolygonStyleProcess(final ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return factory;
	}

	public static Style process(SimpleFeatureCollection inputFeatures, String fieldName, String methodName, int numClasses, String colorPalette,
			ProgressListener monitor) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(CM_PolygonStyleFactory.inputFeatures.key, inputFeatures);
		m.put(CM_PolygonStyleFactory.fieldName.key, fieldName);
		m.put(CM_PolygonStyleFactory.methodName.key, methodName);
		// The int is autoboxed to Integer, matching the Integer type execute casts to.
		m.put(CM_PolygonStyleFactory.numClasses.key, numClasses);
		m.put(CM_PolygonStyleFactory.colorPalette.key, colorPalette);
		org.geotools.process.Process process = new CM_PolygonStyleProcess(null);

		try {
			Map<String, Object> resultMap = process.execute(m, monitor);
			// Null signals cancellation or a failure inside execute; the helper returns it as a
			// null Style.
			if (resultMap == null) {
				return null;
			}
			return (Style) resultMap.get(CM_PolygonStyleFactory.RESULT.key);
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

			final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input, CM_PolygonStyleFactory.inputFeatures, null);
			
			final String fieldName = (String) ParamUtil.getParam(input, CM_PolygonStyleFactory.fieldName, null);
			// These fallbacks match the sample values declared in CM_PolygonStyleFactory; keep
			// them in step.
			final String methodName = (String) ParamUtil.getParam(input, CM_PolygonStyleFactory.methodName, "EqualInterval");
			final Integer numClasses = (Integer) ParamUtil.getParam(input, CM_PolygonStyleFactory.numClasses, 5);
			final String colorPalette = (String) ParamUtil.getParam(input, CM_PolygonStyleFactory.colorPalette, "YlOrRd");

			// An empty field name counts as missing; the exception is caught below and reaches the
			// caller only as a null result and an exceptionOccurred event.
			if (inputFeatures == null || fieldName == null || fieldName.length() == 0) {
				throw new NullPointerException("inputFeatures and fieldName parameter required");
			}

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));

			listener.progress(25.0f);

			// Returning here still runs the finally block, so the listener is disposed without a
			// complete event.
			if (listener.isCanceled()) {
				return null;
			}

			GraduatedColorStyleBuilder gcsBuilder = new GraduatedColorStyleBuilder();
			Style style = gcsBuilder.createStyle(inputFeatures, fieldName, methodName, numClasses, colorPalette);

			//
			// Build result
			//
			listener.setTask(Text.text("Encoding result"));

			listener.progress(90.0f);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put(CM_PolygonStyleFactory.RESULT.key, style);

			listener.complete();

			return result;
		} catch (Exception eek) {
			listener.exceptionOccurred(eek);

			return null;
		} finally {
			listener.dispose();
		}
	}

}

/*
 * Wraps DelaunayTriangulationOp as a single-use GeoTools process. execute requires only
 * inputFeatures and reads the optional clip area and proximal tolerance. It sets both on the
 * operation before running it and returns the features under RESULT. Progress goes to the listener
 * at 10, 25 and 90 before completion, and any failure after the started flag is set ends as an
 * exceptionOccurred report and a null result. The static process method builds the input map and a
 * new instance for each call.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.proximity.DelaunayTriangulationOp;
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

public class VA_DelaunayTriangulationProcess extends AbstractProcess {

	protected static final Logger LOGGER = Logging.getLogger(VA_DelaunayTriangulationProcess.class);

	/**
	 * True after the first execute. A second call throws IllegalStateException, which is outside
	 * the try and so reaches the caller.
	 */
	private boolean started = false;

	public VA_DelaunayTriangulationProcess(final ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return this.factory;
	}

	/**
	 * Convenience entry point that runs a new instance. Returns the RESULT entry, or null when execute
	 * fails or throws ProcessException.
	 */
	public static SimpleFeatureCollection process(final SimpleFeatureCollection inputFeatures, final Geometry clipArea,
			final Double proximalTolerance, final ProgressListener monitor) {

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(VA_DelaunayTriangulationFactory.inputFeatures.key, inputFeatures);
		map.put(VA_DelaunayTriangulationFactory.clipArea.key, clipArea);
		map.put(VA_DelaunayTriangulationFactory.proximalTolerance.key, proximalTolerance);

		final org.geotools.process.Process process = new VA_DelaunayTriangulationProcess(null);

		try {

			final Map<String, Object> resultMap = process.execute(map, monitor);
			final SimpleFeatureCollection result = resultMap == null ? null : (SimpleFeatureCollection) resultMap
					.get(VA_DelaunayTriangulationFactory.RESULT.key);

			return result;

		} catch (final ProcessException e) {

			// Only ProcessException is caught here, because execute's own catches already turn
			// other failures into a null map.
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

			final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil
					.getParam(input, VA_DelaunayTriangulationFactory.inputFeatures, null);

			// Checked before the optional values are read. The outer catch catches this exception,
			// so the caller sees a null result instead of an error.
			if (inputFeatures == null) {
				throw new NullPointerException("inputFeatures parameter required");
			}

			final Geometry clipArea = (Geometry) ParamUtil.getParam(input, VA_DelaunayTriangulationFactory.clipArea,
					null);

			final Double proximalTolerance = (Double) ParamUtil.getParam(input,
					VA_DelaunayTriangulationFactory.proximalTolerance, 0.0);

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			listener.progress(25);

			if (listener.isCanceled())
				return null; // user has canceled this operation

			SimpleFeatureCollection resultFc = null;

			try {

				final DelaunayTriangulationOp process = new DelaunayTriangulationOp();

				// Both setters run before execute so the operation uses these settings. clipArea
				// is null when no clip polygon was given.
				process.setProximalTolerance(proximalTolerance);
				process.setClipArea(clipArea);

				SimpleFeatureSource sfc = null;

				sfc = process.execute(inputFeatures);

				// A null source leaves null under RESULT, as in the buffer process, not an empty
				// collection.
				resultFc = (sfc == null ? null : sfc.getFeatures());

			} catch (final Exception ee) {
				// Failures are reported, and execute returns null.
				listener.exceptionOccurred(ee);
				return null;
			}

			listener.setTask(Text.text("Encoding result"));
			listener.progress(90);

			final Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_DelaunayTriangulationFactory.RESULT.key, resultFc);

			listener.complete(); // same as 100.0

			return resultMap;

		} catch (final Exception eek) {
			listener.exceptionOccurred(eek);
			return null;
		} finally {
			// Disposes the listener on every exit after the started flag is set, including
			// cancellation.
			listener.dispose();
		}

	}

}

/*
 * Wraps BufferOp as a single-use GeoTools process. execute reads the inputs by the factory's
 * parameter keys and turns the cap and join strings into BufferParameters constants. It then
 * buffers with either a numeric distance or a distance field and returns the features under the
 * RESULT key. Progress goes to the listener at 10, 25 and 90 before completion, and failures
 * inside the try become an exceptionOccurred report and a null return. The static process method
 * builds the input map and a fresh instance for each call.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.DissolveType;
import com.brinorex.geoprocessing.proximity.BufferOp;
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
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.opengis.util.ProgressListener;

public class VA_BufferProcess extends AbstractProcess {

	protected static final Logger LOGGER = Logging.getLogger(VA_BufferProcess.class);

	/**
	 * Set on the first execute call. A second call on the same instance throws
	 * IllegalStateException before any listener call, and that exception reaches the caller
	 * because it is outside the try.
	 */
	private boolean started = false;

	public VA_BufferProcess(final ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return this.factory;
	}

	/**
	 * Convenience entry point that runs a new instance. Returns the RESULT entry, or null when execute
	 * fails or throws ProcessException.
	 */
	public static SimpleFeatureCollection process(final SimpleFeatureCollection inputFeatures, final String distance,
			final DissolveType dissolveType, final String endCapStyle, final String joinStyle,
			final int quadrantSegments, final ProgressListener monitor) {

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(VA_BufferFactory.inputFeatures.key, inputFeatures);
		map.put(VA_BufferFactory.distance.key, distance);
		map.put(VA_BufferFactory.dissolveType.key, dissolveType);
		map.put(VA_BufferFactory.endCapStyle.key, endCapStyle);
		map.put(VA_BufferFactory.joinStyle.key, joinStyle);
		map.put(VA_BufferFactory.quadrantSegments.key, quadrantSegments);

		// A new instance with no factory is needed for each call because execute refuses a second
		// run; getFactory on this instance returns null.
		final org.geotools.process.Process process = new VA_BufferProcess(null);

		try {

			final Map<String, Object> resultMap = process.execute(map, monitor);
			final SimpleFeatureCollection result = resultMap == null ? null : (SimpleFeatureCollection) resultMap
					.get(VA_BufferFactory.RESULT.key);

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

		// A null monitor is replaced by a NullProgressListener so the listener calls below need no
		// null checks.
		ProgressListener listener = monitor;

		if (listener == null) {
			listener = new NullProgressListener();
		}

		try {

			listener.started();

			listener.setTask(Text.text("Grabbing arguments"));
			listener.progress(10);

			final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil
					.getParam(input, VA_BufferFactory.inputFeatures, null);

			final String bufferDistance = (String) ParamUtil.getParam(input, VA_BufferFactory.distance, null);

			// The outer catch catches this NullPointerException, so a missing parameter reaches
			// the caller as a null result plus an exceptionOccurred report, not as a thrown error.
			if (inputFeatures == null || bufferDistance == null) {
				throw new NullPointerException("inputFeatures, bufferDistance parameters required");
			}

			final DissolveType dissolveType = (DissolveType) ParamUtil.getParam(input, VA_BufferFactory.dissolveType,
					DissolveType.None);

			String endCapStyle = (String) ParamUtil.getParam(input, VA_BufferFactory.endCapStyle, "1");
			String joinStyle = (String) ParamUtil.getParam(input, VA_BufferFactory.joinStyle, "1");
			final Integer quadrantSegments = (Integer) ParamUtil.getParam(input, VA_BufferFactory.quadrantSegments,
					24);

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			listener.progress(25);

			// Cancellation is checked only here, after the arguments are read. It returns null
			// without calling complete, but the finally block still disposes the listener.
			if (listener.isCanceled())
				return null; // user has canceled this operation

			SimpleFeatureCollection resultFc = null;

			try {

				endCapStyle = endCapStyle.toUpperCase();
				joinStyle = joinStyle.toUpperCase();

				// 1 = round, 2 = flat, 3 = square
				int endcap = BufferParameters.CAP_ROUND;
				// Matching is by substring on the upper-cased text, and flat is checked before
				// square; anything else stays round. For example, "cap_square" becomes
				// "CAP_SQUARE", which has neither "FLAT" nor "2" but contains "SQUARE" and gives
				// CAP_SQUARE. Meanwhile "12" contains "2" and gives CAP_FLAT.
				if (endCapStyle.contains("FLAT") || endCapStyle.contains("2")) {
					endcap = BufferParameters.CAP_FLAT;
				} else if (endCapStyle.contains("SQUARE") || endCapStyle.contains("3")) {
					endcap = BufferParameters.CAP_SQUARE;
				}

				// 1 = round, 2 = mitre, 3 = bevel
				int join = BufferParameters.JOIN_ROUND;
				// Uses the same scheme as the cap. "MIT" matches "MITRE" or "JOIN_MITRE", "2" also
				// selects mitre, and bevel is tried only when mitre did not match.
				if (joinStyle.contains("MIT") || joinStyle.contains("2")) {
					join = BufferParameters.JOIN_MITRE;
				} else if (joinStyle.contains("BEVEL") || joinStyle.contains("3")) {
					join = BufferParameters.JOIN_BEVEL;
				}

				final BufferOp process = new BufferOp();
				process.setQuadrantSegments(quadrantSegments);
				process.setEndCapStyle(endcap);
				process.setJoinStyle(join);
				process.setDissolve(dissolveType == DissolveType.All);

				SimpleFeatureSource sfc = null;

				// Double.valueOf decides which BufferOp overload runs. "150" or "1.5e2" parse to
				// 150.0 and buffer by that amount. A text such as "WIDTH" throws
				// NumberFormatException and is passed on unchanged as a field name.
				try {
					final double dist = Double.valueOf(bufferDistance);
					sfc = process.execute(inputFeatures, dist);
				} catch (final NumberFormatException nfe) {
					sfc = process.execute(inputFeatures, bufferDistance);
				}

				// If BufferOp returns no source, RESULT holds null rather than an empty
				// collection.
				resultFc = (sfc == null ? null : sfc.getFeatures());

			} catch (final Exception ee) {
				// Failures inside the operation are reported, and execute returns null.
				listener.exceptionOccurred(ee);
				return null;
			}

			listener.setTask(Text.text("Encoding result"));
			listener.progress(90);

			final Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_BufferFactory.RESULT.key, resultFc);

			listener.complete(); // same as 100.0

			return resultMap;

		} catch (final Exception eek) {
			listener.exceptionOccurred(eek);
			return null;
		} finally {
			listener.dispose();
		}

	}

}

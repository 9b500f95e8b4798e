/*
 * Dissolves features on a field, with optional statistics fields, through DissolveOp and returns
 * the result under VA_DissolveFactory's RESULT key. Callers either run a factory-made instance
 * through execute or use the static process method. That method builds the input map, runs a new
 * instance with no factory and unwraps the result. execute checks the required inputs, defaults
 * useMultiPart to true, and turns any failure into a listener error and a null return.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.overlay.DissolveOp;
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

/**
 * Single-use process that hands the input features, the dissolve field, the statistics fields and
 * the multipart choice to DissolveOp.
 */
public class VA_DissolveProcess extends AbstractProcess {

	protected static final Logger LOGGER = Logging.getLogger(VA_DissolveProcess.class);

	/**
	 * Checked before the try in execute, so a second run throws IllegalStateException straight to
	 * the caller instead of reporting to the listener.
	 */
	private boolean started = false;

	public VA_DissolveProcess(final ProcessFactory factory) {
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
			final String dissolveField, final String statisticsFields, final Boolean useMultiPart,
			final ProgressListener monitor) {

		final Map<String, Object> map = new HashMap<String, Object>();
		// The keys come from VA_DissolveFactory, so this map matches exactly what execute reads
		// back.
		map.put(VA_DissolveFactory.inputFeatures.key, inputFeatures);
		map.put(VA_DissolveFactory.dissolveField.key, dissolveField);
		map.put(VA_DissolveFactory.statisticsFields.key, statisticsFields);
		map.put(VA_DissolveFactory.useMultiPart.key, useMultiPart);

		// A new instance is needed because each one runs only once. With the null factory,
		// getFactory on this instance returns null.
		final org.geotools.process.Process process = new VA_DissolveProcess(null);

		try {

			final Map<String, Object> resultMap = process.execute(map, monitor);
			// execute reports its own failures and returns null, so a null map here means the run
			// failed or was canceled.
			return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_DissolveFactory.RESULT.key);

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

		// The parameter is final, so a local copy takes the no-op listener when none is given.
		ProgressListener listener = monitor;

		if (listener == null) {
			listener = new NullProgressListener();
		}

		try {

			listener.started();

			listener.setTask(Text.text("Grabbing arguments"));
			listener.progress(10);

			final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					VA_DissolveFactory.inputFeatures, null);

			final String dissolveField = (String) ParamUtil.getParam(input, VA_DissolveFactory.dissolveField, null);

			// statisticsFields may be absent; only the collection and the dissolve field are
			// required.
			if (inputFeatures == null || dissolveField == null) {
				throw new NullPointerException("inputFeatures, dissolveField parameters required");
			}

			final String statisticsFields = (String) ParamUtil.getParam(input, VA_DissolveFactory.statisticsFields,
					null);
			final Boolean useMultiPart = (Boolean) ParamUtil.getParam(input, VA_DissolveFactory.useMultiPart,
					Boolean.TRUE);

			listener.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
			listener.progress(25);

			if (listener.isCanceled())
				return null; // user has canceled this operation

			SimpleFeatureCollection resultFc = null;

			// DissolveOp failures are reported here and return at once, so progress never reaches
			// 90 for them.
			try {

				final DissolveOp process = new DissolveOp();

				final SimpleFeatureSource sfc = process.execute(inputFeatures, dissolveField, statisticsFields,
						useMultiPart);

				// When DissolveOp gives no source, the returned map still exists and holds null
				// under RESULT, rather than the whole result being null.
				resultFc = (sfc == null ? null : sfc.getFeatures());

			} catch (final Exception ee) {
				listener.exceptionOccurred(ee);
				return null;
			}

			listener.setTask(Text.text("Encoding result"));
			listener.progress(90);

			final Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_DissolveFactory.RESULT.key, resultFc);

			// Called only on success; the failure paths report through exceptionOccurred instead.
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

/*
 * Wraps a RasterEuclideanDirectionOp as a GeoTools process. execute reads the source features,
 * maximum distance, cell size and extent from the input map, falls back to the features' bounds
 * for the extent and to a fraction of the extent for a zero cell size, and returns the op's
 * coverage under the factory's result key. The static process helper builds that map and unwraps
 * the result, returning null on failure or cancellation. Progress is reported to the monitor at
 * fixed steps, and each instance allows a single execute call.
 */
package com.brinorex.process.gridcoverage.distance;

import com.brinorex.gridcoverage.distance.RasterEuclideanDirectionOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * EuclideanDirection calculates, for each cell, the direction, in degrees, to
 * the nearest source. Example of usage: What is the direction to the closest
 * town?
 *
 */
public class CA_EuclideanDirectionProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(CA_EuclideanDirectionProcess.class);
	/**
	 * Flipped on the first execute call, so reusing an instance throws IllegalStateException.
	 */
	private boolean started = false;

	protected CA_EuclideanDirectionProcess(ProcessFactory factory) {
		super(factory);
	}

	public ProcessFactory getFactory() {
		return factory;
	}

	/**
	 * Null arguments are resolved by the ParamUtil fallbacks in execute; failure or cancellation
	 * returns null rather than throwing.
	 */
	public static GridCoverage2D process(SimpleFeatureCollection inputFeatures, Double maximumDistance, Double cellSize,
			ReferencedEnvelope extent, ProgressListener monitor) {
		// setup arguments
		Map<String, Object> map = new HashMap<>();
		map.put(CA_EuclideanDirectionFactory.inputFeatures.key, inputFeatures);
		map.put(CA_EuclideanDirectionFactory.maximumDistance.key, maximumDistance);
		map.put(CA_EuclideanDirectionFactory.cellSize.key, cellSize);
		map.put(CA_EuclideanDirectionFactory.extent.key, extent);

		// run the process
		org.geotools.process.Process process = new CA_EuclideanDirectionProcess(null);
		try {
			Map<String, Object> resultMap = process.execute(map, monitor);
			// execute returns null when the process failed or was canceled
			return resultMap == null ? null : (GridCoverage2D) resultMap.get(CA_EuclideanDirectionFactory.RESULT.key);
		} catch (ProcessException e) {
			// Logged only at FINER, so callers see just the null result.
			LOGGER.log(Level.FINER, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		if (monitor == null) {
			// A no-op listener removes the need for null checks on the monitor below.
			monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					CA_EuclideanDirectionFactory.inputFeatures, null);
			if (inputFeatures == null) {
				// Caught by the outer handler, so a missing input gives a null result with the
				// error sent to the monitor.
				throw new NullPointerException("inputFeatures parameter required");
			}

			// The Double.MAX_VALUE fallback leaves the distance uncapped when none is given.
			Double maximumDistance = (Double) ParamUtil.getParam(input, CA_EuclideanDirectionFactory.maximumDistance, Double.MAX_VALUE);
			Double cellSize = (Double) ParamUtil.getParam(input, CA_EuclideanDirectionFactory.cellSize, 0.0);
			ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, CA_EuclideanDirectionFactory.extent, null);

			// PROCESS
			monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
			monitor.progress(25.0f);

			// The only cancellation check, made before the op starts; the finally block still
			// disposes the monitor.
			if (monitor.isCanceled()) {
				return null; // user has canceled this operation
			}

			final ReferencedEnvelope boundingBox;
			ReferencedEnvelope b = inputFeatures.getBounds();
			// An explicit extent overrides the features' bounds and feeds the default cell size.
			boundingBox = (extent != null) ? extent : b;

			// derive a default cell size from the extent when none is given
			if (cellSize == 0) {
				cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250;
				LOGGER.warning("default cell size = " + cellSize);
			}

			// perform the process
			GridCoverage2D resultGc = null;

			// Cell size and extent are set on the op's environment before execute so it works on
			// the resolved grid.
			RasterEuclideanDirectionOp process = new RasterEuclideanDirectionOp();
			process.getRasterEnvironment().setCellSize(cellSize);
			process.getRasterEnvironment().setExtent(boundingBox);
			resultGc = process.execute(inputFeatures, maximumDistance);

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			// collect results
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put(CA_EuclideanDirectionFactory.RESULT.key, resultGc);
			// complete is reached only when the op returns normally.
			monitor.complete();
			return resultMap;
		} catch (Exception eek) {
			// Any exception is reported to the monitor and turned into a null result.
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			// Disposes the monitor on success, cancellation and failure alike.
			monitor.dispose();
		}
	}
}

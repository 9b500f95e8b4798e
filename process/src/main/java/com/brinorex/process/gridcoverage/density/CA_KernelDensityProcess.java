/*
 * Runs a kernel density over point features and returns the coverage under RESULT. execute reads
 * the inputs with defaults and reports progress to the monitor. It sets the extent and cell size
 * on a new RasterKernelDensityOp, then picks the op call by whether a search radius was given.
 * Errors inside the try go to the monitor, not to the caller.
 */
package com.brinorex.process.gridcoverage.density;

import com.brinorex.gridcoverage.density.RasterKernelDensityOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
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
 * Wraps RasterKernelDensityOp as a GeoTools process (see CA_KernelDensityFactory). Each instance
 * can run only once.
 */
public class CA_KernelDensityProcess extends AbstractProcess {
	protected static final Logger LOGGER = Logging.getLogger(CA_KernelDensityProcess.class);

	/**
	 * Set at the start of execute, so a second call throws before any work.
	 */
	private boolean started = false;

	protected CA_KernelDensityProcess(ProcessFactory factory) {
		super(factory);
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
		// This throw is outside the try, so it reaches the caller instead of the monitor.
		if (started) {
			throw new IllegalStateException("Process can only be run once");
		}
		started = true;

		// With no listener given, the progress calls below go to a listener that discards them.
		if (monitor == null) {
			monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask(Text.text("Grabbing arguments"));
			monitor.progress(10.0f);

			// A missing collection throws here. The catch below reports it to the monitor and
			// returns null.
			SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
					CA_KernelDensityFactory.inputFeatures, null);
			if (inputFeatures == null) {
				throw new NullPointerException("inputFeatures parameters required");
			}

			// With no kernelType input, QUADRATIC is used.
			RasterKernelDensityOp.KernelType kernelType = (RasterKernelDensityOp.KernelType) ParamUtil.getParam(input,
					CA_KernelDensityFactory.kernelType, RasterKernelDensityOp.KernelType.QUADRATIC);
			String populationField = (String) ParamUtil.getParam(input, CA_KernelDensityFactory.populationField, null);
			// Defaults of 0.0 select the op's own defaults further down.
			Double searchRadius = (Double) ParamUtil.getParam(input, CA_KernelDensityFactory.searchRadius, 0.0);
			Double cellSize = (Double) ParamUtil.getParam(input, CA_KernelDensityFactory.cellSize, 0.0);
			ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, CA_KernelDensityFactory.extent,
					null);

			monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
			monitor.progress(25.0f);
			// A cancelled run returns null; dispose in the finally block still runs.
			if (monitor.isCanceled()) {
				return null; // user has canceled this operation
			}

			// the output extent: the given one, else the features' bounds; cell size 0: the
			// operation's default (shorter side / 250)
			RasterKernelDensityOp process = new RasterKernelDensityOp();
			process.getRasterEnvironment().setExtent(extent != null ? extent : inputFeatures.getBounds());
			// Any cell size not above zero, negative included, leaves the op's default in place.
			if (cellSize > 0) {
				process.getRasterEnvironment().setCellSize(cellSize);
			}
			process.setKernelType(kernelType);

			// search radius 0: the operation's default (shorter side of the output extent / 30)
			GridCoverage2D resultGc = searchRadius > 0 ? process.execute(inputFeatures, populationField, searchRadius)
					: process.execute(inputFeatures, populationField);

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90.0f);

			// The key is the RESULT key of CA_KernelDensityFactory.
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put(CA_KernelDensityFactory.RESULT.key, resultGc);
			monitor.complete();
			return resultMap;
		} catch (Exception eek) {
			monitor.exceptionOccurred(eek);
			return null;
		} finally {
			// Runs after success, cancellation and failure alike.
			monitor.dispose();
		}
	}
}

/*
 * Interpolates a numeric field of point features into a coverage with a thin plate spline. execute
 * checks the features and the field, then derives the extent and cell size. It runs
 * RasterInterpolationTPSOp and returns the coverage under RESULT. The static process method wraps
 * execute for direct use and unwraps the result. Each instance runs only once, so the wrapper
 * makes a new one per call.
 */
package com.brinorex.process.gridcoverage.interpolation;

import com.brinorex.gridcoverage.interpolation.RasterInterpolationTPSOp;
import com.brinorex.gxt.FeatureTypes;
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
 * This class provides the WPS CA_ThinPlateSpline process.
 */
public class CA_ThinPlateSplineProcess extends AbstractProcess {

    /** The logger for this process. */
    protected static final Logger LOGGER = Logging.getLogger(CA_ThinPlateSplineProcess.class);
    /** Indicates if the process has already been started */
    private boolean started = false;

    /**
     * Constructor with the parent factory reference
     *
     * @param factory This process's factory
     */
    protected CA_ThinPlateSplineProcess(ProcessFactory factory) {
        // May be null: the static process method builds instances without a factory.
        super(factory);
    }

    /**
     * Return this process's factory
     */
    public ProcessFactory getFactory() {
        // The inherited factory field, null for instances made by process.
        return factory;
    }

    /**
     * Convenience method for using this process programatically. See
     * {@link #execute(Map, ProgressListener)} for details.
     *
     * @param inputFeatures
     * @param inputField
     * @param cellSize
     * @param extent
     * @param monitor
     * @return output data
     */
    public static GridCoverage2D process(final SimpleFeatureCollection inputFeatures,
                                   final String inputField,
                                   final Double cellSize,
                                   final ReferencedEnvelope extent,
                                   final ProgressListener monitor) {

        final Map<String, Object> map = new HashMap<>();
        map.put(CA_ThinPlateSplineFactory.inputFeatures.key, inputFeatures);
        map.put(CA_ThinPlateSplineFactory.inputField.key, inputField);
        // A null cellSize or extent is stored as null. getParam then treats it as absent, giving
        // 0.0 and the feature bounds.
        map.put(CA_ThinPlateSplineFactory.cellSize.key, cellSize);
        map.put(CA_ThinPlateSplineFactory.extent.key, extent);

        // A new instance per call, because execute refuses a second run.
        org.geotools.process.Process process = new CA_ThinPlateSplineProcess(null);
        try {
            // execute returns null when cancelled or when an error was reported to the monitor.
            // Such failures therefore show up here as a null result, not an exception.
            Map<String, Object> resultMap = process.execute(map, monitor);
            if (resultMap == null) {
                return null;
            }
            return (GridCoverage2D) resultMap.get(CA_ThinPlateSplineFactory.RESULT.key);
        } catch (ProcessException e) {
            // Logged at FINER only, and then null is returned.
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return null;
    }

    /**
     *  Executes the process.
     * <p>
     * See {@link CA_ThinPlateSplineFactory#inputFeatures}, {@link CA_ThinPlateSplineFactory#inputField},
     * {@link CA_ThinPlateSplineFactory#cellSize}, {@link CA_ThinPlateSplineFactory#extent},
     * {@link CA_ThinPlateSplineFactory#RESULT} parameter information.
     *
     * @param input Map of named inputs
     * @param monitor Used for feedback while processing
     * @return Map of named outputs
     * @throws ProcessException
     */
    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
            throws ProcessException {
        // This check sits outside the try, so the IllegalStateException reaches the caller.
        if (this.started) {
            throw new IllegalStateException("Process can only be run once");
        }
        this.started = true;

        // Without a listener, progress calls go to one that discards them.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, CA_ThinPlateSplineFactory.inputFeatures, null);

            String inputField = (String) ParamUtil.getParam(input, CA_ThinPlateSplineFactory.inputField, null);

            // A blank or whitespace-only field name is rejected too. The exception is caught
            // below, reported to the monitor, and null is returned.
            if (inputFeatures == null || inputField == null || inputField.trim().length() == 0) {
                throw new NullPointerException("inputFeatures, inputField parameters required");
            }

            // The name returned here replaces the given one and is what the schema check below
            // looks up.
            inputField = FeatureTypes.validateProperty(inputFeatures.getSchema(),
                    inputField);

            // A name with no matching attribute ends the run through the same catch as a missing
            // input.
            if (inputFeatures.getSchema().indexOf(inputField) == -1) {
                throw new NullPointerException(inputField + " does not exist!");
            }

            // 0.0 asks for the derived default below.
            Double cellSize = (Double) ParamUtil.getParam(input, CA_ThinPlateSplineFactory.cellSize, 0.0);

            ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input,
                    CA_ThinPlateSplineFactory.extent, null);

            monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
            monitor.progress(25.0f);

            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }

            // The given extent wins; otherwise the features' bounds are the output area.
            ReferencedEnvelope boundingBox = extent != null ? extent : inputFeatures.getBounds();

            // For example, bounds 1000 wide and 500 high give 500 / 250 = 2.0. The chosen value is
            // logged as a warning.
            if (cellSize == 0.0) {
                cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250.0;
                LOGGER.warning("default cell size = " + cellSize);
            }

            RasterInterpolationTPSOp process = new RasterInterpolationTPSOp();
            //Grid Coverage Environment
            process.getRasterEnvironment().setExtent(boundingBox);
            // A negative cell size skips this call, leaving the op's own setting.
            if (cellSize > 0.0) {
                process.getRasterEnvironment().setCellSize(cellSize);
            }
            // The op reads the field from each feature within the environment set above.
            GridCoverage2D resultGc = process.execute(inputFeatures, inputField);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CA_ThinPlateSplineFactory.RESULT.key, resultGc);

            monitor.complete();
            return resultMap;

        } catch (Exception eek) {
            // Every Exception from the try lands here, so execute returns null instead of
            // throwing.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Runs on success, cancellation and failure.
            monitor.dispose();
        }
    }
}

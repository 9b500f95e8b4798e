/*
 * Interpolates point z-values into a raster with RasterInterpolationIDWOp. execute reads its
 * inputs from a map keyed by the CA_IDWFactory parameter keys, checks the feature collection and
 * field, fills in defaults, and builds a RasterRadius search setting. It then runs the operator
 * over the chosen extent and cell size and returns a map whose only entry is the result coverage.
 * The static process() method packs typed arguments into that map and runs a fresh instance
 * without a factory. Each instance may execute once, and failure or cancellation is reported
 * through the progress listener and yields null instead of an exception.
 */
package com.brinorex.process.gridcoverage.interpolation;

import com.brinorex.gridcoverage.RasterRadius;
import com.brinorex.gridcoverage.interpolation.AbstractInterpolationOperator;
import com.brinorex.gridcoverage.interpolation.RasterInterpolationIDWOp;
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
 * This class provides the WPS CA_IDW process.
 */
public class CA_IDWProcess extends AbstractProcess {

    /** The logger for this process. */
    protected static final Logger LOGGER = Logging.getLogger(CA_IDWProcess.class);
    /** Indicates if the process has already been started */
    private boolean started = false;

    /**
     * Constructor with the parent factory reference
     *
     * @param factory This process's factory
     */
    protected CA_IDWProcess(ProcessFactory factory) {
        // The factory may be null, as it is when process() builds its own instance.
        super(factory);
    }

    /**
     * Return this process's factory
     */
    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method for using this process programatically. See
     * {@link #execute(Map, ProgressListener)} for details.
     *
     * @param inputFeatures
     * @param inputField
     * @param power
     * @param radiusType
     * @param numberOfPoints
     * @param distance
     * @param cellSize
     * @param extent
     * @param monitor
     * @return output data
     */
    public static GridCoverage2D process(final SimpleFeatureCollection inputFeatures,
                                   final String inputField,
                                   final Double power,
                                   final AbstractInterpolationOperator.RadiusType radiusType,
                                   final Integer numberOfPoints,
                                   final Double distance,
                                   final Double cellSize,
                                   final ReferencedEnvelope extent,
                                   final ProgressListener monitor) {

        // Deal with inputs
        final Map<String, Object> map = new HashMap<>();

        // Values are stored under the factory's parameter keys so execute can find them; null
        // arguments are stored unchanged.
        map.put(CA_IDWFactory.inputFeatures.key, inputFeatures);
        map.put(CA_IDWFactory.inputField.key, inputField);
        map.put(CA_IDWFactory.power.key, power);
        map.put(CA_IDWFactory.radiusType.key, radiusType);
        map.put(CA_IDWFactory.numberOfPoints.key, numberOfPoints);
        map.put(CA_IDWFactory.distance.key, distance);
        map.put(CA_IDWFactory.cellSize.key, cellSize);
        map.put(CA_IDWFactory.extent.key, extent);

        // A new instance is needed on every call because execute may run only once per instance.
        org.geotools.process.Process process = new CA_IDWProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // execute returns null when cancelled or failed
            if (resultMap == null) {
                return null;
            }
            // The cast holds because execute stores a GridCoverage2D under RESULT.key, though that
            // coverage can itself be null.
            return (GridCoverage2D) resultMap.get(CA_IDWFactory.RESULT.key);
        } catch (ProcessException e) {
            // The ProcessException is only logged at FINER, and control falls through to return
            // null, so callers cannot tell failure from cancellation.
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return null;
    }

    /**
     *  Executes the process.
     * <p>
     * See {@link CA_IDWFactory#inputFeatures}, {@link CA_IDWFactory#inputField},
     * {@link CA_IDWFactory#power}, {@link CA_IDWFactory#radiusType},
     * {@link CA_IDWFactory#numberOfPoints}, {@link CA_IDWFactory#distance}, {@link CA_IDWFactory#cellSize}, {@link CA_IDWFactory#extent},
     * {@link CA_IDWFactory#RESULT} parameter information.
     *
     * @param input Map of named inputs
     * @param monitor Used for feedback while processing
     * @return Map of named outputs
     * @throws ProcessException
     */
    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
            throws ProcessException {
        // The flag is set before any work, so even a failed or cancelled run uses up the instance;
        // this exception is thrown outside the try and so never reaches the monitor.
        if (this.started) {
            throw new IllegalStateException("Process can only be run once");
        }
        this.started = true;

        // provide a report object
        if (monitor == null) {
            // Substituting a listener lets every later step call the monitor without null checks.
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            // obtain actual parameters
            final SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, CA_IDWFactory.inputFeatures, null);

            String inputField = (String) ParamUtil.getParam(input, CA_IDWFactory.inputField, null);

            // A blank or whitespace-only field name counts as missing; the exception is thrown
            // inside the try, so it goes to the monitor and execute returns null.
            if (inputFeatures == null || inputField == null || inputField.trim().length() == 0) {
                throw new NullPointerException("inputFeatures, inputField parameters required");
            }

            // The name is replaced by whatever FeatureTypes.validateProperty returns for this
            // schema, and the next check requires that result to be an attribute of the schema.
            inputField = FeatureTypes.validateProperty(inputFeatures.getSchema(),
                    inputField);

            if (inputFeatures.getSchema().indexOf(inputField) == -1) {
                throw new NullPointerException(inputField + " does not exist!");
            }

            // These fallbacks repeat the defaults declared on the factory parameters.
            Double power = (Double) ParamUtil.getParam(input, CA_IDWFactory.power, 2.0);

            AbstractInterpolationOperator.RadiusType radiusType
                    = (AbstractInterpolationOperator.RadiusType) ParamUtil.getParam(input, CA_IDWFactory.radiusType,
                            AbstractInterpolationOperator.RadiusType.Variable);

            Integer numberOfPoints = (Integer) ParamUtil.getParam(input, CA_IDWFactory.numberOfPoints, 12);

            Double distance = (Double) ParamUtil.getParam(input, CA_IDWFactory.distance, 0.0);

            Double cellSize = (Double) ParamUtil.getParam(input, CA_IDWFactory.cellSize, 0.0);

            ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, CA_IDWFactory.extent, null);


            // actual process execution
            monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
            monitor.progress(25.0f);

            // Cancellation is checked only here, before interpolation starts; returning skips
            // complete(), but the finally block still disposes the monitor.
            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }

            // A supplied extent replaces the feature bounds entirely rather than being merged with
            // them.
            ReferencedEnvelope boundingBox = inputFeatures.getBounds();

            if (extent != null) {
                boundingBox = extent;
            }

            if (cellSize == 0.0) {
                // Only exactly 0.0 triggers the default: for example, a 10000 by 5000 extent gives
                // 5000 / 250 = 20.
                cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250.0;
                LOGGER.warning("default cell size = " + cellSize);
            }

            // Only zero is replaced; negative or fractional powers pass through unchanged.
            power = (power == 0.0) ? 2.0 : power;

            RasterRadius rasterRadius = new RasterRadius();

            // Any radius type other than Variable, including null, takes the fixed branch below.
            if (radiusType == AbstractInterpolationOperator.RadiusType.Variable) {
                numberOfPoints = (numberOfPoints == 0) ? 12 : numberOfPoints;
                // A positive distance adds a maximum search distance to the point count; otherwise
                // only the nearest numberOfPoints are used.
                if (distance > 0.0) {
                    rasterRadius.setVariable(numberOfPoints, distance);
                } else {
                    rasterRadius.setVariable(numberOfPoints);
                }
            } else {
                // With the default cell size of 20 from the example above, an unset distance
                // becomes 20 × 5.0 = 100 map units.
                distance = (distance == 0.0) ? cellSize * 5.0 : distance;
                if (numberOfPoints > 0) {
                    rasterRadius.setFixed(distance, numberOfPoints);
                } else {
                    rasterRadius.setFixed(distance);
                }
            }

            GridCoverage2D resultGc = null;

            RasterInterpolationIDWOp process = new RasterInterpolationIDWOp();
            //Grid Coverage Environment
            process.getRasterEnvironment().setExtent(boundingBox);
            // After defaulting, this test fails only for a negative input or a zero-width or
            // zero-height extent, and the operator's own cell size is then used.
            if (cellSize > 0.0) {
                //preserve original cell size
                double origCellSize = process.getRasterEnvironment().getCellSize();
                process.getRasterEnvironment().setCellSize(cellSize);
                resultGc = process.execute(inputFeatures, inputField, power, rasterRadius);
                //restore original cell size
                process.getRasterEnvironment().setCellSize(origCellSize);
            } else {
                resultGc = process.execute(inputFeatures, inputField, power, rasterRadius);
            }

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<>();
            // The coverage is stored even if it is null.
            resultMap.put(CA_IDWFactory.RESULT.key, resultGc);

            // complete() is reached only on the success path; cancellation and exceptions skip it.
            monitor.complete();
            return resultMap;

        } catch (Exception eek) {
            // Every failure inside the try, including the validation NullPointerExceptions, is
            // passed to the monitor and turned into a null result.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Runs on every exit from the try: success, cancellation and failure.
            monitor.dispose();
        }
    }
}

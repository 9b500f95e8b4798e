/*
 * Runs a fuzzy membership transform over a grid coverage as a GeoTools process. The static process
 * method packs its arguments into a map under the CA_FuzzyFactory parameter keys, builds a
 * single-use instance with no factory and calls execute. execute reads the map back, configures a
 * RasterFuzzyOp from the fuzzy type, direction and range, and stores the op's coverage under the
 * RESULT key. Progress goes to the listener at 10, 25 and 90 percent before completion, and any
 * exception raised after the start check ends as a null return after the listener is told of it.
 */
package com.brinorex.process.gridcoverage.classification;

import com.brinorex.geoprocessing.calculator.CalculateFuzzyOp;
import com.brinorex.gridcoverage.math.RasterFuzzyOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CA_FuzzyProcess extends AbstractProcess {

    /**
     * Logger.
     */
    protected static final Logger LOGGER = Logging.getLogger(CA_FuzzyProcess.class);

    /**
     * Set by the first call to execute and never reset, so each instance runs once; a second call
     * throws IllegalStateException before the listener is touched.
     */
    private boolean started = false; // See execute() method

    protected CA_FuzzyProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method that runs the fuzzy membership process with the given arguments.
     *
     * @return the resulting coverage, or null if the process failed
     */
    public static GridCoverage2D process(
            GridCoverage2D inputCoverage, CA_FuzzyFactory.FuzzyType fuzzyType, Boolean isDecreasing,
            double minValue, double maxValue, double midValue1, double midValue2, double maxRange, ProgressListener monitor) {

        // The double arguments are autoboxed to Double here, which the Double casts in execute
        // rely on.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(CA_FuzzyFactory.inputCoverage.key, inputCoverage);
        map.put(CA_FuzzyFactory.fuzzyType.key, fuzzyType);
        map.put(CA_FuzzyFactory.isDecreasing.key, isDecreasing);
        map.put(CA_FuzzyFactory.minValue.key, minValue);
        map.put(CA_FuzzyFactory.maxValue.key, maxValue);
        map.put(CA_FuzzyFactory.midValue1.key, midValue1);
        map.put(CA_FuzzyFactory.midValue2.key, midValue2);
        map.put(CA_FuzzyFactory.maxRange.key, maxRange);
        // A fresh instance per call means the single-run check never trips on this path; with a
        // null factory, getFactory returns null for it.
        org.geotools.process.Process process = new CA_FuzzyProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            GridCoverage2D result = resultMap == null ? null : (GridCoverage2D) resultMap.get(CA_FuzzyFactory.RESULT.key);
            return result;
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }

    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {

        // Checked outside the try block, so this exception reaches the caller instead of the
        // listener.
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

            GridCoverage2D inputCoverage = (GridCoverage2D) ParamUtil.getParam(input, CA_FuzzyFactory.inputCoverage, null);
            CA_FuzzyFactory.FuzzyType fuzzyType = (CA_FuzzyFactory.FuzzyType) ParamUtil.getParam(input, CA_FuzzyFactory.fuzzyType, CA_FuzzyFactory.FuzzyType.LinearCutoff);
            Boolean isDecreasing = (Boolean) ParamUtil.getParam(input, CA_FuzzyFactory.isDecreasing, Boolean.TRUE);

            //check if required parameters were supplied in input map 
            if (inputCoverage == null || fuzzyType == null) {
                // Thrown inside the try, so the catch below hands it to the listener and the
                // caller gets null rather than this exception.
                throw new java.lang.NullPointerException("inputCoverage, fuzzyType parameters required");
            }

            Double minValue = (Double) ParamUtil.getParam(input, CA_FuzzyFactory.minValue, 0.0);
            Double maxValue = (Double) ParamUtil.getParam(input, CA_FuzzyFactory.maxValue, 100.0);
            Double midValue1 = (Double) ParamUtil.getParam(input, CA_FuzzyFactory.midValue1, Double.NaN);
            Double midValue2 = (Double) ParamUtil.getParam(input, CA_FuzzyFactory.midValue2, Double.NaN);
            Double maxRange = (Double) ParamUtil.getParam(input, CA_FuzzyFactory.maxRange, 1.0);

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25.00f);

            // Cancellation is polled only here, before the op runs; it returns null with no result
            // map, and the finally block still disposes the listener.
            if (monitor.isCanceled()) {
                return null;
            }
            GridCoverage2D resultGc = null;

            RasterFuzzyOp process = new RasterFuzzyOp();
            // LINEAR is the starting choice and is replaced by SIGMOIDAL only when the type's
            // string form contains CURVE in any letter case; a type whose string form is
            // LinearCutoff, for example, stays linear.
            process.setFunctionType(CalculateFuzzyOp.FuzzyFunctionType.LINEAR);
            if (fuzzyType.toString().toUpperCase().contains("CURVE")) {
                process.setFunctionType(CalculateFuzzyOp.FuzzyFunctionType.SIGMOIDAL);
            }
            // isDecreasing is unboxed here, so a null value would throw inside the try and end as
            // a null result.
            if (isDecreasing) {
                process.setDirection(CalculateFuzzyOp.FuzzyDirectionType.DECREASING);
            } else {
                process.setDirection(CalculateFuzzyOp.FuzzyDirectionType.INCREASING);
            }
            // Only positive values reach the op: the fallback 1.0 is set, while 0, a negative
            // value or NaN leaves the op's own setting in place.
            if (maxRange > 0) {
                process.setMaxRange(maxRange);
            }

            resultGc = process.execute(inputCoverage, minValue, maxValue, midValue1, midValue2);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(CA_FuzzyFactory.RESULT.key, resultGc);
            monitor.complete(); // same as 100%
            return resultMap;

        } catch (Exception eek) {
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Runs after completion, cancellation and failure alike, so the listener is disposed
            // on every exit from the try.
            monitor.dispose();
        }
    }

}

/*
 * Runs a polygon-by-point statistics operation as a GeoTools process. The static process helper
 * puts its arguments into a map under the factory keys, builds a new instance and calls execute.
 * execute reads the arguments back, checks that the input features are polygons, delegates to
 * PointStatisticsOp and wraps the resulting features under the result key. It reports progress to
 * the monitor at 10, 25 and 90 percent. Failures are reported to the monitor, and execute returns
 * null instead of throwing.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.calculator.PointStatisticsOp;
import com.brinorex.gxt.FeatureTypes;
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
 * A process for calculating statistics of point features in each zone defined by polygon
 */
@SuppressWarnings("restriction")
public class VA_PointStatisticsProcess extends AbstractProcess {
    /** The logger for this process. */
    protected static final Logger LOGGER = Logging.getLogger(VA_PointStatisticsProcess.class);

    /**
     * Set by the first execute call; any later call on the same instance throws
     * IllegalStateException.
     */
    private boolean started = false;

    /**
     * Create a new Process.
     * 
     * @param factory The Factory that created this Process.
     */
    public VA_PointStatisticsProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method which constructs and executes this process.
     * 
     * @param inputFeatures Input polygon features.
     * @param pointFeatures A simple feature collection with point features.
     * @param statisticsFields Statistics fields(Function.PropertyName)
     * @param monitor GeoTools ProgressListener.
     * 
     * @see ProgressListener
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures,
            SimpleFeatureCollection pointFeatures, String statisticsFields, ProgressListener monitor) {
        Map<String, Object> map = new HashMap<String, Object>();

        // load input parameters
        map.put(VA_PointStatisticsFactory.inputFeatures.key, inputFeatures);
        map.put(VA_PointStatisticsFactory.pointFeatures.key, pointFeatures);
        map.put(VA_PointStatisticsFactory.statisticsFields.key, statisticsFields);
   
        // Built with a null factory, so getFactory on this instance returns null.
        org.geotools.process.Process process = new VA_PointStatisticsProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // Null comes back when execute returned null after a cancellation, missing or wrong
            // input, or a failure; otherwise the collection under the result key is returned,
            // which may itself be null.
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap
                    .get(VA_PointStatisticsFactory.RESULT.key);

        } catch (ProcessException e) {
            // Only ProcessException is caught and logged at FINER, and the method then returns
            // null.
            LOGGER.log(Level.FINER, e.getMessage(), e);

        }
        return null;
    }

    /**
     * @see org.geotools.process.Process#execute(java.util.Map,
     *      org.opengis.util.ProgressListener)
     */
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
            throws ProcessException {
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // Replacing a null monitor lets every later step call the listener without null checks.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, VA_PointStatisticsFactory.inputFeatures, null);
            SimpleFeatureCollection pointFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, VA_PointStatisticsFactory.pointFeatures, null);

            // The NullPointerException is caught by the outer catch, reported to the monitor, and
            // turned into a null return.
            if (inputFeatures == null || pointFeatures == null)
                throw new NullPointerException("inputFeatures, overlayFeatures parameters required");

            // No default is given, so a missing value reaches PointStatisticsOp as null.
            String statisticsFields = (String) ParamUtil.getParam(input, VA_PointStatisticsFactory.statisticsFields, null);

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25.0f);

            // Cancellation is checked only here, before the operation starts; the finally block
            // still disposes the monitor.
            if (monitor.isCanceled()) {
                return null;
            }

            FeatureTypes.SimpleShapeType inputGeometryType = FeatureTypes
                    .getSimpleShapeType(inputFeatures.getSchema());
            // A non-polygon input is rejected in the same way: the exception goes to the outer
            // catch, and execute returns null.
            if (inputGeometryType != FeatureTypes.SimpleShapeType.POLYGON)
                throw new NullPointerException(
                        "inputFeatures's geometry type must be a polygon type!");

            SimpleFeatureCollection resultFc = null;
            try {
                PointStatisticsOp process = new PointStatisticsOp();
                
                SimpleFeatureSource sfc = null;
                // The fixed string "feature_cnt" is passed as the second argument, ahead of the
                // statistics fields and the point features.
                sfc = process.execute(inputFeatures, "feature_cnt",
                        statisticsFields, pointFeatures);
                // A null source from the operation becomes a null result, which is still stored in
                // the map and is not treated as a failure.
                resultFc = (sfc == null) ? null : sfc.getFeatures();

            } catch (Exception e) {
                // Failures inside PointStatisticsOp go to the monitor, and execute returns null.
                monitor.exceptionOccurred(e);
                return null;
            }

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(VA_PointStatisticsFactory.RESULT.key, resultFc);
            monitor.complete();

            return resultMap;
        } catch (Exception e) {
            monitor.exceptionOccurred(e);
            return null;
        } finally {
            // Runs on every exit path, including cancellation, early error returns and success.
            monitor.dispose();
        }
    }
}

package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.proximity.DistanceMatrixOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * A process for computing a distance matrix between input features and near features.
 */
public class VA_PointDistanceProcess extends AbstractProcess {
    /** The logger for this process. */
    protected static final Logger LOGGER = Logging.getLogger(VA_PointDistanceProcess.class);

    /**
     * Each instance runs once; a second execute call throws IllegalStateException.
     */
    private boolean started = false;

    /**
     * Create a new Process.
     * 
     * @param factory The Factory that created this Process.
     */
    public VA_PointDistanceProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method which constructs and executes this process.
     * 
     * @param inputFeatures A simple feature collection with point features.
     * @param nearFeatures A simple feature collection with point features.
     * @param searchRadius The maximum distance within which input and near features will be considered.
     * @param monitor GeoTools ProgressListener.
     * 
     * @see ProgressListener
     */
    public static DistanceMatrixOp.DistanceMatrixResult process(SimpleFeatureCollection inputFeatures,
            SimpleFeatureCollection nearFeatures, double searchRadius,
            ProgressListener monitor) {
        Map<String, Object> map = new HashMap<String, Object>();

        // load input parameters
        map.put(VA_PointDistanceFactory.inputFeatures.key, inputFeatures);
        map.put(VA_PointDistanceFactory.nearFeatures.key, nearFeatures);
        map.put(VA_PointDistanceFactory.searchRadius.key, searchRadius);
        

        // Built without a factory, so getFactory returns null for this instance.
        org.geotools.process.Process process = new VA_PointDistanceProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (DistanceMatrixOp.DistanceMatrixResult) resultMap.get(VA_PointDistanceFactory.RESULT.key);

        } catch (ProcessException e) {
            // A ProcessException is logged only at FINER level, and the caller then receives null.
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
        // The flag is set before any argument checks, so even a run that fails on missing input
        // uses up the instance.
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // A null monitor is allowed; all later progress calls go to a no-op listener.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            // Progress runs 10, 25, 90, then complete.
            monitor.progress(10.0f);

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, VA_PointDistanceFactory.inputFeatures, null);
            SimpleFeatureCollection nearFeatures = (SimpleFeatureCollection) ParamUtil.getParam(
                    input, VA_PointDistanceFactory.nearFeatures, null);


            // This exception is caught by the outer handler below. It is reported to the monitor
            // and execute returns null instead of throwing.
            if (inputFeatures == null || nearFeatures == null)
                throw new NullPointerException("inputFeatures, " + "nearFeatures parameters required");

            Double searchRadius = (Double) ParamUtil.getParam(
                    input, VA_PointDistanceFactory.searchRadius, 0.0);
            
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25.0f);

            // Cancellation is checked only here, before the distance computation. A cancel after
            // this point is not observed.
            if (monitor.isCanceled()) {
                return null;
            }

            // The result starts as an empty DistanceMatrixResult. If DistanceMatrixOp fails, the
            // error goes to the monitor and execute returns null.
            DistanceMatrixOp.DistanceMatrixResult result = new DistanceMatrixOp.DistanceMatrixResult();
            try {
                DistanceMatrixOp process = new DistanceMatrixOp();
                result = process.execute(inputFeatures, nearFeatures, searchRadius);
            } catch (Exception e) {
                monitor.exceptionOccurred(e);
                return null;
            }

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(VA_PointDistanceFactory.RESULT.key, result);
            monitor.complete();

            return resultMap;
        } catch (Exception e) {
            monitor.exceptionOccurred(e);
            return null;
        } finally {
            // Runs on every path, including the early return on cancellation.
            monitor.dispose();
        }
    }
}

/*
 * Runs feature generalization as a GeoTools process. execute reads the input features, tolerance
 * and simplification method from the input map, wraps the features in a
 * GeneralizeFeatureCollection and returns that collection under the factory's result key. The
 * static process helper builds the map from plain arguments, runs a fresh instance and unwraps the
 * result. Each instance may execute once, tracked by the started flag, and caught failures become
 * a null result after the progress listener is told.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.SimplifyMethod;
import com.brinorex.geoprocessing.transformation.GeneralizeFeatureCollection;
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

public class VA_GeneralizeProcess extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(VA_GeneralizeProcess.class);
    /**
     * Set by the first execute and never reset, so reusing an instance throws
     * IllegalStateException.
     */
    private boolean started = false;

    public VA_GeneralizeProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return super.factory;
    }

    public static SimpleFeatureCollection process(
            SimpleFeatureCollection inputFeatures,
            SimplifyMethod simplifyMethod,
            double tolerance,
            ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();
        // Args
        map.put(VA_GeneralizeFactory.inputFeatures.key, inputFeatures);
        map.put(VA_GeneralizeFactory.simplifyMethod.key, simplifyMethod);
        // The primitive tolerance is boxed to Double here, which is the type execute casts it back
        // to.
        map.put(VA_GeneralizeFactory.tolerance.key, tolerance);

        // A new instance per call keeps the run-once guard from blocking repeated helper calls;
        // the null factory is passed straight to AbstractProcess.
        org.geotools.process.Process process = new VA_GeneralizeProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_GeneralizeFactory.RESULT.key);
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
            throws ProcessException {

        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        SimpleFeatureCollection resultFc;

        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10);

            // Grab arguments
            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
                    VA_GeneralizeFactory.inputFeatures, null);
            if (inputFeatures == null) {
                // Caught by the catch below, so the caller sees a null result and the listener
                // receives the exception.
                throw new NullPointerException("inputFeatures parameter required");
            }

            // tolerance
            double tolerance = (Double) ParamUtil.getParam(input, VA_GeneralizeFactory.tolerance, 0.0);
            SimplifyMethod simplifyMethod = (SimplifyMethod) ParamUtil.getParam(input,
                    VA_GeneralizeFactory.simplifyMethod, SimplifyMethod.DouglasPeucker);

            // report progress
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // Cancel check
            if (monitor.isCanceled()) {
                // Cancellation returns null after the inputs are read but before any features are
                // generalized.
                return null;
            }

            // Calculate
            boolean preserveTopo = (simplifyMethod == SimplifyMethod.TopologyPreserving);
            resultFc = new GeneralizeFeatureCollection(inputFeatures, tolerance, preserveTopo);

            // report progress
            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            // Put result into a Map
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_GeneralizeFactory.RESULT.key, resultFc);

            monitor.complete(); // same as 100%
            return resultMap;
        } catch (Exception e) {
            monitor.exceptionOccurred(e);
            return null;
        } finally {
            monitor.dispose();
        }
    }

}

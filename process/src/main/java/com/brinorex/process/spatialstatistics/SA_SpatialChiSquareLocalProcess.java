/*
 * Runs the local spatial chi-square operation over a feature collection and returns the
 * operation's output features. It can be invoked through a GeoTools factory calling execute, or
 * through the static process method, which builds a keyed map with the keys of
 * SA_SpatialChiSquareLocalFactory and runs a fresh instance. execute reads inputs and fallbacks,
 * checks cancellation once, validates both fields against the schema, then configures and runs a
 * LocalSpatialChiSquareOp. Errors from the operation and errors from the argument checks are
 * caught in separate blocks, but both report to the listener and yield null.
 */
package com.brinorex.process.spatialstatistics;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.enumeration.DistanceMethod;
import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.SpatialConcept;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.StandardizationMethod;
import com.brinorex.spatialstatistics.pattern.LocalSpatialChiSquareOp;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.Process;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.util.ProgressListener;

public class SA_SpatialChiSquareLocalProcess extends AbstractProcess {

    /**
     * Used only by the static process method to record a ProcessException at FINER before
     * returning null.
     */
    protected static final Logger LOGGER = Logging
            .getLogger(SA_SpatialChiSquareLocalProcess.class);

    /**
     * Set by the first execute call. A later call on the same instance throws
     * IllegalStateException before touching the monitor.
     */
    private boolean started = false;

    public SA_SpatialChiSquareLocalProcess(ProcessFactory factory) {
        super(factory);
    }

    /**
     * Returns the constructor's factory, which is null for instances created by the static process
     * method.
     */
    public ProcessFactory getFactory() {
        return this.factory;
    }

    /*
     * Method accessible without building a process factory.
     */
    public static SimpleFeatureCollection process(
            SimpleFeatureCollection inputFeatures,
            String popField,
            String obsField,
            SpatialConcept spatialConcept,
            DistanceMethod distanceMethod,
            StandardizationMethod standardization,
            Double searchDistance,
            ProgressListener monitor) {
        // Each value goes under the key of the matching factory Parameter so that execute finds
        // it. Null optional values are stored as is and resolved by ParamUtil.getParam with a
        // fallback.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(SA_SpatialChiSquareLocalFactory.inputFeatures.key, inputFeatures);
        map.put(SA_SpatialChiSquareLocalFactory.popField.key, popField);
        map.put(SA_SpatialChiSquareLocalFactory.obsField.key, obsField);
        map.put(SA_SpatialChiSquareLocalFactory.spatialConcept.key, spatialConcept);
        map.put(SA_SpatialChiSquareLocalFactory.distanceMethod.key, distanceMethod);
        map.put(SA_SpatialChiSquareLocalFactory.standardization.key, standardization);
        map.put(SA_SpatialChiSquareLocalFactory.searchDistance.key, searchDistance);

        // A fresh instance per call avoids the run-once check across repeated static calls.
        Process process = new SA_SpatialChiSquareLocalProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // A null map from cancellation or a caught error becomes a null return instead of a
            // failed lookup.
            return resultMap == null ? null : ((SimpleFeatureCollection) resultMap.get(SA_SpatialChiSquareLocalFactory.RESULT.key));
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Map<String, Object> execute(
            Map<String, Object> input,
            ProgressListener monitor)
            throws ProcessException {

        // Outside the try block, so this exception goes to the caller and is not reported to the
        // monitor.
        if (this.started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // A listener that does nothing lets every later step call the monitor without null checks.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.inputFeatures, null);
            String popField = (String) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.popField, null);
            String obsField = (String) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.obsField, null);
            // Thrown inside the outer try, so a missing required input is reported to the monitor
            // and execute returns null.
            if (inputFeatures == null || popField == null || obsField == null) {
                throw new NullPointerException("inputFeatures, popField, obsField parameters required");
            }
            SpatialConcept spatialConcept = (SpatialConcept) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.spatialConcept, SpatialConcept.INVERSEDISTANCE);
            DistanceMethod distanceMethod = (DistanceMethod) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.distanceMethod, DistanceMethod.Euclidean);
            StandardizationMethod standardization = (StandardizationMethod) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.standardization, StandardizationMethod.NONE);
            Double searchDistance = (Double) ParamUtil.getParam(input, SA_SpatialChiSquareLocalFactory.searchDistance, 0.0);

            monitor.setTask(Text.text("Processing Statistics"));
            monitor.progress(25f);

            // handle progress and cancellation
            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }

            SimpleFeatureType srcType = inputFeatures.getSchema();

            // validateProperty may return an adjusted name, and indexOf then confirms it is in the
            // schema. A result of -1 throws an exception that the outer catch converts into a null
            // result.
            popField = FeatureTypes.validateProperty(srcType, popField);
            if (srcType.indexOf(popField) == -1) {
                throw new NullPointerException(popField + " field does not exist!");
            }

            obsField = FeatureTypes.validateProperty(srcType, obsField);
            if (srcType.indexOf(obsField) == -1) {
                throw new NullPointerException(obsField + " field does not exist!");
            }

            // perform process
            SimpleFeatureCollection resultFc = null;
            // A failure inside the operation is reported to the monitor, and execute returns null.
            try {
                LocalSpatialChiSquareOp process = new LocalSpatialChiSquareOp();
                process.setSpatialConceptType(spatialConcept);
                process.setDistanceType(distanceMethod);
                process.setStandardizationType(standardization);

                // Only a positive, non-NaN value sets a band. The fallback 0.0 leaves the
                // operation's own setting, while 250.0 would be applied as the band.
                if (searchDistance > 0 && !Double.isNaN(searchDistance)) {
                    process.setDistanceBand(searchDistance);
                }

                // The observed field is passed before the population field, and getFeatures on the
                // operation's return value supplies the collection placed in the result map.
                resultFc = process.execute(inputFeatures, obsField, popField).getFeatures();

            } catch (Exception ee) {
                // Returning here skips the progress update and the result map, so the listener
                // sees the exception and never a completion.
                monitor.exceptionOccurred(ee);
                return null;
            }

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            // Holds the single output under the factory's result key, which the static process
            // method reads back.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(SA_SpatialChiSquareLocalFactory.RESULT.key, resultFc);

            // complete() is called only when the operation succeeded above.
            monitor.complete();
            return resultMap;
        } catch (Exception eek) {
            // Covers the argument and field checks. The finally block then disposes the monitor on
            // every return path inside the try.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            monitor.dispose();
        }
    }
}

/*
 * Computes one global spatial chi-square value for a feature collection from a population field
 * and an observed field. There are two entry points. A GeoTools factory can build an instance and
 * call execute with a keyed parameter map. The static process method instead packs its arguments
 * into that same map, using the keys of SA_SpatialChiSquareGlobalFactory, and runs a fresh
 * instance. execute reads the parameters and fills defaults, checks both fields against the
 * schema, configures a GlobalSpatialChiSquareOp, and returns the resulting double under the
 * factory's result key. Errors raised inside its main try block are reported to the
 * ProgressListener and turn into a null result.
 */
package com.brinorex.process.spatialstatistics;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.enumeration.DistanceMethod;
import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.SpatialConcept;
import com.brinorex.spatialstatistics.pattern.AbstractStatisticsOperation.StandardizationMethod;
import com.brinorex.spatialstatistics.pattern.GlobalSpatialChiSquareOp;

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

public class SA_SpatialChiSquareGlobalProcess extends AbstractProcess {

    /**
     * Used only by the static process method, which logs a ProcessException at FINER and returns
     * null instead of rethrowing.
     */
    protected static final Logger LOGGER = Logging
            .getLogger(SA_SpatialChiSquareGlobalProcess.class);

    /**
     * Set on the first execute call. A second call on the same instance throws
     * IllegalStateException before any work, so each instance runs at most once.
     */
    private boolean started = false;

    public SA_SpatialChiSquareGlobalProcess(ProcessFactory factory) {
        super(factory);
    }
    
    /**
     * Returns the factory given to the constructor. Instances built by the static process method
     * receive null, so for them this returns null.
     */
    public ProcessFactory getFactory() {
        return this.factory;
    }

     /*
     * Method accessible without building a process factory.
     */

    public static Double process(
            SimpleFeatureCollection inputFeatures,
            String popField,
            String obsField, 
            SpatialConcept spatialConcept, 
            DistanceMethod distanceMethod, 
            StandardizationMethod standardization,
            Double searchDistance,
            ProgressListener monitor) {
        // Keys come from the factory's Parameter objects so that execute finds each value under
        // the same key. A null optional argument is stored as is, and execute reads it through
        // ParamUtil.getParam with its fallback.
        Map<String, Object> map = new HashMap<String, Object>();
        
        map.put(SA_SpatialChiSquareGlobalFactory.inputFeatures.key, inputFeatures);
        map.put(SA_SpatialChiSquareGlobalFactory.obsField.key, obsField);        
        map.put(SA_SpatialChiSquareGlobalFactory.popField.key, popField);
        map.put(SA_SpatialChiSquareGlobalFactory.spatialConcept.key, spatialConcept);
        map.put(SA_SpatialChiSquareGlobalFactory.distanceMethod.key, distanceMethod);
        map.put(SA_SpatialChiSquareGlobalFactory.standardization.key, standardization);
        map.put(SA_SpatialChiSquareGlobalFactory.searchDistance.key, searchDistance);

        // A new instance per call keeps the run-once flag from tripping across repeated static
        // calls.
        Process process = new SA_SpatialChiSquareGlobalProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // execute returns null on cancellation or on a caught error, so the null check passes
            // that through instead of failing on the lookup.
            return resultMap == null ? null : ((Double) resultMap.get(SA_SpatialChiSquareGlobalFactory.RESULT.key));
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Map<String, Object> execute(
            Map<String, Object> input,
            ProgressListener monitor) throws ProcessException {

        // This check sits outside the try block, so the IllegalStateException reaches the caller
        // rather than the listener.
        if (this.started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // Substituting a listener that does nothing lets every later step call monitor methods
        // without null checks.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);
            
            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.inputFeatures, null);
            String popField = (String) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.popField, null);
            String obsField = (String) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.obsField, null);
            // A missing required input is thrown here and caught by the outer catch, so it is
            // reported to the monitor and execute returns null.
            if (inputFeatures == null || popField == null || obsField == null) {
                throw new NullPointerException("inputFeatures, popField, obsField parameters required");
            }
            SpatialConcept spatialConcept = (SpatialConcept) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.spatialConcept, SpatialConcept.INVERSEDISTANCE);
            DistanceMethod distanceMethod = (DistanceMethod) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.distanceMethod, DistanceMethod.Euclidean);
            StandardizationMethod standardization = (StandardizationMethod) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.standardization, StandardizationMethod.NONE);     
            Double searchDistance = (Double) ParamUtil.getParam(input, SA_SpatialChiSquareGlobalFactory.searchDistance, 0.0);
            
            monitor.setTask(Text.text("Processing Statistics"));
            monitor.progress(25f);

            // handle progress and cancellation
            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }

            SimpleFeatureType srcType = inputFeatures.getSchema();

            // validateProperty may hand back an adjusted name. The schema lookup then confirms
            // that name exists, and an index of -1 raises an exception that the outer catch turns
            // into a null result.
            popField = FeatureTypes.validateProperty(srcType, popField);
            if (srcType.indexOf(popField) == -1) {
                throw new NullPointerException(popField + " field does not exist!");
            }

            obsField = FeatureTypes.validateProperty(srcType, obsField);
            if (srcType.indexOf(obsField) == -1) {
                throw new NullPointerException(obsField + " field does not exist!");
            }
            
            // perform process
            GlobalSpatialChiSquareOp process = new GlobalSpatialChiSquareOp();
            process.setSpatialConceptType(spatialConcept);
            process.setDistanceType(distanceMethod);
            process.setStandardizationType(standardization);
            
            // Only a positive, non-NaN distance sets a band. The fallback 0.0 or a negative value
            // leaves the operation's own setting, while 500.0 would be passed through as the band.
            if( searchDistance > 0 && !Double.isNaN(searchDistance) )
                process.setDistanceBand(searchDistance);

            // The operation takes the observed field first and the population field second, the
            // reverse of the static method's parameter order.
            double chiSquare = process.execute(inputFeatures, obsField, popField);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(SA_SpatialChiSquareGlobalFactory.RESULT.key, chiSquare);
            
            monitor.complete();
            return resultMap;
        } catch (Exception eek) {
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            monitor.dispose();
        }
    }

}

/*
 * Runs SpatialLQOp on two fields of the input features with an optional distance band, and returns
 * its output collection. execute first reads and checks the parameters, then resolves both field
 * names against the schema. It then configures the operator and runs it, reporting progress at 10,
 * 25 and 90 percent. Any failure inside the try, including a missing parameter, is passed to the
 * listener and gives a null result instead of a thrown exception.
 */
package com.brinorex.process.spatialstatistics;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.pattern.SpatialLQOp;

import java.util.HashMap;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.util.ProgressListener;

/**
 * GeoTools process that runs SpatialLQOp and returns its output as a SimpleFeatureCollection
 * under the factory's RESULT key. An instance can run only once.
 */
public class SA_SpatialLQProcess extends AbstractProcess {

    /**
     * Set at the start of execute and never reset. The check on it sits before the try, so a
     * second call throws IllegalStateException straight to the caller instead of reporting to the
     * listener.
     */
    private boolean started = false;

    public SA_SpatialLQProcess(ProcessFactory factory) {
        super(factory);
    }

    @Override
    public Map<String, Object> execute(
            Map<String, Object> input,
            ProgressListener monitor)
            throws ProcessException {

        if (this.started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        if (monitor == null) {
            // A no-op listener lets the rest of the method report progress without null checks.
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input, SA_SpatialLQFactory.inputFeatures, null);
            String fieldName1 = (String) ParamUtil.getParam(input, SA_SpatialLQFactory.fieldName1, null);
            String fieldName2 = (String) ParamUtil.getParam(input, SA_SpatialLQFactory.fieldName2, null);
            if (inputFeatures == null || fieldName1 == null || fieldName2 == null) {
                // Thrown inside the try, so the catch below reports it to the listener and the
                // caller only sees a null map.
                throw new NullPointerException("inputFeatures, fieldName1, fieldName2 parameters required");
            }
            // When searchDistance is absent, 0.0 is passed as the default and becomes the
            // operator's distance band.
            Double searchDistance = (Double) ParamUtil.getParam(input, SA_SpatialLQFactory.searchDistance, 0.0);

            monitor.setTask(Text.text("Processing Statistics"));
            monitor.progress(25f);

            if (monitor.isCanceled()) {
                // Returning here still runs the finally block, so the listener is disposed on
                // cancel too.
                return null; // user has canceled this operation
            }

            SimpleFeatureType srcType = inputFeatures.getSchema();
            // The name returned by validateProperty is the one looked up in the schema and later
            // passed to SpatialLQOp. If the schema has no such attribute, indexOf gives -1 and the
            // run ends with a reported error.
            fieldName1 = FeatureTypes.validateProperty(srcType, fieldName1);
            if (srcType.indexOf(fieldName1) == -1) {
                throw new NullPointerException(fieldName1 + " field does not exist!");
            }

            fieldName2 = FeatureTypes.validateProperty(srcType, fieldName2);
            if (srcType.indexOf(fieldName2) == -1) {
                throw new NullPointerException(fieldName2 + " field does not exist!");
            }

            // perform process
            SpatialLQOp process = new SpatialLQOp();
            process.setDistanceBand(searchDistance);
            // Only the features of the operator's result are kept; they go into the map under the
            // factory's RESULT key.
            SimpleFeatureCollection resultFc = process.execute(inputFeatures, fieldName1, fieldName2).getFeatures();

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(SA_SpatialLQFactory.RESULT.key, resultFc);

            monitor.complete();
            return resultMap;
        } catch (Exception eek) {
            // Every exception from the body ends here, including the NullPointerExceptions thrown
            // above: the listener is told and null is returned, so callers must check for a null
            // map.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            monitor.dispose();
        }
    }
}

/*
 * Converts a grid coverage into a feature collection as a single-run GeoTools process. The static
 * process method maps its string arguments to the CA_CoverageToFeaturesFactory keys and runs an
 * instance with no factory. execute reads them back with fallbacks of "3" and "1", turns textual
 * forms of the geometry type and weeding flag into numeric codes, and passes them to
 * RasterToVectorOp. The features come back under the RESULT key, and any exception after the start
 * check is reported to the listener and returns null.
 */
package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gridcoverage.conversion.RasterToVectorOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CA_CoverageToFeaturesProcess extends AbstractProcess {

    /**
     * Logger.
     */
    protected static final Logger LOGGER = Logging.getLogger(CA_CoverageToFeaturesProcess.class);

    private boolean started = false; // See execute() method

    protected CA_CoverageToFeaturesProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method that runs the coverage to features process with the given arguments.
     */
    public static SimpleFeatureCollection process(GridCoverage2D inputCoverage, String featureType, String weeding, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(CA_CoverageToFeaturesFactory.inputCoverage.key, inputCoverage);
        map.put(CA_CoverageToFeaturesFactory.featureType.key, featureType);
        map.put(CA_CoverageToFeaturesFactory.weeding.key, weeding);

        org.geotools.process.Process process = new CA_CoverageToFeaturesProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // A null map, from cancellation or a caught failure, becomes a null collection.
            SimpleFeatureCollection result = resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(CA_CoverageToFeaturesFactory.RESULT.key);
            return result;
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }

    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {

        // Outside the try, so a second run on one instance throws to the caller.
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

            GridCoverage2D inputCoverage = (GridCoverage2D) ParamUtil.getParam(input, CA_CoverageToFeaturesFactory.inputCoverage, null);
            String featureType = (String) ParamUtil.getParam(input, CA_CoverageToFeaturesFactory.featureType, "3");
            String weeding = (String) ParamUtil.getParam(input, CA_CoverageToFeaturesFactory.weeding, "1");

            //check if required parameters were supplied in input map 
            if (inputCoverage == null) {
                // Only the coverage is checked, and since this is caught below, the caller gets
                // null.
                throw new java.lang.NullPointerException("inputCoverage parameters required");
            }

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25.00f);

            if (monitor.isCanceled()) {
                return null;
            }
            // accept textual values as well as the numeric codes
            if (weeding.toUpperCase().contains("T")) {
                weeding = "1";
            } else if (weeding.toUpperCase().contains("F")) {
                weeding = "0";
            }
            // POINT is tested before LINE and POLY, so "MultiPoint" gives "1", "LineString" gives
            // "2", "MultiPolygon" gives "3", and the numeric codes pass through unchanged.
            if (featureType.toUpperCase().contains("POINT")) {
                featureType = "1";
            } else if (featureType.toUpperCase().contains("LINE")) {
                featureType = "2";
            } else if (featureType.toUpperCase().contains("POLY")) {
                featureType = "3";
            }

            SimpleFeatureCollection resultSfc = null;
            RasterToVectorOp process = new RasterToVectorOp();

            // The op receives the codes as strings; a value matching none of the tests above
            // reaches it as given.
            resultSfc = process.execute(inputCoverage, featureType, weeding);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(CA_CoverageToFeaturesFactory.RESULT.key, resultSfc);
            monitor.complete(); // same as 100%
            return resultMap;

        } catch (Exception eek) {
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Runs on every exit from the try, including cancellation and failure.
            monitor.dispose();
        }
    }

}

/*
 * Rasterizes a feature collection into a grid coverage, either from the values of one attribute or
 * from a single constant. The static process helper packs its arguments into a map under the
 * parameter keys of CA_FeaturesToCoverageFactory and runs a new instance through execute. Execute
 * reads the parameters and settles the extent and cell size. It then hands the work to
 * FeaturesToRasterOp and returns the coverage under the RESULT key, reporting each stage to the
 * progress listener. Each instance can be executed once.
 */
package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gridcoverage.conversion.FeaturesToRasterOp;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.util.StringHelper;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.util.ProgressListener;

public class CA_FeaturesToCoverageProcess extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(CA_FeaturesToCoverageProcess.class);
    /**
     * Single-use guard; once set, execute refuses every later call on the same instance.
     */
    private boolean started = Boolean.FALSE;

    /**
     * The factory may be null, as it is when the static process helper builds an instance itself.
     */
    protected CA_FeaturesToCoverageProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Converts the inputFeatures into a raster using the value of the given fieldName
     *
     * @param inputFeatures The inputFeatures
     * @param fieldName The fieldname or a numeric value
     * @param cellSize The cellsize for output raster
     * @param extent The extent for output raster
     * @param monitor Process monitor (may be null.)
     * @return the result coverage, or null on failure
     */
    public static GridCoverage2D process(
            org.geotools.data.simple.SimpleFeatureCollection inputFeatures,
            java.lang.String fieldName, java.lang.Double cellSize,
            org.geotools.geometry.jts.ReferencedEnvelope extent,
            org.opengis.util.ProgressListener monitor) {

        // Each call builds a new process instance, so the single-run guard never trips here. A
        // null result means execute returned no map, which happens on failure or on cancellation.
        Map<String, Object> map = new HashMap<>();
        Parameter param;

        param = CA_FeaturesToCoverageFactory.inputFeatures;
        map.put(param.key, inputFeatures);

        param = CA_FeaturesToCoverageFactory.fieldName;
        map.put(param.key, fieldName);

        param = CA_FeaturesToCoverageFactory.cellSize;
        map.put(param.key, cellSize);

        param = CA_FeaturesToCoverageFactory.extent;
        map.put(param.key, extent);

        org.geotools.process.Process process = new CA_FeaturesToCoverageProcess(null);
        GridCoverage2D result = null;
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            param = CA_FeaturesToCoverageFactory.RESULT;
            if (resultMap != null) {
                result = (GridCoverage2D) resultMap.get(param.key);
            }
        } catch (ProcessException e) {
            // Only ProcessException is caught and logged at FINER; execute already turns its own
            // failures into a null map.
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, org.opengis.util.ProgressListener monitor)
            throws ProcessException {
        // The check sits outside the try block, so a second call throws straight to the caller
        // without starting or disposing the listener.
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = Boolean.TRUE;
        // A null monitor is replaced by a listener that does nothing, so the progress calls below
        // need no null checks.
        ProgressListener progress = monitor != null ? monitor : new NullProgressListener();
        try {
            progress.started();
            progress.setTask(Text.text("Grabbing arguments"));
            progress.progress(10.0f);
            // Step 1: Identification of variables
            org.geotools.data.simple.SimpleFeatureCollection inputFeatures = //
                    (org.geotools.data.simple.SimpleFeatureCollection) ParamUtil.getParam(input, CA_FeaturesToCoverageFactory.inputFeatures, null);
            java.lang.String fieldName = //
                    (java.lang.String) ParamUtil.getParam(input, CA_FeaturesToCoverageFactory.fieldName, null);
            // Missing required inputs raise an exception that the catch block below reports to the
            // listener, and execute then returns null.
            if (inputFeatures == null || fieldName == null) {
                throw new NullPointerException("inputFeatures, fieldName parameterss required");
            }
            // A cell size of 0 means none was given; a size is then derived from the bounding box
            // below.
            java.lang.Double cellSize = //
                    (java.lang.Double) ParamUtil.getParam(input, CA_FeaturesToCoverageFactory.cellSize, 0.d);
            org.geotools.geometry.jts.ReferencedEnvelope extent = //
                    (org.geotools.geometry.jts.ReferencedEnvelope) ParamUtil.getParam(input, CA_FeaturesToCoverageFactory.extent, null);
            // Step 2: Main process
            progress.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            progress.progress(25.0f);
            // Cancellation is checked only once, before the raster work starts.
            if (progress.isCanceled()) {
                return null; // user has canceled this operation
            }
            // An explicit extent replaces the bounds of the features as the output area.
            ReferencedEnvelope boundingBox = inputFeatures.getBounds();
            if (extent != null) {
                boundingBox = extent;
            }
            // The default uses the shorter side of the box; a 1000 x 500 box gives 500 / 250 = 2.0
            // per cell.
            if (cellSize == 0) {
                cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250.0;
                LOGGER.warning("default cell size = " + cellSize);
            }
            GridCoverage2D resultGc = null;
            FeaturesToRasterOp process = new FeaturesToRasterOp();
            process.getRasterEnvironment().setCellSize(cellSize);
            process.getRasterEnvironment().setExtent(boundingBox);
            // A numeric fieldName is burned as a constant, in the narrowest type that parses it.
            // For example, "100" becomes a Short, "40000" overflows short and becomes an Integer,
            // and "2.5" fails both and becomes a Float.
            if (StringHelper.isNumeric(fieldName)) {
                try {
                    short fieldValue = Short.parseShort(fieldName);
                    resultGc = process.execute(inputFeatures, new Short(fieldValue));
                } catch (NumberFormatException exShort) {
                    try {
                        int fieldValue = Integer.parseInt(fieldName);
                        resultGc = process.execute(inputFeatures, new Integer(fieldValue));
                    } catch (NumberFormatException exInt) {
                        try {
                            float fieldValue = Float.parseFloat(fieldName);
                            resultGc = process.execute(inputFeatures, new Float(fieldValue));
                        } catch (NumberFormatException exFloat) {
                            throw new NullPointerException("input fieldName is invalid Number");
                        }
                    }
                }
            } else {
                // Otherwise fieldName names an attribute. It is replaced by whatever
                // FeatureTypes.validateProperty returns, and that name must exist in the schema.
                SimpleFeatureType srcType = inputFeatures.getSchema();
                fieldName = FeatureTypes.validateProperty(srcType, fieldName);
                if (srcType.indexOf(fieldName) == -1) {
                    String msg = "inputFeatures does not contain [" + fieldName + "] property";
                    throw new NullPointerException(msg);
                }
                resultGc = process.execute(inputFeatures, fieldName);
            }
            // Step 3: Encode result
            progress.setTask(Text.text("Encoding result"));
            progress.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CA_FeaturesToCoverageFactory.RESULT.key, resultGc);
            progress.complete(); // same as 100%
            return resultMap;
        } catch (Exception eek) {
            progress.exceptionOccurred(eek);
            return null;
        } finally {
            progress.dispose();
        }
    }
}

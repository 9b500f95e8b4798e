/*
 * Rasterizes a single JTS geometry into a grid coverage. The static process helper maps its
 * arguments to the parameter keys of CA_GeometryToCoverageFactory and runs a new instance. Execute
 * reads the inputs with defaults and settles the cell size and the CRS. It then picks short or
 * float pixels from pixelType and delegates to GeometryToRasterOp, returning the coverage under
 * the RESULT key. Each instance runs once.
 */
package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gridcoverage.conversion.GeometryToRasterOp;
import com.brinorex.process.ParamUtil;
import org.locationtech.jts.geom.Envelope;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CA_GeometryToCoverageProcess
        extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(CA_GeometryToCoverageProcess.class);
    /**
     * Single-use guard, set at the start of the first execute.
     */
    private boolean started = Boolean.FALSE;

    protected CA_GeometryToCoverageProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Converts the inputGeometry into a raster
     *
     * @param inputGeometry The inputGeometry
     * @param forcedCRS Output forced CRS
     * @param pixelType Output pixel type: 1(Integer, default), 2(Float)
     * @param defaultValue Pixel's default value: 1(default)
     * @param cellSize The cell size for the output gridcoverage
     * @param monitor Process monitor (may be null.)
     * @return the result coverage, or null on failure
     */
    public static GridCoverage2D process(
            org.locationtech.jts.geom.Geometry inputGeometry,
            org.opengis.referencing.crs.CoordinateReferenceSystem forcedCRS,
            java.lang.String pixelType, java.lang.Double defaultValue,
            java.lang.Double cellSize,
            org.opengis.util.ProgressListener monitor) {

        // The Double defaultValue is stored under a parameter typed as Number, which execute reads
        // back as Number.
        Map<String, Object> map = new HashMap<>();
        Parameter param;

        param = CA_GeometryToCoverageFactory.inputGeometry;
        map.put(param.key, inputGeometry);

        param = CA_GeometryToCoverageFactory.forcedCRS;
        map.put(param.key, forcedCRS);

        param = CA_GeometryToCoverageFactory.pixelType;
        map.put(param.key, pixelType);

        param = CA_GeometryToCoverageFactory.defaultValue;
        map.put(param.key, defaultValue);

        param = CA_GeometryToCoverageFactory.cellSize;
        map.put(param.key, cellSize);

        org.geotools.process.Process process = new CA_GeometryToCoverageProcess(null);
        GridCoverage2D result = null;
        try {
            // A new instance is built for every call, so the run-once guard does not apply to this
            // helper.
            Map<String, Object> resultMap = process.execute(map, monitor);
            param = CA_GeometryToCoverageFactory.RESULT;
            if (resultMap != null) {
                result = (GridCoverage2D) resultMap.get(param.key);
            }
        } catch (ProcessException e) {
            // Only ProcessException is logged; other failures inside execute already produce a
            // null map and therefore a null result.
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, org.opengis.util.ProgressListener monitor)
            throws ProcessException {
        // The guard is outside the try block, so the IllegalStateException reaches the caller
        // directly.
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = Boolean.TRUE;
        ProgressListener progress = monitor != null ? monitor : new NullProgressListener();
        try {
            progress.started();
            progress.setTask(Text.text("Grabbing arguments"));
            progress.progress(10.0f);
            // Step 1: Identification of variables
            org.locationtech.jts.geom.Geometry inputGeometry = //
                    (org.locationtech.jts.geom.Geometry) ParamUtil.getParam(input, CA_GeometryToCoverageFactory.inputGeometry, null);
            org.opengis.referencing.crs.CoordinateReferenceSystem forcedCRS = //
                    (org.opengis.referencing.crs.CoordinateReferenceSystem) ParamUtil.getParam(input, CA_GeometryToCoverageFactory.forcedCRS, null);
            java.lang.String pixelType = //
                    (java.lang.String) ParamUtil.getParam(input, CA_GeometryToCoverageFactory.pixelType, "1");
            java.lang.Number defaultValue = //
                    (java.lang.Number) ParamUtil.getParam(input, CA_GeometryToCoverageFactory.defaultValue, 1);
            java.lang.Double cellSize = //
                    (java.lang.Double) ParamUtil.getParam(input, CA_GeometryToCoverageFactory.cellSize, 0.d);
            // The geometry is the only required input, and it is checked after all parameters are
            // read.
            if (inputGeometry == null) {
                throw new NullPointerException("inputGeometry parameter required");
            }
            // Step 2: Main process
            progress.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            progress.progress(25.0f);
            if (progress.isCanceled()) {
                return null; // user has canceled this operation
            }
            // This covers both a missing and a zero cell size. A 1000 x 400 envelope gives
            // min(1000, 400) / 250 = 1.6.
            if (cellSize==null || cellSize == 0){
                Envelope extent = inputGeometry.getEnvelopeInternal();
                cellSize = Math.min(extent.getWidth(), extent.getHeight()) / 250.0;
                LOGGER.warning("default cell size = " + cellSize);
            }
            GridCoverage2D resultGc = null;
            GeometryToRasterOp process = new GeometryToRasterOp();
            process.getRasterEnvironment().setCellSize(cellSize);
            // A CRS carried in the geometry's user data is used only when the caller gave no
            // forcedCRS.
            if (forcedCRS == null && inputGeometry.getUserData() != null
                    && inputGeometry.getUserData() instanceof org.opengis.referencing.crs.CoordinateReferenceSystem) {
                forcedCRS = (org.opengis.referencing.crs.CoordinateReferenceSystem) inputGeometry.getUserData();
            }
            // Matching is case-insensitive and by substring. "1", "int" and "Integer" select short
            // pixels, while "2" and "Float" select float pixels.
            pixelType = pixelType.toUpperCase();
            if (pixelType.contains("1") || pixelType.contains("I")) {
                // shortValue narrows the default value, so 2.7 is written as 2.
                resultGc = process.execute(inputGeometry,forcedCRS, defaultValue.shortValue());
            } else {
                resultGc = process.execute(inputGeometry,forcedCRS, defaultValue.floatValue());
            }
            // Step 3: Encode result
            progress.setTask(Text.text("Encoding result"));
            progress.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CA_GeometryToCoverageFactory.RESULT.key, resultGc);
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

/*
 * Runs a point density raster calculation as a GeoTools process. Callers either pass a parameter
 * map to execute or use the static process helper, which builds that map and unwraps the coverage.
 * execute reads the inputs through ParamUtil and fills in a default extent, cell size and circular
 * neighborhood when they are missing. It then configures a RasterPointDensityOp with them and
 * returns its coverage under the factory's result key. Progress goes to the monitor at fixed
 * steps, a cancel before the computation or any exception yields a null result, and each instance
 * may run execute only once.
 */
package com.brinorex.process.gridcoverage.density;

import com.brinorex.gridcoverage.RasterNeighborhood;
import com.brinorex.gridcoverage.density.RasterPointDensityOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CA_PointDensityProcess extends AbstractProcess {
    protected static final Logger LOGGER = Logging.getLogger(CA_PointDensityProcess.class);
    /**
     * Set on the first execute call, so a second call on the same instance throws
     * IllegalStateException before the monitor is touched.
     */
    private boolean started = false;

    protected CA_PointDensityProcess(ProcessFactory factory) {
        super(factory);
    }

    /**
     * Returns the factory given to the constructor, which is null for instances created by the
     * static helper.
     */
    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Null arguments are stored as they are and resolved by the ParamUtil fallbacks in execute;
     * failure or cancellation comes back as null rather than as an exception.
     */
    public static GridCoverage2D process(SimpleFeatureCollection inputFeatures, String populationField,
            String neighborhood, Double cellSize, ReferencedEnvelope extent, ProgressListener monitor) {
        // setup arguments
        Map<String, Object> map = new HashMap<>();
        map.put(CA_PointDensityFactory.inputFeatures.key, inputFeatures);
        map.put(CA_PointDensityFactory.populationField.key, populationField);
        map.put(CA_PointDensityFactory.neighborhood.key, neighborhood);
        map.put(CA_PointDensityFactory.cellSize.key, cellSize);
        map.put(CA_PointDensityFactory.extent.key, extent);

        // run the process
        org.geotools.process.Process process = new CA_PointDensityProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // execute returns null when the process failed or was canceled
            return resultMap == null ? null : (GridCoverage2D) resultMap.get(CA_PointDensityFactory.RESULT.key);
        } catch (ProcessException e) {
            // Logged only at FINER, so the caller sees just the null result unless that level is
            // enabled.
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException {
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // A no-op listener lets the rest of the method call the monitor without null checks.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }
        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input,
                    CA_PointDensityFactory.inputFeatures, null);
            // The NullPointerException is caught below and reported to the monitor, so a missing
            // input gives a null result.
            if (inputFeatures == null) {
                throw new NullPointerException("inputFeatures parameters required");
            }

            String populationField = (String) ParamUtil.getParam(input, CA_PointDensityFactory.populationField, null);
            String neighborhood = (String) ParamUtil.getParam(input, CA_PointDensityFactory.neighborhood, null);
            // The 0.0 fallback means no cell size was given, and one is derived further down.
            Double cellSize = (Double) ParamUtil.getParam(input, CA_PointDensityFactory.cellSize, 0.0);
            ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, CA_PointDensityFactory.extent,
                    null);

            // PROCESS
            monitor.setTask(Text.text("Processing " + getClass().getSimpleName()));
            monitor.progress(25.0f);

            // This is the only cancellation point; once the density op starts it runs to the end,
            // and returning here still disposes the monitor without calling complete.
            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }

            final ReferencedEnvelope boundingBox;
            ReferencedEnvelope b = inputFeatures.getBounds();
            // An explicit extent wins; the feature bounds are used only when it is null, and both
            // defaults below are derived from whichever is chosen.
            boundingBox = (extent != null) ? extent : b;

            // derive a default cell size from the extent when none is given
            if (cellSize == null || Double.isNaN(cellSize) || cellSize == 0) {
                // Null, NaN or zero each lead here; for a 5000 by 2000 extent, 2000 / 250 gives 8
                // map units per cell, about 250 cells across the shorter side.
                cellSize = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 250;
                LOGGER.warning("default cell size = " + cellSize);
            }

            // build the search neighborhood
            double searchRadius = 0.0;
            RasterNeighborhood rnh = new RasterNeighborhood();
            if (neighborhood != null && neighborhood.trim().length() > 0) {
                // Uppercasing makes the keyword case-insensitive: "circle+500" becomes
                // "CIRCLE+500", which splits into ["CIRCLE", "500"] and gives a radius of 500 map
                // units.
                neighborhood = neighborhood.toUpperCase();
                String[] arrParams = neighborhood.split("\\+"); // e.g.
                                                                // CIRCLE+Radius,
                                                                // RECTANGLE+Width+Height
                if (neighborhood.contains("CIRCLE")) {
                    // Because contains is used, any text holding CIRCLE takes this branch, and a
                    // missing radius part gives a radius of 0.
                    searchRadius = arrParams.length >= 2 ? Double.parseDouble(arrParams[1]) : 0;
                    rnh.setCircle(searchRadius, RasterNeighborhood.NeighborUnits.MAP);
                } else {
                    // Only the part count is checked, so any keyword other than CIRCLE is read as
                    // a rectangle: "RECTANGLE+100+50" gives width 100 and height 50; with fewer
                    // parts rnh stays as constructed, and non-numeric parts throw
                    // NumberFormatException, which ends in a null result.
                    if (arrParams.length >= 3) {
                        double width = Double.parseDouble(arrParams[1]);
                        double height = Double.parseDouble(arrParams[2]);
                        rnh.setRectangle(width, height, RasterNeighborhood.NeighborUnits.MAP);
                        searchRadius = width;
                    }
                }
            } else { // default: Circle + Search Radius = 1/30 of the shorter extent side
                // For a 5000 by 2000 extent the default radius is 2000 / 30, about 66.67 map
                // units.
                searchRadius = Math.min(boundingBox.getWidth(), boundingBox.getHeight()) / 30;
                rnh.setCircle(searchRadius, RasterNeighborhood.NeighborUnits.MAP);
                LOGGER.warning("default neighborhood = Circle + Radius(" + searchRadius + ")");
            }

            // perform the process
            GridCoverage2D resultGc = null;

            // Extent, cell size and neighborhood are all set before execute, so the op runs with
            // the values resolved above.
            RasterPointDensityOp process = new RasterPointDensityOp();
            process.getRasterEnvironment().setExtent(boundingBox);
            process.getRasterEnvironment().setCellSize(cellSize);
            process.setNeighbor(rnh);

            resultGc = process.execute(inputFeatures, populationField);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);

            // collect results
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CA_PointDensityFactory.RESULT.key, resultGc);
            // complete is reached only on the success path.
            monitor.complete();
            return resultMap;
        } catch (Exception eek) {
            // Any exception, including the missing-input and number-parsing cases above or a
            // failure inside the op, is handed to the monitor instead of propagating.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Runs on every exit, including cancellation and failure.
            monitor.dispose();
        }
    }
}

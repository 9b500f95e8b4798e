/*
 * Reclassifies the cell values of a grid coverage by a ranges string as a single-run GeoTools
 * process. The static process method maps its two arguments to the CA_ReclassFactory keys and runs
 * an instance with no factory. execute checks that both the coverage and the ranges are present,
 * hands them with the progress listener to RasterReclassOp, and returns the op's coverage under
 * the RESULT key. Any exception after the start check is passed to the listener and yields null.
 */
package com.brinorex.process.gridcoverage.classification;

import com.brinorex.gridcoverage.reclass.RasterReclassOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class CA_ReclassProcess extends AbstractProcess {

    /**
     * Logger.
     */
    protected static final Logger LOGGER = Logging.getLogger(CA_ReclassProcess.class);

    /**
     * Flipped by the first execute call and never reset.
     */
    private boolean started = false; // See execute() method

    protected CA_ReclassProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Convenience method that runs the reclassification process with the given arguments.
     *
     * @return the resulting coverage, or null if the process failed
     */
    public static GridCoverage2D process(GridCoverage2D inputCoverage, String reclassifyRanges, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(CA_ReclassFactory.inputCoverage.key, inputCoverage);
        map.put(CA_ReclassFactory.reclassifyRanges.key, reclassifyRanges);

        org.geotools.process.Process process = new CA_ReclassProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // A null map, from cancellation or a caught failure, becomes a null coverage.
            GridCoverage2D result = resultMap == null ? null : (GridCoverage2D) resultMap.get(CA_ReclassFactory.RESULT.key);
            return result;
        } catch (ProcessException e) {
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

        if (monitor == null) {
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10.0f);

            GridCoverage2D inputCoverage = (GridCoverage2D) ParamUtil.getParam(input, CA_ReclassFactory.inputCoverage, null);
            // No fallback is given for the ranges, so they are required just like the coverage.
            String reclassifyRanges = (String) ParamUtil.getParam(input, CA_ReclassFactory.reclassifyRanges, null);

            //check if required parameters were supplied in input map 
            if (inputCoverage == null || reclassifyRanges == null) {
                // Thrown inside the try, so the caller sees a null result rather than this
                // exception.
                throw new java.lang.NullPointerException("inputCoverage and reclassifyRanges parameters required");
            }

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25.00f);

            if (monitor.isCanceled()) {
                return null;
            }
            GridCoverage2D resultGc = null;

            RasterReclassOp process = new RasterReclassOp();
            // The op reports on the same listener execute uses, before execute itself sets 90
            // percent and completes it.
            process.Progress = monitor;

            resultGc = process.reclass(inputCoverage, reclassifyRanges);

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<String, Object>();

            resultMap.put(CA_ReclassFactory.RESULT.key, resultGc);
            monitor.complete(); // same as 100%
            return resultMap;

        } catch (Exception eek) {
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            // Disposes the listener on every exit, including the early return on cancellation.
            monitor.dispose();
        }
    }

}

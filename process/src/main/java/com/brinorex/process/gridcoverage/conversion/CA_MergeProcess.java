/*
 * Merges two to four grid coverages into one with RasterMergeOp. The static process helper maps
 * its arguments to the CA_MergeFactory parameter keys and runs a new instance. Execute requires
 * the first two coverages and adds the optional third and fourth when present. It resolves
 * mergeType to a RasterMergeOp.MergeType constant and returns the merged coverage under the RESULT
 * key. Progress is reported to the listener, and each instance runs once.
 */
package com.brinorex.process.gridcoverage.conversion;

import com.brinorex.gridcoverage.tool.RasterMergeOp;
import com.brinorex.process.ParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class CA_MergeProcess
        extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(CA_MergeProcess.class);
    /**
     * Single-use guard, set at the start of the first execute.
     */
    private boolean started = Boolean.FALSE;

    protected CA_MergeProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Merges the given coverages into a new coverage
     * @param coverage1 for merging
     * @param coverage2 for merging
     * @param coverage3 for merging
     * @param coverage4 for merging
     * @param mergeType The method used to merge overlapping areas
     * @param monitor Process monitor (may be null.)
     * @return the result coverage, or null on failure
     */
    public static GridCoverage2D process(org.geotools.coverage.grid.GridCoverage2D coverage1,
            org.geotools.coverage.grid.GridCoverage2D coverage2,
            org.geotools.coverage.grid.GridCoverage2D coverage3,
            org.geotools.coverage.grid.GridCoverage2D coverage4,
            java.lang.String mergeType,
            org.opengis.util.ProgressListener monitor) {

        // Null optional arguments are stored too; execute simply skips null coverages.
        Map<String, Object> map = new HashMap<>();
        Parameter param;

        param = CA_MergeFactory.coverage1;
        map.put(param.key, coverage1);

        param = CA_MergeFactory.coverage2;
        map.put(param.key, coverage2);

        param = CA_MergeFactory.coverage3;
        map.put(param.key, coverage3);

        param = CA_MergeFactory.coverage4;
        map.put(param.key, coverage4);

        param = CA_MergeFactory.mergeType;
        map.put(param.key, mergeType);

        org.geotools.process.Process process = new CA_MergeProcess(null);
        GridCoverage2D result = null;
        try {
            // A new instance is built per call, so the run-once guard never trips here; a null map
            // leaves the result null.
            Map<String, Object> resultMap = process.execute(map, monitor);
            param = CA_MergeFactory.RESULT;
            if (resultMap != null) {
                result = (GridCoverage2D) resultMap.get(param.key);
            }
        } catch (ProcessException e) {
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
            org.geotools.coverage.grid.GridCoverage2D coverage1;
            coverage1 = (org.geotools.coverage.grid.GridCoverage2D) ParamUtil.getParam(input, CA_MergeFactory.coverage1 ,null);
            org.geotools.coverage.grid.GridCoverage2D coverage2;
            coverage2 = (org.geotools.coverage.grid.GridCoverage2D) ParamUtil.getParam(input, CA_MergeFactory.coverage2 ,null);
            org.geotools.coverage.grid.GridCoverage2D coverage3;
            coverage3 = (org.geotools.coverage.grid.GridCoverage2D) ParamUtil.getParam(input, CA_MergeFactory.coverage3 ,null);
            org.geotools.coverage.grid.GridCoverage2D coverage4;
            coverage4 = (org.geotools.coverage.grid.GridCoverage2D) ParamUtil.getParam(input, CA_MergeFactory.coverage4 ,null);
            java.lang.String mergeType;
            // "First" is used as the fallback merge type.
            mergeType = (java.lang.String) ParamUtil.getParam(input, CA_MergeFactory.mergeType ,"First");

            // A missing required coverage raises an exception that the catch block turns into a
            // listener report and a null map.
            if (coverage1 == null || coverage2 == null) {
                throw new NullPointerException("coverage1, coverage2 parameters required");
            }
            // Step 2: Main process
            progress.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            progress.progress(25.0f);
            if (progress.isCanceled()) {
                return null; // user has canceled this operation
            }
            GridCoverage2D resultGc = null;
            RasterMergeOp.MergeType mType;
            // For example, " last " becomes LAST. A name with no matching constant makes valueOf
            // throw IllegalArgumentException, which ends in a null map.
            mType = RasterMergeOp.MergeType.valueOf(mergeType.trim().toUpperCase());
            // The list always follows parameter numbering, coverage1 first, and holds two to four
            // entries.
            List<GridCoverage2D> coverages = new ArrayList<>();
            coverages.add(coverage1);
            coverages.add(coverage2);
            if (coverage3!=null) coverages.add(coverage3);
            if (coverage4!=null) coverages.add(coverage4);
            RasterMergeOp process = new RasterMergeOp();
            resultGc = process.execute(coverages, mType);

            // Step 3: Encode result
            progress.setTask(Text.text("Encoding result"));
            progress.progress(90.0f);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CA_MergeFactory.RESULT.key, resultGc);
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

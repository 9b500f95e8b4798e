/*
 * Runs the fishnet grid builder as a GeoTools process. execute reads the inputs under the
 * factory's keys, fills in a missing extent, picks a sizing mode, hands the work to FishnetOp and
 * returns the features under the result key. The static process helper follows the same path for
 * direct Java callers by building the input map and unwrapping the result. Each instance runs
 * once, guarded by the started flag, and caught failures are reported to the progress listener
 * with a null return instead of being thrown.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.FishnetOp;
import com.brinorex.process.ParamUtil;
import org.locationtech.jts.geom.Geometry;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.ProgressListener;

public class VA_FishnetProcess extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(VA_FishnetProcess.class);
    /**
     * Set by the first execute call and never reset, so a second call on the same instance throws
     * IllegalStateException.
     */
    private boolean started = false;

    public VA_FishnetProcess(ProcessFactory factory) {
        super(factory);
    }

    public ProcessFactory getFactory() {
        return super.factory;
    }

    public static SimpleFeatureCollection process(
            ReferencedEnvelope extent,
            Geometry boundary,
            Boolean boundaryInside,          
            Integer rows,
            Integer columns,        
            Double width,   
            Double height,   
            ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();
        // Args
        map.put(VA_FishnetFactory.extent.key, extent);
        map.put(VA_FishnetFactory.boundary.key, boundary);
        map.put(VA_FishnetFactory.boundaryInside.key, boundaryInside);
        map.put(VA_FishnetFactory.rows.key, rows);
        map.put(VA_FishnetFactory.columns.key, columns);
        map.put(VA_FishnetFactory.width.key, width);
        map.put(VA_FishnetFactory.height.key, height);

        // A fresh instance with no factory is made for each call, so the run-once rule never
        // blocks repeated calls to this helper.
        org.geotools.process.Process process = new VA_FishnetProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            // execute returns null on cancellation or on any caught failure, so this helper
            // returns null in those cases too.
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_FishnetFactory.RESULT.key);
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
            // A no-op listener lets the code below report progress without null checks.
            monitor = new NullProgressListener();
        }

        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10);

            // report progress
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // Cancel check
            if (monitor.isCanceled()) {
                // A cancelled run returns null before any input is read; the finally block still
                // disposes the listener.
                return null;
            }

            // Grab arguments
            // .. extent/ boundary
            ReferencedEnvelope extent = (ReferencedEnvelope) ParamUtil.getParam(input, VA_FishnetFactory.extent, null);
            Geometry boundary = (Geometry) ParamUtil.getParam(input, VA_FishnetFactory.boundary, null);
            if (extent == null && boundary == null) {
                // Thrown inside the outer try, so the caller only sees a null result, after
                // exceptionOccurred has been called.
                throw new NullPointerException("extent or boundary parameters required");
            }
            
            Boolean boundaryInside = (Boolean) ParamUtil.getParam(input, VA_FishnetFactory.boundaryInside, false);
       
            // rows-columns Or width-height
            Integer rows = (Integer) ParamUtil.getParam(input, VA_FishnetFactory.rows, 0);
            Integer columns = (Integer) ParamUtil.getParam(input, VA_FishnetFactory.columns, 0);
            
            Double width = (Double) ParamUtil.getParam(input, VA_FishnetFactory.width, 0.0);
            Double height = (Double) ParamUtil.getParam(input, VA_FishnetFactory.height, 0.0);           

            try {
                SimpleFeatureSource sfc = null;
                // Calculate
                FishnetOp process = new FishnetOp();
                process.setGeometryBoundary(boundary);
                process.setBoundaryInside(boundaryInside);

                if (boundary == null) {
                   // With no boundary there is nothing to keep cells inside, so the flag is
                   // cleared whatever the caller passed.
                   process.setBoundaryInside(false);
                }
                if(extent == null){
                    CoordinateReferenceSystem crs = null;
                    // The boundary is non-null here because the earlier check requires it when
                    // extent is missing. Its CRS is taken from user data only when that object is
                    // a CoordinateReferenceSystem; otherwise the envelope built from its bounding
                    // box has a null CRS.
                    if(boundary.getUserData() !=null && boundary.getUserData() instanceof CoordinateReferenceSystem)
                    {
                        crs = (CoordinateReferenceSystem) boundary.getUserData();
                    }
                    extent = new ReferencedEnvelope(boundary.getEnvelopeInternal(), crs);
                }
                
                // Counts win over sizes. For example, with rows 10, columns 5, width 100 and
                // height 100, the grid is built from 5 columns and 10 rows and the sizes are
                // ignored. FishnetOp receives columns before rows.
                if (rows > 0 && columns > 0) {
                    sfc = process.execute(extent, columns, rows);
                } else if (width > 0  && height > 0) {
                    sfc = process.execute(extent,width, height);
                   
                }          
                
               // When neither pair is fully positive, no branch runs and sfc stays null, so the
               // result map holds null under the result key instead of an error.
               resultFc = (sfc == null) ? null :sfc.getFeatures();

            } catch (Exception ex) {
                monitor.exceptionOccurred(ex);
                // A FishnetOp failure ends the run here, before the 90 percent stage is reported.
                return null;
            }
            // report progress
            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            // Put result into a Map
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_FishnetFactory.RESULT.key, resultFc);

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

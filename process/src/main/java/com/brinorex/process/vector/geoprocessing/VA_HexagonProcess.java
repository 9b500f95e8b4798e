/*
 * Runs HexagonOp as a GeoTools process to build a hexagon grid over an extent. execute reads the
 * extent, side length, optional bounds collection and orientation from the input map, runs the op,
 * and stores the features under VA_HexagonFactory.RESULT's key. The static process method packs
 * its arguments into such a map, runs a new instance and unwraps the result. It returns null when
 * execute returns null, or logs and returns null when execute throws ProcessException. Each
 * instance runs once, and the monitor steps through 10, 25 and 90 before complete.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.HexagonOp;
import com.brinorex.process.ParamUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.grid.hexagon.HexagonOrientation;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class VA_HexagonProcess extends AbstractProcess {

	protected static final Logger LOGGER =
            Logging.getLogger(VA_HexagonProcess.class);
    
    /**
     * Set on the first call to execute, so a second call on the same instance throws
     * IllegalStateException; every run needs a new instance.
     */
    private boolean started;


    public VA_HexagonProcess(ProcessFactory factory) {
        super(factory);

        this.started = false;
    }


    public ProcessFactory getFactory() {
        return factory;
    }


    /**
     * A null monitor is replaced inside execute by a NullProgressListener. No monitor events are
     * seen by the caller when null is passed.
     */
    public static SimpleFeatureCollection process(ReferencedEnvelope extent, SimpleFeatureCollection boundsSource,
    		Double sideLen, HexagonOrientation orientation, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();

        map.put(VA_HexagonFactory.extent.key, extent);
        map.put(VA_HexagonFactory.boundsSource.key, boundsSource);
        map.put(VA_HexagonFactory.sideLen.key, sideLen);
        map.put(VA_HexagonFactory.orientation.key, orientation);

        // A new instance with no factory, so getFactory returns null for it. Being new, it always
        // passes the run-once check.
        org.geotools.process.Process process = new VA_HexagonProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_HexagonFactory.RESULT.key);
        }
        catch( ProcessException e ) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
            return null;
        }
    }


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
            monitor.progress(10);

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // The cancel check runs before any parameter is read, so a cancelled run returns null
            // without validating the input, and the finally block still disposes the monitor.
            if (monitor.isCanceled()) {
                return null;
            }

            ReferencedEnvelope extent = (ReferencedEnvelope)ParamUtil.getParam(input,
					VA_HexagonFactory.extent, null);

            Double sideLen = (Double)ParamUtil.getParam(input, VA_HexagonFactory.sideLen, 0.0);

            // A zero or negative side length is rejected along with a missing extent. The
            // NullPointerException reaches the outer catch, which reports it to the monitor and
            // returns null instead of throwing.
            if (extent == null || sideLen <= 0) {
            	throw new NullPointerException("extent or sideLen parameters required");
            }
            
            SimpleFeatureCollection boundsSource = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_HexagonFactory.boundsSource, null);
			
            // Orientation falls back to FLAT when not supplied.
            HexagonOrientation orientation = (HexagonOrientation)ParamUtil.getParam(input,
					VA_HexagonFactory.orientation, HexagonOrientation.FLAT);
			
						
			SimpleFeatureCollection resultFc = null;
			try {
				
				HexagonOp process = new HexagonOp();
				process.setOrientation(orientation);
				// setBoundsSource is called only when a bounds collection was given.
				if (boundsSource != null) {
					process.setBoundsSource(boundsSource);
				}
											
				SimpleFeatureSource sfc = process.execute(extent, sideLen);
				
				// A null source from HexagonOp becomes an empty DefaultFeatureCollection, so a
				// successful run never stores a null RESULT value.
				if (sfc == null) {
					resultFc = new DefaultFeatureCollection();
				}
				else {
					resultFc = sfc.getFeatures();
				}
				
			} catch(Exception ex) {
				// Failures during generation go to the monitor, and execute returns null.
				monitor.exceptionOccurred(ex);
				return null;
			}

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_HexagonFactory.RESULT.key, resultFc);

            monitor.complete();

            return resultMap;
        }
        catch( Exception failure ) {
            monitor.exceptionOccurred(failure);
            return null;
        }
        finally {
            // Runs on every path, including the early cancel return and both catch blocks.
            monitor.dispose();
        }
    }
}

/*
 * Buffers a feature collection, or a single geometry, at several distances with
 * MultipleRingBufferOp as a GeoTools process. execute validates the inputs, reads the dissolve,
 * outside and style settings, and turns the distance string into a double array. It converts the
 * style strings into JTS BufferParameters constants, then configures and runs the op. The result
 * goes under VA_MultipleRingBufferFactory.RESULT's key. The static process method puts no style
 * entries in its map, and instances are single-use.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.DissolveType;
import com.brinorex.geoprocessing.proximity.MultipleRingBufferOp;
import com.brinorex.process.ParamUtil;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class VA_MultipleRingBufferProcess extends AbstractProcess {

	protected static final Logger LOGGER =
            Logging.getLogger(VA_MultipleRingBufferProcess.class);
    
    /**
     * Set on the first execute so the same instance cannot run twice.
     */
    private boolean started;


    public VA_MultipleRingBufferProcess(ProcessFactory factory) {
        super(factory);

        this.started = false;
    }


    public ProcessFactory getFactory() {
        return factory;
    }


    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures, Geometry inputGeometry,
    		String distance, DissolveType dissolveType, Boolean outside, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();

        map.put(VA_MultipleRingBufferFactory.inputFeatures.key, inputFeatures);
        map.put(VA_MultipleRingBufferFactory.inputGeometry.key, inputGeometry);
        map.put(VA_MultipleRingBufferFactory.distance.key, distance);
        map.put(VA_MultipleRingBufferFactory.dissolveType.key, dissolveType);
        map.put(VA_MultipleRingBufferFactory.outside.key, outside);

        // The factory is null, so getFactory on this instance returns null.
        org.geotools.process.Process process = new VA_MultipleRingBufferProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_MultipleRingBufferFactory.RESULT.key);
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

            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_MultipleRingBufferFactory.inputFeatures, null);

            Geometry inputGeometry = (Geometry)ParamUtil.getParam(input,
					VA_MultipleRingBufferFactory.inputGeometry, null);
            
            // At least one of the two inputs must be present. The exception is reported to the
            // monitor by the outer catch, and execute returns null.
            if (inputFeatures == null && inputGeometry == null) {
            	throw new NullPointerException("inputFeatures or inputGeometry parameters required");
            }
            
            String distances = (String)ParamUtil.getParam(input,
					VA_MultipleRingBufferFactory.distance, null);
            
            // Blank strings such as "  " are rejected here, before any parsing.
            if (distances == null || distances.trim().isEmpty()) {
            	throw new NullPointerException("distances parameter required");
            }
            
            Boolean outside = (Boolean)ParamUtil.getParam(input, VA_MultipleRingBufferFactory.outside, Boolean.FALSE);
            
            DissolveType dissolveType = (DissolveType)ParamUtil.getParam(input,
					VA_MultipleRingBufferFactory.dissolveType, DissolveType.None);

					
			// The three style settings are read through VA_BufferFactory's parameter definitions,
			// with fallbacks "1", "1" and 24.
			String endCapStyle = (String)ParamUtil.getParam(input,
							VA_BufferFactory.endCapStyle, "1");
					
			String joinStyle = (String)ParamUtil.getParam(input,
							VA_BufferFactory.joinStyle, "1");
							
			Integer quadrantSegments = (Integer)ParamUtil.getParam(input,
							VA_BufferFactory.quadrantSegments, 24);
            
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // The cancel check comes after validation, so a cancelled run still fails on missing
            // inputs first.
            if (monitor.isCanceled()) {
                return null;
            }
			
			SimpleFeatureCollection resultFc = null;
			try {

				//Changing distance values of CSV format string to the array of double data

				String[] arrDistance = distances.split(",");
				double[] dblArrDistance = new double[arrDistance.length];
				for (int k = 0; k < arrDistance.length; k++) {
					try {
						dblArrDistance[k] = Double.parseDouble(arrDistance[k].trim());
					} catch (NumberFormatException nfe) {
						// Rethrown with the same message. The catch below reports it to the
						// monitor, and execute returns null.
						throw new NumberFormatException(nfe.getMessage());
					}
				}
						
				// Upper-casing makes the substring tests below case-insensitive, so "flat" matches
				// "FLAT".
				endCapStyle = endCapStyle.toUpperCase();
				joinStyle = joinStyle.toUpperCase();
						
				int endcap = BufferParameters.CAP_ROUND;
				// The FLAT test runs first, so a value matching both, such as "23", selects
				// CAP_FLAT.
				if (endCapStyle.contains("FLAT") || endCapStyle.contains("2")) {
					endcap = BufferParameters.CAP_FLAT;
				} else if (endCapStyle.contains("SQUARE") || endCapStyle.contains("3")) {
					endcap = BufferParameters.CAP_SQUARE;
				} 
						
				int join = BufferParameters.JOIN_ROUND;
				// "MIT" covers both "MITRE" and "MITER".
				if (joinStyle.contains("MIT") || joinStyle.contains("2")) {
					join = BufferParameters.JOIN_MITRE;
				} else if (joinStyle.contains("BEVEL") || joinStyle.contains("3")) {
					join = BufferParameters.JOIN_BEVEL;
				}
								
				MultipleRingBufferOp process = new MultipleRingBufferOp();
				// Only DissolveType.All enables dissolving; None or any other value leaves buffers
				// undissolved.
				process.setDissolve(dissolveType == DissolveType.All);
				process.setOutside(outside);
				process.setQuadrantSegments(quadrantSegments);
				process.setEndCapStyle(endcap);
				process.setJoinStyle(join);
							
				SimpleFeatureSource sfc = null;
						
				// Features take priority, so inputGeometry is used only when no feature collection
				// was supplied.
				if (inputFeatures != null) {
					sfc = process.execute(inputFeatures, dblArrDistance);
				} else if (inputGeometry != null) {
					sfc = process.execute(inputGeometry, dblArrDistance); 
				}
				
				// A null source from the op leaves a null RESULT value rather than an empty
				// collection.
				resultFc = (sfc == null) ? null : sfc.getFeatures();
				
			} catch(Exception ee) {
				// Errors go to the monitor, and execute returns null.
				monitor.exceptionOccurred(ee);
				return null;
			}

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_MultipleRingBufferFactory.RESULT.key, resultFc);

            monitor.complete();

            return resultMap;
        }
        catch( Exception failure ) {
            monitor.exceptionOccurred(failure);
            return null;
        }
        finally {
            // Runs on every exit path, including cancellation and both catch blocks.
            monitor.dispose();
        }
    }
}

/*
 * Turns a comma-separated radius text and the origin features into a feature collection from
 * PolarGridsFromFeaturesOp. execute reads and checks the inputs, applies the defaults
 * RadialType.POLAR, 8 sides and outsideOnly true, then parses the radii and configures the
 * operator. Its features are returned under the factory's RESULT key. The static process method
 * runs a new factory-less instance and unwraps that entry. Failures are reported to the listener
 * and give null.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.AbstractPolarGridOperator.RadialType;
import com.brinorex.geoprocessing.PolarGridsFromFeaturesOp;
import com.brinorex.process.ParamUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

/**
 * Builds polar grids (rings by a list of radii, cut into sectors) around the origin features.
 */
public class VA_PolarGridsFromFeaturesProcess extends AbstractProcess {

	protected static final Logger LOGGER =
            Logging.getLogger(VA_PolarGridsFromFeaturesProcess.class);
    
    /**
     * Set at the start of execute and never cleared. The check sits before the try, so a second
     * run's IllegalStateException reaches the caller unreported.
     */
    private boolean started;


    public VA_PolarGridsFromFeaturesProcess(ProcessFactory factory) {
        super(factory);

        this.started = false;
    }


    public ProcessFactory getFactory() {
        return factory;
    }


    /**
     * Runs a new instance on the given arguments and returns the RESULT collection. It returns
     * null when execute returns null, on failure or cancel, or throws ProcessException. radius
     * takes the same comma-separated text execute parses.
     */
    public static SimpleFeatureCollection process(SimpleFeatureCollection origin, String radius,
    		RadialType radialType, Integer sides, Boolean outsideOnly, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();

        map.put(VA_PolarGridsFromFeaturesFactory.origin.key, origin);
        map.put(VA_PolarGridsFromFeaturesFactory.radius.key, radius);
        map.put(VA_PolarGridsFromFeaturesFactory.radialType.key, radialType);
        map.put(VA_PolarGridsFromFeaturesFactory.sides.key, sides);
        map.put(VA_PolarGridsFromFeaturesFactory.outsideOnly.key, outsideOnly);

        // A new instance is needed because each runs only once. With a null factory, getFactory
        // returns null.
        org.geotools.process.Process process = new VA_PolarGridsFromFeaturesProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_PolarGridsFromFeaturesFactory.RESULT.key);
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

            SimpleFeatureCollection origin = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_PolarGridsFromFeaturesFactory.origin, null);

            String radius = (String)ParamUtil.getParam(input,
					VA_PolarGridsFromFeaturesFactory.radius, null);

            // A radius of only whitespace counts as missing. The exception is caught below and
            // becomes a null result.
            if (origin == null || radius == null || radius.trim().isEmpty()) {
            	throw new NullPointerException("origin and radius parameters required");
            }

            RadialType radialType = (RadialType)ParamUtil.getParam(input,
					VA_PolarGridsFromFeaturesFactory.radialType, RadialType.POLAR);

            Integer sides = (Integer)ParamUtil.getParam(input, VA_PolarGridsFromFeaturesFactory.sides, 8);

            Boolean outsideOnly = (Boolean)ParamUtil.getParam(input,
					VA_PolarGridsFromFeaturesFactory.outsideOnly, Boolean.TRUE);

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            if (monitor.isCanceled()) {
                return null;
            }

			SimpleFeatureCollection resultFc = null;
			// Radii are parsed inside this try, so bad text is reported, not thrown. String.split
			// drops trailing empty strings, so "200, 300," parses to {200.0, 300.0}. In
			// "200,,300", the empty middle item reaches parseDouble as "" and throws
			// NumberFormatException. The radii keep the order in which they were written.
			try {
				// "200, 300, 400, 500" -> {200.0, 300.0, 400.0, 500.0}
				double[] radii = Arrays.stream(radius.split(",")).map(String::trim)
						.mapToDouble(Double::parseDouble).toArray();

				PolarGridsFromFeaturesOp process = new PolarGridsFromFeaturesOp();
				// The setters must run before execute so the operator builds with these choices
				// instead of its own.
				process.setRadialType(radialType);
				process.setSides(sides);
				process.setOutsideOnly(outsideOnly);

				resultFc = process.execute(origin, radii).getFeatures();
			} catch(Exception ee) {
				// Operator or parsing failures return here at once, so progress never reaches 90
				// for them.
				monitor.exceptionOccurred(ee);
				return null;
			}

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_PolarGridsFromFeaturesFactory.RESULT.key, resultFc);

            monitor.complete();

            return resultMap;
        }
        catch( Exception failure ) {
            // Any other exception in the body, including the missing-parameter one above, is
            // reported and gives null.
            monitor.exceptionOccurred(failure);
            return null;
        }
        finally {
            monitor.dispose();
        }
    }
}

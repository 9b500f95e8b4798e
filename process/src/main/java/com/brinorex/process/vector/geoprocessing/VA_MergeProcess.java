/*
 * Merges two feature collections with MergeOp as a GeoTools process. execute requires both inputs
 * and compares the shape types that FeatureTypes derives from their schemas. It merges only when
 * the types are equal, using templateFeatures or else inputFeatures1 as the template. The result
 * is stored under VA_MergeFactory.RESULT's key. The static process method builds the input map,
 * runs a new instance and unwraps the result. Instances are single-use, and the monitor is
 * disposed on every path.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.overlay.MergeOp;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.process.ParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class VA_MergeProcess extends AbstractProcess {

	protected static final Logger LOGGER =
            Logging.getLogger(VA_MergeProcess.class);
    
    /**
     * Flips to true on the first execute; a second call throws IllegalStateException.
     */
    private boolean started;


    public VA_MergeProcess(ProcessFactory factory) {
        super(factory);

        this.started = false;
    }


    public ProcessFactory getFactory() {
        return factory;
    }


    public static SimpleFeatureCollection process(SimpleFeatureCollection inputFeatures1,
    		SimpleFeatureCollection inputFeatures2,
    		SimpleFeatureCollection templateFeatures, ProgressListener monitor) {

        Map<String, Object> map = new HashMap<String, Object>();

        map.put(VA_MergeFactory.inputFeatures1.key, inputFeatures1);
        map.put(VA_MergeFactory.inputFeatures2.key, inputFeatures2);
        map.put(VA_MergeFactory.templateFeatures.key, templateFeatures);
        
        // The factory is null, so getFactory on this instance returns null.
        org.geotools.process.Process process = new VA_MergeProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(map, monitor);
            return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get(VA_MergeFactory.RESULT.key);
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

            SimpleFeatureCollection inputFeatures1 = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_MergeFactory.inputFeatures1, null);
            
            SimpleFeatureCollection inputFeatures2 = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_MergeFactory.inputFeatures2, null);
            
			SimpleFeatureCollection templateFeatures = (SimpleFeatureCollection)ParamUtil.getParam(input,
					VA_MergeFactory.templateFeatures, null);

			// Only the two inputs are required. This exception reaches the outer catch, is
			// reported to the monitor, and execute returns null.
			if (inputFeatures1 == null || inputFeatures2 == null) {
				throw new NullPointerException("inputFeatures1, inputFeatures2 parameters required");
			}
			
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // Cancellation is checked after validation, so a cancelled run with missing inputs
            // still reports the missing-parameter error rather than returning quietly.
            if (monitor.isCanceled()) {
                return null;
            }

            // Starting from the first input means a type mismatch returns inputFeatures1
            // unchanged.
            SimpleFeatureCollection resultFc = inputFeatures1;
            FeatureTypes.SimpleShapeType type1 = FeatureTypes.getSimpleShapeType(inputFeatures1.getSchema());
            FeatureTypes.SimpleShapeType type2 = FeatureTypes.getSimpleShapeType(inputFeatures2.getSchema());

            // Two collections whose schemas give the same shape type are merged. Differing types
            // skip MergeOp entirely.
            if (type1 == type2) {
				List<SimpleFeatureCollection> fcList = new ArrayList<>();
				fcList.add(inputFeatures1);
				fcList.add(inputFeatures2);

				try {

					MergeOp process = new MergeOp();

					SimpleFeatureSource sfc = null;
					// Without a template, the first input's schema shapes the output.
					if (templateFeatures == null) {
						sfc = process.merge(fcList, inputFeatures1);
					} else {
						sfc = process.merge(fcList, templateFeatures);
					}
					
					// A null source leaves a null RESULT value in the returned map, unlike the
					// empty collection the hexagon process substitutes.
					if (sfc == null) {
						resultFc = null;
					} else {
						resultFc = sfc.getFeatures();
					}
				} catch (Exception e) {
					// The error is reported to the monitor, and execute returns null.
					monitor.exceptionOccurred(e);
					return null;
				}
				// Empties only the local list after the merge.
				fcList.clear();
			} else {
				String msg = "inputFeatures1's geometry type != inputFeatures2's geometry type";
				// The mismatch is only logged at FINER. The monitor gets no exception and execute
				// still calls complete and returns a map.
				LOGGER.log(Level.FINER, msg);
			}

			monitor.setTask(Text.text("Encoding result"));
			monitor.progress(90);

			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put(VA_MergeFactory.RESULT.key, resultFc);

			monitor.complete();

			return resultMap;
        }
        catch( Exception failure ) {
            monitor.exceptionOccurred(failure);
            return null;
        }
        finally {
            // Disposes the monitor after success, cancellation or any caught failure.
            monitor.dispose();
        }
    }
}

/*
 * Runs the mean center statistic as a GeoTools process. A caller either passes execute an input
 * map keyed by SA_MeanCenterFactory's parameter keys, or calls the static process helper, which
 * builds that map and a fresh instance for it. execute reads the inputs through ParamUtil, hands
 * them to MeanCenterOp and returns the resulting feature collection under the RESULT key. Progress
 * goes to the monitor, and a missing input, a failure inside the run or a cancellation ends as a
 * null return instead of a thrown exception.
 */
package com.brinorex.process.spatialstatistics.distribution;

import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.distribution.MeanCenterOp;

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

public class SA_MeanCenterProcess extends AbstractProcess
{
	protected static final Logger LOGGER = Logging.getLogger( SA_MeanCenterProcess.class );

	/**
	 * Set by the first execute call, so a second call on the same instance throws
	 * IllegalStateException and each instance serves one run.
	 */
	private boolean started = false;

	public SA_MeanCenterProcess(ProcessFactory factory)
	{
		super(factory);
	}

	public ProcessFactory getFactory()
	{
		return factory;
	}

    /**
     * run (returns SimpleFeatureCollection result)
     */
    public static SimpleFeatureCollection process( SimpleFeatureCollection inputFeatures, String weightField, String caseField, String dimensionField, ProgressListener monitor )
    {
    	// The keys match the ones execute reads back, so the helper and a direct execute call see
    	// the same inputs; null field names are stored as null values.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put( SA_MeanCenterFactory.inputFeatures.key, inputFeatures );
    	map.put( SA_MeanCenterFactory.weightField.key, weightField );
    	map.put( SA_MeanCenterFactory.caseField.key, caseField );
    	map.put( SA_MeanCenterFactory.dimensionField.key, dimensionField );

    	// A new instance per call keeps the one-run rule from tripping on repeated calls; it has
    	// no factory, so getFactory on it returns null.
    	org.geotools.process.Process process = new SA_MeanCenterProcess( null );
		try {
			Map<String, Object> resultMap = process.execute( map, monitor );
			// execute returns null on cancellation or failure, and the helper passes that null on
			// to its caller.
			return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get( SA_MeanCenterFactory.RESULT.key );
		} catch (ProcessException e) {
			LOGGER.log( Level.FINER, e.getMessage(), e );
		}
		return null;
	}

	public Map<String, Object> execute( Map<String, Object> input, ProgressListener monitor ) throws ProcessException 
	{
		if (started) {
			throw new IllegalStateException( "Process can only be run once" );
		}
		started = true;

		// The NullProgressListener fallback lets the rest of the method call the monitor without
		// null checks.
		if (monitor == null) {
		    monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask( Text.text( "Grabbing arguments" ) );
			monitor.progress( 10.0f );
	        SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam( input, SA_MeanCenterFactory.inputFeatures, null );
			if (inputFeatures == null) {
		           throw new NullPointerException( "inputFeatures parameter required" );
			}
	        String weightField = (String) ParamUtil.getParam( input, SA_MeanCenterFactory.weightField, null );
			String caseField = (String) ParamUtil.getParam( input, SA_MeanCenterFactory.caseField, null );
			String dimensionField = (String) ParamUtil.getParam( input, SA_MeanCenterFactory.dimensionField, null );

            monitor.setTask( Text.text( "Processing Statistics" ) );
            monitor.progress( 25.0f );
            
			// A cancel seen here skips the statistic, and the finally block still disposes the
			// monitor.
			if (monitor.isCanceled()) {
				return null;
			}

			SimpleFeatureCollection resultFc = null;
			MeanCenterOp process = new MeanCenterOp();
			process.setOutputTypeName( "MeanCenter" );
			resultFc = process.execute(inputFeatures, weightField, caseField, dimensionField).getFeatures();

			monitor.setTask( Text.text( "Encoding result" ) );
			monitor.progress( 90.0f );
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put( SA_MeanCenterFactory.RESULT.key, resultFc );
			monitor.complete();
			
			return resultMap;
		}
		catch (Exception eek) {
			// This catch takes both the missing-input NullPointerException above and failures from
			// MeanCenterOp, so the caller learns of them only through the monitor.
			monitor.exceptionOccurred( eek );
			return null;
		}
		finally {
			monitor.dispose();
		}
	}
}

/*
 * Runs the median center statistic as a GeoTools process. Inputs keyed by SA_MedianCenterFactory's
 * parameters come either from a direct execute call or from the static process helper. execute
 * reads them, turns the comma-separated attribute list into trimmed field names and runs
 * MedianCenterOp. The features are returned under the RESULT key. Progress goes to the monitor,
 * and failures inside the run or a cancellation produce a null result.
 */
package com.brinorex.process.spatialstatistics.distribution;

import com.brinorex.gxt.util.StringHelper;
import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.distribution.MedianCenterOp;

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

public class SA_MedianCenterProcess extends AbstractProcess
{
	protected static final Logger LOGGER = Logging.getLogger( SA_MedianCenterProcess.class );

	/**
	 * Set by the first execute call, so a second call on the same instance throws
	 * IllegalStateException.
	 */
	private boolean started = false;

	public SA_MedianCenterProcess(ProcessFactory factory)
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
    public static SimpleFeatureCollection process( SimpleFeatureCollection inputFeatures, String weightField, String caseField, String attributeField, ProgressListener monitor )
    {
    	// The keys mirror the ones execute reads back, and null optional fields are stored as null
    	// values.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put( SA_MedianCenterFactory.inputFeatures.key, inputFeatures );
    	map.put( SA_MedianCenterFactory.weightField.key, weightField );
    	map.put( SA_MedianCenterFactory.caseField.key, caseField );
    	map.put( SA_MedianCenterFactory.attributeField.key, attributeField );

    	// A fresh instance per call avoids the one-run check; without a factory, its getFactory
    	// returns null.
    	org.geotools.process.Process process = new SA_MedianCenterProcess( null );
		try {
			Map<String, Object> resultMap = process.execute( map, monitor );
			return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get( SA_MedianCenterFactory.RESULT.key );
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

		// The NullProgressListener stands in for a missing monitor, so the later monitor calls
		// need no null checks.
		if (monitor == null) {
		    monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask( Text.text( "Grabbing arguments" ) );
			monitor.progress( 10.0f );
	        SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam( input, SA_MedianCenterFactory.inputFeatures, null );
			// This throw is caught below, so the monitor receives it and execute returns null.
			if (inputFeatures == null) {
		           throw new NullPointerException( "inputFeatures parameter required" );
			}
	        String weightField = (String) ParamUtil.getParam( input, SA_MedianCenterFactory.weightField, null );
			String caseField = (String) ParamUtil.getParam( input, SA_MedianCenterFactory.caseField, null );
			String attributeField = (String) ParamUtil.getParam( input, SA_MedianCenterFactory.attributeField, null );

            monitor.setTask( Text.text( "Processing Statistics" ) );
            monitor.progress( 25.0f );
            
			// Cancelling at this point skips MedianCenterOp entirely, and the monitor is still
			// disposed in finally.
			if (monitor.isCanceled()) {
				return null;
			}

			// attFields stays null when StringHelper.isNullOrEmpty flags attributeField, and
			// MedianCenterOp then receives null.
			String[] attFields = null;
			if (!StringHelper.isNullOrEmpty( attributeField ))
			{
				attFields = attributeField.split( "," );
				for(int k = 0; k < attFields.length; k++){
					// Trimming removes spaces after commas, so " Area" from "Pop, Area" becomes
					// "Area".
					attFields[k] = attFields[k].trim();
				}
			}

			SimpleFeatureCollection resultFc = null;
			MedianCenterOp process = new MedianCenterOp();
			process.setOutputTypeName( "MedianCenter" );
			// getFeatures is called directly on what execute returns, so any exception from the
			// operation goes to the outer catch.
			resultFc = process.execute( inputFeatures, weightField, caseField, attFields ).getFeatures();

			monitor.setTask( Text.text( "Encoding result" ) );
			monitor.progress( 90.0f );
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put( SA_MedianCenterFactory.RESULT.key, resultFc );
			monitor.complete();
			
			return resultMap;
		}
		catch (Exception eek) {
			// The exception reaches the caller only through the monitor, and the static helper
			// then sees null.
			monitor.exceptionOccurred( eek );
			return null;
		}
		finally {
			monitor.dispose();
		}
	}
}

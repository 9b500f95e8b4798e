/*
 * Runs the mean center series statistic as a GeoTools process. Inputs keyed by
 * SA_MeanCenterSeriesFactory's parameters come either from a direct execute call or from the
 * static process helper. execute checks the two required inputs, splits the series field list and
 * runs MeanCenterSeriesOp on the features. The output collection is returned under the RESULT key
 * and progress goes to the monitor. A missing required input, an operation failure or a
 * cancellation all end as a null result.
 */
package com.brinorex.process.spatialstatistics.distribution;

import com.brinorex.process.ParamUtil;
import com.brinorex.spatialstatistics.distribution.MeanCenterSeriesOp;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.util.ProgressListener;

public class SA_MeanCenterSeriesProcess extends AbstractProcess
{
	protected static final Logger LOGGER = Logging.getLogger( SA_MeanCenterSeriesProcess.class );

	/**
	 * Set by the first execute call; a second call on the same instance throws
	 * IllegalStateException before any monitor work starts.
	 */
	private boolean started = false;

	public SA_MeanCenterSeriesProcess(ProcessFactory factory)
	{
		super(factory);
	}

	public ProcessFactory getFactory()
	{
		return factory;
	}

    /**
     * Lets Java callers use the process directly: it fills the input map, runs a new instance that
     * has no factory, and returns the result collection, or null when execute returns null.
     */
    public static SimpleFeatureCollection process( SimpleFeatureCollection inputFeatures, String seriesFields, String caseField, String dimensionField, ProgressListener monitor )
    {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put( SA_MeanCenterSeriesFactory.inputFeatures.key, inputFeatures );
    	map.put( SA_MeanCenterSeriesFactory.seriesFields.key, seriesFields );
    	map.put( SA_MeanCenterSeriesFactory.caseField.key, caseField );
    	map.put( SA_MeanCenterSeriesFactory.dimensionField.key, dimensionField );

    	org.geotools.process.Process process = new SA_MeanCenterSeriesProcess( null );
		try {
			Map<String, Object> resultMap = process.execute( map, monitor );
			return resultMap == null ? null : (SimpleFeatureCollection) resultMap.get( SA_MeanCenterSeriesFactory.RESULT.key );
		} catch (ProcessException e) {
			LOGGER.log( Level.FINER, e.getMessage(), e );
		}
		return null;
	}

	public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor) throws ProcessException 
	{
		if (started) {
			throw new IllegalStateException( "Process can only be run once" );
		}
		started = true;

		if (monitor == null) {
		    monitor = new NullProgressListener();
		}
		try {
			monitor.started();
			monitor.setTask( Text.text( "Grabbing arguments" ) );
			monitor.progress( 10.0f );
	        SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam( input, SA_MeanCenterSeriesFactory.inputFeatures, null );
	        String seriesFields = (String) ParamUtil.getParam( input, SA_MeanCenterSeriesFactory.seriesFields, null );
			// Throwing here lands in the outer catch, so the caller gets null and the monitor
			// receives the exception.
			if (inputFeatures == null || seriesFields == null) {
		           throw new NullPointerException( "inputFeatures, seriesFields parameters required" );
			}
			String caseField = (String) ParamUtil.getParam( input, SA_MeanCenterSeriesFactory.caseField, null );
			String dimensionField = (String) ParamUtil.getParam( input, SA_MeanCenterSeriesFactory.dimensionField, null );

            monitor.setTask( Text.text( "Processing Statistics" ) );
            monitor.progress( 25.0f );
            
			// A cancel seen here returns before the operation runs, and the finally block still
			// disposes the monitor.
			if (monitor.isCanceled()) {
				return null;
			}

			// A failure inside the operation is reported to the monitor, and execute returns null.
			SimpleFeatureCollection resultFc = new DefaultFeatureCollection();
			try {
				// The split is on commas only: "POP2000,POP2010" gives two names, but "POP2000,
				// POP2010" leaves a leading space on the second name.
				String[] fields = seriesFields.split( "," );

				MeanCenterSeriesOp process = new MeanCenterSeriesOp();
				process.setOutputTypeName( "MeanCenterSeries" );
				SimpleFeatureSource sfs = null;

				sfs = process.execute( inputFeatures, fields, caseField, dimensionField );
				// A null feature source from the operation becomes an empty collection, so a run
				// that finishes always stores a non-null collection under the result key.
				resultFc = sfs == null ? new DefaultFeatureCollection() : sfs.getFeatures();
			} catch (Exception e) {
				monitor.exceptionOccurred( e );
				return null;
			}

			monitor.setTask( Text.text( "Encoding result" ) );
			monitor.progress( 90.0f );
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put( SA_MeanCenterSeriesFactory.RESULT.key, resultFc );
			// complete is reached only on the success path, while dispose in the finally block
			// runs on every path that enters the try.
			monitor.complete();
			
			return resultMap;
		}
		catch (Exception eek) {
			monitor.exceptionOccurred( eek );
			return null;
		}
		finally {
			monitor.dispose();
		}
	}
}

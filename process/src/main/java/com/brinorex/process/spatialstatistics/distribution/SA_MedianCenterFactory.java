/*
 * Describes and creates the SA_MedianCenter process under the name kopss:SA_MedianCenter. Its
 * static Parameter fields are the keys SA_MedianCenterProcess uses both to fill and to read its
 * input map and to store its result. getParameterInfo lists the four inputs in the order of that
 * process's static helper, and getResultInfo reports the one result parameter.
 */
package com.brinorex.process.spatialstatistics.distribution;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class SA_MedianCenterFactory extends SingleProcessFactory
{
	private static final String PROCESS_NAME = "SA_MedianCenter"; 

	public SA_MedianCenterFactory()
	{
		// The namespace kopss and PROCESS_NAME make up the reported process name.
		super( new NameImpl( "kopss", PROCESS_NAME ) );
	}

	@Override
	protected org.geotools.process.Process create()
	{
		// Each call builds a new process bound to this factory, because one instance accepts only
		// one execute.
		return new SA_MedianCenterProcess( this );
	}

	// Process Parameters

	protected static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
		"inputFeatures", SimpleFeatureCollection.class, 
		Text.text( "Input features" ), 
		Text.text( "The feature class for which the median center will be calculated." ) );


	/**
	 * This field is optional (required false, minOccurs 0, maxOccurs 1) and has no sample value;
	 * SA_MedianCenterProcess passes it to MedianCenterOp as given.
	 */
	protected static final Parameter<String> weightField = new Parameter<String>(
		"weightField", String.class,
		Text.text( "Weight field" ),
		Text.text( "The numeric field used to create a weighted median center." ),
		false, 0, 1, null, null );

	/**
	 * Optional and passed through unchanged, in the same way as weightField.
	 */
	protected static final Parameter<String> caseField = new Parameter<String>(
		"caseField", String.class,
		Text.text( "Case field" ),
		Text.text( "The field used to group features for separate median center calculations. " +
				"The case field can be of integer, date, or string type." ),
		false, 0, 1, null, null );

	/**
	 * Declared as one string with maxOccurs 1, it may still carry several comma-separated names;
	 * SA_MedianCenterProcess splits and trims them, so "Pop, Area" becomes Pop and Area.
	 */
	protected static final Parameter<String> attributeField = new Parameter<String>(
		"attributeField", String.class,
		Text.text( "Attribute field" ),
		Text.text( "Numeric field(s) for which the data median value will be computed." +
				"ex)Pop, Area, Length" ),
		false, 0, 1, null, null );
	
	// must be in order
    @Override
    protected Map<String, Parameter<?>> getParameterInfo()
    {
        // The LinkedHashMap keeps insertion order: features, weight field, case field, attribute
        // field.
        HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put( inputFeatures.key, inputFeatures );
        parameterInfo.put( weightField.key, weightField );
        parameterInfo.put( caseField.key, caseField );
        parameterInfo.put( attributeField.key, attributeField );

        return parameterInfo;
    }

	// RESULT
	protected static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
		"result", SimpleFeatureCollection.class, 
		Text.text("Result"), Text.text("Result"));

	/**
	 * The single entry is keyed "result", the key SA_MedianCenterProcess stores its output under.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put( RESULT.key, RESULT );
	}
	
	@Override
	protected Map<String, Parameter<?>> getResultInfo( Map<String, Object> parameters ) throws IllegalArgumentException {
		// The parameters argument is ignored, and the returned view cannot modify the shared
		// static map.
		return Collections.unmodifiableMap( resultInfo );
	}
	

    @Override
    public InternationalString getTitle()
    {
        return Text.text( PROCESS_NAME );
    }

    @Override
    protected InternationalString getDescription()
    {
        return Text.text( "Identifies the location that minimizes overall Euclidean distance to the features in a dataset." );
    }

    @Override
    protected String getVersion()
    {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress()
    {
        // SA_MedianCenterProcess reports progress at 10, 25 and 90 percent before calling
        // complete.
        return true;
    }
}

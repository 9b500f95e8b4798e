/*
 * Describes and creates the SA_StandardDeviationalEllipse process under the name
 * kopss:SA_StandardDeviationalEllipse. It declares four inputs (features, ellipse size, weight
 * field and case field) and one result as static Parameter fields, which act as the map keys for
 * SA_SDEProcess. getParameterInfo lists the inputs in a fixed order, and getResultInfo reports the
 * single feature collection result. create returns a new SA_SDEProcess bound to this factory.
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

public class SA_SDEFactory extends SingleProcessFactory
{
	private static final String PROCESS_NAME = "SA_StandardDeviationalEllipse"; 

	public SA_SDEFactory()
	{
		// The namespace kopss and PROCESS_NAME together give the reported process name.
		super( new NameImpl( "kopss", PROCESS_NAME ) );
	}

	@Override
	protected org.geotools.process.Process create()
	{
		// A new process is returned on each call rather than a shared one.
		return new SA_SDEProcess( this );
	}

	// Process Parameters

	protected static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
		"inputFeatures", SimpleFeatureCollection.class, 
		Text.text( "Input features" ), 
		Text.text( "The feature class containing a distribution of features for which the standard deviational ellipse will be calculated." ) );

	/**
	 * This field is optional (required false, minOccurs 0, maxOccurs 1) and gives
	 * 1_STANDARD_DEVIATION as its sample value; because it is a plain String, this declaration
	 * itself does not restrict it to the three names in the description.
	 */
	protected static final Parameter<String> ellipseSize = new Parameter<String>(
		"ellipseSize", String.class,
		Text.text( "Ellipse size: 1(default), 2, 3 standard deviations" ),
		Text.text( "The size of output ellipses in standard deviations. The default ellipse size is 1; " +
				"valid choices are 1, 2, or 3 standard deviations.: " +
				"1_STANDARD_DEVIATION(Default), 2_STANDARD_DEVIATION, 3_STANDARD_DEVIATION" ),
		false, 0, 1, "1_STANDARD_DEVIATION", null );

	/**
	 * Optional, with no sample value.
	 */
	protected static final Parameter<String> weightField = new Parameter<String>(
		"weightField", String.class,
		Text.text( "Weight field" ),
		Text.text( "The numeric field used to weight locations according to their relative importance." ),
		false, 0, 1, null, null );

	/**
	 * Optional, with no sample value, like weightField.
	 */
	protected static final Parameter<String> caseField = new Parameter<String>(
		"caseField", String.class,
		Text.text( "Case field" ),
		Text.text( "The field used to group features for separate directional distribution calculations. " +
				"The case field can be of integer, date, or string type." ),
		false, 0, 1, null, null );
	
	// must be in order
    @Override
    protected Map<String, Parameter<?>> getParameterInfo()
    {
        // The LinkedHashMap keeps insertion order: features, ellipse size, weight field, case
        // field.
        HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put( inputFeatures.key, inputFeatures );
        parameterInfo.put( ellipseSize.key, ellipseSize );
        parameterInfo.put( weightField.key, weightField );
        parameterInfo.put( caseField.key, caseField );

        return parameterInfo;
    }

	// RESULT	
	protected static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
		"result", SimpleFeatureCollection.class, 
		Text.text("Result"), Text.text("Result"));

	/**
	 * A TreeMap with the single key "result".
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put( RESULT.key, RESULT );
	}
	
	@Override
	protected Map<String, Parameter<?>> getResultInfo( Map<String, Object> parameters ) throws IllegalArgumentException {
		// The parameters argument is ignored, and the unmodifiable view protects the shared static
		// map from callers.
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
        // The description sums up what the ellipses express: central tendency, dispersion and
        // direction.
        return Text.text( "Creates standard deviational ellipses to summarize the spatial characteristics of geographic features: " +
        		"central tendency, dispersion, and directional trends. ex)Are there directional trends?" );
    }

    @Override
    protected String getVersion()
    {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress()
    {
        // The factory reports to clients that its process supports progress reporting.
        return true;
    }
}

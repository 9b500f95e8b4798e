/*
 * Describes the mean center process to the GeoTools process framework: one feature collection
 * input, three optional field names and one feature collection result. The parameter objects are
 * protected static fields, so code in this package reads inputs by the same keys the framework is
 * told about. getParameterInfo lists them in a fixed order, and getResultInfo exposes a read-only
 * view of the static resultInfo map. Each create() passes this factory to a new
 * SA_MeanCenterProcess.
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

/**
 * Registers the SA_MeanCenter process in the "kopss" namespace. Each create() call returns a
 * new single-use process.
 */
public class SA_MeanCenterFactory extends SingleProcessFactory
{
	private static final String PROCESS_NAME = "SA_MeanCenter";

	public SA_MeanCenterFactory()
	{
		// The namespace and process name together form the name the framework registers and looks
		// the process up by.
		super( new NameImpl( "kopss", PROCESS_NAME ) );
	}

	@Override
	protected org.geotools.process.Process create()
	{
		return new SA_MeanCenterProcess( this );
	}

	// Process Parameters
	
	protected static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
		"inputFeatures", SimpleFeatureCollection.class, 
		Text.text( "Input features" ), 
		Text.text( "The feature class for which the mean center will be calculated." ) );


	/**
	 * The trailing arguments mark this input as not required, with at least 0 and at most 1 value,
	 * no sample value and no metadata. caseField and dimensionField are declared the same way.
	 * inputFeatures uses the short constructor instead.
	 */
	protected static final Parameter<String> weightField = new Parameter<String>(
		"weightField", String.class,
		Text.text( "Weight field" ),
		Text.text( "The numeric field used to create a weighted mean center." ),
		false, 0, 1, null, null );

	protected static final Parameter<String> caseField = new Parameter<String>(
		"caseField", String.class,
		Text.text( "Case field" ),
		Text.text( "The field used to group features for separate mean center calculations. " +
				"The case field can be of integer, date, or string type." ),
		false, 0, 1, null, null );

	protected static final Parameter<String> dimensionField = new Parameter<String>(
		"dimensionField", String.class,
		Text.text( "Dimension field" ),
		Text.text( "The numeric field containing attribute values from which an average value will be calculated." ),
		false, 0, 1, null, null );
	
	// must be in order
    @Override
    protected Map<String, Parameter<?>> getParameterInfo()
    {
        // The variable is typed HashMap, but the object is a LinkedHashMap, so insertion order is
        // kept. The inputs are listed as put below: inputFeatures, weightField, caseField,
        // dimensionField. A new map is built on each call, so a caller that changes it affects no
        // one else.
        HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put( inputFeatures.key, inputFeatures );
        parameterInfo.put( weightField.key, weightField );
        parameterInfo.put( caseField.key, caseField );
        parameterInfo.put( dimensionField.key, dimensionField );

        return parameterInfo;
    }
    
	// RESULT	
	protected static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
		"result", SimpleFeatureCollection.class, 
		Text.text("Result"), Text.text("Result"));

	/**
	 * Filled once by the static block below. getResultInfo wraps it read-only, so callers cannot
	 * alter this shared map.
	 */
	static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
	static {
		resultInfo.put( RESULT.key, RESULT );
	}
	
	@Override
	protected Map<String, Parameter<?>> getResultInfo( Map<String, Object> parameters ) throws IllegalArgumentException {
		// The same single-entry map is returned whatever parameters are passed.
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
        return Text.text( "Identifies the geographic center (or the center of concentration) for a set of features. ex)Where is the center?" );
    }

    @Override
    protected String getVersion()
    {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress()
    {
        return true;
    }
}

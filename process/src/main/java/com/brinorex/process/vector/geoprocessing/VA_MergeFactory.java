/*
 * Describes the VA_Merge process to GeoTools: two input feature collections, an optional template
 * collection and one feature-collection result. create returns a new VA_MergeProcess. The static
 * Parameter fields also supply the keys that VA_MergeProcess uses to read its input map and store
 * its result.
 */
package com.brinorex.process.vector.geoprocessing;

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

public class VA_MergeFactory extends SingleProcessFactory {

	private static final String PROCESS_NAME = "VA_Merge";


    public VA_MergeFactory() {
        // Registers the process as VA_Merge in the kopss namespace; getTitle returns the same name
        // through PROCESS_NAME.
        super(new NameImpl("kopss", "VA_Merge"));
    }


    /**
     * VA_MergeProcess reports a failure and returns null when either inputFeatures1 or
     * inputFeatures2 is absent.
     */
    public static final Parameter<SimpleFeatureCollection > inputFeatures1 = new Parameter<SimpleFeatureCollection>(
    		"inputFeatures1",
            SimpleFeatureCollection.class, //binding
            Text.text("Input features 1"), //title 
            Text.text("inputFeatures1")); //description
    
    public static final Parameter<SimpleFeatureCollection > inputFeatures2 = new Parameter<SimpleFeatureCollection>(
    		"inputFeatures2",
            SimpleFeatureCollection.class, //binding
            Text.text("Input features 2"), //title 
            Text.text("inputFeatures2")); //description
    
    
    /**
     * Optional, with at most one value and no default. When it is absent, the process passes
     * inputFeatures1 to MergeOp as the template instead.
     */
    public static final Parameter<SimpleFeatureCollection> templateFeatures = new Parameter<SimpleFeatureCollection>(
    		"templateFeatures", 
    		SimpleFeatureCollection.class,
            Text.text("Template Features"),
            Text.text("template schema features: default(inputFeatures1)"), false, 0, 1, null, null);


    protected Map<String, Parameter<?>> getParameterInfo() {

        // A LinkedHashMap keeps insertion order, so the parameters are listed as inputFeatures1,
        // inputFeatures2, templateFeatures.
        HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put(inputFeatures1.key, inputFeatures1);
        parameterInfo.put(inputFeatures2.key, inputFeatures2);
        parameterInfo.put(templateFeatures.key, templateFeatures);

        return parameterInfo;
    }


    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
    		"result", //key
            SimpleFeatureCollection.class, //binding
            Text.text("Result"), //title 
            Text.text("Result")); //description
    
    /**
     * Filled once in the static block. getResultInfo hands out only an unmodifiable view, so
     * callers cannot change this shared map, and it ignores the parameters argument.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    
    
    static {
    	resultInfo.put(RESULT.key, RESULT);
    }


    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        return Collections.unmodifiableMap(resultInfo);
    }


    @Override
    protected org.geotools.process.Process create() {
        // Each call yields a new process, as each instance may run only once.
        return new VA_MergeProcess(this);
    }


    @Override
    public InternationalString getTitle() {
    	return Text.text(PROCESS_NAME);
    }
    

    @Override
    protected InternationalString getDescription() {
    	return Text.text("Combines multiple input features of the same data type into a single, new output features.");
    }


    @Override
    protected String getVersion() {
        return "1.0.0";
    }
    

    @Override
    protected boolean supportsProgress() {
        // Matches the started, progress and complete calls that VA_MergeProcess makes on its
        // monitor.
        return true;
    }
}

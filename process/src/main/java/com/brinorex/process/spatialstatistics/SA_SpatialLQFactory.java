/*
 * Describes the SA_SpatialLQ process to GeoTools. It registers the process in the kopss namespace,
 * builds SA_SpatialLQProcess instances, and lists three inputs and one feature-collection output.
 * The input features and the two field names use the short Parameter constructor, while the search
 * distance is optional with a 0.0 fallback. The description returned to clients is a fixed Korean
 * sentence.
 */
package com.brinorex.process.spatialstatistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.Process;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class SA_SpatialLQFactory extends SingleProcessFactory  {

    private static final String PROCESS_NAME = "SA_SpatialLQ";
         
    public SA_SpatialLQFactory() {
        super(new NameImpl("kopss",PROCESS_NAME));
    }
    
    @Override
    protected Process create() {
        // A new process object is created on every call, with this factory handed to it.
        return new SA_SpatialLQProcess(this);
    }
       
   protected static final Parameter<SimpleFeatureCollection> inputFeatures 
           = new Parameter<SimpleFeatureCollection>( "inputFeatures", SimpleFeatureCollection.class,
           Text.text("Input features"), Text.text("inputFeatures" ) );
   
    
    protected static final Parameter<String> fieldName1 
            = new Parameter<String>("fieldName1", String.class,
                Text.text("Field 1"), Text.text("The numeric field containing attribute values used to calculate statistics.")
                );
    
    protected static final Parameter<String> fieldName2 
            = new Parameter<String>("fieldName2", String.class,
                Text.text("Field 2"), Text.text("The numeric field containing attribute values used to calculate statistics.")
                );
    
    /**
     * The arguments false, 0, 1 make this input optional with at most one value, and 0.0 is the
     * fallback offered to clients.
     */
    protected static final Parameter<Double> searchDistance 
            = new Parameter<Double>("searchDistance", Double.class,
                Text.text("Maximun search distance"), Text.text("The maximun search distance")
                ,false,0,1,0.0,null);
    
    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // LinkedHashMap keeps the order added below, so clients see the input features, then the
        // first field, the second field and the search distance.
        final Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String,Parameter<?>>();    
        
        parameterInfo.put(inputFeatures.key,inputFeatures);
        parameterInfo.put(fieldName1.key, fieldName1);
        parameterInfo.put(fieldName2.key, fieldName2);
        parameterInfo.put(searchDistance.key, searchDistance);

        return parameterInfo;
    }   
    
    protected static final Parameter<SimpleFeatureCollection> RESULT 
        = new Parameter<SimpleFeatureCollection>("result", SimpleFeatureCollection.class,
        Text.text("Result"), Text.text("Result" ) );

    /**
     * Filled once in the static block and shared across instances. getResultInfo returns a
     * read-only view of it and ignores the parameters passed in.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String,Parameter<?>>();
    static {

        resultInfo.put(RESULT.key,RESULT);
    }    
    
    @Override
    protected Map<String,Parameter<?>> getResultInfo(Map<String,Object> parameters) throws IllegalArgumentException {
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text( PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
       return Text.text( "두 현상의 분화도(혹은 분리도)를 측정하는 지수." );
    }
    
    @Override
    protected String getVersion() {
        return "1.0.0";
    }    
        
    @Override
    protected boolean supportsProgress() {
        return true;
    }
    
    
}

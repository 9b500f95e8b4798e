/*
 * Describes the VA_MultipleRingBuffer process to GeoTools. Its inputs are a feature collection or
 * a single geometry, a comma-separated list of distances, a dissolve mode, an outside flag, and
 * JTS buffer style settings. Its one result is a feature collection, and create returns a new
 * VA_MultipleRingBufferProcess. The static Parameter fields supply the keys the process reads from
 * its input map and writes its result under.
 */
package com.brinorex.process.vector.geoprocessing;

import com.brinorex.geoprocessing.enumeration.DissolveType;
import org.locationtech.jts.geom.Geometry;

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

public class VA_MultipleRingBufferFactory extends SingleProcessFactory {

	private static final String PROCESS_NAME = "VA_MultipleRingBuffer";


    public VA_MultipleRingBufferFactory() {
        // Registered as VA_MultipleRingBuffer in the kopss namespace, matching PROCESS_NAME used
        // by getTitle.
        super(new NameImpl("kopss", "VA_MultipleRingBuffer"));
    }


    /**
     * Optional on its own, but the process requires this or inputGeometry. When both are given,
     * the features are buffered and the geometry is ignored.
     */
    public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
			"inputFeatures",
            SimpleFeatureCollection.class, //binding
            Text.text("Input features"), //title 
            Text.text("input feature collection"), false, 0, 1, null, null); //description
    
    
    /**
     * Used only when inputFeatures is absent.
     */
    public static final Parameter<Geometry> inputGeometry = new Parameter<Geometry>(
			"inputGeometry",
			Geometry.class, //binding
	        Text.text("Input geometry"), //title 
	        Text.text("input geometry"), false, 0, 1, null, null); //description
    
    
    /**
     * A String rather than a number: the process splits it on commas, trims each piece and parses
     * it with Double.parseDouble. For example, "200, 300, 400" gives {200.0, 300.0, 400.0}, while
     * any non-numeric piece fails the run.
     */
    public static final Parameter<String> distance = new Parameter<String>(
			"distance",
            String.class, //binding
            Text.text("Comma(,) seperated list of buffer distances"), //title 
            Text.text("The list of buffer distances(unit:data unit) : ex)200, 300, 400, 500")); //description
    
    
    /**
     * Defaults to None; the process turns dissolving on only for All.
     */
    public static final Parameter<DissolveType> dissolveType = new Parameter<DissolveType>(
			"dissolveType",
            DissolveType.class, //binding
            Text.text("Dissolve type: None(default), All"), //title 
            Text.text("Specifies the dissolve to be performed to remove output buffer overlap: None(default), All"), 
            false, 0, 1, DissolveType.None, null); //description
    
    
    /**
     * Defaults to FALSE and is passed to MultipleRingBufferOp.setOutside.
     */
    public static final Parameter<Boolean> outside = new Parameter<Boolean>(
    		"outside", //key
            Boolean.class, //binding
            Text.text("Outside"), //title 
            Text.text("Buffers will overlap or cover the input features.: False(default), True"), 
            false, 0, 1, Boolean.FALSE, null); //description
    
    
    /**
     * The process upper-cases the value and matches substrings. "FLAT" or "2" selects a flat cap,
     * "SQUARE" or "3" a square cap, and anything else stays round. For example, "square" and
     * "CAP_SQUARE(3)" both yield CAP_SQUARE.
     */
    public static final Parameter<String> endCapStyle = new Parameter<String>(
			"endCapStyle", 
			String.class,
            Text.text("End Cap Style: CAP_ROUND(1, default), CAP_FLAT(2), CAP_SQUARE(3)"),
            Text.text("The buffer cap style, CAP_ROUND(1, default), CAP_FLAT(2), CAP_SQUARE(3)"), 
            false, 0, 1, "1", null);
    
    
    /**
     * Matched the same way after upper-casing. "MIT" or "2" selects mitre, "BEVEL" or "3" selects
     * bevel, and any other value gives round joins.
     */
    public static final Parameter<String> joinStyle = new Parameter<String>(
			"joinStyle", 
			String.class,
            Text.text("Join Style: JOIN_ROUND(1, default), JOIN_MITRE(2), JOIN_BEVEL(3)"),
            Text.text("The buffer join style, JOIN_ROUND(1, default), JOIN_MITRE(2), JOIN_BEVEL(3)"),
            false, 0, 1, "1", null);
    
    
    /**
     * Passed to MultipleRingBufferOp.setQuadrantSegments, with 24 when absent.
     */
    public static final Parameter<Integer> quadrantSegments = new Parameter<Integer>(
			"quadrantSegments", 
			Integer.class,
            Text.text("Quadrant Segments: 24(default)"),
            Text.text("The default number of facets into which to divide a fillet of 90 degrees. default = 24"),
            false, 0, 1, 24, null);


    protected Map<String, Parameter<?>> getParameterInfo() {

        // A LinkedHashMap keeps these eight parameters in the order they are put here.
        HashMap<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();

        parameterInfo.put(inputFeatures.key, inputFeatures);
        parameterInfo.put(inputGeometry.key, inputGeometry);
        parameterInfo.put(distance.key, distance);
        parameterInfo.put(dissolveType.key, dissolveType);
        parameterInfo.put(outside.key, outside);
        parameterInfo.put(endCapStyle.key, endCapStyle);
        parameterInfo.put(joinStyle.key, joinStyle);
        parameterInfo.put(quadrantSegments.key, quadrantSegments);
        
        return parameterInfo;
    }


    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>(
    		"result", //key
            SimpleFeatureCollection.class, //binding
            Text.text("Result"), //title 
            Text.text("Result feature collection")); //description
    
    /**
     * Shared static map, filled once below. getResultInfo exposes it only through an unmodifiable
     * view and ignores its parameters argument.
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
        // A new process per call, since each instance runs only once.
        return new VA_MultipleRingBufferProcess(this);
    }


    @Override
    public InternationalString getTitle() {
    	return Text.text(PROCESS_NAME);
    }
    

    @Override
    protected InternationalString getDescription() {
    	return Text.text("Creates multiple buffers at specified distances around the input features. "
    			+ "the linear unit of the input features' spatial reference is used");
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

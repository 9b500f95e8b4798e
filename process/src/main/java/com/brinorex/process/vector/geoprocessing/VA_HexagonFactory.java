/*
 * Describes the VA_Hexagon process to the GeoTools process framework: its inputs for hexagon size,
 * orientation and the area to cover, its single feature collection result, and its title,
 * description and version. Its create method returns a new VA_HexagonProcess bound to this
 * factory. The public static parameters give the process and its callers shared keys for the input
 * and result maps.
 */
package com.brinorex.process.vector.geoprocessing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.grid.hexagon.HexagonOrientation;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_HexagonFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "VA_Hexagon";

    public VA_HexagonFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    // Input params
    // ... extent
    public static final Parameter<ReferencedEnvelope> extent = new Parameter<ReferencedEnvelope>("extent", ReferencedEnvelope.class,
            Text.text("Extent of the grids"), Text.text("WPS BoundingBoxData"));
  
    // .... bounds
    public static final Parameter<SimpleFeatureCollection> boundsSource = new Parameter<SimpleFeatureCollection>("boundsSource", SimpleFeatureCollection.class, 
            Text.text("Bounds Source"), Text.text("boundsSource"),false,0,1,null,null);
      
    /**
     * Declared with the short constructor, so unlike boundsSource and orientation it sets no
     * explicit required flag, occurrence limits or default here.
     */
    public static final Parameter<Double> sideLen = new Parameter<Double>("sideLen", Double.class, Text.text("Side Length(Radius)"),
            Text.text("side length, radius"));
    
    /**
     * Optional with at most one value; FLAT is the declared default when the caller gives none.
     */
    public static final Parameter<HexagonOrientation> orientation = new Parameter<HexagonOrientation>("orientation", HexagonOrientation.class, Text.text("Orientation"),
            Text.text("orientation: FLAT(default), ANGLED"),false,0,1,HexagonOrientation.FLAT,null);

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // Insertion order is kept, so clients see extent, boundsSource, sideLen and orientation in
        // that order.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(extent.key, extent);
        parameterInfo.put(boundsSource.key, boundsSource);
     
        parameterInfo.put(sideLen.key, sideLen);
        parameterInfo.put(orientation.key, orientation);
        return parameterInfo;
    }

    // Result param
    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>("result", SimpleFeatureCollection.class,
            Text.text("Result"), Text.text("Result SimpleFeatureCollection"));

    /**
     * Static and shared by all instances; filled once in the static block and exposed only as an
     * unmodifiable view.
     */
    final static Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        // The result shape is the same for any inputs, so the parameters argument is not
        // consulted.
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    protected org.geotools.process.Process create() {
        return new VA_HexagonProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        // The title is the bare process name, the same local part registered under the kopss
        // namespace in the constructor.
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Creates hexagon grids from extent");
    }

    @Override

    /**
     * Process version
     */
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected boolean supportsProgress() {
        // Tells the framework that the process accepts a progress listener during execution.
        return true;
    }
}

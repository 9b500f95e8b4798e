/*
 * Describes the VA_Fishnet process to the GeoTools process framework: what inputs it accepts, its
 * single result, its title, description and version, and a create method that returns a new
 * VA_FishnetProcess bound to this factory. Every input is declared optional with at most one
 * value, so the factory enforces no combination of inputs. The process later requires an extent or
 * a boundary, plus a positive rows-and-columns pair or a positive width-and-height pair. The
 * parameter constants are public static so that the process reads its inputs and writes its result
 * under the same keys.
 */
package com.brinorex.process.vector.geoprocessing;

import org.locationtech.jts.geom.Geometry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.text.Text;
import org.opengis.util.InternationalString;

public class VA_FishnetFactory extends SingleProcessFactory {

    private static final String PROCESS_NAME = "VA_Fishnet";

    public VA_FishnetFactory() {
        // The process is published as kopss:VA_Fishnet, and PROCESS_NAME also supplies the title.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    // Input params
    // ... extent
    public static final Parameter<ReferencedEnvelope> extent = new Parameter<ReferencedEnvelope>("extent", ReferencedEnvelope.class,
            Text.text("Extent of the fishnet"), Text.text("WPS BoundingBoxData"),
            false,0,1,null,null);
  
    // .... boundary
    public static final Parameter<Geometry> boundary = new Parameter<Geometry>("boundary", Geometry.class, Text.text("Boundary geometry"),
            Text.text("Polygon or LineString Geometry"),false,0,1,null,null);
    /**
     * Defaults to false; the process also forces it to false whenever no boundary is given.
     */
    public static final Parameter<Boolean> boundaryInside = new Parameter<Boolean>("boundaryInside", Boolean.class, Text.text("Boundary inside"),
            Text.text("True, False(Default)"),false,0,1,false,null);
   
    // cellSize for rows & cols or width & height
    public static final Parameter<Integer> rows = new Parameter<Integer>("rows", Integer.class, Text.text("Number of rows"),
            Text.text("rows"),false,0,1,0,null);
    /**
     * Rows and columns both default to 0, and the grid is built from counts only when both are
     * above 0; leaving either at 0 falls through to the width and height pair.
     */
    public static final Parameter<Integer> columns = new Parameter<Integer>("columns", Integer.class, Text.text("Number of columns"),
            Text.text("columns"),false,0,1,0,null);
    
    /**
     * Width and height default to 0.0 and are used only when the count pair is not fully positive
     * and both sizes are above 0.
     */
    public static final Parameter<Double> width = new Parameter<Double>("width", Double.class, Text.text("Cell Size Width"),
            Text.text("width"),false,0,1,0.0,null);
    public static final Parameter<Double> height = new Parameter<Double>("height", Double.class, Text.text("Cell Size Height"),
            Text.text("height"),false,0,1,0.0,null);
    

    @Override
    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps the insertion order below, so clients listing the inputs see
        // extent first and height last.
        Map<String, Parameter<?>> parameterInfo = new LinkedHashMap<String, Parameter<?>>();
        parameterInfo.put(extent.key, extent);
        parameterInfo.put(boundary.key, boundary);
        parameterInfo.put(boundaryInside.key, boundaryInside);
        parameterInfo.put(rows.key, rows);
        parameterInfo.put(columns.key, columns);
        parameterInfo.put(width.key, width);
        parameterInfo.put(height.key, height);
        return parameterInfo;
    }

    // Result param
    public static final Parameter<SimpleFeatureCollection> RESULT = new Parameter<SimpleFeatureCollection>("result", SimpleFeatureCollection.class,
            Text.text("Result"), Text.text("Result SimpleFeatureCollection"));

    /**
     * Shared by every factory instance, filled once by the static block and only handed out as an
     * unmodifiable view.
     */
    final static Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    @Override
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
        return Collections.unmodifiableMap(resultInfo);
    }

    @Override
    protected org.geotools.process.Process create() {
        return new VA_FishnetProcess(this);
    }

    @Override
    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    @Override
    protected InternationalString getDescription() {
        return Text.text("Creates a fishnet of rectangular cells.");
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
        // Matches the process, which reports stages to its ProgressListener at 10, 25 and 90
        // percent and then completes.
        return true;
    }
}

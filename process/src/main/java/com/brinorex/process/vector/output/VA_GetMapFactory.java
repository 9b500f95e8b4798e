/*
 * Describes the VA_GetMap process to the GeoTools process framework: its name in the "kopss"
 * namespace, ten input parameters with titles, defaults and occurrence limits, and a single
 * result. The framework reads getParameterInfo and getResultInfo to check and document inputs,
 * then calls create to get a VA_GetMapProcess. That process reads its inputs and stores its result
 * under the keys of these same static Parameter objects, so a renamed key must stay the same on
 * both sides.
 */
package com.brinorex.process.vector.output;

import com.brinorex.process.ppio.MapImagePPIO;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.data.Parameter;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.styling.Style;
import org.geotools.text.Text;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.InternationalString;

/**
 * Factory for the {@link VA_GetMapProcess}.
 */
public class VA_GetMapFactory extends SingleProcessFactory {

    /**
     * Used both as the local part of the process name and as the title returned by getTitle.
     */
    private static final String PROCESS_NAME = "VA_GetMap"; //$NON-NLS-1$

    public VA_GetMapFactory() {
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    //////////////////////////////////////////////////////////////////////
    // Process Parameter Info
    //////////////////////////////////////////////////////////////////////
    public static final Parameter<SimpleFeatureCollection> inputFeatures = new Parameter<SimpleFeatureCollection>(
            "inputFeatures", SimpleFeatureCollection.class, Text.text("Input features"),
            Text.text("inputFeatures"));


    /**
     * Optional, at most once, with Filter.INCLUDE as the default, which selects every feature.
     */
    public static final Parameter<Filter> filter = new Parameter<Filter>(
            "filter", Filter.class, Text.text("Filter encoding"),
            Text.text("FilterEncoding"), false, 0, 1, Filter.INCLUDE, null);

    /**
     * Optional with no default; the process derives a style from the geometry type when none is
     * given.
     */
    public static final Parameter<Style> style = new Parameter<Style>(
            "style", Style.class, Text.text("Styled Layer Descriptors"),
            Text.text("SLD"), false, 0, 1, null, null);
    
    /**
     * Text of four comma-separated numbers, e.g. "0,0,100,50" for x from 0 to 100 and y from 0 to
     * 50.
     */
    public static final Parameter<String> bBox = new Parameter<String>(
            "bBox", String.class, Text.text("Bounding box"),
            Text.text("Bounding box corners (lower left, upper right): minx,miny,maxx,maxy"), false, 0, 1, null, null);

    public static final Parameter<CoordinateReferenceSystem> crs = new Parameter<CoordinateReferenceSystem>(
            "crs", CoordinateReferenceSystem.class, Text.text("Coordinate Reference System"), 
            Text.text("Coordinate Reference System"), false, 0, 1, null, null);

    /**
     * The four-argument form makes the parameter required with exactly one occurrence; the process
     * also rejects values of zero or less.
     */
    public static final  Parameter<Integer> width = new Parameter<Integer>(
            "width",  Integer.class, Text.text("Width"),
            Text.text("Width in pixels of resulting map image"));
    
    public static final  Parameter<Integer> height = new Parameter<Integer>(
            "height", Integer.class, Text.text("Height"),
            Text.text("Height in pixels of resulting map image"));
    
    public static final  Parameter<String> format = new Parameter<String>(
            "format", String.class, Text.text("Output format"),
            Text.text("Output format of map. Valid values are image/jpeg, image/png, and image/gif"),
            false, 0, 1,
            "image/png", null);

    /**
     * Held as text rather than a boolean; the process counts any value whose upper-case form
     * contains "T" as true, so "true" enables transparency and the default "False" does not.
     */
    public static final  Parameter<String> transparent = new Parameter<String>(
            "transparent", String.class, Text.text("Transparent"),
            Text.text("Map background transparency. Default is False"),
            false, 0, 1,
            "False", null);
    
    /**
     * Parsed with Color.decode, so "0xFF0000" or "#FF0000" give red; text it cannot parse leaves
     * the background white.
     */
    public static final  Parameter<String> bgColor = new Parameter<String>(
            "bgColor", String.class, Text.text("Background color"),
            Text.text("Hexidecimal red-blue-green color value for the map background color. Default is 0xFFFFFF (white)"),
            false, 0, 1,
            "0xFFFFFF", null);

    /**
     * Builds a new map on every call, and LinkedHashMap keeps the parameters in the order they are
     * put here.
     */
    protected Map<String, Parameter<?>> getParameterInfo() {
        final Map<String, Parameter<?>> params = new LinkedHashMap<String, Parameter<?>>();
        params.put(inputFeatures.key, inputFeatures);
        params.put(filter.key, filter);
        params.put(style.key, style);
        params.put(bBox.key, bBox);
        params.put(crs.key, crs);
        params.put(width.key, width);
        params.put(height.key, height);
        params.put(format.key, format);
        params.put(transparent.key, transparent);
        params.put(bgColor.key, bgColor);
        return params;
    }

    /**
     * The process stores its MapImage under this key, and the static process helper reads it back
     * by the same key.
     */
    public static final Parameter<MapImagePPIO.MapImage> RESULT = new Parameter<MapImagePPIO.MapImage>(
            "result", MapImagePPIO.MapImage.class, Text.text("Result"),
            Text.text("Image : image/png, image/gif, image/jpeg, image/bmp"));

    /**
     * Shared by all instances and filled once by the static block below.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();

    static {
        resultInfo.put(RESULT.key, RESULT);
    }

    protected Map<String, Parameter<?>> getResultInfo(
            Map<String, Object> parameters) throws IllegalArgumentException {
        // The inputs are ignored because the result type never varies, and the wrapper stops
        // callers from changing the shared map.
        return Collections.unmodifiableMap(resultInfo);
    }

    protected org.geotools.process.Process create() {
        return new VA_GetMapProcess(this);
    }

    public InternationalString getTitle() {
        return Text.text(PROCESS_NAME);
    }

    protected InternationalString getDescription() {
        return Text.text("Retrieves a map from inputFeatures and sld");
    }

    protected String getVersion() {
        return "1.0.0";
    }

    /**
     * True because execute reports start, percentage progress and completion to its
     * ProgressListener.
     */
    protected boolean supportsProgress() {
        return true;
    }

}

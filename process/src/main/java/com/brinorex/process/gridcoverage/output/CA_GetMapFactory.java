package com.brinorex.process.gridcoverage.output;

import com.brinorex.process.ppio.MapImagePPIO;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.Parameter;
import org.geotools.feature.NameImpl;
import org.geotools.process.impl.SingleProcessFactory;
import org.geotools.styling.Style;
import org.geotools.text.Text;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.InternationalString;

/**
 * CA_GetMap process factory
 */
public class CA_GetMapFactory extends SingleProcessFactory {
    
    /**
     * Process name
     */
    private static final String PROCESS_NAME = "CA_GetMap";

    public CA_GetMapFactory() {
        // The qualified name is the "kopss" namespace plus PROCESS_NAME, so both parts must match
        // whatever callers use to look the process up.
        super(new NameImpl("kopss", PROCESS_NAME));
    }

    //parameter info
    /** Input GridCoverage2D  to be converted to a map image. Required 
     * <br>Data type: GridCoverage2D
     */
    public static final Parameter<GridCoverage2D> inputCoverage = new Parameter<GridCoverage2D>("inputCoverage",
            GridCoverage2D.class, Text.text("inputCoverage"), Text.text("inputCoverage"));
    
    /** SLD style. Optional
     * <br>Data type: Style
     */
    public static final Parameter<Style> style = new Parameter<Style>("style", Style.class, Text.text("Styled Layer Descriptors"),
            Text.text("SLD"), false, 0, 1, null, null);
    
    /**
     * The bounding box which should be drawn. By default it is the bounds of the given
     * GridCoverage2D. Optional
     * If crs is not set, then the crs of the GridCoverage2D is also taken for the bbox!!!!
     * <br>Data type: String - comma delimited list of four numbers, minx, miny, maxx, maxy
     */
    public static final Parameter<String> bBox = new Parameter<String>("bBox", String.class, Text.text("Bounding box"),
            Text.text("Bounding box corners (lower left, upper right): minx,miny,maxx,maxy"), false, 0, 1, null, null);
    
    /* Coordinate Reference System
     * <br>Data type: CoordinateReferenceSystem
     */
    public static final Parameter<CoordinateReferenceSystem> crs = new Parameter<CoordinateReferenceSystem>("crs",
            CoordinateReferenceSystem.class, Text.text("crs"), Text.text("Coordinate Reference System"), false, 0, 1, null, null);

    /**
     * The width of the output image in pixels. Required
     * <br>Data type: Integer
     */
    public static final Parameter<Integer> width = new Parameter<Integer>("width", Integer.class, Text.text("Width"), Text.text("Width in pixels of resulting map image"));
    
    /**
     * The height of the output image in pixels. Required
     * <br>Data type: Integer
     */
    public static final Parameter<Integer> height = new Parameter<Integer>("height", Integer.class, Text.text("Height"), Text.text("Height in pixels of resulting map image"));

    /**
     * The output format of the map. Default is image/png
     * <br>Data type: String
     */
    public static final Parameter<String> format = new Parameter<String>("format", String.class, Text.text("Output format of map"),
        Text.text("Output format of map. Valid values are image/jpeg, image/png, and image/gif"), false, 0, 1, "image/png", null);
    
    /** Transparent background. Default False
     * <br>Data type: String
     */     
    public static final Parameter<String> transparent = new Parameter<String>("transparent", String.class,
           Text.text("Map background transparency"), Text.text("Map background transparency. Default is False"), false, 0, 1, "False", null);
    
    /** Background color. Default is white
     * <br>Data type: String
     */
    public static final Parameter<String> bgColor = new Parameter<String>("bgColor", String.class, Text.text("Background color"),
            Text.text("Hexidecimal red-blue-green color value for the map background color. Default is 0xFFFFFF (white)"),
            false, 0, 1, "0xFFFFFF", null);

    //---------------------------------------------------------------------------------------

    protected Map<String, Parameter<?>> getParameterInfo() {
        // A LinkedHashMap keeps insertion order, so the parameters are reported in the order they
        // are added below.
        final HashMap<String, Parameter<?>> params = new LinkedHashMap<String, Parameter<?>>();
        params.put(inputCoverage.key, inputCoverage);
        params.put(style.key, style);
        params.put(bBox.key, bBox);
        params.put(crs.key, crs);
        params.put(width.key, width);
        params.put(height.key, height);
        params.put(format.key, format);
        params.put(transparent.key,transparent);
        params.put(bgColor.key,bgColor);
        return params;
    }

    //result ------------------------------------------------------------------------------
    /**
     * Returns a Map image. MapImage MUST be serialized into an image based on the output format
     *
     * <br>Data type: MapImage
     */
    public static final Parameter<MapImagePPIO.MapImage> RESULT = new Parameter<MapImagePPIO.MapImage>("result",
          MapImagePPIO.MapImage.class, Text.text("Result"),
          Text.text("Image : image/png, image/gif, image/jpeg, image/bmp"));

    /**
     * This map is static and shared by every call, so it is filled once in the static block and
     * must not be changed afterwards.
     */
    static final Map<String, Parameter<?>> resultInfo = new TreeMap<String, Parameter<?>>();
    static {
          resultInfo.put(RESULT.key, RESULT);
    }
    protected Map<String, Parameter<?>> getResultInfo(Map<String, Object> parameters) throws IllegalArgumentException {
          // The parameters are ignored because the single result is the same whatever the input.
          // The read-only wrapper stops callers from changing the shared static map.
          return Collections.unmodifiableMap(resultInfo);
    }

    protected org.geotools.process.Process create() {
        // Each call returns a fresh instance. A CA_GetMapProcess can execute only once, so callers
        // need a new one per run.
        return new CA_GetMapProcess(this);
    }

    public InternationalString getTitle() {
        return Text.text("CA_GetMap");
    }

    protected InternationalString getDescription() {
        return Text.text("Retrieves a map from inputCoverage and sld");
    }

    protected String getVersion() {
        return "1.0.0";
    }

    /**
     * Keep this true only while execute reports progress to its monitor; it currently reports 10,
     * 25 and 90 and then completes.
     */
    protected boolean supportsProgress() {
        return true;
    }

}

/*
 * Gathers map-drawing inputs, fills in the missing ones and returns them bundled in a
 * MapImagePPIO.MapImage instead of drawing anything itself. execute reads each input by the keys
 * defined in VA_GetMapFactory and requires features and a positive size. When inputs are absent it
 * takes the CRS from the feature schema, a style from the geometry type and the extent from the
 * feature bounds. Every failure is reported to the monitor and turns into a null result. Each
 * instance may execute only once, so the static process helper builds a new instance per call.
 */
package com.brinorex.process.vector.output;

import com.brinorex.process.ParamUtil;
import com.brinorex.process.ppio.MapImagePPIO;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.styling.SLD;
import org.geotools.styling.Style;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.ProgressListener;

public class VA_GetMapProcess extends AbstractProcess {

    protected static final Logger LOGGER = Logging.getLogger(VA_GetMapProcess.class);
    
    /**
     * Set at the start of execute and never reset, so a second call on the same instance throws
     * IllegalStateException.
     */
    private boolean started = false;

    /**
     * Creates a new VA_GetMapProcess object.
     *
     * @param factory
     *            the factory which created this Process
     */
    public VA_GetMapProcess(final ProcessFactory factory) {
        super(factory);
    }

    /**
     * Get process factory
     */
    public ProcessFactory getFactory() {
        // Returns null for instances built by the static process helper, which passes no factory.
        return factory;
    }

    
    /**
     * Convenience method for direct calling; returns null if the process fails.
     */
    public static MapImagePPIO.MapImage process(
            SimpleFeatureCollection inputFeatures, Filter filter, Style style,
            CoordinateReferenceSystem srs, String bBox, 
            Integer width, Integer height, String format, Boolean transparent,
            String bgColor,
            ProgressListener monitor) {
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put(VA_GetMapFactory.inputFeatures.key, inputFeatures);
        inputs.put(VA_GetMapFactory.filter.key, filter);
        inputs.put(VA_GetMapFactory.style.key, style);
        inputs.put(VA_GetMapFactory.crs.key, srs);
        inputs.put(VA_GetMapFactory.bBox.key, bBox);
        inputs.put(VA_GetMapFactory.width.key, width);
        inputs.put(VA_GetMapFactory.height.key, height);
        inputs.put(VA_GetMapFactory.format.key, format);
        // The transparent parameter is declared as a String, so the Boolean becomes "true" or
        // "false"; null stays null.
        inputs.put(VA_GetMapFactory.transparent.key, transparent == null ? null : transparent.toString());
        inputs.put(VA_GetMapFactory.bgColor.key, bgColor);

        VA_GetMapProcess process = new VA_GetMapProcess(null);

        try {
            Map<String, Object> resultMap = process.execute(inputs,
                    monitor);
            // execute returns null both on cancellation and on any exception, so this covers both
            // cases.
            if (resultMap == null) {
                return null;
            }
            MapImagePPIO.MapImage result = (MapImagePPIO.MapImage) resultMap
                    .get(VA_GetMapFactory.RESULT.key);
            return result;
        } catch (ProcessException e) {
            // Logged only at FINER, so the caller sees nothing but the null return.
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> input,
            ProgressListener monitor) throws ProcessException {
        
        if (started){
            throw new IllegalStateException("Process can only be run once");
        }

        started = true;
        // Lets the rest of the method call the monitor without null checks.
        if (monitor == null) {
            monitor = new NullProgressListener();
        }
        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));            
            monitor.progress(10);

            // input parameters
            SimpleFeatureCollection inputFeatures = (SimpleFeatureCollection) ParamUtil.getParam(input, VA_GetMapFactory.inputFeatures, null);
            Filter filter = (Filter) ParamUtil.getParam(input, VA_GetMapFactory.filter, Filter.INCLUDE);
            Style style = (Style)ParamUtil.getParam(input, VA_GetMapFactory.style, null);
            CoordinateReferenceSystem crs = (CoordinateReferenceSystem) ParamUtil.getParam(input, VA_GetMapFactory.crs, null);
            String bBox = (String)ParamUtil.getParam(input, VA_GetMapFactory.bBox, null);
            
            if (inputFeatures == null) {
                throw new NullPointerException("inputFeatures parameters required");
            }
            
            Integer imageWidth = (Integer)ParamUtil.getParam(input, VA_GetMapFactory.width, 0);
            Integer imageHeight = (Integer)ParamUtil.getParam(input, VA_GetMapFactory.height, 0);
            // Rejects non-positive sizes, e.g. width 800 with height 0; the exception is caught
            // below and ends in a null result.
            if (imageWidth <= 0 || imageHeight <= 0) {
                throw new NullPointerException("width, height, parameters required");
            }
            
            String format = (String)ParamUtil.getParam(input, VA_GetMapFactory.format, "image/png");
            String transparent = (String)ParamUtil.getParam(input, VA_GetMapFactory.transparent, "False");
            String bgColor = (String)ParamUtil.getParam(input, VA_GetMapFactory.bgColor, "0xFFFFFF");

            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);
            // Returning here still runs the finally block, so the monitor is disposed.
            if (monitor.isCanceled()) {
                return null; // user has canceled this operation
            }
            
            // These defaults depend on the schema, so they are applied only after inputFeatures is
            // known to be non-null.
            if (crs == null) {
                crs = inputFeatures.getSchema().getCoordinateReferenceSystem();
            }
            if (style == null) {
                style = getDefaultFeatureStyle(inputFeatures.getSchema());
            }
            
            // cheat, basically create a referencedEnvelope from the bbox using the crs
            ReferencedEnvelope mapExtent = ParamUtil.getBoundingBox(bBox, crs); 
            
              
            
            if (mapExtent == null || mapExtent.isEmpty()) {
                // bBox rejected or was not supplied, get it from the input features
                mapExtent = new ReferencedEnvelope(inputFeatures.getBounds());
            }
            
            Color backgroundColor = Color.WHITE;
            try {
                // Accepts decimal, 0x or # hexadecimal and leading-zero octal text; the default
                // "0xFFFFFF" gives white, and a parse failure keeps the white set above with only
                // a warning.
                backgroundColor = Color.decode(bgColor);
            }
            catch (NumberFormatException ne) {
                LOGGER.warning("Color Decode Error: " + ne.getMessage());
            }
            
            MapImagePPIO.MapImage processResult = new MapImagePPIO.MapImage();
            processResult.setInputFeatures(inputFeatures);
            // A null filter is stored as Filter.INCLUDE, so the result never holds a null filter.
            if (filter == null) {
                processResult.setFilter(Filter.INCLUDE);
            } else {
                processResult.setFilter(filter);
            }
            processResult.setStyle(style);
            processResult.setBackgroundColor(backgroundColor);
            processResult.setHeight(imageHeight);
            processResult.setWidth(imageWidth);
            processResult.setMapExtent(mapExtent);
            processResult.setSrs(crs);
            processResult.setFormat(format);
            // Upper-casing first makes the test ignore case: "true" becomes "TRUE" and counts,
            // "False" becomes "FALSE" and does not.
            processResult.setTransparent(transparent.toUpperCase().contains("T"));

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(VA_GetMapFactory.RESULT.key, processResult);

            monitor.complete();
            return resultMap;
        } catch (Exception eek) {
            // Argument checks and unexpected errors alike end here, reported to the monitor rather
            // than thrown; the finally block then disposes the monitor on every path.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            monitor.dispose();
        }
    }

    /**
     * Chooses a fallback style from the binding of the schema's default geometry and returns null
     * when no branch matches.
     */
    private Style getDefaultFeatureStyle(SimpleFeatureType featureType) {
        Style defaultStyle = null;
        Class origBinding = featureType.getGeometryDescriptor().getType().getBinding();
        // The test asks whether the binding is Point or a supertype of it, so a binding declared
        // as the general Geometry type also takes this first branch.
        if (origBinding.isAssignableFrom(Point.class)) {
            defaultStyle = SLD.createPointStyle("Square", Color.GRAY, Color.BLUE, 1.0f, 4.0f);
        }
        else if (origBinding.isAssignableFrom(MultiPoint.class)) {
            // A GeometryCollection binding lands here, because MultiPoint is a GeometryCollection.
            defaultStyle = SLD.createPointStyle("Circle", Color.GRAY, Color.BLUE, 1.0f, 4.0f);
       }
        else if (origBinding.isAssignableFrom(LineString.class)) {
            defaultStyle = SLD.createLineStyle(Color.DARK_GRAY, 0.5f);
        }
        else if (origBinding.isAssignableFrom(MultiLineString.class)) {
            defaultStyle = SLD.createLineStyle(Color.DARK_GRAY, 0.5f);
        }
        else if (origBinding.isAssignableFrom(Polygon.class)) {
            // Polygons get a dark grey outline and a yellow fill at 0.2 opacity.
            defaultStyle = SLD.createPolygonStyle(Color.DARK_GRAY, Color.YELLOW, 0.2f );
        }
        else if (origBinding.isAssignableFrom(MultiPolygon.class)) {
            defaultStyle = SLD.createPolygonStyle(Color.DARK_GRAY, Color.YELLOW, 0.2f );
        }
        return defaultStyle;
    }

}

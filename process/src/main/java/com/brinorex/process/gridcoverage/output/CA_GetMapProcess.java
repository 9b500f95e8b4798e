/*
 * Builds a description of a map image for a grid coverage without rendering any pixels. The static
 * process method puts its arguments into a parameter map and runs a new instance once through
 * execute. execute reads the parameters and fills in defaults: the coverage's CRS, a generated
 * style, the coverage's envelope and a white background. It returns the filled
 * MapImagePPIO.MapImage under the factory's RESULT key. When no style is given, getDefaultStyle
 * picks one of two styles: an RGB channel style for three or more bands, or a colour ramp built
 * from band statistics.
 */
package com.brinorex.process.gridcoverage.output;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gxt.statistics.DataStatistics;
import com.brinorex.gxt.statistics.StatisticsResults;
import com.brinorex.process.ParamUtil;
import com.brinorex.process.ppio.MapImagePPIO;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.ProcessException;
import org.geotools.process.ProcessFactory;
import org.geotools.process.impl.AbstractProcess;
import org.geotools.styling.ChannelSelection;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ContrastEnhancement;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SLD;
import org.geotools.styling.SelectedChannelType;
import org.geotools.styling.Style;
import org.geotools.styling.StyleBuilder;
import org.geotools.styling.StyleFactory;
import org.geotools.styling.Symbolizer;
import org.geotools.text.Text;
import org.geotools.data.util.NullProgressListener;
import org.geotools.util.logging.Logging;
import org.opengis.filter.FilterFactory2;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.style.ContrastMethod;
import org.opengis.util.ProgressListener;

/**
 * A process that converts a grid coverage to an image using an
 * sld stylesheet.
 */
public class CA_GetMapProcess extends AbstractProcess {

    /**
     * Used only by the static process method, to log a ProcessException at FINER level.
     */
    protected static final Logger LOGGER = Logging.getLogger(CA_GetMapProcess.class);

    /**
     * flag to ensure that the process is only run once
     */
    private boolean started = false;
    
    StyleFactory sf;
    FilterFactory2 ff;
    
    /**
     * The style and filter factories are looked up once per instance and used only by
     * createRGBStyle.
     */
    public CA_GetMapProcess(ProcessFactory factory) {
        super(factory);
        //get needed factories
        sf = CommonFactoryFinder.getStyleFactory(null);
        ff = CommonFactoryFinder.getFilterFactory2(null);
    }

    /**
     * Returns whatever factory was passed to the constructor, so instances made by the static
     * process method return null.
     */
    public ProcessFactory getFactory() {
        return factory;
    }

    /**
     * Returns the MapImage, or null when execute fails, is cancelled or throws a ProcessException.
     */
    public static MapImagePPIO.MapImage process(GridCoverage2D inputCoverage, Style style, 
            CoordinateReferenceSystem crs, String bBox, Integer width, Integer height,
            String format, String transparent, String bgColor, ProgressListener monitor) { 
        // The keys are the factory's parameter keys, so execute finds each argument under the same
        // name; null arguments are stored as null.
        Map<String, Object> input = new HashMap<>();
        input.put(CA_GetMapFactory.inputCoverage.key, inputCoverage);
        input.put(CA_GetMapFactory.style.key, style);
        input.put(CA_GetMapFactory.crs.key, crs);
        input.put(CA_GetMapFactory.bBox.key, bBox);
        input.put(CA_GetMapFactory.width.key, width);
        input.put(CA_GetMapFactory.height.key, height);
        input.put(CA_GetMapFactory.format.key, format);
        input.put(CA_GetMapFactory.transparent.key, transparent);
        input.put(CA_GetMapFactory.bgColor.key, bgColor);

        // execute the process
        org.geotools.process.Process process = new CA_GetMapProcess(null);
        try {
            Map<String, Object> resultMap = process.execute(input, monitor);
            // execute returns null on failure or cancellation
            if (resultMap == null) {
                // A null result map is returned both for cancellation and for an exception caught
                // inside execute.
                return null;
            }
            return (MapImagePPIO.MapImage)resultMap.get(CA_GetMapFactory.RESULT.key);
        } catch (ProcessException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
        return null;
    }    
    
    /**
     * Builds a map image description from the input coverage and style.
     */
    @Override
    public Map<String, Object> execute(Map<String, Object> input, ProgressListener monitor)
        throws ProcessException {
        // Each instance runs once; a second call throws before the try block, so the monitor is
        // neither started nor disposed.
        if (started) {
            throw new IllegalStateException("Process can only be run once");
        }
        started = true;

        // Substituting a no-op listener lets the rest of the method call the monitor without null
        // checks.
        if( monitor == null ){
        	monitor = new NullProgressListener();
        }
        try {
            monitor.started();
            monitor.setTask(Text.text("Grabbing arguments"));
            monitor.progress(10);

            GridCoverage2D inputCoverage = (GridCoverage2D) ParamUtil.getParam(input, CA_GetMapFactory.inputCoverage, null);
            Style style = (Style)ParamUtil.getParam(input, CA_GetMapFactory.style, null);
            CoordinateReferenceSystem crs = (CoordinateReferenceSystem) ParamUtil.getParam(input, CA_GetMapFactory.crs, null);
            String bBox = (String) ParamUtil.getParam(input, CA_GetMapFactory.bBox, null);
            // A missing coverage throws inside the try, so it reaches the catch, goes to the
            // monitor and makes execute return null.
            if (inputCoverage == null) {
                throw new NullPointerException("inputCoverage parameter required");
            }
            
            // A default of 0 lets a missing width or height fail the positive-size check below.
            Integer imageWidth = (Integer) ParamUtil.getParam(input, CA_GetMapFactory.width, 0);
            Integer imageHeight = (Integer) ParamUtil.getParam(input, CA_GetMapFactory.height, 0);
            if (imageWidth <= 0 || imageHeight <= 0 ) {
                throw new NullPointerException("width, height, parameters required");
            }

            String format = (String) ParamUtil.getParam(input, CA_GetMapFactory.format, "image/png");
            String transparent = (String) ParamUtil.getParam(input, CA_GetMapFactory.transparent, "False");
            String bgColor = (String) ParamUtil.getParam(input, CA_GetMapFactory.bgColor, "0xFFFFFF");
            
            monitor.setTask(Text.text("Processing " + this.getClass().getSimpleName()));
            monitor.progress(25);

            // Cancellation is checked only here, after the arguments are read; the finally block
            // still disposes the monitor.
            if (monitor.isCanceled()) {
                return null;
            }
            
            //if no defined crs, then use the crs of the coverage
            if( crs == null ){
                // The CRS default must be set before the bounding box is parsed, because the box
                // string is read in this CRS.
                crs = inputCoverage.getCoordinateReferenceSystem();
            }
            if( style == null ){
                style = getDefaultStyle(inputCoverage);
            }
            
            ReferencedEnvelope mapExtent = ParamUtil.getBoundingBox(bBox, crs);
            // With no usable box, the coverage's whole envelope is drawn, keeping the coverage's
            // own CRS.
            if( mapExtent == null || mapExtent.isEmpty() ){
                mapExtent = new ReferencedEnvelope(inputCoverage.getEnvelope());
            }
            
            // Starts as white so a string Color.decode cannot parse keeps white; for example
            // "0xFFFFFF" and "#FF0000" decode, "white" does not.
            Color backgroundColor = Color.WHITE;
            try {
                backgroundColor = Color.decode(bgColor);
            } catch (NumberFormatException ne){
                LOGGER.warning("Color Decode Error: " + ne.getMessage());
            }
            
            MapImagePPIO.MapImage mapImage = new MapImagePPIO.MapImage();
            mapImage.setInputCoverage(inputCoverage);
            mapImage.setStyle(style);
            mapImage.setBackgroundColor(backgroundColor);
            mapImage.setHeight(imageHeight);
            mapImage.setWidth(imageWidth);
            mapImage.setMapExtent(mapExtent);
            mapImage.setSrs(crs);
            mapImage.setFormat(format);
            // Any value whose upper-case form contains a T counts as transparent: "True" and "t"
            // give true, "False" gives false.
            mapImage.setTransparent(transparent.toUpperCase().contains("T"));

            monitor.setTask(Text.text("Encoding result"));
            monitor.progress(90);

            // The single entry matches the one output the factory describes.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put(CA_GetMapFactory.RESULT.key, mapImage);
            
            monitor.complete();
            
            return resultMap;
            
        } catch (Exception eek) {
            // Any exception after started is set is reported to the monitor, not thrown.
            monitor.exceptionOccurred(eek);
            return null;
        } finally {
            monitor.dispose();
        }
    }

    /**
     * Get a default Style
     */
    Style getDefaultStyle(GridCoverage2D srcGc) {
        //------------------------------------------------------------------
        // Derive basic gradient settings from data statistics
        //------------------------------------------------------------------
      Style rasterStyle = null;
      int numBands = srcGc.getNumSampleDimensions();
      // Three or more bands are drawn as RGB; one or two bands get a colour ramp over band 0 only.
      if (numBands >= 3) {

          rasterStyle = createRGBStyle(srcGc);

      } else {

          // The first colour has zero alpha, so the No Data entry is drawn fully transparent.
          Color[] colors = {
              new Color(0, 0, 0, 0),
              Color.BLUE,
              Color.CYAN,
              Color.GREEN,
              Color.YELLOW,
              Color.RED
          };

          //create values based on the stats
          DataStatistics statistics = new DataStatistics();
          StatisticsResults ret = statistics.getStatistics(srcGc, 0);

          String[] descs  = {"No Data","LL", "LM", "M", "MH", "HH"};
          // Stops are the minimum, the midpoint of minimum and mean, the mean, the midpoint of
          // mean and maximum, and the maximum; min 0, mean 10, max 50 gives 0, 5, 10, 30, 50.
          double[] values = {
                  ret.getNoDataValue(),
                  ret.getMinimum(),
                  (ret.getMinimum() + ret.getMean())/2,
                  ret.getMean(),
                  (ret.getMean() + ret.getMaximum())/2,
                  ret.getMaximum()
          };
          // The No Data entry moves up to where its value sorts, so the entries stay ascending.
          RasterHelper.sortNoDataEntry(values, descs, colors);

          // create an interpolation RasterSymbolizer (a "ramp")
          StyleBuilder sb = new StyleBuilder();
          // The ramp type interpolates colours between the stops.
          ColorMap colorMap = sb.createColorMap(descs, values, colors, ColorMap.TYPE_RAMP);
          // The second argument is the symbolizer's opacity, so 1.0 draws the ramp fully opaque.
          RasterSymbolizer rsDem = sb.createRasterSymbolizer(colorMap, 1.0);
          //create the style
          rasterStyle = sb.createStyle(rsDem);
      }
      
      return rasterStyle;
    }
    
    Style createRGBStyle(GridCoverage2D srcGc) {

        // Returns null for fewer than three bands; getDefaultStyle only calls it with three or
        // more.
        int numBands = srcGc.getNumSampleDimensions();
        if (numBands < 3) {
            return null;
        }

        String[] sampleDimensionNames = new String[numBands];
        for (int i = 0; i < numBands; i++) {
            GridSampleDimension dim = srcGc.getSampleDimension(i);
            // Band descriptions are matched by name to find the colour channels.
            sampleDimensionNames[i] = dim.getDescription().toString();
        }

        final int RED = 0;
        final int GREEN = 1;
        final int BLUE = 2;
        // A value of -1 marks a colour with no matching band; found channels are stored as i + 1,
        // so band numbers start at 1.
        int[] channelNum = {-1, -1, -1};
        for (int i = 0; i < numBands; i++) {
            String name = sampleDimensionNames[i].toLowerCase();
            if (name != null) {
                if (name.matches("red.*")) {
                    // The name must start with the colour word after lower-casing, and a later
                    // band with a matching name replaces an earlier one; bands described Blue,
                    // Green, Red give red 3, green 2, blue 1.
                    channelNum[RED] = i + 1;
                } else if (name.matches("green.*")) {
                    channelNum[GREEN] = i + 1;
                } else if (name.matches("blue.*")) {
                    channelNum[BLUE] = i + 1;
                }
            }
        }
        // if we didn't find named bands "red...", "green...", "blue..."
        // fall back to first three bands in order
        if (channelNum[RED] < 0 || channelNum[GREEN] < 0 || channelNum[BLUE] < 0) {
            // If any one colour is missing, all three are reset, so a partial match such as red
            // and green alone is discarded.
            channelNum[RED] = 1;
            channelNum[GREEN] = 2;
            channelNum[BLUE] = 3;
        }

        // The array has one slot per band, but only the first three are filled and used.
        SelectedChannelType[] sct = new SelectedChannelType[srcGc.getNumSampleDimensions()];

        // One NORMALIZE enhancement with value 1.0 is shared by all three selected channels.
        ContrastEnhancement ce = sf.contrastEnhancement(ff.literal(1.0), ContrastMethod.NORMALIZE);
        for (int i = 0; i < 3; i++) {
            sct[i] = sf.createSelectedChannelType(String.valueOf(channelNum[i]), ce);
        }

        RasterSymbolizer sym = sf.getDefaultRasterSymbolizer();
        // Takes the channels in red, green, blue order, whatever band numbers they were given.
        ChannelSelection sel = sf.channelSelection(sct[RED], sct[GREEN], sct[BLUE]);
        sym.setChannelSelection(sel);

        // Wraps the single raster symbolizer in a style that getDefaultStyle returns unchanged.
        return SLD.wrapSymbolizers(new Symbolizer[]{sym});
    }
}

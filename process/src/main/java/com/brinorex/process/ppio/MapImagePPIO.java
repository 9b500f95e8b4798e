package com.brinorex.process.ppio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.geoserver.wps.ppio.BinaryPPIO;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.GridCoverageLayer;
import org.geotools.map.MapContent;
import org.geotools.referencing.CRS;
import org.geotools.renderer.lite.StreamingRenderer;
import org.geotools.styling.Style;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Draws a map image, a coverage or features with their style over a map extent, into the image
 * format it names: image/png, image/jpeg, image/gif or image/bmp.
 */
public class MapImagePPIO extends BinaryPPIO {

    /**
     * What a map is drawn from; the processes fill it and {@link MapImagePPIO#encode} draws it.
     */
    public static class MapImage {
        GridCoverage2D inputCoverage;
        SimpleFeatureCollection inputFeatures;
        Filter filter = Filter.INCLUDE;
        Style style;
        Color backgroundColor = Color.WHITE;
        int width;
        int height;
        ReferencedEnvelope mapExtent;
        CoordinateReferenceSystem srs;
        String format = "image/png";
        boolean transparent;

        public void setInputCoverage(GridCoverage2D inputCoverage) {
            this.inputCoverage = inputCoverage;
        }

        public void setInputFeatures(SimpleFeatureCollection inputFeatures) {
            this.inputFeatures = inputFeatures;
        }

        public void setFilter(Filter filter) {
            this.filter = filter;
        }

        public void setStyle(Style style) {
            this.style = style;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setMapExtent(ReferencedEnvelope mapExtent) {
            this.mapExtent = mapExtent;
        }

        public void setSrs(CoordinateReferenceSystem srs) {
            this.srs = srs;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setTransparent(boolean transparent) {
            this.transparent = transparent;
        }
    }

    protected MapImagePPIO() {
        super(MapImage.class, MapImage.class, "image/png");
    }

    @Override
    public void encode(Object value, OutputStream os) throws Exception {
        MapImage mapImage = (MapImage) value;
        // the ImageIO format name follows "image/"; only png and gif keep a transparent background
        String formatName = mapImage.format.substring(mapImage.format.indexOf('/') + 1).toLowerCase();
        // A transparent request with jpeg or bmp still gets an opaque RGB image filled with the
        // background color.
        boolean alpha = mapImage.transparent && (formatName.equals("png") || formatName.equals("gif"));
        BufferedImage image = new BufferedImage(mapImage.width, mapImage.height,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // An ARGB image starts fully transparent, so only the opaque case is filled.
        if (!alpha) {
            graphics.setColor(mapImage.backgroundColor);
            graphics.fillRect(0, 0, mapImage.width, mapImage.height);
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // mapExtent must be set; its CRS is read on the next line.
        ReferencedEnvelope mapExtent = mapImage.mapExtent;
        CoordinateReferenceSystem extentCrs = mapExtent.getCoordinateReferenceSystem();
        // When the requested srs differs from the extent's CRS, the extent is reprojected
        // leniently into srs before drawing.
        if (mapImage.srs != null && extentCrs != null && !CRS.equalsIgnoreMetadata(mapImage.srs, extentCrs)) {
            mapExtent = mapExtent.transform(mapImage.srs, true);
        }
        MapContent mapContent = new MapContent();
        // A coverage takes precedence; features are drawn only when no coverage is set, and must
        // be set then.
        if (mapImage.inputCoverage != null) {
            mapContent.addLayer(new GridCoverageLayer(mapImage.inputCoverage, mapImage.style));
        } else {
            // Only features passing the filter are drawn; the default INCLUDE keeps them all.
            mapContent.addLayer(new FeatureLayer(mapImage.inputFeatures.subCollection(mapImage.filter),
                    mapImage.style));
        }
        StreamingRenderer renderer = new StreamingRenderer();
        renderer.setMapContent(mapContent);
        // The extent is drawn to fill the whole width × height image.
        renderer.paint(graphics, new Rectangle(mapImage.width, mapImage.height), mapExtent);
        // Graphics are released before the image is encoded.
        graphics.dispose();
        // ImageIO.write returns false when no writer exists for the format name. That case becomes
        // an IOException naming the requested format.
        if (!ImageIO.write(image, formatName, os)) {
            throw new IOException("No image writer for " + mapImage.format);
        }
    }

    @Override
    public Object decode(InputStream input) throws Exception {
        // This PPIO only encodes; decode always returns null.
        return null;
    }

    @Override
    public String getFileExtension() {
        // Always "png", whatever format the MapImage names.
        return "png";
    }
}

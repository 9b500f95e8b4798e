/*
 * Routes a raster-to-vector conversion to a point, polyline or polygon converter, giving each one
 * this operator's output type name and data store before it runs. The text entry point reads loose
 * flags and delegates to the class-based one.
 */
package com.brinorex.gridcoverage.conversion;

import com.brinorex.gridcoverage.RasterProcessingOperator;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import java.io.IOException;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.process.ProcessException;
import org.geotools.util.logging.Logging;

@SuppressWarnings("restriction")
public class RasterToVectorOp extends RasterProcessingOperator{
	
protected static final  Logger LOGGER = Logging.getLogger(RasterToVectorOp.class);	
	
	final String GRID_CODE = "GRID_CODE";

	/**
	 * This method converts a raster to point, line or polygon features, chosen by the feature type text.
	 * 
	 * @param inputGc
	 * @param featureType "1"/"POINT" for points, "2"/"LINE" for lines, anything else for polygons
	 * @param weeding "1" or "T" to simplify the geometries
	 * @return  
	 * @throws ProcessException
	 * @throws IOException
	 */
	public SimpleFeatureCollection execute(GridCoverage2D inputGc, String featureType, String weeding) throws ProcessException, IOException {
    	
		Class<?> geomBinding = Point.class;
		// Matching is by substring on the upper-cased text and is checked in order: "polyline"
		// matches LINE, "multipoint" matches POINT, and "polygon" matches neither, so it falls
		// through to polygons.
		featureType = featureType.toUpperCase();
		if(featureType.contains("1") || featureType.contains("POINT") )
			geomBinding = Point.class;
		else if(featureType.contains("2") || featureType.contains("LINE"))
			geomBinding = LineString.class;
		else
			geomBinding = Polygon.class;
		
		//weeding
		weeding = weeding.toUpperCase();
		// "t", "true" and "1" turn simplification on, and text with neither T nor 1, such as "no",
		// leaves it off.
		boolean weed = (weeding.contains("1") || weeding .contains("T"));
		
    	return this.execute(inputGc, geomBinding, weed);
    }
  	
    public SimpleFeatureCollection execute(GridCoverage2D inputGc, Class<?> featureType, boolean weeding) throws ProcessException, IOException {
    	
        // The test asks whether featureType is Point or a supertype of it, so Geometry.class or
        // Object.class also yields points.
        if(featureType.isAssignableFrom(Point.class)){
        	RasterToPoint toPoint = new RasterToPoint();
        	toPoint.setOutputTypeName(this.getOutputTypeName());
        	toPoint.setOutputDataStore(this.getOutputDataStore());
        	
        	return toPoint.execute(inputGc);
        }else if(featureType.isAssignableFrom(LineString.class)){
        	RasterToPolyline toPolyline = new RasterToPolyline();
        	toPolyline.setOutputTypeName(this.getOutputTypeName());
        	toPolyline.setOutputDataStore(this.getOutputDataStore());
        	
        	return toPolyline.execute(inputGc, weeding);
        }else{
        	RasterToPolygon toPolygon = new RasterToPolygon();
        	toPolygon.setOutputTypeName(this.getOutputTypeName());
        	toPolygon.setOutputDataStore(this.getOutputDataStore());
        	        	        	
        	// Polygon, and any class that matches neither test above, ends up here.
        	return toPolygon.execute(inputGc, weeding);
        }   	

    }
}

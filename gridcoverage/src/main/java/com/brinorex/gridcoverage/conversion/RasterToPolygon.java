/*
 * Turns each connected region of equal-valued cells in one band of a grid coverage into a polygon
 * feature, using the JAI Vectorize operation. The two-argument execute stores the weeding flag,
 * runs the four-argument execute on band 0 with inside edges on and the coverage's own NoData, and
 * returns all written features. The four-argument execute builds the excluded values, the
 * simplification tolerance and a feature type whose GRID_CODE type follows the pixel type. It then
 * moves each polygon from grid to world coordinates, optionally simplifies it, and writes it
 * through a transactional inserter.
 */
package com.brinorex.gridcoverage.conversion;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.enumeration.RasterPixelType;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.process.ProcessException;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.metadata.spatial.PixelOrientation;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * This tool reviews each cell and creates a polygon for a group of neighboring cells with the same value.
 * 
 */
@SuppressWarnings({"restriction", "deprecation"})
public class RasterToPolygon extends RasterToVectorOp{
	
    protected static final Logger LOGGER = Logging.getLogger(RasterToPolygon.class);	
	
	/**
	 * geometry simplification
	 */
	boolean weeding = false;
	
	/**
	 * tolerance used by DouglasPeuckerSimplifier
	 */
	double tolerance = 0.0;
	
    public boolean isWeeding() {
		return weeding;
	}

	public void setWeeding(boolean weeding) {
		this.weeding = weeding;
	}

	public SimpleFeatureCollection execute(GridCoverage2D inputGc, boolean weeding) throws ProcessException, IOException {				
		//use vectorize operator
		this.weeding = weeding;
		
		// Passing null for noDataValues makes the called method read the coverage's own NoData
		// value.
		SimpleFeatureSource sfs = this.execute(inputGc, 0, true, null);
		
		return sfs.getFeatures(Filter.INCLUDE);
    }	
	
    public SimpleFeatureSource execute(GridCoverage2D inputGc, int band, boolean insideEdges, List<Number> noDataValues) throws ProcessException, IOException {
    	//use vectorize operator
    			List<Number> outsideValues = new ArrayList<Number>();
    			// Caller-given values replace the coverage's NoData, and in both cases the
    			// suggested NoData value below is appended, so the list is never empty.
    			if(noDataValues != null){
    				outsideValues.addAll(noDataValues);
    			}else{
    				NoData = RasterHelper.getNoDataValue(inputGc);
    				outsideValues.add(NoData);
    			}
    			outsideValues.add(RasterHelper.getSuggestedNoDataValue(inputGc));
    			
    			if(weeding){
    				double size = RasterHelper.getCellSize(inputGc);
    				// The tolerance is half a cell's diagonal: for a 10-unit cell, sqrt(0.5) × 10
    				// ≈ 7.07.
    				tolerance = Math.sqrt(0.5) * size;
    			}
    			
    			// setup the attribute type for feature
    			CoordinateReferenceSystem crs = inputGc.getCoordinateReferenceSystem();
    			SimpleFeatureType featureType = FeatureTypes.getDefaultType(this.getOutputTypeName(), Polygon.class, crs);
    			
    			//value of the polygon
    			RasterPixelType pixelType = RasterHelper.getTransferType(inputGc);
    			// Float and double rasters keep fractional GRID_CODE values, and every other pixel
    			// type stores them as Integer.
    			switch(pixelType){
	    			case FLOAT:
	    			case DOUBLE:	    				
	    				featureType = FeatureTypes.add(featureType, GRID_CODE, Double.class, 38);
	    				break;
	    			default:
	    				featureType = FeatureTypes.add(featureType, GRID_CODE, Integer.class, 38);	    				
	    				break;	    				 
    			}
    			
    			IFeatureInserter featureWriter = this.getTransactionFeatureStore(featureType);
    			try{
    				GridGeometry2D gg2D = inputGc.getGridGeometry();
    				// The upper-left orientation measures pixel coordinates from cell corners
    				// rather than cell centres, which matches outlines traced along cell edges.
    				AffineTransform mt = (AffineTransform)gg2D.getGridToCRS2D(PixelOrientation.UPPER_LEFT);
    				// JTS takes the row-major order m00, m01, m02, m10, m11, m12, so the AWT
    				// scale, shear and translate terms are copied in that order.
    				AffineTransformation affineTrans = new AffineTransformation(mt.getScaleX(), 
    						mt.getShearX(),
    						mt.getTranslateX(),
    						mt.getShearY(),
    						mt.getScaleY(),
    						mt.getTranslateY()
    					);
    				
    				ParameterBlockJAI pb = new ParameterBlockJAI("Vectorize");
    				pb.setSource("source0", inputGc.getRenderedImage());	    			
    				pb.setParameter("band", band);
    				pb.setParameter("outsideValues", outsideValues);
    				pb.setParameter("insideEdges", insideEdges);	    			
    				RenderedOp dest = JAI.create("Vectorize", pb);
    				
	    			@SuppressWarnings("unchecked")
					Collection<Polygon> polygons = (Collection<Polygon>) dest.getProperty("vectors");
	    			for (Polygon polygon : polygons) {
	    				if(polygon == null || polygon.isEmpty()) continue;
	    				
	    				//value of the polygon
		    			Double value = (Double)polygon.getUserData();
		    			polygon.setUserData(null); 
		    			
	    				//apply transform
	    				polygon.apply(affineTrans);
	    				if(weeding){
		    				// Simplification can collapse a small polygon to empty, and such a
		    				// polygon is skipped rather than written.
		    				polygon = (Polygon)DouglasPeuckerSimplifier.simplify(polygon, tolerance);
		    				if(polygon ==null || polygon.isEmpty()) continue;
		    			}   				
		    			
		    			SimpleFeature newFeature = featureWriter.buildFeature(null);					
						newFeature.setDefaultGeometry(polygon); //set geometry
						switch(pixelType){
							case FLOAT:
							case DOUBLE:	    				
								newFeature.setAttribute(GRID_CODE, value.doubleValue());
								break;
							default:
								// intValue truncates toward zero, so a value of 7.0 is stored as
								// 7.
								newFeature.setAttribute(GRID_CODE, value.intValue());	    				
								break;
						}						
						 
						featureWriter.write(newFeature);
					}
    		}catch(IOException e){
    			// An IOException rolls the writes back instead of propagating, and the finally
    			// block closes the inserter either way.
    			featureWriter.rollback(e);
    		}finally{
    			featureWriter.close(null);
    		}
    		return featureWriter.getFeatureSource();
    }
}

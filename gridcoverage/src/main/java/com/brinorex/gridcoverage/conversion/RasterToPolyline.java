package com.brinorex.gridcoverage.conversion;

import com.brinorex.gridcoverage.RasterHelper;
import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.common.IFeatureInserter;
import com.brinorex.gxt.enumeration.RasterPixelType;
import com.brinorex.gxt.geometry.JTSFactory;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.util.logging.Logging;
import org.jaitools.tiledimage.DiskMemImage;
import org.jaitools.tiledimage.PixelOutsideImageException;
import org.opengis.coverage.CannotEvaluateException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

@SuppressWarnings({"restriction", "deprecation"})
public class RasterToPolyline extends RasterToVectorOp{
	
protected static final Logger LOGGER = Logging.getLogger(RasterToPolyline.class);
	
	/**
	 * field: GeometryFactory. 
	 */
	final GeometryFactory fGf = new GeometryFactory();
	
	// Feature ID counter starting at 1. One ID is taken per attempted line, even when the insert
	// is refused.
	int fOid = 1;
	
	/**
	 * geometry simplification
	 */
	boolean weeding = false;
	
	CoordinateReferenceSystem crs = null; 
	
	GridGeometry2D gg2D;
	
	DiskMemImage visitedImage;
	
	IFeatureInserter featureWriter;
	
	GridCoverage2D srcGc;
	
	JTSFactory jtsOperator = new JTSFactory();
	
	// Builds a byte mask (1 = line cell not yet used, 0 = NoData or used) and starts a trace at
	// each cell that still reads 1.
	public SimpleFeatureCollection execute(GridCoverage2D inputGc, boolean weeding) 
			throws IOException{		
		
		// setup the attribute type for feature
		SimpleFeatureType featureType = FeatureTypes.getDefaultType(this.getOutputTypeName(), LineString.class, inputGc.getCoordinateReferenceSystem());
		featureType = FeatureTypes.add(featureType, "ID", Integer.class);
		featureType = FeatureTypes.add(featureType, "GRID_CODE", Integer.class);	    				
		
		//get feature inserter
		featureWriter = this.getTransactionFeatureStore(featureType);
		
		srcGc = inputGc;
		NoData = RasterHelper.getNoDataValue(inputGc);
		CellSize = RasterHelper.getCellSize(inputGc);	
		crs = inputGc.getCoordinateReferenceSystem();		
		this.weeding = weeding;
    			
		//get visited 
		GridCoverage2D m_Visited = toByteCoverage(inputGc);
		
		//get grid to world transform
		gg2D = m_Visited.getGridGeometry();	
		GridEnvelope2D ge2D = gg2D.getGridRange2D();		
		GridCoordinates2D gridCoord = new GridCoordinates2D();
		
		visitedImage = (DiskMemImage)m_Visited.getRenderedImage();
		for(int tileX = 0; tileX < visitedImage.getNumXTiles(); tileX++){
			for(int tileY = 0; tileY < visitedImage.getNumYTiles(); tileY++){
				Raster tiledRs = visitedImage.getTile(tileX, tileY);
				Rectangle bounds = tiledRs.getBounds();
				
				int dy = bounds.y;
				for(int drow = 0; drow < bounds.height; drow++){
					int dx = bounds.x;
					for(int dcol = 0; dcol < bounds.width; dcol++){
						gridCoord.setLocation(dx, dy);
						
						//only process cells inside the grid range
						if(ge2D.contains(gridCoord)){
							//unvisited
							byte curVal = (byte)tiledRs.getSample(dx, dy, 0);
							// Only cells still marked 1 start a new line.
							if(curVal == 1 )  {
								try {
									extractPolyline(gridCoord, gridCoord);
								} catch (TransformException e) {
									LOGGER.warning(e.getMessage());
								}
							}
						}
						
						dx ++;
					}
					
					dy ++;
				}
			}				
		}
		
		featureWriter.close();
		return featureWriter.getFeatureSource().getFeatures();
	}
	
	// Walks from a start cell through single neighbours, ending a line at a dead end or a fork. At
	// a fork it recurses once per branch, each branch starting from the fork's centre (from), so
	// deep branching grows the call stack.
	private void extractPolyline(GridCoordinates2D from, GridCoordinates2D gridCoord) throws  TransformException, IOException{		
		//read out the first coordinate
		DirectPosition realPos = gg2D.gridToWorld(from);						
		double[] realCoords = realPos.getCoordinate();
		
		boolean bContinue = false;
		boolean bIsNotNull = !from.equals(gridCoord);
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		coordinates.add(new Coordinate(realCoords[0], realCoords[1]));
		// A walk from a start cell (from is that cell) doubles its point, so a lone cell gives a
		// zero-length line, which is refused.
		realCoords = gg2D.gridToWorld(gridCoord).getCoordinate();
		coordinates.add(new Coordinate(realCoords[0], realCoords[1]));//the line string always has at least two points
		do{		
			//mark the current cell visited
			visitedImage.setSample(gridCoord.x, gridCoord.y, 0, 0);
			
			List<GridCoordinates2D> cells = this.getSurroundingLineCells(gridCoord.x, gridCoord.y);
			if(cells.size() == 0){ //dangling end 
				//create line feature
				Coordinate[] coords = new Coordinate[coordinates.size()];
				for(int i = 0; i < coords.length; i++) {
					coords[i] = coordinates.get(i);
				}
				
				Geometry line = fGf.createLineString(coords);
				insertFeature(line, new Integer(fOid ++ ));
				
				bContinue = false;
			}else if(cells.size() == 1){
				//pick the next cell
				GridCoordinates2D pt = cells.get(0);
								
				realPos = gg2D.gridToWorld(pt);		
				realCoords = realPos.getCoordinate();
				coordinates.add(new Coordinate(realCoords[0], realCoords[1]));
				
				gridCoord.setLocation(pt.x, pt.y);				
				bContinue = true;
				bIsNotNull = true;
				
			}else {//fork or crossing	
				//create line feature with the previous point(s)
				if(bIsNotNull){
					Coordinate[] coords = new Coordinate[coordinates.size()];
					for(int i = 0; i < coords.length; i++) {
						coords[i] = coordinates.get(i);
					}
					
					Geometry line = fGf.createLineString(coords);
					insertFeature(line, new Integer(fOid ++ ));
				}				
				
				//mark every point visited before continuing
				for (int i = 0; i < cells.size(); i++) {
		            GridCoordinates2D pt =   cells.get(i); 
		            visitedImage.setSample(pt.x, pt.y, 0, 0);
		        }
				
				//use recursion to process the crossing or fork
				for (int i = 0; i < cells.size(); i++) {
		            GridCoordinates2D pt =   cells.get(i); 		
		            extractPolyline(gridCoord, new GridCoordinates2D(pt.x, pt.y));
				}
				bContinue = false;
			}		
		}while(bContinue);
 	}
	
	/*
     * create the line feature and set the default geometry and attributes; write that to the feature collection store.
     * Also simplifies the line if weeding is true
     */
    private boolean insertFeature(Geometry line, Object value) throws IOException{
		// Returns false only for a null or zero-length line. A write IOException rolls the
		// written features back and is thrown on.
		try {
			if(line == null || line.getLength() == 0 ) return false;
			
			SimpleFeature newFeature = featureWriter.buildFeature(null);
			// the line's first cell: its second coordinate (a branch's first is the fork's centre)
			Coordinate firstCell = line.getCoordinates()[1];
			if(weeding){								
				// The simplification tolerance is one cell size.
				line = jtsOperator.simplify(line, CellSize);			
			}				
				
			newFeature.setDefaultGeometry(line);
			newFeature.setAttribute("ID", value);
			 
			//update the GRID_CODE attribute
			double[] dest = new double[1];
    		// GRID_CODE is sampled from the source coverage at the line's first cell.
    		DirectPosition realPos = jtsOperator.createDirectPosition(firstCell, crs);
        	    		
    		try{        	
        		srcGc.evaluate(realPos, dest);
				
				//value attribute
				newFeature.setAttribute(GRID_CODE, dest[0]);	
				
			}catch(CannotEvaluateException e){  	
				// The feature is still written, without a GRID_CODE value.
				LOGGER.warning(e.getMessage());
			}
    		
			featureWriter.write(newFeature);
		} catch (IOException e) {
			featureWriter.rollback(e);
			throw e;
		}  		
		return true;
    }
    
    /*
     * offsets from the center grid, used to scan each walking
     */
    static final int m_iOffsetX[] = new int[]{0,1,0,-1}, m_iOffsetY[] = new int[]{-1,0,1,0},//only the four neighbor cells
    		m_iOffsetXDiag[] = new int[]{-1,1,1,-1}, m_iOffsetYDiag[] = new int[]{-1,-1,1,1};//the four neighbor cells along the diagonal

    /**
     * A walk involves finding neighboring line cells that are not visited yet. It checks the four surrounding
     * immediate cells followed by the four diagonal cells. A diagonal cell is skipped when an immediate cell
     * next to it has already been found.
     * @param x grid column of the center cell
     * @param y grid row of the center cell
     * @return the unvisited neighbor line cells
     */
    private List<GridCoordinates2D> getSurroundingLineCells(int x, int y) {
        List<GridCoordinates2D> cells = new ArrayList<GridCoordinates2D>();
        
        // Diagonals blocked by an orthogonal hit. Diagonal i lies between orthogonal neighbours
        // i-1 and i (wrapping at 4).
        boolean [] bBlocked = new boolean[4];
        
        //the immediate 4 cells
        for (int i = 0; i < 4; i++) {
        	GridCoordinates2D gridCoord = new GridCoordinates2D();
        	gridCoord.setLocation(x + m_iOffsetX[i], y + m_iOffsetY[i]);
        	
        	try{
        		int gridVal = visitedImage.getSample(gridCoord.x, gridCoord.y, 0);;  
        		if(gridVal == 1 ){
        			cells.add(gridCoord);
        			
        			// North blocks NW and NE, east blocks NE and SE, south blocks SE and SW, and
        			// west blocks SW and NW.
        			bBlocked[i] = true;
        			bBlocked[(i + 1) % 4] = true;
        		}        			
        		
        	}catch(PixelOutsideImageException e){
        		// A neighbour outside the image is logged and never counted as a line cell.
        		LOGGER.log(Level.WARNING, e.getMessage(), e);
        	}        	        	            
        }
        
        //the 4 diagonals
        for (int i = 0; i < 4; i++) {
        	GridCoordinates2D gridCoord = new GridCoordinates2D();
        	gridCoord.setLocation(x + m_iOffsetXDiag[i], y + m_iOffsetYDiag[i]);
        	
        	try{
        		int gridVal = visitedImage.getSample(gridCoord.x, gridCoord.y, 0);
        		if(gridVal == 1 && !bBlocked[i]) cells.add(gridCoord); 
        	}catch(PixelOutsideImageException e){
        		LOGGER.log(Level.WARNING, e.getMessage(), e);
        	}
        	        	            
        }
        
        return cells;
    }	
    
    // Every cell in the grid range that is not equal to NoData becomes a line cell (1). Double.compare
    // holds NaN equal to NaN, so a NaN NoData leaves the NaN cells out too.
    private GridCoverage2D toByteCoverage(GridCoverage2D inputGc){
    	RenderedImage srcImage = inputGc.getRenderedImage();
		GridEnvelope2D ge2D = inputGc.getGridGeometry().getGridRange2D();
		
		//get visited 
		DiskMemImage tiledImage = createDiskMemImage(inputGc, RasterPixelType.BYTE);
		for(int tileX = 0; tileX < srcImage.getNumXTiles(); tileX++){
			for(int tileY = 0; tileY < srcImage.getNumYTiles(); tileY++){
				Raster tiledRs = srcImage.getTile(tileX, tileY);
				Rectangle bounds = tiledRs.getBounds();
				
				int dy = bounds.y;
				for(int drow = 0; drow < bounds.height; drow++){
					int dx = bounds.x;
					for(int dcol = 0; dcol < bounds.width; dcol++){
						// Tile cells outside the grid range are not written.
						if( ge2D.contains(dx, dy)){								
							double curVal = tiledRs.getSampleDouble(dx, dy, 0);
							if(Double.compare(curVal, NoData) == 0){
								//no data
								tiledImage.setSample(dx, dy, 0, 0);								
							}else{
								//line cell, not visited yet
								tiledImage.setSample(dx, dy, 0, 1);	
							}
						}
						
						dx ++;
					}
					
					dy ++;
				}
			}				
		}
		
		return createGridCoverage("ByteCoverage", tiledImage, 0, 0.0, 0.0, 1.0, Extent);
    }
}

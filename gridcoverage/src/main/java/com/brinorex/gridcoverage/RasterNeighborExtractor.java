/*
 * Reads a window of cells around a focus cell from the first band of a coverage, shaped as a
 * rectangle or a circle, and totals its values. The constructor turns the neighborhood's size into
 * a cell count and a ground area, once. Each getSubMatrix call then reads the window from the
 * rendered image, fills a [column][row] matrix through the circle or rectangle routine, and
 * rebuilds the running sum in fSum. Cells off the image or outside the circle become NaN; noData
 * cells stay in the matrix but are left out of the sum, and getSum reports only the latest call.
 */
package com.brinorex.gridcoverage;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.logging.Logger;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.util.logging.Logging;

import com.brinorex.gridcoverage.RasterNeighborhood.NeighborUnits;
import com.brinorex.gridcoverage.RasterNeighborhood.NeighborhoodType;

public class RasterNeighborExtractor {

	protected static final Logger LOGGER = Logging.getLogger(RasterNeighborExtractor.class);
	
	RasterNeighborhood rnh;
	GridCoverage2D gc2D;
	RenderedImage image;
	double cellSize = 0.0;
	/**
	 * Window size in cells, set once by the constructor and used both for the read rectangle and
	 * for the result matrix.
	 */
	int width = 0;
	int height = 0;
	double noData = Double.NaN;
	double neighborArea = 0.d;
	/**
	 * Sum of the last extracted window, reset at the start of each getSubMatrix call.
	 */
	double fSum = 0.d;
	
	public double getArea() {
		return neighborArea;
	}

	public RasterNeighborExtractor(GridCoverage2D inputGc,RasterNeighborhood neighborhood) {
		gc2D = inputGc;
		image = gc2D.getRenderedImage();
		rnh = neighborhood;
		cellSize = RasterHelper.getCellSize(gc2D);
		noData = RasterHelper.getNoDataValue(gc2D);
		
		// Get neighborhood size in cells
		switch (rnh.getNeighborType()) {
		case CIRCLE:
			double radius = rnh.getRadius();
			if (rnh.getNeighborUnits() == NeighborUnits.MAP) {
				// Map units become whole cells: a radius of 100 at cell size 30 gives floor(3.33)
				// = 3, so width and height become 6.
				radius = (int) Math.floor(rnh.getRadius() / cellSize);
			}
			width = height = (int) Math.floor(radius * 2.);
			break;
		case RECTANGLE:
			if (rnh.getNeighborUnits() == NeighborUnits.MAP) {
				// The cast truncates partial cells: a width of 100 map units at cell size 30 gives
				// 3 cells.
				width = (int) (rnh.getWidth() / cellSize);
				height = (int) (rnh.getHeight() / cellSize);
			} else if (rnh.getNeighborUnits() == NeighborUnits.CELL) {
				width = (int) rnh.getWidth();
				height = (int) rnh.getHeight();
			}
			break;
		}

		// Calculate neighborhood area
		switch (rnh.getNeighborType()) {
		case CIRCLE:
			// The area uses the cell-rounded diameter, not the requested radius: width 6 and cell
			// size 30 give r = 90 and an area of about 25,447.
			double r = width / 2. * cellSize;
			neighborArea = Math.PI * (r * r);
			break;
		case RECTANGLE:
			neighborArea = width * height * (cellSize * cellSize);
			break;

		}

	}

	public double[][] getSubMatrix(GridCoordinates2D orgPos) {

		// Integer division puts the focus cell in the middle of an odd window: width 5 gives offset
		// 2; an even width 4 also gives offset 2, one cell more before the focus than after it.
		int posX = width / 2;
		int posY = height / 2;
		fSum = 0.d;
		
		//Get neighborhood position by shifting focus position
		GridCoordinates2D ulPos = new GridCoordinates2D(orgPos.x - posX,
				orgPos.y - posY);

		Rectangle rect = new Rectangle(ulPos.x, ulPos.y, width,
				height);
		
		// The raster from getData keeps image coordinates, which is why the extract loops read
		// samples at dx and dy rather than at offsets from the window corner.
		Raster extRs = image.getData(rect);
		
		if (rnh.getNeighborType() == NeighborhoodType.CIRCLE) {
			return extractCircle(ulPos, extRs, orgPos);
		} else {
			return extractRectangle(ulPos, extRs);
		}
	}

	private double[][] extractCircle(GridCoordinates2D ulPos, Raster extRs, GridCoordinates2D orgPos) {
		GridCoordinates2D curPos = new GridCoordinates2D();
		// compare distance from center (orgPos) with radius
		int radius = width / 2;
		
		// add circle neighborhood cells to matrix
		double[][] result = new double[width][height];
		// dx and dy walk image coordinates while dcol and drow index the matrix.
		int dy = ulPos.y;
		for (int drow = 0; drow < extRs.getHeight(); drow++) {
			int dx = ulPos.x;
			for (int dcol = 0; dcol < extRs.getWidth(); dcol++) {
				// exclude coordinates outside mosaic
				if ((dx < 0) || (dy < 0) || (dx >= image.getWidth()) || (dy >= image.getHeight())) {
					result[dcol][drow] = Double.NaN;
				} else {
					curPos.setLocation(dx, dy);
					// exclude coordinates outside circle
					if (orgPos.distance(curPos) > radius) {
						result[dcol][drow] = Double.NaN;
						// add coordinates within circle to matrix				
					} else {
						result[dcol][drow] = extRs.getSampleDouble(dx,dy,0);
						// Double.compare treats NaN as equal to NaN, so a NaN noData value also
						// keeps NaN samples out of the sum.
						if (Double.compare(result[dcol][drow], noData) != 0) {
							fSum += result[dcol][drow];
						}
					}
				}
				dx++;
			}
			dy++;
		}
		return result;
	}
	private double[][] extractRectangle(GridCoordinates2D ulPos, Raster extRs) {
		// add rectangle neighborhood cells to matrix
		double[][] result = new double[width][height];
		int dy = ulPos.y;
		for (int drow = 0; drow < extRs.getHeight(); drow++) {
			int dx = ulPos.x;
			for (int dcol = 0; dcol < extRs.getWidth(); dcol++) {
				if ((dx < 0) || (dy < 0) || (dx >= image.getWidth()) || (dy >= image.getHeight())) {
					result[dcol][drow] = Double.NaN;
				} else {
					result[dcol][drow] = extRs.getSampleDouble(dx,dy,0);
					if (Double.compare(result[dcol][drow], noData) != 0) {
						fSum += result[dcol][drow];
					}					
				}
				dx++;
			}
			dy++;
		}
		return result;
	}
	
	public double getSum() {
		return fSum;
	}

	/**
	 * Sums any matrix without touching fSum, skipping NaN padding and noData cells.
	 */
	public double getMatrixSum(double[][] srcMx) {
		double result = 0.d;
		
		for (int i = 0;i < srcMx.length;i++) {
			for (int j = 0;j < srcMx[i].length;j++) {
				// The isNaN test is needed when noData is itself NaN, because == never matches
				// NaN.
				if ( Double.isNaN(srcMx[i][j]) || (srcMx[i][j] == noData)) {
					continue;
				} else {
					result += srcMx[i][j];
				}
			}
		}
		return result;
	}
	
}

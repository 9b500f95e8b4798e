/*
 * Checks RasterNeighborExtractor on a 6 by 6 grid with one NoData cell, using a 3 by 3 cell
 * rectangle and a circle given in map units. It tests the returned sub-matrix, its sums and its
 * area, plus a grid corner and a float coverage whose NaN cells are skipped. getSum is always read
 * after getSubMatrix and refers to the window extracted last.
 */
package com.brinorex.gridcoverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brinorex.gridcoverage.RasterNeighborhood.NeighborUnits;

public class RasterNeighborExtractorTest {

	/**
	 * Gives the test a fresh folder for the grid file, which is removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rectangleAndCircle() throws Exception {
		// 6 by 6 cells of size 10; the cell in row r, column c holds 6r + c + 1, but row 2,
		// column 2 (15) is NoData.
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				rows.append(r == 2 && c == 2 ? -9 : 6 * r + c + 1).append(c < 5 ? " " : "\n");
			}
		}
		// trim drops the last newline; TestGrids adds one back when it writes the file.
		GridCoverage2D gc = TestGrids.read(tmp.newFile(), rows.toString().trim());
		// x is the column and y the row, so the focus cell holds 6 * 3 + 3 + 1 = 22.
		GridCoordinates2D focus = new GridCoordinates2D(3, 3);

		// 3 by 3 cells centred on the focus, rows and columns 2 to 4:
		// 3 * 6 * (2 + 3 + 4) + 3 * (3 + 4 + 5) - 15 = 183.
		RasterNeighborhood rectangle = new RasterNeighborhood();
		rectangle.setRectangle(3, 3, NeighborUnits.CELL);
		RasterNeighborExtractor extractor = new RasterNeighborExtractor(gc, rectangle);
		double[][] matrix = extractor.getSubMatrix(focus);
		assertEquals(3, matrix.length);
		// The sub-matrix keeps NoData raw: its top left entry is row 2, column 2, the -9 cell,
		// which getSum leaves out.
		assertEquals(-9, matrix[0][0], 0);
		assertEquals(22, matrix[1][1], 0);
		assertEquals(183, extractor.getSum(), 0);
		assertEquals(183, extractor.getMatrixSum(matrix), 0);
		// 900 is the 9 cells of the window times a cell area of 10 * 10.
		assertEquals(900, extractor.getArea(), 0);

		// At a corner only the cells inside the grid count: 1 + 2 + 7 + 8.
		matrix = extractor.getSubMatrix(new GridCoordinates2D(0, 0));
		// Window cells that fall outside the grid come back as NaN.
		assertTrue(Double.isNaN(matrix[0][0]));
		assertEquals(18, extractor.getSum(), 0);
		// A coverage with no NoData of its own (NaN, as the float outputs of the raster
		// processes): its NaN cells are left out of the sum.
		GridCoverage2D floats = new GridCoverageFactory().create("f",
				new float[][] { { 1, Float.NaN, 2 }, { 3, 4, 5 }, { 6, 7, 8 } }, new ReferencedEnvelope(0, 30, 0, 30, null));
		extractor = new RasterNeighborExtractor(floats, rectangle);
		extractor.getSubMatrix(new GridCoordinates2D(1, 1));
		// The sum is 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 = 36, with the NaN cell skipped.
		assertEquals(36, extractor.getSum(), 0);

		// radius 25 map units = 2 cells: a 4 by 4 window over rows and columns 1 to 4; the 11
		// cells within 2 cells of the focus (22) hold 11 * 22 - 6 * 2 - 2 - 15 = 213.
		RasterNeighborhood circle = new RasterNeighborhood();
		circle.setCircle(25, NeighborUnits.MAP);
		extractor = new RasterNeighborExtractor(gc, circle);
		matrix = extractor.getSubMatrix(focus);
		assertEquals(4, matrix.length);
		assertTrue(Double.isNaN(matrix[0][0]));
		assertEquals(213, extractor.getSum(), 0);
		assertEquals(213, extractor.getMatrixSum(matrix), 0);
		// the circle's area: pi * 20 * 20
		assertEquals(Math.PI * 400, extractor.getArea(), 1e-9);
	}
}

/*
 * Runs the density, allocation and direction processes on the shared points and square, and reads
 * band 0 of each result as 50 samples, row by row from the top. Each test may override the default
 * input, cell size or extent. Expected values are worked out by hand from the kernel formulas, the
 * neighbourhood areas, and the distances from cell centres to the features.
 */
package com.brinorex.process.gridcoverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Processors;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.gridcoverage.density.RasterKernelDensityOp.KernelType;

/**
 * The density and distance processes on three points over a grid of 10 by 5 cells of 10 from 0,0:
 * cell (c, r) has its centre at 10c + 5, 45 - 10r.
 */
public class CA_DensityDistanceProcessTest {

	/**
	 * POINTS carries weights 2, 1 and 4 in pop and codes 7, 8 and 9; SQUARE covers x 20 to 40 and
	 * y 10 to 30, and checked exceptions from building them are rethrown unchecked.
	 */
	static final SimpleFeatureCollection POINTS, SQUARE;
	static {
		try {
			SimpleFeatureType type = DataUtilities.createType("t", "geom:Point,pop:Double,code:Integer");
			POINTS = DataUtilities.collection(new SimpleFeature[] { DataUtilities.createFeature(type, "a=POINT (25 25)|2|7"),
					DataUtilities.createFeature(type, "b=POINT (35 25)|1|8"),
					DataUtilities.createFeature(type, "c=POINT (75 15)|4|9") });
			SQUARE = DataUtilities.collection(DataUtilities.createFeature(DataUtilities.createType("s", "geom:Polygon"),
					"POLYGON ((20 10, 40 10, 40 30, 20 30, 20 10))"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Extra arguments come as name and value pairs put in after the defaults, so a pair such as
	 * cellSize or extent replaces the default.
	 */
	static double[] run(String name, Object... params) {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", POINTS);
		input.put("cellSize", 10.0);
		input.put("extent", new ReferencedEnvelope(0, 100, 0, 50, null));
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		GridCoverage2D gc = (GridCoverage2D) Processors.createProcess(new NameImpl("kopss", name))
				.execute(input, null).get("result");
		// Reads a fixed 10 by 5 block from the image origin, so every override must still give 10
		// columns and 5 rows, as 1000 by 500 at cells of 100 does in the line case.
		return gc.getRenderedImage().getData().getSamples(0, 0, 10, 5, 0, (double[]) null);
	}

	static double cell(double[] grid, int col, int row) {
		return grid[row * 10 + col];
	}

	@Test
	public void kernelDensity() throws Exception {
		// quartic kernel, r = 20: 3 / pi * (1 - t^2)^2 / r^2 at t = 0 (a) and t = 0.5 (b)
		double k0 = 3 / Math.PI / 400, k5 = 3 / Math.PI * 0.5625 / 400;
		// Cell (2, 2) is centred on a; b lies 10 away, t = 0.5, giving (1 - 0.25)^2 = 0.5625, and
		// c is about 51 away, outside the radius.
		assertEquals(k0 + k5, cell(run("CA_KernelDensity", "searchRadius", 20.0), 2, 2), 1e-12);
		assertEquals(2 * k0 + k5, cell(run("CA_KernelDensity", "searchRadius", 20.0, "populationField", "pop"), 2, 2), 1e-12);
		// default radius 50 / 30: only a
		double r = 50 / 30.0;
		assertEquals(3 / Math.PI / (r * r), cell(run("CA_KernelDensity"), 2, 2), 1e-12);
		// Epanechnikov: 2 / pi * (1 - t^2) / r^2
		assertEquals(2 / Math.PI * 1.75 / 400,
				cell(run("CA_KernelDensity", "searchRadius", 20.0, "kernelType", KernelType.EPANECHNIKOV), 2, 2), 1e-12);
		// a line of 800 weighing 4, cells of 100: 8 pieces of 0.5, each at its middle (x 150 to 850)
		SimpleFeatureCollection line = DataUtilities.collection(DataUtilities.createFeature(
				DataUtilities.createType("l", "geom:LineString,pop:Double"), "LINESTRING (100 500, 900 500)|4"));
		// Row 2 is centred on y 500, on the line; cell 1 sits on the piece at x 150 while the
		// piece at 250 is at t = 1 and adds zero, and cell 0 at x 50 is 100 from its nearest
		// piece, so it is zero.
		double[] grid = run("CA_KernelDensity", "inputFeatures", line, "populationField", "pop", "searchRadius", 100.0,
				"cellSize", 100.0, "extent", new ReferencedEnvelope(0, 1000, 250, 750, null));
		assertEquals(0.5 * 3 / Math.PI / 1e4, cell(grid, 1, 2), 1e-12);
		assertEquals(0.5 * 3 / Math.PI / 1e4, cell(grid, 8, 2), 1e-12);
		assertEquals(0, cell(grid, 0, 2), 0);
	}

	/**
	 * Kernel case: a counts with weight 2 at t = 0 and b with weight 1 at t = 0.5. Simple case:
	 * cell (2, 0) at (25 45) is exactly 20 from a, and b is about 22.4 away.
	 */
	@Test
	public void density() {
		// Kernel as CA_KernelDensity; Simple: the weights within 20 of (25 45), only a, over 400 pi
		assertEquals((2 + 0.5625) * 3 / Math.PI / 400, cell(run("CA_Density", "method", "Kernel", "weightField", "pop",
				"neighborhood", "Circle+20"), 2, 2), 1e-12);
		assertEquals(1 / (400 * Math.PI), cell(run("CA_Density", "method", "Simple", "neighborhood", "Circle+20"), 2, 0), 1e-12);
		assertEquals(2 / (400 * Math.PI), cell(run("CA_Density", "method", "Simple", "weightField", "pop",
				"neighborhood", "Circle+20"), 2, 0), 1e-12);
	}

	@Test
	public void pointDensity() {
		// a rectangle of 20 by 40 (800) around (25 45) holds a and b, around (75 25) c
		double[] grid = run("CA_PointDensity", "populationField", "pop", "neighborhood", "Rectangle+20+40");
		// The rectangle around (25 45) spans x 15 to 35 and y 25 to 65, so a on its lower edge and
		// b on its corner both count: weights 2 + 1, or a count of 2 with no field.
		assertEquals(3 / 800.0, cell(grid, 2, 0), 1e-12);
		assertEquals(4 / 800.0, cell(grid, 7, 2), 1e-12);
		assertEquals(2 / 800.0, cell(run("CA_PointDensity", "neighborhood", "Rectangle+20+40"), 2, 0), 1e-12);
	}

	@Test
	public void euclideanAllocation() {
		// (65 45) is 31.6 from c and farther from b; (55 15) is 20 from c, 22.4 from b
		double[] grid = run("CA_EuclideanAllocation", "sourceField", "code", "maximumDistance", 30.0);
		assertEquals(Double.NaN, cell(grid, 6, 0), 0);
		assertEquals(9, cell(grid, 7, 0), 0);
		assertEquals(9, cell(grid, 5, 3), 0);
		// Cell (4, 0) at (45 45) is about 22.4 from b, 28.3 from a and 42.4 from c; with no field,
		// cell (0, 4) at (5 5) is nearest a, the first feature, and gets 1.
		assertEquals(8, cell(grid, 4, 0), 0);
		// no field: the feature's order
		assertEquals(1, cell(run("CA_EuclideanAllocation"), 0, 4), 0);
		// a square of 20 over the cells (2..3, 2..3) holds their 4 centres: 4 source cells, none
		// at its right or bottom edge
		grid = run("CA_EuclideanAllocation", "inputFeatures", SQUARE, "maximumDistance", 0.0);
		// A maximum distance of 0 leaves every cell that is not a source NaN, so counting the
		// other values counts the source cells.
		assertEquals(4, Arrays.stream(grid).filter(v -> !Double.isNaN(v)).count());
		// 2.1 / 0.7 is 3 columns and rows, though it divides a rounding above 3: each corner point is its corner's source
		SimpleFeatureCollection corners = DataUtilities.collection(new SimpleFeature[] {
				DataUtilities.createFeature(POINTS.getSchema(), "a=POINT (0 0)|0|1"),
				DataUtilities.createFeature(POINTS.getSchema(), "b=POINT (2.1 0)|0|2"),
				DataUtilities.createFeature(POINTS.getSchema(), "c=POINT (0 2.1)|0|3"),
				DataUtilities.createFeature(POINTS.getSchema(), "d=POINT (2.1 2.1)|0|4") });
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", corners);
		input.put("sourceField", "code");
		input.put("cellSize", 0.7);
		input.put("extent", new ReferencedEnvelope(0, 2.1, 0, 2.1, null));
		GridCoverage2D gc = (GridCoverage2D) Processors.createProcess(new NameImpl("kopss", "CA_EuclideanAllocation"))
				.execute(input, null).get("result");
		grid = gc.getRenderedImage().getData().getSamples(0, 0, 3, 3, 0, (double[]) null);
		// In the 3 by 3 result, index 0 is the top left at (0 2.1) with code 3, index 2 is (2.1
		// 2.1) with 4, index 6 is (0 0) with 1, and index 8 is (2.1 0) with 2.
		assertArrayEquals(new double[] { 3, 4, 1, 2 }, new double[] { grid[0], grid[2], grid[6], grid[8] }, 0);
	}

	@Test
	public void euclideanDirection() {
		// Directions point from a cell towards its nearest source, with 90 for east, 270 for west
		// and 360 for north, and 0 left for source cells; (1, 1) at (15 35) has a to its south
		// east and gets 135.
		double[] grid = run("CA_EuclideanDirection");
		assertEquals(0, cell(grid, 2, 2), 0);
		assertEquals(135, cell(grid, 1, 1), 1e-9);
		assertEquals(360, cell(grid, 2, 3), 1e-9);
		assertEquals(270, cell(grid, 4, 2), 1e-9);
		assertEquals(90, cell(grid, 5, 3), 1e-9);
		// Cell (0, 0) at (5 45) is about 28.3 from a, its nearest point, which is beyond 15, so it
		// gets no direction.
		assertEquals(Double.NaN, cell(run("CA_EuclideanDirection", "maximumDistance", 15.0), 0, 0), 0);
		// west and north of the cells right of and below the square
		grid = run("CA_EuclideanDirection", "inputFeatures", SQUARE);
		// Against the square, (4, 2) at (45 25) is nearest the edge x = 40 due west, and (3, 4) at
		// (35 5) is nearest the edge y = 10 due north.
		assertEquals(270, cell(grid, 4, 2), 1e-9);
		assertEquals(360, cell(grid, 3, 4), 1e-9);
	}
}

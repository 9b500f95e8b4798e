/*
 * Writes small ASCII grids to a temporary folder, reads them back as coverages, runs the
 * rasterizing, merging, resampling and reclassing processes by name, and compares whole results.
 * Each result is flattened row by row from the top, with its NoData value turned into NaN. JUnit's
 * array comparison with delta 0 treats NaN as equal to NaN, so a whole grid is checked at once.
 */
package com.brinorex.process.gridcoverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.data.DataUtilities;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.brinorex.gxt.enumeration.ResampleType;

public class CA_RasterProcessesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final double N = Double.NaN;

	/** An ASCII grid of cell size 10 with its lower left corner at x, y and NoData -9. */
	GridCoverage2D grid(double x, double y, String rows) throws Exception {
		// The column count comes from the first row split on single spaces and the row count from
		// the lines, so every row must use single spaces and have the same length.
		File asc = tmp.newFile();
		String[] lines = rows.split("\n");
		Files.writeString(asc.toPath(), "ncols " + lines[0].split(" ").length + "\nnrows " + lines.length
				+ "\nxllcorner " + x + "\nyllcorner " + y + "\ncellsize 10\nNODATA_value -9\n" + rows + "\n");
		return new ArcGridReader(asc).read(null);
	}

	/** 1 .. 15 in rows of four, NoData in the lower right cell. */
	GridCoverage2D sixteen() throws Exception {
		return grid(0, 0, "1 2 3 4\n5 6 7 8\n9 10 11 12\n13 14 15 -9");
	}

	static GridCoverage2D run(String name, Object... params) throws Exception {
		Map<String, Object> input = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			input.put((String) params[i], params[i + 1]);
		}
		return (GridCoverage2D) Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
	}

	/** The cells row by row, NoData as NaN. */
	static double[] cells(GridCoverage2D gc, double noData) {
		// getData copies the whole image, and reading from its min x and min y also covers images
		// whose origin is not 0.
		Raster raster = gc.getRenderedImage().getData();
		double[] cells = raster.getPixels(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(),
				(double[]) null);
		// When noData is NaN the comparison never holds, so the values pass through unchanged and
		// NaN cells stay NaN.
		for (int i = 0; i < cells.length; i++) {
			cells[i] = cells[i] == noData ? N : cells[i];
		}
		return cells;
	}

	@Test
	public void featuresAreBurnedIntoCells() throws Exception {
		CoordinateReferenceSystem crs = CRS.decode("EPSG:5186");
		SimpleFeatureType type = DataUtilities.createType("parcels", "geom:Geometry:srid=5186,v:Double");
		ListFeatureCollection features = new ListFeatureCollection(type);
		WKTReader wkt = new WKTReader();
		features.add(SimpleFeatureBuilder.build(type, new Object[] { wkt.read("POLYGON((0 0, 20 0, 20 20, 0 20, 0 0))"), 2.5 }, null));
		features.add(SimpleFeatureBuilder.build(type, new Object[] { wkt.read("LINESTRING(0 35, 40 35)"), 7.0 }, null));
		features.add(SimpleFeatureBuilder.build(type, new Object[] { wkt.read("POINT(35 5)"), 9.0 }, null));
		ReferencedEnvelope extent = new ReferencedEnvelope(0, 40, 0, 40, crs);

		// polygon: the cells whose centre it holds; line and point: the cells they touch
		GridCoverage2D gc = run("CA_FeaturesToCoverage", "inputFeatures", features, "fieldName", "v", "cellSize", 10.0,
				"extent", extent);
		// The line at y 35 fills the top row, the square holds the centres at x 5 and 15 in the
		// lower two rows but not at x 25, and the point (35 5) falls in the lower right cell.
		assertArrayEquals(new double[] { 7, 7, 7, 7, N, N, N, N, 2.5, 2.5, N, N, 2.5, 2.5, N, 9 }, cells(gc, N), 0);
		// a number is burned into every feature's cells, as shorts
		gc = run("CA_FeaturesToCoverage", "inputFeatures", features, "fieldName", "3", "cellSize", 10.0, "extent", extent);
		// fieldName 3 names no attribute, and the 3 is burned as a constant into short cells whose
		// NoData is Short.MIN_VALUE rather than NaN.
		assertEquals(DataBuffer.TYPE_SHORT, gc.getRenderedImage().getSampleModel().getDataType());
		assertArrayEquals(new double[] { 3, 3, 3, 3, N, N, N, N, 3, 3, N, N, 3, 3, N, 3 }, cells(gc, Short.MIN_VALUE), 0);
		// an extent that misses every feature: all NoData
		gc = run("CA_FeaturesToCoverage", "inputFeatures", features, "fieldName", "v", "cellSize", 10.0, "extent",
				new ReferencedEnvelope(100, 140, 100, 140, crs));
		assertArrayEquals(new double[] { N, N, N, N, N, N, N, N, N, N, N, N, N, N, N, N }, cells(gc, N), 0);
		// 2.1 / 0.7 is 3 columns and rows, though it divides a rounding above 3; corner points land in corner cells
		ListFeatureCollection corners = new ListFeatureCollection(type);
		double[][] xyv = { { 0, 0, 1 }, { 2.1, 0, 2 }, { 0, 2.1, 3 }, { 2.1, 2.1, 4 } };
		for (double[] p : xyv) {
			corners.add(SimpleFeatureBuilder.build(type, new Object[] { wkt.read("POINT(" + p[0] + " " + p[1] + ")"), p[2] }, null));
		}
		gc = run("CA_FeaturesToCoverage", "inputFeatures", corners, "fieldName", "v", "cellSize", 0.7, "extent",
				new ReferencedEnvelope(0, 2.1, 0, 2.1, crs));
		// The envelope stays exactly 0 to 2.1, so the grid is 3 by 3 and gains no fourth column or
		// row.
		assertEquals(new Rectangle2D.Double(0, 0, 2.1, 2.1), gc.getEnvelope2D().getBounds2D());
		// Top row first: (0 2.1) and (2.1 2.1) give 3 and 4 in the top corners, and (0 0) and (2.1
		// 0) give 1 and 2 at the bottom, so points on the far edges land in the last column and
		// row.
		assertArrayEquals(new double[] { 3, N, 4, N, N, N, 1, N, 2 }, cells(gc, N), 0);
	}

	@Test
	public void geometryGetsTheDefaultValueInItsPixelType() throws Exception {
		Object rectangle = new WKTReader().read("POLYGON((0 0, 30 0, 30 10, 0 10, 0 0))");
		// The 30 by 10 rectangle at cells of 10 gives one row of three cells; pixelType 2 makes
		// them floats so 2.5 is kept, and forcedCRS sets the coverage's CRS.
		GridCoverage2D gc = run("CA_GeometryToCoverage", "inputGeometry", rectangle, "forcedCRS",
				CRS.decode("EPSG:5186"), "pixelType", "2", "defaultValue", 2.5, "cellSize", 10.0);
		assertEquals(DataBuffer.TYPE_FLOAT, gc.getRenderedImage().getSampleModel().getDataType());
		assertEquals("EPSG:5186", CRS.toSRS(gc.getCoordinateReferenceSystem()));
		assertArrayEquals(new double[] { 2.5, 2.5, 2.5 }, cells(gc, N), 0);
		// pixelType 1 (the default): shorts, 2.7 narrowed to 2
		gc = run("CA_GeometryToCoverage", "inputGeometry", rectangle, "defaultValue", 2.7, "cellSize", 10.0);
		assertEquals(DataBuffer.TYPE_SHORT, gc.getRenderedImage().getSampleModel().getDataType());
		assertArrayEquals(new double[] { 2, 2, 2 }, cells(gc, N), 0);
	}

	@Test
	public void overlapsAreMergedByMergeType() throws Exception {
		// the second grid covers 30..50 x 30..50: its 300 lies on the 4 of the first
		String[] types = { "First", "Last", "Mean", "Minimum", "Maximum" };
		// The shared cell's value for each merge type; Mean gives (4 + 300) / 2 = 152. The union
		// spans 0 to 50 both ways, 5 by 5 cells, with NoData in the right column, in the top left,
		// and under the second grid's NoData.
		double[] overlap = { 4, 300, 152, 4, 300 };
		for (int i = 0; i < types.length; i++) {
			GridCoverage2D gc = run("CA_Merge", "coverage1", sixteen(), "coverage2", grid(30, 30, "100 200\n300 -9"),
					"mergeType", types[i]);
			assertArrayEquals(types[i], new double[] { N, N, N, 100, 200, 1, 2, 3, overlap[i], N, 5, 6, 7, 8, N,
					9, 10, 11, 12, N, 13, 14, 15, N, N }, cells(gc, N), 0);
		}
		// two all-NoData grids: all NoData
		GridCoverage2D gc = run("CA_Merge", "coverage1", grid(0, 0, "-9 -9"), "coverage2", grid(20, 0, "-9 -9"));
		// Two 2 by 1 grids side by side give a 4 by 1 union, all NoData.
		assertArrayEquals(new double[] { N, N, N, N }, cells(gc, N), 0);
		// unsigned shorts are merged as integers: 40000 stays 40000
		WritableRaster ushorts = Raster.createBandedRaster(DataBuffer.TYPE_USHORT, 1, 1, 1, null);
		// 40000 lies above the range of a signed short, so it shows whether the unsigned values
		// come through the merge intact.
		ushorts.setSample(0, 0, 0, 40000);
		gc = new GridCoverageFactory().create("ushorts", ushorts, new ReferencedEnvelope(0, 10, 0, 10, null));
		assertArrayEquals(new double[] { 40000 }, cells(run("CA_Merge", "coverage1", gc, "coverage2", gc), N), 0);
	}

	@Test
	public void resampleTakesTheNewCellSize() throws Exception {
		// the upper left cell's centre (10, 30) lies where 1, 2, 5 and 6 meet: nearest takes 6,
		// bilinear their mean, bicubic weighs the rows and columns -1/16, 9/16, 9/16, -1/16 with
		// the edge cells repeated outside
		double[] upperLeft = { 6, 3.5, 3.1875 };
		for (ResampleType type : ResampleType.values()) {
			GridCoverage2D gc = run("CA_Resample", "inputCoverage", sixteen(), "cellSize", 20.0, "resamplingType", type);
			// Cells of 20 over the 40 wide grid give 2 columns, with the envelope kept at 0 to 40.
			assertEquals(2, gc.getGridGeometry().getGridRange2D().width);
			assertEquals(new Rectangle2D.Double(0, 0, 40, 40), gc.getEnvelope2D().getBounds2D());
			assertEquals(type.name(), upperLeft[type.ordinal()], cells(gc, N)[0], 1e-9);
		}
	}

	@Test
	public void reclassGivesTheValueOfTheRange() throws Exception {
		// 15 lies in no range and -9 is NoData: both become NoData
		GridCoverage2D gc = run("CA_Reclass", "inputCoverage", sixteen(), "reclassifyRanges", "0 5 1; 6 10 2; 11 14 3");
		assertEquals(DataBuffer.TYPE_INT, gc.getRenderedImage().getSampleModel().getDataType());
		assertArrayEquals(new double[] { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, N, N },
				cells(gc, Integer.MIN_VALUE), 0);
		// 7.5 lies between the integer cells, so 1 to 7 take 0.5 and 8 to 15 take 1.5; with
		// fractional values, NoData reads as NaN.
		gc = run("CA_Reclass", "inputCoverage", sixteen(), "reclassifyRanges", "0 7.5 0.5; 7.5 15 1.5");
		assertArrayEquals(new double[] { .5, .5, .5, .5, .5, .5, .5, 1.5, 1.5, 1.5, 1.5, 1.5, 1.5, 1.5, 1.5, N },
				cells(gc, N), 0);
	}
}

/*
 * Writes a small grid back out with RasterToASCIIOp and reads the result with ArcGridReader. It
 * checks that the envelope and every cell value survive, including the NoData -9, and that execute
 * returns false when the target is a folder.
 */
package com.brinorex.gridcoverage.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.Raster;
import java.io.File;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brinorex.gridcoverage.TestGrids;

public class RasterToASCIIOpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAsciiGrid() throws Exception {
		GridCoverage2D gc = TestGrids.read(tmp.newFile(), "1.5 2 -9\n4 5 6.25");
		File out = new File(tmp.getRoot(), "out.asc");
		assertTrue(new RasterToASCIIOp().execute(gc, out));

		GridCoverage2D back = new ArcGridReader(out).read(null);
		assertEquals(gc.getEnvelope2D(), back.getEnvelope2D());
		Raster cells = back.getRenderedImage().getData();
		// -9 is compared as a raw value: the NoData marker must be written back unchanged.
		double[] expected = { 1.5, 2, -9, 4, 5, 6.25 };
		for (int i = 0; i < expected.length; i++) {
			// Index i walks the 3 by 2 grid row by row: column i % 3, row i / 3.
			assertEquals(expected[i], cells.getSampleDouble(i % 3, i / 3, 0), 0);
		}
		// A folder cannot be written as a file.
		assertFalse(new RasterToASCIIOp().execute(gc, tmp.getRoot()));
	}
}

/*
 * Exports coverages to image files through RasterToImageOp, reads them back with ImageIO and
 * checks single pixels, reading pixel x, y as column x, row y of the grid. The cases are the
 * default blue-to-red ramp with its gray legend frame, transparent NoData, a NoData above all
 * values, an interval color map that leaves out the legend, and NoData in a jpeg, which has no
 * alpha.
 */
package com.brinorex.gridcoverage.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.styling.ColorMap;
import org.geotools.styling.StyleBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brinorex.gridcoverage.TestGrids;
import com.brinorex.gridcoverage.conversion.RasterToImageOp.ImageType;

public class RasterToImageOpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fails the test at once if exportToFile reports failure, then decodes the written file.
	 */
	private BufferedImage export(GridCoverage2D grid, org.geotools.styling.RasterSymbolizer rs, ImageType type)
			throws Exception {
		File file = tmp.newFile();
		assertTrue(new RasterToImageOp().exportToFile(grid, rs, type, file.getPath()));
		return ImageIO.read(file);
	}

	@Test
	public void symbolizedOrDefaultClassesWithLegend() throws Exception {
		// 20 x 20 cells, each the number of its column; NoData (-9) in row 10, column 0
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < 20; r++) {
			for (int c = 0; c < 20; c++) {
				// Every cell holds its column number, so values run 0 .. 19 from left to right.
				rows.append(r == 10 && c == 0 ? "-9" : String.valueOf(c)).append(c < 19 ? " " : "\n");
			}
		}
		GridCoverage2D grid = TestGrids.read(tmp.newFile(), rows.toString());

		// default: a ramp from blue (minimum) to red (maximum), the legend framed in gray at the
		// bottom right (2 x 15 px, 5 px in)
		BufferedImage image = export(grid, null, ImageType.png);
		// Column 0 holds the minimum 0 and column 19 the maximum 19.
		assertEquals(Color.BLUE.getRGB(), image.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), image.getRGB(19, 19));
		// The top 8 bits of the ARGB int are the alpha; 0 means the NoData cell is fully
		// transparent.
		assertEquals(0, image.getRGB(0, 10) >>> 24);
		assertEquals(Color.GRAY.getRGB(), image.getRGB(14, 15));
		// 9 columns: a legend of 1 px, its frame from x 3 to 4 (9 - 1 - 5)
		image = export(TestGrids.read(tmp.newFile(), String.join("\n", Collections.nCopies(20, "0 1 2 3 4 5 6 7 8"))),
				null, ImageType.png);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(0, 0));
		assertEquals(Color.GRAY.getRGB(), image.getRGB(3, 10));
		assertEquals(Color.GRAY.getRGB(), image.getRGB(4, 10));
		// NoData 9999, above the values: the ramp still runs from blue to red
		File asc = tmp.newFile("nodata9999.asc");
		Files.writeString(asc.toPath(), "ncols 20\nnrows 20\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value 9999\n"
				+ rows.toString().replace("-9", "9999"));
		image = export(new ArcGridReader(asc).read(null), null, ImageType.png);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), image.getRGB(19, 19));
		assertEquals(0, image.getRGB(0, 10) >>> 24);

		StyleBuilder sb = new StyleBuilder();
		org.geotools.styling.RasterSymbolizer rs = sb.createRasterSymbolizer(sb.createColorMap(new String[] { "a", "b" },
				new double[] { 10, 20 }, new Color[] { Color.BLUE, Color.RED }, ColorMap.TYPE_INTERVALS), 1.0);
		image = export(grid, rs, ImageType.png);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(9, 0));
		assertEquals(Color.RED.getRGB(), image.getRGB(14, 15)); // no legend
		assertEquals(0, image.getRGB(0, 10) >>> 24);

		// jpeg holds no alpha: NoData takes the noData color (black)
		image = export(grid, rs, ImageType.jpeg);
		// jpeg is lossy, so colors are compared within 8 levels; column 14 holds 14, which lies in
		// the red interval.
		assertEquals(0, new Color(image.getRGB(0, 10)).getGreen(), 8);
		assertEquals(255, new Color(image.getRGB(14, 0)).getRed(), 8);
	}
}

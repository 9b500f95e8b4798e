/*
 * Runs kopss:VA_GetMap and kopss:CA_GetMap, encodes each result through MapImagePPIO into bytes,
 * and decodes the bytes with ImageIO. The format is checked by its first byte and the colours at
 * chosen pixels. The feature map covers filtering, styling, background and transparency in PNG and
 * JPEG. The coverage map covers an interval colour map, the area outside the coverage, and a
 * default style with NoData.
 */
package com.brinorex.process.ppio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.data.DataUtilities;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.process.Processors;
import org.geotools.referencing.CRS;
import org.geotools.styling.ColorMap;
import org.geotools.styling.SLD;
import org.geotools.styling.StyleBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brinorex.process.vector.output.VA_GetMapProcess;

public class MapImagePPIOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the process and encodes its map image; gives the image read back and its first byte. */
	private static BufferedImage draw(String name, Map<String, Object> input, int[] firstByte) throws Exception {
		Object mapImage = Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new MapImagePPIO().encode(mapImage, os);
		// Masking with 0xFF turns the signed byte into 0 to 255, for comparison with the 0x89 that
		// opens a PNG and the 0xFF that opens a JPEG.
		firstByte[0] = os.toByteArray()[0] & 0xFF;
		return ImageIO.read(new ByteArrayInputStream(os.toByteArray()));
	}

	@Test
	public void vaGetMapDrawsTheFilteredFeaturesByTheirStyle() throws Exception {
		SimpleFeatureType type = DataUtilities.createType("parcels", "*geom:Polygon:srid=5186,pop:Integer");
		WKTReader wkt = new WKTReader();
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("inputFeatures", DataUtilities.collection(new org.opengis.feature.simple.SimpleFeature[] {
				SimpleFeatureBuilder.build(type, new Object[] { wkt.read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))"), 1 }, null),
				SimpleFeatureBuilder.build(type, new Object[] { wkt.read("POLYGON ((20 0, 30 0, 30 10, 20 10, 20 0))"), 2 }, null) }));
		input.put("style", SLD.createPolygonStyle(Color.BLACK, Color.RED, 1f));
		input.put("filter", ECQL.toFilter("pop = 1"));
		// A bBox of 0,0,40,10 at 40 by 10 pixels is one pixel a unit: pixel (5, 5) lies in the
		// first square, (25, 5) in the second, which pop = 1 filters out, and (35, 5) in no
		// feature.
		input.put("bBox", "0,0,40,10");
		input.put("width", 40);
		input.put("height", 10);
		input.put("bgColor", "0x0000FF");
		int[] firstByte = new int[1];
		BufferedImage image = draw("VA_GetMap", input, firstByte);
		assertEquals(0x89, firstByte[0]); // PNG
		assertEquals(Color.RED.getRGB(), image.getRGB(5, 5));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(25, 5)); // filtered out
		assertEquals(Color.BLUE.getRGB(), image.getRGB(35, 5));

		// transparent: no background in png, the background colour in jpeg (no alpha there)
		input.put("transparent", "True");
		// The top 8 bits of getRGB hold the alpha, which is 0 where nothing is drawn.
		assertEquals(0, draw("VA_GetMap", input, firstByte).getRGB(35, 5) >>> 24);
		// The static call of a Java caller, transparent a Boolean.
		assertTrue(VA_GetMapProcess.process((SimpleFeatureCollection) input.get("inputFeatures"), null, null, null, null, 40, 10,
				null, true, null, null).transparent);
		// JPEG is lossy, so the blue is checked within 8, and its background stays opaque even
		// with transparent set.
		input.put("format", "image/jpeg");
		image = draw("VA_GetMap", input, firstByte);
		assertEquals(0xFF, firstByte[0]); // JPEG
		assertEquals(255, new Color(image.getRGB(35, 5)).getBlue(), 8);
	}

	@Test
	public void caGetMapDrawsTheCoverageByItsColorMap() throws Exception {
		// 4 x 2 cells of 1 unit over (0,0)-(4,2), drawn at 10 px a unit in a map twice as wide
		Map<String, Object> input = new HashMap<String, Object>();
		// The array's first row is the top row of cells, y 1 to 2, holding 1 to 4, with 5 to 8
		// below it.
		input.put("inputCoverage", new GridCoverageFactory().create("grid", new float[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } },
				new ReferencedEnvelope(0, 4, 0, 2, CRS.decode("EPSG:5186"))));
		StyleBuilder sb = new StyleBuilder();
		// With TYPE_INTERVALS, values below the quantity 5 take blue and values from 5 up to below
		// 9 take red.
		input.put("style", sb.createStyle(sb.createRasterSymbolizer(sb.createColorMap(new String[] { "low", "high" },
				new double[] { 5, 9 }, new Color[] { Color.BLUE, Color.RED }, ColorMap.TYPE_INTERVALS), 1.0)));
		input.put("bBox", "0,0,8,2");
		input.put("width", 80);
		input.put("height", 20);
		input.put("bgColor", "0x00FF00");
		int[] firstByte = new int[1];
		BufferedImage image = draw("CA_GetMap", input, firstByte);
		// At 10 pixels a unit, (35, 5) is x 3.5, y 1.5, the top cell of 4, and (5, 15) is the
		// lower left cell of 5; (60, 10) is x 6, outside the coverage, so the green background
		// shows.
		assertEquals(Color.BLUE.getRGB(), image.getRGB(35, 5)); // 4 < 5
		assertEquals(Color.RED.getRGB(), image.getRGB(5, 15)); // 5
		assertEquals(Color.GREEN.getRGB(), image.getRGB(60, 10));
		input.put("transparent", "True");
		assertEquals(0, draw("CA_GetMap", input, firstByte).getRGB(60, 10) >>> 24);

		// the default style of 1 .. 15 and NoData 9999: blue at 1, red at 15, NoData not drawn
		File asc = tmp.newFile("grid.asc");
		// A 4 by 4 grid of cells of 10 whose lower right cell holds the NoData value 9999; with no
		// bBox or style given, the 40 by 40 map is drawn at one pixel a unit, and the pixels
		// checked below rely on that.
		Files.writeString(asc.toPath(), "ncols 4\nnrows 4\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value 9999\n"
				+ "1 2 3 4\n5 6 7 8\n9 10 11 12\n13 14 15 9999\n");
		input = new HashMap<String, Object>();
		input.put("inputCoverage", new ArcGridReader(asc).read(null));
		input.put("width", 40);
		input.put("height", 40);
		image = draw("CA_GetMap", input, firstByte);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(5, 5));
		// Pixel (25, 35) is x 25, y 5, the bottom row's third cell of 15, and (35, 35) is the
		// NoData cell, which shows white.
		assertEquals(Color.RED.getRGB(), image.getRGB(25, 35));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(35, 35));
	}
}

package com.brinorex.process.ppio;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.geotools.data.DataUtilities;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.process.Processors;
import org.geotools.styling.SLD;
import org.junit.Test;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeatureType;

public class MapImagePPIOTest {

	/** Runs the process and encodes its map image; gives the image read back and its first byte. */
	private static BufferedImage draw(String name, Map<String, Object> input, int[] firstByte) throws Exception {
		Object mapImage = Processors.createProcess(new NameImpl("kopss", name)).execute(input, null).get("result");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new MapImagePPIO().encode(mapImage, os);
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
		assertEquals(0, draw("VA_GetMap", input, firstByte).getRGB(35, 5) >>> 24);
		input.put("format", "image/jpeg");
		image = draw("VA_GetMap", input, firstByte);
		assertEquals(0xFF, firstByte[0]); // JPEG
		assertEquals(255, new Color(image.getRGB(35, 5)).getBlue(), 8);
	}
}

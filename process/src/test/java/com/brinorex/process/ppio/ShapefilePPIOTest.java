/*
 * Encodes a one-point feature collection through ShapefilePPIO and checks three things: the output
 * stream holds a zip of the four shapefile parts with the expected record sizes, the scratch files
 * written to the cleaner's storage folder are gone afterwards, and a storage folder that does not
 * exist makes encode throw IOException.
 */
package com.brinorex.process.ppio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geoserver.wps.WPSStorageCleaner;
import org.geotools.data.DataUtilities;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.io.WKTReader;

public class ShapefilePPIOTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void encodeZipsTheShapefileAndRemovesItsFiles() throws Exception {
		// Only getStorage is overridden, so the encoder writes its scratch files into the JUnit
		// temporary folder, which the last size check below lists.
		ShapefilePPIO ppio = new ShapefilePPIO(new WPSStorageCleaner() {
			@Override
			public File getStorage() {
				return temp.getRoot();
			}
		});
		ShapefilePPIO.Shapefile shapefile = new ShapefilePPIO.Shapefile();
		shapefile.setSimpleFeatureCollection(DataUtilities.collection(SimpleFeatureBuilder.build(
				DataUtilities.createType("cities", "*geom:Point:srid=5186,name:String"),
				new Object[] { new WKTReader().read("POINT (200000 500000)"), "Seoul" }, null)));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ppio.encode(shapefile, os);

		// extension -> size; one point record: 100-byte header + 8-byte record header + 20 bytes
		Map<String, Integer> sizes = new TreeMap<String, Integer>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(os.toByteArray()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// The key keeps the dot, e.g. ".shp", and readAllBytes stops at the end of the
				// current entry, so each value is that part's own length; the TreeMap sorts the
				// keys for the array comparison.
				sizes.put(entry.getName().substring(entry.getName().lastIndexOf('.')), zip.readAllBytes().length);
			}
		}
		assertArrayEquals(new String[] { ".dbf", ".prj", ".shp", ".shx" }, sizes.keySet().toArray());
		assertEquals(128, (int) sizes.get(".shp"));
		// The index part holds the same 100-byte header plus 8 bytes per record: 108 for one
		// point.
		assertEquals(108, (int) sizes.get(".shx"));
		assertEquals(0, temp.getRoot().list().length);

		// A storage folder that cannot be written to fails the encoding, not an empty zip.
		ShapefilePPIO missing = new ShapefilePPIO(new WPSStorageCleaner() {
			@Override
			public File getStorage() {
				return new File(temp.getRoot(), "missing");
			}
		});
		try {
			missing.encode(shapefile, new ByteArrayOutputStream());
			fail();
		} catch (IOException expected) {
		}
	}
}

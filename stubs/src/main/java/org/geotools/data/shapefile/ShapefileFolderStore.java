/*
 * Stand-in for the reading side of gt-shapefile (gt-shapefile is not served): a ContentDataStore
 * over the shapefiles of one folder, one type per .shp file, read back as ShapefileWriter and
 * DbaseFileWriter write them. The geometry attribute "the_geom" takes the class of the file's shape
 * type and the CRS of its .prj; the dBASE fields become attributes: C -> String, N and F -> Double
 * with decimals, else Integer, Long or BigInteger by width, D and @ -> java.util.Date,
 * L -> Boolean.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureReader;
import org.geotools.data.Query;
import org.geotools.data.shapefile.shp.ShapeHandler;
import org.geotools.data.shapefile.shp.ShapeType;
import org.geotools.data.store.ContentDataStore;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.util.Converters;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileFolderStore extends ContentDataStore {
	private final File folder;

	private final Charset charset;

	/** @param charset the charset of the .dbf text and field names */
	public ShapefileFolderStore(File folder, Charset charset) {
		this.folder = folder;
		this.charset = charset;
	}

	@Override
	protected List<Name> createTypeNames() {
		List<Name> names = new ArrayList<Name>();
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".shp"));
		for (File file : files == null ? new File[0] : files) {
			names.add(new NameImpl(file.getName().substring(0, file.getName().length() - 4)));
		}
		return names;
	}

	@Override
	protected ContentFeatureSource createFeatureSource(ContentEntry entry) {
		return new Source(entry);
	}

	/** The file of the type with the extension, matched ignoring case; null when there is none. */
	private File file(String typeName, String extension) {
		File[] files = folder.listFiles((dir, name) -> name.equalsIgnoreCase(typeName + extension));
		return files == null || files.length == 0 ? null : files[0];
	}

	private ByteBuffer load(String typeName, String extension) throws IOException {
		File file = file(typeName, extension);
		if (file == null) {
			throw new IOException("No " + extension + " file for " + typeName + " in " + folder);
		}
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static Class<?> binding(char type, int length, int decimals) {
		switch (type) {
		case 'C':
			return String.class;
		case 'D':
		case '@':
			return Date.class;
		case 'L':
			return Boolean.class;
		default:
			return decimals > 0 || type == 'F' ? Double.class
					: length < 10 ? Integer.class : length < 20 ? Long.class : BigInteger.class;
		}
	}

	private class Source extends ContentFeatureSource {
		Source(ContentEntry entry) {
			super(entry, Query.ALL);
		}

		@Override
		protected SimpleFeatureType buildFeatureType() throws IOException {
			String typeName = entry.getTypeName();
			SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
			builder.setName(entry.getName());
			CoordinateReferenceSystem crs = null;
			File prj = file(typeName, ".prj");
			if (prj != null) {
				try {
					crs = CRS.parseWKT(Files.readString(prj.toPath()));
				} catch (FactoryException e) {
					throw new IOException("Unreadable " + prj, e);
				}
			}
			builder.add("the_geom", ShapeType.forID(load(typeName, ".shp").getInt(32)).binding, crs);
			ByteBuffer dbf = load(typeName, ".dbf");
			for (int field = 32; dbf.get(field) != 0x0D; field += 32) {
				int nameLength = 0;
				while (nameLength < 11 && dbf.get(field + nameLength) != 0) {
					nameLength++;
				}
				builder.add(new String(dbf.array(), field, nameLength, charset).trim(),
						binding((char) dbf.get(field + 11), dbf.get(field + 16) & 0xFF, dbf.get(field + 17)));
			}
			return builder.buildFeatureType();
		}

		@Override
		protected ReferencedEnvelope getBoundsInternal(Query query) throws IOException {
			// Reads every feature to get the bounds, whereas gt-shapefile takes the bounds of an
			// unfiltered query from the .shp header.
			return DataUtilities.bounds(getFeatures(query).features());
		}

		@Override
		protected int getCountInternal(Query query) throws IOException {
			// Counts by reading every feature, whereas gt-shapefile takes the count of an
			// unfiltered query from the .dbf header.
			return DataUtilities.count(getFeatures(query).features());
		}

		@Override
		protected FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query) throws IOException {
			// Both files are read whole into memory for each reader, and no .shx or spatial index
			// is used, unlike gt-shapefile.
			return new Reader(getAbsoluteSchema(), load(entry.getTypeName(), ".shp"), load(entry.getTypeName(), ".dbf"));
		}
	}

	/** Reads record after record of the .shp and .dbf, both held in memory. */
	private class Reader implements FeatureReader<SimpleFeatureType, SimpleFeature> {
		private final SimpleFeatureType schema;

		private final ByteBuffer shp;

		private final ByteBuffer dbf;

		private final ShapeHandler handler;

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

		private final int count;

		private int index = 0;

		private int shpOffset = 100;

		Reader(SimpleFeatureType schema, ByteBuffer shp, ByteBuffer dbf) throws IOException {
			this.schema = schema;
			this.shp = shp;
			this.dbf = dbf;
			this.handler = ShapeType.forID(shp.getInt(32)).getShapeHandler(new GeometryFactory());
			this.count = dbf.getInt(4);
		}

		@Override
		public SimpleFeatureType getFeatureType() {
			return schema;
		}

		@Override
		public boolean hasNext() {
			return index < count;
		}

		@Override
		public SimpleFeature next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Object[] values = new Object[schema.getAttributeCount()];
			shp.position(shpOffset + 8);
			values[0] = handler.read(shp);
			shpOffset += 8 + 2 * Integer.reverseBytes(shp.getInt(shpOffset + 4));
			int at = (dbf.getShort(8) & 0xFFFF) + index * (dbf.getShort(10) & 0xFFFF) + 1;
			for (int field = 32, i = 1; dbf.get(field) != 0x0D; field += 32, i++) {
				int length = dbf.get(field + 16) & 0xFF;
				values[i] = value((char) dbf.get(field + 11), at, length, schema.getDescriptor(i).getType().getBinding());
				at += length;
			}
			return SimpleFeatureBuilder.build(schema, values, schema.getTypeName() + "." + ++index);
		}

		private Object value(char type, int at, int length, Class<?> binding) {
			if (type == '@') {
				int day = dbf.getInt(at);
				return day == 0 ? null : new Date((day - 2440588L) * 86400000L + dbf.getInt(at + 4));
			}
			String text = new String(dbf.array(), at, length, charset).trim();
			if (type == 'C') {
				return text;
			} else if (type == 'L') {
				return text.isEmpty() || "?".equals(text) ? null : Boolean.valueOf("TtYy".contains(text));
			} else if (type == 'D') {
				try {
					return text.isEmpty() ? null : dateFormat.parse(text);
				} catch (ParseException e) {
					return null;
				}
			}
			return Converters.convert(text, binding);
		}

		/**
		 * There is nothing to release because the buffers are held in memory; gt-shapefile's
		 * reader closes the channels it opened on the files.
		 */
		@Override
		public void close() {
		}
	}
}

/*
 * Stand-in for gt-shapefile's ShapefileWriter (gt-shapefile is not served): writes the .shp and
 * .shx files by the ESRI format. Each file starts with a 100-byte header (file code 9994 and file
 * length in 16-bit words big endian; version 1000, shape type and bounds little endian); each .shp
 * record has an 8-byte big endian header (record number from 1, content length in words) and each
 * .shx record gives the record's offset and content length in words.
 */
package org.geotools.data.shapefile.shp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public class ShapefileWriter {
	private final FileChannel shpChannel;

	private final FileChannel shxChannel;

	private ShapeHandler handler;

	private int recordNumber = 0;

	/** Where the next record goes; headers are written at 0 whenever asked, records after them. */
	private long shpOffset = 100;

	private long shxOffset = 100;

	public ShapefileWriter(FileChannel shpChannel, FileChannel shxChannel) {
		this.shpChannel = shpChannel;
		this.shxChannel = shxChannel;
	}

	/** Writes both headers; the shape type also sets how the following geometries are written. */
	public void writeHeaders(Envelope bounds, ShapeType type, int numberOfGeometries, int fileLength) throws IOException {
		this.handler = type.getShapeHandler(new GeometryFactory());
		write(shpChannel, header(bounds, type, fileLength), 0);
		write(shxChannel, header(bounds, type, 100 + 8 * numberOfGeometries), 0);
	}

	private static ByteBuffer header(Envelope bounds, ShapeType type, int fileLength) {
		ByteBuffer buffer = ByteBuffer.allocate(100);
		buffer.putInt(9994).position(24);
		buffer.putInt(fileLength / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type.id);
		if (!bounds.isNull()) {
			buffer.putDouble(bounds.getMinX()).putDouble(bounds.getMinY()).putDouble(bounds.getMaxX()).putDouble(bounds.getMaxY());
		}
		return buffer.rewind();
	}

	/** Writes the geometry as the next record, with its index entry. */
	public void writeGeometry(Geometry geometry) throws IOException {
		int length = handler.getLength(geometry);
		ByteBuffer record = ByteBuffer.allocate(8 + length);
		record.putInt(++recordNumber).putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN);
		handler.write(record, geometry);
		ByteBuffer index = ByteBuffer.allocate(8).putInt((int) (shpOffset / 2)).putInt(length / 2);
		write(shpChannel, record.rewind(), shpOffset);
		write(shxChannel, index.rewind(), shxOffset);
		shpOffset += 8 + length;
		shxOffset += 8;
	}

	/** Writes the whole buffer at the position, leaving the channel's own position alone. */
	static void write(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
		while (buffer.hasRemaining()) {
			position += channel.write(buffer, position);
		}
	}

	public void close() throws IOException {
		shpChannel.close();
		shxChannel.close();
	}
}

/*
 * Stand-in for gt-shapefile's DbaseFileHeader (gt-shapefile is not served): the fields and record
 * count of a dBASE III file, written as its header: version 3, date of last update (year - 1900,
 * month, day), record count, header length and record length (little endian), then a 32-byte
 * descriptor per field (name of up to 10 bytes, type, length, decimal count) and the 0x0D
 * terminator.
 */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DbaseFileHeader {
	static class Field {
		String name;

		char type;

		int length;

		int decimals;
	}

	final List<Field> fields = new ArrayList<Field>();

	private int numRecords = 0;

	/** The charset of the field names; the writer sets its own. */
	Charset charset = StandardCharsets.ISO_8859_1;

	/**
	 * Adds a field: C (text), N or F (number), D (date, 8 bytes), @ (timestamp, 8 bytes) or L
	 * (logical, 1 byte). Names are cut to 10 characters.
	 */
	public void addColumn(String name, char type, int length, int decimals) throws DbaseFileException {
		if ("CNFD@L".indexOf(type) < 0) {
			throw new DbaseFileException("Unsupported field type " + type + " of " + name);
		}
		Field field = new Field();
		field.name = name.length() > 10 ? name.substring(0, 10) : name;
		field.type = type;
		field.length = type == 'D' || type == '@' ? 8 : type == 'L' ? 1 : length;
		field.decimals = decimals;
		fields.add(field);
	}

	public void setNumRecords(int numRecords) {
		this.numRecords = numRecords;
	}

	int getHeaderLength() {
		return 33 + 32 * fields.size();
	}

	int getRecordLength() {
		int length = 1;
		for (Field field : fields) {
			length += field.length;
		}
		return length;
	}

	/** Writes the header at the channel's position. */
	public void writeHeader(WritableByteChannel channel) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(getHeaderLength()).order(ByteOrder.LITTLE_ENDIAN);
		Calendar today = Calendar.getInstance();
		buffer.put((byte) 3).put((byte) (today.get(Calendar.YEAR) - 1900)).put((byte) (today.get(Calendar.MONTH) + 1))
				.put((byte) today.get(Calendar.DAY_OF_MONTH));
		buffer.putInt(numRecords).putShort((short) getHeaderLength()).putShort((short) getRecordLength());
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			byte[] name = field.name.getBytes(charset);
			buffer.position(32 + 32 * i);
			buffer.put(name, 0, Math.min(name.length, 10)).position(43 + 32 * i);
			buffer.put((byte) field.type).position(48 + 32 * i);
			buffer.put((byte) field.length).put((byte) field.decimals);
		}
		buffer.position(buffer.limit() - 1);
		buffer.put((byte) 0x0D).rewind();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}
}

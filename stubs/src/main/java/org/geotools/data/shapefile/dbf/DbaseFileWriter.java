/*
 * Stand-in for gt-shapefile's DbaseFileWriter (gt-shapefile is not served): writes the header and
 * then the records of a dBASE III file. A record is a blank deletion flag and each field's value:
 * text left-aligned in the charset, numbers right-aligned with the field's decimal count, dates as
 * yyyyMMdd in the time zone, timestamps as the Julian day and the milliseconds of the day (UTC, two
 * little endian ints), logicals as T or F; null fills the field with blanks (L: '?', @: zeros).
 * The file ends with 0x1A.
 */
package org.geotools.data.shapefile.dbf;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DbaseFileWriter {
	private static final long DAY = 86400000L;

	/** The Julian day of 1970-01-01. */
	private static final int EPOCH_DAY = 2440588;

	private final DbaseFileHeader header;

	private final FileChannel channel;

	private final CharsetEncoder encoder;

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/** Where the next record goes; the header may be rewritten at 0 meanwhile. */
	private long offset;

	/** Writes the header at the channel's position, with the field names in the charset. */
	public DbaseFileWriter(DbaseFileHeader header, FileChannel channel, Charset charset, TimeZone timeZone) throws IOException {
		this.header = header;
		this.channel = channel;
		this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		this.dateFormat.setTimeZone(timeZone);
		header.charset = charset;
		header.writeHeader(channel);
		// Records go at absolute offsets counted from the header length, so the header must have
		// started at position 0. GeoTools' writer instead writes on from the channel's own
		// position.
		this.offset = header.getHeaderLength();
	}

	/** Writes one record; the values are in the order of the header's fields. */
	public void write(Object[] values) throws IOException {
		ByteBuffer record = ByteBuffer.allocate(header.getRecordLength());
		record.put((byte) ' ');
		// The values are not checked against the fields in number, unlike GeoTools, which throws
		// DbaseFileException on a mismatch. Here fewer values leave the remaining fields as zero
		// bytes, and more values throw IndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) {
			record.put(encode(header.fields.get(i), values[i]));
		}
		write(record.rewind());
	}

	private byte[] encode(DbaseFileHeader.Field field, Object value) throws DbaseFileException {
		byte[] bytes = new byte[field.length];
		if (field.type == '@') {
			if (value != null) {
				long time = date(value).getTime();
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Math.floorDiv(time, DAY) + EPOCH_DAY)
						.putInt((int) Math.floorMod(time, DAY));
			}
			return bytes;
		} else if (field.type == 'L') {
			bytes[0] = (byte) (value == null ? '?' : (Boolean) value ? 'T' : 'F');
			return bytes;
		}
		Arrays.fill(bytes, (byte) ' ');
		if (value == null) {
			return bytes;
		} else if (field.type == 'C') {
			// the encoder stops at the last whole character that fits
			encoder.reset().encode(CharBuffer.wrap(value.toString()), ByteBuffer.wrap(bytes), true);
			return bytes;
		}
		String text = field.type == 'D' ? dateFormat.format(date(value)) : number(field, value);
		if (text.length() > field.length) {
			throw new DbaseFileException("Value " + value + " does not fit the field " + field.name);
		}
		byte[] digits = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(digits, 0, bytes, field.length - digits.length, digits.length);
		return bytes;
	}

	private static Date date(Object value) {
		return value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
	}

	/** The number with the field's decimal count, or fewer decimals when it would not fit; blank when not finite. */
	private static String number(DbaseFileHeader.Field field, Object value) {
		BigDecimal number;
		try {
			number = new BigDecimal(value.toString());
		} catch (NumberFormatException e) {
			return "";
		}
		String text = number.setScale(field.decimals, RoundingMode.HALF_UP).toPlainString();
		int over = text.length() - field.length;
		if (over > 0 && field.decimals > 0) {
			text = number.setScale(Math.max(0, field.decimals - over), RoundingMode.HALF_UP).toPlainString();
		}
		return text;
	}

	private void write(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			offset += channel.write(buffer, offset);
		}
	}

	/** Ends the file with 0x1A after the last record and closes the channel. */
	public void close() throws IOException {
		write(ByteBuffer.wrap(new byte[] { 0x1A }));
		channel.close();
	}
}

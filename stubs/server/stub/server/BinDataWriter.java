// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): writes a table of
// rows in the protobuf "BinData" layout that the app's core.bindata.BinDataSerializer reads (one blob).
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Field numbers as the app's reader takes them: 1 number of blobs, 2 status (0 = OK), 4 number of column ids,
 * 5 column id, 6 values per row (starts the blob's data), 7 string value, 32 null value. The reader fills the
 * column ids and each row's values from the end, so they are written last to first.
 */
public final class BinDataWriter {
	private static final int VARINT = 0;
	private static final int LENGTH_DELIMITED = 2;

	private BinDataWriter() {
	}

	public static byte[] write(List<String> columns, List<String[]> rows) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tag(out, 1, VARINT);
		varint(out, 1);
		tag(out, 2, VARINT);
		varint(out, 0);
		tag(out, 4, VARINT);
		varint(out, columns.size());
		for (int i = columns.size() - 1; i >= 0; i--) {
			string(out, 5, columns.get(i));
		}
		tag(out, 6, VARINT);
		varint(out, columns.size());
		for (String[] row : rows) {
			for (int i = columns.size() - 1; i >= 0; i--) {
				String value = i < row.length ? row[i] : null;
				if (value == null) {
					tag(out, 32, VARINT);
					varint(out, 1);
				} else {
					string(out, 7, value);
				}
			}
		}
		return out.toByteArray();
	}

	private static void tag(ByteArrayOutputStream out, int field, int wireType) {
		varint(out, (field << 3) | wireType);
	}

	private static void string(ByteArrayOutputStream out, int field, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		tag(out, field, LENGTH_DELIMITED);
		varint(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static void varint(ByteArrayOutputStream out, long value) {
		while ((value & ~0x7FL) != 0) {
			out.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		out.write((int) value);
	}
}

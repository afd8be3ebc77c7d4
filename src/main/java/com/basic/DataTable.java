package com.basic;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Table read from a resource: each column is one typed array and rows are looked up through the
 * key column's value as a string.
 */
public final class DataTable {
	private int columnCount;
	private int rowCount;
	private byte[] columnTypes;
	private Hashtable index;
	private Object[] columns;

	/**
	 * Reads two bytes as 0..65535 in the requested byte order; bytes 0x01 0x02 give 258 big-endian
	 * and 513 little-endian.
	 */
	private static int readShort(InputStream in, int littleEndian) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		if ((b0 | b1) < 0)
			throw new EOFException();
		return (littleEndian != 0) ? (((b0 & 0xFF) << 0) | ((b1 & 0xFF) << 8))
				: (((b0 & 0xFF) << 8) | ((b1 & 0xFF) << 0));
	}

	/**
	 * Returns null when the resource is absent or the header is not accepted; I/O errors reach the
	 * caller unchecked, and the stream is closed in every case.
	 */
	public static DataTable load(String path) {
		try {
			DataTable table = null;

			InputStream in = BeginMidlet.getActiveMidlet().openResource(path);
			if (in == null)
				table = null;
			else
				try {
					// The magic number is always big-endian because the byte-order flag is only
					// read after it.
					int magic = readShort(in, 0);
					int version = in.read();
					if (version < 0)
						throw new EOFException();
					int flags = in.read();
					if (flags < 0)
						throw new EOFException();
					// Bit 7 of the flags sets the byte order for every later multi-byte value, and
					// the low four bits set the string encoding; flags 0x81 mean little-endian,
					// encoding 1.
					int littleEndian = (flags & 0x80) >> 7;
					int encoding = flags & 0xF;
					// four header bytes that are read and ignored
					readInt(in, littleEndian);
					int keyColumn = in.read();
					if (keyColumn < 0)
						throw new EOFException();
					int numColumns = in.read();
					if (numColumns < 0)
						throw new EOFException();
					int numRows = readShort(in, littleEndian);
					// Any other magic value leaves the table null.
					switch (magic) {
					case 17474:
						if (encoding != 1)
							return null;
						if (version != 1)
							return null;
						// The key column must be one of the declared columns, which also rejects a
						// table with no columns.
						if ((keyColumn < 0) || (keyColumn >= numColumns))
							return null;
						byte[] types = new byte[numColumns];
						String[] names = new String[numColumns];

						Object[] data = new Object[numColumns];
						// Each column header is a type byte and a name; types 1 to 4 are byte,
						// short, int and String arrays, and any other type rejects the whole
						// table.
						for (int col = 0; col < numColumns; ++col) {
							int type = in.read();
							if (type < 0)
								throw new EOFException();
							types[col] = ((byte) type);
							names[col] = readString(in, littleEndian, encoding);
							switch (types[col]) {
							case 1:
								data[col] = new byte[numRows];
								break;
							case 2:
								data[col] = new short[numRows];
								break;
							case 3:
								data[col] = new int[numRows];
								break;
							case 4:
								data[col] = new String[numRows];
								break;
							default:
								return null;
							}
						}
						Hashtable rowIndex = new Hashtable(numRows);
						Integer rowNumber = null;
						String key = null;
						// Values are stored row by row, one value per column in column order.
						for (int row = 0; row < numRows; ++row) {
							for (int col = 0; col < numColumns; ++col) {
								Object column = data[col];
								switch (types[col]) {
								case 1:
									int value = in.read();
									if (value < 0)
										throw new EOFException();
									((byte[]) column)[row] = (byte) value;
									if (col == keyColumn) {
										// Keys are built from the signed value, so a stored byte
										// 200 is keyed as "-56".
										key = "" + ((byte[]) (byte[]) column)[row];
										rowNumber = new Integer(row);
									}
									break;
								case 2:
									((short[]) (short[]) column)[row] = (short) readShort(
											in, littleEndian);
									if (col == keyColumn) {
										key = "" + ((short[]) (short[]) column)[row];
										rowNumber = new Integer(row);
									}
									break;
								case 3:
									((int[]) (int[]) column)[row] = readInt(
											in, littleEndian);
									if (col == keyColumn) {
										key = "" + ((int[]) (int[]) column)[row];
										rowNumber = new Integer(row);
									}
									break;
								case 4:
									((String[]) (String[]) column)[row] = readString(
											in, littleEndian, encoding);
									if (col == keyColumn) {
										key = ((String[]) (String[]) column)[row];
										rowNumber = new Integer(row);
									}
								}

							}
							// A duplicate key replaces the earlier row in the index, so only the
							// last row with that key can be found.
							rowIndex.put(key, rowNumber);
						}
						table = new DataTable();
						table.columnCount = numColumns;
						table.rowCount = numRows;
						table.columnTypes = types;
						table.index = rowIndex;
						table.columns = data;
					}

					return table;
				} catch (Exception ex) {
					throw ex;
				} finally {
					in.close();
				}
			return table;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The length prefix counts bytes and is halved to get UTF-16 characters: a prefix of 6 gives 3
	 * characters. Any encoding but 1 throws IllegalArgumentException.
	 */
	private static String readString(InputStream in, int littleEndian, int encoding)
			throws IOException {
		switch (encoding) {
		case 0:
			throw new IllegalArgumentException();
		case 1:
			int length = readShort(in, littleEndian) / 2;
			char[] chars = new char[length];
			for (int i = 0; i < length; ++i)
				chars[i] = ((char) readShort(in, littleEndian));
			return new String(chars);
		}
		throw new IllegalArgumentException();
	}

	private static int readInt(InputStream in, int littleEndian) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return (littleEndian != 0) ? (((b0 & 0xFF) << 0) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24))
				: (((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 0));
	}

	/**
	 * After this, getRow returns null for every key; the row and column counts are kept.
	 */
	public final void clear() {
		this.columnTypes = null;
		this.index.clear();
		this.columns = null;
	}

	public final Object getFirstColumn() {
		return this.columns[0];
	}

	/**
	 * Returns null for an unknown key. Byte and short values come out unsigned, so a stored byte
	 * -56 reads "200".
	 */
	public final String[] getRow(String key) {
		Integer rowNumber = (Integer) this.index.get(key);
		String[] values;
		if (rowNumber != null) {
			int row = rowNumber.intValue();

			values = new String[this.columnCount];
			for (int col = 0; col < this.columnCount; ++col) {
				Object column = this.columns[col];
				switch (this.columnTypes[col]) {
				case 1:
					values[col] = ""
							+ (((byte[]) (byte[]) column)[row] & 0xFF);
					break;
				case 2:
					values[col] = ""
							+ (((short[]) (short[]) column)[row] & 0xFFFF);
					break;
				case 3:
					values[col] = ""
							+ ((((int[]) (int[]) column)[row]) & 0xFFFFFFFF);
					break;
				case 4:
					values[col] = ((String[]) (String[]) column)[row];
				}
			}
		} else {
			values = null;
		}
		return values;
	}

	public final int getRowCount() {
		return this.rowCount;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the app's archives (the storage records, texts.dat, JAR pages). An archive is a ZIP file
 * whose entries are STORED (not compressed): each entry is a local file header (signature
 * 0x04034b50, little-endian fields), the name, the extra field and the data, and the entries end
 * where the central directory (0x02014b50) starts. Entry names are compared exactly. Lookups walk
 * forward from the stream's current position, so several entries can be read from one stream in
 * archive order; a stream that supports mark is set back to where the lookup began when the entry
 * is not found. A compressed entry, or one whose size comes after its data, is not read (null).
 */
public class ArchiveChecker {
	private static final int LOCAL_HEADER = 0x04034b50;
	private static final int CENTRAL_HEADER = 0x02014b50;

	public static byte[] readEntry(InputStream is, String name) {
		return readEntry(is, name, false);
	}

	/**
	 * The data of entry name, read from the stream's current position on, or null when it is not
	 * found, the stream is null or any read fails. No archive is encoded, so enc is ignored.
	 */
	public static byte[] readEntry(InputStream is, String name, boolean enc) {
		try {
			boolean marked = is.markSupported();
			if (marked) {
				// Integer.MAX_VALUE keeps the mark valid however far the walk reads.
				is.mark(Integer.MAX_VALUE);
			}
			byte[] head = new byte[30];
			// The loop also ends at the central directory or at a short read. A found entry leaves
			// the stream just after its data, ready for the next lookup.
			while (readFully(is, head, 0, 4) && getInt(head, 0) == LOCAL_HEADER
					&& readFully(is, head, 4, 26)) {
				// Offset 18 is the compressed size, which equals the data length for a STORED
				// entry.
				int size = getInt(head, 18);
				byte[] entryName = new byte[getShort(head, 26)];
				if (!readFully(is, entryName, 0, entryName.length)
						|| !skip(is, getShort(head, 28))) {
					break;
				}
				if (name.equals(new String(entryName, "UTF-8"))) {
					byte[] data = new byte[size];
					// Offset 8 is the method, and 0 is STORED.
					if (getShort(head, 8) == 0 && readFully(is, data, 0, size)) {
						return data;
					}
					break;
				}
				if (!skip(is, size)) {
					break;
				}
			}
			if (marked) {
				is.reset();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Same as readEntry(is, name).
	 */
	public static byte[] findEntry(InputStream is, String name) {
		return readEntry(is, name, false);
	}

	/**
	 * Entry name of the archive held in data, or null.
	 */
	public static byte[] extractEntry(byte[] data, String name) {
		if (data == null) {
			return null;
		}
		return readEntry(new ByteArrayInputStream(data), name, false);
	}

	/**
	 * True when the first len bytes of data hold at least one entry, and every entry up to the
	 * central directory (or up to len) is stored, unencrypted, has its size in the header, lies
	 * within len and matches its CRC-32.
	 */
	public static boolean verify(byte[] data, int len) {
		int pos = 0;
		int count = 0;
		try {
			while (pos + 4 <= len && getInt(data, pos) == LOCAL_HEADER) {
				if (pos + 30 > len) {
					return false;
				}
				int size = getInt(data, pos + 18);
				int start = pos + 30 + getShort(data, pos + 26) + getShort(data, pos + 28);
				// Flag bits 1 and 8 are encryption and a trailing data descriptor. Testing size >
				// len - start avoids the overflow of start + size.
				if (getShort(data, pos + 8) != 0 || (getShort(data, pos + 6) & 9) != 0
						|| size != getInt(data, pos + 22) || size < 0 || start > len
						|| size > len - start || crc32(data, start, size) != getInt(data, pos + 14)) {
					return false;
				}
				pos = start + size;
				count++;
			}
			return count > 0 && (pos == len || (pos + 4 <= len && getInt(data, pos) == CENTRAL_HEADER));
		} catch (Exception e) {
			return false;
		}
	}

	static int crc32(byte[] data, int off, int len) {
		// Bitwise reflected CRC-32 as ZIP uses it: -(crc & 1) is all ones when the low bit is set,
		// which selects the polynomial.
		int crc = -1;
		for (int i = off; i < off + len; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
			}
		}
		return ~crc;
	}

	private static int getShort(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	private static int getInt(byte[] b, int off) {
		// Sizes of 2 GB or more come out negative, and verify rejects them.
		return getShort(b, off) | (getShort(b, off + 2) << 16);
	}

	private static boolean readFully(InputStream is, byte[] b, int off, int len) throws Exception {
		while (len > 0) {
			int n = is.read(b, off, len);
			if (n < 0) {
				return false;
			}
			off += n;
			len -= n;
		}
		return true;
	}

	private static boolean skip(InputStream is, long n) throws Exception {
		while (n > 0) {
			long s = is.skip(n);
			// skip may return 0 before the end, so reading one byte tells the end apart from a
			// stall.
			if (s <= 0) {
				if (is.read() < 0) {
					return false;
				}
				s = 1;
			}
			n -= s;
		}
		return true;
	}
}

/*
 * Loads named resources and, from them, numbered image and string entries. A name is first
 * searched for in record stream 3 through ArchiveChecker.findEntry, and only if it is not found
 * there is it read with the owner class's getResourceAsStream. Images and strings are entries
 * named id plus ".IMG" or ".STR", read by ArchiveChecker.readEntry from a stream that openResource
 * supplies. Every failure is caught and turns into null rather than an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ResourceLoader {

	public byte[] loadImage(String resource, int id, boolean original) {
		byte[] bytes = null;
		try {
			// When openResource returns null, the later close throws, and the catch leaves bytes
			// null.
			InputStream is = ResourceLoader.openResource(this.getClass(), resource);
			bytes = ResourceLoader.readImage(is, id, original, false);
			is.close();
			is = null;
		} catch (Exception e) {
		}
		return bytes;
	}

	public byte[] loadImage(String resource, int id) {
		return loadImage(resource, id, false);
	}
	
	public String[] readStrings(String resource, int[] ids, String charset) {
		// The array is sized before the try block, so a null ids throws out of this method;
		// readString catches its own errors, so each failed id just leaves its slot null.
		String[] strings = new String[ids.length];
		try {
			InputStream is = ResourceLoader.openResource(this.getClass(), resource);
			for (int i = 0; i < ids.length; i++) {
				strings[i] = readString(is, ids[i], charset, false);
			}
			is.close();
			is = null;
		} catch (Exception e) {
		}
		return strings;
	}
	
	public static String[] loadStrings(String resource, int[] ids, String charset) {
		try {
			// This returns null only when readStrings throws, as it does for a null ids.
			return new ResourceLoader().readStrings(resource, ids, charset);
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] readImage(InputStream is, int id, boolean original, boolean enc) {
		try {
			byte[] buf = ArchiveChecker.readEntry(is, id + ".IMG", enc);
			if (!original) {
				// The first byte counts the leading bytes to drop, itself included; for example,
				// buf[0]=3 on a 10-byte entry keeps the 7 bytes from index 3.
				byte skip = buf[0];
				byte[] img = new byte[buf.length - skip];
				System.arraycopy(buf, skip, img, 0, buf.length - skip);
				buf = null;
				return img;
			}
			return buf;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readResource(Class<?> owner, String resource) {
		byte[] bytes = null;
		InputStream is = null;
		try {
			if (resource == null || resource.length() <= 0) {
				return null;
			}
			is = RecordStoreUtil.openRecordStream(3);
			if (is != null) {
				bytes = ArchiveChecker.findEntry(is, resource);
			}
			
			if (bytes == null) {
				if (is != null) {
					is.close();
					is = null;
				}
				is = owner.getResourceAsStream(resource);
				bytes = Utils.readStream(is, false);
			}
		} catch (Exception e) {
		} finally {
			try {
				is.close();
				is = null;
			} catch (Exception e) {
			}
		}
		return bytes;
	}

	static String readString(InputStream is, int id, String charset, boolean enc) {
		String string = null;
		try {
			byte[] buf = ArchiveChecker.readEntry(is, id + ".STR", enc);
			if (charset == null) {
				string = new String(buf, 0, buf.length);
			} else if (charset.compareTo("UTF-8") == 0) {
				// The entry is read as 16-bit units, low byte first, and each unit gives at most 3
				// UTF-8 bytes. For example, 0xE9,0x00 gives 233, which is written as 0xC3 0xA9. An
				// odd length runs past the end, and the catch then returns null.
				byte[] utf8 = new byte[buf.length * 3];
				int len = buf.length, n = 0;
				for (int i = 0; i < len; i+=2) {
					int glyph = ((buf[i + 1] & 0xFF) << 8) | (buf[i] & 0xFF);
					if(glyph >= 0 && glyph < 0x80) {
						utf8[n++] = (byte) ((0 | glyph) & 0x7F);
					} else if (glyph >= 128 && glyph < 2048) {
						utf8[n++] = (byte)(((glyph >> 6) & 0x1F) | 0xC0);
						utf8[n++] = (byte)((0x80 | glyph) & 0xBF);
					} else if (glyph >= 2048 && glyph < 65536) {
						utf8[n++] = (byte)(((glyph >> 12) & 0xF) | 0xE0);
						utf8[n++] = (byte)(((glyph >> 6) & 0x3F) | 0x80);
						utf8[n++] = (byte)((0x80 | glyph) & 0xBF);
					}
				}
				buf = null;
				string = new String(utf8, 0, n, "UTF-8");
				utf8 = null;
			} else {
				// An unsupported charset name throws, which is caught, so the result is null.
				string = new String(buf, 0, buf.length, charset);
			}
			buf = null;
		} catch (Exception e) {
		}
		return string;
	}

	public static InputStream openResource(Class<?> owner, String resource) {
		byte[] bytes = null;
		InputStream is = null;
		try {
			if (resource == null || resource.length() <= 0) {
				return null;
			}
			is = RecordStoreUtil.openRecordStream(3);
			if (is != null) {
				bytes = ArchiveChecker.findEntry(is, resource);
				// The entry is already held in bytes, so the record stream can be closed before
				// the in-memory stream is returned.
				is.close();
			}
			
			if (bytes != null) {
				return new ByteArrayInputStream(bytes);
			} else {
				InputStream resourceStream = owner.getResourceAsStream(resource);
				if (resourceStream != null) {
					return resourceStream;
				}
			}
		} catch (Exception e) {
			// a record stream that can't be searched holds no resource
			return null;
		}
		return null;
	}
}
// class ResourceLoader

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A list of "name: value" lines, kept in file order. The no-argument form reads the application
 * properties (the NTJ-* settings): they are attributes of the MIDlet JAR's manifest, so it reads
 * /META-INF/MANIFEST.MF from the class resources. The stream form reads any such text, for example
 * rqheader.txt. The text is UTF-8; a line that starts with one space continues the value of the
 * line before it (the manifest wraps long values that way), "\r\n" and "\n" both end a line, and
 * lines without a ':' are skipped. A stream that cannot be read gives the entries read so far.
 */
public class PropertyFile {
	/** String[]{name, value} pairs in file order. */
	private Vector pairs = new Vector();

	public PropertyFile() {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
			// A missing resource makes parse throw; the exception is caught, so the list stays
			// empty.
			parse(is);
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The stream is read to its end but not closed.
	 */
	public PropertyFile(InputStream is) {
		try {
			parse(is);
		} catch (Exception e) {
		}
	}

	private void parse(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = is.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		// The text is decoded only after the whole stream is read, so a multi-byte character split
		// across two 512-byte reads stays intact.
		String text = new String(out.toByteArray(), "UTF-8");
		String[] last = null;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			// After a last line without '\n', start passes the end and the loop stops; a trailing
			// "\n" adds no empty line.
			start = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith(" ") && last != null) {
				// Only the single leading space is dropped and nothing is inserted, so "Name: abc"
				// followed by " def" gives "abcdef".
				last[1] = new StringBuffer(last[1]).append(line.substring(1)).toString();
				continue;
			}
			int colon = line.indexOf(':');
			// A colon at 0 means an empty name. Such a line, like one without ':', also ends
			// continuation, so a following " x" line is not joined to anything.
			if (colon <= 0) {
				last = null;
				continue;
			}
			// The value starts after the spaces that follow the colon.
			int v = colon + 1;
			while (v < line.length() && (line.charAt(v) == ' ' || line.charAt(v) == '\t')) {
				v++;
			}
			last = new String[] { line.substring(0, colon).trim(), line.substring(v) };
			pairs.addElement(last);
		}
	}

	/**
	 * The value of the first entry with this name (case-sensitive), or null when there is none.
	 */
	public String getProperty(String name) {
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = (String[]) pairs.elementAt(i);
			if (pair[0].equals(name)) {
				return pair[1];
			}
		}
		return null;
	}

	public int getEntryCount() {
		return pairs.size();
	}

	/**
	 * Entry i as {name, value}; the array is the one kept here.
	 */
	public String[] getPair(int i) {
		return (String[]) pairs.elementAt(i);
	}
}

/**
 * A JAR page response (content type application/java-archive) held in memory; the page itself
 * is its entry "DOCUMENT". A JAR is a ZIP file, so entries are read through ArchiveChecker, which
 * reads STORED entries only: a DEFLATED entry (the jar tool's default) gives null, so the server
 * must send such JARs uncompressed.
 */
public class JarStore {
	private byte[] data;

	public JarStore(byte[] data) {
		this.data = data;
	}

	/**
	 * The entry's bytes, or null when it is missing, compressed or the store was cleared.
	 */
	public byte[] readJarEntry(String name) {
		// Each call makes a fresh stream, so every read scans the archive from its start and reads
		// can come in any order.
		return ArchiveChecker.extractEntry(data, name);
	}

	/**
	 * Drops the archive bytes; later reads give null.
	 */
	public void clearStore() {
		data = null;
	}
}

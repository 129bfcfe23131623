/**
 * Holds one resource's type, names, bytes and numeric attributes as public fields; the constructor
 * nulls every reference, zeroes type and sets each numeric field to -1.
 */
public class ResourceEntry {
	public byte type;
	public String name;
	public String path;
	public String mimeType;
	public byte[] data;
	public int width;
	public int height;
	public long timestamp;
	public int size;
	public int count;
	public ResourceEntry() {
		this.type = 0;
		this.name = null;
		this.path = null;
		this.mimeType = null;
		this.data = null;
		this.width = -1;
		this.height = -1;
		this.timestamp = -1L;
		this.size = -1;
		this.count = -1;
	}
}

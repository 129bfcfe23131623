/**
 * Snapshot of a loaded document and its view state.
 */
public class PageData
{
    public byte[] data = null;
    public byte[] rawData = null;
    public int state = 0;
    public String title = null;

    public int[] offsets = null;
    public int count = 0;

    public String[] names = null;
    public int selected = 0;
    /**
     * -1 means no index is set.
     */
    public int index = -1;

    public int left = 0;
    public int top = 0;
    public int extent = 0;

    public PageData(byte[] data, String title)
    {
        this.data = data;
        this.title = title;
        state = 0;
    }
}

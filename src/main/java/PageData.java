/**
 * Snapshot of a loaded document and its view state.
 */
public class PageData
{
    public byte[] data = null;
    public byte[] rawData = null;
    public int pageIndex = 0;
    public String url = null;

    public int[] itemValues = null;
    public int itemCount = 0;

    public String[] textValues = null;
    public int textCount = 0;
    /**
     * Starts at -1, while every other int field starts at 0.
     */
    public int focusIndex = -1;

    public int scrollOffset = 0;
    public int firstLine = 0;
    public int lastLine = 0;

    /**
     * Sets only data and url; rawData and the item, text and scroll fields keep their defaults.
     */
    public PageData(byte[] data, String url)
    {
        this.data = data;
        this.url = url;
        pageIndex = 0;
    }
}

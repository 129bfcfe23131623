/** Listener for completed download events. */
public interface DownloadListener
{
    /**
     * data can be null when the fetch failed or the archive had no DOCUMENT entry.
     */
    void onDownloaded(int downloadId, byte[] data);
}

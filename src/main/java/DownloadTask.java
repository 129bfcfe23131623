/**
 * Background download worker.
 *
 * <p>Downloads a URL via {@link HttpSession}, handles JAR unpacking,
 * cancellation, and result delivery to a {@link DownloadListener}.</p>
 */
class DownloadTask implements Runnable
{
    // receives the result
    DownloadListener listener = null;
    private Thread thread = null;
    private HttpSession session = new HttpSession();
    private int loadState = 0;  // 0 = idle
    private boolean aborted = false;
    /**
     * Shared by all instances because it is static.
     */
    static int bufferSize = 0xa000;
    private String url = null;
    private MapScreen progressMonitor = null;
    private int requestId;
    private String baseUrl = null;

    public DownloadTask()
    {
    }

    /**
     * Downloads url on a new thread: monitor shows the progress, and the listener gets the result
     * under requestId.
     */
    public void start(String url, int requestId, MapScreen monitor)
    {
        this.url = url;
        this.requestId = requestId;
        progressMonitor = monitor;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Cancels any pending download.
     *
     * @return true if a download was actively canceled
     */
    public boolean cancel()
    {
        if (thread != null)
        {
            // Clearing thread does not stop a running run(). The abort is detected when download
            // sees loadState reset to 0.
            thread = null;
            closeConnection();
            return true;
        }
        return false;
    }

    /**
     * Downloads a resource from the given URL.
     * Handles JAR archives by extracting the DOCUMENT entry.
     */
    private byte[] download(String url)
    {
        byte[] result = null;
        if (session == null)
            return null;
        if (baseUrl != null)
            session.setBaseUrl(baseUrl);
        // Stays 1 during the fetch. cancel sets it back to 0, which marks the result as aborted.
        loadState = 1;  // loading
        aborted = false;
        session.closeAfterRequest = false;

        byte raw[] = session.fetchWithOptions(url, HttpSession.MODE_GET, false);
        if (raw != null)
        {
            String mime = session.getContentType();
            // Case-insensitive exact match on the content type.
            if (mime != null && mime.toLowerCase().compareTo("application/java-archive") == 0)
            {
                // A JAR page: its DOCUMENT entry is the page
                JarStore jar = new JarStore(raw);
                result = jar.readJarEntry("DOCUMENT");
                // The store is cleared once the DOCUMENT entry has been read.
                jar.clearStore();
            }
            else
            {
                result = raw;
            }
        }

        // Check if download was aborted during fetch
        if (loadState == 0)
            aborted = true;

        session.closeConnection();
        loadState = 0;
        return result;
    }

    private void closeConnection()
    {
        loadState = 0;
        if (session != null)
            session.closeConnection();
    }

    /**
     * Thread entry: downloads the resource and delivers it to the listener.
     */
    public void run()
    {
        byte raw[] = null;
        try {
            // progressMonitor must be set before the thread starts. Any exception from the fetch
            // leaves raw null.
            progressMonitor.loadStarted(requestId, 1);
            raw = download(url);
        } catch (Exception ex) {
            closeConnection();
        }
        // Runs even after an exception, so the progress menu is always closed.
        progressMonitor.loadEnded(0, 1);

        // The listener gets null on failure, but nothing at all after a cancel.
        if (!aborted && listener != null)
            listener.onDownloaded(requestId, raw);
        thread = null;
    }
}

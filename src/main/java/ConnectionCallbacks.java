/**
 * What the map screen asks of the MIDlet that shows it.
 */
public interface ConnectionCallbacks {

    /**
     * Closes the map and shows the launcher again.
     */
    public void closeMap();

    /**
     * Opens a URL the way a page link would (device: URLs included); true when it was handled.
     */
    public boolean openUrl(String url);
}

/**
 * Told when a settings page (NaviConfigPage) closes.
 */
public interface ConfigListener {
    /**
     * Called after the settings page has closed; it carries no result.
     */
    public void onConfigClosed();
}

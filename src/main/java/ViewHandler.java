/** Handler interface for painting behind a view, URLs and closing. */
public interface ViewHandler
{
    /**
     * Paints what lies behind the view; returns true when it did.
     */
    boolean paintBackground(CanvasPainter painter, int width, int height);
    boolean handleUrl(String url);
    void onClose();
}

/** Handler interface for painting behind a view, URLs and closing. */
public interface ViewHandler
{
    /**
     * Paints what lies behind the view; returns true when it did.
     */
    boolean handleClick(CanvasPainter p, int x, int y);
    boolean handleCommand(String title);
    void reset();
}

/** Handler interface for clicks, commands and resets. */
public interface ViewHandler
{
    /**
     * Returns true when the click was handled.
     */
    boolean handleClick(CanvasPainter p, int x, int y);
    boolean handleCommand(String title);
    void reset();
}

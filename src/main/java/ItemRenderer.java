/** Strategy interface for pluggable menu item renderers. */
public interface ItemRenderer
{
    /**
     * All three take the same item index, position and highlight flag.
     */
    int measureWidth(CanvasPainter p, int itemIndex, int x, int y, boolean highlight);

    int measureHeight(CanvasPainter p, int itemIndex, int x, int y, boolean highlight);

    int layout(CanvasPainter p, int itemIndex, int x, int y, boolean highlight);
}

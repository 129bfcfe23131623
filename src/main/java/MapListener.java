/**
 * Events of the shared canvas, passed on to the pane shown: key actions, pointer positions,
 * painting and size changes.
 */
public interface MapListener
{

    public abstract void onSelect2(int i);

    public abstract void onHighlight(int i);

    public abstract void onRemove(int i);

    public abstract void onMove(int i, int j);

    public abstract void onResize(int i, int j);

    public abstract void onScroll(int i, int j);

    public abstract void onItemChosen(CanvasPainter canvaspainter);

    public abstract void onRangeChanged(int i, int j);
}

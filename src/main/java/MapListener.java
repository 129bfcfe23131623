/**
 * Events of the shared canvas, passed on to the pane shown: key actions, pointer positions,
 * painting and size changes.
 */
public interface MapListener
{

    public abstract void onKeyRepeat(int action);

    public abstract void onKeyRelease(int action);

    public abstract void onKeyPress(int action);

    public abstract void onPointerPress(int x, int y);

    public abstract void onPointerRelease(int x, int y);

    public abstract void onPointerDrag(int x, int y);

    public abstract void onPaint(CanvasPainter painter);

    public abstract void onSizeChanged(int width, int height);
}

/**
 * Base class for view components.
 *
 * <p>Subclasses override {@link #paintContent} for painting and
 * {@link #onPointer} for touch handling.</p>
 */
class BaseView {

    /**
     * This public field is separate from isShown, which always returns false here.
     */
    public boolean visible = false;
    protected boolean focused = false;

    /** Creates a new instance. */
    public BaseView(MapScreen owner)
    {
    }

    /** Attaches the host callbacks. */
    public void attach(HostCallbacks page)
    {
    }

    /** Sets the font. */
    public void setFont(AppFont font)
    {
    }

    /** Returns whether the view is active. */
    public boolean isActive()
    {
        // Every query in this class returns a fixed default, so subclasses must override whatever
        // they depend on.
        return false;
    }

    /** Returns whether the view is busy. */
    public boolean isBusy()
    {
        return false;
    }

    /** Enables or disables this component. */
    public void setEnabled(boolean enabled)
    {
    }

    /** Dispatches an event. */
    public void onEvent(int id, int x, int y)
    {
    }

    /** Returns whether this view currently has focus. */
    public boolean hasFocus()
    {
        return false;
    }

    /** Handles key or command code. */
    public void onKey(int keyCode)
    {
    }

    /** Returns whether this view is visible. */
    public boolean isShown()
    {
        return false;
    }

    /** Paints the view content. */
    public boolean paintContent(CanvasPainter p)
    {
        return false;
    }

    /** Handles pointer input. */
    public boolean onPointer(CanvasPainter p, int x, int y)
    {
        return false;
    }

    /** Returns whether a touch drag is in progress. */
    public boolean isDragging()
    {
        return false;
    }

    /** Draws a single item. */
    protected int drawItem(CanvasPainter p, int index, int w, int h, boolean sel)
    {
        // Returns 1 by default, whatever the item.
        return 1;
    }

    /** Handles key press. */
    public boolean onKeyPress(int key)
    {
        return false;
    }

    /** Handles key release. */
    public boolean onKeyRelease(int key)
    {
        return false;
    }

    /** Returns whether this view supports scrolling. */
    protected boolean canScroll()
    {
        // Scrolling is reported as supported unless a subclass says otherwise.
        return true;
    }

    /** Handles drag input. */
    public boolean onDrag(int dx, int dy)
    {
        // Drags are reported as consumed by default.
        return true;
    }

    /** Returns the menu options for this view. */
    protected String[] getOptions()
    {
        // null means the view has no menu options.
        return null;
    }

    /** Returns whether an option item is enabled. */
    protected boolean isOptionEnabled(int index)
    {
        return false;
    }

    /** Returns the model. */
    public Point getModel()
    {
        return null;
    }

    /** Paints overlays on top of content. */
    public void paintOverlay(CanvasPainter p)
    {
    }

    /** Called when the view is shown. */
    public void onShow()
    {
    }

    /** Returns the bounds. */
    public Rect getBounds()
    {
        return null;
    }

    /** Returns the scroll offset. */
    public int getScrollOffset()
    {
        return 0;
    }

    /** Returns the alpha value. */
    public int getAlpha()
    {
        // 255 means fully opaque alpha.
        return 255;
    }

    /** Called when focus state changes. */
    public void onFocusChanged(boolean gained)
    {
    }

    /** Returns whether this item is currently selected. */
    public boolean isSelected()
    {
        return false;
    }

    /** Sets the highlighted flag. */
    public void setHighlighted(boolean flag)
    {
    }

    /** Returns whether this view is fully opaque. */
    public boolean isOpaque()
    {
        return false;
    }

    /** Returns whether this view is modal. */
    public boolean isModal()
    {
        return false;
    }

    /** Returns the selected item. */
    public Point getSelectedItem()
    {
        return null;
    }

    /** Called when this view is about to be removed. */
    public void onDismiss()
    {
    }

    /** Tests whether a point is within this view. */
    public boolean hitTest(int x, int y, int px, int py)
    {
        return false;
    }

    /** Returns whether the view is ready. */
    public boolean isReady()
    {
        return false;
    }

    /** Returns the state code. */
    public int getStateCode()
    {
        return 0;
    }

    /** Called when the view is attached. */
    public void onAttach()
    {
    }

    /** Called when the view is detached. */
    public void onDetach()
    {
    }

    /** Resets the view. */
    public void reset()
    {
    }

    /** Sets the scroll offset directly. */
    public void setOffset(int offset)
    {
    }

    /** Sets the currently highlighted item index. */
    public void setIndex(int index)
    {
    }

    /** Returns whether a redraw is needed. */
    public boolean needsRedraw()
    {
        return false;
    }
}

import javax.microedition.lcdui.Canvas;

/**
 * Selection menu over the enabled items, supporting keyboard navigation
 * and direct number-key activation.
 */
public class MenuList extends ListMenu implements ProgressListener
{
    private boolean painted = false;
    private int itemCount = 0;

    /** Index of the currently selected item. */
    private int cursor = 0;

    /** Filtered list of enabled item indices. */
    private int[] visibleIndices = null;

    private int hiddenCount = 0;

    private SelectListener listener = null;
    private HitMap model = null;

    private boolean pendingDismiss = false;

    /**
     * Creates the menu.
     *
     * @param pane the display pane that owns this view
     */
    public MenuList(AppFont font, DisplayPane pane, HitMap model)
    {
        super(pane, font);
        this.model = model;
        reset();
    }

    public void setListener(SelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Enables or disables an item by its command code.
     * Disabled items are excluded from the visible list.
     */
    public void setItemEnabled(int code, boolean enable)
    {
        for (int i = 0; i < itemCodes.length; i++)
        {
            if (code == itemCodes[i])
            {
                // hiddenCount changes only when the item's state does, and only clearList clears it. It
                // must match the number of disabled items for buildVisibleList to size its array
                // correctly.
                if (enabled[i] != enable)
                    hiddenCount += enable ? -1 : 1;
                enabled[i] = enable;
            }
        }
    }

    public void paintItems(CanvasPainter p)
    {
        paintMenu(p, visibleIndices, itemCount, cursor);
        painted = true;
        if (pendingDismiss)
        {
            // Dismissal requested by confirmStep waits until after a paint has happened.
            dismissWith(15);
            pendingDismiss = false;
        }
    }

    /**
     * Handles a key press.
     */
    public void onKey(int key)
    {
        // Keys are ignored before the first paint and while the frame animates.
        if (!painted || isAnimating())
        {
            return;
        }
        int action = keyToAction(key);
        if (action == -1)
            return;

        switch (action)
        {
        case 0:
        case 1:
            moveCursor(action);
            repaint();
            break;

        case 4:
            if (!animateFrame(1, itemCount))
                dismissWith(15);
            break;

        case 5:
            dismissWith(itemCodes[visibleIndices[cursor]]);
            break;

        case 6:
            selectByKey(key);
            break;

        default:
            break;
        }
    }

    /** Adds a touch region for an item in the list. */
    public void addHitRegion(int index, int left, int top, int width, int height)
    {
        if (model != null)
            model.addRegion(index, left, top, width, height);
    }

    /** Moves the cursor to the item at the given coordinates and optionally activates it. */
    public void selectAt(int x, int y, boolean selected)
    {
        if (!painted || isAnimating())
        {
            return;
        }

        if (model.regionAt(x, y) >= 0)
        {
            // The touch region's index is used directly as the cursor.
            cursor = model.regionAt(x, y);
            repaint();
        }
        if (selected)
            onKey(20);
    }

    public void onProgress(int progress)
    {
        repaint();
    }

    public boolean confirmStep(int x, int y)
    {
        if (y == 1)
        {
            pendingDismiss = true;
            repaint();
        }
        return false;
    }

    /** Clears the visible list and the hidden count. */
    public void clearList()
    {
        hiddenCount = 0;
        visibleIndices = null;
        painted = false;
    }

    private void dismissWith(int code)
    {
        // Closes only in state 0. Otherwise the menu stays open and no code is sent.
        if (getState() != 0)
        {
            return;
        }
        clearList();
        if (listener != null)
            listener.onSelect(code);
        System.gc();
    }

    /** Builds the filtered list of visible (enabled) item indices. */
    public void buildVisibleList()
    {
        // The list is built once per showing, until clearList clears painted.
        if (painted)
        {
            return;
        }
        if (getState() == 0)
        {
            cursor = 0;
            itemCount = enabled.length - hiddenCount;
            visibleIndices = new int[itemCount];
            int i = 0;
            for (int ix = 0; ix < enabled.length; ix++)
            {
                if (!enabled[ix])
                    continue;
                visibleIndices[i] = ix;
                i++;
            }
        }
        animateFrame(0, itemCount);
    }

    private void moveCursor(int direction)
    {
        if (getState() == 0)
        {
            if (direction == 0)
                cursor--;
            else if (direction == 1)
                cursor++;

            // The cursor wraps from the last item to the first and back.
            if (cursor > itemCount - 1)
                cursor = 0;
            else if (cursor < 0)
                cursor = itemCount - 1;
        }
    }

    /**
     * Handles direct number-key selection (keys 0-9).
     * Validates the index and calls the action if valid.
     */
    private void selectByKey(int key)
    {
        int index = 0;
        // Key '0' (48) selects the tenth item and '1' (49) selects the first.
        if (key == Canvas.KEY_NUM0)
            index = 9;
        else
            index = key - Canvas.KEY_NUM1;
        // Numbers beyond the visible items are ignored.
        if (visibleIndices.length - 1 < index)
            return;
        dismissWith(itemCodes[visibleIndices[index]]);
    }

}

/**
 * Renders a vertical selection bar whose cells are grouped by id.
 *
 * <h3>Rendering layers</h3>
 * <ol>
 *   <li>{@link #drawFrame} -- outer panel border and background</li>
 *   <li>{@link #drawSelection} -- selection highlight around active group</li>
 *   <li>{@link #drawCursor} -- cursor bar with navigation arrows</li>
 * </ol>
 */
public class ListRenderer
{
    /** Left edge of the render area. */
    private int left;
    /** Top edge of the render area. */
    private int top;
    /** Width of the render area. */
    private int width;
    /** Height of the render area. */
    private int height;

    /** Group id of each cell; cells with id 5 are not shown. */
    private int[] cells = null;
    /** Index of the selected cell. */
    private int selectedIndex;
    /** Row from which the grey highlight is drawn, or -1. */
    private int highlightIndex;
    /** Right boundary of the render area. */
    private int rightX;
    /** Panel height (75% of the area height, rounded down to whole rows). */
    private int listHeight;
    /** Number of shown cells. */
    private int itemCount;
    /** Scale factor: 1 for standard displays, 2 for high resolution. */
    private int scale = 1;
    /** Reusable rasterizer for arrow shapes. */
    private ScanlineRasterizer shapes = new ScanlineRasterizer();

    private int countItems()
    {
        int i = 0;
        for (int j = 0; j < cells.length; j++)
            if (cells[j] != 5)
                i++;
        return i;
    }

    private int countItemsUpToSelection()
    {
        // Starting at -1 gives the zero-based row of the selection among shown cells. The result
        // stays -1 when the selected cell and every cell before it are hidden.
        int i = -1;
        for (int j = 0; j <= selectedIndex; j++)
            if (cells[j] != 5)
                i++;
        return i;
    }

    private int countOf(int i)
    {
        int j = 0;
        for (int k = 0; k < cells.length; k++)
        {
            if (cells[k] != i)
                continue;
            j++;
        }

        return j;
    }

    private int indexOf(int i)
    {
        int j = 0;
        // Returns cells.length when no cell has id i.
        for (int k = 0; k < cells.length && cells[k] != i; k++)
            j++;

        return j;
    }

    /** Fills the rows from the highlighted one to the end of the list in grey. */
    private void drawHighlight(CanvasPainter p, Rect paramRect)
    {
        int j;
        // Row height. Zero shown items would divide by zero here, but render has already thrown on
        // that case and returned false.
        j = listHeight / itemCount;
        p.setColor(0x8C8C8C);
        // Fills from the highlighted row to the bottom of the frame, one pixel in from each side.
        p.fillRect(paramRect.left + 1, paramRect.top + highlightIndex * j, paramRect.width - 2, j * (itemCount - highlightIndex));
    }

    /** Draws separator lines between different item groups. */
    private void drawSeparators(CanvasPainter p, Rect rect)
    {
        int i = 0;
        // MAX_VALUE is a sentinel meaning "no group seen yet", so no line is drawn before the
        // first group.
        int j = Integer.MAX_VALUE;
        int k = rect.height / itemCount;
        Rect r = new Rect(rect.left + 1, rect.top, rect.width - 2, 1 * scale);
        int l = 0;
        // Stops at the first hidden cell, and no line is drawn after the last group.
        for (; l < cells.length && cells[l] != 5; l++)
        {
            if (cells[l] != j)
            {
                if (j != Integer.MAX_VALUE)
                {
                    // Draw white line first
                    r.top += k * i - 1 * scale;
                    p.setColor(0xffffff);
                    p.fillRect(r.left, r.top, r.width, r.height);
                    // Then dark line
                    r.top += 1 * scale;
                    p.setColor(0x4372);
                    p.fillRect(r.left, r.top, r.width, r.height);
                }
                j = cells[l];
                i = 0;
            }
            i++;
        }
    }

    /** Draws the panel border. */
    private void drawFrame(CanvasPainter p)
    {
        // The frame is 18 * scale wide, 25 * scale in from the right edge, and vertically centred
        // in the area.
        Rect frame = new Rect(rightX - 25 * scale, (height - listHeight) / 2 + top, 18 * scale, listHeight);

        // Fill frame area
        p.drawPattern(frame.left, frame.top, frame.width, frame.height,
                0xffffff, 0x12aff, 0xe0, CanvasPainter.GRADIENT_VERTICAL);

        // Outline
        p.setColorOnly(0x5092c0, 0xe0);
        p.drawRect(frame.left, frame.top, frame.width - 1, frame.height - 1);

        // Bars above and below the frame
        p.setColorOnly(0x5092c0, 0xe0);
        Rect dark_bottom = new Rect(frame.left, frame.top - 2 * scale, frame.width, 2 * scale);
        p.fillRect(dark_bottom.left, dark_bottom.top, dark_bottom.width, dark_bottom.height);
        dark_bottom.setBounds(frame.left, frame.top + frame.height, frame.width, 2 * scale);
        p.fillRect(dark_bottom.left, dark_bottom.top, dark_bottom.width, dark_bottom.height);

        // Black right shadow
        p.setColorOnly(0, 0xe0);
        Rect shadow2 = new Rect(frame.left + frame.width, frame.top - 2 * scale + 3 * scale, 2 * scale, frame.height + 4 * scale);
        p.fillRect(shadow2.left, shadow2.top, shadow2.width, shadow2.height);
        shadow2.setBounds(frame.left + 2 * scale, frame.top + frame.height + 2 * scale, frame.width, 3 * scale);
        p.fillRect(shadow2.left, shadow2.top, shadow2.width, shadow2.height);

        if (highlightIndex != -1)
            drawHighlight(p, frame);
        drawSeparators(p, frame);
    }

    /** Draws a black and yellow border around the selected group of items. */
    private void drawSelection(CanvasPainter p)
    {
        int i = cells[selectedIndex];
        int j = countOf(i);
        int k = listHeight / itemCount;
        int l = indexOf(i);
        // Covers all rows of the selected group, widened by 2 * scale per side and extended by 3 *
        // scale above and below.
        Rect rectangle = new Rect(rightX - 25 * scale - 2 * scale, (height - listHeight) / 2 + top + l * k - 3 * scale, 18 * scale + 4 * scale, k * j + 6 * scale);
        // Black border
        p.setColor(0);
        p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        // Each extra ring shrinks by 1 px per side. This gives scale black rings, then scale
        // yellow, then scale black, moving inward.
        for (int k2 = 0; k2 < scale - 1; k2++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
        // Yellow border
        p.setColor(0xffff00);
        for (int l2 = 0; l2 < scale; l2++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
        // Black border again
        p.setColor(0);
        for (int i3 = 0; i3 < scale; i3++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
    }

    private void drawArrow(CanvasPainter p, int k, int l, int height, int depth, int outLine, int fill, int direction)
    {
        // Seven points with the last repeating the first. The fill uses six and the outline uses
        // all seven to close the shape.
        int polyX[] = new int[7];
        int polyY[] = new int[7];
        polyX[0] = k;
        polyY[0] = l;
        polyX[1] = k;
        // direction -1 points the arrow up and +1 points it down.
        polyY[1] = l + (scale * 2 - 1) * direction;
        polyX[2] = k + height / 2 - scale;
        polyY[2] = l + (depth - 1) * direction;
        polyX[3] = polyX[2] + (scale * 2 - 1);
        polyY[3] = polyY[2];
        polyX[4] = (k + height) - 1;
        polyY[4] = polyY[1];
        polyX[5] = polyX[4];
        polyY[5] = l;
        polyX[6] = polyX[0];
        polyY[6] = polyY[0];
        p.setColor(fill);
        shapes.fillPolygon(p, polyX, polyY, 6);
        p.setColor(outLine);
        shapes.drawPolyline(p, polyX, polyY, 7);

        // Repeat at scaled offsets
        for (int i2 = 0; i2 < scale - 1; i2++)
        {
            polyX[0]++;
            polyY[0] += direction;
            polyX[1] = polyX[0];
            polyY[1] = polyY[1];
            polyX[2] = polyX[2];
            polyY[2] -= direction;
            polyX[3] = polyX[3];
            polyY[3] = polyY[2];
            polyX[4]--;
            polyY[4] = polyY[1];
            polyX[5] = polyX[4];
            polyY[5] = polyY[0];
            polyX[6] = polyX[0];
            polyY[6] = polyY[0];
            p.setColor(fill);
            shapes.fillPolygon(p, polyX, polyY, 6);
            p.setColor(outLine);
            shapes.drawPolyline(p, polyX, polyY, 7);
        }

    }

    private void drawArrows(CanvasPainter p, Rect rect, int i)
    {
        int j = 10 * scale;
        int k = 6 * scale;
        int l = rect.left + (rect.width - j) / 2;
        // No up arrow on the first row and no down arrow on the last.
        if (i != 0)
            drawArrow(p, l, rect.top - 1 - scale, j, k, 0, 0xffffff, -1);
        if (i != itemCount - 1)
            drawArrow(p, l, rect.top + rect.height + 1 * scale, j, k, 0, 0xffffff, 1);
    }

    private void drawCursor(CanvasPainter p)
    {
        int i = countItemsUpToSelection();
        if (i == -1)
            return;
        int j = listHeight / itemCount;
        // Centres the 5 * scale bar vertically in its row.
        int k = j * i + (j - 5 * scale) / 2;
        Rect rectangle = new Rect(rightX - 27 * scale, (height - listHeight) / 2 + top + k, 22 * scale, 5 * scale);
        // Black border
        p.setColor(0);
        p.fillRect(rectangle.left, rectangle.top, rectangle.width, rectangle.height);
        Rect rectangle1 = new Rect(rectangle.left + scale, rectangle.top + scale, rectangle.width - scale * 2, rectangle.height - scale * 2);
        // Green fill
        p.setColor(0x00ff24);
        p.fillRect(rectangle1.left, rectangle1.top, rectangle1.width, rectangle1.height);
        drawArrows(p, rectangle, i);
    }

    private void drawContents(CanvasPainter p)
    {
        drawSelection(p);
        drawCursor(p);
    }

    public boolean render(CanvasPainter p, int startX, int startY, int size, int loadDelay, int[] cells, int selectedIndex, int gap)
    {
        try
        {
            // The rasterizer is reallocated only when the area size changes.
            if (width != size || this.height != loadDelay)
                shapes.allocate(size, loadDelay);
            this.left = startX;
            this.top = startY;
            this.width = size;
            this.height = loadDelay;

            this.cells = cells;
            this.selectedIndex = selectedIndex;
            this.highlightIndex = gap;

            rightX = startX + size;
            // For example, a height of 400 gives 300. With 7 shown items this becomes 294, making
            // rows 42 px tall.
            listHeight = (loadDelay * 75) / 100;
            itemCount = countItems();
            // When no cells are shown this divides by zero and render returns false.
            listHeight -= listHeight % itemCount;
            if (size >= 480)
                scale = 2;
            else
                scale = 1;
            if (CanvasPainter.isAlphaSupported())
            {
                // Grey background
                p.setColorOnly(0x808080, 0x40);
                p.fillRect(startX, startY, size, loadDelay);
            }
            drawFrame(p);
            drawContents(p);
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }
}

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

    /**
     * Counts the cells that are shown, that is, every cell whose group id is not 5; for cells
     * {1,1,2,5} it returns 3. The result becomes itemCount, which divides listHeight into rows.
     */
    private int countItems()
    {
        int count = 0;
        for (int index = 0; index < cells.length; index++)
            if (cells[index] != 5)
                count++;
        return count;
    }

    /**
     * Gives the zero-based row of the selected cell among shown cells by starting at -1 and
     * counting shown cells up to and including selectedIndex. For cells {5,1,2} with selectedIndex
     * 2 it returns 1. It returns -1 when no shown cell lies at or before the selection.
     */
    private int countItemsUpToSelection()
    {
        int row = -1;
        for (int index = 0; index <= selectedIndex; index++)
            if (cells[index] != 5)
                row++;
        return row;
    }

    /**
     * Counts the cells with the given group id, wherever they sit in the array; drawSelection uses
     * it as the number of rows the selection border spans.
     */
    private int countOf(int group)
    {
        int count = 0;
        for (int index = 0; index < cells.length; index++)
        {
            if (cells[index] != group)
                continue;
            count++;
        }

        return count;
    }

    /**
     * Returns the array index of the first cell with the given group, or cells.length when no cell
     * has it. drawSelection uses this index as the top row of the group.
     */
    private int indexOf(int group)
    {
        int index = 0;
        for (int cell = 0; cell < cells.length && cells[cell] != group; cell++)
            index++;

        return index;
    }

    /** Fills the rows from the highlighted one to the end of the list in grey. */
    private void drawHighlight(CanvasPainter p, Rect frame)
    {
        int rowHeight;
        // Uses the same integer row height as the other layers. With listHeight 120 and 4 items,
        // rows are 30 px, and highlightIndex 1 fills from 30 px down over 90 px, inset 1 px on
        // each side.
        rowHeight = listHeight / itemCount;
        p.setColor(0x8C8C8C);
        p.fillRect(frame.left + 1, frame.top + highlightIndex * rowHeight, frame.width - 2, rowHeight * (itemCount - highlightIndex));
    }

    /** Draws separator lines between different item groups. */
    private void drawSeparators(CanvasPainter p, Rect rect)
    {
        int groupRows = 0;
        // Integer.MAX_VALUE serves as "no group yet", so the first cell starts a group without
        // drawing a line above it.
        int group = Integer.MAX_VALUE;
        int rowHeight = rect.height / itemCount;
        Rect line = new Rect(rect.left + 1, rect.top, rect.width - 2, 1 * scale);
        int index = 0;
        // The walk stops at the first hidden cell (id 5), so cells after it add no separators. A
        // line is drawn only when a new group begins, never after the last group.
        for (; index < cells.length && cells[index] != 5; index++)
        {
            if (cells[index] != group)
            {
                // line.top moves down by the rows of the finished group. With 30 px rows, scale 1
                // and a first group of 2 rows, the white line lands at top+59 and the dark one at
                // top+60.
                if (group != Integer.MAX_VALUE)
                {
                    // Draw white line first
                    line.top += rowHeight * groupRows - 1 * scale;
                    p.setColor(0xffffff);
                    p.fillRect(line.left, line.top, line.width, line.height);
                    // Then dark line
                    line.top += 1 * scale;
                    p.setColor(0x4372);
                    p.fillRect(line.left, line.top, line.width, line.height);
                }
                group = cells[index];
                groupRows = 0;
            }
            groupRows++;
        }
    }

    /** Draws the panel border. */
    private void drawFrame(CanvasPainter p)
    {
        // The frame is 18*scale wide with its left edge 25*scale in from the right edge, and it is
        // centred vertically. With height 200, listHeight is 150, so the frame starts 25 px below
        // top.
        Rect frame = new Rect(rightX - 25 * scale, (height - listHeight) / 2 + top, 18 * scale, listHeight);

        // Fill frame area
        p.drawPattern(frame.left, frame.top, frame.width, frame.height,
                0xffffff, 0x12aff, 0xe0, CanvasPainter.GRADIENT_VERTICAL);

        // Outline
        p.setColorOnly(0x5092c0, 0xe0);
        p.drawRect(frame.left, frame.top, frame.width - 1, frame.height - 1);

        // Bars above and below the frame
        p.setColorOnly(0x5092c0, 0xe0);
        Rect bar = new Rect(frame.left, frame.top - 2 * scale, frame.width, 2 * scale);
        p.fillRect(bar.left, bar.top, bar.width, bar.height);
        bar.setBounds(frame.left, frame.top + frame.height, frame.width, 2 * scale);
        p.fillRect(bar.left, bar.top, bar.width, bar.height);

        // Black right shadow
        p.setColorOnly(0, 0xe0);
        // The right shadow strip starts 1*scale below the frame top and runs 4*scale past its
        // height. The bottom strip is shifted 2*scale right, just below the lower bar.
        Rect shadow = new Rect(frame.left + frame.width, frame.top - 2 * scale + 3 * scale, 2 * scale, frame.height + 4 * scale);
        p.fillRect(shadow.left, shadow.top, shadow.width, shadow.height);
        shadow.setBounds(frame.left + 2 * scale, frame.top + frame.height + 2 * scale, frame.width, 3 * scale);
        p.fillRect(shadow.left, shadow.top, shadow.width, shadow.height);

        // Highlight and separators come after the gradient and outline so that they are painted
        // over them.
        if (highlightIndex != -1)
            drawHighlight(p, frame);
        drawSeparators(p, frame);
    }

    /** Draws a black and yellow border around the selected group of items. */
    private void drawSelection(CanvasPainter p)
    {
        int group = cells[selectedIndex];
        int groupRows = countOf(group);
        int rowHeight = listHeight / itemCount;
        int firstRow = indexOf(group);
        // The border reaches 2*scale beyond the frame on each side, making it 22*scale wide, and
        // 3*scale above and below the group's rows.
        Rect rectangle = new Rect(rightX - 25 * scale - 2 * scale, (height - listHeight) / 2 + top + firstRow * rowHeight - 3 * scale, 18 * scale + 4 * scale, rowHeight * groupRows + 6 * scale);
        // Black border
        p.setColor(0);
        p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        // Every ring shrinks the rectangle by 1 px per side. The result is scale black rings, then
        // scale yellow, then scale black; with scale 2 that is 6 px in total.
        for (int ring = 0; ring < scale - 1; ring++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
        // Yellow border
        p.setColor(0xffff00);
        for (int ring = 0; ring < scale; ring++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
        // Black border again
        p.setColor(0);
        for (int ring = 0; ring < scale; ring++)
        {
            rectangle.setBounds(rectangle.left + 1, rectangle.top + 1, rectangle.width - 2, rectangle.height - 2);
            p.drawRect(rectangle.left, rectangle.top, rectangle.width - 1, rectangle.height - 1);
        }
    }

    /**
     * Builds a closed seven-point outline: a base band 2*scale-1 thick with a flat tip 2*scale-1
     * wide at depth-1. direction -1 points it up and 1 points it down. At scale 1, with width 10,
     * depth 6, origin (0,0) and direction 1, the points are
     * (0,0),(0,1),(4,5),(5,5),(9,1),(9,0),(0,0).
     */
    private void drawArrow(CanvasPainter p, int x, int y, int width, int depth, int outlineColor, int fillColor, int direction)
    {
        int polyX[] = new int[7];
        int polyY[] = new int[7];
        polyX[0] = x;
        polyY[0] = y;
        polyX[1] = x;
        polyY[1] = y + (scale * 2 - 1) * direction;
        polyX[2] = x + width / 2 - scale;
        polyY[2] = y + (depth - 1) * direction;
        polyX[3] = polyX[2] + (scale * 2 - 1);
        polyY[3] = polyY[2];
        polyX[4] = (x + width) - 1;
        polyY[4] = polyY[1];
        polyX[5] = polyX[4];
        polyY[5] = y;
        polyX[6] = polyX[0];
        polyY[6] = polyY[0];
        p.setColor(fillColor);
        // The fill uses 6 points because point 6 only repeats point 0 to close the polyline.
        shapes.fillPolygon(p, polyX, polyY, 6);
        p.setColor(outlineColor);
        shapes.drawPolyline(p, polyX, polyY, 7);

        // Repeat at scaled offsets
        for (int ring = 0; ring < scale - 1; ring++)
        {
            // Each extra pass moves both sides in by 1 px, moves the base 1 px toward the tip and
            // pulls the tip back 1 px, drawing a smaller copy inside. Scale 2 therefore thickens
            // the arrow.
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
            p.setColor(fillColor);
            shapes.fillPolygon(p, polyX, polyY, 6);
            p.setColor(outlineColor);
            shapes.drawPolyline(p, polyX, polyY, 7);
        }

    }

    private void drawArrows(CanvasPainter p, Rect rect, int row)
    {
        int arrowWidth = 10 * scale;
        int arrowDepth = 6 * scale;
        int arrowLeft = rect.left + (rect.width - arrowWidth) / 2;
        // The up arrow is skipped on the first row and the down arrow on the last, so arrows
        // appear only where the cursor can move.
        if (row != 0)
            drawArrow(p, arrowLeft, rect.top - 1 - scale, arrowWidth, arrowDepth, 0, 0xffffff, -1);
        if (row != itemCount - 1)
            drawArrow(p, arrowLeft, rect.top + rect.height + 1 * scale, arrowWidth, arrowDepth, 0, 0xffffff, 1);
    }

    private void drawCursor(CanvasPainter p)
    {
        int row = countItemsUpToSelection();
        // -1 means nothing at or before the selection is shown, so no cursor is drawn.
        if (row == -1)
            return;
        int rowHeight = listHeight / itemCount;
        // Centres the 5*scale bar in its row. With 30 px rows, scale 1 and row 2, barTop is 60 +
        // 12 = 72.
        int barTop = rowHeight * row + (rowHeight - 5 * scale) / 2;
        // The bar is 22*scale wide and starts 27*scale from the right edge, so it overhangs the
        // 18*scale frame by 2*scale on each side.
        Rect bar = new Rect(rightX - 27 * scale, (height - listHeight) / 2 + top + barTop, 22 * scale, 5 * scale);
        // Black border
        p.setColor(0);
        p.fillRect(bar.left, bar.top, bar.width, bar.height);
        // The green fill is inset by scale, leaving a black rim that is scale px thick.
        Rect inner = new Rect(bar.left + scale, bar.top + scale, bar.width - scale * 2, bar.height - scale * 2);
        // Green fill
        p.setColor(0x00ff24);
        p.fillRect(inner.left, inner.top, inner.width, inner.height);
        drawArrows(p, bar, row);
    }

    private void drawContents(CanvasPainter p)
    {
        // The cursor is drawn after the selection so it lies on top of the yellow border.
        drawSelection(p);
        drawCursor(p);
    }

    public boolean render(CanvasPainter p, int startX, int startY, int areaWidth, int areaHeight, int[] cells, int selectedIndex, int highlightIndex)
    {
        try
        {
            // The size check runs before the fields are overwritten, so the rasterizer is
            // reallocated only when the area size changes.
            if (width != areaWidth || this.height != areaHeight)
                shapes.allocate(areaWidth, areaHeight);
            this.left = startX;
            this.top = startY;
            this.width = areaWidth;
            this.height = areaHeight;

            this.cells = cells;
            this.selectedIndex = selectedIndex;
            this.highlightIndex = highlightIndex;

            rightX = startX + areaWidth;
            // Takes 75% of the height and rounds it down to a multiple of itemCount so that every
            // row has the same height. For example, 200 gives 150, and with 4 items that becomes
            // 148 with 37 px rows.
            listHeight = (areaHeight * 75) / 100;
            // When every cell is hidden, itemCount is 0 and the modulo throws ArithmeticException,
            // so render returns false.
            itemCount = countItems();
            listHeight -= listHeight % itemCount;
            if (areaWidth >= 480)
                scale = 2;
            else
                scale = 1;
            if (CanvasPainter.isAlphaSupported())
            {
                // Grey background
                p.setColorOnly(0x808080, 0x40);
                p.fillRect(startX, startY, areaWidth, areaHeight);
            }
            drawFrame(p);
            drawContents(p);
            return true;
        }
        catch (Exception exception)
        {
            // Any exception during layout or drawing is reported as false instead of being thrown
            // to the caller.
            return false;
        }
    }
}

/**
 * Shows a scrollable, numbered list of options whose entries are word-wrapped into display lines,
 * and reports choices to a DisplayOptions listener. setItems numbers and wraps the raw items,
 * keeping for each line the index of the item it came from, then sizes the menu area and the count
 * of visible lines. Key and pointer events move the selected item, keep its lines in view through
 * scroll and groupRange, and call the listener; onPaint draws the visible lines and registers each
 * as a HitMap region.
 */
public class ListScreen extends DisplayPane implements MapListener {
  private String items[] = null;
  private int itemGroups[] = null;
  private String listTitle = null;
  private String hintTitle[] = null;
  private int hintGroups[] = null;

  private String wrappedItems[] = null;
  private int wrappedItemGroups[] = null;
  private String rawItems[] = null;
  /**
   * selected indexes the raw items, while topIndex and maxItems count wrapped lines: the first
   * visible line and how many fit.
   */
  private int selected = 0;
  private int numItems = 0;
  private int topIndex = 0;
  private AppFont titleFont = null;
  private AppFont font = null;
  private DisplayOptions listener = null;
  private int titleHeight = 0;
  private int arrowWidth = 0;
  private int baseLine = 0;
  private int hintHeight = 0;
  private int hintWidth = 0;
  private int hintBaseLine = 0;
  private int paneWidth = 0;
  private int paneHeight = 0;
  private int maxItems = 0;
  private int menuLeft = 0;
  private int menuTop = 0;
  private int menuWidth = 0;
  private int menuHeight = 0;

  // Properties
  public int highlightColor = 0xFF;
  public int highlightTextColor = -1;
  public int textColor = 0;
  public int backgroundColor = 0xFFFFFF;
  public int lineColor = 0;
  public int hintBorderColor = 0xAA8800;
  public int hintBackgroundColor = 0xFFFFCC;
  public int hintTextColor = 0x880000;
  public int titleTextColor = 0xFFFFFF;
  public int titleColor = 0x8800;
  public int titleEdgeColor = 0x8000;
  public int titleShadowColor = 0x4400;
  public boolean showScrollBar = true;
  public int hintRows = 4;

  // For touchscreen support
  private HitMap map = new HitMap();
  private boolean pointerDown = false;

  public ListScreen(DisplayOptions listener, AppFont titleFont) {
    super(500,200);
    this.listener = listener;
    paneWidth = getViewWidth();
    paneHeight = getViewHeight();
    setOwner(this);
    applyFont(titleFont);
  }

  /**
   * The title font draws the list rows, so it sets row height, arrow width and baseline. Existing
   * wrapping and layout keep the old metrics until setItems runs again.
   */
  private void applyFont(AppFont titleFont) {
    this.titleFont = titleFont;
    font = AppFont.forSize(8);
    titleHeight = titleFont.getHeight();
    arrowWidth = titleFont.getStringWidth("*");
    baseLine = titleFont.getBaseline();
    hintHeight = font.getHeight();
    hintWidth = font.getStringWidth("*");
    hintBaseLine = font.getBaseline();
  }

  public void setFont(AppFont titleFont) {
    applyFont(titleFont);
  }

  public void setItems(String items[], int selected) {
    // For touchscreen
    pointerDown = false;
    topIndex = 0;
    this.numItems = items.length;
    rawItems = items;
    // Numbers are prefixed before wrapping, so the wrap width includes them; rawItems keeps the
    // unnumbered text for rebuilding on resize.
    String numberedItems[] = new String[items.length];
    for (int i = 0; i < items.length; i++)
      numberedItems[i] = 
          AppCommon.toSpacedString(i + 1) + items[i];
    // With the scroll bar, one arrow width is reserved on each side of the wrap width.
    int arrowUse = 0;
    if (showScrollBar)
      arrowUse = arrowWidth * 2;
    wrapText(numberedItems,paneWidth-arrowUse,titleFont);
    this.items = wrappedItems;
    this.itemGroups = wrappedItemGroups;
    menuWidth = paneWidth;
    menuHeight = paneHeight;
    menuLeft = 0;
    menuTop = 0;
    if (listTitle != null) {
      menuTop += titleHeight + 4;
      menuHeight -= titleHeight + 4;
    }
    if (hintTitle != null)
      menuHeight -= hintHeight * hintRows + 6;
    if (showScrollBar) {
      menuLeft = arrowWidth;
      menuTop = titleHeight / 2;
      menuWidth -= arrowWidth * 2;
      menuHeight -= titleHeight;
    }
    else if (this.items.length * titleHeight > menuHeight) {
      menuTop += titleHeight / 2;
      menuHeight -= titleHeight;
    }
    // Example: a 180-pixel menu with 20-pixel rows gives 9 visible lines; scroll(19) then moves
    // topIndex only if the selected item's last line lies past them.
    maxItems = menuHeight / titleHeight;
    this.selected = selected;
    scroll(19);
  }

  private void wrapText(String items[], int width, AppFont font) {
    int totalItems = 0;
    for (int i = 0; i < items.length; i++) {
      int lineStart = 0;
      String tempText;
      int len = items[i].length();
      char[] tempString = new char[len];
      items[i].getChars(0, len, tempString, 0);
      while (len > 0) {
        // Word not fully processed
        int lastBreak = font.fitCharCount(items[i], lineStart, len, width);
        len -= lastBreak - lineStart;
        lineStart = lastBreak;
        totalItems++;
      }
    }
    wrappedItems = new String[totalItems];
    wrappedItemGroups = new int[totalItems];
    int index = 0;
    for (int i = 0; i < items.length; i++) {
      int lineStart = 0;
      String tempText;
      int len = items[i].length();
      char[] tempString = new char[len];
      items[i].getChars(0, len, tempString, 0);
      while (len > 0) {
        // Word not fully processed
        int lastBreak = font.fitCharCount(items[i], lineStart, len, width);
        wrappedItems[index] = items[i].substring(lineStart, lastBreak);
        wrappedItemGroups[index] = i;
        len -= lastBreak - lineStart;
        lineStart = lastBreak;
        index++;
      }
    }
  }

  /**
   * Only up and down actions auto-repeat, so holding select or a softkey fires once.
   */
  public void onKeyRepeat(int action) {
    if (action == 17 || action == 19 ||
    action == 4096 || action == 4608)
      onKeyPress(action);
  }

  public void onKeyRelease(int action) {
  }

  /**
   * Actions 20 and 18 choose, 16 and 21 go to the left-key handler, 22 and 24 cancel, 17 and 4096
   * move up, 19 and 4608 move down, and 49 to 57 pick an item directly.
   */
  public void onKeyPress(int action) {

    switch (action) {
      case 20:
      case 18:
        listener.onOptionChosen(selected);
        break;

      case 16:
      case 21:
        listener.onOptionLeftKey(selected);
        break;

      case 22:
      case 24:
        // The clear key is ignored when getSoftLabel(1) is the EMPTY constant. The check compares
        // references, not text.
        if (action == 24 && 
        getSoftLabel(1) == KeyAction.EMPTY)
          break;
        listener.onOptionCancel(selected);
        break;

      case 17:
      case 4096:
        // Moving up from the first item wraps to the last, and scroll(19) is used so that item's
        // final line comes into view.
        selected--;
        if (selected < 0) {
          selected = numItems - 1;
          scroll(19);
        }
        else 
          scroll(action);
        requestRepaint();
        break;

      case 19:
      case 4608:
        selected++;
        // Moving down past the last item wraps to the first and shows the list from its start.
        if (selected == numItems) {
          selected = 0;
          topIndex = 0;
        }
        else 
          scroll(action);
        requestRepaint();
        break;

      default:
        // 49 to 57 are the key codes of keys 1 to 9, so key 1 picks item 0 and key 9 item 8; a
        // number beyond the item count is ignored.
        if (action >= 49 && action <= 57) {
          int numpressed = action - 49;
          if (numpressed < numItems) {
            selected = numpressed;
            requestRepaint();
            listener.onOptionChosen(selected);
          }
        }
    }
  }

  private void scroll(int action) {
    // Save it for quick reference
    int[] groups = groupRange(selected);
    if (action == 17 || action == 4096) { 
      if (topIndex > groups[0])
        topIndex = groups[0];
    }
    else if (action == 19 || action == 4608) { 
      if (topIndex + maxItems - 1 < groups[1])
        topIndex = groups[1] + 1 - maxItems;
    }
  }

  public void onPaint(CanvasPainter painter) {
    // Regions are rebuilt on every paint so pointer hits only match lines drawn this time.
    map.clear();
    painter.beginPaint();
    painter.setColor(backgroundColor);
    painter.fillRect(0, 0, paneWidth, paneHeight);
    painter.setFont(titleFont);
    if (items == null) {
      painter.endPaint(true);
      return;
    }

    if (listTitle != null) {
      // Draw title
      painter.setColor(titleColor);
      painter.fillRect(0, 0, paneWidth, titleHeight + 4);
      painter.setColor(titleEdgeColor);
      painter.drawLine(0, 0, paneWidth, 0);
      painter.drawLine(0, 0, 0, titleHeight + 3);
      painter.setColor(titleShadowColor);
      painter.drawLine(paneWidth - 1, 0, paneWidth - 1, titleHeight + 3);
      painter.drawLine(0, titleHeight + 3, paneWidth, titleHeight + 3);
      int textWidth = titleFont.getStringWidth(listTitle);
      int left = 0;
      if (textWidth < paneWidth)
        left= (paneWidth - textWidth) / 2;
      painter.setColor(titleTextColor);
      painter.drawText(listTitle,left,titleHeight + 2 - baseLine);
    }

    // The up arrow appears only when lines are hidden above topIndex, the down arrow only when
    // lines remain past the window.
    if (topIndex > 0) {
      // Draw the top arrow
      painter.setColor(textColor);
      painter.drawText(KeyAction.UP_ARROW,paneWidth / 2- arrowWidth,menuTop + titleHeight / 2 - baseLine);
      painter.setColor(backgroundColor);
      painter.fillRect(paneWidth / 2- arrowWidth, menuTop, arrowWidth * 2, titleHeight / 2);
    }

    if (topIndex + maxItems < items.length) {
      // Draw the bottom arrow
      painter.setColor(textColor);
      painter.drawText(KeyAction.DOWN_ARROW,paneWidth / 2- arrowWidth,menuTop +
          titleHeight * (maxItems + 1) - titleHeight / 2 - baseLine);
      painter.setColor(backgroundColor);
      painter.fillRect(paneWidth / 2- arrowWidth,menuTop + titleHeight * maxItems - titleHeight / 2,
      arrowWidth * 2,titleHeight / 2);
    }

    // Draw border for scroll bar
    if (showScrollBar) {
      painter.setColor(textColor);
      painter.drawRect(0, menuTop - titleHeight / 2, paneWidth - 1, menuHeight +
      titleHeight - 1);
      painter.drawRect(1, menuTop - titleHeight / 2 + 1, paneWidth - 3, menuHeight +
      titleHeight - 3);
    }

    // Draw the options and highlight selected option
    painter.setColor(textColor);
    // Each visible line is registered under its wrapped-line index, and every line of the selected
    // item is highlighted, so a wrapped item shows as one block.
    for (int i = topIndex; i < items.length && i < topIndex + maxItems; 
    i++) {
      // For touchscreen, map regions
      map.addRegion(i,menuLeft,menuTop + (i - topIndex) * titleHeight,menuWidth,
      titleHeight);
      if (itemGroups[i] == selected) {
        painter.setColor(highlightColor);
        painter.fillRect(menuLeft, menuTop + (i - topIndex) * titleHeight,
          menuWidth,titleHeight);
        painter.setColor(highlightTextColor);
      }
      else 
        painter.setColor(textColor);
      painter.drawText(items[i],menuLeft,menuTop + (i - topIndex + 1) * titleHeight - baseLine);
    }

    if (hintTitle != null) {
      // Draw the hint
      int hintAreaHeight = hintHeight * hintRows;

      // Draw the hint background
      painter.setColor(hintBackgroundColor);
      painter.fillRect(0, paneHeight - hintAreaHeight - 4, paneWidth - 1, hintAreaHeight + 3);

      // Draw the hint border
      painter.setColor(hintBorderColor);
      painter.drawRect(0, paneHeight - hintAreaHeight - 4, paneWidth - 1, hintAreaHeight + 3);
      painter.drawRect(1, paneHeight - hintAreaHeight - 3, paneWidth - 3, hintAreaHeight + 1);

      painter.setFont(font);
      painter.setColor(hintTextColor);
      int range = 0;
      // Set the starting point
      int start = 0;
      // Finds the selected item's first hint line; drawing then stops at hintRows lines, the end
      // of the hints, or another item's line. If none matches, start stays 0 and the group test
      // draws nothing.
      for (int i = 0; i < hintGroups.length; i++) {
        if (hintGroups[i] == selected) {
          start = i;
          break;
        }
      }
      int lineCount = 1;
      // Draw the consecutive hint lines of the selected item
      for (int i = start; i < (start + hintRows) && i < hintGroups.length &&
      selected == hintGroups[i]; i++) {
        painter.drawText(hintTitle[i],
          3,paneHeight - hintAreaHeight - 2 + lineCount++ * hintHeight - hintBaseLine + 1);
      }
    }

    painter.endPaint(true);
  }

  /**
   * Relies on wrapText emitting each item's lines contiguously. An item reaching the end of the
   * list ends at the last line; an item with no lines keeps start -1, with the end at the last
   * line.
   */
  private int[] groupRange(int group) {
    int[] range = new int[2];
    range[0] = -1;
    range[1] = -1;

    int i;
    for (i = 0; i < items.length; i++) {
      if (itemGroups[i] == group) {
        if (range[0] == -1)
          range[0] = i;
      }
      else if (range[0] != -1 && range[1] == -1)
        range[1] = i - 1;
    }
    if (range[1] == -1)
      range[1] = i - 1;
    return range;
  }

  /**
   * Regions are keyed by wrapped line, so the line is mapped back to its item; pointerDown is set
   * even when no line is hit.
   */
  public void onPointerPress(int x, int y) {
    pointerDown = true;
    int item = map.regionAt(x, y);
    if (item >= 0) {
      // Regions are mapped per wrapped line, select the item it belongs to
      selected = itemGroups[item];
      requestRepaint();
    }
  }

  /**
   * A release after a press chooses the current selection, as the select key would.
   */
  public void onPointerRelease(int x, int y) {
    if (pointerDown)
      onKeyPress(20);
  }

  public void onPointerDrag(int x, int y) {
    onPointerPress(x, y);
  }

  /**
   * Rebuilding through setItems rewraps for the new size and keeps the selection; topIndex
   * restarts at 0 before scroll(19) brings it into view.
   */
  public void onSizeChanged(int w, int h) {
    paneWidth = w;
    paneHeight = h;
    if (rawItems != null)
      setItems(rawItems,selected);
    requestRepaint();
  }
}

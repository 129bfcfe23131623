/*
 * Displays pages held as ItemList byte records. A background thread fetches bytes through an
 * HttpSession or from local storage, layout.convert turns them into page, and painting walks
 * page.data from the first visible line to draw text, links, images, form fields and nested boxes.
 * Key and pointer events move page.focusIndex, scroll by whole lines or font-height steps, and
 * activate the focused element: it may follow a link, open an editor, toggle a choice or build a
 * form query for navigate. Shown pages are kept in two fixed-size ring buffers for back and
 * forward. The fields busy, viewMode, loadThread and keyBusy are shared by the load thread, key
 * handlers and painting, and they decide which actions may run.
 */
import java.io.InputStream;

public class BrowserView extends DisplayPane implements MapListener,
        DisplayOptions, Callback, Runnable, Countable
{
    /**
     * Converts fetched bytes into an ItemList. Its width is the view width less the scrollbar and
     * a 10 pixel margin, and setBounds resizes it.
     */
    private HtmlConverter layout = null;
    protected ItemList page = null;
    /**
     * Ring buffer of pages for going back. historyIndex is the slot that the next push writes, so
     * goBack restores the slot just before it.
     */
    private ItemList[] history = null;
    private int historyIndex = 0;
    /**
     * Ring buffer of pages left by goBack. It works like history, with forwardIndex as its write
     * slot, and clearForwardHistory empties it whenever new content is set.
     */
    private ItemList[] forwardHistory = null;
    private int forwardIndex = 0;
    protected PageData currentEntry = null;
    /**
     * Raw response kept by setPageBytes for archive downloads. Each fetch clears it before reading
     * the new response.
     */
    protected byte[] pageBytes = null;
    /**
     * URL of the current or pending load, with any '#' fragment removed. run reads it, and
     * fetchUrlCore replaces it with the loader's final URL when that differs.
     */
    protected String currentUrl = null;
    /**
     * Fragment such as "#top" split off by splitFragment. setContentOpts applies it once after the
     * new page is set, or run clears it if the load fails.
     */
    private String pendingFragment = null;
    /**
     * Mode handed to the loader for the pending request: 0 for links, or the form's method byte
     * for submissions.
     */
    private int loadMode = 0;
    /**
     * Non-null while a load thread is running. navigate and openUrl ignore new requests until run
     * or endRequest clears it.
     */
    private Thread loadThread = null;
    /**
     * Set by endRequest so that a thread still fetching throws its bytes away instead of showing
     * them.
     */
    private boolean loadCancelled = false;
    protected boolean repaintNeeded = false;
    protected boolean loadFailed = false;
    /**
     * Chooses what onPaint draws. 0 draws the page. 1 draws the page with a progress overlay
     * during a fetch. 2 draws the overlay with icon 2, as set through setLoadState. 3 starts a
     * deferred storage update on the next paint.
     */
    protected int viewMode = 0;
    private Bitmap iconSheet = null;
    private HttpSession loader = null;
    private String homeUrl = null;
    /**
     * Whether the pending load asks the loader to send location. It comes from bit 0x4 of the
     * link's or submit button's flag byte.
     */
    private boolean sendLocation = false;
    private ListScreen menu = null;
    private AppFont font = null;
    private int fontHeight = 0;
    private AppFont textFont = null;
    private int textHeight = 0;
    private int cellWidth = 0;
    private int baseline = 0;
    protected HostCallbacks host = null;
    /**
     * Index into page.textValues or page.itemValues of the field being edited. setFieldValue and
     * onOptionChosen write the user's answer back through it.
     */
    private int currentItem = 0;
    /**
     * For the open select menu, maps each menu row to the option record's offset. onOptionChosen
     * stores that offset as the field's value.
     */
    private int[] itemIndices = null;
    /**
     * Set to 1 while fetchUrlCore runs. Key handlers skip scrolling and navigation then, and
     * onTick(1) repaints so that the overlay animates.
     */
    protected int busy = 0;
    /**
     * Fill colour behind the logo drawn when no page is present.
     */
    private int backgroundColor = 100 * 256;
    /**
     * When not -1, replaces the button colour of every page set through setContentOpts.
     */
    private int buttonColor = -1;
    private Callback callback = null;
    /**
     * Re-entry guard. onKeyPress drops keys while it is set, and setContentOpts holds it while it
     * swaps pages.
     */
    public boolean keyBusy = false;
    /**
     * Timer that calls onTick every 500 ms with its tick id. Each fetch and each setLoadState
     * replaces it.
     */
    private RepeatTask pageTimer = new RepeatTask(this, 1, 500L, true);
    /**
     * Animation frame number handed to the overlay drawing. It restarts at 0 on each fetch.
     */
    private int frameCounter = 0;
    /**
     * Becomes true once pushToBack lands on a slot that still holds a page. After that, goBack on
     * an empty slot stays on this view instead of leaving for the launcher.
     */
    private boolean historyWrapped = false;
    protected boolean exitAllowed = false;
    /**
     * Soft key code, 21 or 22, that exits the application when exitAllowed is set. updateSoftKeys
     * assigns it.
     */
    private int exitKey = -1;
    /**
     * Soft key labels. A null label makes onKeyPress ignore that soft key.
     */
    private String leftLabel = null;
    private String rightLabel = null;
    /**
     * When positive, these replace the page's default cell size, which drawIcon uses to cut icons
     * from the sheet.
     */
    private int overrideWidth = 0;
    private int overrideHeight = 0;
    /**
     * Width in pixels of the scrollbar strip on the right. The constructor doubles it to 10 on
     * views at least 480 pixels wide.
     */
    private int scrollbarWidth = 5;
    /**
     * When set, repaint requests go to this pane, and onPaint leaves beginPaint and endPaint to
     * it.
     */
    private DisplayPane parent = null;
    private int viewX = 0;
    private int viewY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private String logoName = "logo";
    /**
     * Press point on the scrollbar thumb. Integer.MAX_VALUE means no drag is in progress, so
     * onPointerDrag does nothing.
     */
    private int pointerX = Integer.MAX_VALUE;
    private int pointerY = Integer.MAX_VALUE;
    /**
     * Thumb top recorded at the press. Drags move the thumb from this value, not from its current
     * position.
     */
    private int dragThumbTop = 0;
    /**
     * In popup mode, code 16 does nothing and code 24 closes the view instead of going back.
     */
    private boolean popupMode = false;
    /**
     * Suppresses beginPaint and endPaint for a single paint. onPaint clears it afterwards.
     */
    private boolean skipRender = false;
    private boolean showBackground = true;
    /**
     * When both flags are set, setContentOpts stops after local images and skips the fragment
     * jump, the repaint and remote images. Many actions clear animateNextLoad before they act.
     */
    protected boolean animated = false;
    protected boolean animateNextLoad = false;
    /**
     * Delays given to startRepeat as a key keeps repeating. The entry used is repeatCount /
     * repeatInterval.
     */
    private int[] repeatDelays = null;
    private int repeatInterval = 5;
    private int repeatCount = 0;
    private boolean repeatEnabled = false;
    /**
     * Storage serial whose update was deferred during a fetch. When it is non-null after a load,
     * run switches viewMode to 3.
     */
    private String storageSno = null;
    /**
     * View mode restored when the mode 3 paint starts the storage update.
     */
    private int savedViewMode = 1;
    protected boolean returnable = false;
    /**
     * 1 makes the focused text field open an inline editor from inside drawBlock. 0 draws a focus
     * frame instead.
     */
    protected int editMode = 0;
    /**
     * Set when drawBlock opens the inline editor, so that a later paint does not open it a second
     * time.
     */
    private boolean editActive = false;

    public BrowserView(HostCallbacks host, Callback callback)
    {
        // Delegates to the single-host constructor, so the callback is set after all layout
        // objects exist.
        this(host);
        this.callback = callback;
    }

    public BrowserView(HostCallbacks host, Callback callback, int reserved)
    {
        this(host, callback);
    }

    public BrowserView(HostCallbacks host)
    {
        // Uses the default font, an 8-slot history and a 500 x 100 initial size.
        this(host, AppFont.getDefault());
    }

    public BrowserView(HostCallbacks host, AppFont font)
    {
        this(host, font, 8);
    }

    public BrowserView(HostCallbacks host, AppFont font, int stackSize)
    {
        this(host, font, stackSize, 500, 100);
    }

    public BrowserView(HostCallbacks host, AppFont font, int stackSize,
                       int width, int height)
    {
        // Later sizes are read back from DisplayPane through getViewWidth and getViewHeight.
        super(width, height);

        try {
            // If the icon sheet cannot be loaded, iconSheet stays null and drawIcon draws nothing.
            iconSheet = Bitmap.decode(HtmlTagUtil.loadResource(getClass(), "definedicon." + Bitmap.imageExtension));
        }
        catch (Exception e) {
        }

        this.font = font;
        fontHeight = font.getHeight();
        setFontMetrics(font);
        setOwner(this);
        loader = new HttpSession();
        this.host = host;
        menu = new ListScreen(this, font);
        menu.setSoftLabels(null, LabelTexts.MENU_TITLE);
        // Read after super has set the size, because the scrollbar width and the layout width
        // depend on it.
        viewWidth = getViewWidth();
        viewHeight = getViewHeight();

        // Example: on a view 480 pixels wide the scrollbar becomes 10 pixels, so the layout width
        // is 480 - 20 = 460.
        if (viewWidth >= 480) {
            scrollbarWidth *= 2;
        }

        layout = new HtmlConverter(viewWidth - (scrollbarWidth + 10), viewHeight, font);

        // A size of 0 or less leaves both history buffers null, and setContentOpts then skips the
        // history pushes.
        if (stackSize > 0) {
            history = new ItemList[stackSize];
            forwardHistory = new ItemList[stackSize];
        }
    }

    public void setScreen(DisplayPane screen)
    {
        this.parent = screen;
    }

    public void setListener(Callback callback)
    {
        this.callback = callback;
    }

    public Callback getListener()
    {
        return callback;
    }

    public void setFont(AppFont font)
    {
        // Updates the metrics used by drawBlock, the converter and the menu together. fontHeight
        // is also the unit for scroll steps.
        this.font = font;
        setFontMetrics(font);
        layout.setFont(font);
        menu.setFont(font);
        fontHeight = font.getHeight();
    }

    public AppFont getFont()
    {
        return font;
    }

    /**
     * Does nothing when no loader exists.
     */
    public void setGatewayUrl(String url)
    {
        if (loader != null) {
            loader.setBaseUrl(url);
        }
    }

    public void setHomeUrl(String url)
    {
        homeUrl = url;
    }

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public void setButtonColor(int color)
    {
        buttonColor = color;
    }

    public void setPopupMode(boolean popupMode)
    {
        this.popupMode = popupMode;
    }

    public void setSkipRender(boolean skip)
    {
        skipRender = skip;
    }

    // Icons are laid out ten per row in the icon sheet.
    protected void drawIcon(CanvasPainter painter, int slot, int x, int y,
                            boolean invert)
    {
        // slot is 1-based and counts ten icons per row. Example: slot 13 with 16 x 16 cells lies
        // in column 2 of row 1, so it is cut from sx = 32, sy = 16. The image is drawn with its
        // bottom on y.
        int sx = (slot - 1) % 10 * page.defaultWidth;
        int sy = (slot - 1) / 10 * page.defaultHeight;

        if (iconSheet != null) {
            // The focused look uses an inverted copy of the sheet, made again on every call.
            if (invert) {
                painter.drawImageClipped(AppCommon.invertImage(iconSheet),
                                   x, y - page.defaultHeight,
                                   sx, sy, page.defaultWidth, page.defaultHeight);
            }
            else {
                painter.drawImageClipped(iconSheet,
                                   x, y - page.defaultHeight,
                                   sx, sy, page.defaultWidth, page.defaultHeight);
            }
        }
    }

    /**
     * True only when scaling is supported, both target sizes are positive, and the target is an
     * exact whole multiple of an image it differs from. Example: a 16 x 16 image into 32 x 48
     * scales; into 24 x 16 it does not and is drawn clipped instead.
     */
    private boolean canScale(CanvasPainter painter, int width, int height,
                             int imageWidth, int imageHeight)
    {
        if (!CanvasPainter.isScalingSupported()) {
            return false;
        }

        if (width > 0 && height > 0 && (width != imageWidth || height != imageHeight)) {
            if (width % imageWidth == 0 && height % imageHeight == 0) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Draws picture slot with its bottom edge on y. A target size scales the picture or clips it,
     * and a negative size means natural size. If the picture is not loaded but pictureStates holds
     * an icon number, that icon is drawn instead. Returns true only when a picture was drawn.
     */
    private boolean drawImageSlot(CanvasPainter painter, int slot, int x, int y,
                                  int width, int height, boolean invert)
    {
        Bitmap image = null;

        if (page.pictures != null && slot >= 0 && slot < page.pictures.length) {
            if (page.pictures[slot] != null) {
                if (invert) {
                    image = AppCommon.invertImage(page.pictures[slot]);
                }
                else {
                    image = page.pictures[slot];
                }

                if (canScale(painter, width, height, image.getWidth(),
                             image.getHeight())) {
                    painter.drawScaled(image, x, y - height, width,
                                       height, 0, 0, image.getWidth(), image.getHeight());
                }
                else if (width > 0 && height > 0) {
                    painter.drawImageClipped(image, x, y - height, 0, 0, width,
                                       height);
                }
                else {
                    painter.drawImage(image, x, y - image.getHeight());
                }

                // Only the temporary inverted copy is disposed; the page's own bitmap is left
                // alone.
                if (image != page.pictures[slot]) {
                    image.dispose();
                }

                image = null;
                return true;
            }
            else if (page.pictureStates[slot] != -1) {
                drawIcon(painter, page.pictureStates[slot], x, y, invert);
            }
        }

        return false;
    }

    /**
     * Matches the key's low byte against ItemList.keyCodes; the entry at the same index in
     * accessKeyTargets is the target record's offset. A device:cancelkey link takes the key and
     * does nothing else. Returns false when no page is shown or nothing matches, so onKeyPress
     * handles the key itself.
     */
    private boolean handleAccessKey(int key)
    {
        if (page == null) {
            return false;
        }

        for (int i = 0; i < ItemList.keyCodes.length; i++) {
            if (ItemList.keyCodes[i] == (byte)key &&
                    page.accessKeyTargets[i] != -1) {
                if (isCancelKey(page.accessKeyTargets[i])) {
                    return true;
                }

                // Focus moves to the target unless it is a link record of 13 bytes or less. Such a
                // link has no text to highlight and is only activated.
                if (page.data[page.accessKeyTargets[i]] != 2 ||
                        page.data[page.accessKeyTargets[i] + 1] > 13) {
                    page.focusItem(page.accessKeyTargets[i]);
                    refresh();
                }

                activateElement(page.accessKeyTargets[i]);
                return true;
            }
        }

        return false;
    }

    /**
     * Acts on the record at linkOffset according to its type byte. An offset of -1 means nothing
     * is focused, and only the animation flag is cleared.
     */
    private void activateElement(int linkOffset)
    {
        if (linkOffset == -1) {
            animateNextLoad = false;
            return;
        }

        int offset = linkOffset;
        byte type = page.data[offset];

        if (type == 2) {
            followLink(offset);
        }
        else if (type == 7) {
            // Byte +4 of an input record gives its kind, and byte +14 indexes the field's entry in
            // textValues or itemValues.
            byte inputType = page.data[offset + 4];

            // Kinds 0 and 1 are text fields, and drawBlock shows kind 1 as asterisks. The editor
            // gets the current text, the maximum length from byte +10 and the input mode from byte
            // +11. The answer returns through setFieldValue, which writes to currentItem.
            if (inputType == 0 || inputType == 1) {
                if (animated) {
                    animateNextLoad = false;
                }

                String currentText = null;

                currentItem = page.data[offset + 14] & 0xff;

                if (currentItem != -1) {
                    currentText = page.textValues[currentItem];
                }

                int maxLength = (page.data[offset + 10] & 0xff);
                int inputMode = (page.data[offset + 11] & 0xff);
                host.openTextEditor(currentText, maxLength, inputMode);
            }
            else if (inputType == 2) {
                if (animated) {
                    animateNextLoad = false;
                }

                int n = page.data[offset + 14] & 0xff;

                if (n != -1) {
                    if (page.itemValues[n] == 0) {
                        page.itemValues[n] = 1;
                    }
                    else {
                        page.itemValues[n] = 0;
                    }
                }

                refresh();
            }
            else if (inputType == 3) {
                if (animated) {
                    animateNextLoad = false;
                }

                int n = page.data[offset + 14] & 0xff;

                if (n != -1) {
                    page.itemValues[n] = offset;
                }

                refresh();
            }
            else if (inputType == 5) {
                submitForm(offset);
            }
            else if (inputType == 6) {
                if (animated) {
                    animateNextLoad = false;
                }

                int i = 0;

                while (i < page.data.length) {
                    byte t = page.data[i];
                    int currentSize = (page.data[i + 1] & 0xff);

                    if (t == 7 && page.data[i + 4] == 3) {
                        page.data[i + 14] = -1;
                    }

                    i = i + currentSize;
                }

                page.parseItems();
                refresh();
            }
        }
        else if (type == 8) {
            if (animated) {
                animateNextLoad = false;
            }

            int count = page.countOptions(offset);
            String[] options = new String[count];
            itemIndices = new int[count];
            boolean[] selections = new boolean[count];

            int t = 0;
            int currentSize = 0;

            currentItem = page.data[offset + 14] & 0xff;

            // selectType 0 is a single choice: itemValues holds the chosen option's offset, so
            // that row starts selected. Otherwise byte +6 of each option indexes its own
            // itemValues entry, where 1 means chosen. Only selectType 0 opens the menu.
            byte selectType = page.data[offset + 7];
            int selectSlot = page.itemValues[currentItem];
            int start = ((page.data[offset + 8] & 0xff) << 8) | (page.data[offset +
                                                                  9] & 0xff);
            int end = ((page.data[offset + 10] & 0xff) << 8) | (page.data[offset +
                                                                11] & 0xff);

            int n = 0;
            int selected = -1;

            for (int i = start; i < end; i += currentSize) {
                t = page.data[i];
                currentSize = (page.data[i + 1] & 0xff);

                if (t != 9) {
                    continue;
                }

                int optionSize = (page.data[i + 1] & 0xff);

                if (optionSize > 7) {
                    options[n] = page.decodeString(i + 7, optionSize - 7);
                }

                if (selectType == 0) {
                    if (i == selectSlot) {
                        selected = n;
                    }

                    itemIndices[n] = i;
                }
                else {
                    int index = page.data[i + 6] & 0xff;
                    itemIndices[n] = index;

                    if (page.itemValues[index] == 1) {
                        selections[n] = true;
                    }
                    else {
                        selections[n] = false;
                    }
                }

                n++;
            }

            if (selectType == 0) {
                if (animated) {
                    animateNextLoad = false;
                }

                menu.setItems(options, selected);
                host.setScreen(menu);
            }
        }
        else if (type == 10) {
            if (animated) {
                animateNextLoad = false;
            }

            String currentText = null;
            currentItem = page.data[offset + 13] & 0xff;

            if (currentItem != -1) {
                currentText = page.textValues[currentItem];
            }

            int maxLength = (page.data[offset + 10] & 0xff);
            int inputMode = (page.data[offset + 11] & 0xff);
            host.openTextEditor(currentText, maxLength, inputMode);
        }
    }

    /**
     * True only for a link record whose target, decoded from bytes +9..+10, reads device:cancelkey
     * in any letter case. Any exception while decoding also gives false.
     */
    private boolean isCancelKey(int offset)
    {
        try {
            if (offset == -1 || page.data[offset] != 2) {
                return false;
            }

            int index = ((page.data[offset + 9] & 0xff) << 8) | (page.data[offset +
                                                                 10] & 0xff);
            String url = page.decodeLabel(index);

            if (url.toLowerCase().compareTo("device:cancelkey") != 0) {
                return false;
            }

            return true;
        }
        catch (Exception e) {
        }

        return false;
    }

    /**
     * direction 0 moves up, 1 down, Integer.MIN_VALUE to the top and Integer.MAX_VALUE to the
     * bottom. Up and down first move focus to another focusable element in that direction and
     * scroll only if focus cannot move. A line shorter than 1.5 font heights scrolls as a whole; a
     * taller line is stepped through one font height at a time using scrollOffset.
     */
    private void scrollPage(int direction)
    {
        if (direction == 0) {
            if (page.focusIndex >= 0) {
                int offset = page.findFocusable(false);

                if (offset >= 0 && page.focusIndex != offset) {
                    page.focusIndex = offset;
                    refresh();
                    return;
                }
            }

            if (page.firstLine >= 0) {
                boolean scrolled = true;

                // With a 12 pixel font the threshold is 18, so a 16 pixel line is passed in one
                // step.
                if (page.lineSpan(page.firstLine) < 3 * fontHeight / 2) {
                    if (page.firstLine > 0) {
                        page.firstLine--;
                        int height = page.lineSpan(page.firstLine);

                        if (height < 3 * fontHeight / 2) {
                            page.scrollOffset = 0;
                        }
                        else {
                            // Stepping up into a tall line shows its last font height first.
                            // Example: a 50 pixel line with a 12 pixel font gives offset 38.
                            page.scrollOffset = height - fontHeight;
                        }
                    }
                    else {
                        scrolled = false;
                    }
                }
                else if (page.scrollOffset - fontHeight < 0) {
                    if (page.firstLine > 0) {
                        page.firstLine--;
                        int height = page.lineSpan(page.firstLine);

                        if (height < 3 * fontHeight / 2) {
                            page.scrollOffset = 0;
                        }
                        else {
                            page.scrollOffset = height - fontHeight;
                        }
                    }
                    else if (page.scrollOffset > 0) {
                        page.scrollOffset = 0;
                    }
                    else {
                        scrolled = false;
                    }
                }
                else {
                    page.scrollOffset -= fontHeight;
                }

                if (scrolled) {
                    page.recalcVisibleEnd();

                    // With no focus, the search starts from Integer.MAX_VALUE, above every record
                    // offset.
                    if (page.focusIndex < 0) {
                        page.focusIndex = Integer.MAX_VALUE;
                    }

                    // The old focus n is kept only if it still lies between the start of the first
                    // visible line and the start of the last.
                    int n = page.focusIndex;
                    page.focusIndex = page.findFocusable(false);

                    // Keep the previous focus if it is still on screen.
                    if (page.focusIndex < 0 && n >= 0 && n >= page.lineStarts[page.firstLine] &&
                            n <= page.lineStarts[page.lastLine]) {
                        page.focusIndex = n;
                    }

                    refresh();
                }
            }
        }
        else if (direction == 1) {
            if (page.focusIndex >= 0) {
                int offset = page.findFocusable(true);

                if (offset >= 0 && page.focusIndex != offset) {
                    page.focusIndex = offset;
                    refresh();
                    return;
                }
            }

            // getMaxFirstLine is the last line allowed to be first on screen.
            int lastLine = page.getMaxFirstLine();

            if (page.firstLine <= lastLine) {
                int v = page.lineSpan(page.firstLine);

                if (v < 3 * fontHeight / 2) {
                    if (page.firstLine >= lastLine) {
                        return;
                    }

                    page.firstLine++;
                    page.scrollOffset = 0;
                }
                else {
                    // top is the pixel top of the first visible line. Stepping stops once the
                    // content still below the view's top fits in the view.
                    int top = page.getLineBottom(page.firstLine - 1);

                    if (page.getLineBottom(page.lineStarts.length - 2) - top - page.scrollOffset <=
                            page.viewHeight) {
                        return;
                    }

                    page.scrollOffset += fontHeight;

                    // Moves to the next line once within half a font height of the tall line's
                    // end. Example: a 40 pixel line with a 12 pixel font steps 12, 24, 36, and 36
                    // >= 34 moves on.
                    if (page.scrollOffset >= v - fontHeight / 2 && page.firstLine < lastLine) {
                        page.firstLine++;
                        page.scrollOffset = 0;
                    }
                }

                page.recalcVisibleEnd();

                if (page.focusIndex < 0) {
                    page.focusIndex = Integer.MIN_VALUE;
                }

                int n = page.focusIndex;
                page.focusIndex = page.findFocusable(true);

                if (page.focusIndex < 0 && n >= 0 && n >= page.lineStarts[page.firstLine] &&
                        n <= page.lineStarts[page.lastLine]) {
                    page.focusIndex = n;
                }

                refresh();
            }
        }
        else if (direction == Integer.MIN_VALUE) {
            // Jump to the top and focus the first focusable element.
            page.firstLine = 0;
            page.scrollOffset = 0;
            page.recalcVisibleEnd();
            page.focusIndex = -1;
            page.focusIndex = page.findFocusable(true);
            refresh();
        }
        else if (direction == Integer.MAX_VALUE) {
            // Jump to the bottom. If the last candidate line is shorter than the view, one more
            // line back is taken, and scrollOffset is set so the content end is half a font height
            // inside the view.
            page.firstLine = page.getMaxFirstLine();

            if (page.firstLine > 0) {
                if (page.lineSpan(page.firstLine) < page.viewHeight) {
                    page.firstLine--;
                }

                int v = page.getLineBottom(page.firstLine - 1);
                int n = page.getLineBottom(page.lineStarts.length - 2);

                if (n - v > page.viewHeight) {
                    // Example: content bottom 1000, line top 900, view 80 and a 12 pixel font give
                    // 1000 - 900 - 80 + 6 = 26.
                    page.scrollOffset = n - v - page.viewHeight + (fontHeight / 2);
                }
                else {
                    page.scrollOffset = 0;
                }

                page.recalcVisibleEnd();
                page.focusIndex = -1;
                page.focusIndex = page.findFocusable(true);
                refresh();
            }
        }
    }

    private void drawProgress(CanvasPainter painter, int iconType)
    {
        drawProgressFrame(painter, iconType, false);
    }

    private void drawProgressFrame(CanvasPainter painter, int iconType, boolean debug)
    {
        // The overlay is clipped to the whole view, not the page area, and each call advances the
        // frame so that successive paints animate.
        painter.setClip(0, 0, getViewWidth(), getViewHeight());
        AppCommon.drawOverlay(painter, this, frameCounter, iconType, debug);

        frameCounter++;

        if (frameCounter >= Integer.MAX_VALUE) {
            frameCounter = 0;
        }
    }

    public void onPaint(CanvasPainter painter)
    {
        // An embedded view, or one asked to skip, leaves beginPaint and endPaint to its caller.
        if (skipRender == false && parent == null) {
            painter.beginPaint();
        }

        if (viewMode == 1 | viewMode == 2) {
            // During a load the page under the overlay is redrawn only when startLoad asked for
            // it. The flag is cleared after every paint.
            if (repaintNeeded == true) {
                renderFull(painter);
            }

            if (viewMode == 1) {
                // Views with a callback draw the debug variant of the overlay with icon 1.
                if (callback != null) {
                    drawProgressFrame(painter, 1, true);
                }
                else {
                    drawProgress(painter, 0);
                }
            }
            else if (viewMode == 2) {
                drawProgress(painter, 2);
            }
        }
        else if (viewMode == 3) {
            // Left at once, so that only the first paint starts the storage update.
            viewMode = savedViewMode;
            (new Thread() {
                public void run()
                {
                    // Host calls that may block run on this thread, and the screen comes back to
                    // this view when the update ends.
                    host.setMode(3);
                    host.updateStorage(storageSno);
                    host.flush();
                    host.setScreen(BrowserView.this);
                    storageSno = null;
                }
            }).start();
        }
        else {
            renderFull(painter);
        }

        if (skipRender == false && parent == null) {
            painter.endPaint(true);
        }

        // Both flags last for one paint only.
        repaintNeeded = false;
        skipRender = false;
    }

    /**
     * Only the four scroll codes auto-repeat. At every repeatInterval-th repeat, the next entry of
     * repeatDelays goes to startRepeat, and the last entry stays in use. Example: interval 5 with
     * three delays switches at repeats 0, 5 and 10.
     */
    public void onKeyRepeat(int keyCode)
    {
        if (keyCode == 17 || keyCode == 19
                || keyCode == 4096 || keyCode == 4608) {
            if (repeatDelays != null && repeatEnabled == true) {
                int step;

                if (repeatCount % repeatInterval == 0) {
                    step = repeatCount / repeatInterval;

                    if (repeatDelays.length > step) {
                        startRepeat(repeatDelays[step]);
                    }
                }
                else if (repeatCount == 0) {
                    startRepeat(repeatDelays[0]);
                }

                repeatCount++;
            }

            onKeyPress(keyCode);
        }
    }

    public void onKeyRelease(int keyCode)
    {
        // Puts the first delay back so that the next held key starts slowly again.
        if (repeatCount > 0) {
            startRepeat(repeatDelays[0]);
            repeatCount = 0;
        }
    }

    /**
     * Access keys are tried first, then fixed codes. Exceptions are caught, so keyBusy is always
     * cleared.
     */
    public void onKeyPress(int keyCode)
    {
        if (keyBusy == true) {
            return;
        }

        keyBusy = true;

        try {
            if (handleAccessKey(keyCode) == true) {
                animateNextLoad = false;
            }
            else {
                switch (keyCode) {
                    // Code 16 goes back except in popup mode or while a fetch runs.
                    case 16:
                        if (popupMode || busy != 0) {
                            break;
                        }

                        goBack();
                        break;
                    case 17:
                    case 4096:
                        if (busy == 0) {
                            scrollPage(0);
                        }

                        break;
                    case 18:
                        if (busy == 0) {
                            goForward();
                        }

                        break;
                    case 19:
                    case 4608:
                        if (busy == 0) {
                            scrollPage(1);
                        }

                        break;
                    case 20:
                        if (busy == 0) {
                            activateElement(page.focusIndex);
                        }

                        break;
                    // Left soft key. It does nothing without a label. It exits when it is the exit
                    // key, and otherwise opens the top launcher or closes through the callback.
                    case 21:
                        if (leftLabel == null) {
                            break;
                        }

                        if (exitAllowed == true && exitKey == keyCode) {
                            host.exit();
                        }

                        if (busy == 0) {
                            goLauncher(true);
                        }

                        break;
                    // Right soft key. It cancels a running fetch, or else closes through the
                    // callback.
                    case 22:
                        if (rightLabel == null) {
                            break;
                        }

                        if (exitAllowed == true && exitKey == keyCode) {
                            host.exit();
                        }

                        if (busy != 0) {
                            endRequest(true);
                        }
                        else if (callback != null) {
                            callback.onClose();
                        }

                        break;
                    // Code 24 closes in popup mode. Otherwise it goes back when idle and cancels
                    // the fetch when busy.
                    case 24:
                        if (popupMode) {
                            if (busy != 0) {
                                endRequest(true);
                            }
                            else if (callback != null) {
                                callback.onClose();
                            }

                            break;
                        }

                        if (busy == 0) {
                            goBack();
                        }
                        else {
                            endRequest(true);
                        }

                        break;
                    case 29:
                        if (busy == 0) {
                            scrollPage(Integer.MIN_VALUE);
                        }

                        break;
                    case 30:
                        if (busy == 0) {
                            scrollPage(Integer.MAX_VALUE);
                        }

                        break;
                    // Code 32 acts only on a focused checkbox, an input record of kind 2.
                    case 32:
                        if (busy == 0 && page.focusIndex != -1 &&
                                page.data[page.focusIndex] == 7 &&
                                page.data[page.focusIndex + 4] == 2) {
                            activateElement(page.focusIndex);
                        }

                        break;
                    default:
                        animateNextLoad = false;
                        break;
                }
            }
        }
        catch (Exception e) {
        }

        keyBusy = false;
    }

    public void setFieldValue(String text)
    {
        // A null answer keeps the old text, and the page is repainted either way.
        if (text != null) {
            page.setTextValue(currentItem, text);
        }

        refresh();
    }

    public void onOptionChosen(int choiceIndex)
    {
        // A negative or out-of-range row leaves the value unchanged. Otherwise the row's option
        // offset becomes the select's value.
        if (choiceIndex >= 0 && itemIndices.length > choiceIndex) {
            page.setItemValue(currentItem, itemIndices[choiceIndex]);
        }

        host.setScreen(this);
        refresh();
    }

    public void onOptionLeftKey(int choiceIndex)
    {
    }

    public void onOptionCancel(int choiceIndex)
    {
        host.setScreen(this);
    }

    /**
     * Cuts text at the first newline and drops a preceding carriage return, so "ab\r\ncd" becomes
     * "ab". Text without a newline, or null, is returned as given.
     */
    private String firstLine(String text)
    {
        if (text != null) {
            byte[] sourceBytes = text.getBytes();

            for (int i = 0; i < sourceBytes.length; i++) {
                if (sourceBytes[i] == '\n') {
                    if (i > 0 && sourceBytes[i - 1] == '\r') {
                        i--;
                    }

                    return Utils.fromBytes(sourceBytes, 0, i);
                }
            }
        }

        return text;
    }

    private void followLink(int offset)
    {
        if (offset == -1) {
            return;
        }

        // The link target is a label index at bytes +9..+10, resolved against the page's base URL.
        int index = ((page.data[offset + 9] & 0xff) << 8) |
                    (page.data[offset + 10] & 0xff);
        String link = page.decodeLabel(index);

        if (link == null) {
            return;
        }

        String href = resolveUrl(page.baseUrl, link);

        boolean sendLocation = false;

        // Bit 0x4 of flag byte +8 asks the loader to send location.
        if ((page.data[offset + 8] & 0x4) == 0x4) {
            sendLocation = true;
        }

        // These schemes do not load a page, so no load animation is expected.
        if (href.startsWith("device:") ||
                href.startsWith("mailto:") ||
                href.startsWith("tel:") ||
                href.startsWith("mmsto:")) {
            animateNextLoad = false;
        }

        // device:popup_conn? URLs go straight to the callback; everything else goes through
        // navigate with mode 0.
        if (href.startsWith("device:popup_conn?") && callback != null) {
            callback.handleUrl(href);
        }
        else {
            navigate(href, 0, sendLocation);
        }
    }

    private void submitForm(int buttonOffset)
    {
        // The button's form record offset is at bytes +15..+16. The form holds its method at +4
        // and its action label at +2..+3.
        int formOffset = ((page.data[buttonOffset + 15] & 0xff) << 8) |
                     (page.data[buttonOffset + 16] & 0xff);

        if (formOffset != -1) {
            StringBuffer paramBuffer = new StringBuffer();

            byte method = page.data[formOffset + 4];
            int actionIndex = ((page.data[formOffset + 2] & 0xff) << 8) |
                            (page.data[formOffset + 3] & 0xff);

            String action = page.decodeLabel(actionIndex);

            if (action != null) {
                String url = resolveUrl(page.baseUrl, action);
                int currentSize;

                // Walks every record on the page and keeps only fields whose own form offset
                // equals formOffset, appending "&name=value" for each. Example: a text field q
                // holding x and a pressed button go labelled OK give action?q=x&go=OK.
                for (int i = 0; i < page.data.length; i += currentSize) {
                    byte type = page.data[i];
                    currentSize = (page.data[i + 1] & 0xff);

                    String name = null;
                    String value = null;

                    FIELD:
                    {
                        if (type == 7) {
                            // An input with no static value label sends an empty value.
                            value = "";
                            byte inputType = page.data[i + 4];
                            int index = ((page.data[i + 15] & 0xff) << 8) |
                                        (page.data[i + 16] & 0xff);

                            if (index == formOffset) {
                                int nameIndex = ((page.data[i + 5] & 0xff) << 8) |
                                                (page.data[i + 6] & 0xff);

                                // 65535 marks a missing label index.
                                if (nameIndex != 65535) {
                                    name = page.decodeLabel(nameIndex);
                                }

                                int valueIndex = ((page.data[i + 7] & 0xff) << 8) |
                                                 (page.data[i + 8] & 0xff);

                                if (valueIndex != 65535) {
                                    value = page.decodeLabel(valueIndex);
                                }

                                if (name != null && name.length() > 0) {
                                    // Text fields send their current text in place of the static
                                    // value.
                                    if (inputType == 0 || inputType == 1) {
                                        int slot = page.data[i + 14] & 0xff;

                                        if (slot != -1) {
                                            value = page.textValues[slot];
                                        }
                                    }
                                    else if (inputType == 5) {
                                        // Only the submit button that was pressed sends its name.
                                        if (i != buttonOffset) {
                                            name = null;
                                        }
                                    }
                                    else if (inputType == 2) {
                                        int checked = 0;
                                        int slot = page.data[i + 14] & 0xff;

                                        if (slot != -1) {
                                            checked = page.itemValues[slot];
                                        }

                                        // A checkbox is sent only when ticked.
                                        if (checked == 0) {
                                            name = null;
                                        }
                                    }
                                    else if (inputType == 3) {
                                        int checked = 0;
                                        int slot = page.data[i + 14] & 0xff;

                                        // A radio button is sent only if its group's value is its
                                        // own offset.
                                        if (slot != -1 && page.itemValues[slot] == i) {
                                            checked = 1;
                                        }

                                        if (checked == 0) {
                                            name = null;
                                        }
                                    }
                                    else if (inputType != 4) {
                                        name = null;
                                    }
                                }
                            }
                        }
                        else if (type == 10) {
                            // A text area's form offset sits one byte earlier than an input's, at
                            // +14..+15, and its name at +4..+5.
                            int index = ((page.data[i + 14] & 0xff) << 8) |
                                        (page.data[i + 15] & 0xff);

                            if (index == formOffset) {
                                value = "";
                                int nameIndex = ((page.data[i + 4] & 0xff) << 8) |
                                                (page.data[i + 5] & 0xff);

                                if (nameIndex != 65535) {
                                    name = page.decodeLabel(nameIndex);
                                }

                                if (name != null && name.length() > 0) {
                                    int slot = page.data[i + 13] & 0xff;

                                    if (slot != -1) {
                                        value = page.textValues[slot];
                                    }
                                }
                            }
                        }
                        else if (type == 8 &&
                                 (((page.data[i + 15] & 0xff) << 8) |
                                  (page.data[i + 16] & 0xff)) == formOffset) {
                            byte selectType = page.data[i + 7];
                            int nameIndex = ((page.data[i + 4] & 0xff) << 8) |
                                            (page.data[i + 5] & 0xff);

                            if (nameIndex != 65535) {
                                name = page.decodeLabel(nameIndex);
                            }

                            if (name != null) {
                                // A multi-choice select appends one pair per chosen option. The
                                // walk stops at state -1 and breaks out of FIELD with name
                                // cleared, so nothing more is added for it.
                                if (selectType != 0) {
                                    // Multiple selection: every chosen option becomes its own parameter.
                                    for (int counter = 0; true; counter++) {
                                        int state = page.getOptionState(i, counter);

                                        if (state == -1) {
                                            name = null;
                                            value = null;
                                            break FIELD;
                                        }

                                        if (state == 1) {
                                            String choice = page.getOptionValue(i, counter);

                                            if (choice != null) {
                                                paramBuffer.append("&");
                                                paramBuffer.append(name);
                                                paramBuffer.append("=");
                                                paramBuffer.append(AppCommon.urlEncode(choice));
                                            }
                                        }
                                    }
                                }

                                // A single-choice select sends the value of its selected option.
                                value = page.getSelectedOptionValue(i);
                            }
                        }
                    }

                    if (name != null && name.length() > 0) {
                        paramBuffer.append("&");
                        paramBuffer.append(name);
                        paramBuffer.append("=");
                        paramBuffer.append(AppCommon.urlEncode(value));
                    }
                }

                // The leading '&' of the first pair is dropped before '?' joins the query to the
                // URL.
                if (paramBuffer.length() > 0) {
                    String query = paramBuffer.toString();
                    url = url + "?" + query.substring(1);
                }

                boolean sendLocation = false;

                // Bit 0x4 of the button's byte +13 asks the loader to send location.
                if ((page.data[buttonOffset + 13] & 0x4) == 0x4) {
                    sendLocation = true;
                }

                // The form's method byte becomes the loader's request mode.
                navigate(url, method, sendLocation);
            }
        }
    }

    private void renderFull(CanvasPainter painter)
    {
        // Coordinates of Integer.MAX_VALUE turn hit testing off.
        renderContent(painter, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    // Draws the page and returns the offset of the element under the
    // given point, or -1.
    private int renderContent(CanvasPainter painter, int mouseX, int mouseY)
    {
        // With no page, a file URL draws nothing. A failed load closes through the callback or
        // opens the launcher, and otherwise the logo is drawn. Any exception while drawing ends
        // the call with -1.
        try {
            if (page == null) {
                if (currentUrl != null &&
                        currentUrl.startsWith("file://")) {
                    return -1;
                }

                if (loadFailed == true) {
                    if (callback != null) {
                        callback.onClose();
                        return -1;
                    }

                    if (host.openUrl("device:launcher") == true) {
                        return -1;
                    }
                }

                drawLogo(painter);
                return -1;
            }

            // The root block covers the whole view, takes its colours from the page, and draws the
            // records from the start of the first visible line to the start of the last.
            LayoutState state = new LayoutState();
            state.backgroundColor = page.backgroundColor;
            state.gradientColor = page.gradientColor;
            state.gradientType = page.gradientType;
            state.focusTextColor = page.highlightColor;
            state.textColor = page.textColor;
            state.focusColor = page.focusColor;
            state.buttonColor = page.buttonColor;
            state.bounds.left = viewX;
            state.bounds.top = viewY;
            state.bounds.width = viewWidth;
            state.bounds.height = viewHeight;
            state.clip.left = viewX;
            state.clip.top = viewY;
            state.clip.width = viewWidth;
            state.clip.height = viewHeight;
            // scrollTop is the pixel height of all lines above the first visible one.
            state.scrollTop = page.getLineBottom(page.firstLine - 1);
            state.scrollOffset = page.scrollOffset;
            state.startOffset = page.lineStarts[page.firstLine];
            state.endOffset = page.lineStarts[page.lastLine];
            state.paddingX = 5;
            state.hitX = mouseX;
            state.hitY = mouseY;
            state.hitOffset = -1;
            state.wholeBoxHit = 0;

            int scrollLeft = state.bounds.left + state.bounds.width - scrollbarWidth;
            int scrollTop = state.bounds.top;
            int scrollWidth = scrollbarWidth;
            int scrollHeight = state.bounds.height;
            // total is the pixel bottom of the last line, the height of the whole content.
            int total = page.getLineBottom(page.lineStarts.length - 2);

            if (total > state.bounds.height) {
                // Long arithmetic keeps large pages from overflowing. Example: view 200, content
                // 800, scrolled 400 gives a thumb top of 100 and a thumb height of 50.
                int thumbTop = (int)(((long)((state.scrollTop + state.scrollOffset) *
                                             state.bounds.height)) / total);
                int thumbHeight = (int)(((long)(state.bounds.height * state.bounds.height)) / total);

                if (thumbTop + thumbHeight > state.bounds.height) {
                    thumbHeight = state.bounds.height - thumbTop;
                }

                //Draw the frame.
                painter.setColor(6118749);
                painter.fillRect(scrollLeft, scrollTop, scrollWidth,
                                 scrollHeight);

                //Draw the track.
                painter.setColor(15461355);
                painter.fillRect(scrollLeft + 1, scrollTop + 1, scrollWidth - 2,
                                 scrollHeight - 2);

                //Draw the thumb.
                painter.setColor(1207825);
                painter.fillRect(scrollLeft, scrollTop + thumbTop, scrollWidth,
                                 thumbHeight);

                if (thumbHeight > 2) {
                    //Draw the inside of the thumb.
                    painter.setColor(10076309);
                    painter.fillRect(scrollLeft + 1, scrollTop + thumbTop + 1,
                                     scrollWidth - 2, thumbHeight - 2);
                }

                // Content narrows by the scrollbar width only when the bar is shown.
                state.bounds.width -= scrollbarWidth;
                state.clip.width -= scrollbarWidth;
            }
            else {
                // Without a bar, the strip is painted in the page background so that no earlier
                // drawing is left there.
                painter.setColor(state.backgroundColor);
                painter.fillRect(scrollLeft, scrollTop, scrollWidth,
                                 scrollHeight);
            }

            state.backgroundImage = page.backgroundImage;

            // backgroundMode 0 scrolls the background with the content; any other mode keeps it
            // fixed.
            if (page.backgroundMode == 0) {
                state.backgroundY = state.scrollTop + state.scrollOffset;
            }
            else {
                state.backgroundY = 0;
            }

            state.backgroundX = 0;

            painter.setFont(font);
            drawBlock(painter, state);
            // Type 15 records change the font during drawBlock, so it is set back here.
            painter.setFont(font);
            return state.hitOffset;
        }
        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Bit 1 of align centres and bit 2 right-aligns the line measured from offset. Example: clip
     * left 5, width 300, line width 100 give 105 centred and 205 right-aligned.
     */
    private int alignX(byte align, int offset, Rect clippingRect)
    {
        if ((align & 1) == 1) {
            int width = page.measureWidth(offset);
            return clippingRect.left + (clippingRect.width - width) / 2;
        }
        else if ((align & 2) == 2) {
            int width = page.measureWidth(offset);
            return clippingRect.left + (clippingRect.width - width);
        }

        return clippingRect.left;
    }

    /**
     * Intersects the rectangle with clippingRect before setting the clip. Example: x 0, width 50
     * against left 10, width 30 gives left 10, width 40 after the left edge and 30 after the right
     * edge.
     */
    private void setClipped(CanvasPainter painter, int x, int y, int w, int h,
                            Rect clippingRect)
    {
        int left = x;
        int top = y;
        int width = w;
        int height = h;

        if (x < clippingRect.left) {
            left = clippingRect.left;
            width = width - (left - x);
        }

        if (y < clippingRect.top) {
            top = clippingRect.top;
            height = height - (top - y);
        }

        if (left + width > clippingRect.left + clippingRect.width) {
            width = width - ((left + width) -
                             (clippingRect.left + clippingRect.width));
        }

        if (top + height > clippingRect.top + clippingRect.height) {
            height = height - ((top + height) -
                               (clippingRect.top + clippingRect.height));
        }

        painter.setClip(left, top, width, height);
    }

    /**
     * cellWidth, the width of "**", is the unit for field sizes: a field whose size byte is 20 is
     * 20 x cellWidth / 2 pixels wide.
     */
    private void setFontMetrics(AppFont font)
    {
        textFont = font;
        textHeight = font.getHeight();
        cellWidth = font.getStringWidth("**");
        baseline = font.getBaseline();
    }

    /**
     * Tiles the image over clientRect, shifted up by backgroundY and left by backgroundX. Tiles
     * wholly above or left are skipped, and partial tiles are cut. Example: 40 pixel tiles with
     * backgroundY 50 skip row 0 and draw row 1 from source y 10 with height 30 at the top.
     */
    private void drawBackgroundTiles(CanvasPainter painter, Rect clientRect,
                                     LayoutState state)
    {
        if (state.backgroundImage == null) {
            return;
        }

        int tileWidth = state.backgroundImage.getWidth();
        int tileHeight = state.backgroundImage.getHeight();

        int row = 0;

        while (true) {
            int sourceY = 0;
            int sourceHeight = tileHeight;
            int destY = row * tileHeight - state.backgroundY;

            if (destY + tileHeight >= 0) {
                if (destY < 0) {
                    sourceY = -destY;
                    sourceHeight = tileHeight + destY;
                    destY = 0;
                }

                if (destY > clientRect.height) {
                    return;
                }

                if (sourceHeight > clientRect.height - destY) {
                    sourceHeight = clientRect.height - destY;
                }

                int col = 0;

                while (true) {
                    int sourceX = 0;
                    int sourceWidth = tileWidth;
                    int destX = col * tileWidth - state.backgroundX;

                    if (destX + tileWidth >= 0) {
                        if (destX < 0) {
                            sourceX = -destX;
                            sourceWidth = tileWidth + destX;
                            destX = 0;
                        }

                        if (destX > clientRect.width) {
                            break;
                        }

                        if (sourceWidth > clientRect.width - destX) {
                            sourceWidth = clientRect.width - destX;
                        }

                        painter.drawImageClipped(state.backgroundImage,
                                           clientRect.left + destX,
                                           clientRect.top + destY, sourceX, sourceY,
                                           sourceWidth, sourceHeight);
                    }

                    col++;
                }
            }

            row++;
        }
    }

    /**
     * direction 1 draws vertical lines with colour varying left to right, direction 0 horizontal
     * lines varying top to bottom, and any other direction a solid fill. Each channel is
     * interpolated linearly. Example: red 0 to 255 over 256 columns gives column i red i.
     */
    private void fillGradient(CanvasPainter painter, Rect rect, int startColor,
                              int endColor, int direction)
    {
        int startR = (startColor >> 16) & 0xff;
        int startG = (startColor >> 8) & 0xff;
        int startB = startColor & 0xff;
        int endR = (endColor >> 16) & 0xff;
        int endG = (endColor >> 8) & 0xff;
        int endB = endColor & 0xff;

        if (direction == 1) {
            int denominator = rect.width - 1;

            for (int i = 0; i < rect.width; i++) {
                int r = (i * endR + (denominator - i) * startR) / denominator;
                int g = (i * endG + (denominator - i) * startG) / denominator;
                int b = (i * endB + (denominator - i) * startB) / denominator;

                painter.setColor((r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff));
                painter.drawLine(rect.left + i, rect.top, rect.left + i,
                                 rect.top + viewHeight);
            }
        }
        else if (direction == 0) {
            int denominator = rect.height - 1;

            for (int i = 0; i < rect.height; i++) {
                int r = (i * endR + (denominator - i) * startR) / denominator;
                int g = (i * endG + (denominator - i) * startG) / denominator;
                int b = (i * endB + (denominator - i) * startB) / denominator;

                painter.setColor((r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff));
                painter.drawLine(rect.left, rect.top + i, rect.left + rect.width,
                                 rect.top + i);
            }
        }
        else {
            painter.setColor(startColor);
            painter.fillRect(rect.left, rect.top, rect.width, rect.height);
        }
    }

    /**
     * Draws one block: a margin fill, a bevelled border lit on the top and left, a gradient and
     * tiles inside the border, then the records from startOffset to endOffset. Type 13 boxes call
     * it again for each cell. Hits are recorded in state.hitOffset.
     */
    private void drawBlock(CanvasPainter painter, LayoutState state)
    {
        Rect clippingRect = new Rect(state.bounds);
        Rect clipRect = new Rect(state.clip);
        painter.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
        int currentY = 0;

        if (state.margin > 0) {
            painter.setColor(state.fillColor);
            painter.fillRect(state.bounds.left, state.bounds.top, state.bounds.width, state.bounds.height);
        }

        if (state.border > 0) {
            int left = state.bounds.left + state.margin;
            int top = state.bounds.top + state.margin;
            int right = (state.bounds.left + state.bounds.width) - state.margin - 1;
            int bottom = (state.bounds.top + state.bounds.height) - state.margin - 1;
            painter.setColor(state.highlightColor);
            painter.drawLine(left, top, left, bottom);
            painter.drawLine(left, top, right, top);
            painter.setColor(state.shadowColor);
            painter.drawLine(right, top, right, bottom);
            painter.drawLine(left, bottom, right, bottom);
        }

        int inset = state.border + state.margin;

        // A block too small for its border and margin draws nothing inside.
        if (clipRect.width < 2 * inset || clipRect.height < 2 * inset) {
            return;
        }

        clippingRect.left += inset;
        clippingRect.width -= 2 * inset;
        clippingRect.top += inset;
        clippingRect.height -= 2 * inset;
        clipRect.left += inset;
        clipRect.width -= 2 * inset;
        clipRect.top += inset;
        clipRect.height -= 2 * inset;
        painter.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
        fillGradient(painter, clippingRect, state.backgroundColor, state.gradientColor,
                     state.gradientType);
        drawBackgroundTiles(painter, clippingRect, state);
        clippingRect.left += state.paddingX;
        clippingRect.width -= 2 * state.paddingX;
        clippingRect.top += state.paddingY;
        clippingRect.height -= 2 * state.paddingY;

        // Links sharing the focused link's token byte +7 are highlighted together.
        int selectedToken = page.getFocusedLinkId();
        // Screen y of the content top. Positioned records add their 16-bit y to it to get their
        // baseline.
        int startY = clippingRect.top - (state.scrollTop + state.scrollOffset);
        int nextX = clippingRect.left;
        int lineTop = clippingRect.top - state.scrollOffset;
        int lineBottom = lineTop;
        boolean lineStart = true;
        boolean positioned = false;
        int currentSize;

        for (int i = state.startOffset; i < state.endOffset; i += currentSize) {
            byte type = page.data[i];
            currentSize = (page.data[i + 1] & 0xff);

            // A type 12 record ends the line. The next record starts a new line, whose top is the
            // previous line's lowest baseline.
            if (type == 12) {
                i += currentSize;

                if (i >= state.endOffset) {
                    return;
                }

                type = page.data[i];
                currentSize = (page.data[i + 1] & 0xff);
                lineStart = true;
                lineTop = lineBottom;
            }
            else if (lineStart && !positioned) {
                lineStart = true;
            }
            else {
                lineStart = false;
            }

            // Positioned elements carry their baseline as a 16-bit value.
            if (ItemList.hasPosition(type, page.data, i)) {
                int index = ((page.data[i + 2] & 0xff) << 8) |
                            (page.data[i + 3] & 0xff);

                // 65535 means no stored y, and currentY keeps its earlier value. lineBottom grows
                // to the lowest baseline seen on the line.
                if (index != 65535) {
                    currentY = startY + index;

                    if (currentY > lineBottom) {
                        lineBottom = currentY;
                    }
                }

                positioned = true;
            }
            else {
                currentY = -1;
                positioned = false;
            }

            if (type == 0) {
                // A text record has its colour at +4..+6, its alignment at +8 and its text from
                // +9.
                if (currentSize > 9) {
                    painter.setColorRgb(page.data[i + 4] & 0xff, page.data[i + 5] &
                                        0xff, page.data[i + 6] & 0xff);
                    String text = page.decodeString(i + 9, currentSize - 9);

                    int width = textFont.getStringWidth(text);

                    if (lineStart) {
                        nextX = alignX(page.data[i + 8], i, clippingRect);
                    }

                    painter.drawText(text, nextX, currentY - baseline);
                    nextX += width;
                }
            }
            else if (type == 2) {
                // A link record's text starts at +13. Its hit box runs from lineTop to the
                // baseline across the text, or covers the whole cell when wholeBoxHit is set.
                if (currentSize >= 13) {
                    painter.setColorRgb(page.data[i + 4] & 0xff, page.data[i + 5] &
                                        0xff, page.data[i + 6] & 0xff);
                    String text = page.decodeString(i + 13, currentSize - 13);

                    int width = textFont.getStringWidth(text);

                    if (lineStart) {
                        nextX = alignX(page.data[i + 8], i, clippingRect);
                    }

                    if (width > 0) {
                        if (state.hitX != Integer.MAX_VALUE) {
                            int x1 = nextX;
                            int x2 = nextX + width;
                            int y1 = lineTop;
                            int y2 = currentY;

                            if (state.wholeBoxHit != 0) {
                                x1 = clippingRect.left;
                                x2 = clippingRect.left + clippingRect.width;
                                y1 = clippingRect.top;
                                y2 = clippingRect.top + clippingRect.height;
                            }

                            if (x1 <= state.hitX && state.hitX <= x2 && y1 <= state.hitY &&
                                    state.hitY <= y2) {
                                state.hitOffset = i;
                            }
                        }

                        int selectToken = page.data[i + 7] & 0xff;

                        // Outside a focused cell, the focused link gets a background fill in its
                        // own colour before its text is drawn in the highlight colour.
                        if (page.focusIndex == i || selectedToken == selectToken) {
                            if (state.focused == 0) {
                                painter.fillRect(nextX, lineTop + 1, width,
                                                 currentY - lineTop);
                            }

                            painter.setColor(page.highlightColor);
                        }

                        // The low three bits of byte +11 choose the decoration: 1 underline, 2 a
                        // line at the text top, 3 a line through the middle.
                        int currentStyle = page.data[i + 11] & 0xff & 0x7;
                        painter.drawText(text, nextX, currentY - baseline);

                        if (currentStyle == 1) {
                            painter.drawLine(nextX, currentY - 1, nextX + width,
                                             currentY - 1);
                        }
                        else if (currentStyle == 2) {
                            painter.drawLine(nextX, currentY - textFont.getHeight(),
                                             nextX + width, currentY - textFont.getHeight());
                        }
                        else if (currentStyle == 3) {
                            painter.drawLine(nextX, currentY - textFont.getHeight() / 2,
                                             nextX + width, currentY - textFont.getHeight() / 2);
                        }

                        nextX += width;
                    }
                }
            }
            else if (type == 3) {
                // An image record has its slot at +4. Width and height at +10..+13 are 65535 for
                // natural size. Records of 16 bytes or more name a link offset at +14..+15, which
                // focus inverts and hits return.
                int token = page.data[i + 4] & 0xff;

                if (page.hasPicture(token)) {
                    if (lineStart) {
                        nextX = alignX(page.data[i + 5], i, clippingRect);
                    }

                    int width = ((page.data[i + 10] & 0xff) << 8) |
                                (page.data[i + 11] & 0xff);

                    if (width == 65535) {
                        width = -1;
                    }

                    int height = ((page.data[i + 12] & 0xff) << 8) |
                                 (page.data[i + 13] & 0xff);

                    if (height == 65535) {
                        height = -1;
                    }

                    boolean selected = false;

                    if (currentSize >= 0x10) {
                        int linkIndex = (page.data[i + 14] & 0xff) * 256 +
                                        (page.data[i + 15] & 0xff);

                        if (linkIndex == page.focusIndex) {
                            selected = true;
                        }

                        if (state.hitX != Integer.MAX_VALUE &&
                                state.hitX >= nextX && state.hitX <= nextX + width &&
                                state.hitY >= currentY - height &&
                                state.hitY <= currentY) {
                            state.hitOffset = linkIndex;
                        }
                    }

                    drawImageSlot(painter, token, nextX, currentY, width,
                                  height, selected);

                    if (width == -1) {
                        width = page.getPictureWidth(token);
                    }

                    nextX += width;
                }
                else {
                    // With no picture, the label at +6..+7 is drawn after a cellWidth x textHeight
                    // box.
                    painter.setColor(page.textColor);

                    int index = ((page.data[i + 6] & 0xff) << 8) |
                                (page.data[i + 7] & 0xff);

                    if (index != 65535) {
                        String text = page.decodeLabel(index);

                        int width = textFont.getStringWidth(text);

                        if (lineStart) {
                            nextX = alignX(page.data[i + 5], i, clippingRect);
                        }

                        painter.drawRect(nextX, currentY - textHeight,
                                         cellWidth, textHeight);
                        painter.drawText(text, nextX, currentY - baseline);
                        nextX += width;
                    }
                    else if (lineStart) {
                        nextX = alignX(page.data[i + 5], i, clippingRect);
                    }
                }
            }
            else if (type == 7) {
                byte inputType = page.data[i + 4];

                // Kind 4 inputs draw nothing and take no width.
                if (inputType != 4) {
                    // Example: size byte 20 with cellWidth 16 gives 160 pixels.
                    int width = (page.data[i + 9] & 0xff) * cellWidth / 2;

                    if (lineStart) {
                        nextX = alignX(page.data[i + 13], i, clippingRect);
                    }

                    int height = ItemList.getItemHeight(type, inputType, textHeight, false);

                    if (inputType == 0 || inputType == 1) {
                        int index = page.data[i + 14] & 0xff;
                        String text;

                        if (index != -1) {
                            text = page.textValues[index];
                        }
                        else {
                            text = "";
                        }

                        int left = nextX + cellWidth / 4;
                        int top = currentY - height - 1;
                        int boxWidth = width + cellWidth / 2;
                        int checkHeight = height;

                        if (editMode == 1) {
                            checkHeight++;
                        }

                        // With inline editing, the focused field opens the host editor inside its
                        // frame, inset by 3 pixels, once.
                        if (editMode == 1 && editActive == false &&
                                page.focusIndex == i) {
                            editActive = true;
                            Utils.drawBevelFrame(painter, textFont, 16777215, left,
                                                 top, boxWidth, checkHeight);
                            currentItem = page.data[i + 14] & 0xff;
                            int maxLength = page.data[i + 10] & 0xff;
                            int inputMode = page.data[i + 11] & 0xff;
                            host.openInlineEditor(text, maxLength, inputMode, left + 3, top + 3,
                                                   boxWidth - 6, checkHeight - 5);
                        }
                        else {
                            if (state.hitX != Integer.MAX_VALUE) {
                                int hitLeft = nextX + cellWidth / 4;
                                int hitTop = currentY - height - 1;
                                int hitRight = hitLeft + width + cellWidth / 2;

                                if (state.hitX >= hitLeft && state.hitX <= hitRight &&
                                        state.hitY >= hitTop && state.hitY <= hitTop + height) {
                                    state.hitOffset = i;
                                }
                            }

                            if (page.focusIndex == i && editMode == 0) {
                                Utils.drawBevelFrame(painter, textFont,
                                                     page.focusColor, left, top, boxWidth, checkHeight);
                            }
                            else {
                                Utils.drawBevelFrame(painter, textFont,
                                                     16777215, left, top, boxWidth, checkHeight);
                            }

                            setClipped(painter, nextX + cellWidth / 4,
                                       currentY - height - 1,
                                       width + cellWidth / 2, height,
                                       clipRect);

                            // The text is masked one star per character, so "abc" shows as "***".
                            if (inputType == 1) {
                                int length = text.length();
                                text = "";

                                for (int counter = 0; counter < length;
                                        counter++) {
                                    text = text + "*";
                                }
                            }

                            if (page.focusIndex == i) {
                                painter.setColor(page.highlightColor);
                            }
                            else {
                                painter.setColor(page.textColor);
                            }

                            painter.drawText(text,
                                               nextX + cellWidth / 2 - 2 + 1,
                                               currentY - 1 - baseline - 1);
                        }
                    }
                    else if (inputType == 5 || inputType == 6) {
                        // Buttons are sized from their label. depth, one fifth of the font height
                        // (3 for a 15 pixel font), widens the box for drawButton's bevel.
                        int index = ((page.data[i + 7] & 0xff) << 8) | (page.data[i +
                                                                    8] & 0xff);
                        String text;

                        if (index != 65535) {
                            text = page.decodeLabel(index);
                        }
                        else {
                            text = "";
                        }

                        width = textFont.getStringWidth(text);

                        if (state.hitX != Integer.MAX_VALUE) {
                            int left = nextX + cellWidth / 4;
                            int top = currentY - height - 1;
                            int right = left + width + cellWidth / 2;

                            if (state.hitX >= left && state.hitX <= right && state.hitY >= top &&
                                    state.hitY <= top + height) {
                                state.hitOffset = i;
                            }
                        }

                        int depth = (int)(fontHeight * 4.0f / 20.0f);

                        if (page.focusIndex == i) {
                            drawButton(painter, true, nextX + cellWidth / 4,
                                       currentY - height - 1, width + cellWidth / 2 + depth,
                                       height);
                        }
                        else {
                            drawButton(painter, false, nextX + cellWidth / 4,
                                       currentY - height - 1, width + cellWidth / 2 + depth,
                                       height);
                        }

                        setClipped(painter, nextX + cellWidth / 2,
                                   currentY - height - 1, width + depth, height,
                                   clipRect);

                        if (page.focusIndex == i) {
                            painter.setColor(page.highlightColor);
                        }
                        else {
                            painter.setColor(page.textColor);
                        }

                        painter.drawText(text, nextX + cellWidth / 2 + depth - 1,
                                           (currentY - height - 1) + font.getLineHeight());
                    }
                    else if (inputType == 2) {
                        // The checkbox hit box is a few pixels larger than the drawn square.
                        if (state.hitX != Integer.MAX_VALUE) {
                            int left = nextX + cellWidth / 4 - 2;
                            int top = (currentY - 3 * cellWidth / 4) - 2;
                            int right = (left + cellWidth / 2) + 5;
                            int bottom = (top + cellWidth / 2) + 5;

                            if (state.hitX >= left && state.hitX <= right &&
                                    state.hitY >= top && state.hitY <= bottom) {
                                state.hitOffset = i;
                            }
                        }

                        if (page.focusIndex == i) {
                            Utils.drawBevelFrame(painter, textFont, page.focusColor,
                                                 nextX + cellWidth / 4 - 2, currentY - 3 * cellWidth / 4 - 2,
                                                 cellWidth / 2 + 4, cellWidth / 2 + 4);
                        }
                        else {
                            Utils.drawBevelFrame(painter, textFont, 16777215,
                                                 nextX + cellWidth / 4 - 2, currentY - 3 * cellWidth / 4 - 2,
                                                 cellWidth / 2 + 4, cellWidth / 2 + 4);
                        }

                        painter.setColor(page.textColor);

                        int checked = 0;
                        int index = page.data[i + 14] & 0xff;

                        if (index != -1) {
                            checked = page.itemValues[index];
                        }

                        if (checked == 1) {
                            if (page.focusIndex == i) {
                                painter.setColor(page.highlightColor);
                            }
                            else {
                                painter.setColor(page.textColor);
                            }

                            // Tick mark.
                            painter.drawLine(nextX + cellWidth / 4, currentY - cellWidth / 2,
                                             nextX + cellWidth / 2 - 1, currentY - cellWidth / 4 - 1);
                            painter.drawLine(nextX + cellWidth / 4, currentY - cellWidth / 2 - 1,
                                             nextX + cellWidth / 2 - 1, currentY - cellWidth / 4 - 2);
                            painter.drawLine(nextX + cellWidth / 2 - 1, currentY - cellWidth / 4 - 1,
                                             nextX + 3 * cellWidth / 4, currentY - cellWidth / 2 - 2);
                            painter.drawLine(nextX + cellWidth / 2 - 1, currentY - cellWidth / 4 - 2,
                                             nextX + 3 * cellWidth / 4, currentY - cellWidth / 2 - 3);
                        }
                    }
                    else if (inputType == 3) {
                        // Unchecked rings lighten towards white with each step. From 140 the greys
                        // become 140, 168, 210 and 243, then a white disc is filled.
                        if (state.hitX != Integer.MAX_VALUE) {
                            int left = nextX + cellWidth / 4 - 2;
                            int top = (currentY - 3 * cellWidth / 4) - 2;
                            int right = (left + cellWidth / 2) + 4;
                            int bottom = (top + cellWidth / 2) + 4;

                            if (state.hitX >= left && state.hitX <= right &&
                                    state.hitY >= top && state.hitY <= bottom) {
                                state.hitOffset = i;
                            }
                        }

                        int grey = 140;
                        painter.setColorRgb(grey, grey, grey);
                        painter.drawOval(nextX + cellWidth / 4 - 2,
                                         (currentY - 3 * cellWidth / 4) - 2,
                                         cellWidth / 2 + 4, cellWidth / 2 + 4);

                        int index = page.data[i + 14] & 0xff;
                        int checked = 0;

                        if (index != -1 && page.itemValues[index] == i) {
                            checked = 1;
                        }

                        if (checked == 0) {
                            for (int j = 0; j < 4; j++) {
                                grey = grey + (255 - grey) / 4 * j;

                                if (grey > 255) {
                                    grey = 255;
                                }

                                painter.setColorRgb(grey, grey, grey);
                                painter.drawOval(nextX + cellWidth / 4 - 2 + j,
                                                 (currentY - 3 * cellWidth / 4) - 2 + j,
                                                 cellWidth / 2 + 4 - 2 * j, cellWidth / 2 + 4 -
                                                 2 * j);
                            }

                            painter.setColor(16777215);
                            painter.fillOval(nextX + cellWidth / 4 + 2,
                                             currentY - 3 * cellWidth / 4 + 2,
                                             cellWidth / 2 - 4, cellWidth / 2 - 4);
                        }
                        else {
                            // A checked radio blends its rings towards the fill colour, fills a
                            // disc and draws two short white lines on it.
                            int red = 0;
                            int green = 152;
                            int blue = 72;

                            for (int j = 0; j < 2; j++) {
                                int r = grey + (red - grey) / 4 * j;

                                if (r > 255) {
                                    r = 255;
                                }

                                int g = grey + (green - grey) / 4 * j;

                                if (g > 255) {
                                    g = 255;
                                }

                                int b = grey + (blue - grey) / 4 * j;

                                if (b > 255) {
                                    b = 255;
                                }

                                painter.setColorRgb(r, g, b);
                                painter.drawOval(nextX + cellWidth / 4 - 2 + j,
                                                 (currentY - 3 * cellWidth / 4) - 2 + j,
                                                 cellWidth / 2 + 4 - 2 * j, cellWidth / 2 + 4 -
                                                 2 * j);
                            }

                            painter.setColorRgb(red, green, blue);
                            painter.fillOval(nextX + cellWidth / 4 - 1,
                                             (currentY - 3 * cellWidth / 4) - 1, cellWidth / 2 + 3,
                                             cellWidth / 2 + 3);
                            painter.setColor(16777215);
                            painter.drawLine(nextX + cellWidth / 4 +
                                             cellWidth / 6,
                                             (currentY - 3 * cellWidth / 4) + cellWidth / 6 + 1,
                                             nextX + cellWidth / 4 + cellWidth / 6 + 2,
                                             (currentY - 3 * cellWidth / 4) + cellWidth / 6);
                            painter.drawLine(nextX + cellWidth / 4 + cellWidth / 6 -
                                             1, (currentY - 3 * cellWidth / 4) + cellWidth / 6,
                                             nextX + cellWidth / 4 + cellWidth / 6 + 1,
                                             (currentY - 3 * cellWidth / 4) + cellWidth / 6 - 1);
                        }

                        if (page.focusIndex == i) {
                            painter.setColor(page.focusColor);

                            for (int j = 0; j < 3; j++) {
                                painter.drawOval(nextX + cellWidth / 4 - 2 + j,
                                                 (currentY - 3 * cellWidth / 4) - 2 + j,
                                                 cellWidth / 2 + 4 - j * 2, cellWidth / 2 + 4 -
                                                 j * 2);
                            }
                        }
                    }

                    // Each field restores the block clip and advances by its width plus one cell.
                    painter.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
                    nextX += width + cellWidth;
                }
            }
            else if (type == 10) {
                String text = null;
                int width = (page.data[i + 9] & 0xff) * cellWidth / 2;

                if (lineStart) {
                    nextX = alignX(page.data[i + 12], i, clippingRect);
                }

                int height = ItemList.getItemHeight(type, -1, textHeight, false);
                int textareaIndex = page.data[i + 13] & 0xff;

                if (textareaIndex != -1) {
                    // A text area shows only the first line of its text.
                    text = firstLine(page.textValues[textareaIndex]);
                }

                if (state.hitX != Integer.MAX_VALUE) {
                    int left = nextX + cellWidth / 4;
                    int top = currentY - height - 1;
                    int right = left + width + cellWidth / 2;

                    if (state.hitX >= left && state.hitX <= right && state.hitY >= top &&
                            state.hitY <= top + height) {
                        state.hitOffset = i;
                    }
                }

                if (page.focusIndex == i) {
                    painter.setColor(page.focusColor);
                }
                else {
                    painter.setColor(16777215);
                }

                painter.fillRect(nextX + cellWidth / 4,
                                 currentY - height - 1, width + cellWidth / 2,
                                 height);
                painter.setColor(page.textColor);
                painter.drawRect(nextX + cellWidth / 4,
                                 currentY - height - 1, width + cellWidth / 2,
                                 height);
                setClipped(painter, nextX + cellWidth / 4,
                           currentY - height - 1, width + cellWidth / 2, height,
                           clipRect);

                if (page.focusIndex == i) {
                    painter.setColor(page.highlightColor);
                }
                else {
                    painter.setColor(page.textColor);
                }

                if (text != null) {
                    painter.drawText(text, nextX + cellWidth / 2 - 1,
                                       (currentY - 2) - baseline);
                }

                painter.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
                nextX += width + cellWidth;
            }
            else if (type == 8) {
                // A select is byte +12 half-cells wide. With one visible row it draws a drop-down
                // button on the right; otherwise it lists visibleOptions rows and marks chosen
                // ones.
                int optionCount = page.data[i + 12] & 0xff;
                int visibleOptions = page.data[i + 6] & 0xff;
                byte optionStyle = page.data[i + 7];
                int width = optionCount * cellWidth / 2;

                if (lineStart) {
                    nextX = alignX(page.data[i + 13], i, clippingRect);
                }

                int height = ItemList.getItemHeight(8,
                                                       visibleOptions, textHeight, false);

                if (state.hitX != Integer.MAX_VALUE) {
                    int left = nextX + cellWidth / 4;
                    int top = currentY - height - 1;
                    int right = left + width + cellWidth / 2 + 1;

                    if (state.hitX >= left && state.hitX <= right && state.hitY >= top &&
                            state.hitY <= top + height) {
                        state.hitOffset = i;
                    }
                }

                if (visibleOptions == 1) {
                    painter.setColor(page.buttonColor);
                    painter.fillRect(nextX + width + 3 * cellWidth / 4 + 1,
                                     currentY - height - 1, cellWidth / 2 - 1,
                                     height);
                    painter.setColor(page.textColor);
                    painter.drawRect(nextX + width + 3 * cellWidth / 4 + 1,
                                     currentY - height - 1, cellWidth / 2 - 1,
                                     height);
                }

                if (page.focusIndex == i) {
                    Utils.drawBevelFrame(painter, textFont, page.focusColor,
                                         nextX + cellWidth / 4, currentY - height - 1, width +
                                         cellWidth / 2 + 1, height);
                }
                else {
                    Utils.drawBevelFrame(painter, textFont, 16777215,
                                         nextX + cellWidth / 4, currentY - height - 1, width +
                                         cellWidth / 2 + 1, height);
                }

                setClipped(painter, nextX + cellWidth / 4,
                           currentY - height - 1, width + cellWidth / 2,
                           height, clipRect);

                if (page.focusIndex == i) {
                    painter.setColor(page.highlightColor);
                }
                else {
                    painter.setColor(page.textColor);
                }

                if (optionStyle == 0) {
                    painter.drawText(page.getSelectedOptionText(i),
                                       nextX + cellWidth / 2 - 1,
                                       (currentY - 2) - baseline);
                }
                else {
                    for (int counter = 0; counter < visibleOptions;
                            counter++) {
                        String text = page.getOptionText(i, counter);

                        if (text == null) {
                            continue;
                        }

                        painter.setColor(page.textColor);

                        if (page.getOptionState(i, counter) == 1) {
                            painter.fillRect(nextX + cellWidth / 2,
                                             currentY - (visibleOptions - counter) * cellWidth - 1,
                                             textHeight, cellWidth);
                            painter.setColor(page.textColor);
                        }

                        painter.drawText(text, nextX + cellWidth / 2 - 1,
                                           currentY - (visibleOptions - counter - 1) * cellWidth -
                                           2 - baseline);
                    }
                }

                painter.setClip(clipRect.left, clipRect.top, clipRect.width, clipRect.height);
                nextX += width + cellWidth;
            }
            else if (type == 1) {
                // A horizontal rule 3 pixels above the baseline across the block's width.
                painter.setColorRgb(page.data[i + 4] & 0xff, page.data[i + 5] &
                                    0xff, page.data[i + 6] & 0xff);
                painter.drawLine(clippingRect.left, currentY - 3,
                                 clippingRect.left + clippingRect.width, currentY - 3);
            }
            else if (type == 15) {
                // A font change applies to every later record until renderContent resets the font.
                setFontMetrics(page.fontAt(page.data[i + 2]));
                painter.setFont(textFont);
            }
            else if (type == 13) {
                // A box record holds border width +4, margin +5, padding +6, alignment +7, size
                // +8..+11, fill +12..+14, picture slot +15 and border colours +16..+18 and
                // +20..+22. It is placed at the current line top.
                int offsetX = 0;
                int offsetY = 0;

                byte align = page.data[i + 7];

                Bitmap image = null;
                LayoutState newState = new LayoutState();
                newState.borderWidth = page.data[i + 4];

                if (newState.borderWidth > 0) {
                    newState.border = 1;
                }
                else {
                    newState.border = 0;
                }

                newState.margin = page.data[i + 5];
                newState.paddingX = newState.paddingY = page.data[i + 6];
                newState.fillColor = (page.data[i + 12] & 0xff) << 16 |
                                     (page.data[i + 13] & 0xff) << 8 | page.data[i + 14] & 0xff;
                int boxWidth = (page.data[i + 8] & 0xff) << 8 | page.data[i + 9] &
                               0xff;
                int boxHeight = (page.data[i + 10] & 0xff) << 8 |
                                (page.data[i + 11] & 0xff);

                if ((align & 1) == 1) {
                    offsetX = (clippingRect.width - boxWidth) / 2;
                }
                else if ((align & 2) == 2) {
                    offsetX = clippingRect.width - boxWidth;
                }

                int token = page.data[i + 15] & 0xff;

                if (page.hasPicture(token)) {
                    image = page.getPicture(token);
                }

                if (newState.borderWidth > 0) {
                    int topColor = (page.data[i + 16] & 0xff) << 16 |
                                   (page.data[i + 17] & 0xff) << 8 | page.data[i + 18] & 0xff;
                    int bottomColor = (page.data[i + 20] & 0xff) << 16 |
                                      (page.data[i + 21] & 0xff) << 8 | page.data[i + 22] &
                                      0xff;

                    // Draws borderWidth nested bevels, each one pixel further inside.
                    for (int j = 0; j < newState.borderWidth; j++) {
                        int x1 = clippingRect.left + offsetX + j;
                        int y1 = lineTop + offsetY + j;
                        int x2 = clippingRect.left + offsetX + boxWidth - j - 1;
                        int y2 = lineTop + offsetY + boxHeight - j - 1;

                        painter.setColor(topColor);
                        painter.drawLine(x1, y1, x1, y2);
                        painter.drawLine(x1, y1, x2, y1);
                        painter.setColor(bottomColor);
                        painter.drawLine(x2, y1, x2, y2);
                        painter.drawLine(x1, y2, x2, y2);
                    }
                }

                // The box's cells follow as type 14 records; a type 14 record with byte +2 equal
                // to 1 ends the box.
                i = i + currentSize;

                // Each cell of the box is drawn as a nested block.
                while (i < state.endOffset) {
                    byte cellType = page.data[i];
                    currentSize = (page.data[i + 1] & 0xff);

                    if (cellType != 14) {
                        i = i + currentSize;
                        continue;
                    }

                    if (page.data[i + 2] == 1) {
                        break;
                    }

                    newState.focusTextColor = state.focusTextColor;
                    newState.textColor = state.textColor;
                    newState.focusColor = state.focusColor;
                    newState.buttonColor = state.buttonColor;
                    newState.startOffset = i + currentSize;
                    // A cell's content ends at the cell offset plus the 16-bit length at +3..+4.
                    newState.endOffset = i +
                                         (((page.data[i + 3] & 0xff) << 8) |
                                          (page.data[i + 4] & 0xff));
                    newState.gradientType = page.data[i + 26] & 0xff;

                    // A cell holding exactly one focusable record that is also its only link takes
                    // hits anywhere in the cell. Gradient type 3 never does.
                    if (newState.gradientType != 3 &&
                            page.countFocusable(newState.startOffset, newState.endOffset) == 1 &&
                            page.countType(2, newState.startOffset,
                                           newState.endOffset) == 1) {
                        newState.wholeBoxHit = 1;
                    }
                    else {
                        newState.wholeBoxHit = 0;
                    }

                    // A cell containing the focus uses its alternate colours at +36..+41 and is
                    // marked focused, so its link gets no extra fill.
                    if (newState.gradientType != 3 &&
                            page.focusIndex >= newState.startOffset && page.focusIndex < newState.endOffset) {
                        newState.backgroundColor = (page.data[i + 36] & 0xff) << 16 |
                                                   (page.data[i + 37] & 0xff) << 8 | page.data[i + 38] &
                                                   0xff;
                        newState.gradientColor = (page.data[i + 39] & 0xff) << 16 |
                                                 (page.data[i + 40] & 0xff) << 8 | page.data[i + 41] &
                                                 0xff;
                        newState.focused = 1;
                    }
                    else {
                        newState.backgroundColor = (page.data[i + 19] & 0xff) << 16 |
                                                   (page.data[i + 20] & 0xff) << 8 | page.data[i + 21] &
                                                   0xff;
                        newState.gradientColor = (page.data[i + 33] & 0xff) << 16 |
                                                 (page.data[i + 34] & 0xff) << 8 | page.data[i + 35] &
                                                 0xff;
                        newState.gradientType = page.data[i + 17] & 0xff;
                        newState.focused = 0;
                    }

                    newState.shadowColor = (page.data[i + 23] & 0xff) << 16 |
                                           (page.data[i + 24] & 0xff) << 8 | page.data[i + 25] & 0xff;
                    newState.highlightColor = (page.data[i + 27] & 0xff) << 16 |
                                              (page.data[i + 28] & 0xff) << 8 | page.data[i + 29] &
                                              0xff;
                    newState.scrollTop = 0;
                    newState.scrollOffset = 0;
                    newState.bounds = new Rect();

                    int cellX = (page.data[i + 9] & 0xff) << 8 | page.data[i + 10] &
                                0xff;
                    int cellY = (page.data[i + 11] & 0xff) << 8 |
                                (page.data[i + 12] & 0xff);

                    newState.bounds.left = clippingRect.left + offsetX +
                                        cellX + newState.borderWidth;
                    newState.bounds.top = lineTop + offsetY +
                                        cellY + newState.borderWidth;
                    newState.bounds.width = (page.data[i + 13] & 0xff) << 8 |
                                            (page.data[i + 14] & 0xff);
                    newState.bounds.height = (page.data[i + 15] & 0xff) << 8 |
                                             (page.data[i + 16] & 0xff);

                    newState.hitX = state.hitX;
                    newState.hitY = state.hitY;
                    newState.hitOffset = state.hitOffset;

                    // Vertically centred cell content.
                    if (page.data[i + 18] == 16) {
                        int contentHeight = page.measureHeight(page.data, newState.startOffset,
                                                               newState.endOffset - newState.startOffset - 1);
                        newState.scrollTop = -(newState.bounds.height - contentHeight -
                                               2 * (newState.border + newState.paddingY + newState.margin)) / 2;
                    }

                    // A cell with no overlap gives a null clip and is skipped.
                    newState.clip = clippingRect.intersect(newState.bounds);

                    int backgroundToken = page.data[i + 22] & 0xff;

                    // A cell's own picture wins over the box picture. The box picture is shifted
                    // by the cell position so that it continues across cells.
                    if (page.hasPicture(backgroundToken)) {
                        newState.backgroundY = 0;
                        newState.backgroundX = 0;
                        newState.backgroundImage = page.getPicture(backgroundToken);
                    }
                    else if (image != null) {
                        newState.backgroundX = cellX;
                        newState.backgroundY = cellY;
                        newState.backgroundImage = image;
                    }
                    else {
                        newState.backgroundY = 0;
                        newState.backgroundX = 0;
                        newState.backgroundImage = null;
                    }

                    if (newState.clip != null) {
                        drawBlock(painter, newState);
                        // Hits found inside the cell carry back to the outer block.
                        state.hitOffset = newState.hitOffset;
                    }

                    i = newState.endOffset;
                }

                painter.setClip(clipRect.left, clipRect.top,
                                clipRect.width, clipRect.height);
            }
        }

        return;
    }

    private void resetImageSlots()
    {
        // Fresh slot arrays with no icon (-1), so pages taken from history load their pictures
        // again.
        if (page.pictureCount > 0) {
            page.pictures = new Bitmap[page.pictureCount];
            page.pictureStates = new int[page.pictureCount];

            for (int i = 0; i < page.pictureCount; i++) {
                page.pictureStates[i] = -1;
            }
        }

        page.backgroundImage = null;
    }

    // With localOnly set, loads local images; otherwise fetches remote ones.
    protected void resolveImages(boolean localOnly, boolean render)
    {
        // Runs in two passes, local sources with localOnly and then remote http ones, and repaints
        // as each picture arrives if render is set.
        if (page.backgroundUrl != null) {
            String backgroundUrl = resolveUrl(page.baseUrl, page.backgroundUrl);

            if (localOnly == true) {
                try {
                    if (Utils.getScheme(backgroundUrl).compareTo("file") == 0) {
                        page.backgroundImage = ItemList.loadPicture(this.getClass(),
                                                                          Utils.getPath(backgroundUrl));
                    }
                    else if (backgroundUrl.startsWith("res:/")) {
                        page.backgroundImage = ItemList.loadPictureFromUrl(backgroundUrl.substring(5));
                    }
                }
                catch (Exception e) {
                }
            }
            else {
                page.backgroundImage = Bitmap.decode(fetchUrl(backgroundUrl, 0, false));
            }

            if (page.backgroundImage != null) {
                page.backgroundUrl = null;

                if (render == true) {
                    refresh();
                }
            }
        }

        if (page.pictureCount > 0) {
            int i = 0;

            while (i < page.data.length) {
                byte type = page.data[i];
                int currentSize = (page.data[i + 1] & 0xff);

                // Records of types 3, 13 and 14 keep their slot and source at different offsets. A
                // type 14 record of 3 bytes only ends a box and has neither.
                if (type == 3 || type == 13 || type == 14) {
                    int slotField;
                    int srcField;

                    if (type == 3) {
                        slotField = 4;
                        srcField = 8;
                    }
                    else if (type == 13) {
                        slotField = 15;
                        srcField = 24;
                    }
                    else {
                        if (currentSize == 3) {
                            i = i + currentSize;
                            continue;
                        }

                        slotField = 22;
                        srcField = 31;
                    }

                    int slot = page.data[i + slotField] & 0xff;

                    int srcIndex = ((page.data[i + srcField] & 0xff) << 8) |
                               (page.data[i + srcField + 1] & 0xff);

                    // With no source, a slot that holds no picture has its slot byte set to 0xff.
                    if (srcIndex == 65535) {
                        if (slot != 255 && page.hasPicture(slot) == false) {
                            page.data[i + slotField] = -1;
                        }
                    }
                    else {
                        boolean slotLoaded = false;
                        String src = resolveUrl(page.baseUrl, page.decodeLabel(srcIndex));

                        if (localOnly == true) {
                            if (src.startsWith("http://") == false) {
                                slotLoaded = page.setPictureSource(slot, src);

                                if (slotLoaded == false) {
                                    page.data[i + slotField] = -1;
                                }
                            }
                        }
                        else if (src.startsWith("http://") == true) {
                            byte[] rawBytes = fetchUrlCore(src, 0, false, false);

                            slotLoaded = page.setPicture(slot, rawBytes);

                            if (slotLoaded == false) {
                                page.data[i + slotField] = -1;
                            }
                        }

                        // A loaded inline image taller than its line pushes every later positioned
                        // record down by the difference. Example: a 20 pixel line with a 50 pixel
                        // image adds 30.
                        if (slotLoaded == true) {
                            if (type == 3) {
                                int line = page.lineOfIndex(i);
                                int imageHeight = (page.data[i + 12] & 0xff) << 8 |
                                                  (page.data[i + 13] & 0xff);

                                if (imageHeight == 65535) {
                                    imageHeight = page.getPictureHeight(slot);
                                }

                                int grow = imageHeight - page.lineSpan(line);

                                // Push every following element down by the extra height.
                                if (grow > 0) {
                                    int size;

                                    for (int j = i; j <= page.getLineEnd(page.lineStarts.length - 1);
                                            j = j + size) {
                                        byte t = page.data[j];
                                        size = (page.data[j + 1] & 0xff);

                                        if (ItemList.hasPosition(t, page.data, j)) {
                                            int position = (((page.data[j + 2] & 0xff) << 8) |
                                                       (page.data[j + 3] & 0xff)) + grow;

                                            page.data[j + 2] = (byte)((position >> 8) & 0xff);
                                            page.data[j + 3] = (byte)(position & 0xff);
                                        }
                                    }
                                }

                                page.recalcVisibleEnd();
                            }

                            if (render == true) {
                                refresh();
                            }
                        }
                    }
                }

                i = i + currentSize;
            }
        }

        page.clearCache();
    }

    /**
     * Resolves against the page's base, or against baseUrl when no page is shown, with a file base
     * replaced by host.getUrl(1). File URLs load from class resources and others are fetched.
     * Returns null on any failure.
     */
    public Bitmap loadImage(String imageUrl, String baseUrl)
    {
        try {
            String url = null;
            String base = baseUrl;

            if (page != null) {
                url = resolveUrl(page.baseUrl, imageUrl);
            }
            else {
                if (Utils.getScheme(base).equals("file")) {
                    base = host.getUrl(1);
                }

                url = resolveUrl(base, imageUrl);
            }

            if (Utils.getScheme(url).compareTo("file") == 0) {
                return ItemList.loadPicture(this.getClass(),
                                                  Utils.getPath(url));
            }

            return Bitmap.decode(fetchUrl(url, 0, false));
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Drops the query, then reads the entry named by the path from the record stream in slot.
     * Returns null if the stream is missing or fails to close.
     */
    public byte[] loadStorageEntry(int slot, String path)
    {
        String p = path;
        int questionIndex = p.indexOf("?");

        if (questionIndex != -1) {
            p = p.substring(0, questionIndex);
        }

        InputStream stream = RecordStoreUtil.openRecordStream(slot);

        if (stream != null) {
            byte[] bytes = ArchiveChecker.readEntry(stream, Utils.getPath(p));

            try {
                stream.close();
                return bytes;
            }
            catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    protected String resolveUrl(String base, String link)
    {
        String url = link;
        String href = url;
        int length = url.length();

        try {
            if (url.substring(0, 1).compareTo("#") == 0 ||
                    (length >= 4 && (url.indexOf("://") != -1 ||
                                     url.startsWith("device:") ||
                                     url.startsWith("tel:") ||
                                     url.startsWith("mailto:") ||
                                     url.startsWith("res:/") ||
                                     url.startsWith("mmsto:")))) {
                return href;
            }

            if (length > 0) {
                String scheme = Utils.getScheme(base);

                if (scheme.length() == 0) {
                    scheme = "http";
                }

                String domain = Utils.getHost(base);

                if (scheme.compareTo("file") == 0) {
                    domain = "";
                }

                if (length > 1 && url.charAt(0) == '.' && url.charAt(1) == '/') {
                    url = url.substring(2);
                    length = length - 2;
                }

                if (url.charAt(0) == '/') {
                    href = scheme + "://" + domain + url;
                }
                else {
                    String basePath = Utils.getPath(base);
                    String path = "";

                    // 47 is '/', so path keeps the base path up to its last slash.
                    int index = basePath.lastIndexOf(47);

                    if (index != -1) {
                        path = basePath.substring(0, index + 1);
                    }

                    href = scheme + "://" + domain + path + url;
                }
            }
        }
        catch (Exception e) {
        }

        return href;
    }

    /**
     * Ignored while a load runs. The callback, then the host, may claim the URL; only an unclaimed
     * URL is loaded here.
     */
    public void navigate(String url, int mode, boolean sendLocation)
    {
        if (loadThread != null) {
            return;
        }

        if (callback != null && callback.handleUrl(url) == true) {
            return;
        }

        if (host.handleUrl(url, true) == false) {
            startLoad(url, mode, sendLocation);
        }
    }

    public void openUrl(String url)
    {
        if (loadThread != null) {
            return;
        }

        // Loads without offering the URL to the callback or the host.
        startLoad(url, 0, false);
    }

    private void startLoad(String url, int mode, boolean sendLocation)
    {
        if (url == null) {
            return;
        }

        // Ends any overlay or earlier load before a new thread takes over currentUrl and the
        // flags.
        endRequest(false);
        repaintNeeded = true;
        loadCancelled = false;
        currentUrl = splitFragment(url);
        loadMode = mode;
        this.sendLocation = sendLocation;
        loadThread = new Thread(this);
        loadThread.start();
    }

    public void setContent(byte[] content, String url)
    {
        setContentOpts(content, url, true, false);
    }

    public void setContentEx(byte[] content, String url, boolean render)
    {
        setContentOpts(content, url, render, false);
    }

    /**
     * Pushes the current page to back history and clears forward history, converts content, and
     * applies the colour and size overrides. Local images are placed before the first repaint, and
     * remote images are then fetched on the calling thread.
     */
    public void setContentOpts(byte[] content, String url, boolean render,
                               boolean loading)
    {
        keyBusy = true;

        try {
            if (history != null && forwardHistory != null) {
                clearForwardHistory();
                pushToBack();
            }

            if (content != null) {
                page = layout.convert(url, content);
            }

            if (buttonColor != -1) {
                page.buttonColor = buttonColor;
            }

            if (overrideWidth > 0) {
                page.defaultWidth = overrideWidth;
            }

            if (overrideHeight > 0) {
                page.defaultHeight = overrideHeight;
            }

            // Pages from file URLs resolve links against the host's base URL.
            if (Utils.getScheme(url).equals("file")) {
                page.baseUrl = host.getUrl(1);
            }

            if (loading == false) {
                viewMode = 0;
                updateSoftKeys(0);
            }

            resetImageSlots();
            resolveImages(true, false);

            if (animated && animateNextLoad) {
                return;
            }

            if (pendingFragment != null) {
                jumpToAnchor(pendingFragment);
                pendingFragment = null;
            }

            if (render == true) {
                refresh();
            }

            resolveImages(false, render);
        }
        catch (Exception e) {
        }

        keyBusy = false;
    }

    public void setRawContent(byte[] content)
    {
        setContent(content, "");
    }

    /**
     * Encodes with the application encoding when one is set, else the platform default. Encoding
     * errors are swallowed.
     */
    public void setTextContent(String content)
    {
        try {
            if (AppCommon.getEncoding() != null) {
                setRawContent(content.getBytes(AppCommon.getEncoding()));
            }
            else {
                setRawContent(content.getBytes());
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null when the resource is missing or cannot be read.
     */
    private byte[] readResourceBytes(String path, String unused)
    {
        byte[] bytes = null;

        try {
            InputStream stream = this.getClass().getResourceAsStream(path);
            bytes = Utils.readStream(stream, false);
            stream.close();
            stream = null;
        }
        catch (Exception e) {
        }

        return bytes;
    }

    protected void goForward()
    {
        // The page left most recently sits just before forwardIndex, and the current page moves to
        // back history.
        int slot = (forwardIndex + forwardHistory.length - 1) %
                   history.length;

        if (forwardHistory[slot] != null) {
            forwardIndex = slot;
            pushToBack();
            page = forwardHistory[slot];
            updateSoftKeys(0);
            resetImageSlots();
            resolveImages(true, false);
            refresh();
            resolveImages(false, true);
        }
    }

    private void clearForwardHistory()
    {
        for (int i = 0; i < forwardHistory.length; i++) {
            forwardHistory[i] = null;
        }

        forwardIndex = 0;
    }

    protected void goBack()
    {
        // Example with 8 slots: historyIndex 0 restores slot 7.
        int slot = (historyIndex + history.length - 1) % history.length;

        if (history[slot] != null) {
            historyIndex = slot;
            pushToForward();
            page = history[slot];
            updateSoftKeys(0);
            resetImageSlots();
            resolveImages(true, false);
            refresh();
            resolveImages(false, true);
        }
        else if (historyWrapped == false) {
            goLauncher(false);
        }
    }

    protected void goLauncher(boolean forceTop)
    {
        if (callback != null) {
            callback.onClose();
        }
        else if (forceTop == true) {
            host.openUrl("device:toplauncher");
        }
        else {
            host.openUrl("device:launcher");
        }
    }

    private void pushToForward()
    {
        // Buffers of one slot or less store nothing.
        if (forwardHistory.length <= 1) {
            return;
        }

        if (page != null) {
            page.reset();
            forwardHistory[forwardIndex] = page;
            // Adds the length so the remainder stays non-negative, then clears the next slot, so
            // goForward stops there.
            forwardIndex =
                (forwardIndex + forwardHistory.length + 1) % forwardHistory.length;
            forwardHistory[forwardIndex] = null;
        }
    }

    private void pushToBack()
    {
        if (history.length <= 1) {
            return;
        }

        if (page != null) {
            page.reset();
            history[historyIndex] = page;
            // The slot after the new index is cleared so that goBack stops there. If it still held
            // a page, the buffer has wrapped and that oldest page is lost.
            historyIndex = (historyIndex + 1) % history.length;

            if (history[historyIndex] != null) {
                historyWrapped = true;
            }

            history[historyIndex] = null;
        }
    }

    public void clearHistory()
    {
        page = null;
        clearForwardHistory();

        for (int i = 0; i < history.length; i++) {
            history[i] = null;
        }

        historyIndex = 0;
        historyWrapped = false;
    }

    public void clearPage()
    {
        page = null;
        clearHistory();
    }

    public void onHide()
    {
    }

    public boolean hasPage()
    {
        return page != null;
    }

    private boolean jumpToAnchor(String anchor)
    {
        // Finds the first type 4 record whose label matches the name, with one leading '#'
        // removed. It scrolls so the anchor is at the top, or as low as the content end allows,
        // and focuses the next focusable element below it. Returns false if no record matches.
        if (anchor == null || anchor.length() == 0) {
            return false;
        }

        String name = anchor;

        if (anchor.charAt(0) == '#') {
            name = anchor.substring(1);
        }

        for (int i = 0; i < page.data.length;) {
            int offset = i;
            byte type = page.data[offset];
            int currentSize = (page.data[offset + 1] & 0xff);

            if (type == 4) {
                String label = page.decodeLabel(offset);

                if (label != null && name.compareTo(label) == 0) {
                    page.firstLine = page.lineOfIndex(offset);
                    int anchorLine = page.firstLine;
                    int contentHeight = page.getLineBottom(page.lineStarts.length - 2);

                    // Content that fits the view is shown from the top.
                    if (contentHeight <= viewHeight) {
                        page.firstLine = 0;
                        page.scrollOffset = 0;
                    }
                    else {
                        page.scrollOffset = page.getOffsetInLine(page.lineStarts[page.firstLine], offset);

                        // Near the end of the page, scroll only as far as the bottom.
                        if (contentHeight - (page.getLineBottom(anchorLine - 1) + page.scrollOffset) < viewHeight) {
                            // Near the end, the view is placed one line above the last allowed
                            // first line, offset so the content end meets the view bottom.
                            int line = page.getMaxFirstLine();

                            if (line > 0) {
                                line--;
                            }

                            page.firstLine = line;
                            page.scrollOffset = contentHeight - viewHeight -
                                              page.getLineBottom(line - 1);
                        }
                    }

                    page.recalcVisibleEnd();
                    page.focusIndex = -1;

                    try {
                        int y = page.getLineBottom(anchorLine - 1) +
                                page.getOffsetInLine(page.lineStarts[anchorLine], offset);
                        page.focusIndex = page.findNextFocus(true, anchorLine,
                                                           page.lastLine, y, y + page.viewHeight);
                    }
                    catch (Exception e) {
                        page.focusIndex = -1;
                    }

                    return true;
                }
            }

            i = i + currentSize;
        }

        return false;
    }

    protected void updateSoftKeys(int mode)
    {
        // Mode 0 offers close with a callback, or launcher and back without one; any other mode
        // offers only cancel. Exit is added to a free key when allowed, except in the cancel mode.
        leftLabel = null;
        rightLabel = null;
        boolean always = false;
        exitKey = 0;

        if (mode == 0) {
            if (callback != null) {
                rightLabel = LabelTexts.CLOSE;
            }
            else {
                leftLabel = LabelTexts.LAUNCHER;

                if ((rightLabel == null || rightLabel.length() == 0) &&
                        returnable == true) {
                    rightLabel = LabelTexts.BACK;
                }
            }
        }
        else {
            rightLabel = LabelTexts.CANCEL;
            always = true;
        }

        if (always == false && exitAllowed == true) {
            if (leftLabel == null) {
                leftLabel = LabelTexts.EXIT;
                exitKey = 21;
            }
            else if (rightLabel == null) {
                rightLabel = LabelTexts.EXIT;
                exitKey = 22;
            }
        }

        setSoftLabels(leftLabel, rightLabel);
    }

    private byte[] fetchPage(String url, int mode, boolean sendLocation)
    {
        // Shows the progress overlay over the current page and cancel labels before the blocking
        // fetch.
        viewMode = 1;
        refresh();
        updateSoftKeys(1);
        currentUrl = url;
        return AppCommon.asBytes(fetchUrl(url, mode, sendLocation));
    }

    private String splitFragment(String rawUrl)
    {
        // Example: "a.html#top" gives "a.html" and keeps "#top" for later. A URL that starts with
        // '#' is kept whole, so run jumps within the page.
        String cleaned = rawUrl;
        int index = cleaned.indexOf("#");

        if (index == -1 || index == 0) {
            pendingFragment = null;
        }
        else {
            pendingFragment = cleaned.substring(index);
            cleaned = cleaned.substring(0, index);
        }

        return cleaned;
    }

    public void run()
    {
        // Loads currentUrl by scheme: file from storage or resources, mail, telephone and device
        // commands through the host, fragments in place, everything else through the loader.
        // Non-empty bytes become the new page.
        loadFailed = false;

        try {
            byte[] bytes = null;
            int colon = 0;
            String scheme = null;
            String label = null;
            String address = null;
            int index = 0;
            int urlLength = currentUrl.length();
            String subject = null;
            String body = null;

            if (Utils.getScheme(currentUrl).compareTo("file") == 0) {
                // File URLs try storage slot 3 first and class resources second.
                bytes = loadStorageEntry(3, currentUrl);

                if (bytes == null) {
                    String targetPath = Utils.getPath(currentUrl);
                    index = targetPath.indexOf("?");

                    if (index != -1) {
                        targetPath = targetPath.substring(0, index);
                    }

                    bytes = readResourceBytes(targetPath, currentUrl);
                }

                if (bytes != null) {
                    bytes = AppCommon.asBytes(bytes);
                }
            }
            else if (currentUrl.startsWith("mailto:") ||
                     currentUrl.startsWith("mmsto:")) {
                // Example: "mailto:x?subject=Hi" gives address "x", subject "Hi" and an empty
                // body.
                index = currentUrl.indexOf("?");
                colon = currentUrl.indexOf(":");

                if (index != -1) {
                    if (index > colon + 1) {
                        address = currentUrl.substring(colon + 1, index);
                    }

                    subject = Utils.getParameter(currentUrl.substring(index + 1),
                                                 "subject");

                    body = Utils.getParameter(currentUrl.substring(index + 1),
                                              "body");
                }
                else if (urlLength > colon + 1) {
                    address = currentUrl.substring(colon + 1);
                }

                if (address == null) {
                    address = "";
                }

                if (subject == null) {
                    subject = "";
                }

                if (body == null) {
                    body = "";
                }

                scheme = currentUrl.substring(0, colon + 1);
                host.composeMessage(address, subject, body, scheme);
            }
            else if (urlLength > 4 && currentUrl.substring(0, 4).compareTo("tel:") == 0) {
                host.dial(currentUrl.substring(4));
            }
            else if (currentUrl.startsWith("device:") == true) {
                if (currentUrl.startsWith("device:mapone?") == true) {
                    host.openUrl(currentUrl);
                }
                else if (currentUrl.startsWith("device:browser?") == true) {
                    // Example: "device:browser?url=p&a=1" opens "p?a=1"; the first '&' after url=
                    // becomes '?'.
                    scheme = currentUrl.substring("device:browser?".length());
                    index = scheme.indexOf("url=");

                    if (index != -1) {
                        address = scheme.substring(index + 4);
                        label = address;

                        // The first '&' after url= starts the target's query string.
                        index = address.indexOf('&');

                        if (index != -1) {
                            label = address.substring(0, index) + "?" +
                                    address.substring(index + 1);
                        }

                        host.openBrowser(label);
                    }
                }
                else if (currentUrl.startsWith("device:exit")) {
                    host.exit();
                }
                else if (currentUrl.startsWith("device:home")) {
                    if (homeUrl != null) {
                        bytes = fetchPage(homeUrl, 0, false);
                    }
                }
                else if (currentUrl.startsWith("device:toppage")) {
                    if (homeUrl != null) {
                        // A file home page is read from resources first and from storage slot 3
                        // second.
                        if (homeUrl.toLowerCase().startsWith("file:") == true) {
                            byte[] result = readResourceBytes(Utils.getPath(
                                                                  homeUrl), homeUrl);

                            if (result == null) {
                                result = loadStorageEntry(3, homeUrl);
                            }

                            bytes = AppCommon.asBytes(result);
                        }
                        else {
                            bytes = fetchPage(homeUrl, 0, false);
                        }
                    }
                }
                else if (currentUrl.startsWith("device:location") == true) {
                    host.openUrl(currentUrl);
                }
                else if (currentUrl.startsWith("device:backward")) {
                    goBack();
                }
                else if (currentUrl.startsWith("device:storage?")) {
                    scheme = currentUrl.substring("device:storage?".length());
                    index = scheme.indexOf("sid=");

                    if (index != -1) {
                        // The record slot number follows sid=; a value that does not parse gives
                        // -1 and nothing is read.
                        int value = Utils.parseIntOrDefault(
                                        scheme.substring(index + 4), -1);

                        if (value != -1) {
                            InputStream stream =
                                RecordStoreUtil.openRecordStream(value);

                            bytes = Utils.readStream(stream, true);

                            if (stream != null) {
                                stream.close();
                            }
                            stream = null;
                        }
                    }
                }
                else {
                    loadCancelled = false;
                }
            }
            else if (urlLength > 0 &&
                     currentUrl.substring(0, 1).compareTo("#") == 0) {
                jumpToAnchor(currentUrl);
            }
            else {
                bytes = fetchPage(currentUrl, loadMode, sendLocation);
            }

            // A failed load shows an alert only for a fetch that displayed the overlay, was not
            // cancelled and has finished.
            if (bytes == null || bytes.length == 0) {
                pendingFragment = null;
                loadFailed = true;

                if (viewMode == 2) {
                    updateSoftKeys(1);
                }
                else {
                    if (loadCancelled == false && viewMode == 1 &&
                            busy == 0) {
                        host.showAlert(LabelTexts.ERROR_MESSAGE, LabelTexts.ERROR_TITLE, true);
                    }

                    viewMode = 0;

                    if (animateNextLoad) {
                        animateNextLoad = false;
                    }

                    updateSoftKeys(0);
                }

                refresh();
            }
            else {
                if (loadCancelled == true) {
                    loadFailed = true;
                    refresh();
                }
                else {
                    // Views with a callback clear the old page and repaint first.
                    if (callback != null) {
                        page = null;
                        refresh();
                    }

                    setContent(bytes, currentUrl);

                    // A deferred storage update is started by the next paint through mode 3.
                    if (storageSno != null) {
                        savedViewMode = viewMode;
                        viewMode = 3;
                    }
                }
            }
        }
        catch (Exception e) {
        }

        // A cancelled load's thread may end after the next load has started: that one stays.
        if (loadThread == Thread.currentThread()) {
            loadThread = null;
        }
    }

    protected void endRequest(boolean render)
    {
        // Mode 2 only removes the overlay. A running load is marked cancelled and forgotten, so a
        // new navigation may start while its thread finishes. Either way the connection is closed.
        if (viewMode == 2) {
            viewMode = 0;
            updateSoftKeys(0);

            if (render == true) {
                refresh();
            }

            endLoad();
        }
        else if (loadThread != null) {
            if (animateNextLoad) {
                animateNextLoad = false;
            }

            loadCancelled = true;
            viewMode = 0;
            updateSoftKeys(0);

            if (render == true) {
                refresh();
            }

            loadThread = null;
            endLoad();
        }
    }

    public void setLoadState(int mode, int tickId)
    {
        frameCounter = 0;

        if (pageTimer != null) {
            pageTimer.stop();
            pageTimer = null;
        }

        // The new timer ticks with tickId; onTick(2) repaints while mode 2 shows its overlay.
        pageTimer = new RepeatTask(this, tickId, 500L, true);
        pageTimer.start();
        viewMode = mode;
        updateSoftKeys(viewMode);
        refresh();
    }

    public void updateLoadState(int mode, int tickId)
    {
        // Changes the mode and stops the timer without repainting.
        viewMode = mode;

        if (pageTimer != null) {
            pageTimer.stop();
        }
    }

    /**
     * Replaces every occurrence, so "a&amp;b" becomes "a&b". Text with no occurrence is returned
     * as the same object.
     */
    private String replaceAll(String source, String oldStr, String newStr)
    {
        StringBuffer result = null;
        int start = 0;
        int length = oldStr.length();

        while (true) {
            int index = source.indexOf(oldStr, start);

            if (index == -1) {
                if (result == null) {
                    return source;
                }

                result.append(source.substring(start));
                return result.toString();
            }

            if (result == null) {
                result = new StringBuffer();
            }

            result.append(source.substring(start, index));
            result.append(newStr);
            start = index + length;
        }
    }

    private byte[] fetchUrl(String url, int mode, boolean sendLocation)
    {
        return fetchUrlCore(url, mode, sendLocation, true);
    }

    /**
     * Sets busy and starts a 500 ms timer with tick id 1 so the overlay animates, then fetches.
     * For an archive response it returns the DOCUMENT entry and keeps the archive. A newer storage
     * serial header starts a storage update or defers it. busy is cleared before every return
     * after the loader check.
     */
    private byte[] fetchUrlCore(String url, int mode, boolean sendLocation,
                                boolean installPackage)
    {
        if (loader == null) {
            return null;
        }

        busy = 1;
        frameCounter = 0;

        if (pageTimer != null) {
            pageTimer.stop();
            pageTimer = null;
        }

        pageTimer = new RepeatTask(this, 1, 500L, true);
        pageTimer.start();
        loader.closeAfterRequest = false;

        byte[] bytes = null;

        // "&amp;" in the URL is turned back into '&' before the request.
        url = replaceAll(url, "&amp;", "&");
        byte[] result = loader.fetchWithOptions(url, mode, sendLocation);

        // A final URL that differs from the request, compared in lower case, becomes currentUrl.
        if (loader.getCurrentUrl() != null &&
                loader.getCurrentUrl().toLowerCase().compareTo(url) != 0) {
            currentUrl = loader.getCurrentUrl();
        }

        String sno = null;
        pageBytes = null;

        if (result != null) {
            String contentType = loader.getContentType();

            if (contentType != null &&
                    contentType.toLowerCase().compareTo("application/java-archive") == 0) {
                JarStore jar = new JarStore(result);
                bytes = jar.readJarEntry("DOCUMENT");
                jar.clearStore();

                // The archive is kept through setPageBytes only when its document does not begin
                // with one of the four scheme prefixes.
                if (bytes != null && installPackage == true) {
                    String[] doNotInstall = new String[4];
                    doNotInstall[0] = "device:";
                    doNotInstall[1] = "mailto:";
                    doNotInstall[2] = "tel:";
                    doNotInstall[3] = "mmsto:";

                    boolean needsInstall = true;

                    for (int i = 0; i < doNotInstall.length; i++) {
                        String currentPrefix = doNotInstall[i];

                        if (currentPrefix.compareTo(new String(bytes, 0,
                                                               currentPrefix.length())) == 0) {
                            needsInstall = false;
                            break;
                        }
                    }

                    if (needsInstall == true) {
                        setPageBytes(result, url);
                    }
                }
            }
            else {
                bytes = result;
            }

            sno = loader.getHeader("x-navitime-storage-sno");
        }

        loader.closeConnection();

        String currentSno = host.getStorageSerial(3);

        // A newer storage number from the server triggers a storage update.
        if (sno != null && sno.length() > 0 && currentSno != null &&
                sno.compareTo(currentSno) > 0) {
            // Deferring returns at once, and run turns the stored serial into a mode 3 paint.
            if (host.shouldDeferUpdate() == true) {
                pageTimer.stop();
                busy = 0;
                storageSno = sno;
                return bytes;
            }

            host.updateStorage(sno);
        }

        pageTimer.stop();
        busy = 0;
        return bytes;
    }

    private void endLoad()
    {
        // Clears busy and closes the loader's connection.
        busy = 0;

        if (loader != null) {
            loader.closeConnection();
        }
    }

    public void onTick(int event)
    {
        // Event 1 repaints while a fetch runs, and event 2 while mode 2 is shown.
        switch (event) {
            case 1:

                if (busy == 1) {
                    refresh();
                }

                break;
            case 2:

                if (viewMode == 2) {
                    refresh();
                }

                break;
            default:
                break;
        }
    }

    private void focusPage(int line, int offset)
    {
        // Sets the scroll position, drops focus that is no longer visible, and picks the first
        // focusable element from line.
        page.firstLine = line;
        page.scrollOffset = offset;
        page.recalcVisibleEnd();

        if (page.focusIndex != -1 &&
                page.isVisible(page.focusIndex) == false) {
            page.focusIndex = -1;
        }

        if (page.focusIndex == -1) {
            try {
                page.focusIndex = page.findFocusableFrom(true, line);
            }
            catch (Exception e) {
                page.focusIndex = -1;
            }
        }

        refresh();
    }

    private void scrollToOffset(int scrollOffset)
    {
        // Finds the line, or font-height step inside a tall line, that holds the pixel offset,
        // using the same steps as scrollPage, so pointer scrolling lands where keys would.
        // Example: a 40 pixel line at 100 with a 12 pixel font has steps at 0, 12 and 24, so
        // offset 130 scrolls to step 24.
        int last = page.getMaxFirstLine();

        for (int i = 0; i <= last; i++) {
            int lineTop = page.getLineBottom(i - 1);
            int lineHeight = page.lineSpan(i);

            if (lineHeight >= 3 * fontHeight / 2) {
                // Tall lines are scrolled through in steps of one font height.
                int top = page.getLineBottom(i - 1);
                int contentHeight = page.getLineBottom(page.lineStarts.length - 2);

                int start = 0;
                int stop = 0;

                while (true) {
                    // Once the remaining content fits the view, no later step is taken.
                    if (contentHeight - top - stop <= page.viewHeight) {
                        return;
                    }

                    stop += fontHeight;

                    if (stop >= lineHeight) {
                        stop = lineHeight;
                    }

                    if (scrollOffset >= lineTop + start &&
                            scrollOffset < lineTop + stop) {
                        if (page.firstLine != i || page.scrollOffset != start) {
                            focusPage(i, start);
                        }

                        return;
                    }

                    if (stop >= lineHeight - fontHeight / 2) {
                        break;
                    }

                    start = stop;
                }
            }
            else if (scrollOffset >= lineTop &&
                     scrollOffset < lineTop + lineHeight) {
                if (page.firstLine != i || page.scrollOffset != 0) {
                    focusPage(i, 0);
                }

                return;
            }
        }
    }

    private boolean handleScrollbarPress(int posX, int posY)
    {
        // A press on the track moves the thumb to the press point and returns true. A press on the
        // thumb records a drag and returns false, so onPointerPress also tests the content.
        int contentHeight = page.getLineBottom(page.lineStarts.length - 2);

        if (contentHeight <= viewHeight) {
            return false;
        }

        int scrollLeft = viewX + viewWidth - scrollbarWidth;
        int scrollTop = viewY;
        int scrollWidth = scrollbarWidth;
        int scrollHeight = viewHeight;

        if (posX >= scrollLeft && posX <= scrollLeft + scrollWidth &&
                posY >= scrollTop && posY <= scrollTop + scrollHeight) {
            int thumbTop = (int)(((long)((page.getLineBottom(page.firstLine - 1) + page.scrollOffset) *
                                         viewHeight)) / contentHeight);

            int thumbHeight = (int)(((long)(viewHeight * viewHeight)) / contentHeight);

            int pos = Integer.MAX_VALUE;

            if (posY < scrollTop + thumbTop || posY > scrollTop + thumbTop +
                    thumbHeight) {
                if (posY >= scrollTop + thumbTop + thumbHeight &&
                        posY < scrollTop + scrollHeight) {
                    // Below the thumb, its bottom moves to the press point. Example: view 200,
                    // content 800, thumb 50, press at 150 gives pos 100 and offset 400.
                    pos = posY - thumbHeight - scrollTop;
                }
                else if (posY >= scrollTop && posY < scrollTop + thumbTop) {
                    pos = posY - scrollTop;
                }
            }
            else {
                // Pressed on the thumb: remember the point and the thumb's top for dragging.
                pointerX = posX;
                pointerY = posY;
                dragThumbTop = thumbTop;
            }

            if (pos != Integer.MAX_VALUE) {
                if (pos < 0) {
                    pos = 0;
                }
                else if (pos > scrollHeight - thumbHeight) {
                    pos = scrollHeight - thumbHeight;
                }

                scrollToOffset((int)(((long)(pos * contentHeight)) / viewHeight));
                return true;
            }
        }

        return false;
    }

    public void onPointerPress(int posX, int posY)
    {
        // Any new press cancels a drag in progress.
        pointerY = Integer.MAX_VALUE;
        pointerX = Integer.MAX_VALUE;

        if (posX < viewX || posX > viewX + viewWidth || posY < viewY ||
                posY > viewY + viewHeight) {
            return;
        }

        if (busy == 0) {
            if (handleScrollbarPress(posX, posY)) {
                return;
            }

            // Hit testing paints into a new CanvasPainter and takes the offset of the element
            // under the point.
            int offset = renderContent(new CanvasPainter(), posX, posY);

            if (offset != -1) {
                page.focusIndex = offset;
                activateElement(offset);
            }
        }
    }

    public void onPointerRelease(int x, int y)
    {
    }

    public void onPointerDrag(int posX, int posY)
    {
        // Only a drag that began on the thumb moves the view, and only while the pointer stays on
        // the scrollbar.
        if (pointerX == Integer.MAX_VALUE) {
            return;
        }

        int scrollLeft = viewX + viewWidth - scrollbarWidth;
        int scrollTop = viewY;
        int scrollWidth = scrollbarWidth;
        int scrollHeight = viewHeight;

        if (posX < scrollLeft || posX > scrollLeft + scrollWidth ||
                posY < scrollTop || posY > scrollTop + scrollHeight) {
            return;
        }

        int distance = posY - pointerY;

        if (distance == 0) {
            return;
        }

        int contentHeight = page.getLineBottom(page.lineStarts.length - 2);

        // The distance counts from the press, so it moves the thumb from where it was pressed.
        int thumbTop;
        thumbTop = dragThumbTop;

        thumbTop += distance;
        // Converts the thumb position back to a content offset in the ratio of content height to
        // view height.
        scrollToOffset((int)(((long)(thumbTop * contentHeight)) / viewHeight));
    }

    public void onSizeChanged(int newWidth, int newHeight)
    {
        setBounds(0, 0, newWidth, newHeight);

        if (page == null) {
            return;
        }

        // Repaints, then flushes the repaint.
        refresh();
        refreshLayout();
    }

    public void setBounds(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;

        // Resizes the converter and every page, including those in both history buffers, so
        // restored pages match the new size.
        int contentWidth = viewWidth - (scrollbarWidth + 10);

        if (layout != null) {
            layout.setSize(contentWidth, viewHeight, font);
        }

        if (page != null) {
            page.setViewport(contentWidth, viewHeight);
        }

        if (history != null) {
            for (int i = 0; i < history.length; i++) {
                if (history[i] == null) {
                    continue;
                }

                history[i].setViewport(contentWidth, viewHeight);
            }
        }

        if (forwardHistory != null) {
            for (int i = 0; i < forwardHistory.length; i++) {
                if (forwardHistory[i] == null) {
                    continue;
                }

                forwardHistory[i].setViewport(contentWidth, viewHeight);
            }
        }
    }

    public void cancelRequest()
    {
        if (busy != 0) {
            endRequest(true);
        }
    }

    protected void refresh()
    {
        // An embedded view asks its parent to repaint.
        if (parent == null) {
            requestRepaint();
        }
        else {
            parent.requestRepaint();
        }
    }

    protected void refreshLayout()
    {
        if (parent == null) {
            flushRepaints();
        }
        else {
            parent.flushRepaints();
        }
    }

    protected void drawLogo(CanvasPainter painter)
    {
        if (showBackground == false) {
            return;
        }

        painter.setColor(backgroundColor);
        painter.fillRect(viewX, viewY, viewWidth, viewHeight);
        // The logo image is decoded from resources on every call and centred in the view.
        Bitmap logo = Bitmap.decode(ResourceLoader.readResource(this.getClass(),
                                    Utils.getPath(logoName + "." + Bitmap.imageExtension)));

        if (logo != null) {
            int logoWidth = logo.getWidth();
            int logoHeight = logo.getHeight();

            painter.drawImage(logo, (getViewWidth() - logoWidth) / 2,
                              (getViewHeight() - logoHeight) / 2);
            logo = null;
        }
    }

    /**
     * Draws a raised button. The face is the focus or button colour, and derived HSV shades give
     * the bevel: lighter top and left edges, darker bottom and right ones. The bevel depth is a
     * fifth of the font height, e.g. 3 for a 15 pixel font.
     */
    private void drawButton(CanvasPainter painter, boolean selected, int x,
                            int y, int width, int height)
    {
        int color;

        if (selected) {
            color = page.focusColor;
        }
        else {
            color = page.buttonColor;
        }

        float h = Utils.getHsvComponent(0, color);
        float s = Utils.getHsvComponent(1, color);
        float v = Utils.getHsvComponent(2, color);

        int topColor = Utils.hsvToRgb(h, s * 0.6f, v * 1.2f);
        int leftColor = Utils.hsvToRgb(h, s * 0.8f, v * 1.1f);
        int bottomColor = Utils.hsvToRgb(h, s,
                                      ((v * 100.0f) - 25.0f) / 100.0f);
        int rightColor = Utils.hsvToRgb(h, s,
                                         ((v * 100.0f) - 40.0f) / 100.0f);

        painter.setColor(color);
        int depth = (int)(fontHeight * 0.2f);
        int top = y - depth;
        int boxWidth = width + depth;
        int boxHeight = height + 1 + depth;
        painter.fillRect(x, top, boxWidth, boxHeight);

        for (int i = 0; i < depth; i++) {
            painter.setColor(topColor);
            painter.drawLine(x + i, top + i, x + boxWidth - 1 - i, top + i);
            painter.setColor(leftColor);
            painter.drawLine(x + i, top + i, x + i, top + boxHeight - 1 - i);
        }

        painter.setColor(color);
        painter.drawLine(x, top, x + boxWidth - 1, top);
        painter.drawLine(x, top, x, top + boxHeight - 1);

        for (int i = 0; i < depth; i++) {
            painter.setColor(bottomColor);
            painter.drawLine(x + i, top + boxHeight - 1 - i, x + boxWidth - 1 - i,
                             top + boxHeight - 1 - i);
            painter.setColor(rightColor);
            painter.drawLine(x + boxWidth - 1 - i, top + i,
                             x + boxWidth - 1 - i, top + boxHeight - 1 - i);
        }
    }

    public void onClose()
    {
        // Brings the screen back to this view.
        host.setScreen(this);
    }

    public boolean handleUrl(String command)
    {
        // "device:no" commands bring the screen back to this view and count as handled.
        if (command.startsWith("device:no")) {
            host.setScreen(this);
            return true;
        }

        return false;
    }

    public boolean paintBackground(CanvasPainter painter, int width, int height)
    {
        return false;
    }

    protected void setShowBackground(boolean show)
    {
        showBackground = show;
    }

    public void setRepeatDelays(int[] delays, int interval)
    {
        // A null or empty array is ignored, and an interval of 0 or less keeps the previous one.
        if (delays == null || delays.length == 0) {
            return;
        }

        repeatDelays = delays;

        if (interval > 0) {
            repeatInterval = interval;
        }
    }

    protected void setRepeatEnabled(boolean enabled)
    {
        repeatEnabled = enabled;
    }

    public boolean restoreSnapshot()
    {
        return false;
    }

    public void setPageBytes(byte[] bytes, String url)
    {
        // Keeps the bytes and stores them under url through RecordStoreUtil.
        pageBytes = bytes;
        RecordStoreUtil.writeStoredData(bytes, url);
    }

    public void resetLoader()
    {
        // Replaces the loader with a fresh session, which has no gateway URL from setGatewayUrl.
        loader = new HttpSession();
    }
}

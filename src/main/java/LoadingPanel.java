/**
 * Document view that can draw a rounded frame with a caption around its
 * content, zoom the frame in when a page is shown and paint a loading
 * overlay while a request runs.
 */
public class LoadingPanel extends DocumentCanvas implements ProgressListener {

    // 0 = no frame, 1 = frame attributes were found in the page
    private int state = 0;

    // outer bounds
    private int left = 0;
    private int top = 0;
    private int width4 = 0;
    private int height4 = 0;

    // caption font
    private AppFont font = null;
    private String caption = null;

    // frame fill colour
    private int borderColor2 = 0xA7F2B1;
    // caption colour
    private int textColor = 0x126E11;

    private boolean animationEnabled = false;
    private AnimationTicker animator2 = null;
    private int animSpeed = 2;
    private int animDuration = 30;
    private boolean animationShown = false;

    /** True once setBounds() has been called since the last paint. */
    private boolean needsRepaint = false;

    // snapshot taken by saveSnapshot()
    PageData savedState = null;
    private int savedStatus = 0;
    private String savedCaption = null;
    private int savedBorderColor = 0xA7F2B1;
    private int savedTextColor = 0x126E11;

    // drives the loading overlay
    private RepeatTask timer = null;
    private int tick = 0;
    private boolean overlayVisible = false;
    private Ticker tickListener = new Ticker();

    public LoadingPanel(HostCallbacks host, AppFont font,
                        int width, boolean arg1, boolean arg2, int arg3, int arg4)
    {
        super(host, font, width, arg1, arg2, arg3, arg4);
        // The view's own size is the starting bound, so layoutContent has usable numbers before
        // setBounds is first called.
        this.width4 = getViewWidth();
        this.height4 = getViewHeight();
        if (font != null)
            this.font = font;
        else
            this.font = getFont();
        setShowBackground(false);

        // animationEnabled is still false from its initializer here, so the animator is only ever
        // created by setAnimation.
        if (animationEnabled) {
            animator2 = new AnimationTicker();
            animator2.setTarget(this);
            animator2.start();
        }
    }

    public LoadingPanel(HostCallbacks host, AppFont font, int width)
    {
        this(host, font, width, false, false, 500, 100);
    }

    private int parseColor(String hexStr, int fallback)
    {
        try {
            // '#' is replaced by '0' rather than removed, so "#A7F2B1" parses as "0A7F2B1" with
            // the same value. Any failure, including a null string, returns the fallback.
            return Integer.parseInt(hexStr.replace('#', '0'), 16);
        } catch (Exception ex) {
            return fallback;
        }
    }

    // Looks for the frame tag and reads its colours and caption
    private void parseBorder(byte[] data)
    {
        // Defaults are restored first so a page without a frame tag does not keep the previous
        // page's colours and caption.
        state = 0;
        borderColor2 = 0xA7F2B1;
        caption = null;
        textColor = 0x126E11;

        int pos = 0;
        try {
            while (pos < data.length) {
                if (data[pos] != '<') {
                    pos++;
                    continue;
                }
                int start = pos + 1;
                // pos jumps to the tag end, so a skipped tag is not scanned again.
                pos = HtmlTagUtil.findTagEnd(data, start, false);
                int nameEnd = HtmlTagUtil.matchesAt(data, start, pos - 1,
                                                    HtmlTagUtil.TAG_NT_POPUP, true);
                // Tags for which matchesAt returns non-zero are skipped. The first tag that
                // returns 0 supplies all the attributes.
                if (nameEnd != 0)
                    continue;

                // The attribute search runs from this tag's '<' to its '>'.
                String bgStr = HtmlTagUtil.getAttributeString(
                        data, start - 1, pos - 1, HtmlTagUtil.ATTR_BGCOLOR);
                if (bgStr != null)
                    borderColor2 = parseColor(bgStr, 0xA7F2B1);

                String captionStr = HtmlTagUtil.getAttributeString(
                        data, start - 1, pos - 1, HtmlTagUtil.ATTR_LABEL);
                if (captionStr != null)
                    caption = captionStr;

                String itemColorStr = HtmlTagUtil.getAttributeString(
                        data, start - 1, pos - 1, HtmlTagUtil.ATTR_ITEMCOLOR);
                if (itemColorStr != null)
                    textColor = parseColor(itemColorStr, 0x126E11);

                // Only the first qualifying tag is used. An exception before this line leaves
                // state at 0 with whatever colours were already read.
                state = 1;
                return;
            }
        } catch (Exception ex) {
        }
    }

    // Places the document area inside the frame, or over the whole bounds without one
    private void layoutContent()
    {
        int l_scale = 1;
        // Frame margins are doubled on views 480 px or wider. drawTabs and onPaint use the
        // same rule and must agree with it.
        if (width4 >= 480)
            l_scale = 2;
        if (state != 0) {
            // The content sits 2 px inside the rectangle that drawTabs draws at 17/19 * scale. For
            // example, width 320 at scale 1 gives x = left + 19 and w = 320 - 34 - 3 = 283.
            int x = left + 17 * l_scale + 2;
            int y = top + 19 * l_scale + 2;
            int w = width4 - 34 * l_scale - 3;
            int h = height4 - 38 * l_scale - 3;
            // The caption strip at the bottom takes one font height, matching captionH in
            // drawTabs.
            if (caption != null)
                h -= font.getHeight();
            super.setBounds(x, y, w, h);
        } else {
            super.setBounds(left, top, width4, height4);
        }
    }

    public void setContentEx(byte[] data, String title, boolean visible)
    {
        // Parsing must come before layout so the new frame state and caption decide the content
        // bounds passed on to super.
        parseBorder(data);
        if (state == 1 && animationEnabled)
            animationShown = false;

        layoutContent();
        super.setContentEx(data, title, visible);
    }

    /**
     * Synchronized with onPaint so a paint never sees half-updated bounds.
     */
    public synchronized void setBounds(int x, int y, int width, int height)
    {
        left = x;
        top = y;
        width4 = width;
        height4 = height;
        // A resize stops any running zoom, so the next paint draws the whole frame at the new
        // size.
        if (animator2 != null && animator2.isRunning())
            animator2.stop();
        needsRepaint = true;
        layoutContent();
    }

    // draws the rounded frame and optional caption
    private void drawTabs(CanvasPainter p)
    {
        int l_scale = 1;
        if (width4 >= 480)
            l_scale = 2;

        int captionH = 0;
        if (caption != null)
            captionH = font.getHeight();

        // Back shadow
        p.setColor(0x7F7F7F);
        // The shadow is the same size as the frame, shifted 5 * scale right and down.
        p.fillRoundRect(left + 15 * l_scale, top + 15 * l_scale,
                        width4 - 20 * l_scale, height4 - 20 * l_scale, 10, 10);

        // Front frame
        p.setColor(borderColor2);
        p.fillRoundRect(left + 10 * l_scale, top + 10 * l_scale,
                        width4 - 20 * l_scale, height4 - 20 * l_scale, 10, 10);
        p.setColor(0x126E11);
        p.drawRoundRect(left + 10 * l_scale, top + 10 * l_scale,
                        width4 - 20 * l_scale, height4 - 20 * l_scale, 10, 10);

        // Border around content area
        p.drawRect(left + 17 * l_scale, top + 19 * l_scale,
                   width4 - 34 * l_scale - 1, height4 - 38 * l_scale - 1 - captionH);
        p.setColor(0x6A6A6A);
        p.drawLine(left + 17 * l_scale + 1, top + 19 * l_scale + 1,
                   left + width4 - 17 * l_scale - 1, top + 19 * l_scale + 1);
        p.drawLine(left + 17 * l_scale + 1, top + 19 * l_scale + 1,
                   left + 17 * l_scale + 1, top + height4 - 19 * l_scale - 1 - captionH);

        // Caption text
        if (caption != null) {
            // The caption is centred on boundsWidth alone, with no offset for left.
            int tx = (width4 - font.getStringWidth(caption)) / 2;
            int ty = height4 - 10 * l_scale - 9 * l_scale / 2 - font.getBaseline();
            p.setFont(font);
            p.setColor(textColor);
            p.drawText(caption, tx, ty);
        }
    }

    // paints the panel (with animation and loading overlay)
    public synchronized void onPaint(CanvasPainter p)
    {
        // The first paint that has a page only configures the zoom and returns. Content is drawn
        // on later paints.
        super.setSkipRender(true);
        p.beginPaint();

        // First paint with content: start the zoom-in animation
        if (animationEnabled && !animationShown && page != null) {
            saveState();
            p.endPaint(true);
            return;
        }

        if (needsRepaint) {
            p.setColor(0xFFFFFF);
            p.fillRect(0, 0, getViewWidth(), getViewHeight());
        }
        // Cleared on every paint, so the white fill happens once after each setBounds.
        needsRepaint = false;

        Callback l_i = getListener();
        if (l_i != null)
            l_i.paintBackground(p, width4, height4);

        // Animation not started yet
        if (animationEnabled && !animationShown) {
            if (viewMode == 1 || repaintNeeded)
                super.onPaint(p);
            p.endPaint(true);
            return;
        }

        // clip rectangle of the animated frame
        int l = -10, l1 = -10, l2 = 2, l3 = 2;
        int l_scale = 1;
        if (width4 >= 480)
            l_scale = 2;

        if (state == 1) {
            // animation running?
            if (animationEnabled) {
                if (animator2.isRunning()) {
                    // The clip grows from the view centre. Its width is clamped to the frame
                    // width, but its height is not clamped.
                    l2 = animator2.getValue(0) + 5 * l_scale;
                    l3 = animator2.getValue(1) + 5 * l_scale;
                    if (l2 > width4 - 20 * l_scale)
                        l2 = width4 - 20 * l_scale;
                    l = (getViewWidth() - l2) / 2;
                    l1 = (getViewHeight() - l3) / 2;
                    p.setClip(l, l1, l2, l3);
                } else {
                    p.setClip(left, top, width4, height4);
                }
            } else {
                p.setClip(left, top, width4, height4);
            }
        } else {
            p.setClip(left, top, width4, height4);
        }

        if (page != null && state != 0)
            drawTabs(p);

        if (state == 1 && animationEnabled && animator2.isRunning()) {
            int frameScale = 1;
            if (width4 >= 480)
                frameScale = 2;
            p.setColor(0xFFFFFF);
            int content_x = left + 17 * frameScale + 2;
            int content_y = top + 19 * frameScale + 2;
            int content_w = width4 - 34 * frameScale - 3;
            int content_h = height4 - 38 * frameScale - 3;
            if (caption != null) {
                content_h -= font.getHeight();
            }
            p.fillRoundRect(content_x, content_y, content_w, content_h, 10, 10);
            // The black outline shows only while the clip height is still near its starting 5 *
            // scale.
            if (l3 <= 1 + 5 * l_scale) {
                p.setColor(0);
                p.drawRoundRect(l, l1, l2, l3, 10, 10);
            }
        } else {
            super.onPaint(p);
        }

        // Loading overlay on top
        if (overlayVisible) {
            // The clip is reset so the overlay covers the whole view, not just the frame.
            p.setClip(0, 0, getViewWidth(), getViewHeight());
            AppCommon.drawOverlay(p, this, tick, 0, true);
        }

        p.endPaint(true);
    }

    public synchronized void onKeyPress(int key)
    {
        // Keys are dropped while the zoom runs. While the overlay is visible, only key 24 is
        // passed on.
        if (animator2 != null && animator2.isRunning()) {
            return;
        } else if (!overlayVisible || key == 24) {
            super.onKeyPress(key);
        }
    }

    // starts the zoom-in animation of the frame
    private void saveState()
    {
        // Duration is quadrupled on wide views, so 30 becomes 120.
        int l_i = 1;
        if (getViewWidth() >= 480)
            l_i = 4;
        animator2.configure(7, 0, animSpeed, animDuration * l_i, width4, height4);
        // The zoom runs once per page. setContentEx and resetDocument clear this flag to allow it again.
        animationShown = true;
    }

    public void onProgress(int progress)
    {
        requestRepaint();
    }

    public boolean confirmStep(int arg0, int arg1)
    {
        // Assumes the animator exists, which is so only while animation is enabled.
        animator2.stop();
        requestRepaint();
        return false;
    }

    public void onLoad(byte[] arg0, String arg1)
    {
    }

    // starts the loading timer and overlay
    public void startLoading(int arg0, int arg1)
    {
        tick = 0;
        if (timer != null)
            timer.stop();
        // Ticks every 500 ms. Each tick advances the overlay frame and repaints.
        timer = new RepeatTask(tickListener, arg1, 500L, true);
        timer.start();
        overlayVisible = true;
        updateSoftKeys(viewMode);
        requestRepaint();
    }

    // stops the loading timer
    public void stopLoading(int arg0, int arg1)
    {
        overlayVisible = false;
        if (timer != null)
            timer.stop();
    }

    public void reset3()
    {
        // The snapshot is taken before super.resetDocument, so restoreSnapshot can still restore the page
        // afterwards.
        onStop();
        super.reset3();
        animationShown = false;
    }

    // saves a snapshot of the page and frame settings
    public void onStop()
    {
        savedState = getState();
        savedStatus = state;
        savedCaption = caption;
        savedBorderColor = borderColor2;
        savedTextColor = textColor;
    }

    // restores the snapshot taken by saveSnapshot(); false when there is none
    public boolean restoreSnapshot()
    {
        // A one-shot restore. savedState is cleared after use, so a second call returns false.
        if (savedState == null)
            return false;
        state = savedStatus;
        caption = savedCaption;
        borderColor2 = savedBorderColor;
        textColor = savedTextColor;
        // Layout runs before setState so the restored content gets the restored frame bounds.
        layoutContent();
        setState(savedState);
        savedState = null;
        return true;
    }

    // sets animation params
    public void setAnimation(boolean arg0, int arg1, int arg2)
    {
        animationEnabled = arg0;
        animSpeed = arg1;
        animDuration = arg2;
        if (animationEnabled && animator2 == null) {
            animator2 = new AnimationTicker();
            animator2.setTarget(this);
            animator2.start();
        }
        if (!animationEnabled && animator2 != null) {
            animator2.stop();
            animator2 = null;
        }
    }

    // advances the overlay tick and repaints
    private class Ticker implements Countable
    {
        private final LoadingPanel owner;

        private Ticker()
        {
            owner = LoadingPanel.this;
        }

        public void onTick(int arg0)
        {
            tick++;
            // tick can only equal MAX_VALUE here, so it wraps to 0 instead of overflowing to a
            // negative number.
            if (tick >= Integer.MAX_VALUE)
                tick = 0;
            requestRepaint();
        }
    }
}

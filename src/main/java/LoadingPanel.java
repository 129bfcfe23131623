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
    private int boundsWidth = 0;
    private int boundsHeight = 0;

    // caption font
    private AppFont font = null;
    private String caption = null;

    // frame fill colour
    private int frameColor = 0xA7F2B1;
    // caption colour
    private int captionColor = 0x126E11;

    private boolean animationEnabled = false;
    private AnimationTicker animator = null;
    private int animSpeed = 2;
    private int animDuration = 30;
    private boolean animationShown = false;

    /** True once setBounds() has been called since the last paint. */
    private boolean needsRepaint = false;

    // snapshot taken by saveSnapshot()
    PageData savedState = null;
    private int savedStatus = 0;
    private String savedCaption = null;
    private int savedFrameColor = 0xA7F2B1;
    private int savedCaptionColor = 0x126E11;

    // drives the loading overlay
    private RepeatTask timer = null;
    private int tick = 0;
    private boolean overlayVisible = false;
    private Ticker tickListener = new Ticker();

    public LoadingPanel(HostCallbacks host, AppFont font,
                        int historySize, boolean hasAnimation, boolean autoAnimate, int width, int height)
    {
        super(host, font, historySize, hasAnimation, autoAnimate, width, height);
        // The view's own size is the starting bound, so layoutContent has usable numbers before
        // setBounds is first called.
        this.boundsWidth = getViewWidth();
        this.boundsHeight = getViewHeight();
        if (font != null)
            this.font = font;
        else
            this.font = getFont();
        setShowBackground(false);

        // animationEnabled is still false from its initializer here, so the animator is only ever
        // created by setAnimation.
        if (animationEnabled) {
            animator = new AnimationTicker();
            animator.setTarget(this);
            animator.start();
        }
    }

    public LoadingPanel(HostCallbacks host, AppFont font, int historySize)
    {
        this(host, font, historySize, false, false, 500, 100);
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
        frameColor = 0xA7F2B1;
        caption = null;
        captionColor = 0x126E11;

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
                    frameColor = parseColor(bgStr, 0xA7F2B1);

                String captionStr = HtmlTagUtil.getAttributeString(
                        data, start - 1, pos - 1, HtmlTagUtil.ATTR_LABEL);
                if (captionStr != null)
                    caption = captionStr;

                String itemColorStr = HtmlTagUtil.getAttributeString(
                        data, start - 1, pos - 1, HtmlTagUtil.ATTR_ITEMCOLOR);
                if (itemColorStr != null)
                    captionColor = parseColor(itemColorStr, 0x126E11);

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
        int scale = 1;
        // Frame margins are doubled on views 480 px or wider. drawTabs and onPaint use the
        // same rule and must agree with it.
        if (boundsWidth >= 480)
            scale = 2;
        if (state != 0) {
            // The content sits 2 px inside the rectangle that drawTabs draws at 17/19 * scale. For
            // example, width 320 at scale 1 gives x = left + 19 and w = 320 - 34 - 3 = 283.
            int x = left + 17 * scale + 2;
            int y = top + 19 * scale + 2;
            int w = boundsWidth - 34 * scale - 3;
            int h = boundsHeight - 38 * scale - 3;
            // The caption strip at the bottom takes one font height, matching captionH in
            // drawTabs.
            if (caption != null)
                h -= font.getHeight();
            super.setBounds(x, y, w, h);
        } else {
            super.setBounds(left, top, boundsWidth, boundsHeight);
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
        boundsWidth = width;
        boundsHeight = height;
        // A resize stops any running zoom, so the next paint draws the whole frame at the new
        // size.
        if (animator != null && animator.isRunning())
            animator.stop();
        needsRepaint = true;
        layoutContent();
    }

    // draws the rounded frame and optional caption
    private void drawTabs(CanvasPainter p)
    {
        int scale = 1;
        if (boundsWidth >= 480)
            scale = 2;

        int captionH = 0;
        if (caption != null)
            captionH = font.getHeight();

        // Back shadow
        p.setColor(0x7F7F7F);
        // The shadow is the same size as the frame, shifted 5 * scale right and down.
        p.fillRoundRect(left + 15 * scale, top + 15 * scale,
                        boundsWidth - 20 * scale, boundsHeight - 20 * scale, 10, 10);

        // Front frame
        p.setColor(frameColor);
        p.fillRoundRect(left + 10 * scale, top + 10 * scale,
                        boundsWidth - 20 * scale, boundsHeight - 20 * scale, 10, 10);
        p.setColor(0x126E11);
        p.drawRoundRect(left + 10 * scale, top + 10 * scale,
                        boundsWidth - 20 * scale, boundsHeight - 20 * scale, 10, 10);

        // Border around content area
        p.drawRect(left + 17 * scale, top + 19 * scale,
                   boundsWidth - 34 * scale - 1, boundsHeight - 38 * scale - 1 - captionH);
        p.setColor(0x6A6A6A);
        p.drawLine(left + 17 * scale + 1, top + 19 * scale + 1,
                   left + boundsWidth - 17 * scale - 1, top + 19 * scale + 1);
        p.drawLine(left + 17 * scale + 1, top + 19 * scale + 1,
                   left + 17 * scale + 1, top + boundsHeight - 19 * scale - 1 - captionH);

        // Caption text
        if (caption != null) {
            // The caption is centred on boundsWidth alone, with no offset for left.
            int tx = (boundsWidth - font.getStringWidth(caption)) / 2;
            int ty = boundsHeight - 10 * scale - 9 * scale / 2 - font.getBaseline();
            p.setFont(font);
            p.setColor(captionColor);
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
            startZoom();
            p.endPaint(true);
            return;
        }

        if (needsRepaint) {
            p.setColor(0xFFFFFF);
            p.fillRect(0, 0, getViewWidth(), getViewHeight());
        }
        // Cleared on every paint, so the white fill happens once after each setBounds.
        needsRepaint = false;

        Callback listener = getListener();
        if (listener != null)
            listener.paintBackground(p, boundsWidth, boundsHeight);

        // Animation not started yet
        if (animationEnabled && !animationShown) {
            if (viewMode == 1 || repaintNeeded)
                super.onPaint(p);
            p.endPaint(true);
            return;
        }

        // clip rectangle of the animated frame
        int clipX = -10, clipY = -10, clipWidth = 2, clipHeight = 2;
        int scale = 1;
        if (boundsWidth >= 480)
            scale = 2;

        if (state == 1) {
            // animation running?
            if (animationEnabled) {
                if (animator.isRunning()) {
                    // The clip grows from the view centre. Its width is clamped to the frame
                    // width, but its height is not clamped.
                    clipWidth = animator.getValue(0) + 5 * scale;
                    clipHeight = animator.getValue(1) + 5 * scale;
                    if (clipWidth > boundsWidth - 20 * scale)
                        clipWidth = boundsWidth - 20 * scale;
                    clipX = (getViewWidth() - clipWidth) / 2;
                    clipY = (getViewHeight() - clipHeight) / 2;
                    p.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    p.setClip(left, top, boundsWidth, boundsHeight);
                }
            } else {
                p.setClip(left, top, boundsWidth, boundsHeight);
            }
        } else {
            p.setClip(left, top, boundsWidth, boundsHeight);
        }

        if (page != null && state != 0)
            drawTabs(p);

        if (state == 1 && animationEnabled && animator.isRunning()) {
            int frameScale = 1;
            if (boundsWidth >= 480)
                frameScale = 2;
            p.setColor(0xFFFFFF);
            int contentX = left + 17 * frameScale + 2;
            int contentY = top + 19 * frameScale + 2;
            int contentWidth = boundsWidth - 34 * frameScale - 3;
            int contentHeight = boundsHeight - 38 * frameScale - 3;
            if (caption != null) {
                contentHeight -= font.getHeight();
            }
            p.fillRoundRect(contentX, contentY, contentWidth, contentHeight, 10, 10);
            // The black outline shows only while the clip height is still near its starting 5 *
            // scale.
            if (clipHeight <= 1 + 5 * scale) {
                p.setColor(0);
                p.drawRoundRect(clipX, clipY, clipWidth, clipHeight, 10, 10);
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
        if (animator != null && animator.isRunning()) {
            return;
        } else if (!overlayVisible || key == 24) {
            super.onKeyPress(key);
        }
    }

    // starts the zoom-in animation of the frame
    private void startZoom()
    {
        // Duration is quadrupled on wide views, so 30 becomes 120.
        int durationScale = 1;
        if (getViewWidth() >= 480)
            durationScale = 4;
        animator.configure(7, 0, animSpeed, animDuration * durationScale, boundsWidth, boundsHeight);
        // The zoom runs once per page. setContentEx and resetDocument clear this flag to allow it again.
        animationShown = true;
    }

    public void onProgress(int mode)
    {
        requestRepaint();
    }

    public boolean confirmStep(int mode, int direction)
    {
        // Assumes the animator exists, which is so only while animation is enabled.
        animator.stop();
        requestRepaint();
        return false;
    }

    public void onLoad(byte[] arg0, String arg1)
    {
    }

    // starts the loading timer and overlay
    public void startLoading(int arg0, int timerId)
    {
        tick = 0;
        if (timer != null)
            timer.stop();
        // Ticks every 500 ms. Each tick advances the overlay frame and repaints.
        timer = new RepeatTask(tickListener, timerId, 500L, true);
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

    public void resetDocument()
    {
        // The snapshot is taken before super.resetDocument, so restoreSnapshot can still restore the page
        // afterwards.
        saveSnapshot();
        super.resetDocument();
        animationShown = false;
    }

    // saves a snapshot of the page and frame settings
    public void saveSnapshot()
    {
        savedState = getState();
        savedStatus = state;
        savedCaption = caption;
        savedFrameColor = frameColor;
        savedCaptionColor = captionColor;
    }

    // restores the snapshot taken by saveSnapshot(); false when there is none
    public boolean restoreSnapshot()
    {
        // A one-shot restore. savedState is cleared after use, so a second call returns false.
        if (savedState == null)
            return false;
        state = savedStatus;
        caption = savedCaption;
        frameColor = savedFrameColor;
        captionColor = savedCaptionColor;
        // Layout runs before setState so the restored content gets the restored frame bounds.
        layoutContent();
        setState(savedState);
        savedState = null;
        return true;
    }

    // sets animation params
    public void setAnimation(boolean enabled, int speed, int duration)
    {
        animationEnabled = enabled;
        animSpeed = speed;
        animDuration = duration;
        if (animationEnabled && animator == null) {
            animator = new AnimationTicker();
            animator.setTarget(this);
            animator.start();
        }
        if (!animationEnabled && animator != null) {
            animator.stop();
            animator = null;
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

        public void onTick(int id)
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

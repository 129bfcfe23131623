/**
 * Extends the browser view with back and forward history, multi-page documents shown as a tab bar,
 * top and bottom banners, document-defined soft keys, a screen-renderer mode and slide or fade
 * transitions between pages. New bytes arrive through setContentEx, which expands the document and
 * pushes the current entry onto the back ring. It then calls loadDocumentCore, which parses
 * banners, tabs, border and soft keys, recomputes the content rectangle in layoutContent, and
 * either hands a page to the superclass or starts the TimedScreen renderer. The mode field (0
 * page, 1 renderer, 2 slide) decides what onPaint, onKeyPress and onSizeChanged do. History
 * entries are PageData objects holding captured view state, which applyState puts back after the
 * document is reloaded. The animation tickers report back through confirmStep and onProgress,
 * which return mode to 0, commit deferred image loading and free snapshot images.
 */
public class DocumentCanvas extends BrowserView implements ProgressListener {
    // ===== History =====
    private PageData[] backStack = null;
    /**
     * Next slot pushToBack writes in the back ring. The newest entry sits one slot before it,
     * modulo the ring length, and a null there means there is nothing to go back to.
     */
    private int backIndex = 0;
    /**
     * Ring of entries that goBack moved off the page, filled by pushToForward and emptied by
     * clearForward whenever a new document is loaded.
     */
    private PageData[] forwardStack = null;
    /**
     * Next slot pushToForward writes. goForward reads the slot just before it.
     */
    private int forwardIndex = 0;
    /**
     * Set when pushToBack wraps onto an occupied slot and drops the oldest entry. While set, an
     * empty back ring does not make goBack call goLauncher.
     */
    private boolean stackFull = false;
    /**
     * Length of both history rings. At 1, pushToBack and pushToForward store nothing, and onPaint
     * no longer draws the logo for an empty view.
     */
    private int historySize = 8;
    // Saved view state of each page of a paginated document
    private PageData[] pageStates = null;

    // ===== View mode: 0=page, 1=screen renderer, 2=transition animation =====
    private int mode;
    /**
     * Mode that confirmStep restores when a fade ends. The constructor sets -1, which makes
     * confirmStep fall back to mode 0.
     */
    private int savedMode;
    /**
     * 1 while a document with two or more pages is shown one page at a time. It enables tab keys,
     * device:goto links and per-page state saving. It is 0 otherwise.
     */
    private int pageMode;
    /**
     * Number of html and launcher tags that countPages finds in the loaded document. Below 2, no
     * tabs are built.
     */
    private int pageCount;
    /**
     * Index of the page currently shown. drawTabs also uses it to pick the raised, selected tab.
     */
    private int pageIndex;

    /**
     * Origin and size of the whole area this canvas owns. layoutContent subtracts banners, border
     * and tab bar from it to get the rectangle passed to the superclass.
     */
    private int originX = 0;
    private int originY = 0;
    private int boundsWidth = 0;
    private int boundsHeight = 0;

    /**
     * Created on first use in loadDocumentCore once a launcher document puts the view into mode 1.
     * Most calls guard against null.
     */
    private TimedScreen renderer = null;
    /**
     * Holds the parsed launcher document. Its style and loopCount fields steer painting and how
     * flushRenderer releases resources.
     */
    private SkinLoader skin = null;
    /**
     * Set by requestRelease. The next renderer load then discards the renderer and skin before
     * building new ones.
     */
    private boolean releaseRequested = false;
    /**
     * When true, setContentEx expands brace variables and passes documents that begin with
     * "device:" to the host instead of showing them.
     */
    private boolean deviceMode = false;
    /**
     * Keeps the superclass page while the renderer is in charge, because page is cleared for every
     * other mode.
     */
    private ItemList lastDocument = null;

    /**
     * When true, each loadDocumentCore call first reads the topics tag into topicInfo.
     */
    private boolean topicPending = false;
    private Banner topBanner = null;
    private Banner bottomBanner = null;
    /**
     * Number of leading characters dropped from overlapping top-banner text, so the text appears
     * to scroll left. -1 stops the scrolling.
     */
    private int marqueeOffset = 0;
    /**
     * One-shot timer with id 4096. onTick advances the marquee and starts a new timer for each
     * step.
     */
    private RepeatTask marqueeTimer = null;
    /**
     * Consumed by one paint. While set, the superclass paint is skipped once and paintBanners is
     * allowed to stop after the overlapping banner text.
     */
    private boolean skipNextPaint = false;
    /**
     * Set by parseBorder from the body tag's bgcolor. It is painted around the content between the
     * banners.
     */
    public int borderColor;
    /**
     * Thickness of the top and bottom border, from the body's vspace attribute.
     */
    public int horizontalBorder;
    /**
     * Thickness of the left and right border, from the body's hspace attribute.
     */
    public int verticalBorder;

    /**
     * One entry per tab tag, sized to pageCount. tabCount tells how many slots are filled.
     */
    private TabEntry[] tabs = null;
    private int tabCount = 0;
    /**
     * Pixels the tab row is shifted left. scrollToTab changes it so the selected tab stays
     * visible.
     */
    private int tabScroll = 0;
    /**
     * Rectangle of the tab bar, computed in layoutContent at the top of the content area.
     */
    private int tabX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    /**
     * Fills the scroll-arrow triangles. layoutContent reallocates it to the full bounds whenever
     * tabs exist.
     */
    private ScanlineRasterizer tabRegion = new ScanlineRasterizer();

    /**
     * Keys parsed from softkey tags. softKeyCount counts the filled slots, starting from 0 on each
     * load.
     */
    private SoftKey[] softKeys = new SoftKey[3];
    private int softKeyCount = 0;

    // For animation
    private Bitmap pageImage = null;
    /**
     * Copy of the previous page for slides. It is half-size when the view is 480 or more wide and
     * scaling is supported, and is stretched back when drawn.
     */
    private Bitmap scaledImage = null;
    private CanvasPainter pageGraphics = null;
    private CanvasPainter scaledGraphics = null;
    /**
     * Drives both the page slide (configured with 5) and the fade value read while
     * transitionActive is set.
     */
    private AnimationTicker animator = null;
    /**
     * Delay and step size passed to animator.configure for each slide.
     */
    private int animDelay = 10;
    private int animStepSize = 16;

    /**
     * 0 or 1. It picks which side the old page image sits on during a slide, and which key may cut
     * the slide short.
     */
    private int animDirection;
    /**
     * Passed to animator.configure by startSlide and then reset to 0.
     */
    private int animPhase;
    /**
     * False makes the next mode-2 paint render the new page image and configure the animator
     * instead of drawing a frame.
     */
    private boolean animStarted;
    /**
     * Set when an animated load defers resolveImages. confirmStep or endTransition performs it
     * once the slide ends.
     */
    private boolean pendingCommit;

    /**
     * Holds both history arrows side by side: the left half is drawn for back and the right half
     * for forward.
     */
    private Bitmap arrowImage = null;
    /**
     * Cleared by any key press in mode 0 and set again by onProgress after enough idle ticks, or
     * by history moves.
     */
    private boolean arrowsVisible = true;
    /**
     * Idle ticks counted by onProgress while the arrow blink is in its off phase.
     */
    private int idleTicks = 0;
    private final int timeoutMs;

    /**
     * Blink ticker for the history arrows, configured with 6 and a 1000 ms period in
     * renderPageImage.
     */
    private AnimationTicker arrowAnimator = null;

    /**
     * Enables a fade of the snapshot image over the page in mode 0 while transitionActive is set.
     * It also makes the constructor create an animator.
     */
    private boolean autoAnimate = false;
    private boolean transitionActive = false;
    private int pauseMin = 10;
    private int pauseMax = 20;
    /**
     * Image faded over the page during a transition. confirmStep disposes of it when the fade
     * reports type 1.
     */
    private Bitmap snapshot = null;
    private CanvasPainter snapshotGraphics = null;
    /**
     * Set through setSkipRender. The next mode-0 paint then skips beginPaint and endPaint, and
     * resets the flag.
     */
    private boolean suppressFlush = false;
    /**
     * When true, mode-0 paints go into pageImage first and the image is then copied to the screen.
     */
    private boolean renderToImage = false;
    /**
     * Passed to the skin as its cached setting when a renderer skin is created.
     */
    private boolean preserveDocument = false;

    /**
     * Drawn over every frame by onPaint, one line per newline.
     */
    private String debugText = "";
    /**
     * Set while the host opens a device URL, so that key presses and repeats during that call are
     * dropped.
     */
    private boolean ignoreInput = false;
    /**
     * Last topic message, second message and expiry that parseTopicInfo read. Used to write
     * settings only when they change.
     */
    private Topic topicInfo;

    public DocumentCanvas(HostCallbacks host) {
        // Uses the default font. The chain of constructors ends with a history of 8 and no
        // animation.
        this(host, AppFont.getDefault());
    }

    public DocumentCanvas(HostCallbacks host, AppFont font, int historySize, boolean hasAnimation, boolean autoAnimate, int width, int height) {
        this(host, font, historySize, hasAnimation, autoAnimate, false, width, height);
    }

    public DocumentCanvas(HostCallbacks host, AppFont font, int historySize, boolean hasAnimation, boolean autoAnimate) {
        // Uses a default view size of 500 by 100.
        this(host, font, historySize, hasAnimation, autoAnimate, false, 500, 100);
    }

    /**
     * Main constructor. Every other constructor reaches it, and it sets up the history rings, the
     * animators, the optional page image and the arrow image.
     */
    public DocumentCanvas(HostCallbacks host, AppFont font, int historySize, boolean hasAnimation, boolean autoAnimate, boolean renderToImage, int width, int height) {
        super(host, font, 0, width, height);
        timeoutMs = 1000;
        topicInfo = new Topic(null, null, null);
        this.historySize = historySize;
        // The bounds come from the superclass view size, not from the width and height arguments
        // directly.
        this.boundsWidth = getViewWidth();
        this.boundsHeight = getViewHeight();
        // Both rings start empty. Their length fixes the history depth for the life of the object.
        backStack = new PageData[this.historySize];
        forwardStack = new PageData[this.historySize];
        super.animated = hasAnimation;
        // With animation on, the slide ticker runs from the start, and animateNextLoad stays false
        // until a key or preserveView asks for a slide.
        if (super.animated) {
            animator = new AnimationTicker();
            animator.setTarget(this);
            animator.start();
            super.animateNextLoad = false;
            animPhase = 0;
        }

        this.renderToImage = renderToImage;
        // Render-to-image mode paints into an offscreen bitmap the size of the bounds, and starts
        // it with the logo.
        if (this.renderToImage) {
            pageImage = Bitmap.create(boundsWidth, boundsHeight);
            pageGraphics = pageImage.getGraphics();
            drawLogo(pageGraphics);
        }

        // Loads the arrow bitmap from a resource whose extension matches the platform's image
        // format. A missing resource leaves arrowImage null, and the arrows are never drawn.
        byte[] imgData = HtmlTagUtil.loadResource(getClass(), Utils.getPath(new StringBuffer().append("file://pg_arrow.").append(Bitmap.imageExtension).toString()));
        if (imgData != null) {
            arrowImage = Bitmap.decode(imgData);
            // Partial transparency is applied only where the painter supports alpha.
            if (CanvasPainter.isAlphaSupported() && arrowImage != null) {
                arrowImage.setAlpha(100);
            }
            // The blink ticker exists only when the arrow decoded, so later code that uses
            // arrowAnimator depends on arrowImage being present.
            if (arrowImage != null) {
                arrowAnimator = new AnimationTicker();
                arrowAnimator.setTarget(this);
                arrowAnimator.start();
            }
        }

        this.autoAnimate = autoAnimate;
        // The fade needs a ticker even when slide animation is off, so one is created here if the
        // animated branch did not.
        if (this.autoAnimate && animator == null) {
            animator = new AnimationTicker();
            animator.setTarget(this);
            animator.start();
        }
        transitionActive = false;
        this.savedMode = -1;
    }

    public DocumentCanvas(HostCallbacks host, AppFont font, int historySize) {
        this(host, font, historySize, false, false);
    }

    public DocumentCanvas(HostCallbacks host, AppFont font) {
        this(host, font, 8);
    }

    public DocumentCanvas(HostCallbacks host, Callback listener) {
        this(host);
        super.setListener(listener);
    }

    private void layoutContent() {
        // Layout is recomputed only in page mode. Example: bounds 240x320, top banner 20, bottom
        // banner 16, vertical border 4, horizontal border 2 and a font height of 14 give content
        // x=4 and w=232. The tab bar is at y=22 with height 22, and the content then starts at
        // y=44 with height 320-20-16-4-22=258.
        if (mode == 0) {
            int layoutX = originX;
            int layoutY = originY;
            int layoutWidth = boundsWidth;
            int layoutHeight = boundsHeight;

            if (topBanner != null) {
                layoutY += topBanner.height;
                layoutHeight -= topBanner.height;
            }

            if (bottomBanner != null) {
                layoutHeight -= bottomBanner.height;
            }

            layoutX += verticalBorder;
            layoutY += horizontalBorder;
            layoutWidth -= verticalBorder * 2;
            layoutHeight -= horizontalBorder * 2;

            if (tabCount > 0) {
                // The tab bar is one text line plus 8 pixels of padding.
                int tabBarHeight = getFont().getHeight() + 8;
                tabX = layoutX;
                tabY = layoutY;
                tabWidth = layoutWidth;
                tabHeight = tabBarHeight;
                // The rasterizer is sized to the whole area, not just the bar, so arrows can be
                // filled anywhere inside the bounds.
                tabRegion.allocate(boundsWidth, boundsHeight);
                layoutY += tabBarHeight;
                layoutHeight -= tabBarHeight;
            }

            // Only the reduced rectangle reaches the superclass. The banners, border and tabs are
            // painted by this class in the space left around it.
            super.setBounds(layoutX, layoutY, layoutWidth, layoutHeight);
        }
    }

    public synchronized void onSizeChanged(int width, int height) {
        // Any mode other than the renderer resizes by reloading the current page into the new
        // layout.
        if (mode != 1) {
            if (animator != null) {
                // During a fade the ticker is stopped and the fade flag cleared. Otherwise a
                // running slide is stopped and the view goes back to page mode.
                if (transitionActive) {
                    if (animator.isRunning()) {
                        animator.stop();
                    }
                    transitionActive = false;
                } else {
                    if (animator.isRunning()) {
                        animator.stop();
                    }
                    mode = 0;
                }
            }
            setBounds(0, 0, width, height);
            // Typed form text is carried across the reload by copying it into the entry first and
            // back into the new page after.
            if (currentEntry != null && super.page != null) {
                currentEntry.textValues = super.page.textValues;
                currentEntry.textCount = super.page.textCount;
                // Saved per-page states no longer match the new layout, so they are dropped.
                pageStates = null;
                // A single-page document reloads directly. A tabbed one reloads the current page
                // through showPageCore with its loading flag set.
                if (pageCount < 2) {
                    super.setContentOpts(currentEntry.data, currentEntry.url, false, true);
                } else {
                    showPageCore(currentEntry.data, currentEntry.url, pageIndex, false, true, true);
                }
                super.page.textValues = currentEntry.textValues;
                super.page.textCount = currentEntry.textCount;
                super.repaintNeeded = true;
                refresh();
                flushRepaints();
            }
        } else {
            // In renderer mode a resize clears the current entry and both history rings, and frees
            // the page image, because they belong to the old size.
            setBounds(0, 0, width, height);
            if (renderer != null) {
                currentEntry = null;
                clearForward();
                for (int i = 0; i < backStack.length; i++) {
                    backStack[i] = null;
                }

                backIndex = 0;
                stackFull = false;
                renderer.reset();
                pageGraphics = null;
                if (pageImage != null) {
                    pageImage.dispose();
                }

                pageImage = null;
                // A playing renderer is suspended around the flush and then resumed, so it
                // restarts at the new size.
                if (renderer.isPlaying()) {
                    renderer.suspend();
                    flushRenderer();
                    renderer.resume();
                }
            }

            refresh();
            flushRepaints();
        }

    }

    public void setBounds(int x, int y, int width, int height) {
        // Stores the full area and then recomputes the content rectangle. layoutContent does
        // nothing outside mode 0.
        originX = x;
        originY = y;
        boundsWidth = width;
        boundsHeight = height;
        layoutContent();
    }

    private void drawArrow(CanvasPainter graphics, int startX, int startY, int width, int height, int direction) {
        // Direction 0 puts the apex on the left middle of the box, so the triangle points left.
        // Any other value points it right.
        int[] x = new int[3];
        int[] y = new int[3];
        if (direction == 0) {
            x[0] = startX + width;
            y[0] = startY;
            x[1] = startX;
            y[1] = startY + height / 2;
            x[2] = startX + width;
            y[2] = startY + height;
        } else {
            x[0] = startX;
            y[0] = startY;
            x[1] = startX + width;
            y[1] = startY + height / 2;
            x[2] = startX;
            y[2] = startY + height;
        }

        tabRegion.fillPolygon(graphics, x, y, 3);
    }

    private void drawTabs(CanvasPainter graphics) {
        // Tabs are laid out from 2 pixels inside the bar, shifted left by the scroll amount.
        int tabLeft = tabX + 2 - tabScroll;
        int fontHeight = getFont().getHeight();
        int lineSpacing = getFont().getBaseline();
        // Drawing is clipped to the bar, so tabs scrolled partly out of view are cut at its edges.
        graphics.setClip(tabX, tabY, tabWidth, tabHeight);
        graphics.setFont(getFont());
        graphics.setColor(16777215);
        graphics.fillRect(tabX, tabY, tabWidth, tabHeight);
        graphics.setColor(4671303);
        // Two horizontal lines along the bottom of the bar form the base line that unselected tabs
        // rest on.
        graphics.drawLine(tabX, tabY + tabHeight - 1, tabX + tabWidth, tabY + tabHeight - 1);
        graphics.drawLine(tabX, tabY + tabHeight - 2, tabX + tabWidth, tabY + tabHeight - 2);

        for (int i = 0; i < tabCount; ++i) {
            // A tab's width is its label plus its bitmap icon or, for a numbered icon, the page's
            // default icon width.
            int labelWidth = getFont().getStringWidth(tabs[i].label);
            if (tabs[i].icon != null) {
                labelWidth += tabs[i].icon.getWidth();
            } else if (tabs[i].iconId != -1) {
                labelWidth += super.page.defaultWidth;
            }

            int left = tabLeft;
            int width = labelWidth + 4;
            // Tabs that fail this test are not drawn, but tabLeft still advances by their width,
            // so the tabs after them keep their place.
            if (left > 0 && left < tabX + tabWidth || left + width > tabX) {
                int yOffset = 0;
                int bodyColor = tabs[i].backgroundColor;
                // The selected tab is raised by 2 pixels and filled with its selected colour
                // instead of its background colour.
                if (i == pageIndex) {
                    yOffset = 2;
                    bodyColor = tabs[i].selectedColor;
                }

                int top = tabY + 4 - yOffset;
                int bodyHeight = tabHeight + 5;
                int radius = 10;
                // The selected tab gets a rounded top in a separate colour with a square body
                // drawn 3 pixels lower. The line across the body's top erases the outline so the
                // tab looks open toward the content.
                if (i == pageIndex) {
                    graphics.setColor(16744448);
                    graphics.fillRoundRect(left, top, width, bodyHeight, radius, radius);
                    graphics.setColor(4671303);
                    graphics.drawRoundRect(left, top, width, bodyHeight, radius, radius);
                    top += 3;
                    graphics.setColor(bodyColor);
                    graphics.fillRect(left, top, width, bodyHeight);
                    graphics.setColor(4671303);
                    graphics.drawRect(left, top, width, bodyHeight);
                    graphics.setColor(bodyColor);
                    graphics.drawLine(left + 1, top, left + width - 1, top);
                } else {
                    graphics.setColor(bodyColor);
                    graphics.fillRoundRect(left, top, width, bodyHeight, radius, radius);
                    graphics.setColor(4671303);
                    graphics.drawRoundRect(left, top, width, bodyHeight, radius, radius);
                }

                // Unselected tabs redraw the base lines across their own width so they appear to
                // sit behind the bar.
                if (i != pageIndex) {
                    graphics.drawLine(left, tabY + tabHeight - 1, left + width, tabY + tabHeight - 1);
                    graphics.drawLine(left, tabY + tabHeight - 2, left + width, tabY + tabHeight - 2);
                }

                top = tabY + 6 - yOffset;
                // An icon is drawn first and shifts the label right by its width. Bitmap icons are
                // bottom-aligned with the text line.
                if (tabs[i].icon != null) {
                    graphics.drawImage(tabs[i].icon, left + 2, top + fontHeight - tabs[i].icon.getHeight());
                    left += tabs[i].icon.getWidth();
                } else if (tabs[i].iconId != -1) {
                    drawIcon(graphics, tabs[i].iconId, left + 2, top + fontHeight, false);
                    left += super.page.defaultWidth;
                }

                graphics.setColor(tabs[i].textColor);
                graphics.drawText(tabs[i].label, left + 2, top + fontHeight - lineSpacing);
            }

            // Each step is the label plus icon plus 6 pixels (4 of padding and a 2-pixel gap),
            // which matches the width scrollToTab adds per tab.
            tabLeft += 2 + width;
        }

        int btnY = tabY;
        int btnHeight = tabHeight - 2;
        int btnWidth = fontHeight / 2 + 3;
        // The left scroll button appears only after the bar has been scrolled. Its width is half
        // the font height plus 3.
        if (tabScroll > 0) {
            int x = tabX;
            graphics.setColor(16777215);
            graphics.fillRect(x, btnY, btnWidth, btnHeight);
            graphics.setColor(0);
            drawArrow(graphics, x + 1, btnY + 3, fontHeight / 2, fontHeight, 0);
        }

        // The right scroll button appears when the last tab ends past the bar's right edge.
        if (tabLeft > tabX + tabWidth) {
            int x = tabX + tabWidth - fontHeight / 2 - 3;
            graphics.setColor(16777215);
            graphics.fillRect(x, btnY, btnWidth, btnHeight);
            graphics.setColor(0);
            drawArrow(graphics, x + 1, btnY + 3, fontHeight / 2, fontHeight, 1);
        }

        // Restores the clip to the whole area for the painting that follows.
        graphics.setClip(originX, originY, boundsWidth, boundsHeight);
    }

    // Scrolls the tab bar so that the given tab is visible
    private boolean scrollToTab(int tabIndex) {
        // Returns false only when there are no tabs. Otherwise it walks the tabs to the target's
        // left edge and width, adjusts tabScroll, and returns true.
        int tabLeft = tabX + 2 - tabScroll;
        int width = 0;
        int fontHeight = getFont().getHeight();
        // tabLeft is in screen coordinates because it already includes the current scroll.
        if (tabCount == 0) {
            return false;
        } else {
            int i;
            for (i = 0; i < tabCount; ++i) {
                width = getFont().getStringWidth(tabs[i].label) + 6;
                if (tabs[i].icon != null) {
                    width += tabs[i].icon.getWidth();
                } else if (tabs[i].iconId != -1) {
                    width += super.page.defaultWidth;
                }

                if (i == tabIndex) {
                    break;
                }

                tabLeft += width;
            }

            // A tab left of the bar, or any tab but the first lying within one font height of the
            // left edge, is scrolled to start at tabX+2+fontHeight, leaving room for the left
            // button. Example: tabX 0, tabLeft 10 and fontHeight 14 change tabScroll by
            // 10-0-2-14=-6, so the tab moves to 16.
            if (tabLeft < tabX + 2 || i != 0 && tabLeft - fontHeight < tabX) {
                tabScroll -= tabX - (tabLeft - 2);
                if (i != 0) {
                    tabScroll -= fontHeight;
                }
            } else if (tabLeft + width > tabX + tabWidth || i != tabCount - 1 && tabLeft + width + fontHeight > tabX + tabWidth) {
                tabScroll += tabLeft + width - (tabX + tabWidth);
                if (i != tabCount - 1) {
                    tabScroll += fontHeight;
                }
            }

            return true;
        }
    }

    private boolean paintBanners(CanvasPainter graphics, boolean skipContent) {
        // Returns false without painting when the area has zero size. Otherwise it paints the
        // border, the banners and the tabs, and returns true.
        if (boundsWidth == 0 && boundsHeight == 0) {
            return false;
        } else {
            int position;
            // The border is painted as four strips around the region between the banners, which is
            // the same region layoutContent insets the content from.
            if (horizontalBorder != 0 || verticalBorder != 0) {
                position = originY;
                int frameHeight = boundsHeight;
                if (topBanner != null) {
                    position += topBanner.height;
                    frameHeight -= topBanner.height;
                }

                if (bottomBanner != null) {
                    frameHeight -= bottomBanner.height;
                }

                graphics.setColor(borderColor);
                graphics.fillRect(originX, position, boundsWidth, horizontalBorder);
                graphics.fillRect(originX, position + frameHeight - horizontalBorder, boundsWidth, horizontalBorder);
                graphics.fillRect(originX, position, verticalBorder, frameHeight);
                graphics.fillRect(originX + boundsWidth - verticalBorder, position, verticalBorder, frameHeight);
            }

            if (topBanner != null) {
                graphics.setColor(topBanner.color);
                graphics.fillRect(originX, originY, boundsWidth, topBanner.height);
                graphics.setColor(16777215);
                position = originX;
                int startY = originY;
                // Banner alignment 1 centres the image and 2 right-aligns it. Any other value
                // keeps it at the left edge.
                if (topBanner.image != null) {
                    if (topBanner.align == 1) {
                        position += (boundsWidth - topBanner.image.getWidth()) / 2;
                    } else if (topBanner.align == 2) {
                        position += boundsWidth - topBanner.image.getWidth();
                    }

                    graphics.drawImage(topBanner.image, position, startY);
                }

                int textHeight = getFont().getHeight();
                int bottomPadding = getFont().getBaseline();
                graphics.setColor(topBanner.textColor);
                graphics.setFont(getFont());
                // Flag 1 marks overlapping text, which is drawn vertically centred in the banner
                // and may scroll as a marquee.
                if ((topBanner.flags & 1) != 0) {
                    // Once the offset runs past the text's end it becomes -1, and the whole text
                    // is drawn still from then on.
                    if (marqueeOffset > topBanner.text.length()) {
                        marqueeOffset = -1;
                    }

                    // Scrolling happens only when the text is wider than the area. Each step drops
                    // one more leading character.
                    if (marqueeOffset != -1 && boundsWidth < getFont().getStringWidth(topBanner.text)) {
                        graphics.drawText(topBanner.text.substring(marqueeOffset), originX, originY + (topBanner.height - textHeight) / 2 + textHeight - bottomPadding);
                        // The first step waits 2000 ms, so the text stays still for a moment
                        // before it starts moving. onTick then re-arms at 500 ms.
                        if (marqueeTimer == null && marqueeOffset == 0) {
                            marqueeTimer = new RepeatTask(this, 4096, 2000L, false);
                            marqueeTimer.start();
                        }
                    } else {
                        graphics.drawText(topBanner.text, originX, originY + (topBanner.height - textHeight) / 2 + textHeight - bottomPadding);
                    }

                    // With skipContent set, painting stops after the overlapping text, so the
                    // bottom banner and the tabs are not redrawn on this pass.
                    if (skipContent) {
                        return true;
                    }
                } else if (topBanner.image == null) {
                    position = originX;
                    startY = originY;
                    if (topBanner.align == 1) {
                        position += (boundsWidth - topBanner.width) / 2;
                    } else if (topBanner.align == 2) {
                        position += boundsWidth - topBanner.width;
                    }

                    graphics.drawText(topBanner.text, position, startY + 2 + textHeight - bottomPadding);
                }
            }

            // A bottom banner is painted only when it has an image. Its strip is the image's
            // height, anchored to the bottom of the area.
            if (bottomBanner != null && bottomBanner.image != null) {
                graphics.setColor(bottomBanner.color);
                graphics.fillRect(originX, originY + boundsHeight - bottomBanner.image.getHeight(), boundsWidth, bottomBanner.image.getHeight());
                graphics.setColor(16777215);
                position = originX;
                int bottomY = originY + boundsHeight - bottomBanner.image.getHeight();
                if (bottomBanner.align == 1) {
                    position += (boundsWidth - bottomBanner.image.getWidth()) / 2;
                } else if (bottomBanner.align == 2) {
                    position += boundsWidth - bottomBanner.image.getWidth();
                }

                graphics.drawImage(bottomBanner.image, position, bottomY);
            }

            // Tabs are painted last, so they sit over anything painted before them in their
            // rectangle.
            if (tabCount > 0) {
                drawTabs(graphics);
            }

            return true;
        }
    }

    public void onTick(int timerId) {
        // Timer 4096 is the marquee. It is one-shot, so it is stopped, the offset advanced and the
        // text repainted, and a new 500 ms timer is started for the next step.
        if (timerId == 4096 && marqueeTimer != null) {
            marqueeTimer.stop();
            // When paintBanners has set the offset to -1, the marquee ends and no new timer is
            // started.
            if (marqueeOffset == -1) {
                return;
            }

            ++marqueeOffset;
            refresh();
            flushRepaints();
            marqueeTimer = new RepeatTask(this, 4096, 500L, false);
            marqueeTimer.start();
        } else {
            // Any other timer id belongs to the superclass.
            super.onTick(timerId);
        }
    }

    /**
     * Paint entry point. Mode 0 paints the page, or its cached image, plus an optional cross-fade.
     * Mode 2 draws the slide between the old and new page images. The renderer modes delegate. The
     * debug text in debugText is drawn over everything.
     */
    public synchronized void onPaint(CanvasPainter graphics) {
        String tempLine = "";
        int row = 0;
        // The logo fills an empty view only when there is no page and no renderer skin.
        if (super.page == null && skin == null && historySize > 1 && (super.repaintNeeded || super.viewMode != 1 && super.viewMode != 2)) {
            drawLogo(graphics);
        }

        int offset;
        if (mode == 0) {
            // Entering a page paint stops any renderer, so the renderer and the page never paint
            // together.
            flushRenderer();
            super.setSkipRender(true);
            if (!suppressFlush) {
                graphics.beginPaint();
            }

            graphics.setClip(originX, originY, boundsWidth, boundsHeight);
            // In render-to-image mode the page is drawn into pageImage and copied at the origin,
            // instead of being painted directly.
            if (renderToImage) {
                renderPageImage();
                if (pageImage != null) {
                    graphics.drawImage(pageImage, 0, 0);
                }
            } else {
                // Banners are repainted when a full repaint is pending or the superclass view mode
                // is neither 1 nor 2.
                if (super.repaintNeeded || super.viewMode != 1 && super.viewMode != 2) {
                    paintBanners(graphics, skipNextPaint);
                }

                if (skipNextPaint) {
                    skipNextPaint = false;
                } else {
                    super.onPaint(graphics);
                }
            }

            // During a fade the snapshot is drawn over the page with alpha taken from the ticker,
            // where alpha is supported. It is stretched to the bounds when it was captured at half
            // size.
            if (autoAnimate && transitionActive) {
                if (CanvasPainter.isAlphaSupported()) {
                    offset = animator.getValue(0);
                    snapshot.setAlpha(offset);
                }

                if (boundsWidth >= 480 && CanvasPainter.isScalingSupported()) {
                    graphics.drawScaled(snapshot, 0, 0, boundsWidth, boundsHeight, 0, 0, snapshot.getWidth(), snapshot.getHeight());
                } else {
                    graphics.drawImage(snapshot, 0, 0);
                }
            }

            if (!suppressFlush) {
                graphics.endPaint(true);
            }

            // The suppression set through setSkipRender lasts for one paint only.
            suppressFlush = false;
        } else if (mode == 2) {
            offset = animator.getValue(0);
            // The first slide frame only renders the new page and configures the ticker. It
            // returns without drawing, and later frames use the ticker's offset.
            if (!animStarted) {
                renderPageImage();
                animStarted = true;
                animator.configure(5, animDirection, animDelay, animStepSize, boundsWidth, animPhase);
                return;
            }

            // In direction 0 the old page sits one full width to the left of the new one, and both
            // move with the offset. Example: width 240 and offset 100 put the old page at -140 and
            // the new one at 100. Direction 1 swaps the two positions.
            if (animDirection == 0) {
                if (scaledImage != null) {
                    graphics.drawScaled(scaledImage, 0 - (boundsWidth - offset), 0, boundsWidth, boundsHeight, 0, 0, scaledImage.getWidth(), scaledImage.getHeight());
                }

                if (pageImage != null) {
                    graphics.drawImage(pageImage, offset, 0);
                }
            } else {
                if (scaledImage != null) {
                    graphics.drawScaled(scaledImage, offset, 0, boundsWidth, boundsHeight, 0, 0, scaledImage.getWidth(), scaledImage.getHeight());
                }

                if (pageImage != null) {
                    graphics.drawImage(pageImage, offset - boundsWidth, 0);
                }
            }
        } else if (super.viewMode != 3) {
            // Renderer modes, other than superclass view mode 3, have the skin load its resources
            // and then let the renderer paint.
            if (renderer != null) {
                skin.loadResources();
                renderer.paint(graphics, super.viewMode);
            }
        } else {
            super.onPaint(graphics);
        }

        // debugText is drawn one line per newline character. The text after the last newline is
        // drawn as a final line, even when it is empty.
        for (offset = 0; offset < debugText.length(); ++offset) {
            if (debugText.charAt(offset) == 10) {
                // Each completed line is drawn at the next row, and the line buffer is cleared.
                drawLine(graphics, tempLine, row++);
                tempLine = "";
            } else {
                tempLine = new StringBuffer().append(tempLine).append(debugText.charAt(offset)).toString();
            }
        }

        drawLine(graphics, tempLine, row++);
    }

    public synchronized void onKeyPress(int key) {
        // Keys are dropped entirely while the host is opening a device URL.
        if (ignoreInput) {
            return;
        }

        // Any exception raised while handling a key is swallowed, so a failing handler leaves the
        // key unprocessed and does not propagate.
        try {
            if (mode == 0) {
                // Keys are ignored while a fade is running.
                if (autoAnimate && transitionActive) {
                    return;
                }

                // Any key hides the history arrows and resets the idle count that brings them
                // back.
                if (arrowsVisible) {
                    arrowsVisible = false;
                    requestRepaint();
                }

                idleTicks = 0;
                int nextIndex;
                // When not busy on a tabbed document, key 16 moves to the previous page and key 18
                // to the next, within 0 and pageCount-1.
                if (super.busy == 0 && pageMode == 1 && tabCount > 0 && (key == 16 || key == 18)) {
                    nextIndex = pageIndex;
                    if (key == 16 && nextIndex - 1 >= 0) {
                        --nextIndex;
                    } else if (key == 18 && nextIndex + 1 < pageCount) {
                        ++nextIndex;
                    }

                    // The switch happens only if extractPage finds that page's bytes. The key is
                    // consumed either way.
                    if (nextIndex != pageIndex) {
                        if (extractPage(currentEntry.data, nextIndex) != null) {
                            gotoPage(nextIndex);
                        }

                        return;
                    }

                    // Key 18 on the last page is consumed, while key 16 on the first page goes on
                    // to the superclass.
                    if (key == 18) {
                        return;
                    }
                }

                // Keys 21 and 22 go to the document's soft key with the accesskey soft1 or soft2.
                // A matching key without an action still consumes the press.
                if (super.busy == 0 && (key == 21 || key == 22)) {
                    for (nextIndex = 0; nextIndex < softKeyCount; ++nextIndex) {
                        if (key == 21 && softKeys[nextIndex].key.compareTo("soft1") == 0 || key == 22 && softKeys[nextIndex].key.compareTo("soft2") == 0) {
                            if (softKeys[nextIndex].target != null) {
                                // The action is resolved against the page's base URL before
                                // navigating.
                                navigate(resolveUrl(super.page.baseUrl, softKeys[nextIndex].target), 0, false);
                            }

                            return;
                        }
                    }

                    // Key 22 with no document soft key calls resolveIndex when the superclass
                    // allows exit.
                    if (key == 22 && super.exitAllowed) {
                        AppCommon.resolveIndex(pageImage, getClass(), false);
                        return;
                    }
                }

                // Key 20 on an animated view captures the current page so that the load it
                // triggers slides in.
                if (super.busy == 0 && key == 20 && super.animated) {
                    captureSnapshot();
                    super.animateNextLoad = true;
                }

                super.setRepeatEnabled(true);
                super.onKeyPress(key);
            } else if (mode == 2) {
                if (key == 16 && animDirection == 1) {
                    animator.stop();
                    endTransition();
                    mode = 0;
                    requestRepaint();
                }

                if (key == 18 && animDirection == 0) {
                    animator.stop();
                    endTransition();
                    mode = 0;
                    requestRepaint();
                }
            } else {
                // In renderer mode keys go to the renderer, and superclass key repeat is turned
                // off.
                super.setRepeatEnabled(false);
                if (renderer != null) {
                    renderer.keyPressed(key);
                }
            }
        } catch (Exception e) {
        }

    }

    public void onKeyRepeat(int key) {
        // Repeats follow the same routing as presses: the renderer in mode 1, and the superclass
        // otherwise.
        if (!ignoreInput) {
            if (mode == 1) {
                super.setRepeatEnabled(false);
                if (renderer != null) {
                    renderer.keyRepeated(key);
                }
            } else {
                super.onKeyRepeat(key);
            }
        }
    }

    /**
     * Every '#' becomes '0' before hex parsing, so "#ff0000" parses as "0ff0000", which is
     * 16711680. Null or malformed input returns the default.
     */
    private int parseColor(String color, int defaultColor) {
        try {
            return Integer.parseInt(color.replace('#', '0'), 16);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * Scans every tag and builds banners from image tags carrying a valign of top or bottom. A
     * later banner for the same edge replaces an earlier one, and an exception keeps whatever was
     * already built.
     */
    private void parseBanners(byte[] data, String title) {
        topBanner = null;
        bottomBanner = null;

        try {
            int i = 0;

            while (i < data.length) {
                if (data[i] == 60) {
                    int start = i++;
                    // findTagEnd moves the index past the tag. matchesAt returns 0 on a match, so
                    // a nonzero result skips the tag.
                    i = HtmlTagUtil.findTagEnd(data, i, false);
                    if (HtmlTagUtil.matchesAt(data, start + 1, i - 1, HtmlTagUtil.TAG_NT_IMG, true) != 0) {
                        continue;
                    }

                    String align;
                    int alignValue = 0;
                    // Align is case-insensitive: center gives 1, right gives 2, and anything else
                    // gives 0.
                    if ((align = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_ALIGN)) != null) {
                        align = align.toLowerCase();
                        if (align.compareTo("center") == 0) {
                            alignValue = 1;
                        } else if (align.compareTo("right") == 0) {
                            alignValue = 2;
                        }
                    }

                    // Width and height default to -1 and are replaced below when there is an image
                    // or alt text.
                    int width = HtmlTagUtil.getAttributeInt(data, start, data.length - 1, HtmlTagUtil.ATTR_WIDTH, -1);
                    int height = HtmlTagUtil.getAttributeInt(data, start, data.length - 1, HtmlTagUtil.ATTR_HEIGHT, -1);
                    int bgColor = 16777215;
                    String value;
                    if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_BGCOLOR)) != null) {
                        bgColor = parseColor(value, bgColor);
                    }

                    int txtColor = 0;
                    if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_TEXTCOLOR)) != null) {
                        txtColor = parseColor(value, txtColor);
                    }

                    int flags = 0;
                    // Only the exact option value overlap sets flag 1.
                    if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_OPTION)) != null && value.compareTo("overlap") == 0) {
                        flags |= 1;
                    }

                    String valign = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_VALIGN);
                    String imgUrl = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_SRC);

                    // Alt text has named entities decoded first, and then numeric ones.
                    String altText = HtmlConverter.decodeEntities(HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_ALT));
                    if (altText != null) {
                        altText = AppCommon.decodeNumericEntities(altText);
                    }

                    // Image tags without valign are not banners. An image is loaded only when
                    // there is a src.
                    if (valign != null) {
                        Bitmap image = null;
                        if (imgUrl != null) {
                            image = loadImage(imgUrl, title);
                        }

                        // A loaded image fixes the banner size. Without an image, alt text is one
                        // line tall and as wide as the area when overlapping, or its own width
                        // capped at the area. Example: 300 pixels of text on a 240 area gives 240.
                        if (image != null) {
                            width = image.getWidth();
                            height = image.getHeight();
                        } else if (altText != null) {
                            if ((flags & 1) != 0) {
                                width = boundsWidth;
                            } else {
                                int textWidth = getFont().getStringWidth(altText);
                                if (textWidth > boundsWidth) {
                                    width = boundsWidth;
                                } else {
                                    width = textWidth;
                                }
                            }

                            height = getFont().getHeight() + 4;
                        }

                        if (valign.compareTo("top") == 0) {
                            topBanner = new Banner(image, alignValue, width, height, altText, bgColor, txtColor, flags);
                        } else if (valign.compareTo("bottom") == 0) {
                            bottomBanner = new Banner(image, alignValue, width, height, altText, bgColor, txtColor, flags);
                        }
                    }
                } else {
                    ++i;
                }
            }
        } catch (Exception e) {
        }
    }

    private void parseTabs(byte[] data, String title) {
        // Tab state is reset first, so a document with fewer than 2 pages leaves no tabs.
        tabCount = 0;
        tabScroll = 0;
        tabs = null;
        if (pageCount < 2) {
            return;
        } else {
            tabs = new TabEntry[pageCount];

            try {
                int i = 0;

                while (i < data.length) {
                    if (data[i] == 60) {
                        int start = i++;
                        i = HtmlTagUtil.findTagEnd(data, i, false);
                        if (HtmlTagUtil.matchesAt(data, start + 1, i - 1, HtmlTagUtil.TAG_NT_TAB, true) == 0) {
                            // Tab tags beyond the page count are ignored, because parsing stops
                            // once every page has a tab.
                            if (tabCount >= tabs.length) {
                                return;
                            }

                            // The label is decoded from raw attribute bytes, and numeric entities
                            // are then decoded.
                            String labelValue = HtmlTagUtil.decodeTextRun(HtmlTagUtil.getAttributeBytes(data, start, data.length - 1, HtmlTagUtil.ATTR_LABEL), 0);
                            if (labelValue != null) {
                                labelValue = AppCommon.decodeNumericEntities(labelValue);
                            }

                            int bgColor = 16777215;
                            String value;
                            if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_BGCOLOR)) != null) {
                                bgColor = parseColor(value, bgColor);
                            }

                            int txtColor = 0;
                            if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_TXCOLOR)) != null) {
                                txtColor = parseColor(value, txtColor);
                            }

                            int selColor = 0;
                            if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_SELCOLOR)) != null) {
                                selColor = parseColor(value, selColor);
                            }

                            Bitmap image = null;
                            int iconIdValue = -1;
                            if ((value = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_SRC)) != null) {
                                if (value.startsWith("icon://")) {
                                    iconIdValue = Utils.parseIntOrDefault(value.substring(7), -1);
                                } else if (value.startsWith("res:/")) {
                                    image = ItemList.loadPictureFromUrl(value.substring(5));
                                } else {
                                    image = loadImage(value, title);
                                }
                            }

                            tabs[tabCount] = new TabEntry();
                            tabs[tabCount].label = labelValue;
                            tabs[tabCount].backgroundColor = bgColor;
                            tabs[tabCount].textColor = txtColor;
                            tabs[tabCount].selectedColor = selColor;
                            tabs[tabCount].icon = image;
                            tabs[tabCount].iconId = iconIdValue;
                            ++tabCount;
                        }
                    } else {
                        ++i;
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    private void parseBorder(byte[] data) {
        // Defaults mean no border. When several body tags are present, the last one sets each
        // value, and a missing bgcolor keeps the previous colour.
        borderColor = 16777215;
        horizontalBorder = 0;
        verticalBorder = 0;

        try {
            int i = 0;

            while (i < data.length) {
                if (data[i] == 60) {
                    int start = i++;
                    i = HtmlTagUtil.findTagEnd(data, i, false);
                    if (HtmlTagUtil.matchesAt(data, start + 1, i - 1, HtmlTagUtil.TAG_NT_BODY, true) != 0) {
                        continue;
                    }

                    String bgColor;
                    int defaultColor = 16777215;
                    if ((bgColor = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_BGCOLOR)) != null) {
                        borderColor = parseColor(bgColor, defaultColor);
                    }

                    // vspace sets the top and bottom thickness and hspace the left and right,
                    // matching how layoutContent insets the content.
                    horizontalBorder = HtmlTagUtil.getAttributeInt(data, start, data.length - 1, HtmlTagUtil.ATTR_VSPACE, 0);
                    verticalBorder = HtmlTagUtil.getAttributeInt(data, start, data.length - 1, HtmlTagUtil.ATTR_HSPACE, 0);
                } else {
                    ++i;
                }
            }
        } catch (Exception e) {
        }

    }

    private void parseSoftKeys(byte[] data) {
        // Only the count is reset. Slots past the new count keep old objects, but no code reads
        // them.
        softKeyCount = 0;

        try {
            int i = 0;

            while (i < data.length) {
                if (data[i] == 60) {
                    int start = i++;
                    i = HtmlTagUtil.findTagEnd(data, i, false);
                    if (HtmlTagUtil.matchesAt(data, start + 1, i - 1, HtmlTagUtil.TAG_NT_SOFTKEY, true) != 0) {
                        continue;
                    }

                    String accessKey;
                    String labelValue = HtmlConverter.decodeEntities(HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_LABEL));
                    String action = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_ACTION);
                    // Tags without an accesskey are skipped. The accesskey value, such as soft1 or
                    // soft2, is what key presses and labels match on.
                    if ((accessKey = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_ACCESSKEY)) == null) {
                        continue;
                    }

                    softKeys[softKeyCount] = new SoftKey(labelValue, action, accessKey);
                    ++softKeyCount;
                } else {
                    ++i;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * In page mode with viewMode 0, labels from the document's soft keys replace the given
     * titles.
     */
    public void setSoftLabels(String soft1, String soft2) {
        // The given titles apply unless the document defines its own soft keys, and a later soft
        // key with the same accesskey overrides an earlier one.
        String title1 = soft1;
        String title2 = soft2;
        if ((mode == 0 || mode == 2) && super.viewMode == 0) {
            int labelIndex;
            for (labelIndex = 0; labelIndex < softKeyCount; ++labelIndex) {
                if (softKeys[labelIndex].key.compareTo("soft1") == 0) {
                    title1 = softKeys[labelIndex].text;
                } else if (softKeys[labelIndex].key.compareTo("soft2") == 0) {
                    title2 = softKeys[labelIndex].text;
                }
            }
        }

        // A renderer skin of style 22 with no current entry shows an empty left label.
        if (mode == 1 && skin.style == 22 && currentEntry == null) {
            title1 = "";
        }

        super.setSoftLabels(title1, title2);
    }

    private synchronized void loadDocument(byte[] document, String base, boolean preserveView) {
        // Reloads with content loading enabled, the path used by history moves and plain loads.
        loadDocumentOpts(document, base, preserveView, true);
    }

    private synchronized void loadDocumentOpts(byte[] document, String base, boolean preserveView, boolean loadContent) {
        loadDocumentCore(document, base, preserveView, true, false);
    }

    private synchronized void loadDocumentCore(byte[] document, String base, boolean preserveView, boolean loadContent, boolean deviceMode) {
        // Topic data is read before anything else changes, so it is recorded even when the
        // document goes to the renderer.
        if (topicPending) {
            parseTopicInfo(document);
        }

        // Marquee state is reset, so a new top banner starts scrolling from its first character.
        this.marqueeOffset = 0;
        if (this.marqueeTimer != null) {
            this.marqueeTimer.stop();
            this.marqueeTimer = null;
        }

        this.pageMode = 0;
        // Pages are counted before parseTabs, which sizes the tab array from pageCount. The
        // launcher tag check sets mode, 1 for the renderer or 0 for pages.
        this.pageCount = this.countPages(document);
        this.mode = this.containsLauncherTag(document);
        this.parseBanners(document, base);
        this.parseTabs(document, base);
        this.parseBorder(document);
        this.parseSoftKeys(document);
        // In renderer mode the old superclass page is kept as lastDocument. Otherwise it is
        // cleared so the content load below builds a new one.
        if (this.mode == 1) {
            this.lastDocument = this.page;
        } else {
            this.page = null;
        }

        // Layout runs only after banners, tabs and border are parsed, because each of them reduces
        // the content rectangle.
        this.layoutContent();
        if (this.mode == 0) {
            if (this.pageCount < 2) {
                // A false loadContent means the layout is recomputed but the content is not
                // reloaded.
                if (loadContent) {
                    super.setContentEx(document, base, preserveView);
                }
            } else {
                // A fresh load starts at the page marked selected, or at 0. A layout-only pass
                // stays on the current page.
                int startPage;
                if (loadContent) {
                    startPage = this.findStartPage(document);
                } else {
                    startPage = this.pageIndex;
                }

                this.pageMode = 1;
                // Saved per-page states belong to the previous document and are discarded.
                this.pageStates = null;
                this.showPageOpts(document, base, startPage, preserveView, loadContent);
            }
        } else {
            // A requested release drops the renderer and skin before the renderer branch builds
            // new ones, and asks the VM to collect.
            if (this.releaseRequested) {
                this.releaseRequested = false;
                this.renderer = null;
                if (this.skin != null) {
                    this.skin.release(true);
                    this.skin = null;
                }

                System.gc();
            }

            if (this.renderer == null) {
                if (this.skin == null) {
                    this.skin = new SkinLoader();
                    this.skin.setCached(this.preserveDocument);
                    this.skin.parse(document);
                    // When the record store holds saved data, its DOCUMENT entry is loaded through
                    // this same method, rendered into pageImage, and the store is cleared so it is
                    // loaded once.
                    RecordStoreUtil.StoredRecord stored = RecordStoreUtil.readStoredData();
                    if (stored.dataLength != 0) {
                        this.pageBytes = stored.data;
                        JarStore store = new JarStore(stored.data);
                        byte[] storedDocument = store.readJarEntry("DOCUMENT");
                        store.clearStore();
                        this.loadDocumentCore(storedDocument, stored.text, false, true, true);
                        this.renderPageImage();
                        // The nested load set mode from the stored document, so it is set back to
                        // 1 for the renderer that follows.
                        this.mode = 1;
                        // An entry for the stored document is created only when no entry exists
                        // yet, and it keeps the raw stored bytes.
                        if (this.currentEntry == null) {
                            this.currentEntry = new PageData(AppCommon.asBytes(storedDocument), stored.text);
                            this.currentEntry.rawData = stored.data;
                        }

                        this.lastDocument = this.page;
                    }
                }

                this.renderer = new TimedScreen(this, super.host, this.skin);
            }

            // With no current entry the renderer gets no content. Otherwise it gets the rendered
            // page image.
            if (this.currentEntry == null) {
                this.renderer.setContent(null);
            } else {
                this.renderer.setContent(this.pageImage);
            }

            this.renderer.play();
            // A style of 21 makes the overlay be repainted into the page image.
            if (this.skin.style == 21) {
                this.refreshSnapshot();
            }

            // Requests a repaint once the renderer is playing, so the first renderer frame is
            // shown.
            this.requestRepaint();
        }

    }

    private void showPage(byte[] document, String base, int pageId, boolean preserveView) {
        // Loads the page's content as well as setting the index.
        showPageOpts(document, base, pageId, preserveView, true);
    }

    private void showPageOpts(byte[] document, String base, int pageId, boolean preserveView, boolean loadContent) {
        showPageCore(document, base, pageId, preserveView, loadContent, false);
    }

    /**
     * Does nothing when pageId is not a page of the document. Otherwise it records the index,
     * loads the page and scrolls the tab bar to show it (icon tabs are as wide as the page's icons).
     */
    private void showPageCore(byte[] document, String base, int pageId, boolean preserveView, boolean loadContent, boolean loading) {
        byte[] pageData = this.extractPage(document, pageId);
        if (pageData != null) {
            this.pageIndex = pageId;
            if (loadContent) {
                super.setContentOpts(pageData, base, preserveView, loading);
            }
            // Runs even when content is not loaded, so the tab bar follows pageIndex.
            this.scrollToTab(pageId);

        }
    }

    private void savePageState(int index) {
        // Only tabbed documents keep per-page states, and out-of-range indexes are ignored. The
        // array is allocated on first use with one slot per page.
        if (this.pageMode != 0 && index < this.pageCount) {
            if (this.pageStates == null) {
                this.pageStates = new PageData[this.pageCount];
            }

            // Slot objects are reused, so later saves for the same page overwrite the fields of
            // the same PageData.
            if (this.pageStates[index] == null) {
                this.pageStates[index] = new PageData(null, null);
            }

            this.captureState(this.pageStates[index]);
        } else {
            return;
        }
    }

    private void restorePageState(int index) {
        // Does nothing for a page that has never been saved, so such a page opens in its freshly
        // loaded state.
        if (this.pageMode != 0 && index < this.pageCount && this.pageStates != null && this.pageStates[index] != null) {
            this.applyState(this.pageStates[index]);
        } else {
            return;
        }
    }

    private void gotoPage(int index) {
        // The old page's state is saved before showPage changes pageIndex, and the new page's
        // state is applied after its content is loaded, because loading replaces the page fields.
        this.savePageState(this.pageIndex);
        this.showPage(this.currentEntry.data, this.currentEntry.url, index, false);
        this.restorePageState(index);
        this.refresh();
    }

    public void setContent(byte[] document, String base) {
        setContentEx(document, base, false);
    }

    public void setContentEx(byte[] document, String base, boolean preserveView) {
        byte[] data = null;
        int launcherTag = containsLauncherTag(document);
        // In renderer mode, a non-launcher document may be taken by the renderer itself. If it
        // accepts, view mode 0 is set and nothing else changes.
        if (mode == 1 && launcherTag == 0 && !preserveView && renderer != null && renderer.loadData(document, base)) {
            super.viewMode = 0;
            return;
        }

        if (mode == 1 && renderer != null) {
            renderer.stop();
        }

        // The area is resized to the current view size first, so the load lays out for the real
        // size.
        if (boundsWidth != getViewWidth() || boundsHeight != getViewHeight()) {
            setBounds(0, 0, getViewWidth(), getViewHeight());
        }

        // Server expressions are always expanded. Brace variables are expanded only in device
        // mode.
        data = HtmlTagUtil.expandServerExpressions(getClass(), document);
        if (deviceMode) {
            try {
                data = HtmlTagUtil.expandBraceVariables(getClass(), data, base);
                String prefix = "device:";
                // Compares the first seven bytes to the prefix. Data shorter than the prefix
                // throws, is caught, and the document loads normally.
                if (prefix.compareTo(new String(data, 0, prefix.length())) == 0) {
                    super.setShowBackground(false);
                    // Input is blocked for the duration of the host call, and the document is not
                    // loaded.
                    ignoreInput = true;
                    super.host.openUrl(new String(data));
                    ignoreInput = false;
                    return;
                }
            } catch (Exception x) {
                ignoreInput = false;
            }
        }

        // Launcher documents do not enter history. Other documents clear the forward ring and push
        // the current entry back.
        if (launcherTag != 1) {
            clearForward();
            pushToBack(true);
        }

        // A reload that keeps the view captures the current page first, so it can slide out.
        if (preserveView && super.animated) {
            captureSnapshot();
        }

        // The animated path loads the new page, then switches to mode 2. resolveImages is deferred
        // through pendingCommit until the slide ends in confirmStep or endTransition.
        if (super.animated && (super.animateNextLoad || preserveView)) {
            // The animated path lays out without preserving the view. Mode 2 with animStarted
            // false makes the next paint render the new page and start the slide.
            loadDocument(data, base, false);
            super.animateNextLoad = false;
            arrowsVisible = true;
            animStarted = false;
            pendingCommit = true;
            animPhase = 0;
            mode = 2;
            animDirection = 0;
            requestRepaint();
        } else {
            loadDocument(data, base, true);
            // A non-animated reload that keeps the view drops the page image, so a stale frame is
            // not drawn.
            if (preserveView && pageImage != null) {
                pageGraphics = null;
                pageImage.dispose();
                pageImage = null;
            }
        }

        // The new entry is created after pushToBack, so that the ring receives the previous
        // currentEntry and not this one.
        if (launcherTag != 1) {
            // The entry keeps the expanded bytes and the last raw record data, which the renderer
            // path may have set.
            currentEntry = new PageData(data, base);
            currentEntry.rawData = null;
            currentEntry.rawData = pageBytes;
        }

    }

    private boolean matchesAt(byte[] data, int offset, byte[] pattern) {
        // Reading past the end of data throws, which is caught and reported as no match.
        try {
            for (int i = 0; i < pattern.length; ++i) {
                if (data[offset + i] != pattern[i]) {
                    return false;
                }
            }

            return true;
        } catch (Exception x) {
            return false;
        }
    }

    private int countTags(byte[] doc, byte[] tag) {
        // Counts each '<' directly followed by the tag bytes. No boundary after the tag name is
        // checked.
        int n = 0;

        for (int i = 0; i < doc.length; ++i) {
            if (doc[i] == 60 && this.matchesAt(doc, i + 1, tag)) {
                ++n;
            }
        }

        return n;
    }

    private int countPages(byte[] data) {
        // Html and launcher tags both count as pages, but extractPage delimits pages by html tags
        // alone.
        return countTags(data, HtmlTagUtil.TAG_HTML) + countTags(data, HtmlTagUtil.TAG_NT_LAUNCHER);
    }

    private int containsLauncherTag(byte[] doc) {
        // Returns an int because loadDocumentCore stores it straight into mode: 1 for the renderer
        // and 0 for a page.
        for (int i = 0; i < doc.length; ++i) {
            if (doc[i] == 60 && this.matchesAt(doc, i + 1, HtmlTagUtil.TAG_NT_LAUNCHER)) {
                return 1;
            }
        }

        return 0;
    }

    private byte[] extractPage(byte[] data, int pageIndex) {
        // Finds the html tag at the requested position and the next html tag after it. Returns
        // null when there are fewer pages than pageIndex+1 or the index is negative.
        int currentIndex = 0;
        int startOffset = -1;
        int endOffset = -1;

        byte[] result = null;
        for (int i = 0; i < data.length; ++i) {
            if (data[i] == '<') {
                if (this.matchesAt(data, i + 1, HtmlTagUtil.TAG_HTML)) {
                    // Once a start is found, the next html tag marks the end, and the scan stops.
                    if (startOffset != -1) {
                        endOffset = i;
                        break;
                    }

                    if (currentIndex == pageIndex) {
                        startOffset = i;
                    }

                    ++currentIndex;
                }
            }
        }

        if (startOffset == -1) {
            return null;
        } else {
            int length;
            if (endOffset != -1) {
                // The page runs up to the next page's '<'. For example, a page starting at 10
                // with the next one at 50 copies 50 - 10 = 40 bytes.
                length = endOffset - startOffset;
            } else {
                // The last page runs to the end of the data, so any trailing bytes belong to it.
                length = data.length - startOffset;
            }

            result = new byte[length];
            System.arraycopy(data, startOffset, result, 0, length);

            return result;
        }
    }

    private int findStartPage(byte[] doc) {
        // Returns the index of the first html tag carrying the selected attribute. Without one, or
        // on any exception, it returns 0.
        int n = 0;

        try {
            for (int i = 0; i < doc.length; ) {
                if (doc[i] == 60) {
                    int start = i++;
                    i = HtmlTagUtil.findTagEnd(doc, i, false);
                    if (HtmlTagUtil.matchesAt(doc, start + 1, i - 1, HtmlTagUtil.TAG_HTML, true) == 0) {
                        if (HtmlTagUtil.findAttribute(doc, start, doc.length - 1, HtmlTagUtil.ATTR_SELECTED) != -1) {
                            return n;
                        }

                        ++n;
                    }
                } else {
                    ++i;
                }
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private int findPageIndexById(byte[] doc, String id) {
        // Returns the index of the html tag whose id equals the given id, or -1 when none matches
        // or parsing fails. navigate then treats -1 as out of range.
        int n = 0;

        try {
            for (int i = 0; i < doc.length; ) {
                if (doc[i] == 60) {
                    int start = i++;
                    i = HtmlTagUtil.findTagEnd(doc, i, false);
                    if (HtmlTagUtil.matchesAt(doc, start + 1, i - 1, HtmlTagUtil.TAG_HTML, true) == 0) {
                        String pageId = HtmlTagUtil.getAttributeString(doc, start, doc.length - 1, HtmlTagUtil.ATTR_ID);
                        if (pageId != null && pageId.compareTo(id) == 0) {
                            return n;
                        }

                        ++n;
                    }
                } else {
                    ++i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The forward history is a ring like the back history. The slot just before forwardIndex
     * holds the newest entry, and a null there means there is nothing to go forward to.
     */
    public synchronized void goForward() {
        // Adding the length before taking the remainder keeps the index non-negative. With
        // forwardIndex = 0 and 8 slots this picks slot 7.
        int idx = (this.forwardIndex + this.forwardStack.length - 1) % this.forwardStack.length;
        // A null slot means the forward ring is empty, and nothing changes.
        if (this.forwardStack[idx] != null) {
            // The index moves back first. pushToBack is called without overwrite, so stepping
            // forward never sets stackFull.
            this.forwardIndex = idx;
            this.pushToBack(false);
            this.currentEntry = this.forwardStack[idx];
            // Reload order: the document, then the saved page for tabbed documents, then the saved
            // view state, because each step overwrites fields the next one sets.
            this.loadDocument(this.currentEntry.data, this.currentEntry.url, false);
            if (this.pageMode != 0) {
                this.showPage(this.currentEntry.data, this.currentEntry.url, this.currentEntry.pageIndex, false);
            }

            this.restoreState();
            // With animation, the previous page image is copied, the new one rendered, and a slide
            // started in direction 0. Without it, the view just refreshes.
            if (super.animated) {
                this.captureSnapshot();
                this.arrowsVisible = true;
                this.renderPageImage();
                // The page image is already rendered here, so the animation skips the first-frame
                // capture done in onPaint.
                this.animStarted = true;
                this.startSlide(0);
            } else {
                this.arrowsVisible = true;
                this.refresh();
            }
        }

    }

    public void clearForward() {
        // Empties every slot and restarts the ring at 0, which setContentEx does before each new
        // document enters history.
        for (int i = 0; i < this.forwardStack.length; ++i) {
            this.forwardStack[i] = null;
        }

        this.forwardIndex = 0;
    }

    public synchronized void goBack() {
        // Picks the newest back entry, one slot before backIndex. With backIndex 0 and 8 slots
        // that is slot 7.
        int idx = (this.backIndex + this.backStack.length - 1) % this.backStack.length;
        if (this.backStack[idx] != null) {
            this.backIndex = idx;
            // The current page goes to the forward ring before currentEntry is replaced, so
            // goForward can return to it.
            this.pushToForward();
            this.currentEntry = this.backStack[idx];
            this.loadDocument(this.currentEntry.data, this.currentEntry.url, false);
            if (this.pageMode != 0) {
                this.showPage(this.currentEntry.data, this.currentEntry.url, this.currentEntry.pageIndex, false);
            }

            this.restoreState();
            if (super.animated) {
                this.captureSnapshot();
                this.arrowsVisible = true;
                this.renderPageImage();
                this.animStarted = true;
                // The back slide uses direction 1, the mirror of goForward's.
                this.startSlide(1);
            } else {
                this.arrowsVisible = true;
                this.refresh();
            }
        } else if (!this.stackFull && Screen.backClosesView) {
            this.goLauncher(false);
        }

    }

    private void saveState() {
        // Stores the live page state into the current entry. Callers check that currentEntry and
        // page exist first.
        captureState(currentEntry);
    }

    private void captureState(PageData target) {
        // The array fields are assigned, not copied, so the entry shares the page's item and text
        // arrays.
        target.itemValues = this.page.itemValues;
        target.itemCount = this.page.itemCount;
        target.textValues = this.page.textValues;
        target.textCount = this.page.textCount;
        target.focusIndex = this.page.focusIndex;
        target.scrollOffset = this.page.scrollOffset;
        target.firstLine = this.page.firstLine;
        target.lastLine = this.page.lastLine;
        target.pageIndex = pageIndex;
    }

    private void restoreState() {
        applyState(currentEntry);
    }

    /**
     * The fields are set directly, then focusItem is called with the same index, so whatever
     * focusItem does on a change still runs.
     */
    private void applyState(PageData state) {
        this.page.itemValues = state.itemValues;
        this.page.itemCount = state.itemCount;
        this.page.textValues = state.textValues;
        this.page.textCount = state.textCount;
        this.page.focusIndex = state.focusIndex;
        this.page.scrollOffset = state.scrollOffset;
        this.page.firstLine = state.firstLine;
        this.page.lastLine = state.lastLine;
        this.page.focusItem(state.focusIndex);
    }

    /**
     * Pushes the current entry onto the forward ring. A one-slot ring stores nothing.
     */
    private void pushToForward() {
        if (this.forwardStack.length > 1) {
            if (this.currentEntry != null) {
                this.page.reset();
                this.saveState();
                this.forwardStack[this.forwardIndex] = this.currentEntry;
                // Adding the length keeps the sum positive. With 8 slots and forwardIndex 7, the
                // entry goes to slot 7, the index becomes 0, and slot 0 is cleared.
                this.forwardIndex = (this.forwardIndex + this.forwardStack.length + 1) % this.forwardStack.length;
                // Clearing the slot after the newest entry lets goForward and the arrows find the
                // end of the ring.
                this.forwardStack[this.forwardIndex] = null;
            }
        }
    }

    private void pushToBack(boolean allowOverwrite) {
        // Pushes the current entry onto the back ring. Nothing is pushed with a one-slot ring or
        // without a current page.
        if (backStack.length > 1) {
            if (currentEntry != null && page != null) {
                // page.reset() is called before the state is copied, so the saved state is what
                // remains after the clear.
                page.reset();
                saveState();
                backStack[backIndex] = currentEntry;
                backIndex = (backIndex + 1) % backStack.length;
                // On a wrap onto an occupied slot the oldest entry is dropped. With 8 slots, the
                // eighth push moves backIndex to slot 0, which still holds the first entry, so at
                // most 7 entries are kept.
                if (allowOverwrite && backStack[backIndex] != null) {
                    stackFull = true;
                }

                backStack[backIndex] = null;
            }
        }
    }

    public void resetDocument() {
        // Clears history and document layout. super.setBounds is used so the superclass gets the
        // full area without banner, border or tab insets.
        currentEntry = null;
        clearForward();

        for (int i = 0; i < backStack.length; ++i) {
            backStack[i] = null;
        }

        backIndex = 0;
        stackFull = false;
        page = null;
        pageMode = 0;
        pageCount = 0;
        topBanner = null;
        bottomBanner = null;
        tabCount = 0;
        tabs = null;
        super.setBounds(originX, originY, boundsWidth, boundsHeight);
    }

    public void navigate(String url, int focusMode, boolean allowBack) {
        // For tabbed documents, device:goto?next, device:goto?prev and device:goto?id=... switch
        // pages in place. Example: next on page 2 of 4 goes to page 3. Out-of-range or unknown
        // targets do nothing.
        if (currentEntry != null && pageMode == 1 && url.startsWith("device:goto?")) {
            String command = url.substring("device:goto?".length());
            int targetPage = pageIndex;
            if (command.toLowerCase().compareTo("next") == 0) {
                ++targetPage;
            } else if (command.toLowerCase().compareTo("prev") == 0) {
                --targetPage;
            } else {
                String id = Utils.getParameter(command, "id");
                if (id != null) {
                    targetPage = findPageIndexById(currentEntry.data, id);
                }
            }

            if (targetPage != pageIndex && targetPage >= 0 && targetPage < pageCount) {
                // A page switch never slides, even if a slide was queued.
                super.animateNextLoad = false;
                gotoPage(targetPage);
            }
        } else {
            // Other URLs stop the marquee. An offset of -1 keeps it still until the next load
            // resets it to 0.
            if (marqueeTimer != null) {
                marqueeTimer.stop();
                marqueeTimer = null;
            }

            marqueeOffset = -1;
            super.navigate(url, focusMode, allowBack);
        }

    }

    public boolean hasRenderer() {
        return renderer != null;
    }

    public void releaseRenderer() {
        // Drops the renderer and releases the skin at once, unlike requestRelease, which waits for
        // the next renderer load.
        renderer = null;
        if (skin != null) {
            skin.release(true);
            skin = null;
        }

        System.gc();
    }

    public void requestRelease() {
        releaseRequested = true;
    }

    public void resetRenderer() {
        if (renderer != null) {
            renderer.init();
        }

    }

    public void hideBackground() {
        super.setShowBackground(false);
    }

    public void flushRenderer() {
        // Pauses and stops the renderer. A skin with a nonzero loopCount is released, with the
        // release argument true only when loopCount is 2.
        if (renderer != null) {
            renderer.pause();
            renderer.stop();
            if (skin.loopCount != 0) {
                skin.release(skin.loopCount == 2);
            }
        }

    }

    public boolean isRendererMode() {
        return mode == 1;
    }

    public void setDeviceMode(boolean enabled) {
        deviceMode = enabled;
    }

    /**
     * State 6 is the idle tick. Once 5 ticks have passed with the arrow hidden, arrowsVisible is
     * set, so the history arrows return after a pause. Any other state restarts the timer.
     */
    public void onProgress(int type) {
        if (type == 6) {
            // Idle ticks are handled only while the slide ticker is not running.
            if (animator == null || !animator.isRunning()) {
                // With the arrows showing in an untabbed page, a repaint is requested only when
                // there is a back or forward entry to point at.
                if (arrowsVisible && tabCount == 0 && mode == 0) {
                    int backSlot = (backIndex + backStack.length - 1) % backStack.length;
                    int forwardSlot = (forwardIndex + forwardStack.length - 1) % forwardStack.length;
                    if (backStack[backSlot] != null || forwardStack[forwardSlot] != null) {
                        requestRepaint();
                    }

                    return;
                } else {
                    // Ticks are counted only while the arrow blink is in its zero phase.
                    if (arrowAnimator.getValue(0) == 0) {
                        ++idleTicks;
                    }

                    if (idleTicks >= 5) {
                        idleTicks = 0;
                        arrowsVisible = true;
                    }

                }
            }
        } else {
            // Any other progress state repaints the view.
            requestRepaint();
        }
    }

    public boolean confirmStep(int type, int direction) {
        // Returns true only for type 6.
        boolean ok = false;
        // Type 1 ends a fade: the saved mode (or 0) is restored and the snapshot freed. Type 6
        // hides the arrows, type 5 ends a slide with any deferred image load, and any other type
        // returns to page mode.
        if (type == 1) {
            if (savedMode == -1) {
                mode = 0;
            } else {
                mode = savedMode;
            }

            requestRepaint();
            if (snapshot != null) {
                snapshotGraphics = null;
                snapshot.dispose();
                snapshot = null;
            }

            transitionActive = false;
            System.gc();
        } else if (type == 6) {
            idleTicks = 0;
            arrowsVisible = false;
            ok = true;
        } else if (type == 5) {
            mode = 0;
            if (pendingCommit) {
                resolveImages(false, false);
                pendingCommit = false;
            }

            endTransition();
            requestRepaint();
        } else {
            mode = 0;
            requestRepaint();
        }

        return ok;
    }

    public void captureSnapshot() {
        // The slide buffer is allocated once, at the size of the bounds on the first call. It is
        // half size when the area is 480 or more wide and scaling is supported, so 480x272 gives
        // 240x136.
        if (scaledImage == null) {
            if (boundsWidth >= 480 && CanvasPainter.isScalingSupported()) {
                scaledImage = Bitmap.create(boundsWidth / 2, boundsHeight / 2);
            } else {
                scaledImage = Bitmap.create(boundsWidth, boundsHeight);
            }

            scaledGraphics = scaledImage.getGraphics();
        }

        // Copies the current page image into the buffer. Without a page image, the buffer keeps
        // its previous contents.
        if (scaledImage != null && pageImage != null) {
            if (boundsWidth >= 480 && CanvasPainter.isScalingSupported()) {
                scaledGraphics.drawScaled(pageImage, 0, 0, boundsWidth / 2, boundsHeight / 2, 0, 0, pageImage.getWidth(), pageImage.getHeight());
            } else {
                scaledGraphics.drawScaled(pageImage, 0, 0, boundsWidth, boundsHeight, 0, 0, pageImage.getWidth(), pageImage.getHeight());
            }
        }

    }

    public void renderPageImage() {
        if (pageImage == null) {
            pageImage = Bitmap.create(boundsWidth, boundsHeight);
            pageGraphics = pageImage.getGraphics();
        }

        // An image that no longer matches the bounds is disposed of and recreated at the current
        // size.
        if (pageImage.getWidth() != boundsWidth || pageImage.getHeight() != boundsHeight) {
            pageGraphics = null;
            pageImage.dispose();
            pageImage = null;
            pageImage = Bitmap.create(boundsWidth, boundsHeight);
            pageGraphics = pageImage.getGraphics();
        }

        CanvasPainter graphics = pageGraphics;
        graphics.setClip(originX, originY, boundsWidth, boundsHeight);
        // Mirrors the mode-0 paint, but into the offscreen image, including the one-shot
        // skipNextPaint.
        if (super.repaintNeeded || super.viewMode != 1 && super.viewMode != 2) {
            paintBanners(graphics, skipNextPaint);
        }

        if (skipNextPaint) {
            skipNextPaint = false;
        } else {
            super.onPaint(graphics);
        }

        // History arrows appear only in superclass view mode 0 on untabbed pages outside the
        // renderer. The blink ticker starts on the first such render.
        if (arrowImage != null && super.viewMode == 0 && tabCount == 0 && mode != 1) {
            if (arrowAnimator != null && !arrowAnimator.isRunning()) {
                arrowAnimator.configure(6, 0, 1000, 0, 0, 0);
            }

            if (arrowsVisible) {
                // A zero blink value is the off phase, where nothing is drawn.
                boolean visible = arrowAnimator.getValue(0) != 0;
                if (!visible) {
                    return;
                }

                // The left half of the arrow bitmap is drawn 4 pixels from the left, vertically
                // centred, when a back entry exists.
                int slot = (backIndex + backStack.length - 1) % backStack.length;
                if (backStack[slot] != null) {
                    graphics.drawImageClipped(arrowImage, 4, (boundsHeight - arrowImage.getHeight()) / 2, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight());
                }

                // The right half is drawn 4 pixels from the right edge when a forward entry
                // exists.
                slot = (forwardIndex + forwardStack.length - 1) % forwardStack.length;
                if (forwardStack[slot] != null) {
                    graphics.drawImageClipped(arrowImage, boundsWidth - 4 - arrowImage.getWidth() / 2,
                            (boundsHeight - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight());
                }
            }

        }
    }

    public void startSlide(int direction) {
        // Enters slide mode and starts the ticker. The phase is passed in and then reset to 0 for
        // the next slide.
        mode = 2;
        animDirection = direction;
        animator.configure(5, animDirection, animDelay, animStepSize, boundsWidth, animPhase);
        animPhase = 0;
    }

    public void refreshSnapshot() {
        if (pageImage != null) {
            // Redraws the logo into the page image, if one exists.
            drawLogo(pageGraphics);
        }

    }

    public void setSkipRender(boolean skip) {
        // Overrides the superclass setter, so the suppression applies only to this class's next
        // mode-0 paint.
        suppressFlush = skip;
    }

    public boolean paintBackground(CanvasPainter graphics, int width, int height) {
        // Centres the page image in the given size while in page mode, and reports true in every
        // case.
        if (mode == 0 && pageImage != null) {
            graphics.drawImage(pageImage, (width - pageImage.getWidth()) / 2, (height - pageImage.getHeight()) / 2);
        }

        return true;
    }

    private void parseTopicInfo(byte[] data) {
        // Reads the first topics tag only. The message and expiry are stored together, and the
        // second message on its own.
        String message = null;
        String message2 = null;
        String expires = null;

        try {
            int i = 0;

            while (i < data.length) {
                if (data[i] != 60) {
                    ++i;
                } else {
                    int start = i++;
                    i = HtmlTagUtil.findTagEnd(data, i, false);
                    if (HtmlTagUtil.matchesAt(data, start + 1, i - 1, HtmlTagUtil.TAG_NT_TOPICS, true) == 0) {
                        message = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_TEXT);
                        message2 = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_TEXT2);
                        expires = HtmlTagUtil.getAttributeString(data, start, data.length - 1, HtmlTagUtil.ATTR_EXPIRE);
                        break;
                    }
                }
            }

            if (message != null && expires != null) {
                // Settings are written, URL-encoded, only when a value differs from the one
                // already held, which avoids a store write on every load.
                if (topicInfo.message == null || topicInfo.message.compareTo(message) != 0 || topicInfo.expires.compareTo(expires) != 0) {
                    RecordStoreUtil.putSetting("TOPIC_MSG", AppCommon.urlEncode(message));
                    RecordStoreUtil.putSetting("TOPIC_EXPIRE", AppCommon.urlEncode(expires));
                }

                topicInfo.message = message;
                topicInfo.expires = expires;
            }

            if (message2 != null) {
                if (topicInfo.message2 == null || topicInfo.message2.compareTo(message2) != 0) {
                    RecordStoreUtil.putSetting("TOPIC_MSG2", AppCommon.urlEncode(message2));
                }

                topicInfo.message2 = message2;
            }
        } catch (Exception e) {
        }

    }

    protected PageData getState() {
        // Returns null with no current entry. Otherwise the live state is captured first, so the
        // returned entry is current.
        if (currentEntry == null) {
            return null;
        }
        saveState();
        return currentEntry;
    }

    protected void setState(PageData state) {
        // Makes the entry current and reloads it, its page and its view state in the same order as
        // the history moves. A null state is ignored.
        if (state == null) {
            return;
        }

        currentEntry = state;
        this.loadDocument(currentEntry.data, currentEntry.url, false);
        if (pageMode != 0) {
            showPage(currentEntry.data, currentEntry.url, currentEntry.pageIndex, false);
        }

        restoreState();
        refresh();
    }

    private void endTransition() {
        // Frees key handling and commits deferred image loading. The flag is cleared so
        // confirmStep does not resolve images a second time.
        super.keyBusy = false;
        if (pendingCommit) {
            resolveImages(false, false);
        }

        pendingCommit = false;
    }

    private void drawLine(CanvasPainter g, String line, int lineNum) {
        // Draws a line in the small font at row lineNum+1. The text is drawn four times, offset by
        // one pixel around the centre in one colour, and once at the centre in another, to outline
        // it.
        g.setFont(AppFont.forSize(0));
        int height = AppFont.forSize(0).getHeight();
        int lines = getViewHeight() / height;
        int y = height * (lineNum + 1);
        g.setColorRgb(255, 255, 255);
        g.drawText(line, 1, 1 + y);
        g.drawText(line, 1, 3 + y);
        g.drawText(line, 0, 2 + y);
        g.drawText(line, 2, 2 + y);
        g.setColorRgb(255, 0, 0);
        g.drawText(line, 1, 2 + y);
    }

    public void setFieldValue(String text) {
        // In renderer mode the value goes to the renderer. Otherwise it goes to the superclass
        // page.
        if (isRendererMode()) {
            renderer.setFieldValue(text);
        } else {
            super.setFieldValue(text);
        }

    }

    /**
     * Holds the last topic texts and expiry, for comparison with newly parsed ones.
     */
    public class Topic {
        public String message;
        public String message2;
        public String expires;

        public Topic(String message, String message2, String expires) {
            this.message = message;
            this.message2 = message2;
            this.expires = expires;
        }
    }

    /**
     * A document soft key: text is its label, target the action URL, and key the accesskey matched
     * against soft1 and soft2.
     */
    public static class SoftKey {
        public String text;
        public String target;
        public String key;

        public SoftKey(String text, String target, String key) {
            this.text = text;
            this.target = target;
            this.key = key;
        }

        public SoftKey() {
        }
    }

    /**
     * One tab. An iconId of -1 means no numbered icon, and icon is used when not null.
     */
    public static class TabEntry {
        public String label;
        public int backgroundColor;
        public int textColor;
        public int selectedColor;
        public Bitmap icon;
        public int iconId;
    }

    /**
     * A top or bottom banner. align 0, 1 or 2 means left, centre or right, and flags bit 1 marks
     * overlapping text.
     */
    public static class Banner {
        public Bitmap image;
        public int align;
        public int width;
        public int height;
        public String text;
        public int color;
        public int textColor;
        public int flags;

        public Banner(Bitmap img, int align, int width, int height, String text, int color, int textColor, int flags) {
            this.image = img;
            this.align = align;
            this.width = width;
            this.height = height;
            this.text = text;
            this.color = color;
            this.textColor = textColor;
            this.flags = flags;
        }

        public Banner() {
        }
    }
}

/**
 * Renderer of a launcher skin (a document holding the launcher tag), run by DocumentCanvas in
 * its renderer mode. It paints the skin that SkinLoader parsed: background colour and image, the
 * page image behind the launcher, frames (banner bars at the top or bottom), texts (one bar per
 * topic line under the top frames) and sprites (the menu items). The items that carry a link (the
 * action attribute, SpriteEntry.action) take the focus in document order; the focused item is
 * drawn with its down image, or on a bgcolorsel box when it has none, and the select key opens its
 * link the way a page link is followed.
 *
 * A sprite may name a sequence (anime, SpriteEntry.animName); the sequence is drawn at anim_x,
 * anim_y (SpriteEntry.animX, animY) and steps one image per tick of its own timer at the
 * skin's frameRate (ticks per second, the launcher's stopframe attribute). With loopCount above 0
 * (the savemode attribute, which DocumentCanvas.flushRenderer also reads as its release mode) it
 * stops on the last image of the longest sequence after that many passes; with 0 it runs until
 * paused or stopped. Without a frame rate or sequences no timer runs.
 */
public class TimedScreen implements Countable {
    private DocumentCanvas canvas;
    private HostCallbacks host;
    private SkinLoader skin;
    // The image of the page behind the launcher, or null.
    private Bitmap content = null;
    // Index in skin.sprites of the focused item, -1 when no item has a link.
    private int focus;
    // Ticks played since the last stop; the image of a sequence is tick modulo its length.
    private int tick = 0;
    private RepeatTask timer = null;
    private boolean suspended = false;

    public TimedScreen(DocumentCanvas canvas, HostCallbacks host, SkinLoader skin) {
        this.canvas = canvas;
        this.host = host;
        this.skin = skin;
        this.focus = findFirstLink();
    }

    /**
     * Called when the view size changed, just before the canvas disposes its page image, so the
     * renderer lets go of it.
     */
    public void reset() {
        content = null;
    }

    public boolean isPlaying() {
        return timer != null;
    }

    /**
     * Stops the timer and draws nothing until resume, while the canvas releases the skin's images.
     * A stop in between does not cancel the suspension.
     */
    public void suspend() {
        suspended = true;
        cancelTimer();
    }

    public void resume() {
        suspended = false;
        startTimer();
        canvas.requestRepaint();
    }

    /**
     * Stops the timer and keeps the current images.
     */
    public void pause() {
        cancelTimer();
    }

    /**
     * Stops the timer and rewinds the sequences to their first image.
     */
    public void stop() {
        cancelTimer();
        tick = 0;
    }

    /**
     * Puts the launcher back to its first state (device:closemenu): focus on the first item and
     * the sequences on their first image.
     */
    public void init() {
        focus = findFirstLink();
        tick = 0;
        canvas.requestRepaint();
    }

    /**
     * Called by the canvas each time it enters renderer mode with this skin, after setContent:
     * (re)starts playing and asks for a repaint.
     */
    public void play() {
        suspended = false;
        startTimer();
        canvas.requestRepaint();
    }

    /**
     * state is the canvas's view mode. In modes 1 and 2 a page is being loaded (after an item was
     * chosen), so the load indicator is drawn over the launcher as BrowserView draws it.
     */
    public void paint(CanvasPainter graphics, int viewMode) {
        // While suspended, the canvas may have released the skin's images, so nothing of the skin
        // is read.
        if (suspended) {
            return;
        }

        int width = canvas.getViewWidth();
        int height = canvas.getViewHeight();
        AppFont font = canvas.getFont();
        int lineHeight = font.getHeight();
        graphics.setFont(font);
        graphics.setColor(skin.backgroundColor);
        graphics.fillRect(0, 0, width, height);
        if (content != null) {
            graphics.drawImage(content, 0, 0);
        }

        if (skin.image != null) {
            graphics.drawImage(skin.image, 0, 0);
        }

        // Top frames push top down and bottom frames pull bottom up; the topic bars start at the
        // final top, under all top frames.
        int top = 0;
        int bottom = height;
        int i;
        if (skin.frames != null) {
            for (i = 0; i < skin.frames.size(); ++i) {
                SkinLoader.FrameEntry frame = (SkinLoader.FrameEntry) skin.frames.elementAt(i);
                // A frame is a bar across the view: the height of its image, else its height
                // attribute, else one text line plus 4. valign bottom (data 1) stacks it from the
                // bottom, anything else from the top.
                int barHeight = lineHeight + 4;
                int itemWidth = 0;
                if (frame.image != null) {
                    barHeight = frame.image.getHeight();
                    itemWidth = frame.image.getWidth();
                } else {
                    if (frame.height > 0) {
                        barHeight = frame.height;
                    }

                    if (frame.label != null) {
                        itemWidth = font.getStringWidth(frame.label);
                    }
                }

                int y;
                if (frame.valign == 1) {
                    // Bottom frames stack upward: the first one sits at the very bottom of the
                    // view.
                    bottom -= barHeight;
                    y = bottom;
                } else {
                    y = top;
                    top += barHeight;
                }

                int x = frame.offsetX;
                if (frame.align == 1) {
                    // align 1 centres and 2 right-aligns, with offsetX added: width 240, image 100
                    // and align 1 give x = offsetX + 70.
                    x += (width - itemWidth) / 2;
                } else if (frame.align == 2) {
                    x += width - itemWidth;
                }

                graphics.setColor(frame.color);
                graphics.fillRect(0, y, width, barHeight);
                if (frame.image != null) {
                    graphics.drawImage(frame.image, x, y + frame.offsetY);
                } else if (frame.label != null) {
                    graphics.setColor(frame.textColor);
                    // (barHeight - lineHeight) / 2 is the margin above the line: a bar of 20 and a
                    // line of 12 give a text y of y + 16. Topic bars and sprite names use the same
                    // margin-plus-lineHeight placement.
                    graphics.drawText(frame.label, x, y + frame.offsetY + (barHeight - lineHeight) / 2 + lineHeight);
                }
            }
        }

        if (skin.texts != null) {
            for (i = 0; i < skin.texts.size(); ++i) {
                SkinLoader.TextEntry text = (SkinLoader.TextEntry) skin.texts.elementAt(i);
                if (text.text != null) {
                    graphics.setColor(text.backgroundColor);
                    graphics.fillRect(0, top, width, lineHeight + 4);
                    graphics.setColor(text.textColor);
                    graphics.drawText(text.text, (width - font.getStringWidth(text.text)) / 2, top + 2 + lineHeight);
                    top += lineHeight + 4;
                }
            }
        }

        if (skin.sprites != null) {
            for (i = 0; i < skin.sprites.size(); ++i) {
                SkinLoader.SpriteEntry sprite = (SkinLoader.SpriteEntry) skin.sprites.elementAt(i);
                boolean focused = i == focus;
                int imageWidth = 0;
                int itemHeight = lineHeight;
                if (sprite.image != null) {
                    // The extra 4 is the gap before the name; the focus box width counts it too.
                    imageWidth = sprite.image.getWidth() + 4;
                    itemHeight = Math.max(sprite.image.getHeight(), lineHeight);
                }

                if (focused && sprite.downImage == null) {
                    int itemWidth = imageWidth;
                    if (sprite.name != null) {
                        itemWidth += font.getStringWidth(sprite.name);
                    }

                    graphics.setColor(sprite.selectedBackgroundColor);
                    // The box reaches 2 pixels past the item on every side.
                    graphics.fillRect(sprite.left - 2, sprite.top - 2, itemWidth + 4, itemHeight + 4);
                }

                // downX and downY hold downimg_x and downimg_y, the place of the down image.
                if (focused && sprite.downImage != null) {
                    // A negative down coordinate falls back to the item's own left or top.
                    graphics.drawImage(sprite.downImage, sprite.downX >= 0 ? sprite.downX : sprite.left, sprite.downY >= 0 ? sprite.downY : sprite.top);
                } else if (sprite.image != null) {
                    graphics.drawImage(sprite.image, sprite.left, sprite.top);
                }

                // animX and animY hold anim_x and anim_y, the place of the sequence.
                Bitmap frameImage = getFrame(sprite.animName);
                if (frameImage != null) {
                    graphics.drawImage(frameImage, sprite.animX, sprite.animY);
                }

                if (sprite.name != null) {
                    graphics.setColor(focused ? sprite.selectedTextColor : sprite.textColor);
                    graphics.drawText(sprite.name, sprite.left + imageWidth, sprite.top + (itemHeight - lineHeight) / 2 + lineHeight);
                }
            }
        }

        if (viewMode == 1 || viewMode == 2) {
            // The overlay's step advances every 500 ms of wall time, independent of this
            // renderer's timer.
            AppCommon.drawOverlay(graphics, canvas, (int) (System.currentTimeMillis() / 500), viewMode == 2 ? 2 : 0, false);
        }
    }

    /**
     * Keys as CanvasScreen maps them: 16 left and 17 up move the focus to the previous item, 18
     * right and 19 down to the next one (both wrap), 20 (select) opens the focused item's link.
     */
    public void keyPressed(int key) {
        if (key == 20) {
            // Without a linked item, focus is -1 and the select key does nothing.
            if (focus != -1) {
                String link = ((SkinLoader.SpriteEntry) skin.sprites.elementAt(focus)).action;
                canvas.navigate(canvas.resolveUrl(host.getUrl(1), link), 0, false);
            }
        } else {
            moveFocus(key);
        }
    }

    /**
     * DocumentCanvas calls this from onKeyRepeat, the key-repeat event of CanvasScreen, so a held
     * arrow key keeps moving the focus. The select key is not repeated.
     */
    public void keyRepeated(int key) {
        moveFocus(key);
    }

    /**
     * The launcher takes no other document: false lets the canvas stop it and show the document
     * as a page.
     */
    public boolean loadData(byte[] document, String base) {
        return false;
    }

    public void setContent(Bitmap image) {
        content = image;
    }

    /**
     * Receives the text of the input box (null when cancelled) when the host brings the canvas
     * back. The launcher has no input field, so it only repaints.
     */
    public void setFieldValue(String text) {
        canvas.requestRepaint();
    }

    public void onTick(int id) {
        ++tick;
        // One pass is getLength() ticks, and the last image of the longest sequence is shown at
        // loopCount * length - 1: length 4 and loopCount 2 stop at tick 7, and 7 % 4 = 3.
        if (skin.loopCount > 0 && tick >= skin.loopCount * getLength() - 1) {
            cancelTimer();
        }

        canvas.requestRepaint();
    }

    private void startTimer() {
        // The same bound keeps play or resume from restarting a finished animation; only stop or
        // init, which set tick to 0, let it run again. The null check keeps repeated play or
        // resume calls from starting a second timer.
        if (timer == null && skin.frameRate > 0 && skin.sequences != null && (skin.loopCount <= 0 || tick < skin.loopCount * getLength() - 1)) {
            // Integer division: a frame rate of 3 gives a 333 ms period.
            timer = new RepeatTask(this, 0, 1000 / skin.frameRate, true);
            timer.start();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * The number of images of the longest sequence: one pass of the animation.
     */
    private int getLength() {
        // Starting at 1 keeps a pass at least one tick long when no sequence has images.
        int length = 1;
        for (int i = 0; i < skin.sequences.size(); ++i) {
            SkinLoader.SequenceEntry sequence = (SkinLoader.SequenceEntry) skin.sequences.elementAt(i);
            if (sequence.images != null && sequence.images.length > length) {
                length = sequence.images.length;
            }
        }

        return length;
    }

    /**
     * The current image of the sequence with this name, or null.
     */
    private Bitmap getFrame(String name) {
        if (name == null || skin.sequences == null) {
            return null;
        }

        for (int i = 0; i < skin.sequences.size(); ++i) {
            SkinLoader.SequenceEntry sequence = (SkinLoader.SequenceEntry) skin.sequences.elementAt(i);
            if (name.equals(sequence.name) && sequence.images != null && sequence.images.length > 0) {
                // Each sequence uses tick modulo its own length, so a shorter sequence loops
                // within one pass of the longest.
                return sequence.images[tick % sequence.images.length];
            }
        }

        return null;
    }

    private void moveFocus(int key) {
        int step = 0;
        if (key == 16 || key == 17) {
            step = -1;
        } else if (key == 18 || key == 19) {
            step = 1;
        }

        // focus is -1 also when skin.sprites is null, so this guard keeps the loop from touching a
        // missing list.
        if (step == 0 || focus == -1) {
            return;
        }

        int count = skin.sprites.size();
        int next = focus;
        do {
            // Adding count before % keeps the index non-negative when stepping back from 0. The
            // loop ends because focus != -1 means at least one sprite has a link; if the focused
            // sprite is the only one, the focus comes back to it.
            next = (next + step + count) % count;
        } while (((SkinLoader.SpriteEntry) skin.sprites.elementAt(next)).action == null);

        focus = next;
        canvas.requestRepaint();
    }

    /**
     * The index of the first sprite that carries a link, or -1.
     */
    private int findFirstLink() {
        if (skin.sprites != null) {
            for (int i = 0; i < skin.sprites.size(); ++i) {
                if (((SkinLoader.SpriteEntry) skin.sprites.elementAt(i)).action != null) {
                    return i;
                }
            }
        }

        return -1;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Wraps an MIDP Graphics; with no context every drawing call does nothing.
 */
public class CanvasPainter {

    static int ALIGN_DEFAULT = 1;
    static int FLAG_NONE = 0;
    static int ANCHOR_BOTTOM = Graphics.BOTTOM;
    static int ANCHOR_TOP = Graphics.TOP;
    static int ANCHOR_LEFT = Graphics.LEFT;
    static int ANCHOR_RIGHT = Graphics.RIGHT;
    static int TRANSFORM_IDENTITY = 1;
    static int TRANSFORM_FLIP = 2;

    private Graphics g = null;
    static int MIRROR_NONE = 0x00;
    static int MIRROR_X = 0x0100;
    static int MIRROR_Y = 0x0200;
    static int HALF_STEP = 0x0400;
    static int MIRROR_MASK = 0xff00;

    public CanvasPainter(Graphics context) {
        g = context;
    }

    public CanvasPainter() {
    }

    public void setFont(AppFont font) {
        if (g == null) {
            return;
        }

        g.setFont(font.font);
    }

    public void drawText(String text, int x, int y) {
        if (g == null) {
            return;
        }

        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void setColor(int color) {
        if (g == null) {
            return;
        }

        g.setColor(color);
    }

    public void setColorRgb(int r, int g2, int b) {
        if (g == null) {
            return;
        }

        g.setColor((r << 16) | (g2 << 8) | b);
    }

    /**
     * Alpha is ignored; only the color is set.
     */
    public void setColorOnly(int color, int alpha) {
        if (g == null) {
            return;
        }

        setColor(color);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (g == null) {
            return;
        }

        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (g == null) {
            return;
        }
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (g == null) {
            return;
        }
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public void fillArc(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        g.fillArc(x, y, w, h, 0, 360);
    }

    public void drawArc(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        g.drawArc(x, y, w, h, 0, 360);
    }

    public void setClip(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        g.setClip(x, y, w, h);
    }

    public void drawImage(Bitmap bitmap, int x, int y) {
        if (g == null) {
            return;
        }

        g.drawImage(bitmap.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImageClipped(Bitmap bitmap, int x, int y, int sx, int sy, int w, int h) {
        if (g == null) {
            return;
        }

        // Intersects the destination with the current clip so the bitmap region shows through only
        // inside both, then restores the clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int dstX = x;
        int dstY = y;
        int dstW = w;
        int dstH = h;

        if (dstX < clipX) {
            dstW -= (clipX - dstX);
            dstX = clipX;
        }
        if (dstY < clipY) {
            dstH -= (clipY - dstY);
            dstY = clipY;
        }
        if ((dstX + dstW) > (clipX + clipW)) {
            dstW -= ((dstX + dstW) - (clipX + clipW));
        }
        if ((dstY + dstH) > (clipY + clipH)) {
            dstH -= ((dstY + dstH) - (clipY + clipH));
        }

        g.setClip(dstX, dstY, dstW, dstH);
        // The image is offset by the source point so only the sx, sy region lands inside the clip.
        g.drawImage(bitmap.getImage(), x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void setStrokeStyle(int width) {
        if (g == null) {
            return;
        }

        g.setStrokeStyle(width);
    }

    public void reset() {
    }

    public void setDebug(boolean state) {
    }

    public void drawTiled(Bitmap source, int x, int y, int w, int h,
            int sx, int sy, int pw, int ph) {
        if (g == null) {
            return;
        }

        // Scales only when the area is one tile or a whole multiple of it; other sizes draw
        // nothing.
        if ((w == pw) && (h == ph)) {
            drawImageClipped(source, x, y, sx, sy, w, h);
        } else if (((w % pw) == 0) && ((h % ph) == 0)) {
            // This should fill the page given nice tile dimensions
            int c = w / pw;
            int r = h / ph;
            int tw = c * pw;
            int math;
            int i = 0;
            int x0, y0;
            int d;
            int[] fullIm;
            int[] titeIm = new int[pw * ph];

            source.getImage().getRGB(titeIm, 0, pw, sx, sy, pw, ph);

            fullIm = new int[w * h];
            for (x0 = 0; x0 < pw; x0++) {
                for (y0 = 0; y0 < ph; y0++) {
                    // Each source pixel is written as a scaleX by scaleY block, so the tile is scaled up,
                    // not repeated; a 4 by 4 tile in 8 by 8 gives 2 by 2 blocks.
                    i = c * x0;
                    d = r * y0;
                    for (int u = 0; u < c; u++) {
                        for (int v = 0; v < r; v++) {
                            math = titeIm[(y0 * pw) + x0];
                            fullIm[(d + v) * w + (i + u)] = math;
                        }
                    }
                }
            }
            g.drawRGB(fullIm, 0, w, x, y, w, h, true);

            titeIm = null;
            fullIm = null;
        }
    }

    public void drawImageRegion(Bitmap bitmap, int x, int y, int x2, int y2) {
        if (g == null) {
            return;
        }

        drawImageRegionAt(bitmap, x, y, x2, y2, false);
    }

    public void drawImageRegionAt(Bitmap bitmap, int x, int y, int orientationFlip, int placementFlip, boolean frame) {
        if (g == null) {
            return;
        }

        drawImage(bitmap, x, y);
    }

    public static boolean isSupported() {
        return true;
    }

    public void setSmooth(boolean s) {
    }

    public static boolean isCompact() {
        return (false);
    }

    /**
     * Blends each channel linearly, with stage clamped to [0, steps]; steps of 0 divides by zero.
     * Example: from 0x000000 to 0x640000 at 1 of 4 gives red 25, 0x190000.
     */
    public int blendColor(int colfromRGB, int coltoRGB, int steps, int stage) {
        int r, g2, b;

        if (stage < 0) {
            stage = 0;
        }

        if (stage > steps) {
            stage = steps;
        }

        r = (colfromRGB & 0x00ff0000) >> 16;
        g2 = (colfromRGB & 0x0000ff00) >> 8;
        b = colfromRGB & 0x000000ff;

        return (r + ((((coltoRGB & 0x00ff0000) >> 16) - r) * stage / steps)) << 16 | (g2 + ((((coltoRGB & 0x0000ff00) >> 8) - g2) * stage / steps)) << 8 | (b + (((coltoRGB & 0x000000ff) - b) * stage / steps));
    }

    public void drawPattern(int x, int y, int width, int height,
            int color1, int color2, int steps, int pattern) {
        if (g == null) {
            return;
        }

        if ((pattern & MIRROR_MASK) == MIRROR_NONE) { // plain fill
            setColorOnly(color1, steps);
            fillRect(x, y, width, height);
        } else {
            int lim_a = 1,
                    lim_b = 1,
                    sl_b = 1,
                    sl_a = 1;
            boolean flip = false;
            int span;

            // GRADIENT_VERTICAL draws one row per y, otherwise one column per x.
            if ((pattern & MIRROR_X) != 0) {
                // one full-width row per step down the height
                lim_b = height;
                sl_b = width;
                span = lim_b;
            } else {
                // one full-height column per step across the width
                lim_a = width;
                sl_a = height;
                span = lim_a;
                flip = true;
            }

            int p_a,
                    p_b,
                    lim;
            if ((pattern & HALF_STEP) == 0) { // gradient over the whole span
                lim = span;
            } else { // gradient mirrored around the middle
                // With GRADIENT_MIRRORED the color runs to endColor at the middle and back to
                // startColor at the far edge.
                lim = span / 2;
            }
            for (int u = 0; u < lim_a; u++) {
                for (int v = 0; v < lim_b; v++) {
                    p_a = flip ? u : v;
                    if (p_a < lim) {
                        p_b = blendColor(color1, color2, lim, p_a);
                    } else {
                        p_b = blendColor(color1, color2, lim, (span - p_a));
                    }
                    setColorOnly(p_b, steps);
                    fillRect(x + u, y + v, sl_b, sl_a);
                }
            }
        }
    }
}

/*
 * Wraps a MIDP Graphics context so screens can draw through one object, and each drawing call
 * returns without effect when no context was given. Most methods forward straight to Graphics.
 * drawImageClipped shows a sub-rectangle of a bitmap by narrowing the clip and shifting the whole
 * image. drawScaled enlarges a tile through an ARGB pixel buffer. drawPattern paints gradients as
 * one-pixel strips whose colors come from blendColor.
 */
import javax.microedition.lcdui.Graphics;

public class CanvasPainter {

    static int ALIGN_DEFAULT = 1;
    static int FLAG_NONE = 0;
    static int ANCHOR_BOTTOM = Graphics.BOTTOM;
    static int ANCHOR_TOP = Graphics.TOP;
    static int ANCHOR_LEFT = Graphics.LEFT;
    static int ANCHOR_RIGHT = Graphics.RIGHT;
    static int TRANSFORM_IDENTITY = 1;
    static int TRANSFORM_FLIP = 2;

    /**
     * Stays null when the no-argument constructor is used; every drawing method checks it first
     * and then does nothing.
     */
    private Graphics g = null;
    static int GRADIENT_NONE = 0x00;
    /**
     * GRADIENT_ bits live in the second byte, so drawPattern masks pattern with 0xff00 and ignores
     * the low byte.
     */
    static int GRADIENT_VERTICAL = 0x0100;
    static int GRADIENT_HORIZONTAL = 0x0200;
    static int GRADIENT_MIRRORED = 0x0400;
    static int GRADIENT_MASK = 0xff00;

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

        // Anchored BOTTOM|LEFT, so y gives the bottom edge of the text box and x its left edge.
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void setColor(int color) {
        if (g == null) {
            return;
        }

        g.setColor(color);
    }

    public void setColorRgb(int red, int green, int blue) {
        if (g == null) {
            return;
        }

        // Packs the components as 0xRRGGBB, for example (255, 128, 0) becomes 0xFF8000; a
        // component above 255 spills into its neighbour's bits.
        g.setColor((red << 16) | (green << 8) | blue);
    }

    public void setColorOnly(int color, int alpha) {
        if (g == null) {
            return;
        }

        // Only the RGB value reaches Graphics; alpha is not applied, which matches
        // isAlphaSupported returning false.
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

    public void fillOval(int x, int y, int w, int h) {
        if (g == null) {
            return;
        }

        // A full 0 to 360 degree arc fills the ellipse inscribed in the w by h box.
        g.fillArc(x, y, w, h, 0, 360);
    }

    public void drawOval(int x, int y, int w, int h) {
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

        // The caller's clip is saved so it can be intersected with the target rectangle now and
        // restored after drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int dstX = x;
        int dstY = y;
        int dstW = w;
        int dstH = h;

        // Trims the w by h destination to the current clip; for example x 10 with clip starting at
        // 15 gives dstX 15 and a width 5 smaller.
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
        // The whole image is drawn shifted by (-sx, -sy), so the bitmap pixel at (sx, sy) lands on
        // (x, y) and the narrowed clip hides everything outside the region.
        g.drawImage(bitmap.getImage(), x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so later drawing is not limited to this region.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void setStrokeStyle(int width) {
        if (g == null) {
            return;
        }

        g.setStrokeStyle(width);
    }

    public void beginPaint() {
    }

    public void endPaint(boolean state) {
    }

    public void drawScaled(Bitmap source, int x, int y, int w, int h,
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
            int scaleX = w / pw;
            int scaleY = h / ph;
            int tw = scaleX * pw;
            int pixel;
            int blockX = 0;
            int x0, y0;
            int blockY;
            int[] pixels;
            int[] tilePixels = new int[pw * ph];

            // Reads the pw by ph tile starting at (sx, sy) into tilePixels as ARGB, with a row
            // length of pw.
            source.getImage().getRGB(tilePixels, 0, pw, sx, sy, pw, ph);

            pixels = new int[w * h];
            for (x0 = 0; x0 < pw; x0++) {
                for (y0 = 0; y0 < ph; y0++) {
                    // Each source pixel is written as a scaleX by scaleY block, so the tile is scaled up,
                    // not repeated; a 4 by 4 tile in 8 by 8 gives 2 by 2 blocks.
                    blockX = scaleX * x0;
                    // For example tile pixel (1, 2) at scale 2 fills the 2 by 2 block whose
                    // top-left is (2, 4) in the output buffer.
                    blockY = scaleY * y0;
                    for (int u = 0; u < scaleX; u++) {
                        for (int v = 0; v < scaleY; v++) {
                            pixel = tilePixels[(y0 * pw) + x0];
                            pixels[(blockY + v) * w + (blockX + u)] = pixel;
                        }
                    }
                }
            }
            // The buffer has row length w, and processAlpha true keeps transparent tile pixels
            // transparent.
            g.drawRGB(pixels, 0, w, x, y, w, h, true);

            tilePixels = null;
            pixels = null;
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

    public static boolean isScalingSupported() {
        return true;
    }

    public void setSmooth(boolean s) {
    }

    public static boolean isAlphaSupported() {
        return (false);
    }

    /**
     * Linearly interpolates each RGB channel from colfromRGB toward coltoRGB by stage/steps, with
     * stage clamped to 0..steps and any alpha byte dropped; steps must be positive, since zero
     * would divide by zero. Example: from 0x000000 to 0xFF0000 with steps 4 and stage 1, red is
     * 255*1/4 = 63, which gives 0x3F0000.
     */
    public int blendColor(int colfromRGB, int coltoRGB, int steps, int stage) {
        int red, green, blue;

        if (stage < 0) {
            stage = 0;
        }

        if (stage > steps) {
            stage = steps;
        }

        red = (colfromRGB & 0x00ff0000) >> 16;
        green = (colfromRGB & 0x0000ff00) >> 8;
        blue = colfromRGB & 0x000000ff;

        return (red + ((((coltoRGB & 0x00ff0000) >> 16) - red) * stage / steps)) << 16 | (green + ((((coltoRGB & 0x0000ff00) >> 8) - green) * stage / steps)) << 8 | (blue + (((coltoRGB & 0x000000ff) - blue) * stage / steps));
    }

    public void drawPattern(int x, int y, int width, int height,
            int startColor, int endColor, int alpha, int pattern) {
        if (g == null) {
            return;
        }

        // With no gradient bits set, the rectangle is filled once with startColor.
        if ((pattern & GRADIENT_MASK) == GRADIENT_NONE) { // plain fill
            setColorOnly(startColor, alpha);
            fillRect(x, y, width, height);
        } else {
            int columns = 1,
                    rows = 1,
                    stripWidth = 1,
                    stripHeight = 1;
            boolean flip = false;
            int span;

            // GRADIENT_VERTICAL draws one row per y, otherwise one column per x.
            if ((pattern & GRADIENT_VERTICAL) != 0) {
                // one full-width row per step down the height
                rows = height;
                stripWidth = width;
                span = rows;
            } else {
                // one full-height column per step across the width
                columns = width;
                stripHeight = height;
                span = columns;
                flip = true;
            }

            int position,
                    color,
                    gradientLength;
            if ((pattern & GRADIENT_MIRRORED) == 0) { // gradient over the whole span
                gradientLength = span;
            } else { // gradient mirrored around the middle
                // With GRADIENT_MIRRORED the color runs to endColor at the middle and back to
                // startColor at the far edge.
                gradientLength = span / 2;
            }
            for (int u = 0; u < columns; u++) {
                for (int v = 0; v < rows; v++) {
                    // The row index v is used for vertical gradients and the column index u for
                    // horizontal ones, so the color changes only along that axis.
                    position = flip ? u : v;
                    if (position < gradientLength) {
                        color = blendColor(startColor, endColor, gradientLength, position);
                    } else {
                        // Reached only when mirrored, because gradientLength otherwise equals
                        // span; the stage counts back from the far edge. Example span 10, length
                        // 5: position 5 gives stage 5, endColor; position 7 gives stage 3. With
                        // span 9, position 4 gives stage 5, which is clamped to 4.
                        color = blendColor(startColor, endColor, gradientLength, (span - position));
                    }
                    setColorOnly(color, alpha);
                    // Each strip is one pixel thick along the gradient axis and spans the full
                    // size on the other axis.
                    fillRect(x + u, y + v, stripWidth, stripHeight);
                }
            }
        }
    }
}

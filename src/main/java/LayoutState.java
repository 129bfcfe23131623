/**
 * Render state of one block drawn by BrowserView: the whole page, or one cell of a table box
 * (each cell is drawn as a nested block with its own state). Fields only.
 */
public class LayoutState
{
    /** Area of the block on screen; the page view, or the cell's box. */
    public Rect bounds = new Rect();
    /** Clip of the block: its bounds cut to the enclosing block's area; null when they do not meet. */
    public Rect clip = new Rect();

    /** Background colour, the start colour of the gradient. */
    public int backgroundColor;
    /** End colour of the background gradient. */
    public int gradientColor;
    /** Gradient direction: 0 vertical, 1 horizontal, otherwise a plain fill. */
    public int gradientType;
    /** Text colour of the focused element. */
    public int focusTextColor;
    /** Text colour. */
    public int textColor;
    /** Frame colour of the focused element. */
    public int focusColor;
    /** Colour of buttons and of the drop-down arrow of selects. */
    public int buttonColor;
    /** Colour of the margin area, filled when margin is above 0. */
    public int fillColor;
    /** Colour of the top and left edge of the border. */
    public int highlightColor;
    /** Colour of the bottom and right edge of the border. */
    public int shadowColor;

    /** Border width of the table box the cell belongs to. */
    public int borderWidth;
    /** Width of the block's own border line: 1 or 0. */
    public int border;
    /** Margin between bounds and border. */
    public int margin;
    /** Horizontal padding inside the border. */
    public int paddingX;
    /** Vertical padding inside the border. */
    public int paddingY;

    /** Y position of the first drawn line within the content. */
    public int scrollTop;
    /** Extra scroll within the first drawn line. */
    public int scrollOffset;
    /** Offset in the page data of the first record to draw. */
    public int startOffset;
    /** Offset in the page data where drawing stops. */
    public int endOffset;

    /** Point to hit-test, or Integer.MAX_VALUE when only painting. */
    public int hitX;
    /** Point to hit-test, or Integer.MAX_VALUE when only painting. */
    public int hitY;
    /** Offset of the element found under hitX/hitY, or -1. */
    public int hitOffset;
    /** 1 when a hit anywhere in the block selects its single link. */
    public int wholeBoxHit;
    /** 1 when the focus lies in this block (it is drawn in its focus colours). */
    public int focused;

    /** Background image tiled behind the content, or null. */
    public Bitmap backgroundImage;
    /** Horizontal offset of the background tiles. */
    public int backgroundX;
    /** Vertical offset of the background tiles. */
    public int backgroundY;
}

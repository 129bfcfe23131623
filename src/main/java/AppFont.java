import javax.microedition.lcdui.Font;

/**
 * フォントラッパークラス
 * Font を包む薄いラッパー
 */
public class AppFont {
    public Font font = null;

    /**
     * コンストラクタ
     * Font をラップ
     */
    private AppFont(Font f) {
        font = f;
    }

    /**
     * フォントサイズ取得
     */
    public int getFontSize() {
        if (font != null) {
            return font.getSize();
        }
        return 0;
    }

    /**
     * サイズ指定フォントファクトリ
     */
    static AppFont forSize(int size) {
        // The & 0xF8 clears the low three bits and keeps only the size bits; for example 0x09
        // becomes 8 (SIZE_SMALL).
        return new AppFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size & 0xF8));
    }

    /**
     * デフォルトフォントファクトリ
     */
    static AppFont getDefault() {
        return new AppFont(Font.getDefaultFont());
    }

    /**
     * 文字列幅取得
     */
    public int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * フォント高さ取得
     */
    public int getHeight() {
        return font.getHeight();
    }

    /**
     * start から maxChars 文字以内で availWidth に収まる終端位置を返す
     */
    public int fitCharCount(String text, int start, int maxChars, int availWidth) {
        // The result is start plus the number of characters, up to maxChars, whose width fits in
        // availWidth. If even one character is too wide, the result is start itself. maxChars must
        // not be larger than the remaining length, or substringWidth throws an exception.
        String sub = text.substring(start);
        int fit;
        // The loop stops one past the last count that fits, which is why 1 is subtracted on
        // return.
        for (fit = 1; fit <= maxChars && font.substringWidth(sub, 0, fit) <= availWidth; ++fit);
        return start + fit - 1;
    }

    /**
     * ベースライン位置（常に0）
     */
    public int getBaseline() {
        return 0;
    }

    /**
     * 行の高さ
     */
    public int getLineHeight() {
        return getHeight();
    }
}

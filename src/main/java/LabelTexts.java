/**
 * The browser's UI texts (BrowserView: soft keys, menu title, load error alert). They are filled
 * by KeyAction.load() with the other texts, from ids 80 to 87 of texts.dat.
 */
public class LabelTexts {
	/**
	 * Null until KeyAction.load() reads their ids; a missing id keeps the old value.
	 */
	public static String MENU_TITLE;
	public static String CLOSE;
	public static String LAUNCHER;
	public static String BACK;
	public static String CANCEL;
	public static String EXIT;
	public static String ERROR_TITLE;
	public static String ERROR_MESSAGE;
}

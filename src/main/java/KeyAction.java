/**
 * The UI texts, as static fields that the screens read. The texts themselves are not in the code:
 * load() reads them from "texts.dat", a stored ZIP archive holding one entry "<id>.STR" per text
 * (UTF-16LE), through ResourceLoader.loadStrings, which takes the archive from the storage record
 * (record store 3, so a "lang=" storage download changes the language) and falls back to the JAR
 * resource (packed at build time from src/main/storage/texts_ja.txt by src/build/PackTexts.java).
 * The fields of LabelTexts are filled by the same load, from the same table: each assignment in
 * load() names the text's id, and IDS lists every id in ascending order, the order in which the
 * entries are read from the one stream. Until load() has run, or where a text is missing, a field
 * keeps its previous value (null at first).
 */
public class KeyAction {
	// map screen (MapScreen's texts, set by BaseScreen.initSettings)
	public static String LABEL_LEFT;
	public static String NOTICE_TEXT;
	public static String HINT_TEXT;
	public static String STATUS_TEXT;
	public static String WARN_TEXT;
	public static String MODE_TEXT;
	public static String BOTTOM_TEXT;
	public static String DEFAULT_TEXT;
	public static String GUIDE_HINT;

	// map menu (MenuBase): title, then the items with codes 4, 7, 8, 9, 10, 11, 12
	public static String menuTitle;
	public static String spotDetailsLabel;
	public static String currentPositionLabel;
	public static String changeScaleLabel;
	public static String startGpsLogLabel;
	public static String stopGpsLogLabel;
	public static String settingsLabel;
	public static String closeMapLabel;

	// navigation settings page (SettingsPage); texts that are HTML are marked in texts_ja.txt
	public static String TITLE_TEXT;
	public static String ENTRY_TEMPLATE;
	public static String SUBMIT_LABEL;
	public static String CANCEL_MESSAGE;
	public static String CANCEL_BUTTON;
	public static String BANNER_TEXT;
	public static String LABEL_VOICE;
	public static String LABEL_ROUTE;
	public static String LABEL_HEADUP;
	public static String LABEL_VIBRATE;
	public static String LABEL_TRACK;
	public static String DESC_VOICE;
	public static String DESC_ROUTE;
	public static String DESC_HEADUP;
	public static String DESC_VIBRATE;
	public static String DESC_TRACK;
	public static String PREFIX_VOICE;
	public static String PREFIX_ROUTE;
	public static String PREFIX_HEADUP;
	public static String PREFIX_VIBRATE;
	public static String PREFIX_TRACK;
	public static String OPT_ON;
	public static String OPT_OFF;
	public static String VOICE_OPT_HIGH;
	public static String VOICE_OPT_MID;
	public static String VOICE_OPT_LOW;

	// route screen (SplashScreen)
	public static String loadingCancelLabel;
	public static String loadFailedOkLabel;
	public static String loadFailedText;

	// text input (InputTextBox)
	public static String inputTitle;
	public static String cancelLabel;
	public static String okLabel;

	// option list (ListScreen); EMPTY is compared by reference there
	public static String UP_ARROW;
	public static String DOWN_ARROW;
	public static String EMPTY;

	// the MIDlet's forms and alerts (mpfiaOR)
	public static String titleApp;
	public static String textWait;
	public static String textLoading;
	public static String textStorage;
	public static String textError;
	public static String labelOk;
	public static String labelBack;

	/** Every id below, ascending. */
	private static final int[] IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
			42, 43, 44, 45, 50, 51, 52, 55, 56, 57, 60, 61, 62, 65, 66, 67, 68, 69, 70, 71, 80, 81,
			82, 83, 84, 85, 86, 87 };

	public static void load() {
		// get reads s at each id's index in IDS, so the result must be indexed like IDS.
		String[] s = ResourceLoader.loadStrings("texts.dat", IDS, "UTF-8");
		// null when no texts.dat could be read. Every field then keeps its value, which is still
		// null on the first run.
		if (s == null) {
			return;
		}
		// Each field passes its current value, so a text missing from a later archive, such as
		// another language's, keeps the earlier one.
		LABEL_LEFT = get(s, 1, LABEL_LEFT);
		NOTICE_TEXT = get(s, 2, NOTICE_TEXT);
		HINT_TEXT = get(s, 3, HINT_TEXT);
		STATUS_TEXT = get(s, 4, STATUS_TEXT);
		WARN_TEXT = get(s, 5, WARN_TEXT);
		MODE_TEXT = get(s, 6, MODE_TEXT);
		BOTTOM_TEXT = get(s, 7, BOTTOM_TEXT);
		DEFAULT_TEXT = get(s, 8, DEFAULT_TEXT);
		GUIDE_HINT = get(s, 9, GUIDE_HINT);
		menuTitle = get(s, 10, menuTitle);
		spotDetailsLabel = get(s, 11, spotDetailsLabel);
		currentPositionLabel = get(s, 12, currentPositionLabel);
		changeScaleLabel = get(s, 13, changeScaleLabel);
		startGpsLogLabel = get(s, 14, startGpsLogLabel);
		stopGpsLogLabel = get(s, 15, stopGpsLogLabel);
		settingsLabel = get(s, 16, settingsLabel);
		closeMapLabel = get(s, 17, closeMapLabel);
		TITLE_TEXT = get(s, 20, TITLE_TEXT);
		ENTRY_TEMPLATE = get(s, 21, ENTRY_TEMPLATE);
		SUBMIT_LABEL = get(s, 22, SUBMIT_LABEL);
		CANCEL_MESSAGE = get(s, 23, CANCEL_MESSAGE);
		CANCEL_BUTTON = get(s, 24, CANCEL_BUTTON);
		BANNER_TEXT = get(s, 25, BANNER_TEXT);
		LABEL_VOICE = get(s, 26, LABEL_VOICE);
		LABEL_ROUTE = get(s, 27, LABEL_ROUTE);
		LABEL_HEADUP = get(s, 28, LABEL_HEADUP);
		LABEL_VIBRATE = get(s, 29, LABEL_VIBRATE);
		LABEL_TRACK = get(s, 30, LABEL_TRACK);
		DESC_VOICE = get(s, 31, DESC_VOICE);
		DESC_ROUTE = get(s, 32, DESC_ROUTE);
		DESC_HEADUP = get(s, 33, DESC_HEADUP);
		DESC_VIBRATE = get(s, 34, DESC_VIBRATE);
		DESC_TRACK = get(s, 35, DESC_TRACK);
		PREFIX_VOICE = get(s, 36, PREFIX_VOICE);
		PREFIX_ROUTE = get(s, 37, PREFIX_ROUTE);
		PREFIX_HEADUP = get(s, 38, PREFIX_HEADUP);
		PREFIX_VIBRATE = get(s, 39, PREFIX_VIBRATE);
		PREFIX_TRACK = get(s, 40, PREFIX_TRACK);
		OPT_ON = get(s, 41, OPT_ON);
		OPT_OFF = get(s, 42, OPT_OFF);
		VOICE_OPT_HIGH = get(s, 43, VOICE_OPT_HIGH);
		VOICE_OPT_MID = get(s, 44, VOICE_OPT_MID);
		VOICE_OPT_LOW = get(s, 45, VOICE_OPT_LOW);
		loadingCancelLabel = get(s, 50, loadingCancelLabel);
		loadFailedOkLabel = get(s, 51, loadFailedOkLabel);
		loadFailedText = get(s, 52, loadFailedText);
		inputTitle = get(s, 55, inputTitle);
		cancelLabel = get(s, 56, cancelLabel);
		okLabel = get(s, 57, okLabel);
		UP_ARROW = get(s, 60, UP_ARROW);
		DOWN_ARROW = get(s, 61, DOWN_ARROW);
		// Each read gives EMPTY a new object, so a copy taken before this load no longer matches
		// it by reference.
		EMPTY = get(s, 62, EMPTY);
		titleApp = get(s, 65, titleApp);
		textWait = get(s, 66, textWait);
		textLoading = get(s, 67, textLoading);
		textStorage = get(s, 68, textStorage);
		textError = get(s, 69, textError);
		labelOk = get(s, 70, labelOk);
		labelBack = get(s, 71, labelBack);
		// LabelTexts comes from the same pass, because the stream is walked only once, in id
		// order.
		LabelTexts.MENU_TITLE = get(s, 80, LabelTexts.MENU_TITLE);
		LabelTexts.CLOSE = get(s, 81, LabelTexts.CLOSE);
		LabelTexts.LAUNCHER = get(s, 82, LabelTexts.LAUNCHER);
		LabelTexts.BACK = get(s, 83, LabelTexts.BACK);
		LabelTexts.CANCEL = get(s, 84, LabelTexts.CANCEL);
		LabelTexts.EXIT = get(s, 85, LabelTexts.EXIT);
		LabelTexts.ERROR_TITLE = get(s, 86, LabelTexts.ERROR_TITLE);
		LabelTexts.ERROR_MESSAGE = get(s, 87, LabelTexts.ERROR_MESSAGE);
	}

	/**
	 * The text read for id, or old when that slot is null.
	 */
	private static String get(String[] s, int id, String old) {
		// s[i] pairs with IDS[i]; each field costs at most 67 comparisons.
		for (int i = 0; i < IDS.length; i++) {
			if (IDS[i] == id && s[i] != null) {
				return s[i];
			}
		}
		return old;
	}
}

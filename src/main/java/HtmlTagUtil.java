import java.util.Vector;

/**
 * HTML/WML tag parsing and template expansion utilities.
 * Provides low-level byte-level parsing for HTML and WML tags,
 * template variable expansion, and resource loading.
 */
public class HtmlTagUtil {
	// HTML/WML tag names (byte arrays)
	public static final byte[] TAG_HTML = new byte[]{'h','t','m','l'};
	public static final byte[] TAG_NT_LAUNCHER = new byte[]{'n','t','_','l','a','u','n','c','h','e','r'};
	public static final byte[] TAG_NT_HEADER = new byte[]{'n','t','_','h','e','a','d','e','r'};
	public static final byte[] TAG_NT_IMG = new byte[]{'n','t','_','i','m','g'};
	public static final byte[] TAG_NT_TAB = new byte[]{'n','t','_','t','a','b'};
	public static final byte[] TAG_NT_BODY = new byte[]{'n','t','_','b','o','d','y'};
	public static final byte[] TAG_NT_MENU = new byte[]{'n','t','_','m','e','n','u'};
	public static final byte[] TAG_NT_ITEM = new byte[]{'n','t','_','i','t','e','m'};
	public static final byte[] TAG_NT_SOFTKEY = new byte[]{'n','t','_','s','o','f','t','k','e','y'};
	public static final byte[] TAG_NT_ANIME = new byte[]{'n','t','_','a','n','i','m','e'};
	public static final byte[] TAG_NT_GUIDE = new byte[]{'n','t','_','g','u','i','d','e'};
	public static final byte[] TAG_NT_TOPICS = new byte[]{'n','t','_','t','o','p','i','c','s'};
	public static final byte[] TAG_NT_POPUP = new byte[]{'n','t','_','p','o','p','u','p'};
	public static final byte[] TAG_NT_PICTURE = new byte[]{'n','t','_','p','i','c','t','u','r','e'};
	// HTML attributes (byte arrays)
	public static final byte[] ATTR_ID = new byte[]{'i','d'};
	public static final byte[] ATTR_SRC = new byte[]{'s','r','c'};
	public static final byte[] ATTR_ALT = new byte[]{'a','l','t'};
	public static final byte[] ATTR_ALIGN = new byte[]{'a','l','i','g','n'};
	public static final byte[] ATTR_VALIGN = new byte[]{'v','a','l','i','g','n'};
	public static final byte[] ATTR_BGCOLOR = new byte[]{'b','g','c','o','l','o','r'};
	public static final byte[] ATTR_TEXTCOLOR = new byte[]{'t','e','x','t','c','o','l','o','r'};
	public static final byte[] ATTR_OPTION = new byte[]{'o','p','t','i','o','n'};
	public static final byte[] ATTR_WIDTH = new byte[]{'w','i','d','t','h'};
	public static final byte[] ATTR_HEIGHT = new byte[]{'h','e','i','g','h','t'};
	public static final byte[] ATTR_LABEL = new byte[]{'l','a','b','e','l'};
	public static final byte[] ATTR_TXCOLOR = new byte[]{'t','x','c','o','l','o','r'};
	public static final byte[] ATTR_SELCOLOR = new byte[]{'s','e','l','c','o','l','o','r'};
	public static final byte[] ATTR_BGIMAGE = new byte[]{'b','g','i','m','a','g','e'};
	public static final byte[] ATTR_MENU_X = new byte[]{'m','e','n','u','_','x'};
	public static final byte[] ATTR_MENU_Y = new byte[]{'m','e','n','u','_','y'};
	public static final byte[] ATTR_MENUWIDTH = new byte[]{'m','e','n','u','w','i','d','t','h'};
	public static final byte[] ATTR_MENUHEIGHT = new byte[]{'m','e','n','u','h','e','i','g','h','t'};
	public static final byte[] ATTR_STYLE = new byte[]{'s','t','y','l','e'};
	public static final byte[] ATTR_MENUNUM = new byte[]{'m','e','n','u','n','u','m'};
	public static final byte[] ATTR_STOPFRAME = new byte[]{'s','t','o','p','f','r','a','m','e'};
	public static final byte[] ATTR_SAVEMODE = new byte[]{'s','a','v','e','m','o','d','e'};
	public static final byte[] ATTR_XFONTID = new byte[]{'x','f','o','n','t','i','d'};
	public static final byte[] ATTR_FONT_HMAX = new byte[]{'f','o','n','t','_','h','m','a','x'};
	public static final byte[] ATTR_CLREXIT = new byte[]{'c','l','r','e','x','i','t'};
	public static final byte[] ATTR_TITLE = new byte[]{'t','i','t','l','e'};
	public static final byte[] ATTR_GUIDE = new byte[]{'g','u','i','d','e'};
	public static final byte[] ATTR_NORMALIMG_X = new byte[]{'n','o','r','m','a','l','i','m','g','_','x'};
	public static final byte[] ATTR_NORMALIMG_Y = new byte[]{'n','o','r','m','a','l','i','m','g','_','y'};
	public static final byte[] ATTR_NORMALIMAGE = new byte[]{'n','o','r','m','a','l','i','m','a','g','e'};
	public static final byte[] ATTR_DOWNIMG_X = new byte[]{'d','o','w','n','i','m','g','_','x'};
	public static final byte[] ATTR_DOWNIMG_Y = new byte[]{'d','o','w','n','i','m','g','_','y'};
	public static final byte[] ATTR_DOWNIMAGE = new byte[]{'d','o','w','n','i','m','a','g','e'};
	public static final byte[] ATTR_DOWNIMG2_X = new byte[]{'d','o','w','n','i','m','g','2','_','x'};
	public static final byte[] ATTR_DOWNIMG2_Y = new byte[]{'d','o','w','n','i','m','g','2','_','y'};
	public static final byte[] ATTR_DOWNIMAGE2 = new byte[]{'d','o','w','n','i','m','a','g','e','2'};
	public static final byte[] ATTR_ANIM_X = new byte[]{'a','n','i','m','_','x'};
	public static final byte[] ATTR_ANIM_Y = new byte[]{'a','n','i','m','_','y'};
	public static final byte[] ATTR_ANIM_ALIGN = new byte[]{'a','n','i','m','_','a','l','i','g','n'};
	public static final byte[] ATTR_ANIM_VALIGN = new byte[]{'a','n','i','m','_','v','a','l','i','g','n'};
	public static final byte[] ATTR_ANIME = new byte[]{'a','n','i','m','e'};
	public static final byte[] ATTR_FRAME = new byte[]{'f','r','a','m','e'};
	public static final byte[] ATTR_TEXTCOLORSEL = new byte[]{'t','e','x','t','c','o','l','o','r','s','e','l'};
	public static final byte[] ATTR_BGCOLORSEL = new byte[]{'b','g','c','o','l','o','r','s','e','l'};
	public static final byte[] ATTR_ITEMCOLOR = new byte[]{'i','t','e','m','c','o','l','o','r'};
	public static final byte[] ATTR_SELECTED = new byte[]{'s','e','l','e','c','t','e','d'};
	public static final byte[] ATTR_ACTION = new byte[]{'a','c','t','i','o','n'};
	public static final byte[] ATTR_ACCESSKEY = new byte[]{'a','c','c','e','s','s','k','e','y'};
	public static final byte[] ATTR_FGCOLOR = new byte[]{'f','g','c','o','l','o','r'};
	public static final byte[] ATTR_NAME = new byte[]{'n','a','m','e'};
	public static final byte[] ATTR_GUIDE_X = new byte[]{'g','u','i','d','e','_','x'};
	public static final byte[] ATTR_GUIDE_COLOR = new byte[]{'g','u','i','d','e','_','c','o','l','o','r'};
	public static final byte[] ATTR_GUIDE_Y = new byte[]{'g','u','i','d','e','_','y'};
	public static final byte[] ATTR_GUIDE_W = new byte[]{'g','u','i','d','e','_','w'};
	public static final byte[] ATTR_GUIDE_H = new byte[]{'g','u','i','d','e','_','h'};
	public static final byte[] ATTR_INTERVAL = new byte[]{'i','n','t','e','r','v','a','l'};
	public static final byte[] ATTR_MENU_SPACE = new byte[]{'m','e','n','u','_','s','p','a','c','e'};
	public static final byte[] ATTR_MOVE_MODE = new byte[]{'m','o','v','e','_','m','o','d','e'};
	public static final byte[] ATTR_MOVE_RESO = new byte[]{'m','o','v','e','_','r','e','s','o'};
	public static final byte[] ATTR_MOVE_SPEED = new byte[]{'m','o','v','e','_','s','p','e','e','d'};
	public static final byte[] ATTR_GAP_X = new byte[]{'g','a','p','_','x'};
	public static final byte[] ATTR_GAP_Y = new byte[]{'g','a','p','_','y'};
	public static final byte[] ATTR_HSPACE = new byte[]{'h','s','p','a','c','e'};
	public static final byte[] ATTR_VSPACE = new byte[]{'v','s','p','a','c','e'};
	public static final byte[] ATTR_SCREEN_WIDTH = new byte[]{'s','c','r','e','e','n','_','w','i','d','t','h'};
	public static final byte[] ATTR_LIMIT_TIME = new byte[]{'l','i','m','i','t','_','t','i','m','e'};
	public static final byte[] ATTR_BGPTN1 = new byte[]{'b','g','p','t','n','1'};
	public static final byte[] ATTR_BGPTN2 = new byte[]{'b','g','p','t','n','2'};
	public static final byte[] ATTR_ANIM_INTVAL = new byte[]{'a','n','i','m','_','i','n','t','v','a','l'};
	public static final byte[] ATTR_X = new byte[]{'x'};
	public static final byte[] ATTR_Y = new byte[]{'y'};
	public static final byte[] ATTR_OPACITY = new byte[]{'o','p','a','c','i','t','y'};
	public static final byte[] ATTR_SEL_X = new byte[]{'s','e','l','_','x'};
	public static final byte[] ATTR_SEL_Y = new byte[]{'s','e','l','_','y'};
	public static final byte[] ATTR_SEL_W = new byte[]{'s','e','l','_','w'};
	public static final byte[] ATTR_SEL_H = new byte[]{'s','e','l','_','h'};
	public static final byte[] ATTR_SELGAP_X = new byte[]{'s','e','l','g','a','p','_','x'};
	public static final byte[] ATTR_SELGAP_Y = new byte[]{'s','e','l','g','a','p','_','y'};
	public static final byte[] ATTR_SHADOW_GAP = new byte[]{'s','h','a','d','o','w','_','g','a','p'};
	public static final byte[] ATTR_SHADOW_COLOR = new byte[]{'s','h','a','d','o','w','_','c','o','l','o','r'};
	public static final byte[] ATTR_TITLE_COLOR = new byte[]{'t','i','t','l','e','_','c','o','l','o','r'};
	public static final byte[] ATTR_TITLE_SELCOLOR = new byte[]{'t','i','t','l','e','_','s','e','l','c','o','l','o','r'};
	public static final byte[] ATTR_TITLE_SIZE = new byte[]{'t','i','t','l','e','_','s','i','z','e'};
	public static final byte[] ATTR_TITLE_STYLE = new byte[]{'t','i','t','l','e','_','s','t','y','l','e'};
	public static final byte[] ATTR_TITLE_LLIM = new byte[]{'t','i','t','l','e','_','l','l','i','m'};
	public static final byte[] ATTR_TITLE_RLIM = new byte[]{'t','i','t','l','e','_','r','l','i','m'};
	public static final byte[] ATTR_TEXT = new byte[]{'t','e','x','t'};
	public static final byte[] ATTR_TEXT_COLOR = new byte[]{'t','e','x','t','_','c','o','l','o','r'};
	public static final byte[] ATTR_TEXT_SIZE = new byte[]{'t','e','x','t','_','s','i','z','e'};
	public static final byte[] ATTR_TEXT_STYLE = new byte[]{'t','e','x','t','_','s','t','y','l','e'};
	public static final byte[] ATTR_TEXT_MAXLEN = new byte[]{'t','e','x','t','_','m','a','x','l','e','n'};
	public static final byte[] ATTR_TEXT_ISTYLE = new byte[]{'t','e','x','t','_','i','s','t','y','l','e'};
	public static final byte[] ATTR_TEXT_X = new byte[]{'t','e','x','t','_','x'};
	public static final byte[] ATTR_TEXT_Y = new byte[]{'t','e','x','t','_','y'};
	public static final byte[] ATTR_TEXT_W = new byte[]{'t','e','x','t','_','w'};
	public static final byte[] ATTR_TEXT_H = new byte[]{'t','e','x','t','_','h'};
	public static final byte[] ATTR_H_ALIGN = new byte[]{'h','_','a','l','i','g','n'};
	public static final byte[] ATTR_V_ALIGN = new byte[]{'v','_','a','l','i','g','n'};
	public static final byte[] ATTR_H_GAP = new byte[]{'h','_','g','a','p'};
	public static final byte[] ATTR_V_GAP = new byte[]{'v','_','g','a','p'};
	public static final byte[] ATTR_DECOIMAGE = new byte[]{'d','e','c','o','i','m','a','g','e'};
	public static final byte[] ATTR_ANIM_POS = new byte[]{'a','n','i','m','_','p','o','s'};
	public static final byte[] ATTR_ANIM_DELAY = new byte[]{'a','n','i','m','_','d','e','l','a','y'};
	public static final byte[] ATTR_ANIM_RESO = new byte[]{'a','n','i','m','_','r','e','s','o'};
	public static final byte[] ATTR_ANIM_SPEED = new byte[]{'a','n','i','m','_','s','p','e','e','d'};
	public static final byte[] ATTR_ANIM_ACCEL = new byte[]{'a','n','i','m','_','a','c','c','e','l'};
	public static final byte[] ATTR_EXPIRE = new byte[]{'e','x','p','i','r','e'};
	public static final byte[] ATTR_TEXT2 = new byte[]{'t','e','x','t','2'};
	public static final byte[] ATTR_OPTION1 = new byte[]{'o','p','t','i','o','n','1'};
	public static final byte[] ATTR_OPTION2 = new byte[]{'o','p','t','i','o','n','2'};
	public static final byte[] ATTR_OPTION3 = new byte[]{'o','p','t','i','o','n','3'};
	public static final byte[] ATTR_SCRN_V_WIDTH = new byte[]{'s','c','r','n','_','v','_','w','i','d','t','h'};
	public static final byte[] ATTR_SCRN_V_HEIGHT = new byte[]{'s','c','r','n','_','v','_','h','e','i','g','h','t'};
	public static final byte[] ATTR_SCRN_H_WIDTH = new byte[]{'s','c','r','n','_','h','_','w','i','d','t','h'};
	public static final byte[] ATTR_SCRN_H_HEIGHT = new byte[]{'s','c','r','n','_','h','_','h','e','i','g','h','t'};
	public static final byte[] ATTR_V_X = new byte[]{'v','_','x'};
	public static final byte[] ATTR_V_Y = new byte[]{'v','_','y'};
	public static final byte[] ATTR_V_WIDTH = new byte[]{'v','_','w','i','d','t','h'};
	public static final byte[] ATTR_V_HEIGHT = new byte[]{'v','_','h','e','i','g','h','t'};
	public static final byte[] ATTR_H_X = new byte[]{'h','_','x'};
	public static final byte[] ATTR_H_Y = new byte[]{'h','_','y'};
	public static final byte[] ATTR_H_WIDTH = new byte[]{'h','_','w','i','d','t','h'};
	public static final byte[] ATTR_H_HEIGHT = new byte[]{'h','_','h','e','i','g','h','t'};
	public static final byte[] ATTR_SEL_V_X = new byte[]{'s','e','l','_','v','_','x'};
	public static final byte[] ATTR_SEL_V_Y = new byte[]{'s','e','l','_','v','_','y'};
	public static final byte[] ATTR_SEL_V_W = new byte[]{'s','e','l','_','v','_','w'};
	public static final byte[] ATTR_SEL_V_H = new byte[]{'s','e','l','_','v','_','h'};
	public static final byte[] ATTR_SEL_H_X = new byte[]{'s','e','l','_','h','_','x'};
	public static final byte[] ATTR_SEL_H_Y = new byte[]{'s','e','l','_','h','_','y'};
	public static final byte[] ATTR_SEL_H_W = new byte[]{'s','e','l','_','h','_','w'};
	public static final byte[] ATTR_SEL_H_H = new byte[]{'s','e','l','_','h','_','h'};
	public static final byte[] ATTR_TEXT_V_MAXLEN = new byte[]{'t','e','x','t','_','v','_','m','a','x','l','e','n'};
	public static final byte[] ATTR_TEXT_H_MAXLEN = new byte[]{'t','e','x','t','_','h','_','m','a','x','l','e','n'};
	public static final byte[] ATTR_FRAME_COLOR = new byte[]{'f','r','a','m','e','_','c','o','l','o','r'};
	public static final byte[] ATTR_TEXT_V_X = new byte[]{'t','e','x','t','_','v','_','x'};
	public static final byte[] ATTR_TEXT_V_Y = new byte[]{'t','e','x','t','_','v','_','y'};
	public static final byte[] ATTR_TEXT_V_W = new byte[]{'t','e','x','t','_','v','_','w'};
	public static final byte[] ATTR_TEXT_V_H = new byte[]{'t','e','x','t','_','v','_','h'};
	public static final byte[] ATTR_TEXT_H_X = new byte[]{'t','e','x','t','_','h','_','x'};
	public static final byte[] ATTR_TEXT_H_Y = new byte[]{'t','e','x','t','_','h','_','y'};
	public static final byte[] ATTR_TEXT_H_W = new byte[]{'t','e','x','t','_','h','_','w'};
	public static final byte[] ATTR_TEXT_H_H = new byte[]{'t','e','x','t','_','h','_','h'};
	public static final byte[] ATTR_BGCOLOR2 = new byte[]{'b','g','c','o','l','o','r','2'};
	public static final byte[] ATTR_DECOGAP = new byte[]{'d','e','c','o','g','a','p'};
	public static final byte[] ATTR_MN_V_ALIGN = new byte[]{'m','n','_','v','_','a','l','i','g','n'};
	public static final byte[] ATTR_MN_H_ALIGN = new byte[]{'m','n','_','h','_','a','l','i','g','n'};
	private static final EncodingFunction[] ENCODING_FUNCTIONS = new EncodingFunction[]{new EncodingFunction("encode", 1), new EncodingFunction("wencode", 2), new EncodingFunction("decode", 3)};

	/**
	 * Finds the end of an HTML/WML tag (the position after the closing '>').
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param lowerCase whether to convert uppercase to lowercase
	 * @return the position after the tag end
	 */
	public static int findTagEnd(byte[] data, int start, boolean lowerCase) {
		int pos = start;
		// inTagName stays 1 only until the first space, so only the tag name is lowercased in
		// place; attribute names and values keep their case.
		int inTagName = 1;
		int inValue = 0;
		int quoteCount = 0;
		while (pos < data.length) {
			// A quote only counts once an '=' has been seen outside quotes, so a stray '"' before
			// any attribute value does not open a quoted region.
			if (data[pos] == '"') {
				if (inValue != 0) {
					quoteCount++;
				}
				if (quoteCount % 2 == 0) {
					inValue = 0;
				}
			} else if (data[pos] == '=' && quoteCount % 2 == 0) {
				inValue = 1;
			}
			// A '>' inside an open quoted value (odd quote count) does not end the tag.
			if (data[pos] == '>' && quoteCount % 2 == 0) {
				return pos + 1;
			}
			if (data[pos] == ' ') {
				inTagName = 0;
			}
			// This writes into the caller's array, so a tag name such as "HTML" stays changed to
			// "html" for later passes over the same buffer.
			if (inTagName == 1 && lowerCase && data[pos] >= 'A' && data[pos] <= 'Z') {
				data[pos] = (byte) (data[pos] + 32);
			}
			pos++;
		}
		// With no unquoted '>' the result is data.length, one past the last byte.
		return pos;
	}

	/**
	 * Checks if a byte pattern matches at the given position (case-insensitive).
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param pattern the pattern to match
	 * @param isOpeningTag true if this is an opening tag
	 * @return 0 if matches, 1 if not
	 */
	public static int matchesAt(byte[] data, int start, int end, byte[] pattern, boolean isOpeningTag) {
		return matchesAtCase(data, start, end, pattern, isOpeningTag, true);
	}

	/**
	 * Checks if a byte pattern matches at the given position.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param pattern the pattern to match
	 * @param isOpeningTag true if this is an opening tag
	 * @param caseInsensitive whether to match case-insensitively
	 * @return 0 if matches, 1 if not
	 */
	public static int matchesAtCase(byte[] data, int start, int end, byte[] pattern, boolean isOpeningTag, boolean caseInsensitive) {
		int pos = start;
		if (isOpeningTag) {
			if (end - pos < pattern.length) {
				return 1;
			}
		} else {
			// A closing tag needs one extra byte for the leading '/', so "/html" needs at least 5
			// bytes between start and end for the 4-byte pattern.
			if (end - pos < pattern.length + 1) {
				return 1;
			}
			if (data[pos] != '/') {
				return 1;
			}
			pos++;
		}
		int matchCount = 0;
		for (int i = pos; matchCount < pattern.length && i < end; i++) {
			// CR and LF are skipped without consuming a pattern byte, so a name split across lines
			// still matches.
			if (data[i] != '\r' && data[i] != '\n') {
				int byteVal = data[i];
				if (caseInsensitive && byteVal >= 'A' && byteVal <= 'Z') {
					// Adding 32 folds ASCII 'A'-'Z' to 'a'-'z'; the patterns are all lowercase, so
					// only this direction is needed.
					byteVal += 32;
				}
				if (byteVal != pattern[matchCount]) {
					return 1;
				}
				matchCount++;
			}
		}
		// Running out of input before the whole pattern is seen still returns 0 because the loop
		// stops at end, although the length checks above leave enough bytes unless some of them
		// are CR or LF. A longer name such as "idx" also matches the pattern "id", since bytes
		// after the pattern are not checked; findAttribute checks the end of the name itself.
		return 0;
	}

	/**
	 * Finds the index of a character in the byte array.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param ch the character to find
	 * @param notFound the value to return if not found
	 * @return the index of the character, or notFound
	 */
	public static int indexOfChar(byte[] data, int start, int end, char ch, int notFound) {
		return indexOfCharSkipping(data, start, end, ch, notFound, false);
	}

	/**
	 * Finds the index of a character, skipping multi-byte characters and emoji
	 * sequences of the current encoding unless a plain byte search is requested.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param ch the character to find
	 * @param notFound the value to return if not found
	 * @param plainSearch whether to compare every byte without skipping
	 * @return the index of the character, or notFound
	 */
	public static int indexOfCharSkipping(byte[] data, int start, int end, char ch, int notFound, boolean plainSearch) {
		if (plainSearch) {
			for (int i = start; i < end; i++) {
				if (data[i] == (byte) ch) {
					return i;
				}
			}
			return notFound;
		}
		int[] emojiResult = new int[3];
		// Unit 0 walks the buffer as Shift_JIS, so the trail byte of a two-byte character is never
		// taken for the ASCII byte being searched.
		if (AppCommon.getEncodingType() == 0) {
			int i = start;
			while (i < end) {
				// Shift_JIS lead byte: 0x81-0x9F or 0xE0-0xFC
				if (data[i] >= -127 && data[i] <= -97 || data[i] >= -32 && data[i] <= -4) {
					// The trail byte is read without checking i + 1 < end, so a lead byte in the
					// last position reads past end, and past the array if end is data.length.
					if (data[i + 1] >= 64 && data[i + 1] <= 126 || data[i + 1] >= -128 && data[i + 1] <= -4) {
						i += 2;
					} else {
						// A lead byte with no valid trail byte is stepped over alone, and the next
						// byte is checked on its own.
						i++;
					}
				} else {
					// Emoji sequences are skipped whole, so none of their bytes can match ch.
					int emojiLen = AppCommon.decodeEmojiSequence(data, i, emojiResult);
					if (emojiLen != -1) {
						i += emojiLen;
					} else if (data[i] == (byte) ch) {
						return i;
					} else {
						i++;
					}
				}
			}
		} else if (AppCommon.getEncodingType() == 1) {
			int i = start;
			while (i < end) {
				// UTF-8 lead byte of a two-byte (0xC0-0xDF) or three-byte (0xE0-0xEF) sequence
				if (data[i] >= -64 && data[i] <= -33 || data[i] >= -32 && data[i] <= -17) {
					if (data[i] >= -64 && data[i] <= -33) {
						i += 2;
					} else {
						// The width of the sequence is taken from the lead byte only, so a cut-off
						// sequence near end can step i past end and the loop stops.
						i += 3;
					}
				} else {
					int emojiLen = AppCommon.decodeEmojiSequence(data, i, emojiResult);
					if (emojiLen != -1) {
						i += emojiLen;
					} else if (data[i] == (byte) ch) {
						return i;
					} else {
						i++;
					}
				}
			}
		} else {
			for (int i = start; i < end; i++) {
				if (data[i] == (byte) ch) {
					return i;
				}
			}
		}
		return notFound;
	}

	/**
	 * Finds an attribute in an HTML/WML tag.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param attributeName the attribute name to find
	 * @return the position of the attribute value, or -1 if not found
	 */
	public static int findAttribute(byte[] data, int start, int end, byte[] attributeName) {
		int notFound = -1;
		int nameStart = start;
		int quoteCount = 0;
		boolean inQuotes = false;
		// The loop goes up to and including end, so end must be a valid index, usually the '>' of
		// the tag.
		for (int i = start; i <= end; i++) {
			boolean advance = false;
			// A '<' outside quotes starts the tag again, so the tag name before the first space is
			// tried as a name with no value and does not match unless it equals the attribute.
			if (data[i] == '<' && !inQuotes) {
				quoteCount = 0;
				nameStart = i + 1;
			} else if (data[i] == '"') {
				inQuotes = !inQuotes;
				quoteCount++;
				// After a closing quote with no space, such as a="1"b="2", the next name starts
				// right away, so the closing quote counts as a separator.
				if (quoteCount % 2 == 0 && i + 1 <= end && data[i + 1] != ' ' && data[i + 1] != '>' && data[i + 1] != '\t') {
					advance = true;
				}
			}
			if (data[i] == ' ' || data[i] == '\t' || (data[i] == '>' && !inQuotes) || advance) {
				// The '=' search runs from nameStart to the separator, so a="1" yields equalPos
				// before the value.
				int equalPos = indexOfChar(data, nameStart, i, '=', -1);
				if (equalPos == -1) {
					// Handles "name = value": after a space, the next non-space byte is taken as
					// '=' if it is one.
					for (int j = i; j < end; j++) {
						if (data[j] != ' ') {
							if (data[j] == '=') {
								equalPos = j;
							}
							break;
						}
					}
				}
				if (equalPos != -1) {
					int valueStart = equalPos + 1;
					if (matchesAt(data, nameStart, equalPos, attributeName, true) == 0 && endsWithName(data, equalPos, attributeName)) {
						// Spaces after '=' are skipped; the result points at the first byte of the
						// value, which may be its opening quote.
						for (int j = equalPos + 1; j < end; j++) {
							if (data[j] != ' ') {
								valueStart = j;
								break;
							}
						}
						return valueStart;
					}
				} else if (matchesAt(data, nameStart, i, attributeName, true) == 0 && endsWithName(data, i, attributeName)) {
					return i;
				}
				quoteCount = 0;
				nameStart = i + 1;
			}
			if (data[i] == '>' && !inQuotes) {
				// notFound is never changed, so every miss returns -1.
				return notFound;
			}
		}
		return notFound;
	}

	/**
	 * Tells whether the name before nameEnd (spaces, line breaks and the '/' of "checked/>"
	 * aside) ends with attributeName, so that a longer name starting with it, such as
	 * "bgcolorsel" for "bgcolor", is no match.
	 */
	private static boolean endsWithName(byte[] data, int nameEnd, byte[] attributeName) {
		while (data[nameEnd - 1] == ' ' || data[nameEnd - 1] == '\t' || data[nameEnd - 1] == '\r' || data[nameEnd - 1] == '\n' || data[nameEnd - 1] == '/') {
			nameEnd--;
		}
		return matchesAt(data, nameEnd - attributeName.length, nameEnd, attributeName, true) == 0;
	}

	/**
	 * Finds the end of an attribute value.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @return the end position of the value
	 */
	public static int findValueEnd(byte[] data, int start) {
		int valueStart = start;
		int endPos = valueStart;
		// 32 is ' ' and 34 is '"'.
		byte endChar = 32; // default: find space
		if (data[valueStart] == '"') {
			endChar = 34; // find quote
			valueStart++;
		}
		while (valueStart < data.length) {
			// Unquoted values end at a space or '>'; quoted values end only at the closing quote,
			// so a '>' inside quotes stays part of the value.
			if ((data[valueStart] == '>' && endChar != '"') || data[valueStart] == endChar) {
				// For a space or '>' the end is the byte before it; for a quote it is the quote
				// itself, which callers step back over.
				if (data[valueStart] != '"') {
					endPos = valueStart - 1;
					break;
				}
				endPos = valueStart;
				break;
			}
			valueStart++;
		}
		// If no end byte is found, endPos stays at start, so the value is cut to a single byte.
		return endPos;
	}

	/**
	 * Gets an attribute value as a string.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param attributeName the attribute name
	 * @return the string value, or null if not found
	 */
	public static String getAttributeString(byte[] data, int start, int end, byte[] attributeName) {
		int attrPos = findAttribute(data, start, end, attributeName);
		if (attrPos != -1) {
			int valueEnd = findValueEnd(data, attrPos);
			if (data[attrPos] == '"') {
				attrPos++;
			}
			if (data[valueEnd] == '"') {
				valueEnd--;
			}
			// For value="abc" the quotes are stepped over on both sides, giving 3 bytes.
			return Utils.fromBytes(data, attrPos, valueEnd - attrPos + 1);
		}
		return null;
	}

	/**
	 * Gets an attribute value as a byte array.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param attributeName the attribute name
	 * @return the byte array value, or null if not found
	 */
	public static byte[] getAttributeBytes(byte[] data, int start, int end, byte[] attributeName) {
		int attrPos = findAttribute(data, start, end, attributeName);
		if (attrPos != -1) {
			int valueEnd = findValueEnd(data, attrPos);
			if (data[attrPos] == '"') {
				attrPos++;
			}
			if (data[valueEnd] == '"') {
				valueEnd--;
			}
			byte[] result = new byte[valueEnd - attrPos + 1];
			System.arraycopy(data, attrPos, result, 0, result.length);
			return result;
		}
		return null;
	}

	/**
	 * Parses an integer from a string with a default value.
	 * @param str the string to parse
	 * @param radix the radix for parsing
	 * @param defaultValue the value to return if parsing fails
	 * @return the parsed integer or defaultValue
	 */
	public static int parseIntOr(String str, int radix, int defaultValue) {
		try {
			return Integer.parseInt(str, radix);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Gets an integer attribute value.
	 * @param data the byte array to search
	 * @param start the starting position
	 * @param end the ending position
	 * @param attributeName the attribute name
	 * @param defaultValue the default value if not found
	 * @return the integer value or defaultValue
	 */
	public static int getAttributeInt(byte[] data, int start, int end, byte[] attributeName, int defaultValue) {
		String str = getAttributeString(data, start, end, attributeName);
		// A missing attribute passes null, which Integer.parseInt rejects, so defaultValue comes
		// back; non-numeric text does the same.
		return parseIntOr(str, 10, defaultValue);
	}

	/**
	 * Expands server-side expressions in the form <%=$varname%>.
	 * @param context the class context for resource loading
	 * @param data the byte array to process
	 * @return the expanded byte array
	 */
	public static byte[] expandServerExpressions(Class context, byte[] data) {
		return expandTemplate(context, data, new byte[]{'<','%','=','$'}, new byte[]{'%','>'}, null, false);
	}

	/**
	 * Expands brace-delimited variable expressions in the form ${varname}.
	 * @param context the class context for resource loading
	 * @param data the byte array to process
	 * @param queryString the query string for lookup
	 * @return the expanded byte array
	 */
	public static byte[] expandBraceVariables(Class context, byte[] data, String queryString) {
		return expandTemplate(context, data, new byte[]{'$','{'}, new byte[]{'}'}, queryString, true);
	}

	/**
	 * Generic template expander that replaces tokens between start and end markers.
	 * @param context the class context for resource loading
	 * @param data the byte array to process
	 * @param startMarker the start token marker bytes
	 * @param endMarker the end token marker bytes
	 * @param queryString optional query string for lookup (null for resource/pref lookup)
	 * @param escapeSpecial whether to escape values that are not URL-encoded
	 * @return the expanded byte array
	 */
	public static byte[] expandTemplate(Class context, byte[] data, byte[] startMarker, byte[] endMarker, String queryString, boolean escapeSpecial) {
		Vector tokens = new Vector();
		int tokenStart = -1;
		int tokenEnd = -1;
		int totalLength = data.length;
		try {
			class Replacement {
				byte[] original;
				byte[] replacement;
				int position;
			}
			for (int i = 0; i <= data.length; i++) {
				// The start marker is only looked for while no token is open, so nested markers
				// are not supported.
				if (tokenStart == -1 && i <= data.length - startMarker.length) {
					for (int j = 0; j < startMarker.length; j++) {
						if (data[i + j] == startMarker[j]) {
							// On a full match tokenStart is the first byte after the marker; for
							// "${a}" at 0 that is 2.
							tokenStart = i + j + 1;
						} else {
							tokenStart = -1;
							break;
						}
					}
				}
				// The end marker is tested at the same i, so when the start and end markers can
				// overlap the end marker may be found inside the start marker; the tokenStart <
				// tokenEnd check below rejects that.
				if (tokenStart > 0 && i <= data.length - endMarker.length) {
					for (int j = 0; j < endMarker.length; j++) {
						if (data[i + j] == endMarker[j]) {
							// tokenEnd is the last byte of the token name; for "${a}" the '}' is
							// at 3, so tokenEnd is 2.
							tokenEnd = i - 1;
						} else {
							tokenEnd = -1;
							break;
						}
					}
				}
				// Requiring tokenStart <= tokenEnd means an empty name, such as "${}", is never
				// replaced, and the token stays open; a name of one byte, such as "${a}", is.
				if (tokenStart > 0 && tokenEnd > 0 && tokenStart <= tokenEnd) {
					Replacement repl = new Replacement();
					String tokenName = Utils.fromBytes(data, tokenStart, tokenEnd - tokenStart + 1);
					// original covers the markers too: for "${ab}" that is 2 + 2 + 1 = 5 bytes.
					repl.original = new byte[tokenEnd - tokenStart + 1 + startMarker.length + endMarker.length];
					System.arraycopy(data, tokenStart - startMarker.length, repl.original, 0, repl.original.length);
					if (queryString != null) {
						String trimmed = tokenName.trim();
						int encodingCode = -1;
						String paramName = trimmed;
						for (int j = 0; j < ENCODING_FUNCTIONS.length; j++) {
							// A wrapper such as encode(x) picks an encoding code, and the inner
							// name is the lookup key.
							if (trimmed.startsWith(new StringBuffer().append(ENCODING_FUNCTIONS[j].name).append("(").toString()) && trimmed.endsWith(")")) {
								encodingCode = ENCODING_FUNCTIONS[j].code;
								paramName = trimmed.substring(ENCODING_FUNCTIONS[j].name.length() + 1, trimmed.length() - 1);
								break;
							}
						}
						String value = Utils.getParameterOrQuery(queryString, paramName);
						if (value != null) {
							// Values are always URL-decoded first, so code 1 gives one encoding,
							// code 2 double-encodes, and code 3 decodes a second time.
							value = AppCommon.urlDecode(value);
							switch (encodingCode) {
								case 1:
									value = AppCommon.urlEncode(value);
									break;
								case 2:
									value = AppCommon.urlEncode(AppCommon.urlEncode(value));
									break;
								case 3:
									value = AppCommon.urlDecode(value);
									break;
								default:
									if (escapeSpecial) {
										value = HtmlConverter.encodeSpecial(value);
									}
									break;
							}
						}
						if (value != null) {
							repl.replacement = Utils.encodeToBytes(value);
						} else {
							// A missing query parameter removes the token instead of leaving it in
							// place.
							repl.replacement = new byte[0];
						}
					} else {
						repl.replacement = loadResource(context, tokenName);
						if (repl.replacement == null) {
							try {
								// If there is no resource, a setting with the same name is used;
								// any failure, including a null setting, gives an empty
								// replacement.
								String prefValue = AppCommon.urlDecode(RecordStoreUtil.getSetting(tokenName));
								repl.replacement = prefValue.getBytes();
							} catch (Exception e) {
								repl.replacement = new byte[0];
							}
						}
					}
					repl.position = tokenStart - startMarker.length;
					// totalLength is the final size: it grows or shrinks by the size change of
					// each replacement.
					totalLength += repl.replacement.length - repl.original.length;
					tokens.addElement(repl);
					tokenStart = -1;
					tokenEnd = -1;
				}
			}
			int readPos = 0;
			int writePos = 0;
			byte[] result = new byte[totalLength];
			for (int i = 0; i < tokens.size(); i++) {
				Replacement repl = new Replacement();
				repl = (Replacement) tokens.elementAt(i);
				// Replacements are kept in the order found and never overlap, so data between them
				// is copied in order.
				System.arraycopy(data, readPos, result, writePos, repl.position - readPos);
				writePos += repl.position - readPos;
				readPos = repl.position + repl.original.length;
				System.arraycopy(repl.replacement, 0, result, writePos, repl.replacement.length);
				writePos += repl.replacement.length;
			}
			System.arraycopy(data, readPos, result, writePos, data.length - readPos);
			return result;
		} catch (Exception e) {
			// Any exception, such as a bad index from unusual marker bytes, returns the input
			// unchanged instead of a partial result.
			return data;
		}
	}

	/**
	 * Decodes a text run, handling emoji sequences.
	 * @param data the byte array to decode
	 * @param start the starting position
	 * @return the decoded string
	 */
	public static String decodeTextRun(byte[] data, int start) {
		try {
			if (start >= data.length) {
				return "";
			}
			int[] emojiResult = new int[3];
			int emojiLength = AppCommon.decodeEmojiSequence(data, start, emojiResult);
			if (emojiLength != -1) {
				// For unit 1 the emoji is rebuilt as 3 bytes; for other units only 2 bytes are
				// used, and the third -1 byte is never passed on.
				if (AppCommon.getEncodingType() == 1) {
					byte[] emojiBytes = new byte[3];
					emojiBytes[0] = (byte) emojiResult[0];
					emojiBytes[1] = (byte) emojiResult[1];
					emojiBytes[2] = (byte) emojiResult[2];
					return new StringBuffer().append(Utils.fromBytes(emojiBytes, 0, 3)).append(decodeTextRun(data, start + emojiLength)).toString();
				}
				byte[] emojiBytes = new byte[3];
				emojiBytes[0] = (byte) emojiResult[0];
				emojiBytes[1] = (byte) emojiResult[1];
				emojiBytes[2] = -1;
				return new StringBuffer().append(Utils.fromBytes(emojiBytes, 0, 2)).append(decodeTextRun(data, start + emojiLength)).toString();
			}
			int pos = start;
			byte[] textBytes = new byte[data.length - start];
			// At least one byte is copied before stopping at the next emoji, so plain text between
			// emoji stays in one run.
			do {
				textBytes[pos - start] = data[pos];
				pos++;
			} while (pos < data.length && AppCommon.decodeEmojiSequence(data, pos, emojiResult) == -1);
			if (pos >= data.length) {
				return Utils.fromBytes(textBytes, 0, pos - start);
			}
			// Recursion goes one level per emoji or text run, so input with very many emoji uses
			// deep stack.
			return new StringBuffer().append(Utils.fromBytes(textBytes, 0, pos - start)).append(decodeTextRun(data, pos)).toString();
		} catch (Exception e) {
			// Any failure, such as bad emoji output, gives null, not a partial string.
			return null;
		}
	}

	/**
	 * Loads a resource by name.
	 * @param context the class context for the loader
	 * @param resourceName the name of the resource to load
	 * @return byte array containing the resource data, or null if not found
	 */
	public static byte[] loadResource(Class context, String resourceName) {
		return ResourceLoader.readResource(context, resourceName);
	}

	private static class EncodingFunction {
		String name;
		int code;

		public EncodingFunction(String name, int code) {
			this.name = name;
			this.code = code;
		}
	}
}

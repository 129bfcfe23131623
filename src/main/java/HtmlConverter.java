/*
 * Converts an HTML page held as raw bytes into a compact stream of layout records, which ItemList
 * renders and splits into lines. convert resets all state, then convertFrom scans the source: it
 * sends each recognised tag to an emit method, and each text span to emitText, which reaches
 * emitChars through handleText. Every record starts with a type byte and a length byte and is
 * appended to the shared output buffer, while yOffset, usedColumns and lineUsage track the pen
 * position. Nested alignment, colour, form and font size live on a small stack in tagBuffer that
 * opening tags push and closing tags pop. Tables run convertFrom again for each cell and patch
 * their geometry afterwards, and convert finally cuts the stream into line starts and copies it
 * into a new ItemList.
 */
import javax.microedition.lcdui.Font;

/**
 * One instance can serve many pages, because convert calls reset first; the fonts and page size
 * set through the constructor, setSize and setFont carry over.
 */
public class HtmlConverter
{
	/**
	 * Raw page bytes, the same array the caller passed to convert; findCloseTag lowercases letters
	 * in it while searching, so the caller's buffer changes.
	 */
	private byte[] source = null;
	/**
	 * Record stream being built; reset allocates 51200 bytes, so every output offset fits the two
	 * bytes used to store it, and -1 is stored as 0xFFFF.
	 */
	private byte[] output = null;
	/**
	 * Offset of the plain text record (type 0) or link record (type 2) that emitChars is appending
	 * characters to, or -1 so that the next character opens a new record; link runs survive a line
	 * end, plain runs do not.
	 */
	private int runOffset = -1;
	private int outLength = 0;
	/**
	 * Start offsets of display lines, found in convert and followed by a sentinel equal to
	 * outLength; the array doubles when full.
	 */
	private int[] pageOffsets = null;
	private int pageCount = 0;
	/**
	 * For each entry of ItemList.keyCodes, the output offset of the element whose accesskey
	 * matched that key, or -1.
	 */
	private int[] accessKeyOffsets = null;
	/**
	 * Lower edge of the row being filled; positioned records store this lower edge as their y, and
	 * taller items push it down.
	 */
	private int yOffset = 0;
	/**
	 * Lower edge of the previous row; an item's lower edge is at least prevYOffset plus its own
	 * height, so mixed heights on one row keep the tallest.
	 */
	private int prevYOffset = 0;
	private int resourceCount = 0;
	private int choiceCount = 0;
	private int textCount = 0;
	/**
	 * Line width in half-character columns, because charWidth is measured on two characters;
	 * setFont always leaves it even.
	 */
	private int maxColumns = 0;
	/**
	 * Half-character columns used on the current line; maxColumns and maxColumns + 1 are written
	 * as markers that force the next item onto a new row, and the latter also means a <br> was
	 * just seen.
	 */
	private int usedColumns = 0;
	/**
	 * Pixels used on the current line; devWidth and devWidth + 1 are written as the same two
	 * line-break markers.
	 */
	private int lineUsage = 0;
	private int pageWidth = 0;
	private int pageHeight = 0;
	private AppFont rootFont = null;
	private int lineHeight = 0;
	/**
	 * Pixel width of the string "**", that is of two characters, so one column is charWidth / 2
	 * pixels.
	 */
	private int charWidth = 0;
	/**
	 * Slot in fonts that matches the root font's size; readTagValue falls back to it when no size
	 * entry is on the stack.
	 */
	private int defaultFontIndex = 2;
	private AppFont currentFont = null;
	/**
	 * Set to 1 when the latest <font> pushed a colour or size entry, so that the following </font>
	 * pops only what was pushed.
	 */
	private int colorChanged = 0;
	private int sizeChanged = 0;
	/**
	 * Fonts addressed by the size index held in font stack entries and in type 15 records; slots 0
	 * and 1 both hold the small font.
	 */
	private AppFont[] fonts = new AppFont[4];
	/**
	 * Stack of 6-byte entries: four bytes of big-endian value, a length byte (always 6) and a name
	 * byte. Name 0 is alignment, 1 text colour, 2 the offset of the current form record and 3 the
	 * font index; the 1024 bytes hold 170 entries.
	 */
	private byte[] tagBuffer = new byte[1024];
	private int tagBufferLength = 0;
	/**
	 * For each of the four names, the offset of the name byte of its newest live entry in
	 * tagBuffer, or -1.
	 */
	private int[] tagOffsets = new int[4];
	/**
	 * Page colours read from <body>; convert copies them into the ItemList it returns, and reset
	 * restores these defaults for each page.
	 */
	public int backgroundColor = 0xFFFFFF;
	public int gradientColor = 0xFFFFFF;
	public int gradientType = 2;
	public int focusTextColor = 0xFFFFFF;
	public int fontColor = 0x000000;
	public int linkColor = 0xFF;
	public int buttonColor = 0xC0C0C0;	
	/**
	 * Taken from the body background attribute; a bgproperties value of fixed sets fixedBackground
	 * to 1.
	 */
	public String backgroundUrl = null;
	public int fixedBackground = 0;
	/**
	 * Output offset of the first element declaring focus=1, or -1; convert keeps it only when it
	 * lies on the first screen.
	 */
	private int focusOffset = -1;

	/**
	 * Tag names matched by index in convertFrom and its helpers (tagNames[0] is br, [19] table,
	 * [22] tr), so the order of the entries is part of the code.
	 */
	private static final byte[][] tagNames =
	{
		{ 'b', 'r' },
		{ 'h', 'r' },
		{ 'a' },
		{ 'c', 'e', 'n', 't', 'e', 'r' },
		{ 'o', 'b', 'j', 'e', 'c', 't' },
		{ 'p', 'a', 'r', 'a', 'm' },
		{ 'i', 'm', 'g' },
		{ 't', 'i', 't', 'l', 'e' },
		{ 'f', 'o', 'n', 't' },
		{ 'f', 'o', 'r', 'm' },
		{ 'i', 'n', 'p', 'u', 't' },
		{ 's', 'e', 'l', 'e', 'c', 't' },
		{ 'o', 'p', 't', 'i', 'o', 'n' },
		{ 't', 'e', 'x', 't', 'a', 'r', 'e', 'a' },
		{ '!', '-', '-' },
		{ 'b', 'o', 'd', 'y' },
		{ 'b', 'a', 's', 'e' },
		{ 'h', 't', 'm', 'l' },
		{ 'd', 'i', 'v' },
		{ 't', 'a', 'b', 'l', 'e' },
		{ 't', 'd' },
		{ 't', 'h' },
		{ 't', 'r' } 
	};
	/**
	 * Per-tag switches that most branches of convertFrom check together with the name match; every
	 * entry is true here.
	 */
	private boolean[] tagEnabled =
	{
		true, true, true, true, true, true, true,      
		true, true, true, true, true, true, true,      
		true, true, true, true, true, true, true,      
		true, true, true
	};

	/**
	 * Named character references, parallel to entityChars, so entityNames[i] expands to
	 * entityChars[i]. Names are matched case-sensitively, and encodeSpecial and decodeEntities use
	 * only the first six entries, so the order matters.
	 */
	private static final byte[][] entityNames = 
	{
		{ 'a', 'm', 'p' },
		{ 'c', 'o', 'p', 'y' },
		{ 'g', 't' },
		{ 'l', 't' },
		{ 'q', 'u', 'o', 't' },
		{ 'n', 'b', 's', 'p' },
		{ 'p', 'o', 'u', 'n', 'd' },
		{ 'b', 'r', 'v', 'b', 'a', 'r' },
		{ 'n', 'o', 't' },
		{ 'm', 'a', 'c', 'r' },
		{ 's', 'u', 'p', '2' },
		{ 'm', 'i', 'c', 'r', 'o' },
		{ 'c', 'e', 'd', 'i', 'l' },
		{ 'r', 'a', 'q', 'u', 'o' },
		{ 'f', 'r', 'a', 'c', '3', '4' },
		{ 'A', 'a', 'c', 'u', 't', 'e' },
		{ 'A', 'u', 'm', 'l' },
		{ 'C', 'c', 'e', 'd', 'i', 'l' },
		{ 'E', 'c', 'i', 'r', 'c' },
		{ 'I', 'a', 'c', 'u', 't', 'e' },
		{ 'E', 'T', 'H' },
		{ 'O', 'a', 'c', 'u', 't', 'e' },
		{ 'O', 'u', 'm', 'l' },
		{ 'U', 'g', 'r', 'a', 'v', 'e' },
		{ 'U', 'u', 'm', 'l' },
		{ 's', 'z', 'l', 'i', 'g' },
		{ 'a', 'c', 'i', 'r', 'c' },
		{ 'a', 'r', 'i', 'n', 'g' },
		{ 'e', 'g', 'r', 'a', 'v', 'e' },
		{ 'e', 'u', 'm', 'l' },
		{ 'i', 'c', 'i', 'r', 'c' },
		{ 'n', 't', 'i', 'l', 'd', 'e' },
		{ 'o', 'c', 'i', 'r', 'c' },
		{ 'd', 'i', 'v', 'i', 'd', 'e' },
		{ 'u', 'a', 'c', 'u', 't', 'e' },
		{ 'y', 'a', 'c', 'u', 't', 'e' },
		{ 'i', 'e', 'x', 'c', 'l' },
		{ 'c', 'u', 'r', 'r', 'e', 'n' },
		{ 's', 'e', 'c', 't' },
		{ 'o', 'r', 'd', 'f' },
		{ 's', 'h', 'y' },
		{ 'd', 'e', 'g' },
		{ 's', 'u', 'p', '3' },
		{ 'p', 'a', 'r', 'a' },
		{ 's', 'u', 'p', '1' },
		{ 'f', 'r', 'a', 'c', '1', '4' },
		{ 'i', 'q', 'u', 'e', 's', 't' },
		{ 'A', 'c', 'i', 'r', 'c' },
		{ 'A', 'r', 'i', 'n', 'g' },
		{ 'E', 'g', 'r', 'a', 'v', 'e' },
		{ 'E', 'u', 'm', 'l' },
		{ 'I', 'c', 'i', 'r', 'c' },
		{ 'N', 't', 'i', 'l', 'd', 'e' },
		{ 'O', 'c', 'i', 'r', 'c' },
		{ 't', 'i', 'm', 'e', 's' },
		{ 'U', 'a', 'c', 'u', 't', 'e' },
		{ 'Y', 'a', 'c', 'u', 't', 'e' },
		{ 'a', 'g', 'r', 'a', 'v', 'e' },
		{ 'a', 't', 'i', 'l', 'd', 'e' },
		{ 'a', 'e', 'l', 'i', 'g' },
		{ 'e', 'a', 'c', 'u', 't', 'e' },
		{ 'i', 'g', 'r', 'a', 'v', 'e' },
		{ 'i', 'u', 'm', 'l' },
		{ 'o', 'g', 'r', 'a', 'v', 'e' },
		{ 'o', 't', 'i', 'l', 'd', 'e' },
		{ 'o', 's', 'l', 'a', 's', 'h' },
		{ 'u', 'c', 'i', 'r', 'c' },
		{ 't', 'h', 'o', 'r', 'n' },
		{ 'c', 'e', 'n', 't' },
		{ 'y', 'e', 'n' },
		{ 'u', 'm', 'l' },
		{ 'l', 'a', 'q', 'u', 'o' },
		{ 'r', 'e', 'g' },
		{ 'p', 'l', 'u', 's', 'm', 'n' },
		{ 'a', 'c', 'u', 't', 'e' },
		{ 'm', 'i', 'd', 'd', 'o', 't' },
		{ 'o', 'r', 'd', 'm' },
		{ 'f', 'r', 'a', 'c', '1', '2' },
		{ 'A', 'g', 'r', 'a', 'v', 'e' },
		{ 'A', 't', 'i', 'l', 'd', 'e' },
		{ 'A', 'E', 'l', 'i', 'g' },
		{ 'E', 'a', 'c', 'u', 't', 'e' },
		{ 'I', 'g', 'r', 'a', 'v', 'e' },
		{ 'I', 'u', 'm', 'l' },
		{ 'O', 'g', 'r', 'a', 'v', 'e' },
		{ 'O', 't', 'i', 'l', 'd', 'e' },
		{ 'O', 's', 'l', 'a', 's', 'h' },
		{ 'U', 'c', 'i', 'r', 'c' },
		{ 'T', 'H', 'O', 'R', 'N' },
		{ 'a', 'a', 'c', 'u', 't', 'e' },
		{ 'a', 'u', 'm', 'l' },
		{ 'c', 'c', 'e', 'd', 'i', 'l' },
		{ 'e', 'c', 'i', 'r', 'c' },
		{ 'i', 'a', 'c', 'u', 't', 'e' },
		{ 'e', 't', 'h' },
		{ 'o', 'a', 'c', 'u', 't', 'e' },
		{ 'o', 'u', 'm', 'l' },
		{ 'u', 'g', 'r', 'a', 'v', 'e' },
		{ 'u', 'u', 'm', 'l' },
		{ 'y', 'u', 'm', 'l' }
	};
	/**
	 * Byte value for the name at the same index in entityNames; values below 128 are written as
	 * they are, and higher values follow the encoding rules in handleText and emitEntity.
	 */
	private static final byte[] entityChars =
	{
		(byte)0x26, (byte)0xA9, (byte)0x3E, (byte)0x3C, (byte)0x22, (byte)0x20, (byte)0xA3,
		(byte)0xA6, (byte)0xAC, (byte)0xAF, (byte)0xB2, (byte)0xB5, (byte)0xB8, (byte)0xBB,
		(byte)0xBE, (byte)0xC1, (byte)0xC4, (byte)0xC7, (byte)0xCA, (byte)0xCD, (byte)0xD0,
		(byte)0xD3, (byte)0xD6, (byte)0xD9, (byte)0xDC, (byte)0xDF, (byte)0xE2, (byte)0xE5,
		(byte)0xE8, (byte)0xEB, (byte)0xEE, (byte)0xF1, (byte)0xF4, (byte)0xF7, (byte)0xFA,
		(byte)0xFD, (byte)0xA1, (byte)0xA4, (byte)0xA7, (byte)0xAA, (byte)0xAD, (byte)0xB0,
		(byte)0xB3, (byte)0xB6, (byte)0xB9, (byte)0xBC, (byte)0xBF, (byte)0xC2, (byte)0xC5,
		(byte)0xC8, (byte)0xCB, (byte)0xCE, (byte)0xD1, (byte)0xD4, (byte)0xD7, (byte)0xDA,
		(byte)0xDD, (byte)0xE0, (byte)0xE3, (byte)0xE6, (byte)0xE9, (byte)0xEC, (byte)0xEF,
		(byte)0xF2, (byte)0xF5, (byte)0xF8, (byte)0xFB, (byte)0xFE, (byte)0xA2, (byte)0xA5,
		(byte)0xA8, (byte)0xAB, (byte)0xAE, (byte)0xB1, (byte)0xB4, (byte)0xB7, (byte)0xBA,
		(byte)0xBD, (byte)0xC0, (byte)0xC3, (byte)0xC6, (byte)0xC9, (byte)0xCC, (byte)0xCF,
		(byte)0xD2, (byte)0xD5, (byte)0xD8, (byte)0xDB, (byte)0xDE, (byte)0xE1, (byte)0xE4,
		(byte)0xE7, (byte)0xEA, (byte)0xED, (byte)0xF0, (byte)0xF3, (byte)0xF6, (byte)0xF9,
		(byte)0xFC, (byte)0xFF
	};
	/**
	 * Attribute names looked up by fixed index throughout ([2] name, [24] width, [43] focus and so
	 * on), so reordering them would change which attribute every lookup reads.
	 */
	private static final byte[][] attributeNames =
	{
		{ 'h', 'r', 'e', 'f' },
		{ 'a', 'c', 'c', 'e', 's', 's', 'k', 'e', 'y' },
		{ 'n', 'a', 'm', 'e' },
		{ 's', 't', 'a', 'n', 'd', 'b', 'y' },
		{ 'v', 'a', 'l', 'u', 'e' },
		{ 's', 'r', 'c' },
		{ 'a', 'l', 't' },
		{ 'c', 'o', 'l', 'o', 'r' },
		{ 'm', 'e', 't', 'h', 'o', 'd' },
		{ 'a', 'c', 't', 'i', 'o', 'n' },
		{ 't', 'y', 'p', 'e' },
		{ 's', 'i', 'z', 'e' },
		{ 'm', 'a', 'x', 'l', 'e', 'n', 'g', 't', 'h' },
		{ 'c', 'h', 'e', 'c', 'k', 'e', 'd' },
		{ 'm', 'o', 'd', 'e' },
		{ 'i', 's', 't', 'y', 'l', 'e' },
		{ 's', 'e', 'l', 'e', 'c', 't', 'e', 'd' },
		{ 'm', 'u', 'l', 't', 'i', 'p', 'l', 'e' },
		{ 's', 't', 'a', 'r', 't' },
		{ 'r', 'o', 'w', 's' },
		{ 'c', 'o', 'l', 's' },
		{ 's', 'u', 'b', 'j', 'e', 'c', 't' },
		{ 'b', 'o', 'd', 'y' },
		{ 'm', 'a', 'i', 'l', 'b', 'o', 'd', 'y' },
		{ 'w', 'i', 'd', 't', 'h' },
		{ 'h', 'e', 'i', 'g', 'h', 't' },
		{ 'z' },
		{ 'b', 'g', 'c', 'o', 'l', 'o', 'r' },
		{ 't', 'e', 'x', 't' },
		{ 'l', 'i', 'n', 'k' },
		{ 'a', 'l', 'i', 'n', 'k' },
		{ 'v', 'l', 'i', 'n', 'k' },
		{ 'i', 'd' },
		{ 'v', 'a', 'l', 'i', 'g', 'n' },
		{ 'a', 'l', 'i', 'g', 'n' },
		{ 'b', 'o', 'r', 'd', 'e', 'r' },
		{ 'c', 'e', 'l', 'l', 's', 'p', 'a', 'c', 'i', 'n', 'g' },
		{ 'c', 'e', 'l', 'l', 'p', 'a', 'd', 'd', 'i', 'n', 'g' },
		{ 'b', 'o', 'r', 'd', 'e', 'r', 'c', 'o', 'l', 'o', 'r' },
		{ 'c', 'o', 'l', 's', 'p', 'a', 'n' },
		{ 'r', 'o', 'w', 's', 'p', 'a', 'n' },
		{ 'b', 'a', 'c', 'k', 'g', 'r', 'o', 'u', 'n', 'd' },
		{ 'b', 'g', 'p', 'r', 'o', 'p', 'e', 'r', 't', 'i', 'e', 's' },
		{ 'f', 'o', 'c', 'u', 's' },
		{ 'f', 's', 'c', 'o', 'l', 'o', 'r' },
		{ 's', 't', 'y', 'l', 'e' }
	};
	/**
	 * Serial byte stamped into each link record by emitFrameTag; continuation records copy it, so
	 * all pieces of one link share a serial. Being cast to byte, it wraps after 256 links.
	 */
	private int frameSerial = 0;
	/**
	 * Set by emitChars and emitNamedAnchor when they start a new row; emitText reads it to decide
	 * whether to roll back to the last word break.
	 */
	private boolean lineBreakPending = false;
	/**
	 * Base URL handed to ItemList; convertFrom sets it to the page URL, and a <base href>
	 * overrides it.
	 */
	private String baseUrl = null;
	/**
	 * Passed to the ItemList constructor and not changed anywhere in this class.
	 */
	private int iconSize = -1;

	//=====================================================================
	// public functions
	//=====================================================================

	//--------------------------------------------------------------------------------------
	public HtmlConverter(int width, int height, AppFont font)
	//--------------------------------------------------------------------------------------
	{
		// Slots 0 and 1 both hold the small font, slot 2 the medium and slot 3 the large one,
		// which matches the 0..3 range that parseFontSize accepts.
		this.fonts[0] = AppFont.forSize(Font.SIZE_SMALL);
		this.fonts[1] = AppFont.forSize(Font.SIZE_SMALL);
		this.fonts[2] = AppFont.forSize(Font.SIZE_MEDIUM);
		this.fonts[3] = AppFont.forSize(Font.SIZE_LARGE);
		this.setSize(width, height, font);
	}

	//--------------------------------------------------------------------------------------
	public void setSize(int width, int height, AppFont font)
	//--------------------------------------------------------------------------------------
	{
		this.pageWidth = width;
		this.pageHeight = height;
		// Must follow the assignment of pageWidth, because setFont derives maxColumns from it.
		this.setFont(font);
	}

	//--------------------------------------------------------------------------------------
	public void setFont(AppFont font)
	//--------------------------------------------------------------------------------------
	{
		// reset returns to rootFont at the start of each conversion, while currentFont changes
		// with <font size>.
		this.rootFont = font;
		this.currentFont = font;
		this.charWidth = this.currentFont.getStringWidth("**");
		this.lineHeight = this.currentFont.getHeight();
		// Example: pageWidth 176 and charWidth 12 give 352 / 12 = 29 columns, rounded down to 28
		// so that a line holds whole two-column characters.
		this.maxColumns = 2 * pageWidth / charWidth;
		if(this.maxColumns % 2 != 0) this.maxColumns--;
		// Maps the root font's size to the fonts slot used when no size entry is active: large to
		// 3, small to 1 and anything else to 2.
		if(this.currentFont.getFontSize() == Font.SIZE_LARGE)
		{
			this.defaultFontIndex = 3;
		}
		else if(this.currentFont.getFontSize() == Font.SIZE_SMALL)
		{
			this.defaultFontIndex = 1;
		}
		else if(this.currentFont.getFontSize() == Font.SIZE_SMALL)
		{
			this.defaultFontIndex = 0;
		}
		else
		{
			this.defaultFontIndex = 2;
		}
	}

	//=====================================================================
	// private functions
	//=====================================================================

	//--------------------------------------------------------------------------------------
	private void selectFont(int fontIndex)
	//--------------------------------------------------------------------------------------
	{
		// Unlike setFont, only the metrics change; maxColumns stays as computed for the root font,
		// so the column counts of the line keep their scale.
		this.currentFont = this.fonts[fontIndex];
		this.charWidth = this.currentFont.getStringWidth("**");
		this.lineHeight = this.currentFont.getHeight();
	}

	//--------------------------------------------------------------------------------------
	private void removeTag(byte name)
	//--------------------------------------------------------------------------------------
	{
		// tagOffsets points at the name byte of the newest entry for this name; -1 means there is
		// nothing to pop.
		int pos = this.tagOffsets[name];
		if(pos == -1) return;
		// The length byte sits just before the name byte; the entry is marked dead by overwriting
		// its name byte with 0xFF.
		byte len = this.tagBuffer[pos - 1];
		this.tagBuffer[pos] = (byte)0xFF;
		// The buffer shrinks by one entry only when the popped entry is on top; a popped entry
		// lower down stays as a dead slot. Example: with entries at 0..5 and 6..11, popping the
		// top name byte at 11 sets tagBufferLength to 11 - 6 + 1 = 6.
		if(pos == this.tagBufferLength - 1)
			this.tagBufferLength = pos - len + 1;
		// Walks back entry by entry, each step using the length byte before the current name byte,
		// to find the next older live entry with this name; past the first entry pos drops to -1
		// and the name becomes unset.
		pos -= len;
		while(pos >= 0)
		{
			if(this.tagBuffer[pos] == name)
			{
				this.tagOffsets[name] = pos;
				return;
			}
			pos -= this.tagBuffer[pos - 1];
		}
		this.tagOffsets[name] = -1;
	}

	//--------------------------------------------------------------------------------------
	private void writeTag(int name, int val)
	//--------------------------------------------------------------------------------------
	{
		// Pushes a 6-byte entry and makes it the current value for name; the older value stays
		// below it and becomes current again when removeTag pops this entry.
		this.tagBuffer[this.tagBufferLength] = (byte)((val >> 24) & 0xFF);
		this.tagBuffer[this.tagBufferLength + 1] = (byte)((val >> 16) & 0xFF);
		this.tagBuffer[this.tagBufferLength + 2] = (byte)((val >> 8) & 0xFF);
		this.tagBuffer[this.tagBufferLength + 3] = (byte)(val & 0xFF);
		this.tagBuffer[this.tagBufferLength + 4] = 6;
		this.tagBuffer[this.tagBufferLength + 5] = (byte)name;
		this.tagOffsets[name] = this.tagBufferLength + 5;
		this.tagBufferLength += 6;
	}

	//--------------------------------------------------------------------------------------
	private int readTagValue(int name, int def)
	//--------------------------------------------------------------------------------------
	{
		// Reassembles the big-endian value from the four bytes before the length byte; for
		// example, after writeTag(1, 0xFF0000) it returns 0xFF0000.
		if(this.tagOffsets[name] == -1) return def;
		int pos = this.tagOffsets[name];
		return  (this.tagBuffer[pos - 5] & 0xFF) << 24 |
				(this.tagBuffer[pos - 4] & 0xFF) << 16 |
				(this.tagBuffer[pos - 3] & 0xFF) << 8 |
				(this.tagBuffer[pos - 2] & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private int findTagEnd(int start)
	//--------------------------------------------------------------------------------------
	{
		// Callers resume scanning at the returned position and pass the result minus 1 to matchTag
		// as the end of the tag.
		return HtmlTagUtil.findTagEnd(this.source, start, true);
	}

	//--------------------------------------------------------------------------------------
	private int matchTag(int start, int end, byte []pattern, boolean isOpeningTag)
	//--------------------------------------------------------------------------------------
	{
		// Matching is case-insensitive; isOpeningTag false is used to recognise closing tags such
		// as </a>, and a result of 0 means a match.
		return matchTagIn(this.source, start, end, pattern, isOpeningTag);
	}

	//--------------------------------------------------------------------------------------
	private int matchAt(int start, int end, byte []pattern, boolean isOpeningTag, boolean caseInsensitive)
	//--------------------------------------------------------------------------------------
	{
		// caseInsensitive false is used for entity names, because entityNames holds names that
		// differ only in case.
		return matchAtIn(this.source, start, end, pattern, isOpeningTag, caseInsensitive);
	}

	//--------------------------------------------------------------------------------------
	private int matchTagIn(byte[] buffer, int start, int end, byte []pattern, boolean isOpeningTag)
	//--------------------------------------------------------------------------------------
	{
		return matchAtIn(buffer, start, end, pattern, isOpeningTag, true);
	}

	//--------------------------------------------------------------------------------------
	private int matchAtIn(byte[] buffer, int start, int end, byte []pattern, boolean isOpeningTag, boolean caseInsensitive)
	//--------------------------------------------------------------------------------------
	{
		// All tag and name matching goes through HtmlTagUtil.matchesAtCase, and callers treat 0 as
		// a match at start.
		return HtmlTagUtil.matchesAtCase(buffer, start, end, pattern, isOpeningTag, caseInsensitive);
	}

	//--------------------------------------------------------------------------------------
	private int handleText(int src, int charLen, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Emits one source character of charLen bytes (0 to 3) through emitChars and returns the
		// index after what it consumed; a single byte may first be expanded as a character
		// reference or an emoji sequence. charLen 0 emits an empty character, which convertFrom
		// uses to force a blank row.
		byte first = -1;
		byte second = -1;
		byte third = -1;
		if(charLen == 1)
		{
			// A reference is tried only when a ';' follows; otherwise the '&' falls through and is
			// emitted as a literal byte.
			if(source[src] == '&')
			{
				int semicolon = HtmlTagUtil.indexOfCharSkipping(this.source, src, this.source.length, ';', src, true);
				if(semicolon != -1)
				{
					if(source[src + 1] == '#')
					{
						// Numeric references have at most three decimal digits: in "&#233;" the
						// ';' is five bytes after the '&', which passes, while "&#1234;" is too
						// long and is emitted as text.
						if(semicolon - src < 6)
						{
							int charCode  = parseInt(this.sourceString(src + 2, semicolon - src - 2), 10, -1);
							if(charCode != -1)
							{
								// The decoded code is written by encoding: codes up to 127 as one
								// byte, under encoding 2 also as one byte, under encoding 1 as a
								// two-byte UTF-8 sequence, and under any other encoding as a
								// space.
								if(0 <= charCode && charCode <= 127)
								{
									emitChars(charCode, -1, -1, devWidth);
								}
								else if(AppCommon.getEncodingType() == 2)
								{
									emitChars(charCode, -1, -1, devWidth);
								}
								else if(AppCommon.getEncodingType() == 1)
								{
									byte[] utf8 = new byte[2];
									// Two-byte UTF-8 form: for code 233, ((233 >> 6) & 0x1F) |
									// 0xC0 = 0xC3 and (233 & 0x3F) | 0x80 = 0xA9.
									utf8[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
									utf8[1] = (byte)(charCode & 0x3F | 0x80);
									emitChars(utf8[0], utf8[1], -1, devWidth);
								}
								else
								{
									emitChars(' ', -1, -1, devWidth);
								}
								// Returns past the ';', so the whole reference is consumed in one
								// step.
								return semicolon + 1;
							}
						}
					}
					else
					{
						// The name must match case-sensitively and reach exactly up to the ';', so
						// "&amps;" is not taken as the entry "amp".
						for(int i = 0; i < entityNames.length; i++)
						{
							if(matchAt(src+1, this.source.length, entityNames[i], true, false)
							   == 0 && entityNames[i].length == semicolon - src - 1)
							{
								// The table byte is masked to 0..255 and then written under the
								// same encoding rules as a numeric reference.
								int charCode = entityChars[i] & 0xFF;
								if(0 <= charCode && charCode <= 127)
								{
									emitChars(charCode, -1, -1, devWidth);
								}
								else if(AppCommon.getEncodingType() == 2)
								{
									emitChars(charCode, -1, -1, devWidth);
								}
								else if(AppCommon.getEncodingType() == 1)
								{
									byte[] utf8 = new byte[2];
									utf8[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
									utf8[1] = (byte)(charCode & 0x3F | 0x80);
									emitChars(utf8[0], utf8[1], -1, devWidth);
								}
								else
								{
									emitChars(' ', -1, -1, devWidth);
								}
								return semicolon + 1;
							}
						}
					}
				}
			}
			// AppCommon.decodeEmojiSequence returns the number of source bytes it consumed, or -1,
			// and fills up to three output bytes; only encoding 1 uses the third.
			int []emoji = new int[3];
			int len = AppCommon.decodeEmojiSequence(this.source, src, emoji);
			if(len != -1)
			{
				if(AppCommon.getEncodingType() == 1)
					emitChars(emoji[0], emoji[1], emoji[2], devWidth);
				else
					emitChars(emoji[0], emoji[1], -1, devWidth);
				return src + len;
			}
		}
		// Plain character: its one to three bytes are copied, and unused slots stay -1, which
		// emitChars treats as absent.
		if(charLen > 0)
		{
			first = this.source[src];
			if(charLen >= 2)
				second = this.source[src + 1];
			if(charLen == 3)
				third = this.source[src + 2];
		}
		emitChars(first, second, third, devWidth);
		return src + charLen;
	}

	//--------------------------------------------------------------------------------------
	private int indexOfChar(int start, int end, char ch, int notFound)
	//--------------------------------------------------------------------------------------
	{
		return indexOfCharIn(this.source, start, end, ch, notFound);
	}

	//--------------------------------------------------------------------------------------
	private int indexOfCharIn(byte[] buffer, int start, int end, char ch, int notFound)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.indexOfChar(buffer, start, end, ch, notFound);
	}

	//--------------------------------------------------------------------------------------
	private int findAttribute(int start, int end, byte []attributeName)
	//--------------------------------------------------------------------------------------
	{
		// Callers treat -1 as an absent attribute and skip a leading double quote of the value
		// themselves.
		return HtmlTagUtil.findAttribute(this.source, start, end, attributeName);
	}

	//--------------------------------------------------------------------------------------
	private int findValueEnd(int start)
	//--------------------------------------------------------------------------------------
	{
		// Callers treat the result as the index of the value's last byte, which may be a closing
		// quote they step back over.
		return HtmlTagUtil.findValueEnd(this.source, start);
	}

	//--------------------------------------------------------------------------------------
	private String getAttrValue(int start, int tagEnd, byte []attrName)
	//--------------------------------------------------------------------------------------
	{
		// Callers treat null as an absent attribute.
		return HtmlTagUtil.getAttributeString(this.source, start, tagEnd, attrName);
	}

	//--------------------------------------------------------------------------------------
	private static int parseInt(String source, int base, int def)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.parseIntOr(source, base, def);
	}

	//--------------------------------------------------------------------------------------
	private int findNumber(int start, int tagEnd, byte []attrName, int defaultValue)
	//--------------------------------------------------------------------------------------
	{
		// Reads a numeric attribute and falls back to defaultValue when the attribute is absent or
		// not a number; for example, size="abc" gives defaultValue.
		return HtmlTagUtil.parseIntOr
			(
			 this.getAttrValue(start, tagEnd, attrName),
			 10,
			 defaultValue
			);
	}
	
	//--------------------------------------------------------------------------------------
	private void emitLineEnd()
	//--------------------------------------------------------------------------------------
	{
		// Each line end is followed by a type 15 record that carries the active font index, so a
		// renderer starting at any line start knows which font applies.
		this.output[this.outLength++] = 12;
		this.output[this.outLength++] = 2;
		this.output[this.outLength++] = 15;
		this.output[this.outLength++] = 3;
		// Font index from the size stack, or the root font's slot when no <font size> is open.
		this.output[this.outLength++] = (byte)this.readTagValue(3, this.defaultFontIndex);
		// A plain text run ends with the line; a link run (type 2) is kept, so that emitChars can
		// continue the same link on the next row.
		if(this.runOffset != -1 && this.output[this.runOffset] != 2)
			this.runOffset = -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitChars(int first, int second, int third, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// len counts only the first two bytes as columns; a third byte is stored but adds no
		// column, so a three-byte UTF-8 character occupies two columns, as a two-byte one does.
		int len = 0;
		if(first != -1) len++;
		if(second != -1) len++;
		int byteLen = len;
		if(third != -1) byteLen++;

		byte []bytes = new byte[3];
		bytes[0] = (byte)first;
		bytes[1] = (byte)second;
		bytes[2] = (byte)third;
		// The bytes are turned into a string only to measure their width with the current font;
		// for the empty character that <br> uses, the width is 0.
		String text = Utils.fromBytes(bytes, 0, byteLen);

		int w = 0;
		if(text != null)
		{
				w = this.currentFont.getStringWidth(text);
		}
		// Colour from the colour stack, or the body text colour when none is pushed.
		int color = this.readTagValue(1, this.fontColor);

		// A plain run holds one colour in bytes 4..6, so a colour change ends it and a new run
		// starts; link runs keep their record, which emitFont recolours in place.
		if(this.runOffset != -1 && this.output[this.runOffset] != 2)
		{
			int runColor = ((this.output[this.runOffset + 4] & 0xFF) << 16) |
			          ((this.output[this.runOffset + 5] & 0xFF) << 8) |
				  (this.output[this.runOffset + 6] & 0xFF);
			if(runColor != color) this.runOffset = -1;
		}
		// A new record is needed either because the character would overflow the line or because
		// no run is open.
		if(this.lineUsage + w > devWidth || this.runOffset == -1)
		{
			int y = this.yOffset;
			// On overflow the row advances by lineHeight + 2, a line end is written, and
			// lineBreakPending tells emitText that the line broke here. Example: yOffset 14 and
			// lineHeight 12 give y = 28.
			if(this.lineUsage + w > devWidth)
			{
				y += this.lineHeight + 2;
				this.prevYOffset = this.yOffset;
				this.yOffset = y;
				this.emitLineEnd();
				this.lineUsage = 0;
				this.usedColumns = 0;
				this.lineBreakPending = true;
			}
			else
			{
				// On the same row, the run's y is at least one text line below the previous row
				// but never above a taller item already on the row. Example: prevYOffset 14,
				// lineHeight 12 and yOffset 44 after a 30-pixel image keep y at 44.
				int nextLineY = this.prevYOffset + this.lineHeight + 2;
				if(nextLineY > this.yOffset)
				{
					y = nextLineY;
					this.yOffset = nextLineY;
				}
			}
			// The new run starts where its header is appended; runOffset points to it only after
			// the header is written, because the copy below still reads the old link record.
			int newRunOffset = this.outLength;
			// A link that continues onto a new piece copies colour, serial, alignment and flags,
			// target offset and decoration from the old link record, so that the pieces act as one
			// link; the last header byte starts at 0.
			if(this.runOffset != -1 && this.output[this.runOffset] == 2)
			{
				this.output[this.outLength++] = 2;
				this.output[this.outLength++] = 13;
				this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(y & 0xFF);
				this.output[this.outLength++] = this.output[this.runOffset + 4];
				this.output[this.outLength++] = this.output[this.runOffset + 5];
				this.output[this.outLength++] = this.output[this.runOffset + 6];
				this.output[this.outLength++] = this.output[this.runOffset + 7];
				this.output[this.outLength++] = this.output[this.runOffset + 8];
				this.output[this.outLength++] = this.output[this.runOffset + 9];
				this.output[this.outLength++] = this.output[this.runOffset + 10];
				this.output[this.outLength++] = this.output[this.runOffset + 11];
				this.output[this.outLength++] = 0;
			}
			else
			{
				// Plain run header of 9 bytes: y, colour, a zero byte and the alignment from the
				// stack.
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = 9;
				this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(y & 0xFF);
				this.output[this.outLength++] = (byte)((color >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((color >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(color & 0xFF);
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
			}
			this.runOffset = newRunOffset;
		}
		// The bytes follow the run's existing text, and the run's length byte grows by every
		// stored byte, including a third one.
		if(first != -1)
			this.output[this.outLength++] = (byte)first;
		if(second != -1)
			this.output[this.outLength++] = (byte)second;
		if(third != -1)
			this.output[this.outLength++] = (byte)third;
		this.output[this.runOffset + 1] += byteLen;

		// usedColumns feeds the column checks of form controls, and lineUsage feeds the pixel
		// checks of text and images.
		this.usedColumns += len;
		this.lineUsage += w;
	}

	//--------------------------------------------------------------------------------------
	private void emitRule(int color)
	//--------------------------------------------------------------------------------------
	{
		// A rule takes a row of its own: the row advances by one text line, and a line end
		// precedes the 8-byte type 1 record holding y and colour.
		int y = this.yOffset + this.lineHeight + 2;
		this.prevYOffset = this.yOffset;
		this.yOffset = y;

		this.emitLineEnd();

		this.output[this.outLength++] = 1;
		this.output[this.outLength++] = 8;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)((color >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((color >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(color & 0xFF);
		this.output[this.outLength++] = 0;
	}

	//--------------------------------------------------------------------------------------
	private void emitBytes(byte []buffer, int start, int end, byte cmd)
	//--------------------------------------------------------------------------------------
	{
		// Raw copy with no reference decoding; it is used for URLs built in code and for textarea
		// content.
		this.emitBytesChunked(buffer, start, end, cmd, false);
	}

	//--------------------------------------------------------------------------------------
	private void emitBytesChunked(byte []buffer, int start, int end, byte cmd, boolean decodeText)
	//--------------------------------------------------------------------------------------
	{
		// Splits buffer[start, end) into records of type cmd, each with a length byte (payload +
		// 3) and a last-chunk flag, so that no length byte exceeds 255. Example: 300 bytes become
		// chunks of 252 and 48, and the second is flagged last.
		int pos = start;
		while(pos < end)
		{
			this.output[this.outLength++] = cmd;
			int chunkLength = 252;
			int isLast = 0;
			if(end - pos <= 252)
			{
				isLast = 1;
				chunkLength = end - pos;
			}
			// With decodeText the payload is built byte by byte: references are expanded, CR, LF
			// and tab are dropped, and multibyte characters are kept whole, while the length byte
			// at lenIndex rises with each byte written.
			if(decodeText)
			{
				int lenIndex = this.outLength++;
				this.output[lenIndex] = 3;
				this.output[this.outLength++] = (byte)isLast;
				int j = pos;
				while(j < pos + chunkLength)
				{
					// A Shift_JIS lead byte under encoding 0: with an invalid trail byte the lead
					// is copied alone, otherwise the pair is copied if it fits in this chunk.
					if(AppCommon.getEncodingType() == 0 && 
					   ((buffer[j] >= (byte)0x81 && buffer[j] <= (byte)0x9F) ||
					    (buffer[j] >= (byte)0xE0 && buffer[j] <= (byte)0xFC)))
					{
						if((buffer[j + 1] < (byte)0x40 || buffer[j + 1] > (byte)0x7E) &&
						   (buffer[j + 1] < (byte)0x80 || buffer[j + 1] > (byte)0xFC))
						{
							this.output[this.outLength++] = buffer[j];
							j++;
							this.output[lenIndex]++;
							continue;
						}
						if(j + 2 <= pos + chunkLength)
						{
							this.output[this.outLength++] = buffer[j];
							this.output[this.outLength++] = buffer[j + 1];
							j += 2;
							this.output[lenIndex] += 2;
							continue;
						}
					}
					else if(AppCommon.getEncodingType() != 1 ||
					        ((buffer[j] < (byte)0xC0 || buffer[j] > (byte)0xDF) &&
					         (buffer[j] < (byte)0xE0 || buffer[j] > (byte)0xEF)))
					{
						if(buffer[j] != '\r' && buffer[j] != '\n' && buffer[j] != '\t')
						{
							int entityStart = this.outLength;
							j = emitEntity(buffer, j);
							this.output[lenIndex] += this.outLength - entityStart;
							continue;
						}
						j++;
						continue;
					}
					else if(buffer[j] >= (byte)0xC0 && buffer[j] <= (byte)0xDF)
					{
						if(j + 2 <= pos + chunkLength)
						{
							this.output[this.outLength++] = buffer[j];
							this.output[this.outLength++] = buffer[j + 1];
							j += 2;
							this.output[lenIndex] += 2;
							continue;
						}
					}
					else if(j + 3 <= pos + chunkLength)
					{
						this.output[this.outLength++] = buffer[j];
						this.output[this.outLength++] = buffer[j + 1];
						this.output[this.outLength++] = buffer[j + 2];
						j += 3;
						this.output[lenIndex] += 3;
						continue;
					}
					// a multibyte character that does not fit goes to the next chunk
					break;
				}
				// The next chunk starts where decoding stopped, which is before pos + chunkLength
				// when a character was held over and after it when a reference crossed the
				// boundary.
				pos = j;
			}
			else
			{
				this.output[this.outLength++] = (byte)(chunkLength + 3);
				this.output[this.outLength++] = (byte)isLast;
				for(int i = pos; i < pos + chunkLength; i++)
				{
					this.output[this.outLength++] = buffer[i];
				}
				pos += chunkLength;
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void emitAttrBytes(int start, int tagEnd, byte[]attrName, byte cmd)
	//--------------------------------------------------------------------------------------
	{
		// Emits the attribute value as decoded string chunks of type cmd; nothing is written when
		// the attribute is absent, which callers detect by comparing outLength before and after.
		int valueStart = -1;
		int valueEnd = -1;
		valueStart = this.findAttribute(start, tagEnd, attrName);
		if(valueStart != -1)
		{
			valueEnd = this.findValueEnd(valueStart);

			// Surrounding double quotes are left out; valueEnd is inclusive, hence the + 1 in the
			// call below.
			if(this.source[valueStart] == '\"') valueStart++;
			if(this.source[valueEnd] == '\"') valueEnd--;

			this.emitBytesChunked(this.source, valueStart, valueEnd + 1, cmd, true);
		}
	}

	//--------------------------------------------------------------------------------------
	private void markAccessKey(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// Stores the offset of the element about to be written (outLength) against the key whose
		// name equals the lowercased accesskey value; a later element with the same key replaces
		// an earlier one, and unknown keys are ignored.
		String key = null;
		int keyPos = -1;
		keyPos = this.findAttribute(start, tagEnd, attributeNames[1]);
		key = this.getAttrValue(start, tagEnd, attributeNames[1]);
		if(keyPos != -1)
		{
			if(this.source[keyPos] == '\"') keyPos++;
			for(int i = 0; i < ItemList.keyCodes.length; i++)
			{
				if(ItemList.keyNames[i].compareTo(key.toLowerCase()) == 0)
				{
					this.accessKeyOffsets[i] = this.outLength;
					return;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void emitFrameTag(int color, int target, int decoration, int flags, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Opens a link record (type 2 with a 13-byte header) and makes it the current run, so
		// following characters become the link text; the caller writes the line end for a full
		// line, and only y and the usage counters move here.
		int y = this.yOffset;
		if(this.lineUsage >= devWidth)
		{
			y += this.lineHeight + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.lineUsage = 0;
			this.usedColumns = 0;
		}
		this.runOffset = this.outLength;

		this.output[this.outLength++] = 2;
		this.output[this.outLength++] = 13;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)((color >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((color >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(color & 0xFF);
		this.output[this.outLength++] = (byte)this.frameSerial++;
		// Alignment from the stack combined with flags, such as 4 when the element carries a z
		// attribute.
		this.output[this.outLength++] = (byte)(this.readTagValue(0, 0) | flags);
		// target is the offset of the URL chunks in output, or -1 stored as 0xFFFF.
		this.output[this.outLength++] = (byte)((target >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(target & 0xFF);
		this.output[this.outLength++] = (byte)decoration;
		// The last header byte starts at 0; emitImage sets it to 1 when an image is placed inside
		// the link.
		this.output[this.outLength++] = 0;
	}

	//--------------------------------------------------------------------------------------
	private void emitAnchor(int start, int tagEnd, int color, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Builds the link target from href plus optional subject and body (or mailbody) query
		// parameters, emits it as string chunks and then opens a link run.
		String subject = this.getAttrValue(start, tagEnd, attributeNames[21]);
		String body = this.getAttrValue(start, tagEnd, attributeNames[22]);
		if(body == null)
			body = this.getAttrValue(start, tagEnd, attributeNames[23]);

		int targetOffset = -1;
		String target = this.getAttrValue(start, tagEnd, attributeNames[0]);
		if(target != null)
		{
			// Each extra parameter is joined with '?' if the target has none yet, else with '&'.
			// Example: href x with subject a and body b gives x?subject=a&body=b, with the values
			// URL-encoded.
			if(subject != null)
			{
				if(target.indexOf("?") == -1)
					target = target + "?";
				else
					target = target + "&";
				target = target + "subject=" + AppCommon.urlEncode(subject);
			}
			if(body != null)
			{
				if(target.indexOf("?") == -1)
					target = target + "?";
				else
					target = target + "&";
				target = target + "body=" + AppCommon.urlEncode(body);
			}

			// The target chunks are written before the link record, which stores their offset;
			// without an href the record's target is -1.
			targetOffset = this.outLength;
			byte[] bbuf = target.getBytes();
			this.emitBytes(bbuf, 0, bbuf.length, (byte)5);
		}
		int flag = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[26]) != null)
		{
			flag = 4;
		}
		// Only a style of the form "text-decoration: value" changes the decoration; otherwise
		// links get 1, which parseTextDecoration returns for underline.
		int decoration = parseTextDecoration(this.getAttrValue(start, tagEnd, attributeNames[45]), 1);

		// Writes the line end for a full line here; emitFrameTag then moves y, so the link begins
		// the next row.
		if(this.lineUsage >= devWidth)
			this.emitLineEnd();

		this.markAccessKey(start, tagEnd);
		
		// The focus offset is outLength at this point, which is where emitFrameTag writes the link
		// record.
		if(this.focusOffset == -1 && this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.focusOffset = this.outLength;
		
		this.emitFrameTag(color, targetOffset, decoration, flag, devWidth);
	}

	//--------------------------------------------------------------------------------------
	private void emitImage(int start, int linkOffset, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Alt text is written first as string chunks; its byte length sets the image width in
		// columns when no width attribute is given, and without alt text the image counts as 2
		// columns.
		int altTextOffset = this.outLength;
		int columns = 2;
		this.emitAttrBytes(start, this.source.length, attributeNames[6], (byte)5);
		if(altTextOffset == this.outLength)
			altTextOffset = -1;
		else
			columns = this.computeRunLength(altTextOffset);

		int urlOffset = this.outLength;
		// The src URL is deduplicated: if findImageIndex finds an earlier image, table or cell
		// with the same URL, its resource index is reused and outLength is rewound over the copy,
		// so urlOffset becomes -1; otherwise the image takes the next resource number.
		this.emitAttrBytes(start, this.source.length, attributeNames[5], (byte)5);
		int imageIndex = -1;
		if(urlOffset != this.outLength)
		{
			imageIndex = this.findImageIndex(urlOffset);
			if(imageIndex == -1)
				imageIndex = this.resourceCount++;
			else
				this.outLength = urlOffset;
		}
		if(urlOffset == this.outLength)
			urlOffset = -1;

		int w = this.findNumber(start, this.source.length, attributeNames[24], -1);
		// Converts pixels to columns, rounding up: charWidth 12 gives 6-pixel columns, so a width
		// of 40 is 40 / 6 = 6 remainder 4, hence 7 columns.
		if(w != -1)
		{
			int columnWidth = this.charWidth / 2;
			int widthColumns = w / columnWidth;
			if(w % columnWidth != 0) widthColumns++;
			columns = widthColumns;
		}
		
		int pixelWidth;
		if(w != -1)
			pixelWidth = w;
		else
			pixelWidth = columns * this.charWidth / 2;
		
		int h = this.findNumber(start, this.source.length, 
					 attributeNames[25], -1);
		int y = this.yOffset;
		
		// An image wraps only when something is already on the line, so an image wider than the
		// line still starts at the beginning of a row.
		if(this.lineUsage != 0 && this.lineUsage + pixelWidth >= devWidth)
		{
			y += this.lineHeight + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.emitLineEnd();
			this.lineUsage = 0;
			this.usedColumns = 0;
		}
		// A height greater than the current row pushes the row's lower edge down. Example:
		// prevYOffset 14, y 28 and height 30 give 30 - 14 = 16 extra, so y becomes 44.
		if(h != -1)
		{
			int extraHeight = h - (y - this.prevYOffset);
			if(extraHeight > 0)
			{
				y += extraHeight;
				this.yOffset = y;
			}
		}

		this.usedColumns += columns;
		this.lineUsage += pixelWidth;
		
		// Type 3 record of 14 bytes: y, resource index, alignment, alt and URL offsets, width and
		// height (-1 stored as 0xFFFF), plus two bytes with the link record offset when the image
		// sits inside a link.
		this.output[this.outLength++] = 3;
		int lengthIndex = this.outLength;
		this.output[this.outLength++] = 14;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)imageIndex;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)((altTextOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(altTextOffset & 0xFF);
		this.output[this.outLength++] = (byte)((urlOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(urlOffset & 0xFF);
		this.output[this.outLength++] = (byte)((w >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(w & 0xFF);
		this.output[this.outLength++] = (byte)((h >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(h & 0xFF);
		if(linkOffset != -1)
		{
			this.output[lengthIndex] += 2;
			this.output[this.outLength++] = (byte)((linkOffset >> 8) & 0xFF);
			this.output[this.outLength++] = (byte)(linkOffset & 0xFF);
		}
		// Marks the enclosing link record as holding an image by setting the last byte of its
		// header.
		if(linkOffset != -1 && this.output[linkOffset] == 2 && this.output[linkOffset + 1] == 13)
			this.output[linkOffset + 13 - 1] = 1;
	}

	//--------------------------------------------------------------------------------------
	private void readBodyAttrs(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// bgcolor may hold three comma-separated fields: colour, gradient colour and gradient
		// type, falling back to white, white and 2.
		String bgcolor = this.getAttrValue(start, tagEnd, attributeNames[27]);
		this.backgroundColor = parseColor(Utils.getField(bgcolor, 1, ',', true), 0xFFFFFF);
		this.gradientColor = parseColor(Utils.getField(bgcolor, 2, ',', true), 0xFFFFFF);
		this.gradientType = Utils.getFieldInt(bgcolor, 3, ',', 2);

		// Every colour is reassigned even when its attribute is absent, so a second <body> resets
		// the colours it does not mention.
		this.fontColor = parseColor(this.getAttrValue
						    (start, tagEnd, 
						     attributeNames[28]), 
						    0x000000);
		// alink sets the focused text colour, and link sets the link colour.
		this.focusTextColor = parseColor(this.getAttrValue(start, tagEnd, attributeNames[30]),
					   0xFFFFFF);
		this.linkColor = parseColor(this
					      .getAttrValue(start, tagEnd, 
							    attributeNames[29]), 
					      0xFF);

		// Only the value fixed, in any letter case, sets fixedBackground; other values leave it as
		// it was.
		String bgProperties = this.getAttrValue(start, tagEnd, attributeNames[42]);
		if(bgProperties != null && bgProperties.toLowerCase().compareTo("fixed") == 0)
		{
			this.fixedBackground = 1;
		}

		String background = this.getAttrValue(start, tagEnd, attributeNames[41]);
		if(background != null) this.backgroundUrl = background;
	}

	//--------------------------------------------------------------------------------------
	private void emitForm(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// Any method other than post, including none, is stored as 0.
		int meth = 0;
		String method = getAttrValue(start, tagEnd, 
					     attributeNames[8]);
		if(method != null && method.toLowerCase().compareTo("post") == 0)
		{
			meth = 1;
		}

		int action = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[9], (byte)5);
		if(action == this.outLength) action = -1;

		// Pushes the offset of the form record written next, so that every input, select and
		// textarea until </form> can store the form it belongs to.
		this.writeTag(2, this.outLength);

		// Type 6 record of 6 bytes: the action URL offset (-1 if none), the method and a zero
		// byte.
		this.output[this.outLength++] = 6;
		this.output[this.outLength++] = 6;
		this.output[this.outLength++] = (byte)((action >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(action & 0xFF);
		this.output[this.outLength++] = (byte)meth;
		this.output[this.outLength++] = 0;
	}

	//--------------------------------------------------------------------------------------
	private void emitInput(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// Lays out one input and emits its type 7 record; size starts as the full line width and
		// becomes the value's byte length when a value is given.
		int size = this.maxColumns;
		// Types: text 0 (also for a missing or unknown type), password 1, checkbox 2, radio 3,
		// hidden 4, submit 5, reset 6.
		int type = 0;
		String typeStr = this.getAttrValue(start, tagEnd, attributeNames[10]);
		if(typeStr != null)
		{
			typeStr = typeStr.toLowerCase();
			if(typeStr.compareTo("password") == 0)
				type = 1;
			else if(typeStr.compareTo("checkbox") == 0)
				type = 2;
			else if(typeStr.compareTo("radio") == 0)
				type = 3;
			else if(typeStr.compareTo("hidden") == 0)
				type = 4;
			else if(typeStr.compareTo("submit") == 0)
				type = 5;
			else if(typeStr.compareTo("reset") == 0)
				type = 6;
		}
		int name = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[2], (byte)5);
		if(name == this.outLength) name = -1;

		int value = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[4], (byte)5);
		if(value == this.outLength)
			value = -1;
		else
			size = this.computeRunLength(value);

		// For text and password, size and maxlength come from their own attributes, each capped at
		// 255 so it fits one byte; other types keep maxlength 255.
		int maxlength = 0xFF;
		if(type == 0 || type == 1)
		{
			size = this.findNumber(start, tagEnd, attributeNames[11], 0xFF);
			if(size > 0xFF) size = 0xFF;
			
			maxlength = this.findNumber(start, tagEnd, attributeNames[12], 0xFF);
			if(maxlength > 0xFF) maxlength = 0xFF;
		}
		// istyle gives a numeric input mode (default 1), and a mode attribute with one of the four
		// known names overrides it.
		int inputMode = this.findNumber(start, tagEnd, attributeNames[15], 1);

		typeStr = this.getAttrValue(start, tagEnd, attributeNames[14]);
		if(typeStr != null)
		{
			typeStr = typeStr.toLowerCase();
			if(typeStr.compareTo("hiragana") == 0)
				inputMode = 1;
			else if(typeStr.compareTo("hankakukana") == 0)
				inputMode = 2;
			else if(typeStr.compareTo("alphabet") == 0)
				inputMode = 3;
			else if(typeStr.compareTo("numeric") == 0)
				inputMode = 4;
		}
		int checked = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[13]) != null)
		{
			checked = 1;
		}

		int y = -1;
		// Hidden inputs take no space and keep y = -1; checkboxes and radios take 2 columns,
		// others size + 2 capped to the line. Example: maxColumns 40, usedColumns 30 and size 20
		// give w = 22, and 30 + 22 > 40 wraps.
		if(type != 4)
		{
			if(type == 2 || type == 3)
				size = 0;
			else if(size > this.maxColumns - 2)
				size = this.maxColumns - 2;
			int w = size + 2;
			if(w > this.maxColumns) w = this.maxColumns;
			// pad is the control height from ItemList.getItemHeight and takes the place of
			// lineHeight when the row's lower edge is computed.
			int pad = ItemList.getItemHeight(7, type, this.lineHeight, true);
			if(w > 0 && this.usedColumns + w > this.maxColumns)
			{
				// A submit button that wraps gets an extra fifth of a text line above it.
				if(type == 5)
					this.yOffset += (int)(this.lineHeight * 0.2f);
				y = this.yOffset + pad + 2;
				this.prevYOffset = this.yOffset;
				this.yOffset = y;
				this.emitLineEnd();
				this.lineUsage = 0;
				this.usedColumns = 0;
			}
			else
			{
				// On the same row, the lower edge is at least the control's height below the
				// previous row.
				y = this.prevYOffset + pad + 2;
				if(y > this.yOffset) this.yOffset = y;
			}

			this.usedColumns += w;
			this.lineUsage += w * this.charWidth / 2;
		}

		int flag = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[26]) != null)
		{
			flag = 4;
		}

		this.markAccessKey(start, tagEnd);

		// Counts handed to ItemList: checkboxes and radios as choice items, text and password
		// fields as text items.
		if(type == 2 || type == 3)
			this.choiceCount++;
		if(type == 0 || type == 1)
			this.textCount++;
		
		// Offset of the enclosing form record, or -1 outside a form.
		int formOffset = this.readTagValue(2, -1);

		if(this.focusOffset == -1 && 
		   this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.focusOffset = this.outLength;
		
		// Type 7 record of 17 bytes; the 0xFF before the form offset also appears in the select
		// and textarea records.
		this.output[this.outLength++] = 7;
		this.output[this.outLength++] = 17;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)type;
		this.output[this.outLength++] = (byte)((name >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(name & 0xFF);
		this.output[this.outLength++] = (byte)((value >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(value & 0xFF);
		this.output[this.outLength++] = (byte)size;
		this.output[this.outLength++] = (byte)maxlength;
		this.output[this.outLength++] = (byte)inputMode;
		this.output[this.outLength++] = (byte)checked;
		this.output[this.outLength++] = (byte)(this.readTagValue(0, 0) | flag);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((formOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(formOffset & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private int decodeEntityAt(int src)
	//--------------------------------------------------------------------------------------
	{
		// Expands one reference, or copies one byte, from source into output and returns the next
		// source index.
		return this.emitEntity(this.source, src);
	}

	//--------------------------------------------------------------------------------------
	private void emitOption(int start, int limit, int multiple)
	//--------------------------------------------------------------------------------------
	{
		// Walks the select's source range and writes, for each <option>, its value chunks and a
		// type 9 record whose option text follows the 7-byte header. The length byte covers header
		// and text, so the text is cut before reaching 256; text before the first <option> and
		// tags other than <option> are skipped.
		int optionOffset = -1;
		int optionLength = 0;
		for(int src = start; src < limit; )
		{
			if(source[src] == '<')
			{
				int tag = src + 1;
				src = findTagEnd(src + 1);
				if(this.matchTag(tag, src - 1, tagNames[12], true) == 0)
				{
					int value = this.outLength;
					this.emitAttrBytes(tag - 1, src, attributeNames[4], (byte)5);
					if(value == this.outLength) value = -1;

					int selected = 0;
					if(this.getAttrValue(tag - 1, src, attributeNames[16]) != null)
					{
						selected = 1;
					}

					optionOffset = this.outLength;
					optionLength = 7;
					// In a multiple select each option counts as a choice item; a single select is
					// counted once, in emitSelect.
					if(multiple == 1) this.choiceCount++;

					// Byte 5 of the record takes the number in the start attribute, 0 when it is
					// absent.
					int width = this.findNumber(tag - 1, src, attributeNames[18], 0);

					this.output[this.outLength++] = 9;
					this.output[this.outLength++] = 7;
					this.output[this.outLength++] = (byte)((value >> 8) & 0xFF);
					this.output[this.outLength++] = (byte)(value & 0xFF);
					this.output[this.outLength++] = (byte)selected;
					this.output[this.outLength++] = (byte)width;
					this.output[this.outLength++] = (byte)0xFF;
				}
			}
			else if(AppCommon.getEncodingType() == 0 &&
				    ((this.source[src] >= (byte)0x81 && this.source[src] <= (byte)0x9F) ||
				      (this.source[src] >= (byte)0xE0 && this.source[src] <= (byte)0xFC)))
			{
				// A Shift_JIS pair is copied whole or not at all, and the source moves on by two
				// either way.
				if((this.source[src + 1] >= (byte)0x40 && this.source[src + 1] <= (byte)0x7E)
				   || (this.source[src + 1] >= (byte)0x80 && this.source[src + 1] <= (byte)0xFC))
				{
					if(optionLength + 2 < 256)
					{
						if(optionOffset != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							optionLength += 2;
							this.output[optionOffset + 1] = (byte)optionLength;
						}
					}
					src += 2;
				}
				else
				{
					if(optionLength + 1 < 256)
					{
						if(optionOffset != -1)
						{
							this.output[this.outLength++] = this.source[src];
							optionLength++;
							this.output[optionOffset + 1] = (byte)optionLength;
						}
					}
					src++;
				}
			}
			else if(AppCommon.getEncodingType() == 1
				    &&
				    ((this.source[src] >= (byte)0xC0 && this.source[src] <= (byte)0xDF) ||
				      (this.source[src] >= (byte)0xE0 && this.source[src] <= (byte)0xEF)))
			{
				if(this.source[src] >= (byte)0xC0 && this.source[src] <= (byte)0xDF)
				{
					if(optionLength + 2 < 256)
					{
						if(optionOffset != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							optionLength += 2;
							this.output[optionOffset + 1] = (byte)optionLength;
						}
					}
					src += 2;
				}
				else
				{
					if(optionLength + 3 < 256)
					{
						if(optionOffset != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							this.output[this.outLength++] = this.source[src + 2];
							optionLength += 3;
							this.output[optionOffset + 1] = (byte)optionLength;
						}
					}
					src += 3;
				}
			}
			else if(this.source[src] == '\r' || this.source[src] == '\n' || this.source[src] == '\t')
			{
				src++;
			}
			else
			{
				// Other bytes go through reference decoding; once the option is full, or before
				// any option, bytes are skipped one at a time.
				if(optionLength + 1 < 256 && optionOffset != -1)
				{
					int entityStart = this.outLength;
					src = decodeEntityAt(src);
					optionLength += this.outLength - entityStart;
					this.output[optionOffset + 1] = (byte)optionLength;
				}
				else
				{
					src++;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private int emitEntity(byte[] buffer, int src)
	//--------------------------------------------------------------------------------------
	{
		// Uses the same reference rules as handleText but writes straight into output from any
		// buffer, with no layout: it expands a numeric reference of up to three digits or a named
		// reference and returns the index after the ';', or else copies one byte.
		if(buffer[src] == '&')
		{
			int semicolon = HtmlTagUtil.indexOfCharSkipping(buffer, src, buffer.length, ';', src, true);
			if(semicolon != -1)
			{
				if(buffer[src + 1] == '#')
				{
					if(semicolon - src < 6)
					{
						int charCode  = parseInt(Utils.fromBytes(buffer, src + 2, semicolon - src - 2), 10, -1);
						if(charCode != -1)
						{
							if(0 <= charCode && charCode <= 127)
							{
								this.output[this.outLength++] = (byte)charCode;
							}
							else if(AppCommon.getEncodingType() == 2)
							{
								this.output[this.outLength++] = (byte)charCode;
							}
							else if(AppCommon.getEncodingType() == 1)
							{
								byte[] utf8 = new byte[2];
								utf8[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
								utf8[1] = (byte)(charCode & 0x3F | 0x80);
								this.output[this.outLength++] = utf8[0];
								this.output[this.outLength++] = utf8[1];
							}
							else
							{
								this.output[this.outLength++] = ' ';
							}
							return semicolon + 1;
						}
					}
				}
				else
				{
					for(int i = 0; i < entityNames.length; i++)
					{
						if(matchAtIn(buffer, src+1, buffer.length, entityNames[i], 
							   true, false) == 0 
						   && entityNames[i].length == semicolon - src - 1)
						{
							int charCode = entityChars[i] & 0xFF;
							if(0 <= charCode && charCode <= 127)
							{
								this.output[this.outLength++] = (byte)charCode;
							}
							else if(AppCommon.getEncodingType() == 2)
							{
								this.output[this.outLength++] = (byte)charCode;
							}
							else if(AppCommon.getEncodingType() == 1)
							{
								byte[] utf8 = new byte[2];
								utf8[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
								utf8[1] = (byte)(charCode & 0x3F | 0x80);
								this.output[this.outLength++] = utf8[0];
								this.output[this.outLength++] = utf8[1];
							}
							else
							{
								this.output[this.outLength++] = ' ';
							}
							return semicolon + 1;
						}
					}
				}
			}
		}
		// Not a recognised reference: the byte, including a lone '&', is copied as it is.
		this.output[this.outLength++] = buffer[src];
		return src + 1;
	}

	//--------------------------------------------------------------------------------------
	private int computeRunLength(int start)
	//--------------------------------------------------------------------------------------
	{
		// Sums the payloads of consecutive string chunks from start up to the chunk flagged last;
		// chunks of lengths 255 and 51 give 252 + 48 = 300. The byte length of a value serves as
		// its width in columns.
		int count = 0;
		for(int offset = start; offset < this.outLength; offset += this.output[offset + 1] & 0xFF)
		{
			count += (this.output[offset + 1] & 0xFF) - 3;
			if(this.output[offset + 2] == 1) break;
		}
		return count;
	}

	//--------------------------------------------------------------------------------------
	private void emitNamedAnchor(int start, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// A name anchor writes no visible record, only its name as type 4 string chunks, after
		// moving to a new row if the line is full.
		if(this.lineUsage >= devWidth)
		{
			this.prevYOffset = this.yOffset;
			this.yOffset += this.lineHeight + 2;
			this.emitLineEnd();
			this.lineUsage = 0;
			this.usedColumns = 0;
			this.lineBreakPending = true;
		}
		// Ending any open run makes text after the anchor start a new record.
		this.runOffset = -1;

		this.emitAttrBytes(start, this.source.length - 1, attributeNames[2], (byte)4);
	}

	//--------------------------------------------------------------------------------------
	private static int parseTextDecoration(String style, int defValue)
	//--------------------------------------------------------------------------------------
	{
		// Accepts a single declaration such as "text-decoration: underline" and maps none,
		// underline, overline and line-through to 0..3; anything else, including a style whose
		// first property is another one, returns defValue.
		if(style != null)
		{
			style = style.toLowerCase();
			int pos = style.indexOf(':');
			if(pos != -1 && style.substring(0, pos).trim().compareTo("text-decoration") == 0)
			{
				String value = style.substring(pos + 1).trim();
				if(value.compareTo("none") == 0) return 0;
				else if(value.compareTo("underline") == 0) return 1;
				else if(value.compareTo("overline") == 0) return 2;
				else if(value.compareTo("line-through") == 0) return 3;
			}
		}
		return defValue;
	}

	//--------------------------------------------------------------------------------------
	private static int parseColor(String color, int def)
	//--------------------------------------------------------------------------------------
	{
		// Accepts #RRGGBB in hex or one of the colour names below; strings shorter than two
		// characters, unknown names and bad hex give def. Example: "#ff8000" gives 0xFF8000.
		if(color == null || color.length() < 2) return def;
		if(color.charAt(0) == '#')
			return parseInt(color.substring(1), 16, def);
		color = color.toLowerCase();
		if(color.compareTo("black") == 0) return 0x000000;
		else if(color.compareTo("silver") == 0) return 0xC0C0C0;
		else if(color.compareTo("gray") == 0) return 0x808080;
		else if(color.compareTo("white") == 0) return 0xFFFFFF;
		else if(color.compareTo("maroon") == 0) return 0x800000;
		else if(color.compareTo("red") == 0) return 0xFF0000;
		else if(color.compareTo("purple") == 0) return 0x800080;
		else if(color.compareTo("fuchsia") == 0 || color.compareTo("magenta") == 0) 
					return 0xFF00FF;
		else if(color.compareTo("green") == 0) return 0x008000;
		else if(color.compareTo("lime") == 0) return 0x00FF00;
		else if(color.compareTo("olive") == 0) return 0x808000;
		else if(color.compareTo("yellow") == 0) return 0xFFFF00;
		else if(color.compareTo("navy") == 0) return 0x000080;
		else if(color.compareTo("blue") == 0) return 0x0000FF;
		else if(color.compareTo("teal") == 0) return 0x008080;
		else if(color.compareTo("aqua") == 0) return 0x00FFFF;
		else return def;
	}

	//--------------------------------------------------------------------------------------
	private int findCloseTag(int start, byte[] tagName, int mode)
	//--------------------------------------------------------------------------------------
	{
		// Returns the index of the '<' of the first tag after start whose name matches tagName up
		// to its '>', considering only closing tags when mode is 1; letters are lowercased in
		// source as they are compared. If no '<' follows start, start itself is returned.
		int i = start;
		int found = i;
		for( ; i < this.source.length; i++)
		{
			if(this.source[i] == '<')
			{
				found = i;
				i++;
				if(mode == 1)
				{
					// Tags not starting with '/' are passed over; the loop's increment then steps
					// past the character after '<'.
					if(i < this.source.length && this.source[i] != '/')
						continue;
					i++;
				}
				int j = 0;
				while(i < this.source.length)
				{
					if(this.source[i] == '>')
						return found;
					if(this.source[i] >= 'A' && this.source[i] <= 'Z')
					{
						this.source[i] += 0x20;
					}
					if(j < tagName.length && this.source[i] != tagName[j])
					{
						found = -1;
						break;
					}
					i++;
					j++;
				}
			}
		}
		return found;
	}

	//--------------------------------------------------------------------------------------
	private int indexOfBytes(int start, byte[] token)
	//--------------------------------------------------------------------------------------
	{
		// Returns the first position at or after start where token occurs, or start when it does
		// not occur; the comment handler relies on that to tell the cases apart.
		boolean matched = true;
		int i = start;
		for( ; i < this.source.length; i++)
		{
			if(this.source[i] == token[0])
			{
				matched = true;
				for(int j = 1; j < token.length; j++)
				{
					if(this.source[i+j] != token[j]) matched = false;
				}
				if(matched == true) return i;
			}
		}
		return start;
	}

	//--------------------------------------------------------------------------------------
	private int maxOptionLength(int start, int limit)
	//--------------------------------------------------------------------------------------
	{
		// Walks the records that emitOption wrote, skipping value chunks, and returns the longest
		// option text in bytes, which is its width in columns.
		int length = 0, longest = 0;
		for(int j = start; j < limit; j += (length & 0xFF))
		{
			int type = this.output[j];
			length = this.output[j + 1] & 0xFF;
			if(type == 9 && longest < length - 7) { longest = length - 7; }
		}
		return longest;
	}

	//--------------------------------------------------------------------------------------
	private void emitSelect(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// The name chunks and all option records are written before the type 8 record, which then
		// points back at the option range.
		int name = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[2], (byte)5);
		if(name == this.outLength) name = -1;

		int multiple = 0;
		if(this.findAttribute(start, tagEnd, attributeNames[17]) != -1)
		{
			multiple = 1;
		}

		// size is read as the number of visible rows, but only for a multiple select; a single
		// select always shows one row.
		int rows = this.findNumber(start, tagEnd, attributeNames[11], 1);
		if(multiple == 0 || rows < 1) rows = 1;

		int contentStart = this.outLength;
		this.emitOption(start, tagEnd, multiple);
		int contentEnd = this.outLength;

		int optionWidth = this.maxOptionLength(contentStart, contentEnd);
		// The frame adds two columns, or three for a single-row select; for example, a longest
		// option of 10 bytes in a single select gives w = 13.
		int frame = 2;
		if(rows == 1) frame++;
		int w = optionWidth + frame;
		int pad = ItemList.getItemHeight(8, rows, this.lineHeight, true);

		int y;
		if(w > 0 && this.usedColumns + w > this.maxColumns)
		{
			y = this.yOffset + pad + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.emitLineEnd();
			this.lineUsage = 0;
			this.usedColumns = 0;
			// A select wider than the line is narrowed, through optionWidth, only when it wraps.
			if(w > this.maxColumns)
				optionWidth = this.maxColumns - frame;
		}
		else
		{
			y = this.prevYOffset + pad + 2;
			if(y > this.yOffset) this.yOffset = y;
		}

		this.usedColumns += w;
		this.lineUsage += w * this.charWidth / 2;

		this.markAccessKey(start, tagEnd);

		this.choiceCount++;

		int formOffset = this.readTagValue(2, -1);

		// Type 8 record of 17 bytes: y, name offset, rows, multiple flag, start and end of the
		// option records, option width, alignment, 0xFF and form offset.
		this.output[this.outLength++] = 8;
		this.output[this.outLength++] = 17;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)((name >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(name & 0xFF);
		this.output[this.outLength++] = (byte)rows;
		this.output[this.outLength++] = (byte)multiple;
		this.output[this.outLength++] = (byte)((contentStart >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(contentStart & 0xFF);
		this.output[this.outLength++] = (byte)((contentEnd >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(contentEnd & 0xFF);
		this.output[this.outLength++] = (byte)optionWidth;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((formOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(formOffset & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private void emitTextarea(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// tagEnd is the '<' of </textarea>, so attribute lookups and the copied content both stop
		// at the closing tag.
		int name = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[2], (byte)5);
		if(name == this.outLength) name = -1;

		// rows defaults to 1; cols defaults to maxColumns - 2 and is capped there, plus two
		// columns of frame.
		int rows = this.findNumber(start, tagEnd, attributeNames[19], 1);
		int size = this.findNumber(start, tagEnd, attributeNames[20], this.maxColumns - 2);
		if(size > this.maxColumns - 2) size = this.maxColumns - 2;
		int w = size + 2;

		int maxlength = this.findNumber(start, tagEnd, attributeNames[12], 0xFF);
		if(maxlength > 0xFF) maxlength = 0xFF;
		int inputMode = this.findNumber(start, tagEnd, attributeNames[15], 1);
		String typeStr = this.getAttrValue
					(start, tagEnd, 
					 attributeNames[14]);
		if(typeStr != null)
		{
			typeStr = typeStr.toLowerCase();
			if(typeStr.compareTo("hiragana") == 0)
				inputMode = 1;
			else if(typeStr.compareTo("hankakukana") == 0)
				inputMode = 2;
			else if(typeStr.compareTo("alphabet") == 0)
				inputMode = 3;
			else if(typeStr.compareTo("numeric") == 0)
				inputMode = 4;
		}
		int contentStart = this.outLength;
		// The initial text starts after the first '>' that follows start, with leading whitespace
		// skipped, and is copied raw, so references stay undecoded.
		int next = this.indexOfChar(start, this.source.length, '>', start) + 1;
		while(next < this.source.length &&
			  (this.source[next] == '\n' || this.source[next] == '\r' ||
			   this.source[next] == '\t' || this.source[next] == ' '))
			next++;
		this.emitBytes(this.source, next, tagEnd, (byte)5);

		if(contentStart == this.outLength) contentStart = -1;

		// Follows the same wrapping rule as inputs, with the height that ItemList.getItemHeight
		// gives for kind 10.
		int pad = ItemList.getItemHeight(10, -1, this.lineHeight, true);
		int y;
		if(w > 0 && this.usedColumns + w > this.maxColumns)
		{
			y = this.yOffset + pad + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.emitLineEnd();
			this.lineUsage = 0;
			this.usedColumns = 0;
		}
		else
		{
			y = this.prevYOffset + pad + 2;
			if(y > this.yOffset) this.yOffset = y;
		}

		this.usedColumns += w;
		this.lineUsage += w * this.charWidth / 2;

		this.markAccessKey(start, tagEnd);

		this.textCount++;

		int formOffset = this.readTagValue(2, -1);

		if(this.focusOffset == -1 && 
		   this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.focusOffset = this.outLength;
		
		// Type 10 record of 16 bytes: y, name and content offsets, rows, cols, maxlength, input
		// mode, alignment, 0xFF and form offset.
		this.output[this.outLength++] = 10;
		this.output[this.outLength++] = 16;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)((name >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(name & 0xFF);
		this.output[this.outLength++] = (byte)((contentStart >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(contentStart & 0xFF);
		this.output[this.outLength++] = (byte)rows;
		this.output[this.outLength++] = (byte)size;
		this.output[this.outLength++] = (byte)maxlength;
		this.output[this.outLength++] = (byte)inputMode;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((formOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(formOffset & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private void emitObject(int color, int start, int end, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Collects each <param> inside the object whose name attribute equals param and emits its
		// value behind a fixed URL prefix as string chunks; savedOutLength marks where those
		// chunks begin.
		int savedOutLength = this.outLength;
		for(int j = start; j < end; )
		{
			if(this.source[j] == '<')
			{
				int tag = j + 1;
				j = this.findTagEnd(j + 1);
				if(this.matchTag(tag, j - 1, tagNames[5], true) == 0)
				{
					int nameValue = this.findAttribute(tag - 1, j, attributeNames[2]);
					int valueValue = this.findAttribute(tag - 1, j, attributeNames[4]);
					int nameValueEnd;
					int valueValueEnd;
					// A param needs both name and value, and the quotes around each are left out
					// before comparing and copying.
					if(nameValue != -1 && valueValue != -1)
					{
						nameValueEnd = this.findValueEnd(nameValue);
						if(this.source[nameValue] == '\"') nameValue++;
						if(this.source[nameValueEnd] == '\"') nameValueEnd--;

						valueValueEnd = this.findValueEnd(valueValue);
						if(this.source[valueValue] == '\"') valueValue++;
						if(this.source[valueValueEnd] == '\"') valueValueEnd--;

						if(this.matchTag(nameValue, nameValueEnd + 1, "param".getBytes(), true) == 0)
						{
							String prefix = "device:mapone?";
							byte[] url = new byte[valueValueEnd - valueValue + 1 + prefix.length()];
							System.arraycopy(prefix.getBytes(), 0, url, 0, prefix.length());
							System.arraycopy(this.source, valueValue, url, prefix.length(), 
									 valueValueEnd - valueValue + 1);

							this.emitBytes(url, 0, url.length, (byte)5);
						}
					}
				}
			}
			else if(AppCommon.getEncodingType() == 0 &&
				    ((this.source[j] >= (byte)0x81 && this.source[j] <= (byte)0x9F) ||
				      (this.source[j] >= (byte)0xE0 && this.source[j] <= (byte)0xFC)))
			{
				if((this.source[j + 1] >= (byte)0x40 && this.source[j + 1] <= (byte)0x7E)
				   || (this.source[j + 1] >= (byte)0x80 && this.source[j + 1] <= (byte)0xFC))
				{
					j += 2;
				}
				else
				{
					j += 1;
				}
			}
			else if(AppCommon.getEncodingType() == 1
				    &&
				    ((this.source[j] >= (byte)0xC0 && this.source[j] <= (byte)0xDF) ||
				      (this.source[j] >= (byte)0xE0 && this.source[j] <= (byte)0xEF)))
			{
				if(this.source[j] >= (byte)0xC0 && this.source[j] <= (byte)0xDF)
					j += 2;
				else
					j += 3;
			}
			else
			{
				j += 1;
			}
		}

		// With a standby attribute, the object becomes a link whose target is savedOutLength,
		// where the chunks above begin, and the standby text is laid out as the link text.
		int standby = this.findAttribute(start, end, attributeNames[3]);
		if(standby != -1)
		{
			int standbyEnd = this.findValueEnd(standby);
			if(this.source[standby] == '\"') standby++;
			if(this.source[standbyEnd] == '\"') standbyEnd--;

			if(this.lineUsage >= devWidth)
				this.emitLineEnd();
			this.emitFrameTag(color, savedOutLength, 0, 0, devWidth);
			this.emitStandbyText(standby, standbyEnd + 1, devWidth);
		}

		// Ending the run keeps text after the object out of the standby link.
		this.runOffset = -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitStandbyText(int start, int limit, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Lays out standby text one character at a time through handleText and drops CR, LF and
		// tab; unlike emitText, it does not roll back to word breaks or collapse spaces.
		for(int idx = start; idx < limit; )
		{
			if(AppCommon.getEncodingType() == 0 && 
				   ((this.source[idx] >= (byte)0x81 && this.source[idx] <= (byte)0x9F) ||
				     (this.source[idx] >= (byte)0xE0 && this.source[idx] <= (byte)0xFC)))
			{
				if((this.source[idx + 1] >= (byte)0x40 && this.source[idx + 1] <= (byte)0x7E)
					|| (this.source[idx + 1] >= (byte)0x80 && this.source[idx + 1] <= (byte)0xFC))
				{
					idx = this.handleText(idx, 2, devWidth);
				}
				else if(this.source[idx] == '\r' || this.source[idx] == '\n' || this.source[idx] == '\t')
				{
					idx++;
				}
				else
				{
					idx = this.handleText(idx, 1, devWidth);
				}
			}
			else if(AppCommon.getEncodingType() == 1
				    &&
				    ((this.source[idx] >= (byte)0xC0 && this.source[idx] <= (byte)0xDF) ||
				      (this.source[idx] >= (byte)0xE0 && this.source[idx] <= (byte)0xEF)))
			{
				if(this.source[idx] >= (byte)0xC0 && this.source[idx] <= (byte)0xDF)
					idx = this.handleText(idx, 2, devWidth);
				else
					idx = this.handleText(idx, 3, devWidth);
			}
			else if(this.source[idx] == '\r' || this.source[idx] == '\n' || this.source[idx] == '\t')
			{
				idx++;
			}
			else
			{
				idx = this.handleText(idx, 1, devWidth);
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private String sourceString(int start, int len)
	//--------------------------------------------------------------------------------------
	{
		return Utils.fromBytes(this.source, start, len);
	}

	//--------------------------------------------------------------------------------------
	private void emitDiv(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// parseAlignValue maps center to 1, right to 2 and anything else to 0.
		String align = this.getAttrValue(start, tagEnd, attributeNames[34]);
		// a div without align keeps the alignment around it, in an entry its closing tag removes
		this.writeTag(0, align != null ? parseAlignValue(align) : this.readTagValue(0, 0));
	}

	//--------------------------------------------------------------------------------------
	private void reset()
	//--------------------------------------------------------------------------------------
	{
		// Clears all per-page state before convert; the fonts, the page size and rootFont are
		// kept.
		this.runOffset = -1;
		this.tagBufferLength = 0;
		for(int i = 0; i < this.tagOffsets.length; i++) this.tagOffsets[i] = -1;
		this.output = new byte[51200];
		this.outLength = 0;
		this.pageOffsets = new int[256];
		this.pageCount = 0;
		// Marking the line as full makes the first visible item start a new row, preceded by a
		// line end.
		this.usedColumns = maxColumns;
		this.lineUsage = pageWidth;
		this.accessKeyOffsets = new int[ItemList.keyCodes.length];
		for(int i = 0; i < accessKeyOffsets.length; i++)
			accessKeyOffsets[i] = -1;
		this.choiceCount = 0;
		this.textCount = 0;
		this.resourceCount = 0;
		this.frameSerial = 0;
		this.backgroundColor = 0xFFFFFF;
		this.gradientColor = 0xFFFFFF;
		this.gradientType = 2;
		this.focusTextColor = 0xFFFFFF;
		this.fontColor = 0x000000;
		this.linkColor = 0xFF;
		this.buttonColor = 0xC0C0C0;
		this.yOffset = 0;
		this.prevYOffset = 0;
		// Restores currentFont and the metrics that a <font size> on the last page may have
		// changed.
		this.setFont(this.rootFont);
		this.colorChanged = 0;
		this.sizeChanged = 0;
		this.backgroundUrl = null;
		this.fixedBackground = 0;
		this.focusOffset = -1;
	}

	//--------------------------------------------------------------------------------------
	private boolean isBreakable(byte[] buffer, int index)
	//--------------------------------------------------------------------------------------
	{
		// Decides under encoding 0 whether a byte is emitted: any non-space is, and a space is
		// dropped after another space, at the start of a line, on a full line or after the byte
		// pair 0x81, 0x40.
		if(buffer[index] != ' ')
			return true;

		if(index != 0 && buffer[index - 1] == ' ')
			return false;

		if(this.usedColumns < this.maxColumns && this.usedColumns != 0)
		{
			if(index > 1 &&
			   buffer[index - 2] == (byte)0x81 && 
			   buffer[index - 1] == (byte)0x40)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------------------
	private void emitText(int start, int limit, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		// Encoding 0 lays text out character by character and may break a line at any character; a
		// lead byte with a bad trail byte is emitted as a single byte.
		if(AppCommon.getEncodingType() == 0)
		{
			int idx = start;
			while(idx < limit)
			{
				if((this.source[idx] >= (byte)0x81 && this.source[idx] <= (byte)0x9F) ||
					  (this.source[idx] >= (byte)0xE0 && this.source[idx] <= (byte)0xFC))
				{
					if((this.source[idx + 1] >= (byte)0x40 && this.source[idx + 1] <= (byte)0x7E)
						|| (this.source[idx + 1] >= (byte)0x80 && this.source[idx + 1] <= (byte)0xFC))
					{
						idx = this.handleText(idx, 2, devWidth);
					}
					else if(this.source[idx] == '\r' || this.source[idx] == '\n' || this.source[idx] == '\t')
					{
						idx++;
					}
					else
					{
						idx = this.handleText(idx, 1, devWidth);
					}
				}
				else
				{
					if(this.source[idx] == '\r' || this.source[idx] == '\n' || this.source[idx] == '\t')
					{
						idx++;
					}
					else
					{
						if(this.isBreakable(this.source, idx))
							idx = this.handleText(idx, 1, devWidth);
						else
							idx++;
					}
				}
			}
		}
		else
		{
			// Other encodings wrap at words: after each space, comma or full stop the output state
			// is saved, and when a later character overflows the line the output is rolled back to
			// that point and the rest of the text starts on a new row.
			this.lineBreakPending = false;
			int breakPos = start;
			int savedOutLength = this.outLength;
			int savedRunOffset = this.runOffset;
			byte savedRunLength = 0;
			if(this.runOffset != -1)
				savedRunLength = this.output[this.runOffset + 1];
			// canBreak true means an overflow may stand where it happens; at the start it is true
			// when the line is full or less than a quarter used, so text that starts further along
			// is moved whole to the next row if it overflows before any break point.
			boolean canBreak =
			  (this.lineUsage >= devWidth || (this.lineUsage < devWidth / 4));
			int savedPrevYOffset = this.prevYOffset;
			int savedYOffset = this.yOffset;
			int idx = start;
			while(idx < limit)
			{
				if(AppCommon.getEncodingType() == 1 && 
				   ((this.source[idx] >= (byte)0xC0 && this.source[idx] <= (byte)0xDF) ||
				    (this.source[idx] >= (byte)0xE0 && this.source[idx] <= (byte)0xEF)))
				{
					if(this.source[idx] >= (byte)0xC0 && this.source[idx] <= (byte)0xDF)
						idx = this.handleText(idx, 2, devWidth);
					else
						idx = this.handleText(idx, 3, devWidth);
				}
				else
				{
					if(this.source[idx] == '\r' || this.source[idx] == '\n' || this.source[idx] == '\t')
					{
						idx++;
					}
					else
					{
						int j = idx;
						idx = this.handleText(idx, 1, devWidth); 
						if(this.lineBreakPending == false)
						{
							// Only ASCII space, comma and full stop are break points; multibyte
							// characters never are.
							if(this.source[j] == ' ' || this.source[j] == ',' || this.source[j] == '.')
							{
								// 新しいところでの改行に備えて保存する。
								breakPos = idx;
								savedOutLength = this.outLength;
								savedRunOffset = this.runOffset;
								savedRunLength = 0;
								if(this.runOffset != -1)
									savedRunLength = this.output[this.runOffset + 1];
								// A break here is accepted only if the line is full or empty;
								// otherwise the next overflow returns to this point.
								canBreak =
				  					(this.lineUsage >= devWidth || (this.lineUsage == 0));
								savedPrevYOffset = this.prevYOffset;
								savedYOffset = this.yOffset;
							}
						}
					}
				}
				// Example: with devWidth 100, "hello " leaves the line at 96 and canBreak false;
				// the 'w' of "world" overflows, so output is cut back to after the space and
				// "world" starts the next row.
				if(this.lineBreakPending == true)
				{
					if(canBreak == false)  // 保存した区切りまで戻して改行
					{
						idx = breakPos;
						this.outLength = savedOutLength;
						this.runOffset = savedRunOffset;

						// Forcing the line full makes the next emitChars start a new row, and
						// setting canBreak lets a word longer than a line wrap mid-word instead of
						// rolling back again.
						this.usedColumns = this.maxColumns + 1;
						this.lineUsage = devWidth;

						canBreak = true;
						if(this.runOffset != -1)
							this.output[this.runOffset + 1] = savedRunLength;
						this.prevYOffset = savedPrevYOffset;
						this.yOffset = savedYOffset;
					}
					this.lineBreakPending = false;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------
	public ItemList convert(String url, byte[] buff)
	//--------------------------------------------------------------------------------------
	{
		// Builds one ItemList per call; reset clears everything from the previous page first.
		this.reset();
		this.source = buff;
		int start = 0;
		// A UTF-8 byte order mark is skipped when the encoding type is 1.
		if(buff.length >= 3 &&
		   AppCommon.getEncodingType() == 1 &&
		   (buff[0] & 0xFF) == 0xEF &&
		   (buff[1] & 0xFF) == 0xBB &&
		   (buff[2] & 0xFF) == 0xBF)
		{
			start += 3;
		}
		this.convertFrom(url, buff, start, this.source.length, this.pageWidth, this.pageHeight, 0);

		try
		{
			if(this.pageCount < this.pageOffsets.length)
				this.pageOffsets[this.pageCount] = this.outLength;
			else
				this.pageCount = this.pageOffsets.length - 1;
		}
		catch(Exception e)
		{
		}
		// split into pages at line ends (12), never inside a table (13 .. 14 with end flag)
		int i = 0, length = 0;
		boolean pageBreak = false, positioned = false, inTable = false;
		// Walks every record from offset 0 by its length byte; pageOffsets[0] = 0 opens the first
		// line.
		for(i = 0, this.pageOffsets[this.pageCount++] = 0; i < this.outLength; i += length)
		{
			byte type = this.output[i];
			length = this.output[i + 1] & 0xFF;
			// positioned records whether the current line holds anything with a y position.
			if(ItemList.hasPosition(type, this.output, i))
			{
				positioned = true;
			}
			if(type == 12)
			{
				if(inTable == false)
				{
					// A line with a positioned item ends here, and the next record begins a new
					// line; a line without one is merged into the next by moving its start past
					// this line end.
					if(positioned == true)
						pageBreak = true;
					else
						this.pageOffsets[this.pageCount - 1] = i + length;
					positioned = false;
				}
				continue;
			}
			if(pageBreak == true)
			{
				// Keeps room for the next start and for the final sentinel.
				if(this.pageCount + 1 >= this.pageOffsets.length)
				{
					int[] grown = new int[this.pageOffsets.length * 2];
					System.arraycopy(this.pageOffsets, 0, grown, 0, this.pageCount);
					this.pageOffsets = grown;
				}
				this.pageOffsets[this.pageCount++] = i;
			}
			// Cell contents carry their own line ends, but between a table record and its end
			// marker (type 14 with flag 1) these start no lines, so a table is never split.
			if(type == 13)
			{
				inTable = true;
			}
			else if(type == 14 && this.output[i + 2] == 1)
			{
				inTable = false;
			}
			pageBreak = false;
		}
		// Sentinel, so that lineStarts[k + 1] is always the end of line k.
		this.pageOffsets[this.pageCount] = this.outLength;

		// The ItemList gets copies of the output and offset arrays, trimmed to the lengths used.
		ItemList page = new ItemList(this.iconSize);
		page.data = new byte[this.outLength];
		
		System.arraycopy(this.output, 0, page.data, 0, this.outLength);

		page.lineStarts = new int[this.pageCount + 1];
		System.arraycopy(this.pageOffsets, 0, page.lineStarts, 0, this.pageCount + 1);

		page.accessKeyTargets = new int[this.accessKeyOffsets.length];
		System.arraycopy(this.accessKeyOffsets, 0, page.accessKeyTargets, 0, this.accessKeyOffsets.length);

		page.itemCount = this.choiceCount;
		page.textCount = this.textCount;
		page.pictureCount = this.resourceCount;
		page.baseUrl = this.baseUrl;
		// parseItems is called once data, lineStarts, the counts and baseUrl are set.
		page.parseItems();
		page.viewWidth = this.pageWidth;
		page.viewHeight = this.pageHeight;
		page.font = this.rootFont;
		page.lineHeight = this.lineHeight;
		page.charWidth = this.charWidth;
		page.backgroundColor = this.backgroundColor;
		page.gradientColor = this.gradientColor;
		page.gradientType = this.gradientType;
		page.highlightColor = this.focusTextColor;
		page.textColor = this.fontColor;
		page.focusColor = this.linkColor;
		page.buttonColor = this.buttonColor;
		page.firstLine = 0;
		page.recalcVisibleEnd();

		// A focus=1 element is used only if its record lies between the line starts at
		// page.firstLine and page.lastLine; otherwise findFocusable picks the element to focus.
		if(this.focusOffset != -1)
		{
			int pageStart = this.pageOffsets[page.firstLine];
			int pageEnd = this.pageOffsets[page.lastLine];
			if(this.focusOffset >= pageStart &&
			   this.focusOffset < pageEnd)
			{
				page.focusIndex = this.focusOffset;
			}
			else
			{
				this.focusOffset = -1;
			}
		}
		if(this.focusOffset == -1)
		{
			page.focusIndex = page.findFocusable(true);
		}
		page.backgroundUrl = this.backgroundUrl;
		page.backgroundMode = this.fixedBackground;
		return page;
	}

	//--------------------------------------------------------------------------------------
	private int parseBorder(String border)
	//--------------------------------------------------------------------------------------
	{
		// A border with an empty value counts as 1; a number is used as it is, negative and
		// unparsable values become 0, and an absent attribute gives 0.
		int ret = 0;
		if(border != null)
		{
			if(border.length() == 0)
				ret = 1;
			else
			{
				ret = HtmlTagUtil.parseIntOr(border, 10, 0);
				if(ret < 0) ret = 0;
			}
		}
		return ret;
	}

	//--------------------------------------------------------------------------------------
	private int parseAlignValue(String align)
	//--------------------------------------------------------------------------------------
	{
		// Empty, null and unrecognised values all give 0.
		int ret = 0;
		if(align == null || align.length() == 0)
			return ret;
		align = align.toLowerCase();
		if(align.compareTo("center") == 0)
			ret = 1;
		else if(align.compareTo("right") == 0)
			ret = 2;
		else
			ret = 0;
		return ret;
	}

	//--------------------------------------------------------------------------------------
	private int parseVAlign(String align)
	//--------------------------------------------------------------------------------------
	{
		// Vertical alignment code: top 0, bottom 32, and 16 for middle, anything else or an absent
		// value.
		int ret = 0;
		if(align == null || align.length() == 0)
			return 16;
		align = align.toLowerCase();
		if(align.compareTo("top") == 0)
			ret = 0;
		else if(align.compareTo("bottom") == 0)
			ret = 32;
		else
			ret = 16;
		return ret;
	}

	//--------------------------------------------------------------------------------------
	private int parsePercent(String str, int max)
	//--------------------------------------------------------------------------------------
	{
		// Resolves a length against max: "50%" with max 200 gives 100, percentages above 100 are
		// capped, and plain numbers are taken as pixels. With max -1 a percentage stays -1, and
		// zero, negative or unparsable results fall back to max.
		int ret = max;
		if(str == null) return ret;
		int len = str.length();
		if(len == 0) return ret;
		if(str.charAt(len - 1) == '%')
		{
			if(max != -1)
			{
				int i = HtmlTagUtil.parseIntOr
					   (str.substring(0, len - 1),
						10, 0);
				if(i > 100) i = 100;
				ret = (max * i) / 100;
			}
		}
		else
		{
			ret = HtmlTagUtil.parseIntOr(str, 10, 0);
		}
		if(ret <= 0) ret = max;
		return ret;
	}

	//--------------------------------------------------------------------------------------
	private int layoutCells(int start, int tagEnd, int limit, int[] colWidths)
	//--------------------------------------------------------------------------------------
	{
		// First pass over the table source: counts <tr> rows and gives each cell's requested width
		// to the last column it spans, keeping the largest; a cell without a width marks that
		// column 0 for automatic sizing, and untouched columns stay -1.
		int cols = 0;
		int rows = 0;
		for(int k = 0; k < colWidths.length; k++) colWidths[k] = -1;
		int pos = start;
		while(pos < tagEnd)
		{
			if(this.source[pos] == '<')
			{
				int tag = pos + 1;
				pos = this.findTagEnd(pos + 1);
				if(this.matchTag(tag, pos - 1, tagNames[22], true) == 0)
				{
					rows++;
					cols = 0;
				}
				else if((this.matchTag(tag, pos - 1, tagNames[20], true) == 0 || this.matchTag(tag, pos - 1, tagNames[21], true) == 0)
						&& cols < colWidths.length)
				{
					int colspan = this.findNumber(tag, pos - 1, attributeNames[39], 1);
					// colspan is clamped to the range from 1 to the columns left in the 16-column
					// array.
					if(colspan < 1) colspan = 1;
					if(colspan > colWidths.length - cols) colspan = colWidths.length - cols;

					String widthStr = this.getAttrValue(tag, pos - 1, attributeNames[24]);
					if(widthStr == null)
					{
						if(colWidths[cols + colspan - 1] == -1 || colWidths[cols + colspan - 1] == 0)
							colWidths[cols + colspan - 1] = 0;
					}
					else
					{
						int cellWidth = parsePercent(widthStr, limit);
						if(cellWidth > colWidths[cols + colspan - 1])
							colWidths[cols + colspan - 1] = cellWidth;
					}
					cols += colspan;
				}
				continue;
			}
			pos++;
		}

		// Second pass over the leading columns up to the first -1: fixed widths are taken from the
		// available width, each clamped to what is left, and automatic columns are counted.
		int tableWidth = limit;
		int autoCount = 0, i = 0;
		for(i = 0; i < colWidths.length; i++)
		{
			if(colWidths[i] != -1)
			{
				if(colWidths[i] > 0)
				{
					if(tableWidth < colWidths[i])
					{
						colWidths[i] = tableWidth;
					}
					tableWidth -= colWidths[i];
				}
				else
				{
					autoCount++;
				}
			}
			else
			{
				break;
			}
		}
		// Automatic columns share the rest evenly, and the last one takes the remainder. Example:
		// limit 200 with widths 50, 0, 0 leaves 150, giving 50, 75, 75; three automatic columns in
		// 100 get 33, 33, 34.
		if(autoCount > 0)
		{
			int mean = tableWidth / autoCount;
			int assigned = 0;
			for(int j = 0; j < i; j++)
			{
				if(colWidths[j] == 0)
				{
					if(assigned == autoCount - 1)
					{
						colWidths[j] = tableWidth - assigned * mean;
					}
					else
					{
						colWidths[j] = mean;
					}
					assigned++;
				}
			}
		}
		// Row count in the high 16 bits and column count in the low 16 bits; emitTable keeps only
		// the column count.
		return (rows << 16) | i;
	}

	//--------------------------------------------------------------------------------------
	private int findMaxRowHeight(byte [] buff, int i, int tableEnd)
	//--------------------------------------------------------------------------------------
	{
		// Returns the largest y among positioned records in buff[i, tableEnd); since each y is a
		// lower edge measured from the cell's own origin, this is the content height.
		int maxHeight = 0;
		int n;
		while(i < tableEnd)
		{
			byte c = buff[i];
			n = buff[i + 1] & 0xFF;
			if(ItemList.hasPosition(c, buff, i))
			{
				int y = ((buff[i + 2] & 0xFF) << 8) |
					(buff[i + 3] & 0xFF);
				if(y > maxHeight) maxHeight = y;
			}
			i += n;
		}
		return maxHeight;
	}

	//--------------------------------------------------------------------------------------
	private int compareRange(int first, int second)
	//--------------------------------------------------------------------------------------
	{
		// Compares two chunked strings in output: different total lengths differ at once, and
		// otherwise the chunks are compared byte by byte in step up to the last chunk. Returns 0
		// when equal and 1 otherwise.
		if(this.computeRunLength(first) != this.computeRunLength(second)) return 1;
		int x = first;
		int y = second;
		while(x < this.output.length)
		{
			int n = this.output[x + 1] & 0xFF;
			for(int k = 0; k < n - 3; k++)
			{
				if(this.output[x + 3 + k] != this.output[y + 3 + k])
					return 1;
			}
			if(this.output[x + 2] == 0x01) break;
			x += n;
			y += n;
		}
		return 0;
	}

	//--------------------------------------------------------------------------------------
	private int findImageIndex(int urlOffset)
	//--------------------------------------------------------------------------------------
	{
		// Searches earlier image (type 3), table (13) and cell (14) records for a URL equal to the
		// chunks at urlOffset and returns that record's resource index, or -1; the index and URL
		// fields sit at different offsets in each record type.
		if(this.resourceCount > 0)
		{
			int urlAt;
			int n, i;
			for(i = 0; i < this.outLength; i += n)
			{
				byte type = this.output[i];
				n = this.output[i + 1] & 0xFF;
				if(type == 3 || type == 13 || type == 14)
				{
					int indexAt = -1;
					if(type == 3)
					{
						indexAt = 4;
						urlAt = 8;
					}
					else if(type == 13)
					{
						indexAt = 15;
						urlAt = 24;
					}
					else
					{
						// A length of 3 is the table end marker, which has no fields.
						if(n == 3) continue;
						indexAt = 22;
						urlAt = 31;
					}
					int imageIndex = this.output[i + indexAt] & 0xFF;
					int url = (this.output[i + urlAt]     & 0xFF) << 8 |
						this.output[i + urlAt + 1] & 0xFF;
					// 0xFFFF is -1, meaning no URL, as stored in two bytes.
					if(url != 0xFFFF && compareRange(url, urlOffset) == 0)
						return imageIndex;
				}
			}
		}
		return -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitTable(String url, int start, int end, int devWidth, int devHeight)
	//--------------------------------------------------------------------------------------
	{
		// Lays out a whole <table>: writes a type 13 header, then for each cell a type 14 header
		// followed by the cell's converted content, then an end marker, and finally patches y
		// positions and heights once the row bottoms are known. Cell contents use coordinates
		// relative to their cell.
		int bgColor = this.backgroundColor;
		int bgGradient = this.gradientColor;
		int bgStyle = this.gradientType;
		// Room for 16 columns, 256 row bottoms and a 512-byte occupancy bitmap with one bit per
		// grid slot (4096 bits, 256 rows of 16).
		int[] colWidths = new int[16];
		int[] rowBottoms = new int[256];
		byte[] cellMap = new byte[512];
		int focusColor = 0xFFFFFF;
		int focusGradient = 0xFFFFFF;
		int focusStyle = 3;
		int savedOutLength = this.outLength;

		String alignStr = this.getAttrValue(start, end, attributeNames[34]);
		int align;
		if(alignStr == null)
			align = this.readTagValue(0, 0);
		else
			align = this.parseAlignValue(alignStr);

		// width defaults to devWidth and is capped there; a height of -1 means the table is sized
		// by its content.
		int width = this.parsePercent(this.getAttrValue(start, end, attributeNames[24]), devWidth);
		if(width > devWidth) width = devWidth;
		int height = this.parsePercent(this.getAttrValue(start, end, attributeNames[25]), -1);
		int border = this.parseBorder(this.getAttrValue(start, end, attributeNames[35]));
		// Cell insets count the border as 1 pixel per side, however wide the table border is.
		int hasBorder;
		if(border > 0)
			hasBorder = 1;
		else
			hasBorder = 0;
		// Negative spacing and padding are treated as 0.
		int spacing = this.findNumber(start, end, attributeNames[36], 0);
		if(spacing < 0) spacing = 0;
		int padding = this.findNumber(start, end, attributeNames[37], 0);
		if(padding < 0) padding = 0;

		String bg = this.getAttrValue(start, end, attributeNames[27]);
		if(bg != null)
		{
			bgColor = parseColor(Utils.getField(bg, 1, ',', true), this.backgroundColor);
			bgGradient = parseColor(Utils.getField(bg, 2, ',', true), bgColor);
			bgStyle = Utils.getFieldInt(bg, 3, ',', 2);
		}
		String fscolor = this.getAttrValue(start, end, attributeNames[44]);
		if(fscolor != null)
		{
			focusColor = parseColor(Utils.getField(fscolor, 1, ',', true), 0xFFFFFF);
			focusGradient = parseColor(Utils.getField(fscolor, 2, ',', true), focusColor);
			focusStyle = Utils.getFieldInt(fscolor, 3, ',', 3);
		}
		// A bordercolor, if given, is used for both the light and the dark border edges; otherwise
		// they are white and gray.
		String bc = this.getAttrValue(start, end, attributeNames[38]);
		int borderLight = parseColor(bc, 0xFFFFFF);
		int borderDark = parseColor(bc, 0x808080);

		int bgImage = -1;
		int bgUrl = this.outLength;
		this.emitAttrBytes(start, this.source.length, attributeNames[41], (byte)5);
		// Background URLs are deduplicated against earlier images in the same way as in emitImage.
		if(bgUrl != this.outLength)
		{
			bgImage = this.findImageIndex(bgUrl);
			if(bgImage == -1)
				bgImage = this.resourceCount++;
			else
				this.outLength = bgUrl;
		}
		if(bgUrl == this.outLength)
			bgUrl = -1;

		int y = this.yOffset;
		// The table starts on its own line; y is a placeholder that the patch loop replaces with
		// the table's lower edge.
		this.emitLineEnd();
		int tableMark = this.outLength;
		this.output[this.outLength++] = 13;
		this.output[this.outLength++] = 26;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)border;
		this.output[this.outLength++] = (byte)spacing;
		this.output[this.outLength++] = (byte)padding;
		this.output[this.outLength++] = (byte)align;
		this.output[this.outLength++] = (byte)((width >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(width & 0xFF);
		this.output[this.outLength++] = (byte)((height >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(height & 0xFF);
		this.output[this.outLength++] = (byte)((bgColor >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((bgColor >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(bgColor & 0xFF);
		this.output[this.outLength++] = (byte)bgImage;
		this.output[this.outLength++] = (byte)((borderLight >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((borderLight >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(borderLight & 0xFF);
		this.output[this.outLength++] = 0;
		this.output[this.outLength++] = (byte)((borderDark >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((borderDark >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(borderDark & 0xFF);
		this.output[this.outLength++] = 0;
		this.output[this.outLength++] = (byte)((bgUrl >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(bgUrl & 0xFF);

		// Columns are laid out within the width minus spacing and borders; for example, width 200,
		// spacing 2 and border 1 leave 196.
		int colCount = this.layoutCells(start, end, width - (spacing + 2 * border), colWidths) & 0xFFFF;
		int rowAlign = 0;
		int rowVAlign = 16;
		int rowBg = bgColor;
		int rowGradient = bgGradient;
		int rowBgStyle = bgStyle;
		int rowFocus = focusColor;
		int rowFocusGradient = focusGradient;
		int rowFocusStyle = focusStyle;
		int rowLight = borderLight;
		int rowDark = borderDark;
		int row = 0;
		int col = 0;
		int pos = start;
		while(pos < end)
		{
			if(this.source[pos] == '<')
			{
				int tag = pos + 1;
				pos = this.findTagEnd(pos + 1);
				// A <tr> sets the row defaults from its attributes, falling back to the table's
				// values rather than the previous row's, and moves to the next row at column 0.
				if(this.matchTag(tag, pos - 1, tagNames[22], true) == 0)
				{
					String rowAlignStr = this.getAttrValue(tag, pos - 1, attributeNames[34]);
					if(rowAlignStr != null)
						rowAlign = this.parseAlignValue(rowAlignStr);
					else
						rowAlign = 0;
					String rowVAlignStr = this.getAttrValue(tag, pos - 1, attributeNames[33]);
					if(rowVAlignStr != null)
						rowVAlign = this.parseVAlign(rowVAlignStr);
					else
						rowVAlign = 16;
					String rowBgStr = this.getAttrValue(tag, pos - 1, attributeNames[27]);
					if(rowBgStr != null)
					{
						rowBg = parseColor(Utils.getField(rowBgStr, 1, ',', true), bgColor);
						rowGradient = parseColor(Utils.getField(rowBgStr, 2, ',', true), rowBg);
						rowBgStyle = Utils.getFieldInt(rowBgStr, 3, ',', 2);
					}
					else
					{
						rowBg = bgColor;
						rowGradient = bgGradient;
						rowBgStyle = bgStyle;
					}
					String rowFocusStr = this.getAttrValue(tag, pos - 1, attributeNames[44]);
					if(rowFocusStr != null)
					{
						rowFocus = parseColor(Utils.getField(rowFocusStr, 1, ',', true), focusColor);
						rowFocusGradient = parseColor(Utils.getField(rowFocusStr, 2, ',', true), rowFocus);
						rowFocusStyle = Utils.getFieldInt(rowFocusStr, 3, ',', 2);
					}
					else
					{
						rowFocus = focusColor;
						rowFocusGradient = focusGradient;
						rowFocusStyle = focusStyle;
					}
					String rowBorderStr = this.getAttrValue(tag, pos - 1, attributeNames[38]);
					rowLight = parseColor(rowBorderStr, borderLight);
					rowDark = parseColor(rowBorderStr, borderDark);
					row++;
					col = 0;
					continue;
				}
				if(this.matchTag(tag, pos - 1, tagNames[20], true) != 0 && this.matchTag(tag, pos - 1, tagNames[21], true) != 0)
				{
					continue;
				}
				// Cell attributes fall back to the row's; td and th differ only in which closing
				// tag ends the content.
				int isTd = 1;
				if(this.matchTag(tag, pos - 1, tagNames[21], true) == 0)
				{
					isTd = 0;
				}
				String cellAlignStr = this.getAttrValue(tag, pos - 1, attributeNames[34]);
				int cellAlign;
				if(cellAlignStr != null)
					cellAlign = this.parseAlignValue(cellAlignStr);
				else
					cellAlign = rowAlign;
				String cellVAlignStr = this.getAttrValue(tag, pos - 1, attributeNames[33]);
				int cellVAlign;
				if(cellVAlignStr != null)
					cellVAlign = this.parseVAlign(cellVAlignStr);
				else
					cellVAlign = rowVAlign;
				String cellBgStr = this.getAttrValue(tag, pos - 1, attributeNames[27]);
				int cellBg;
				int cellGradient;
				int cellBgStyle;
				if(cellBgStr != null)
				{
					cellBg = parseColor(Utils.getField(cellBgStr, 1, ',', true), rowBg);
					cellGradient = parseColor(Utils.getField(cellBgStr, 2, ',', true), cellBg);
					cellBgStyle = Utils.getFieldInt(cellBgStr, 3, ',', 2);
				}
				else
				{
					cellBg = rowBg;
					cellGradient = rowGradient;
					cellBgStyle = rowBgStyle;
				}
				String cellFocusStr = this.getAttrValue(tag, pos - 1, attributeNames[44]);
				int cellFocus;
				int cellFocusGradient;
				int cellFocusStyle;
				if(cellFocusStr != null)
				{
					cellFocus = parseColor(Utils.getField(cellFocusStr, 1, ',', true), rowFocus);
					cellFocusGradient = parseColor(Utils.getField(cellFocusStr, 2, ',', true), cellFocus);
					cellFocusStyle = Utils.getFieldInt(cellFocusStr, 3, ',', 2);
				}
				else
				{
					cellFocus = rowFocus;
					cellFocusGradient = rowFocusGradient;
					cellFocusStyle = rowFocusStyle;
				}
				String cellBorderStr = this.getAttrValue(tag, pos - 1, attributeNames[38]);
				int cellLight = parseColor(cellBorderStr, rowLight);
				int cellDark = parseColor(cellBorderStr, rowDark);
				int colspan = this.findNumber(tag, pos - 1, attributeNames[39], 1);
				if(colspan < 1) colspan = 1;
				if(colspan > colWidths.length) colspan = colWidths.length;
				int rowspan = this.findNumber(tag, pos - 1, attributeNames[40], 1);
				if(rowspan < 1) rowspan = 1;
				// -1 when the cell gives no height; it is filled in after the content is laid out.
				int cellHeight = this.parsePercent(this.getAttrValue(tag, pos - 1, attributeNames[25]), -1);
				// Cells before any <tr> count as row 1; cells past row 255 are dropped, and
				// rowspan is cut to the rows that remain.
				if(row == 0) row = 1;
				if(row >= rowBottoms.length)
				{
					continue;
				}
				if(row - 1 + rowspan >= rowBottoms.length)
					rowspan = rowBottoms.length - row;

				// find the first column whose cells are not yet covered by a span
				for( ; col < 16 - colspan + 1; col++)
				{
					int free = 1;
					for(int r = 0; r < rowspan; r++)
					{
						for(int c = 0; c < colspan; c++)
						{
							// The bit index is row-major, colCount times row plus column; for
							// example, colCount 3, row index 1 and column 1 give bit 4, tested
							// with 128 >> 4 in byte 0.
							int bit = colCount * (row - 1 + r) + (col + c);
							if((cellMap[bit / 8] & 0xFF & (128 >> (bit % 8))) != 0)
							{
								free = 0;
								break;
							}
						}
					}
					if(free == 1) break;
				}
				// A cell that finds no free position within the 16 columns is skipped.
				if(col + colspan > colWidths.length)
				{
					continue;
				}
				for(int r = 0; r < rowspan; r++)
				{
					for(int c = 0; c < colspan; c++)
					{
						int bit = colCount * (row - 1 + r) + (col + c);
						cellMap[bit / 8] |= 128 >> (bit % 8);
					}
				}
				// x is the sum of the widths of the columns to the left, and top is the previous
				// row's lower edge so far, which the patch loop corrects later.
				int x = 0;
				if(col > 0)
				{
					for(int k = 0; k < col; k++)
						x += colWidths[k];
				}
				int top = 0;
				if(row > 1)
					top = rowBottoms[row - 2];
				int cellWidth = 0;
				for(int k = col; k < col + colspan; k++)
					cellWidth += colWidths[k];

				int cellBgImage = -1;
				int cellBgUrl = this.outLength;
				// The cell's background URL is deduplicated in the same way, and its chunks land
				// before the cell header.
				this.emitAttrBytes(tag, pos - 1, attributeNames[41], (byte)5);
				if(cellBgUrl != this.outLength)
				{
					cellBgImage = this.findImageIndex(cellBgUrl);
					if(cellBgImage == -1)
						cellBgImage = this.resourceCount++;
					else
						this.outLength = cellBgUrl;
				}
				if(cellBgUrl == this.outLength)
					cellBgUrl = -1;

				// Cell header of 42 bytes: end flag 0, a placeholder for the total size, grid
				// position and spans, x, top, width including spacing, height (-1 as 0xFFFF),
				// colours, background image and URL, and the gradient and focus colours.
				int cellMark = this.outLength;
				int lastRow = row - 1 + rowspan - 1;
				this.output[this.outLength++] = 14;
				this.output[this.outLength++] = 42;
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = (byte)col;
				this.output[this.outLength++] = (byte)colspan;
				this.output[this.outLength++] = (byte)(row - 1);
				this.output[this.outLength++] = (byte)rowspan;
				this.output[this.outLength++] = (byte)((x >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(x & 0xFF);
				this.output[this.outLength++] = (byte)((top >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(top & 0xFF);
				this.output[this.outLength++] = (byte)(((cellWidth + spacing) >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)((cellWidth + spacing) & 0xFF);
				this.output[this.outLength++] = (byte)((cellHeight >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellHeight & 0xFF);
				this.output[this.outLength++] = (byte)cellBgStyle;
				this.output[this.outLength++] = (byte)cellVAlign;
				this.output[this.outLength++] = (byte)((cellBg >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellBg >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellBg & 0xFF);
				this.output[this.outLength++] = (byte)cellBgImage;
				this.output[this.outLength++] = (byte)((cellLight >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellLight >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellLight & 0xFF);
				this.output[this.outLength++] = (byte)cellFocusStyle;
				this.output[this.outLength++] = (byte)((cellDark >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellDark >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellDark & 0xFF);
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = (byte)((cellBgUrl >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellBgUrl & 0xFF);
				this.output[this.outLength++] = (byte)((cellGradient >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellGradient >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellGradient & 0xFF);
				this.output[this.outLength++] = (byte)((cellFocus >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellFocus >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellFocus & 0xFF);
				this.output[this.outLength++] = (byte)((cellFocusGradient >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellFocusGradient >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellFocusGradient & 0xFF);

				// Cell content is laid out from y = 0 with its own column budget and the cell's
				// alignment pushed, then everything is restored; inCell 1 keeps nested tables out.
				int savedY = this.yOffset;
				int savedPrevY = this.prevYOffset;
				this.yOffset = 0;
				this.prevYOffset = 0;
				int cellStart = this.outLength;
				int cellEnd;
				if(isTd == 1)
					cellEnd = this.findCloseTag(pos, tagNames[20], 1);
				else
					cellEnd = this.findCloseTag(pos, tagNames[21], 1);
				// The inner width subtracts spacing, two border pixels and twice the padding; a
				// cell width of 100 with spacing 2, a border and padding 3 gives 90, which with
				// charWidth 12 is 15 columns.
				int inner = cellWidth - (spacing + 2 * hasBorder + 2 * padding);
				int savedMaxWidth = this.maxColumns;
				this.maxColumns = 2 * inner / this.charWidth;
				this.usedColumns = this.maxColumns;
				// Marking the line as full makes the cell's first item start a new row.
				this.lineUsage = devWidth;
				this.writeTag(0, cellAlign);
				this.convertFrom(url, this.source, pos, cellEnd, inner, cellHeight, 1);
				this.removeTag((byte)0);
				this.maxColumns = savedMaxWidth;
				// total size of the cell including its content
				this.output[cellMark + 3] = (byte)(((this.outLength - cellMark) >> 8) & 0xFF);
				this.output[cellMark + 4] = (byte)((this.outLength - cellMark) & 0xFF);
				// Without a height attribute, the cell is as tall as its content plus spacing,
				// border and padding.
				if(cellHeight == -1)
					cellHeight = this.findMaxRowHeight(this.output, cellStart, this.outLength) + (spacing + 2 * hasBorder + 2 * padding);
				this.yOffset = savedY;
				this.prevYOffset = savedPrevY;
				// A row's lower edge is set by the tallest cell that ends on it.
				if(rowBottoms[lastRow] < top + cellHeight)
					rowBottoms[lastRow] = top + cellHeight;
				// The next cell's search starts one column on, and slots covered by spans are
				// skipped through the bitmap.
				col++;
				continue;
			}
			pos++;
		}
		// End marker, type 14 with flag 1; it stops the patch loop below and tells convert that
		// the table is over.
		this.output[this.outLength++] = 14;
		this.output[this.outLength++] = 3;
		this.output[this.outLength++] = 1;
		// Without a height attribute, the table height is the last row bottom before the first
		// unused (zero) entry.
		if(height == -1)
		{
			for(int k = 0; k < rowBottoms.length && rowBottoms[k] > 0; k++)
				height = rowBottoms[k];
		}
		int total = height + (spacing + 2 * border);
		// A negative total, as when no cell height was found and there is no spacing or border,
		// drops the whole table by rewinding output.
		if(total < 0)
		{
			this.outLength = savedOutLength;
			return;
		}
		// fill in the final row positions and heights
		int p = tableMark;
		while(true)
		{
			byte cmd = this.output[p];
			int len = this.output[p + 1] & 0xFF;
			// The table header gets its lower edge on the page and its full height, and yOffset
			// moves below the table.
			if(cmd == 13)
			{
				int ny = this.yOffset + total;
				this.prevYOffset = this.yOffset;
				this.yOffset = ny;
				this.output[p + 2] = (byte)((ny >> 8) & 0xFF);
				this.output[p + 3] = (byte)(ny & 0xFF);
				this.output[p + 10] = (byte)((total >> 8) & 0xFF);
				this.output[p + 11] = (byte)(total & 0xFF);
			}
			else if(cmd == 14)
			{
				// Cells hold no nested table records, so the first end-flagged type 14 record is
				// this table's end.
				if(this.output[p + 2] == 1)
					return;
				int firstRow = this.output[p + 7] & 0xFF;
				int spanRows = this.output[p + 8] & 0xFF;
				int top = 0;
				if(firstRow > 0)
					top = rowBottoms[firstRow - 1];
				this.output[p + 11] = (byte)((top >> 8) & 0xFF);
				this.output[p + 12] = (byte)(top & 0xFF);
				if((((this.output[p + 15] & 0xFF) << 8) | (this.output[p + 16] & 0xFF)) == 0xFFFF)
				{
					int h = rowBottoms[firstRow + spanRows - 1] - top + spacing;
					this.output[p + 15] = (byte)((h >> 8) & 0xFF);
					this.output[p + 16] = (byte)(h & 0xFF);
				}
			}
			p += len;
		}
	}

	//--------------------------------------------------------------------------------------
	private int parseFontSize(String str, int def)
	//--------------------------------------------------------------------------------------
	{
		// size="3" selects slot 2 (value minus 1), while "+1" or "-1" is added to def, so -1 with
		// def 2 gives 1; results outside 0..3 give def.
		if(str == null || str.length() == 0)
			return def;
		int size;
		if(str.charAt(0) != '+' && str.charAt(0) != '-')
			size = parseInt(str, 10, 0) - 1;
		else
			size = def + parseInt(str, 10, 0);
		if(size >= 0 && size < 4)
			return size;
		return def;
	}

	//--------------------------------------------------------------------------------------
	private void emitFont(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		// A colour entry is pushed only when it differs from the current colour, and an open link
		// run is recoloured in place either way.
		this.colorChanged = 0;
		String color = this.getAttrValue(start, tagEnd, attributeNames[7]);
		if(color != null)
		{
			int clr = parseColor(color, 0);
			if(clr != this.readTagValue(1, this.fontColor))
			{
				this.colorChanged = 1;
				this.writeTag(1, clr);
			}
			if(this.runOffset != -1 && this.output[this.runOffset] == 2)
			{
				this.output[this.runOffset + 4] = (byte)((clr >> 16) & 0xFF);
				this.output[this.runOffset + 5] = (byte)((clr >> 8) & 0xFF);
				this.output[this.runOffset + 6] = (byte)(clr & 0xFF);
			}
		}
		this.sizeChanged = 0;
		String size = this.getAttrValue(start, tagEnd, attributeNames[11]);
		if(size != null)
		{
			// A size change pushes a font entry, emits a type 15 record so that the renderer
			// switches font from this point, and updates the metrics.
			int fontIndex = this.parseFontSize(size, this.defaultFontIndex);
			if(fontIndex != this.readTagValue(3, this.defaultFontIndex))
			{
				this.sizeChanged = 1;
				this.writeTag(3, fontIndex);
				this.output[this.outLength++] = 15;
				this.output[this.outLength++] = 3;
				this.output[this.outLength++] = (byte)fontIndex;
				this.selectFont(fontIndex);
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void convertFrom(String url, byte []buff, int start, int end, int devWidth, int devHeight, int inCell)
	//--------------------------------------------------------------------------------------
	{
		// Walks source from start to end, sending each tag to its handler and each text span to
		// emitText; it runs once for the page and once per table cell. Any exception ends the pass
		// at once, keeps what was written and skips the closing line end.
		this.baseUrl = url;
		// Offset of the open link record, passed to emitImage so that an image inside <a> links
		// back to it.
		int linkOffset = -1;
		try
		{
			for(int i = start; i < end; )
			{
				if(this.source[i] == '<')
				{
					int tag = i + 1;
					i = this.findTagEnd(i + 1);
					if(this.matchTag(tag, i - 1, tagNames[0], true) == 0 && this.tagEnabled[0])
					{
						// A second <br> in a row, on a line still carrying the + 1 markers, emits
						// an empty character whose zero width still overflows the marked line and
						// so produces a blank row.
						if(this.usedColumns == this.maxColumns + 1 || this.lineUsage >= devWidth + 1)
						{
							i = this.handleText(i, 0, devWidth);
						}
						// The + 1 values mark the line as ended by <br>, beyond the plain
						// full-line marker that block tags use.
						this.usedColumns = this.maxColumns + 1;
						this.lineUsage = devWidth + 1;
					}
					else if(this.matchTag(tag, i - 1, tagNames[2], true) == 0 && this.tagEnabled[2])
					{
						// An <a> with a name attribute is an anchor, otherwise a link; the
						// attribute search runs to the end of the source.
						if(this.findAttribute(tag - 1, this.source.length - 1, attributeNames[2]) != -1)
							this.emitNamedAnchor(tag - 1, devWidth);
						else
							this.emitAnchor(tag - 1, i - 1, this.linkColor, devWidth);
						// For a link this is the link record just opened; after a name anchor
						// runOffset is -1.
						linkOffset = this.runOffset;
					}
					else if(this.matchTag(tag, i - 1, tagNames[2], false) == 0)
					{
						// </a> closes the link run and clears linkOffset, so later images are not
						// linked.
						this.runOffset = -1;
						linkOffset = -1;
					}
					else if(this.matchTag(tag, i - 1, tagNames[6], true) == 0 && this.tagEnabled[6])
					{
						// Ending the run before an image makes the text after it start a new
						// record.
						this.runOffset = -1;
						this.emitImage(tag - 1, linkOffset, devWidth);
					}
					else if(this.matchTag(tag, i - 1, tagNames[3], true) == 0 && this.tagEnabled[3])
					{
						// center pushes alignment 1 and, as other block tags do, ends the current
						// line.
						this.writeTag(0, 1);
						this.usedColumns = this.maxColumns;
						this.lineUsage = devWidth;
					}
					else if(this.matchTag(tag, i - 1, tagNames[3], false) == 0 && this.tagEnabled[3])
					{
						this.removeTag((byte)0);
						this.usedColumns = this.maxColumns;
						this.lineUsage = devWidth;
					}
					else if(this.matchTag(tag, i - 1, tagNames[1], true) == 0 && this.tagEnabled[1])
					{
				        this.usedColumns = this.maxColumns;
				        this.lineUsage = devWidth;
				        // A rule is drawn on a new row in the current text colour.
				        this.emitRule(this.readTagValue(1, this.fontColor));
					}
					else if(this.matchTag(tag, i - 1, tagNames[8], true) == 0 && this.tagEnabled[8])
					{
						this.emitFont(tag - 1, i - 1);
						// After <font>, a plain run is closed so that text in the new colour or
						// size starts a new record; an open link run is kept, having been
						// recoloured by emitFont.
						if(this.runOffset != -1 && this.output[this.runOffset] != 2)
							this.runOffset = -1;
					}
					else if(this.matchTag(tag, i - 1, tagNames[8], false) == 0 &&
							this.tagEnabled[8])
					{
						// Pops only the entries the most recent <font> pushed; after a size pop, a
						// type 15 record restores the enclosing font.
						if(this.colorChanged != 0)
							this.removeTag((byte)1);
						this.colorChanged = 0;
						if(this.sizeChanged != 0)
						{
							this.removeTag((byte)3);
							this.sizeChanged = 0;
							int fontIndex = this.readTagValue(3, this.defaultFontIndex);
							this.output[this.outLength++] = 15;
							this.output[this.outLength++] = 3;
							this.output[this.outLength++] = (byte)fontIndex;
							this.selectFont(fontIndex);
						}
						if(this.runOffset != -1 && this.output[this.runOffset] != 2)
							this.runOffset = -1;
					}
					else if(this.matchTag(tag, i - 1, tagNames[10], true) == 0 &&
							this.tagEnabled[10])
					{
						this.runOffset = -1;
						this.emitInput(tag - 1, i);
					}
					else if(this.matchTag(tag, i - 1, tagNames[9], true) == 0 && this.tagEnabled[9])
					{
						this.runOffset = -1;
						this.emitForm(tag - 1, i);
						// A form starts on a new line, and </form> ends the line as <br> does.
						this.usedColumns = this.maxColumns;
						this.lineUsage = devWidth;
					}
					else if(this.matchTag(tag, i - 1, tagNames[9], false) == 0 &&
							this.tagEnabled[9])
					{
						this.removeTag((byte)2);
						this.usedColumns = this.maxColumns + 1;
						this.lineUsage = devWidth + 1;
					}
					else if(this.matchTag(tag, i - 1, tagNames[11], true) == 0 &&
							this.tagEnabled[11])
					{
						// select, textarea and object are handled whole, up to their closing tag,
						// and scanning resumes after that tag's '>'; without a closing tag the
						// opening tag is ignored.
						int sc = this.findCloseTag(i + 1, tagNames[11], 1);
						if(sc != -1)
						{
							int max = sc;
							this.runOffset = -1;
							this.emitSelect(tag - 1, max);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
						}
					}
					else if(this.matchTag(tag, i - 1, tagNames[13], true) == 0 &&
							this.tagEnabled[13])
					{
						int sc = this.findCloseTag(i, tagNames[13], 1);
						if(sc != -1)
						{
							int max = sc;
							this.runOffset = -1;
							this.emitTextarea(tag - 1, max);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
						}
					}
					else if(this.matchTag(tag, i - 1, tagNames[4], true) == 0 &&
							this.tagEnabled[4])
					{
						int sc = this.findCloseTag(i + 1, tagNames[4], 1);
						if(sc != -1)
						{
							int max = sc;
							this.runOffset = -1;
							this.emitObject(this.linkColor, tag - 1, max, devWidth);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
							this.usedColumns = this.maxColumns;
							this.lineUsage = devWidth;
						}
					}
					else if(this.matchTag(tag, i - 1, tagNames[7], true) == 0 &&
							this.tagEnabled[7])
					{
						int sc = this.findCloseTag(i + 1, tagNames[7], 1);
						if(sc != -1)
						{
							int max = sc;
							// The title and its content are skipped.
							i = this.indexOfChar(max + 1, this.source.length, '>', max + 1) + 1;
						}
					}
					else if(this.matchTag(tag, i - 1, tagNames[15], true) == 0 &&
							this.tagEnabled[15])
					{
						this.readBodyAttrs(tag - 1, i);
					}
					else if(this.matchTag(tag, i - 1, tagNames[16], true) == 0 &&
							this.tagEnabled[16])
					{
						String href = this.getAttrValue
								(tag - 1, this.source.length - 1, 
								 attributeNames[0]);
						if(href != null)
							this.baseUrl = href;
					}
					else if(this.matchTag(tag, i - 1, tagNames[14], true) == 0 &&
							this.tagEnabled[14])
					{
						// the comment's end is searched from its start, as its first '>' may be that end
						int j = this.indexOfBytes(tag + 3, new byte[] { '-', '-', '>' });
						// indexOfBytes returns its start when "-->" is missing, and scanning then
						// continues after the tag end found above.
						if(j != tag + 3)
							i = j + 3;
					}
					else if(this.matchTag(tag, i - 1, tagNames[18], true) == 0)
					{
						// div pushes an alignment and ends the line; </div> pops it and ends the
						// line too.
						this.emitDiv(tag - 1, i);
						this.usedColumns = this.maxColumns;
						this.lineUsage = devWidth;
					}
					else if(this.matchTag(tag, i - 1, tagNames[18], false) == 0)
					{
						this.removeTag((byte)0);
						this.usedColumns = this.maxColumns;
						this.lineUsage = devWidth;
					}
					else if(this.matchTag(tag, i - 1, tagNames[19], true) == 0)
					{
						int max = this.findCloseTag(i + 1, tagNames[19], 1);
						if(max != -1)
						{
							this.runOffset = -1;
							if(inCell == 0) // セルの中ではネストしない
							{
								this.emitTable(this.baseUrl, tag - 1, max, devWidth, devHeight);
								this.usedColumns = this.maxColumns + 1;
								this.lineUsage = devWidth + 1;
							}
							// Scanning always resumes after </table>, so a table inside a cell is
							// skipped together with its content.
							i = this.indexOfChar(max + 1, this.source.length, '>', max + 1) + 1;
						}
					}
				}
				else
				{
					// Text runs to the next '<', or to the end of the source.
					int max = this.indexOfChar(i, this.source.length, '<', this.source.length);
					this.emitText(i, max, devWidth);
					i = max;
				}
			}
			// Closing line end without a font record; for a cell it ends the cell's content.
			this.output[this.outLength++] = 12;
			this.output[this.outLength++] = 2;
		}
		catch(Exception e)
		{
		}
	}

	//--------------------------------------------------------------------------------------
	public static String encodeSpecial(String src)
	//--------------------------------------------------------------------------------------
	{
		// Replaces each character equal to one of the first six entityChars values with the
		// matching &name; reference and copies every other character; on any exception the input
		// is returned unchanged.
		StringBuffer result = new StringBuffer();
		try
		{
			for(int i = 0; i < src.length(); i++)
			{
				int index = -1;
				for(int j = 0; j < 6; j++)
				{
					if(src.charAt(i) == (char)(entityChars[j] & 0xFF))
					{
						index = j;
						break;
					}
				}
				if(index < 0)
					result.append(src.charAt(i));
				else
					result.append("&" + new String(entityNames[index]) + ";");
			}
			return new String(result);
		}
		catch(Exception e)
		{
		}
		return src;
	}

	//--------------------------------------------------------------------------------------
	public static String decodeEntities(String encoded)
	//--------------------------------------------------------------------------------------
	{
		try
		{
			// Builds a list of &name=value pairs, each value URL-encoded, for the first six
			// entities and passes it to HtmlTagUtil.expandTemplate with '&' and ';' as delimiters;
			// the input is returned if anything throws.
			byte[] bytes = Utils.encodeToBytes(encoded);
			String replacements = "";
			for(int i = 0; i < 6; i++)
			{
				try
				{
					replacements += "&" + new String(entityNames[i]) + 
									"=" + 
									AppCommon.urlEncode(String.valueOf((char)(entityChars[i] & 0xFF)));
				}
				catch(Exception e) {}
			}
			byte [] result = HtmlTagUtil.expandTemplate
					(null, bytes,
					 new byte[] { '&' },
					 new byte[] { ';' },
					 replacements,
					 false);
			return Utils.fromBytes(result, 0, result.length);
		}
		catch(Exception e) {}
		return encoded;
	}
}

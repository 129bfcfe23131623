/*
 * Holds a laid-out page as a flat byte array of variable-length records and answers layout, focus,
 * scrolling, form-value and picture queries over it. Every walk over the records advances by the
 * unsigned length byte at offset 1, and positioned records carry a 16-bit vertical offset at
 * offsets 2 and 3, where 0xFFFF means none. lineStarts splits the records into lines, and
 * getLineBottom turns a line into a pixel offset. findPageEnd, getMaxFirstLine, isVisible and
 * findNextFocus build on that to keep firstLine, lastLine, scrollOffset and focusIndex consistent.
 * parseItems must run after data, itemCount and textCount are set and before any option or value
 * lookup, because it allocates itemValues and textValues and writes slot indexes back into the
 * records.
 */
import javax.microedition.lcdui.Font;

/**
 * Items are kept in {@link #data} as a sequence of records: a type byte, a
 * length byte, then type-specific fields.
 */
public class ItemList {

	/**
	 * Parallel to keyCodes: the name at each index belongs to the code at the same index, so both
	 * 22-entry arrays must keep the same order.
	 */
	static final String[] keyNames = {"0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "*", "#", "left", "up", "right", "down", "select",
			"soft1", "soft2", "soft3", "clear", "cancel"};
	static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42,
			35, 16, 17, 18, 19, 20, 21, 22, 23, 24, 32};
	static boolean initialized = false;

	public String baseUrl;
	/**
	 * Owned and changed in place: parseItems and linkMatchingItems write slot indexes into byte 13
	 * or 14 of records.
	 */
	public byte[] data;
	/**
	 * Record offset where each line begins, plus one trailing entry, so line i spans lineStarts[i]
	 * up to lineStarts[i+1] and the line count is the length minus 1.
	 */
	public int[] lineStarts;
	public int[] accessKeyTargets;

	/**
	 * Slots filled by parseItems: a 0/1 style state for subtype 2 records and multi-select
	 * options, or a record offset for lists and groups, where -1 means a list has no selection.
	 */
	public int[] itemValues;
	public int itemCount;
	/**
	 * Text of subtype 0 and 1 and type 10 fields, indexed by the slot byte parseItems stores at
	 * offset 14 or 13.
	 */
	public String[] textValues;
	public int textCount;
	public int pictureCount;

	public Bitmap[] pictures;
	/**
	 * Parallel to pictures: -1 means the slot holds a bitmap or nothing, and any other value is an
	 * icon number set through setIconState.
	 */
	public int[] pictureStates;
	/**
	 * Size reported for a slot without a bitmap; the constructor replaces both values with the
	 * configured icon size when one is found.
	 */
	public int defaultWidth;
	public int defaultHeight;

	/**
	 * firstLine is the first line drawn and lastLine the exclusive end line of the page, as
	 * returned by findPageEnd.
	 */
	public int firstLine;
	public int lastLine;
	/**
	 * A record offset into data, not an item number; -1 means nothing is focused.
	 */
	public int focusIndex;
	public int viewHeight;
	public int viewWidth;
	/**
	 * Extra pixels added below the bottom of the line before firstLine to get the top of the view.
	 */
	public int scrollOffset;
	private AppFont[] fonts;
	public AppFont font;
	public int lineHeight;
	public int charWidth;
	public int backgroundColor;
	public int gradientColor;
	public int gradientType;
	public int highlightColor;
	public int textColor;
	public int focusColor;
	public int buttonColor;
	public String backgroundUrl;
	public int backgroundMode;
	public Bitmap backgroundImage;
	private Bitmap cachedPicture;
	private String cachedPictureName;
	/**
	 * Integer.MIN_VALUE means not yet computed; the value depends on viewHeight.
	 */
	private int cachedMaxFirstLine;

	public ItemList() {
		// -1 makes the other constructor read the icon size from the property file.
		this(-1);
	}

	public ItemList(int iconSize) {
		this.baseUrl = null;
		this.data = null;
		this.lineStarts = null;
		this.accessKeyTargets = null;
		this.itemValues = null;
		this.itemCount = 0;
		this.textValues = null;
		this.textCount = 0;
		this.pictureCount = 0;
		this.pictures = null;
		this.pictureStates = null;
		this.defaultWidth = 16;
		this.defaultHeight = 16;
		this.firstLine = 0;
		this.lastLine = 0;
		this.focusIndex = -1;
		this.viewHeight = 0;
		this.viewWidth = 0;
		this.scrollOffset = 0;
		this.fonts = new AppFont[4];
		this.font = null;
		this.lineHeight = 0;
		this.charWidth = 0;
		this.backgroundColor = 0xFFFFFF;
		this.gradientColor = 0xFFFFFF;
		this.gradientType = 2;
		this.highlightColor = 0xFFFFFF;
		this.textColor = 0;
		this.focusColor = 255;
		this.buttonColor = 0xC0C0C0;
		this.backgroundUrl = null;
		this.backgroundMode = 0;
		this.backgroundImage = null;
		this.cachedPicture = null;
		this.cachedPictureName = null;
		this.cachedMaxFirstLine = Integer.MIN_VALUE;
		// Indexes 0 and 1 both use the small font, and fontAt falls back to index 2 (medium) for
		// any index outside 0 to 3.
		this.fonts[0] = AppFont.forSize(Font.SIZE_SMALL);
		this.fonts[1] = AppFont.forSize(Font.SIZE_SMALL);
		this.fonts[2] = AppFont.forSize(Font.SIZE_MEDIUM);
		this.fonts[3] = AppFont.forSize(Font.SIZE_LARGE);
		// With iconSize 24, both defaults become 24. With -1, NTJ-Icon-Size is tried, and if
		// reading or parsing fails, the exception is swallowed and size stays -1, keeping 16 by
		// 16.
		int size = iconSize;
		if (size == -1) {
			PropertyFile props = new PropertyFile();

			try {
				size = Integer.parseInt(props.getProperty("NTJ-Icon-Size"));
			} catch (Exception ignored) {
				;
			}
		}

		if (size != -1) {
			this.defaultHeight = size;
			this.defaultWidth = size;
		}

	}

	/**
	 * Clears only the picture slots and the background; data, lines, focus and form values are
	 * left as they are.
	 */
	public void reset() {
		this.pictures = null;
		this.pictureStates = null;
		this.backgroundImage = null;
		this.backgroundUrl = null;
		this.backgroundMode = 0;
	}

	public AppFont fontAt(int fontIndex) {
		return fontIndex >= 0 && fontIndex < 4 ? this.fonts[fontIndex]
				: this.fonts[2];
	}

	/**
	 * Vertical room an item needs when checking whether it fits the view. Type 7 subtypes 0,
	 * 1, 5 and 6, and types 8 and 10, get lineHeight plus 5 with focus or plus 3 without. Type 8
	 * multiplies lineHeight by subType, so with lineHeight 4 and subType 3 the focused result is 17.
	 * Every other type gets lineHeight unchanged.
	 */
	static int getItemHeight(int itemType, int subType, int lineHeight,
			boolean hasFocus) {
		int result = lineHeight;
		if (itemType == 7) {
			if (subType == 0 || subType == 1 || subType == 5 || subType == 6) {
				if (hasFocus) {
					result = lineHeight + 5;
				} else {
					result = lineHeight + 3;
				}
			}
		} else if (itemType == 8) {
			if (hasFocus) {
				result = subType * lineHeight + 5;
			} else {
				result = subType * lineHeight + 3;
			}
		} else if (itemType == 10) {
			if (hasFocus) {
				result = lineHeight + 5;
			} else {
				result = lineHeight + 3;
			}
		}

		return result;
	}

	/** Sums the widths of the records from the offset up to the next line break record. */
	public int measureWidth(int offset) {
		int pos = offset;
		int width = 0;

		try {
			int unit = this.charWidth;

			// Stops at a type 12 record, so the result is the width of the rest of the current
			// line; an out-of-range read ends the walk through the catch and returns the width
			// summed so far.
			while (pos < this.data.length) {
				byte type = this.data[pos];
				int length = this.data[pos + 1] & 255;
				if (type == 12) {
					return width;
				}

				// Text record: the bytes after the 9-byte header are the string, and a record of 9
				// bytes or fewer adds nothing.
				if (type == 0) {
					if (length > 9) {
						String str = this.decodeString(pos + 9, length - 9);
						width += this.font.getStringWidth(str);
					}
				} else if (type == 2) {
					// Link record: the string follows a 13-byte header.
					if (length > 13) {
						String str = this.decodeString(pos + 13, length - 13);
						width += this.font.getStringWidth(str);
					}
				} else if (type == 3) {
					// The picture index is at offset 4. The stored width at offsets 10-11 is used,
					// or the bitmap's own width when it is 0xFFFF; without a picture, the label
					// referenced at offsets 6-7 is measured instead.
					int picture = this.data[pos + 4] & 255;
					if (this.hasPicture(picture)) {
						int pictureWidth = (this.data[pos + 10] & 255) << 8
								| this.data[pos + 11] & 255;
						if (pictureWidth == 65535) {
							pictureWidth = this.getPictureWidth(picture);
						}

						width += pictureWidth;
					} else {
						int labelOffset = (this.data[pos + 6] & 255) << 8
								| this.data[pos + 7] & 255;
						if (labelOffset != 65535) {
							String label = this.decodeLabel(labelOffset);
							width += this.font.getStringWidth(label);
						}
					}
				} else if (type == 7) {
					byte subType = this.data[pos + 4];
					int size = this.data[pos + 9] & 255;
					// Subtypes 5 and 6 are as wide as their label plus one unit, and subtype 4
					// adds nothing. The others are sized from the count at offset 9: size 10 with
					// charWidth 6 gives 10*6/2+6 = 36.
					if (subType == 5 || subType == 6) {
						int labelOffset = (this.data[pos + 7] & 255) << 8
								| this.data[pos + 8] & 255;
						if (labelOffset != 65535) {
							String label = this.decodeLabel(labelOffset);
							width = width + this.font.getStringWidth(label)
									+ unit;
						}
					} else if (subType != 4) {
						width = width + size * unit / 2 + unit;
					}
				} else if (type == 10) {
					width = width + (this.data[pos + 9] & 255) * unit / 2
							+ unit;
				} else if (type == 8) {
					// Lists use the count at offset 12 with the same half-unit-per-character rule.
					width = width + (this.data[pos + 12] & 255) * unit / 2
							+ unit;
				}

				pos += length;
			}

			return width;
		} catch (Exception ignored) {
			return width;
		}
	}

	public boolean setPicture(int index, byte[] bytes) {
		if (this.pictures != null && index >= 0 && index < this.pictures.length) {
			// The state is set to -1 before decoding, so a failed decode leaves an empty bitmap
			// slot rather than an icon, and false is returned.
			this.pictureStates[index] = -1;
			this.pictures[index] = Bitmap.decode(bytes);
			if (this.pictures[index] != null) {
				return true;
			}
		}

		return false;
	}

	public void clearCache() {
		// Forgets the sheet kept by loadCachedPicture, so the next load reads the resource again.
		this.cachedPicture = null;
		this.cachedPictureName = null;
	}

	/** Loads a picture; a name of the form "path,tile" selects one tile of it. */
	static Bitmap loadPicture(Class owner, String name) {
		String path = name;
		Bitmap picture = null;
		int tile = -1;
		// For "icons.png,3", icons.png is decoded and tile 3 is extracted. A tile part that does
		// not parse becomes -1, and the whole bitmap is returned.
		int separator = path.indexOf(",");

		byte[] bytes;
		if (separator != -1) {
			tile = Utils.parseIntOrDefault(path.substring(separator + 1), -1);
			path = path.substring(0, separator);
		}

		bytes = HtmlTagUtil.loadResource(owner, path);
		if (bytes != null) {
			picture = Bitmap.decode(bytes);
		}

		if (picture != null && tile != -1) {
			picture = Utils.extractTile(picture, tile);
		}

		return picture;
	}

	private Bitmap loadCachedPicture(Class owner, String name) {
		String path = name;
		Bitmap picture = null;
		int tile = -1;
		int separator = path.indexOf(",");
		if (separator != -1) {
			tile = Utils.parseIntOrDefault(path.substring(separator + 1), -1);
			path = path.substring(0, separator);
		}

		byte[] bytes;
		// Decodes only when the path differs from the cached name. Only comma names store the
		// decoded sheet, but any later name with the same path, tiled or not, gets the cached
		// bitmap.
		if (this.cachedPictureName == null
				|| this.cachedPictureName.compareTo(path) != 0) {
			bytes = HtmlTagUtil.loadResource(owner, path);
			if (bytes != null) {
				if (separator != -1) {
					this.cachedPicture = null;
				}

				picture = Bitmap.decode(bytes);
				if (separator != -1) {
					this.cachedPicture = picture;
					this.cachedPictureName = new String(path);
				}
			}
		} else {
			picture = this.cachedPicture;
		}

		if (picture != null && tile != -1) {
			picture = Utils.extractTile(picture, tile);
		}

		return picture;
	}

	private boolean loadPictureFromFile(int index, String name) {
		this.pictureStates[index] = -1;
		// Resources are looked up relative to this object's class.
		this.pictures[index] = this.loadCachedPicture(this.getClass(), name);
		if (this.pictures[index] != null) {
			return true;
		}

		return false;
	}

	/**
	 * A state other than -1 is an icon drawn in place of a bitmap. hasPicture treats it as present
	 * even though pictures[index] is null.
	 */
	private boolean setIconState(int index, int state) {
		this.pictureStates[index] = state;
		this.pictures[index] = null;
		return true;
	}

	/** Loads a picture from a source of the form "path?id". */
	static Bitmap loadPictureFromUrl(String source) {
		Bitmap picture = null;
		ResourceLoader loader = null;
		byte[] bytes = null;
		// For "pics.bin?4", path pics.bin and id 4 go to ResourceLoader.loadImage. A missing '?',
		// an id that does not parse, or any loader exception yields null.
		int separator = source.indexOf("?");
		if (separator == -1) {
			return null;
		} else {
			String path = source.substring(0, separator);
			int id = Utils.parseIntOrDefault(source.substring(separator + 1), -1);
			if (id == -1) {
				return null;
			} else {
				loader = new ResourceLoader();

				try {
					bytes = loader.loadImage(path, id);
					if (bytes != null) {
						picture = Bitmap.decode(bytes);
					}

					loader = null;
				} catch (Exception ignored) {
					loader = null;
				}

				return picture;
			}
		}
	}

	private boolean loadPictureFromResource(int index, String source) {
		this.pictureStates[index] = -1;
		this.pictures[index] = loadPictureFromUrl(source);
		if (this.pictures[index] != null) {
			return true;
		}

		return false;
	}

	public boolean setPictureSource(int index, String source) {
		boolean loaded = false;

		try {
			// File sources load through the shared sheet cache, and icon sources store the parsed
			// number as an icon state. Sources starting with res:/ drop that prefix and use the
			// path?id form. Any other form, or any exception such as a bad index, null slot arrays
			// or a non-numeric icon, leaves false.
			if (Utils.getScheme(source).compareTo("file") == 0) {
				loaded = this.loadPictureFromFile(index, Utils.getPath(source));
			} else if (Utils.getScheme(source).compareTo("icon") == 0) {
				loaded = this.setIconState(index, Integer.parseInt(Utils
						.getPath(source)));
			} else if (source.startsWith("res:/")) {
				loaded = this.loadPictureFromResource(index,
						source.substring(5));
			}
		} catch (Exception ignored) {
			;
		}

		return loaded;
	}

	public Bitmap getPicture(int index) {
		return this.pictures != null && index >= 0
				&& index < this.pictures.length ? this.pictures[index] : null;
	}

	/**
	 * -1 means no such slot; an existing slot without a bitmap, including an icon slot, reports
	 * defaultWidth.
	 */
	public int getPictureWidth(int index) {
		if (this.pictures != null && index >= 0
				&& index < this.pictures.length) {
			return this.pictures[index] != null ? this.pictures[index].getWidth()
					: this.defaultWidth;
		} else {
			return -1;
		}
	}

	public int getPictureHeight(int index) {
		if (this.pictures != null && index >= 0
				&& index < this.pictures.length) {
			return this.pictures[index] != null ? this.pictures[index]
					.getHeight() : this.defaultHeight;
		} else {
			return -1;
		}
	}

	public boolean hasPicture(int index) {
		return this.pictures != null && index >= 0
				&& index < this.pictures.length
				&& (this.pictures[index] != null || this.pictureStates[index] != -1);
	}

	public static boolean hasPosition(int type, byte[] bytes, int pos) {
		// These types, and type 7 subtype 4, have no vertical offset at bytes 2-3, so layout walks
		// skip them. With a null array, type 7 counts as positioned without reading its subtype.
		if (type == 5 || type == 4 || type == 9 || type == 11 || type == 6
				|| type == 12 || type == 14 || type == 15
				|| type == 7 && bytes != null && bytes[pos + 4] == 4) {
			return false;
		}

		return true;
	}

	public static boolean isFocusable(int type, byte[] bytes, int pos) {
		// Only types 2, 8 and 10, and type 7 with a non-null array and a subtype other than 4, can
		// take focus.
		if (type != 2 && type != 8 && type != 10 && (type != 7 || bytes == null
				|| bytes[pos + 4] == 4)) {
			return false;
		}

		return true;
	}

	public void setItemValue(int index, int value) {
		if (this.itemValues == null) {
			return;
		}

		// A null array or an out-of-range index is ignored without error.
		if (index >= 0 && index < this.itemValues.length) {
			this.itemValues[index] = value;
		}

	}

	public void setTextValue(int index, String value) {
		if (this.textValues == null) {
			return;
		}

		if (index >= 0 && index < this.textValues.length) {
			this.textValues[index] = value;
		}

	}

	public boolean isVisible(int pos) {
		if (pos >= this.data.length) {
			return false;
		} else {
			byte type = this.data[pos];
			int itemHeight = 0;
			int top;
			if (type == 8) {
				itemHeight = getItemHeight(type, this.data[pos + 6] & 255,
						this.lineHeight, true);
			} else if (type == 7) {
				itemHeight = getItemHeight(type, this.data[pos + 4],
						this.lineHeight, true);
			} else {
				itemHeight = getItemHeight(type, -1, this.lineHeight, true);
			}

			// The item must start between top and top+viewHeight-itemHeight, using the focused
			// height. With top 40, viewHeight 100 and itemHeight 17, an item starting anywhere
			// from 40 to 123 is visible.
			top = this.getLineBottom(this.firstLine - 1) + this.scrollOffset;
			int bottom = top + this.viewHeight - itemHeight;
			int line = this.lineOfIndex(pos);
			// The item's page offset is its row offset within the line plus the bottom of the
			// previous line.
			int itemTop = this.getOffsetInLine(this.lineStarts[line], pos)
					+ this.getLineBottom(line - 1);
			return top <= itemTop && itemTop <= bottom;
		}
	}

	/**
	 * Scrolls only when the newly focused record is off screen. firstLine is capped at
	 * getMaxFirstLine so the last page is never scrolled past its end.
	 */
	public void focusItem(int pos) {
		// A negative offset or the already focused offset is ignored, so a repeated call does not
		// scroll again.
		if (pos >= 0 && this.focusIndex != pos) {
			this.focusIndex = pos;
			if (!this.isVisible(pos)) {
				int line = this.lineOfIndex(pos);
				if (line == -1) {
					return;
				} else {
					// scrollOffset becomes the item's row offset within its line, so the view
					// starts at the item's row rather than the line top; it is kept even when the
					// line is capped below.
					this.scrollOffset = this.getOffsetInLine(this.lineStarts[line], pos);
					int limit = this.getMaxFirstLine();
					if (line > limit) {
						line = limit;
					}

					this.firstLine = line;
					this.lastLine = this.findPageEnd(line);
				}
			}
		}
	}

	public int getFocusedLinkId() {
		int value = -1;
		int pos = 0;
		// Type 2 items (links) that share the byte at offset 7 form one link. This returns that
		// link id for the focused item, or -1.
		if (this.focusIndex >= 0 && this.focusIndex < Integer.MAX_VALUE) {
			pos = this.focusIndex;
			if (this.data[pos] == 2) {
				value = this.data[pos + 7] & 255;
			}
		}

		return value;
	}

	public int findFocusable(boolean forward) {
		// Searches the current page from firstLine up to the exclusive lastLine.
		return this.findFocusableFrom(forward, this.firstLine);
	}

	public int findFocusableFrom(boolean forward, int startLine) {
		// The window runs from the view top to one viewHeight below it.
		int top = this.getLineBottom(startLine - 1) + this.scrollOffset;
		int bottom = top + this.viewHeight;
		return this.findNextFocus(forward, startLine, this.lastLine, top, bottom);
	}

	/**
	 * Returns the first focusable record after the focused one (forward) or
	 * the last one before it, among those lying between top and bottom.
	 */
	public int findNextFocus(boolean forward, int startLine, int endLine,
			int top, int bottom) {
		int result = -1;
		int cellTop = 0;
		byte tableBorder = 0;
		boolean inTable = false;
		// Records carrying the focused link's id are skipped, so a link split over several records
		// is stepped over as one.
		int focusedLinkId = this.getFocusedLinkId();
		int prevLineOffset = this.getLineBottom(startLine - 1);
		int itemHeight = 0;

		// lineOffset is this line's bottom, and prevLineOffset carries the previous line's bottom
		// across iterations.
		for (int line = startLine; line < endLine; ++line) {
			int pos = this.lineStarts[line];
			int lineOffset = this.getLineBottom(line);

			while (pos < this.lineStarts[line + 1]) {
				int candidate = 0;
				int length = this.data[pos + 1] & 255;
				byte type = this.data[pos];
				short rowOffset;
				// Inside a table a record's own offset at bytes 2-3 is added as its row offset;
				// outside a table it is ignored.
				if (inTable && hasPosition(type, this.data, pos)) {
					rowOffset = (short) ((this.data[pos + 2] & 255) << 8 | this.data[pos
							+ 3] & 255);
				} else {
					rowOffset = 0;
				}

				if (type == 2) {
					// A link is focusable only with text after its 13-byte header or a nonzero
					// byte 12.
					if ((length > 13 || this.data[pos + 12] != 0)
							&& focusedLinkId != (this.data[pos + 7] & 255)) {
						itemHeight = getItemHeight(type, -1, this.lineHeight, true);
						candidate = 1;
					}
				} else if (type == 8) {
					itemHeight = getItemHeight(type, this.data[pos + 6] & 255,
							this.lineHeight, true);
					candidate = 1;
				} else if (type == 10) {
					itemHeight = getItemHeight(type, -1, this.lineHeight, true);
					candidate = 1;
				} else if (type == 7) {
					byte subType = this.data[pos + 4];
					if (subType != 4) {
						itemHeight = getItemHeight(type, subType, this.lineHeight,
								true);
						candidate = 1;
					}
				} else if (type == 13) {
					// Type 13 opens a table and saves its border from offset 4.
					tableBorder = this.data[pos + 4];
					inTable = true;
				} else if (type == 14) {
					// A type 14 record with 1 at offset 2 closes the table. Otherwise it starts a
					// cell whose top is the 16-bit value at offsets 11-12 plus the border.
					if (this.data[pos + 2] == 1) {
						inTable = false;
						cellTop = 0;
					} else {
						cellTop = ((this.data[pos + 11] & 255) << 8 | this.data[pos
								+ 12] & 255)
								+ tableBorder;
					}
				}

				if (candidate == 1) {
					// Outside a table the line bottom is used; inside, the previous line's bottom
					// plus cell top plus row offset is used.
					int itemTop = lineOffset + cellTop + rowOffset;
					if (inTable) {
						itemTop = prevLineOffset + cellTop + rowOffset;
					}

					// itemTop must be at least top+itemHeight and at most bottom. Forward returns
					// the first match after focusIndex, while backward keeps overwriting result
					// and ends with the last match before it.
					if (itemTop >= top + itemHeight && itemTop <= bottom) {
						if (forward) {
							if (pos > this.focusIndex) {
								return pos;
							}
						} else if (pos < this.focusIndex) {
							result = pos;
						}
					}
				}

				pos += length;
			}

			prevLineOffset = lineOffset;
		}

		return result;
	}

	public int countOptions(int pos) {
		// Options are the type 9 records between the start offset in bytes 8-9 and the end offset
		// in bytes 10-11 of the list record.
		int start = (this.data[pos + 8] & 255) << 8
				| this.data[pos + 9] & 255;
		int end = (this.data[pos + 10] & 255) << 8
				| this.data[pos + 11] & 255;
		int count = 0;

		int length;
		for (int current = start; current < end; current += length) {
			byte type = this.data[current];
			length = this.data[current + 1] & 255;
			if (type == 9) {
				++count;
			}
		}

		return count;
	}

	public int countType(int wanted, int start, int end) {
		int count = 0;
		int lastValue = -1;
		int pos = start;

		while (pos < end) {
			if (this.data[pos] == wanted) {
				// Consecutive link records with the same id at offset 7 count once, so ids 3,3,4,3
				// give 3.
				if (wanted == 2) {
					int value = this.data[pos + 7] & 255;
					if (value != lastValue) {
						++count;
						lastValue = value;
					}
				} else {
					++count;
				}
			}

			pos += this.data[pos + 1] & 255;
		}

		return count;
	}

	public int countFocusable(int start, int end) {
		int count = 0;
		int lastValue = -1;
		int pos = start;

		while (pos < end) {
			byte type = this.data[pos];
			// Uses the same focus rule as isFocusable and the same collapsing of consecutive
			// records of one link.
			if (isFocusable(type, this.data, pos)) {
				if (type == 2) {
					int value = this.data[pos + 7] & 255;
					if (value != lastValue) {
						++count;
						lastValue = value;
					}
				} else {
					++count;
				}
			}

			pos += this.data[pos + 1] & 255;
		}

		return count;
	}

	public String getOptionText(int pos, int option) {
		int start = (this.data[pos + 8] & 255) << 8
				| this.data[pos + 9] & 255;
		int end = (this.data[pos + 10] & 255) << 8
				| this.data[pos + 11] & 255;
		int count = 0;

		int length;
		for (int current = start; current < end; current += length) {
			byte type = this.data[current];
			length = this.data[current + 1] & 255;
			if (type == 9) {
				// Returns the option's text after its 7-byte header, "" when it has none, or null
				// when option is past the last one.
				if (count == option) {
					int optionLength = this.data[current + 1] & 255;
					if (optionLength > 7) {
						return this.decodeString(current + 7, optionLength - 7);
					}

					return "";
				}

				++count;
			}
		}

		return null;
	}

	public String decodeString(int offset, int length) {
		return Utils.fromBytes(this.data, offset, length);
	}

	/** Decodes a label that may span several chained records. */
	public String decodeLabel(int offset) {
		int count = 0;
		// Payload bytes across the chain, up to the record flagged 1 at offset 2.
		int total = this.sumRecordLengths(offset, this.data.length);
		// One record holds at most 252 bytes; a longer label is chained.
		if (total > 252) {
			// Each record's payload after its 3-byte header is copied into one buffer, so chunks
			// of 252 and 10 bytes give 262 bytes.
			byte[] buffer = new byte[total];
			int pos = offset;

			while (pos < this.data.length) {
				int length = this.data[pos + 1] & 255;

				for (int i = 0; i < length - 3; ++i) {
					buffer[count++] = this.data[pos + 3 + i];
				}

				if (this.data[pos + 2] == 1) {
					break;
				}

				pos += length;
			}

			return Utils.fromBytes(buffer, 0, count);
		} else {
			// A short label is decoded in place from its single record.
			return Utils.fromBytes(this.data, offset + 3, total);
		}
	}

	private int sumRecordLengths(int start, int end) {
		int total = 0;
		int pos = start;

		while (pos < end) {
			int length = this.data[pos + 1] & 255;
			// Each record contributes its length minus the 3-byte header, and the walk stops after
			// the first record with 1 at offset 2.
			total += length - 3;
			if (this.data[pos + 2] == 1) {
				break;
			}

			pos += length;
		}

		return total;
	}

	public int getLineBottom(int line) {
		// Line -1 means the page top. Values are page coordinates, as isVisible and findPageEnd
		// compare them against a page-wide top.
		if (line < 0) {
			return 0;
		} else {
			int pos = this.lineStarts[line];
			short max = 0;

			while (pos < this.lineStarts[line + 1]) {
				byte type = this.data[pos];
				int length = this.data[pos + 1] & 255;
				if (hasPosition(type, this.data, pos)) {
					// Read as signed, so 0xFFFF becomes -1 and is skipped; the line bottom is the
					// largest offset among its positioned records.
					short offset = (short) ((this.data[pos + 2] & 255) << 8 | this.data[pos
							+ 3] & 255);
					if (offset != -1 && offset > max) {
						max = offset;
					}
				}

				pos += length;
			}

			return max;
		}
	}

	public int getOffsetInLine(int start, int end) {
		int base = 0;
		int max = 0;
		int result = 0;
		int pos = start;

		while (pos < end) {
			byte type = this.data[pos];
			int length = this.data[pos + 1] & 255;
			// A type 12 break makes the tallest offset seen so far the new row start, a type 13
			// table start resets to zero, and a type 14 cell rebases offsets on the cell top at
			// bytes 11-12. The result is the row start in effect at end.
			if (type == 12) {
				result = max;
			} else if (type == 13) {
				base = 0;
				max = 0;
				result = 0;
			} else if (type == 14) {
				base = (this.data[pos + 11] & 255) << 8 | this.data[pos + 12] & 255;
				max = base;
				result = base;
			} else if (hasPosition(type, this.data, pos)) {
				int offset = base + ((this.data[pos + 2] & 255) << 8 | this.data[pos
						+ 3] & 255);
				// The offset here is unsigned, so the 0xFFFF marker shows up as base+65535 after
				// rebasing.
				if (offset != base + 65535 && offset > max) {
					max = offset;
				}
			}

			pos += length;
		}

		return result;
	}

	public int lineOfIndex(int pos) {
		// -1 when pos lies at or past the final entry of lineStarts.
		for (int line = 0; line < this.lineStarts.length - 1; ++line) {
			if (pos < this.lineStarts[line + 1]) {
				return line;
			}
		}

		return -1;
	}

	public int lineSpan(int line) {
		// Height of one line: its bottom minus the previous line's bottom.
		int previous = this.getLineBottom(line - 1);
		return this.getLineBottom(line) - previous;
	}

	public void recalcVisibleEnd() {
		this.lastLine = this.findPageEnd(this.firstLine);
	}

	private int findPageEnd(int startLine) {
		int top = this.getLineBottom(startLine - 1) + this.scrollOffset;

		for (int line = startLine; line < this.lineStarts.length - 1; ++line) {
			// The page ends after the first line whose bottom comes within half a line of the
			// view's end. With top 0, viewHeight 100 and lineHeight 20, a line with bottom 90 ends
			// it because 90+10 >= 100.
			if (this.getLineBottom(line) - top + this.lineHeight / 2 >= this.viewHeight) {
				return line + 1;
			}
		}

		// Every remaining line fits, so the page runs to the end.
		return this.lineStarts.length - 1;
	}

	public int getMaxFirstLine() {
		if (this.cachedMaxFirstLine != Integer.MIN_VALUE) {
			return this.cachedMaxFirstLine;
		} else {
			// Stays 0 if no line qualifies.
			this.cachedMaxFirstLine = 0;
			int lastOffset = this.getLineBottom(this.lineStarts.length - 2);

			for (int line = 0; line < this.lineStarts.length - 1; ++line) {
				// Picks the lowest start line whose page reaches the last line and whose remaining
				// content fits in viewHeight, or else the final line itself.
				if (this.findPageEnd(line) == this.lineStarts.length - 1
						&& (lastOffset - this.getLineBottom(line - 1) <= this.viewHeight || line == this.lineStarts.length - 2)) {
					this.cachedMaxFirstLine = line;
					break;
				}
			}

			return this.cachedMaxFirstLine;
		}
	}

	public String getOptionValue(int pos, int option) {
		int start = (this.data[pos + 8] & 255) << 8
				| this.data[pos + 9] & 255;
		int end = (this.data[pos + 10] & 255) << 8
				| this.data[pos + 11] & 255;
		int count = 0;

		int length;
		for (int current = start; current < end; current += length) {
			byte type = this.data[current];
			length = this.data[current + 1] & 255;
			if (type == 9) {
				if (count == option) {
					// Type 9 records carry no layout offset, so bytes 2-3 hold the offset of the
					// option's value label.
					return this.decodeLabel((this.data[current + 2] & 255) << 8
							| this.data[current + 3] & 255);
				}

				++count;
			}
		}

		return null;
	}

	public String getSelectedOptionText(int pos) {
		// The list's slot at byte 14 holds the chosen option's record offset, and -1 (no
		// selection) gives "".
		int itemIndex = this.data[pos + 14] & 255;
		int offset = this.itemValues[itemIndex];
		if (offset == -1) {
			return "";
		} else {
			int length = this.data[offset + 1] & 255;
			return length > 7 ? this.decodeString(offset + 7, length - 7) : "";
		}
	}

	public String getSelectedOptionValue(int pos) {
		int itemIndex = this.data[pos + 14] & 255;
		int offset = this.itemValues[itemIndex];
		if (offset == -1) {
			return "";
		} else {
			return this.decodeLabel((this.data[offset + 2] & 255) << 8
					| this.data[offset + 3] & 255);
		}
	}

	public int getOptionState(int pos, int option) {
		int itemIndex = this.data[pos + 14] & 255;
		byte mode = this.data[pos + 7];
		int selectedOffset = this.itemValues[itemIndex];
		int start = (this.data[pos + 8] & 255) << 8
				| this.data[pos + 9] & 255;
		int end = (this.data[pos + 10] & 255) << 8
				| this.data[pos + 11] & 255;
		int count = 0;

		int length;
		for (int current = start; current < end; current += length) {
			byte type = this.data[current];
			length = this.data[current + 1] & 255;
			if (type == 9) {
				if (count == option) {
					// For a single-choice list (mode 0 at offset 7), an option is 1 only if it is
					// the stored selected offset. For a multi-select list, each option's own slot
					// at offset 6 holds 1 or 0. -1 means option is out of range.
					if (mode == 0) {
						return selectedOffset == current ? 1 : 0;
					}

					int stateIndex = this.data[current + 6] & 255;
					if (stateIndex != -1) {
						return this.itemValues[stateIndex];
					}

					return 0;
				}

				++count;
			}
		}

		return -1;
	}

	/** Gives every later unassigned record of the same group name the same item index. */
	private void linkMatchingItems(int start, String name, int itemIndex) {
		int pos = start;

		while (pos < this.data.length) {
			byte type = this.data[pos];
			int length = this.data[pos + 1] & 255;
			// Only type 7 subtype 3 records still holding 0xFF at offset 14 are joined. A member
			// with a nonzero byte 12 becomes the group's value, so the last such member wins.
			if (type == 7 && this.data[pos + 4] == 3
					&& this.data[pos + 14] == -1) {
				int nameOffset = (this.data[pos + 5] & 255) << 8
						| this.data[pos + 6] & 255;
				if (nameOffset != 65535
						&& this.decodeLabel(nameOffset).compareTo(name) == 0) {
					this.data[pos + 14] = (byte) itemIndex;
					if (this.data[pos + 12] != 0) {
						this.itemValues[itemIndex] = pos;
					}
				}
			}

			pos += length;
		}

	}

	public void parseItems() {
		int itemIndex = 0;
		int labelIndex = 0;
		// itemCount and textCount must already cover every slot handed out below, or the writes go
		// out of bounds.
		this.itemValues = new int[this.itemCount];
		this.textValues = new String[this.textCount];
		int length = 0;

		for (int pos = 0; pos < this.data.length; pos += length) {
			byte type = this.data[pos];
			length = this.data[pos + 1] & 255;
			if (type == 7) {
				byte subType = this.data[pos + 4];
				// Subtypes 0 and 1 take a text slot seeded from the label at offsets 7-8, subtype
				// 2 takes a value slot seeded from byte 12, and a named subtype 3 starts a group
				// slot.
				if (subType != 0 && subType != 1) {
					if (subType == 2) {
						this.data[pos + 14] = (byte) itemIndex;
						this.itemValues[itemIndex++] = this.data[pos + 12];
					} else if (subType == 3 && this.data[pos + 14] == -1) {
						this.data[pos + 14] = (byte) itemIndex;
						int nameOffset = (this.data[pos + 5] & 255) << 8
								| this.data[pos + 6] & 255;
						if (nameOffset != 65535) {
							// The first member starts as the group value; linkMatchingItems then
							// gives later members the same slot and can override the value.
							this.itemValues[itemIndex] = pos;
							String name = this.decodeLabel(nameOffset);
							this.linkMatchingItems(pos, name, itemIndex);
							++itemIndex;
						}
					}
				} else {
					this.data[pos + 14] = (byte) labelIndex;
					int labelOffset = (this.data[pos + 7] & 255) << 8
							| this.data[pos + 8] & 255;
					if (labelOffset != 65535) {
						this.textValues[labelIndex++] = this.decodeLabel(labelOffset);
					} else {
						this.textValues[labelIndex++] = "";
					}
				}
			} else if (type == 10) {
				// Type 10 keeps its text slot at offset 13 and its label offset at 6-7.
				this.data[pos + 13] = (byte) labelIndex;
				int labelOffset = (this.data[pos + 6] & 255) << 8
						| this.data[pos + 7] & 255;
				if (labelOffset != 65535) {
					this.textValues[labelIndex++] = this.decodeLabel(labelOffset);
				} else {
					this.textValues[labelIndex++] = "";
				}
			} else if (type == 8) {
				// A list takes one slot for its selection. A multi-select list (byte 7 equal to 1)
				// also takes one slot per option, stored in the option's byte 6 and seeded 1 or 0.
				// A multi-select list with 3 options at itemIndex 5 uses slots 5 to 8, and the
				// next item starts at 9.
				int optionsStart = (this.data[pos + 8] & 255) << 8
						| this.data[pos + 9] & 255;
				int optionsEnd = (this.data[pos + 10] & 255) << 8
						| this.data[pos + 11] & 255;
				byte multiple = this.data[pos + 7];
				this.data[pos + 14] = (byte) itemIndex;
				this.itemValues[itemIndex] = -1;
				int next = itemIndex + 1;
				int optionLength = 0;

				for (int option = optionsStart; option < optionsEnd; option += optionLength) {
					byte optionType = this.data[option];
					optionLength = this.data[option + 1] & 255;
					if (optionType == 9) {
						// The first option is taken as the selection unless an option is flagged 1
						// at offset 4, in which case the last flagged one wins.
						if (this.itemValues[itemIndex] == -1
								|| this.data[option + 4] == 1) {
							this.itemValues[itemIndex] = option;
						}

						if (multiple == 1) {
							this.data[option + 6] = (byte) next;
							if (this.data[option + 4] == 1) {
								this.itemValues[next++] = 1;
							} else {
								this.itemValues[next++] = 0;
							}
						}
					}
				}

				itemIndex = next;
			}
		}

	}

	public void setViewport(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		this.cachedMaxFirstLine = Integer.MIN_VALUE;
		this.firstLine = 0;
		// Reset before the page end and the focus are found from the top.
		this.scrollOffset = 0;
		this.recalcVisibleEnd();
		// The forward search returns only items after the current focusIndex, so the result
		// depends on the focus held before the call and is -1 when none follows on the first page.
		this.focusIndex = this.findFocusable(true);
	}

	public int getLineEnd(int line) {
		// The byte just before this line starts, which is the last byte of the previous line.
		return this.lineStarts[line] - 1;
	}

	public int measureHeight(byte[] bytes, int start, int length) {
		int max = 0;
		int end = start + length;

		// Returns the largest unsigned offset at bytes 2-3 among positioned records in the range,
		// ignoring 0xFFFF. The length parameter is reused as each record's length once end has
		// been computed.
		for (int pos = start; pos < end; pos += length) {
			byte type = bytes[pos];
			length = bytes[pos + 1] & 255;
			int offset;
			if (hasPosition(type, bytes, pos)) {
				offset = (bytes[pos + 2] & 255) << 8
						| bytes[pos + 3] & 255;
			} else {
				offset = -1;
			}

			if (offset != 65535 && offset > max) {
				max = offset;
			}
		}

		return max;
	}
}

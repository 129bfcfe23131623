/*
 * Reads a skin description written as HTML-like tags into launcher settings and lists of image
 * frames, menu blocks with their items and topics, text entries and image sequences, then loads
 * and decodes the images they name. parse walks the bytes tag by tag, fills the public fields and
 * inner entries, and ends by calling loadResources. loadResources takes each image's bytes from an
 * archive read through RecordStoreUtil when setCached(true) came first, else from a class
 * resource, and decodes them into Bitmaps. release disposes the Bitmaps and, in delete mode, drops
 * the bytes, so a later loadResources rebuilds them.
 */
import java.util.Vector;

public class SkinLoader {
	/**
	 * Phase code: 0 until parse finishes, 1 after parse or release, 2 once loadResources has run
	 * to its end; loadResources returns at once while it is 2.
	 */
	private int state;
	/**
	 * When true, loadResources looks each image up in the archive first; set it with setCached
	 * before parse, since parse triggers the load at its end.
	 */
	private boolean cached;
	/**
	 * 16777215 is 0xFFFFFF; a launcher tag's bgcolor replaces it only when the value parses as
	 * hex.
	 */
	public int backgroundColor;
	/**
	 * Path of the background image from the launcher bgimage attribute, with any scheme and host
	 * removed by stripScheme.
	 */
	public String resourceName;
	/**
	 * Raw bytes of the background image; kept after decoding so loadResources can rebuild image
	 * without fetching again unless release(true) cleared them.
	 */
	public byte[] data;
	public Bitmap image;
	/**
	 * The menu fields stay 0 until a launcher tag sets them; a missing attribute then gives -1,
	 * except loopCount, which gets 0.
	 */
	public int menuX;
	public int menuY;
	public int menuWidth;
	public int menuHeight;
	public int style;
	public int menuCount;
	public int frameRate;
	public int loopCount;
	/**
	 * Finished menu blocks as SpriteEntry; the list is created only by a launcher tag, so a menu
	 * closed before any launcher tag cannot be stored.
	 */
	public Vector sprites;
	/**
	 * TextEntry objects from topics tags that appear outside any menu block.
	 */
	public Vector texts;
	/**
	 * SequenceEntry objects, one per tab tag; parse does not reset this list, so parsing twice
	 * appends to it.
	 */
	public Vector sequences;
	/**
	 * FrameEntry objects, one per image tag; like sequences, parse does not reset it.
	 */
	public Vector frames;

	public SkinLoader() {
		this.state = 0;
		this.cached = false;
		this.backgroundColor = 16777215;
		this.resourceName = null;
		this.data = null;
		this.image = null;
		this.menuX = 0;
		this.menuY = 0;
		this.menuWidth = 0;
		this.menuHeight = 0;
		this.style = 0;
		this.menuCount = 0;
		this.frameRate = 0;
		this.loopCount = 0;
		this.sprites = null;
		this.texts = null;
		this.sequences = null;
		this.frames = null;
	}

	/**
	 * Scans for '<', lets HtmlTagUtil.findTagEnd move pos over the tag, and compares the tag name
	 * between i and pos - 1 against each known tag in turn; bytes outside tags advance pos by one.
	 * Attribute lookups start at the '<' (i - 1) and run to the end of the buffer. Any exception
	 * ends the scan silently, leaving state as it was and skipping loadResources.
	 */
	public void parse(byte[] bytes) {
		this.sprites = null;
		this.texts = null;
		// The menu block currently open: set by a menu tag, used by item and topics tags, and
		// stored then cleared by the closing tag.
		SpriteEntry sprite = null;
		String temp;
		String value;
		try {
			int pos = 0;
			while (pos < bytes.length) {
				if (bytes[pos] == '<') {
					int i = pos + 1;
					// Both continue statements below skip ++pos, because pos has already been
					// moved by findTagEnd.
					pos = HtmlTagUtil.findTagEnd(bytes, pos + 1, false);
					if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_IMG, true) == 0) {
						// For an image tag, width, height and the gaps fall back to parse's own
						// defaults when missing, so width and height become 0 here rather than the
						// constructor's -1.
						final FrameEntry frame = new FrameEntry();
						if (this.frames == null) {
							this.frames = new Vector<FrameEntry>();
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SRC)) != null) {
							frame.url = this.stripScheme(value);
						}
						// The fallback for bgcolor is parsed from this text, giving 0xFFFFFF
						// (16777215) when value is not valid hex.
						temp = "ffffff";
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							frame.color = this.parseColor(value, this.parseColor(temp, 16777215));
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_VALIGN)) != null) {
							frame.valign = this.parseAlign(value);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ALIGN)) != null) {
							frame.align = this.parseAlign(value);
						}
						frame.width = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_WIDTH, 0);
						frame.height = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_HEIGHT, 0);
						frame.label = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ALT);
						frame.offsetX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GAP_X, 0);
						frame.offsetY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GAP_Y, 0);
						// Same pattern for textcolor: this text parses to 0, used when value is
						// not valid hex.
						temp = "000000";
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLOR)) != null) {
							frame.textColor = this.parseColor(value, this.parseColor(temp, 0));
						}
						// Only the exact, case-sensitive value overlap sets bit 0x1; any other
						// value leaves flags unchanged.
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_OPTION)) != null && value.compareTo("overlap") == 0) {
							frame.flags |= 0x1;
						}
						this.frames.addElement(frame);
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_LAUNCHER, true) == 0) {
						// The launcher tag sets the page-wide fields; the current colour serves as
						// the fallback, so a bad bgcolor keeps it.
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							this.backgroundColor = this.parseColor(value, this.backgroundColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGIMAGE)) != null) {
							// A failure in stripScheme leaves resourceName as it was instead of
							// ending the whole parse.
							try {
								this.resourceName = this.stripScheme(value);
							} catch (Exception ex) {
							}
						}
						this.menuX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENU_X, -1);
						this.menuY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENU_Y, -1);
						this.menuWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUWIDTH, -1);
						this.menuHeight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUHEIGHT, -1);
						this.menuWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUWIDTH, -1);
						this.style = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_STYLE, -1);
						this.menuCount = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUNUM, -1);
						this.frameRate = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_STOPFRAME, -1);
						this.loopCount = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_SAVEMODE, 0);
						// Each launcher tag starts a fresh menu list, discarding any menu blocks
						// stored before it.
						this.sprites = new Vector<SpriteEntry>();
						if (this.frames == null) {
							this.frames = new Vector<FrameEntry>();
						}
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_MENU, true) == 0) {
						// A new menu tag replaces a block that was never closed, and that earlier
						// block is not stored.
						sprite = new SpriteEntry();
						sprite.name = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_TITLE);
						sprite.guide = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE);
						// Coordinate attributes default to -1 when missing.
						sprite.left = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_NORMALIMG_X, -1);
						sprite.top = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_NORMALIMG_Y, -1);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_NORMALIMAGE)) != null) {
							try {
								sprite.url = this.stripScheme(value);
							} catch (Exception ex2) {
							}
						}
						sprite.downX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG_X, -1);
						sprite.downY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG_Y, -1);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_DOWNIMAGE)) != null) {
							try {
								sprite.downUrl = this.stripScheme(value);
							} catch (Exception ex3) {
							}
						}
						sprite.down2X = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG2_X, -1);
						sprite.down2Y = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG2_Y, -1);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMAGE2)) != null) {
							try {
								sprite.down2Url = this.stripScheme(value);
							} catch (Exception ex4) {
							}
						}
						sprite.animX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIM_X, -1);
						sprite.animY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIM_Y, -1);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ANIM_VALIGN)) != null) {
							sprite.alignV = this.parseAlign(value);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ANIM_ALIGN)) != null) {
							sprite.alignH = this.parseAlign(value);
						}
						sprite.animName = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIME);
						sprite.frameNumber = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_FRAME, -1);
						// Colour attributes pass the constructor value as fallback, so a missing
						// or non-hex value keeps 16777215 (or 0 for textColor).
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_COLOR)) != null) {
							sprite.guideColor = this.parseColor(value, sprite.guideColor);
						}
						sprite.guideX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_X, -1);
						sprite.guideY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_Y, -1);
						sprite.guideWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_W, -1);
						sprite.guideHeight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_H, -1);
						sprite.action = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACTION);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLOR)) != null) {
							sprite.textColor = this.parseColor(value, sprite.textColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							sprite.backgroundColor = this.parseColor(value, sprite.backgroundColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLORSEL)) != null) {
							sprite.selectedTextColor = this.parseColor(value, sprite.selectedTextColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLORSEL)) != null) {
							sprite.selectedBackgroundColor = this.parseColor(value, sprite.selectedBackgroundColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ITEMCOLOR)) != null) {
							sprite.itemColor = this.parseColor(value, sprite.itemColor);
						}
						sprite.accessKey = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACCESSKEY);
						sprite.selected = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_SELECTED, -1);
						// These become -1 when missing, replacing the constructor's 0, 1 and 10.
						sprite.moveMode = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_MODE, -1);
						sprite.moveResolution = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_RESO, -1);
						sprite.moveSpeed = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_SPEED, -1);
						// Created here so item tags inside this block can append without a null
						// check.
						sprite.items = new Vector<SpriteFrameEntry>();
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_ITEM, true) == 0) {
						// An item tag outside any open menu block is ignored.
						if (sprite != null) {
							final SpriteFrameEntry spriteFrame = new SpriteFrameEntry();
							spriteFrame.name = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TITLE);
							spriteFrame.guide = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE);
							if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
										HtmlTagUtil.ATTR_GUIDE_COLOR)) != null) {
								// A non-hex value falls back to the enclosing menu's guideColor; a
								// missing one keeps the constructor's 16777215.
								spriteFrame.guideColor = this.parseColor(value, sprite.guideColor);
							}
							spriteFrame.guideX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_X, -1);
							spriteFrame.guideY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_Y, -1);
							spriteFrame.guideWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_W, -1);
							spriteFrame.guideHeight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_H, -1);
							spriteFrame.action = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ACTION);
							// A missing align attribute passes null, which parseAlign turns into
							// 0.
							spriteFrame.align = this.parseAlign(HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ALIGN));
							spriteFrame.gapX = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GAP_X, 0);
							spriteFrame.gapY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GAP_Y, 0);
							// These defaults match the SpriteFrameEntry constructor: resolution 2
							// and speed 100.
							spriteFrame.moveResolution = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_MOVE_RESO, 2);
							spriteFrame.moveSpeed = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_MOVE_SPEED, 100);
							spriteFrame.accessKey = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ACCESSKEY);
							spriteFrame.selected = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SELECTED, -1);
							sprite.items.addElement(spriteFrame);
						}
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_TOPICS, true) == 0) {
						// Inside an open menu block the entry goes to that block's topics,
						// otherwise to the page-level texts list; each list is created on first
						// use.
						if (sprite != null) {
							if (sprite.topics == null) {
								sprite.topics = new Vector<TextEntry>();
							}
						} else if (this.texts == null) {
							this.texts = new Vector<TextEntry>();
						}
						final TextEntry text = new TextEntry();
						text.action = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACTION);
						text.accessKey = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACCESSKEY);
						text.text = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_LABEL);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							text.backgroundColor = this.parseColor(value, text.backgroundColor);
						}
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_FGCOLOR)) != null) {
							text.textColor = this.parseColor(value, text.textColor);
						}
						if (sprite != null) {
							sprite.topics.addElement(text);
						} else {
							this.texts.addElement(text);
						}
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_TAB, true) == 0) {
						if (this.sequences == null) {
							this.sequences = new Vector<SequenceEntry>();
						}
						final SequenceEntry sequence = new SequenceEntry();
						sequence.name = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_NAME);
						if ((value = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SRC)) != null) {
							try {
								// src holds a comma-separated list; fields 1, 2, 3, ... are
								// requested until getField returns null, and the count gathered
								// sizes names, images and dataArrays alike, so index k refers to
								// the same picture in all three.
								final Vector<String> names = new Vector<String>();
								int j = 0;
								while (true) {
									temp = Utils.getField(value, j + 1, ',', true);
									if (temp == null) {
										break;
									}
									names.addElement(temp);
									++j;
								}
								sequence.names = new String[names.size()];
								sequence.images = new Bitmap[names.size()];
								sequence.dataArrays = new byte[names.size()][];
								for (int k = 0; k < names.size(); ++k) {
									sequence.names[k] = this.stripScheme(names.elementAt(k));
								}
							} catch (Exception ex5) {
							}
						}
						// Width, height and interval default to -1 when missing.
						sequence.width = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_WIDTH, -1);
						sequence.height = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_HEIGHT, -1);
						sequence.interval = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_INTERVAL, -1);
						this.sequences.addElement(sequence);
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_LAUNCHER, false) != 0
							&& HtmlTagUtil.matchesAt(bytes, i, pos - 1,
									HtmlTagUtil.TAG_NT_MENU, false) == 0) {
						// end of a menu block: store the finished entry
						if (sprite == null) {
							// A closing tag with no open block is skipped.
							continue;
						}
						// If no launcher tag came first, sprites is null here; the resulting
						// exception ends the parse in the outer catch before state or
						// loadResources is reached.
						this.sprites.addElement(sprite);
						sprite = null;
					}
					continue;
				}
				// Text between tags is passed over one byte at a time.
				++pos;
			}
			// Reached only when the whole buffer was scanned without an exception.
			this.state = 1;
			this.loadResources();
		} catch (Exception ex6) {
		}
	}

	/**
	 * Replaces every '#' with '0' and reads the rest as hex: "#ff8000" becomes "0ff8000", which is
	 * 0xFF8000 = 16744448. Null, non-hex text or a value beyond int range, such as eight f digits,
	 * throws inside the try and yields defaultColor.
	 */
	private int parseColor(String value, int defaultColor) {
		try {
			return Integer.parseInt(value.replace('#', '0'), 16);
		} catch (Exception ex) {
			return defaultColor;
		}
	}

	private String stripScheme(String url) {
		int i = url.indexOf("://");
		if (i == -1) {
			return url;
		}
		int j = url.indexOf(47, i + 3);
		if (j == -1) {
			return url.substring(i + 3);
		}
		return url.substring(j);
	}

	/**
	 * Maps alignment text case-insensitively to a code: center or bottom give 1, right gives 2,
	 * and null, left, top or anything else give 0.
	 */
	private int parseAlign(String value) {
		if (value == null) {
			return 0;
		}
		if (value.toLowerCase().compareTo("center") == 0
				|| value.toLowerCase().compareTo("bottom") == 0) {
			return 1;
		}
		if (value.toLowerCase().compareTo("right") == 0) {
			return 2;
		}
		return 0;
	}

	/**
	 * For the background image, every sequence picture, each menu's three images and each frame,
	 * it fetches bytes that are still null, first from the archive when cached is set and then
	 * through HtmlTagUtil.loadResource, and decodes whatever bytes it has into a Bitmap. Bytes
	 * already present are decoded again without a fetch, which is how a reload after
	 * release(false) works. state becomes 2 only if the method reaches its end.
	 */
	public void loadResources() {
		if (this.state == 2) {
			return;
		}
		byte[] archive = null;
		if (this.cached) {
			// The archive is read once and shared by every lookup below; when cached is false it
			// stays null and only class resources are used.
			archive = RecordStoreUtil.readRecordBytes(3);
		}
		if (this.data == null) {
			if (this.cached) {
				this.data = this.loadBytes(archive, this.resourceName);
			}
			if (this.data == null) {
				this.data = HtmlTagUtil.loadResource(this.getClass(), this.resourceName);
			}
		}
		if (this.data != null) {
			this.image = Bitmap.decode(this.data);
		}
		// An exception while loading sequences skips the remaining sequences but sprites and
		// frames still load; failures in the sprite and frame loops are not caught in this method.
		try {
			if (this.sequences != null) {
				for (int i = 0; i < this.sequences.size(); ++i) {
					final SequenceEntry sequence = (SequenceEntry) this.sequences.elementAt(i);
					if (sequence.images != null) {
						for (int j = 0; j < sequence.images.length; ++j) {
							if (sequence.dataArrays[j] == null) {
								if (this.cached) {
									sequence.dataArrays[j] = this.loadBytes(archive, sequence.names[j]);
								}
								if (sequence.dataArrays[j] == null) {
									sequence.dataArrays[j] = HtmlTagUtil.loadResource(this.getClass(), sequence.names[j]);
								}
							}
							if (sequence.dataArrays[j] != null) {
								sequence.images[j] = Bitmap.decode(sequence.dataArrays[j]);
							}
						}
					}
					this.sequences.setElementAt(sequence, i);
				}
			}
		} catch (Exception ex2) {
		}
		// Each menu has three independent images (url, downUrl, down2Url), each loaded by the same
		// fetch-then-decode steps.
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.size(); ++i) {
				final SpriteEntry sprite = (SpriteEntry) this.sprites.elementAt(i);
				if (sprite.imageData == null) {
					if (this.cached) {
						sprite.imageData = this.loadBytes(archive, sprite.url);
					}
					if (sprite.imageData == null) {
						sprite.imageData = HtmlTagUtil.loadResource(this.getClass(), sprite.url);
					}
				}
				if (sprite.imageData != null) {
					sprite.image = Bitmap.decode(sprite.imageData);
				}
				if (sprite.downData == null) {
					if (this.cached) {
						sprite.downData = this.loadBytes(archive, sprite.downUrl);
					}
					if (sprite.downData == null) {
						sprite.downData = HtmlTagUtil.loadResource(this.getClass(), sprite.downUrl);
					}
				}
				if (sprite.downData != null) {
					sprite.downImage = Bitmap.decode(sprite.downData);
				}
				if (sprite.down2Data == null) {
					if (this.cached) {
						sprite.down2Data = this.loadBytes(archive, sprite.down2Url);
					}
					if (sprite.down2Data == null) {
						sprite.down2Data = HtmlTagUtil.loadResource(this.getClass(), sprite.down2Url);
					}
				}
				if (sprite.down2Data != null) {
					sprite.down2Image = Bitmap.decode(sprite.down2Data);
				}
				this.sprites.setElementAt(sprite, i);
			}
		}
		if (this.frames != null) {
			for (int i = 0; i < this.frames.size(); ++i) {
				final FrameEntry frame = (FrameEntry) this.frames.elementAt(i);
				if (frame.bytes == null) {
					if (this.cached) {
						frame.bytes = this.loadBytes(archive, frame.url);
					}
					if (frame.bytes == null) {
						frame.bytes = HtmlTagUtil.loadResource(this.getClass(), frame.url);
					}
				}
				if (frame.bytes != null) {
					frame.image = Bitmap.decode(frame.bytes);
				}
				this.frames.setElementAt(frame, i);
			}
		}
		this.state = 2;
	}

	/**
	 * Disposes every decoded Bitmap and sets state back to 1 so the next loadResources call runs
	 * again. With deleteMode the raw bytes are dropped too and that call must fetch them anew;
	 * without it the bytes stay and are only decoded again.
	 */
	public void release(boolean deleteMode) {
		this.state = 1;
		if (this.image != null) {
			this.image.dispose();
			this.image = null;
			// The background bytes are cleared only when an image existed, so data that was
			// fetched but never decoded survives even in delete mode.
			if (deleteMode) {
				this.data = null;
			}
		}
		if (this.sequences != null) {
			for (int i = 0; i < this.sequences.size(); ++i) {
				final SequenceEntry sequence = (SequenceEntry) this.sequences.elementAt(i);
				if (sequence.images != null) {
					for (int j = 0; j < sequence.images.length; ++j) {
						if (sequence.images[j] != null) {
							sequence.images[j].dispose();
							sequence.images[j] = null;
						}
						if (deleteMode) {
							// The bytes are dropped and the names kept, so a later load reads
							// them again from the source.
							sequence.dataArrays[j] = null;
						}
					}
				}
				this.sequences.setElementAt(sequence, i);
			}
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.size(); ++i) {
				final SpriteEntry sprite = (SpriteEntry) this.sprites.elementAt(i);
				if (sprite.image != null) {
					sprite.image.dispose();
					sprite.image = null;
				}
				if (deleteMode) {
					sprite.imageData = null;
				}
				if (sprite.downImage != null) {
					sprite.downImage.dispose();
					sprite.downImage = null;
				}
				if (deleteMode) {
					sprite.downData = null;
				}
				if (sprite.down2Image != null) {
					sprite.down2Image.dispose();
					sprite.down2Image = null;
				}
				if (deleteMode) {
					sprite.down2Data = null;
				}
				this.sprites.setElementAt(sprite, i);
			}
		}
		if (this.frames != null) {
			for (int i = 0; i < this.frames.size(); ++i) {
				final FrameEntry frame = (FrameEntry) this.frames.elementAt(i);
				if (frame.image != null) {
					frame.image.dispose();
					frame.image = null;
				}
				if (deleteMode) {
					frame.bytes = null;
				}
				this.frames.setElementAt(frame, i);
			}
		}
		// Asks the VM to reclaim the disposed Bitmaps and dropped arrays now.
		System.gc();
	}

	/**
	 * Looks name up in the archive through ArchiveChecker.extractEntry. A null or empty archive or
	 * name, or any exception, returns null, which makes the caller fall back to the class
	 * resource.
	 */
	private byte[] loadBytes(byte[] archive, String name) {
		try {
			if (archive == null || archive.length <= 0 || name == null
					|| name.length() <= 0) {
				return null;
			}
			return ArchiveChecker.extractEntry(archive, name);
		} catch (Exception ex) {
			return null;
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Takes effect on the next loadResources, including the one parse makes at its end.
	 */
	public void setCached(boolean flag) {
		this.cached = flag;
	}

	/**
	 * One image tag. valign and align hold the codes returned by parseAlign.
	 */
	public class FrameEntry {
		public String url;
		/**
		 * Image bytes, kept after decoding; cleared only by release(true).
		 */
		public byte[] bytes;
		public Bitmap image;
		public int color;
		public int valign;
		public int align;
		/**
		 * -1 here, but parse stores 0 when the attribute is missing.
		 */
		public int width;
		public int height;
		public String label;
		public int offsetX;
		public int offsetY;
		public int textColor;
		/**
		 * Bit 0x1 is set by option="overlap"; parse sets no other bit.
		 */
		public int flags;
		public FrameEntry() {
			this.url = null;
			this.bytes = null;
			this.image = null;
			this.color = 16777215;
			this.valign = 0;
			this.align = 0;
			this.width = -1;
			this.height = -1;
			this.label = null;
			this.offsetX = 0;
			this.offsetY = 0;
			this.textColor = 0;
			this.flags = 0;
		}
	}

	/**
	 * One tab tag: names, dataArrays and images are parallel arrays of equal length built by
	 * parse, with dataArrays and images filled by loadResources and emptied by release.
	 */
	public class SequenceEntry {
		public String name;
		public String[] names;
		public byte[][] dataArrays;
		public Bitmap[] images;
		public int width;
		public int height;
		public int interval;
		public SequenceEntry() {
			this.name = null;
			this.names = null;
			this.dataArrays = null;
			this.images = null;
			this.width = -1;
			this.height = -1;
			this.interval = -1;
		}
	}

	/**
	 * One topics tag, stored either in a menu block's topics or in the page-level texts list; the
	 * colours keep these defaults when the attribute is missing or not valid hex.
	 */
	public class TextEntry {
		public String action;
		public String accessKey;
		public String text;
		public int backgroundColor;
		public int textColor;
		public TextEntry() {
			this.action = null;
			this.accessKey = null;
			this.text = null;
			this.backgroundColor = 16777215;
			this.textColor = 0;
		}
	}

	/**
	 * One menu block between a menu tag and its closing tag. Each of its three images keeps a url,
	 * raw bytes and a decoded Bitmap, managed together by loadResources and release.
	 */
	public class SpriteEntry {
		public String name;
		public String guide;
		public int left;
		public int top;
		public String url;
		public byte[] imageData;
		public Bitmap image;
		public int downX;
		public int downY;
		public String downUrl;
		public byte[] downData;
		public Bitmap downImage;
		public int down2X;
		public int down2Y;
		public String down2Url;
		public byte[] down2Data;
		public Bitmap down2Image;
		public int animX;
		public int animY;
		public int alignH;
		public int alignV;
		public String animName;
		public int frameNumber;
		/**
		 * Also serves as the fallback guideColor for items in this block whose value is not valid
		 * hex.
		 */
		public int guideColor;
		public int guideX;
		public int guideY;
		public int guideWidth;
		public int guideHeight;
		public String action;
		public int textColor;
		public int backgroundColor;
		public int selectedTextColor;
		public int selectedBackgroundColor;
		public int itemColor;
		public String accessKey;
		public int selected;
		/**
		 * The constructor's 0, 1 and 10 hold only for entries not built by parse, which stores -1
		 * for these when the attribute is missing.
		 */
		public int moveMode;
		public int moveResolution;
		public int moveSpeed;
		/**
		 * Created whenever a menu tag is parsed. topics stays null unless a topics tag appears
		 * inside the block.
		 */
		public Vector items;
		public Vector topics;
		public SpriteEntry() {
			this.name = null;
			this.guide = null;
			this.left = -1;
			this.top = -1;
			this.url = null;
			this.imageData = null;
			this.image = null;
			this.downX = -1;
			this.downY = -1;
			this.downUrl = null;
			this.downData = null;
			this.downImage = null;
			this.down2X = -1;
			this.down2Y = -1;
			this.down2Url = null;
			this.down2Data = null;
			this.down2Image = null;
			this.animX = -1;
			this.animY = -1;
			this.alignH = 0;
			this.alignV = 0;
			this.animName = null;
			this.frameNumber = -1;
			this.guideColor = 16777215;
			this.guideX = -1;
			this.guideY = -1;
			this.guideWidth = -1;
			this.guideHeight = -1;
			this.action = null;
			this.textColor = 0;
			this.backgroundColor = 16777215;
			this.selectedTextColor = 16777215;
			this.selectedBackgroundColor = 16777215;
			this.itemColor = 16777215;
			this.accessKey = null;
			this.selected = -1;
			this.moveMode = 0;
			this.moveResolution = 1;
			this.moveSpeed = 10;
			this.items = null;
			this.topics = null;
		}
	}

	/**
	 * One item inside a menu block. align holds an alignment code from parseAlign.
	 */
	public class SpriteFrameEntry {
		public String name;
		public String guide;
		/**
		 * parse replaces this only when guidecolor is present, falling back to the enclosing
		 * menu's guideColor on bad hex.
		 */
		public int guideColor;
		public int guideX;
		public int guideY;
		public int guideWidth;
		public int guideHeight;
		public String action;
		public int align;
		public int gapX;
		public int gapY;
		/**
		 * parse stores 2 and 100 when these are missing, matching the constructor.
		 */
		public int moveResolution;
		public int moveSpeed;
		public String accessKey;
		public int selected;
		public SpriteFrameEntry() {
			this.name = null;
			this.guide = null;
			this.guideColor = 16777215;
			this.guideX = -1;
			this.guideY = -1;
			this.guideWidth = -1;
			this.guideHeight = -1;
			this.action = null;
			this.align = 0;
			this.gapX = 0;
			this.gapY = 0;
			this.moveResolution = 2;
			this.moveSpeed = 100;
			this.accessKey = null;
			this.selected = -1;
		}
	}
}

import java.util.Vector;

/**
 * Parses a markup skin description into frames, sprites, texts and sequences, then loads and
 * decodes their images. state is 0 before parsing, 1 once parsed or after release, and 2 once
 * resources are loaded.
 */
public class SkinLoader {
	private int state;
	private boolean cached;
	public int backgroundColor;
	public String resourceName;
	public byte[] data;
	public Bitmap image;
	public int cellWidth;
	public int cellHeight;
	public int spacing;
	public int marginLeft;
	public int marginTop;
	public int padding;
	public int frameRate;
	public int loopCount;
	public Vector sprites;
	public Vector texts;
	public Vector sequences;
	public Vector frames;

	public SkinLoader() {
		this.state = 0;
		this.cached = false;
		// White as 0xRRGGBB, the fallback when the launcher tag gives no usable bgcolor.
		this.backgroundColor = 16777215;
		this.resourceName = null;
		this.data = null;
		this.image = null;
		this.cellWidth = 0;
		this.cellHeight = 0;
		this.spacing = 0;
		this.marginLeft = 0;
		this.marginTop = 0;
		this.padding = 0;
		this.frameRate = 0;
		this.loopCount = 0;
		this.sprites = null;
		this.texts = null;
		this.sequences = null;
		this.frames = null;
	}

	/**
	 * Walks the bytes once, dispatching on each tag name. Only sprites and texts are reset here,
	 * so frames and sequences from an earlier call are kept and appended to. Any exception ends
	 * parsing silently without setting state or loading resources.
	 */
	public void parse(byte[] bytes) {
		this.sprites = null;
		this.texts = null;
		SpriteEntry sprite = null;
		String temp;
		String sources;
		try {
			int pos = 0;
			while (pos < bytes.length) {
				// After a tag is handled, pos already points at its end, so the loop continues
				// without the increment below.
				if (bytes[pos] == '<') {
					int i = pos + 1;
					// i stays at the first byte after '<'. Attribute lookups start at i - 1 so the
					// search includes the '<' itself.
					pos = HtmlTagUtil.findTagEnd(bytes, pos + 1, false);
					if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_IMG, true) == 0) {
						final FrameEntry frame = new FrameEntry();
						if (this.frames == null) {
							this.frames = new Vector<FrameEntry>();
						}
						// Attribute searches run to the end of the whole buffer, not to the end of
						// this tag, so an attribute missing here may be picked up from a later
						// tag.
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SRC)) != null) {
							frame.url = this.stripScheme(sources);
						}
						// The fallback color is parsed from this hex string, giving 0xFFFFFF, used
						// only when the given bgcolor fails to parse.
						temp = "ffffff";
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							frame.color = this.parseColor(sources, this.parseColor(temp, 16777215));
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_VALIGN)) != null) {
							frame.data = this.parseAlign(sources);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ALIGN)) != null) {
							frame.anchor = this.parseAlign(sources);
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
						// Here the fallback parses to 0, used if the textcolor value is not valid
						// hex.
						temp = "000000";
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLOR)) != null) {
							frame.overlapColor = this.parseColor(sources, this.parseColor(temp, 0));
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_OPTION)) != null && sources.compareTo("overlap") == 0) {
							frame.flags |= 0x1;
						}
						this.frames.addElement(frame);
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_LAUNCHER, true) == 0) {
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							this.backgroundColor = this.parseColor(sources, this.backgroundColor);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGIMAGE)) != null) {
							try {
								this.resourceName = this.stripScheme(sources);
							} catch (Exception ex) {
							}
						}
						this.cellWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENU_X, -1);
						this.cellHeight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENU_Y, -1);
						this.spacing = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUWIDTH, -1);
						this.marginLeft = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUHEIGHT, -1);
						this.spacing = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUWIDTH, -1);
						this.marginTop = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_STYLE, -1);
						this.padding = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MENUNUM, -1);
						this.frameRate = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_STOPFRAME, -1);
						this.loopCount = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_SAVEMODE, 0);
						// A launcher tag starts a new sprite list. A menu end tag seen before any
						// launcher would add to a null list and throw, which ends parsing.
						this.sprites = new Vector<SpriteEntry>();
						if (this.frames == null) {
							this.frames = new Vector<FrameEntry>();
						}
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_MENU, true) == 0) {
						// Opens a menu block. Item and topics tags that follow attach to this
						// sprite until the matching end tag stores it.
						sprite = new SpriteEntry();
						sprite.name = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_TITLE);
						sprite.title = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE);
						sprite.left = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_NORMALIMG_X, -1);
						sprite.top = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_NORMALIMG_Y, -1);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_NORMALIMAGE)) != null) {
							try {
								sprite.url = this.stripScheme(sources);
							} catch (Exception ex2) {
							}
						}
						sprite.width = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG_X, -1);
						sprite.height = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG_Y, -1);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_DOWNIMAGE)) != null) {
							try {
								sprite.altUrl = this.stripScheme(sources);
							} catch (Exception ex3) {
							}
						}
						sprite.tileWidth = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG2_X, -1);
						sprite.tileHeight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMG2_Y, -1);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_DOWNIMAGE2)) != null) {
							try {
								sprite.bgUrl = this.stripScheme(sources);
							} catch (Exception ex4) {
							}
						}
						sprite.frameCount = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIM_X, -1);
						sprite.frameDelay = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIM_Y, -1);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ANIM_VALIGN)) != null) {
							sprite.alignV = this.parseAlign(sources);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ANIM_ALIGN)) != null) {
							sprite.alignH = this.parseAlign(sources);
						}
						sprite.textKey = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ANIME);
						sprite.fontId = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_FRAME, -1);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_COLOR)) != null) {
							// The defaults passed to parseColor are the SpriteEntry constructor
							// values, so an unparsable color keeps that field unchanged.
							sprite.color = this.parseColor(sources, sprite.color);
						}
						sprite.padLeft = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_X, -1);
						sprite.padTop = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_Y, -1);
						sprite.padRight = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_W, -1);
						sprite.padBottom = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_GUIDE_H, -1);
						sprite.idKey = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACTION);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLOR)) != null) {
							sprite.color2 = this.parseColor(sources, sprite.color2);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							sprite.color3 = this.parseColor(sources, sprite.color3);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TEXTCOLORSEL)) != null) {
							sprite.color4 = this.parseColor(sources, sprite.color4);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLORSEL)) != null) {
							sprite.color5 = this.parseColor(sources, sprite.color5);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ITEMCOLOR)) != null) {
							sprite.color6 = this.parseColor(sources, sprite.color6);
						}
						sprite.label = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACCESSKEY);
						sprite.tag = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_SELECTED, -1);
						sprite.flagsA = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_MODE, -1);
						sprite.stepA = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_RESO, -1);
						sprite.stepB = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_MOVE_SPEED, -1);
						sprite.frames = new Vector<SpriteFrameEntry>();
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_ITEM, true) == 0) {
						// Item tags outside an open menu block are ignored.
						if (sprite != null) {
							final SpriteFrameEntry spriteFrame = new SpriteFrameEntry();
							spriteFrame.name = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_TITLE);
							spriteFrame.title = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE);
							if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
										HtmlTagUtil.ATTR_GUIDE_COLOR)) != null) {
								// An unparsable item color inherits the enclosing sprite's color,
								// not the item's own default.
								spriteFrame.color = this.parseColor(sources, sprite.color);
							}
							spriteFrame.left = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_X, -1);
							spriteFrame.top = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_Y, -1);
							spriteFrame.right = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_W, -1);
							spriteFrame.bottom = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GUIDE_H, -1);
							spriteFrame.key = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ACTION);
							// parseAlign accepts null, so a missing align attribute gives 0
							// without a null check.
							spriteFrame.text = this.parseAlign(HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ALIGN));
							spriteFrame.anchor = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GAP_X, 0);
							spriteFrame.anchorY = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_GAP_Y, 0);
							spriteFrame.zIndex = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_MOVE_RESO, 2);
							spriteFrame.opacity = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_MOVE_SPEED, 100);
							spriteFrame.label = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_ACCESSKEY);
							spriteFrame.order = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SELECTED, -1);
							sprite.frames.addElement(spriteFrame);
						}
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_TOPICS, true) == 0) {
						// Topics inside a menu block go to that sprite's children. Outside one
						// they go to the loader-wide texts list.
						if (sprite != null) {
							if (sprite.children == null) {
								sprite.children = new Vector<TextEntry>();
							}
						} else if (this.texts == null) {
							this.texts = new Vector<TextEntry>();
						}
						final TextEntry text = new TextEntry();
						text.key = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACTION);
						text.title = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_ACCESSKEY);
						text.text = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_LABEL);
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_BGCOLOR)) != null) {
							text.color = this.parseColor(sources, text.color);
						}
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_FGCOLOR)) != null) {
							text.color2 = this.parseColor(sources, text.color2);
						}
						if (sprite != null) {
							sprite.children.addElement(text);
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
						// The src value is a comma-separated list. Each name gets parallel slots
						// in names, images and dataArrays, all the same length.
						if ((sources = HtmlTagUtil.getAttributeString(bytes, i - 1, bytes.length - 1,
									HtmlTagUtil.ATTR_SRC)) != null) {
							try {
								final Vector<String> names = new Vector<String>();
								int j = 0;
								while (true) {
									// Fields are 1-based, and a null result ends the list. For
									// "a,b" this gives two names.
									temp = Utils.getField(sources, j + 1, ',', true);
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
						sequence.count = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_WIDTH, -1);
						sequence.delay = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_HEIGHT, -1);
						sequence.loops = HtmlTagUtil.getAttributeInt(bytes, i - 1, bytes.length - 1,
								HtmlTagUtil.ATTR_INTERVAL, -1);
						this.sequences.addElement(sequence);
					} else if (HtmlTagUtil.matchesAt(bytes, i, pos - 1,
							HtmlTagUtil.TAG_NT_LAUNCHER, false) != 0
							&& HtmlTagUtil.matchesAt(bytes, i, pos - 1,
									HtmlTagUtil.TAG_NT_MENU, false) == 0) {
						// end of a menu block: store the finished entry
						if (sprite == null) {
							// A stray end tag without an open block is skipped. pos is already
							// past the tag.
							continue;
						}
						this.sprites.addElement(sprite);
						sprite = null;
					}
					continue;
				}
				++pos;
			}
			// Set only after the whole buffer parses without an exception.
			this.state = 1;
			this.loadResources();
		} catch (Exception ex6) {
		}
	}

	/**
	 * A leading '#' becomes '0', so "#ff0000" parses as 0x0ff0000 = 0xFF0000. Null or non-hex
	 * input returns the default.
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
		// 47 is the '/' character.
		int j = url.indexOf(47, i + 3);
		if (j == -1) {
			return url.substring(i + 3);
		}
		return url.substring(j);
	}

	/**
	 * Maps alignment words, ignoring case: center and bottom give 1, right gives 2, and anything
	 * else, including null, gives 0.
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
	 * Does nothing once state is 2. Each image is taken first from the cached archive when caching
	 * is on, and otherwise from a class resource. Bytes already held are reused, so after
	 * release(false) only decoding is repeated.
	 */
	public void loadResources() {
		if (this.state == 2) {
			return;
		}
		byte[] cached = null;
		if (this.cached) {
			// Archive id 3 holds the cached bytes. A null result just sends every lookup to the
			// class resources.
			cached = RecordStoreUtil.readRecordBytes(3);
		}
		if (this.data == null) {
			if (this.cached) {
				this.data = this.loadBytes(cached, this.resourceName);
			}
			if (this.data == null) {
				this.data = HtmlTagUtil.loadResource(this.getClass(), this.resourceName);
			}
		}
		if (this.data != null) {
			this.image = Bitmap.decode(this.data);
		}
		// A failure in any sequence abandons the remaining sequences, but sprites and frames still
		// load.
		try {
			if (this.sequences != null) {
				for (int i = 0; i < this.sequences.size(); ++i) {
					final SequenceEntry sequence = (SequenceEntry) this.sequences.elementAt(i);
					if (sequence.images != null) {
						for (int j = 0; j < sequence.images.length; ++j) {
							if (sequence.dataArrays[j] == null) {
								if (this.cached) {
									sequence.dataArrays[j] = this.loadBytes(cached, sequence.names[j]);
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
					// Writing the same object back to the list is redundant, since the entry was
					// changed in place.
					this.sequences.setElementAt(sequence, i);
				}
			}
		} catch (Exception ex2) {
		}
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.size(); ++i) {
				final SpriteEntry sprite = (SpriteEntry) this.sprites.elementAt(i);
				if (sprite.imageData == null) {
					if (this.cached) {
						sprite.imageData = this.loadBytes(cached, sprite.url);
					}
					if (sprite.imageData == null) {
						sprite.imageData = HtmlTagUtil.loadResource(this.getClass(), sprite.url);
					}
				}
				if (sprite.imageData != null) {
					sprite.image = Bitmap.decode(sprite.imageData);
				}
				if (sprite.altData == null) {
					if (this.cached) {
						sprite.altData = this.loadBytes(cached, sprite.altUrl);
					}
					if (sprite.altData == null) {
						sprite.altData = HtmlTagUtil.loadResource(this.getClass(), sprite.altUrl);
					}
				}
				if (sprite.altData != null) {
					sprite.altImage = Bitmap.decode(sprite.altData);
				}
				if (sprite.bgData == null) {
					if (this.cached) {
						sprite.bgData = this.loadBytes(cached, sprite.bgUrl);
					}
					if (sprite.bgData == null) {
						sprite.bgData = HtmlTagUtil.loadResource(this.getClass(), sprite.bgUrl);
					}
				}
				if (sprite.bgData != null) {
					sprite.bgImage = Bitmap.decode(sprite.bgData);
				}
				this.sprites.setElementAt(sprite, i);
			}
		}
		if (this.frames != null) {
			for (int i = 0; i < this.frames.size(); ++i) {
				final FrameEntry frame = (FrameEntry) this.frames.elementAt(i);
				if (frame.bytes == null) {
					if (this.cached) {
						frame.bytes = this.loadBytes(cached, frame.url);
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
		// Reached even if some images failed to load or decode.
		this.state = 2;
	}

	/**
	 * Disposes all decoded images and returns state to 1 so loadResources will run again. With
	 * deleteMode the raw bytes are dropped too, forcing a reload from the source.
	 */
	public void release(boolean deleteMode) {
		this.state = 1;
		if (this.image != null) {
			this.image.dispose();
			this.image = null;
			if (deleteMode) {
				// The main data is dropped only when an image had been decoded.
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
				if (sprite.altImage != null) {
					sprite.altImage.dispose();
					sprite.altImage = null;
				}
				if (deleteMode) {
					sprite.altData = null;
				}
				if (sprite.bgImage != null) {
					sprite.bgImage.dispose();
					sprite.bgImage = null;
				}
				if (deleteMode) {
					sprite.bgData = null;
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
		// Asks the VM to reclaim the disposed bitmaps right away.
		System.gc();
	}

	/**
	 * Returns null for an empty archive or name, or on any extraction error, so the caller falls
	 * back to class resources.
	 */
	private byte[] loadBytes(byte[] srcBytes, String name) {
		try {
			if (srcBytes == null || srcBytes.length <= 0 || name == null
					|| name.length() <= 0) {
				return null;
			}
			return ArchiveChecker.extractEntry(srcBytes, name);
		} catch (Exception ex) {
			return null;
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Takes effect on the next loadResources call.
	 */
	public void setCached(boolean flag) {
		this.cached = flag;
	}

	/**
	 * One image tag. data holds the valign code and anchor the align code, both as returned by
	 * parseAlign.
	 */
	public class FrameEntry {
		public String url;
		public byte[] bytes;
		public Bitmap image;
		public int color;
		public int data;
		public int anchor;
		public int width;
		public int height;
		public String label;
		public int offsetX;
		public int offsetY;
		public int overlapColor;
		/**
		 * Bit 0 is set by the option "overlap".
		 */
		public int flags;
		public FrameEntry() {
			this.url = null;
			this.bytes = null;
			this.image = null;
			this.color = 16777215;
			this.data = 0;
			this.anchor = 0;
			this.width = -1;
			this.height = -1;
			this.label = null;
			this.offsetX = 0;
			this.offsetY = 0;
			this.overlapColor = 0;
			this.flags = 0;
		}
	}

	public class SequenceEntry {
		public String name;
		public String[] names;
		public byte[][] dataArrays;
		public Bitmap[] images;
		public int count;
		public int delay;
		public int loops;
		public SequenceEntry() {
			this.name = null;
			this.names = null;
			this.dataArrays = null;
			this.images = null;
			this.count = -1;
			this.delay = -1;
			this.loops = -1;
		}
	}

	public class TextEntry {
		public String key;
		public String title;
		public String text;
		public int color;
		public int color2;
		public TextEntry() {
			this.key = null;
			this.title = null;
			this.text = null;
			this.color = 16777215;
			this.color2 = 0;
		}
	}

	/**
	 * One menu block: normal, down and second down images, layout and colors, plus its item frames
	 * and topic children.
	 */
	public class SpriteEntry {
		public String name;
		public String title;
		public int left;
		public int top;
		public String url;
		public byte[] imageData;
		public Bitmap image;
		public int width;
		public int height;
		public String altUrl;
		public byte[] altData;
		public Bitmap altImage;
		public int tileWidth;
		public int tileHeight;
		public String bgUrl;
		public byte[] bgData;
		public Bitmap bgImage;
		public int frameCount;
		public int frameDelay;
		public int alignH;
		public int alignV;
		public String textKey;
		public int fontId;
		public int color;
		public int padLeft;
		public int padTop;
		public int padRight;
		public int padBottom;
		public String idKey;
		public int color2;
		public int color3;
		public int color4;
		public int color5;
		public int color6;
		public String label;
		public int tag;
		public int flagsA;
		public int stepA;
		public int stepB;
		/**
		 * Created whenever a menu tag is parsed. children stays null unless a topics tag appears
		 * inside the block.
		 */
		public Vector frames;
		public Vector children;
		public SpriteEntry() {
			this.name = null;
			this.title = null;
			this.left = -1;
			this.top = -1;
			this.url = null;
			this.imageData = null;
			this.image = null;
			this.width = -1;
			this.height = -1;
			this.altUrl = null;
			this.altData = null;
			this.altImage = null;
			this.tileWidth = -1;
			this.tileHeight = -1;
			this.bgUrl = null;
			this.bgData = null;
			this.bgImage = null;
			this.frameCount = -1;
			this.frameDelay = -1;
			this.alignH = 0;
			this.alignV = 0;
			this.textKey = null;
			this.fontId = -1;
			this.color = 16777215;
			this.padLeft = -1;
			this.padTop = -1;
			this.padRight = -1;
			this.padBottom = -1;
			this.idKey = null;
			this.color2 = 0;
			this.color3 = 16777215;
			this.color4 = 16777215;
			this.color5 = 16777215;
			this.color6 = 16777215;
			this.label = null;
			this.tag = -1;
			this.flagsA = 0;
			this.stepA = 1;
			this.stepB = 10;
			this.frames = null;
			this.children = null;
		}
	}

	/**
	 * One item inside a menu block. text holds an alignment code from parseAlign, not a string.
	 */
	public class SpriteFrameEntry {
		public String name;
		public String title;
		public int color;
		public int left;
		public int top;
		public int right;
		public int bottom;
		public String key;
		public int text;
		public int anchor;
		public int anchorY;
		public int zIndex;
		public int opacity;
		public String label;
		public int order;
		public SpriteFrameEntry() {
			this.name = null;
			this.title = null;
			this.color = 16777215;
			this.left = -1;
			this.top = -1;
			this.right = -1;
			this.bottom = -1;
			this.key = null;
			this.text = 0;
			this.anchor = 0;
			this.anchorY = 0;
			this.zIndex = 2;
			this.opacity = 100;
			this.label = null;
			this.order = -1;
		}
	}
}

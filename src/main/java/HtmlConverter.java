import javax.microedition.lcdui.Font;

public class HtmlConverter
{
	private byte[] source = null;
	private byte[] output = null;
	private int pendingMark = -1;
	private int outLength = 0;
	private int[] pageOffsets = null;
	private int pageCount = 0;
	private int[] labelOffsets = null;
	private int yOffset = 0;
	private int prevYOffset = 0;
	private int resourceCount = 0;
	private int radioCount = 0;
	private int textCount = 0;
	private int maxWidth = 0;
	private int usedWidth = 0;
	private int lineUsage = 0;
	private int pageWidth = 0;
	private int pageHeight = 0;
	private AppFont rootSettings = null;
	private int lineHeight = 0;
	private int charWidth = 0;
	private int deviceType = 2;
	private AppFont currentSettings = null;
	private int colorChanged = 0;
	private int sizeChanged = 0;
	private AppFont[] settingsStack = new AppFont[4];
	private byte[] tagBuffer = new byte[1024];
	private int tagBufferLength = 0;
	private int[] tagOffsets = new int[4];
	public int fillColor = 0xFFFFFF;
	public int strokeColor = 0xFFFFFF;
	public int strokeWidth = 2;
	public int inkColor = 0xFFFFFF;
	public int fontColor = 0x000000;
	public int borderColor = 0xFF;
	public int defaultBackground = 0xC0C0C0;	
	public String fontFace = null;
	public int fixedWidthFlag = 0;
	private int pendingSelectOffset = -1;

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
	private boolean[] tagEnabled =
	{
		true, true, true, true, true, true, true,      
		true, true, true, true, true, true, true,      
		true, true, true, true, true, true, true,      
		true, true, true
	};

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
	private int frameSerial = 0;
	private boolean lineBreakPending = false;
	private String baseUrl = null;
	private int pageNumber = -1;

	//=====================================================================
	// public functions
	//=====================================================================

	//--------------------------------------------------------------------------------------
	public HtmlConverter(int wdt, int hgt, AppFont set)
	//--------------------------------------------------------------------------------------
	{
		this.settingsStack[0] = AppFont.forSize(Font.SIZE_SMALL);
		this.settingsStack[1] = AppFont.forSize(Font.SIZE_SMALL);
		this.settingsStack[2] = AppFont.forSize(Font.SIZE_MEDIUM);
		this.settingsStack[3] = AppFont.forSize(Font.SIZE_LARGE);
		this.setSize(wdt, hgt, set);
	}

	//--------------------------------------------------------------------------------------
	public void setSize(int wdt, int hgt, AppFont set)
	//--------------------------------------------------------------------------------------
	{
		this.pageWidth = wdt;
		this.pageHeight = hgt;
		this.setSettings(set);
	}

	//--------------------------------------------------------------------------------------
	public void setSettings(AppFont set)
	//--------------------------------------------------------------------------------------
	{
		this.rootSettings = set;
		this.currentSettings = set;
		this.charWidth = this.currentSettings.getStringWidth("**");
		this.lineHeight = this.currentSettings.getHeight();
		this.maxWidth = 2 * pageWidth / charWidth;
		if(this.maxWidth % 2 != 0) this.maxWidth--;
		if(this.currentSettings.getFontSize() == Font.SIZE_LARGE)
		{
			this.deviceType = 3;
		}
		else if(this.currentSettings.getFontSize() == Font.SIZE_SMALL)
		{
			this.deviceType = 1;
		}
		else if(this.currentSettings.getFontSize() == Font.SIZE_SMALL)
		{
			this.deviceType = 0;
		}
		else
		{
			this.deviceType = 2;
		}
	}

	//=====================================================================
	// private functions
	//=====================================================================

	//--------------------------------------------------------------------------------------
	private void selectSettings(int dev)
	//--------------------------------------------------------------------------------------
	{
		this.currentSettings = this.settingsStack[dev];
		this.charWidth = this.currentSettings.getStringWidth("**");
		this.lineHeight = this.currentSettings.getHeight();
	}

	//--------------------------------------------------------------------------------------
	private void removeTag(byte name)
	//--------------------------------------------------------------------------------------
	{
		int pos = this.tagOffsets[name];
		if(pos == -1) return;
		byte len = this.tagBuffer[pos - 1];
		this.tagBuffer[pos] = (byte)0xFF;
		if(pos == this.tagBufferLength - 1)
			this.tagBufferLength = pos - len + 1;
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
		return HtmlTagUtil.findTagEnd(this.source, start, true);
	}

	//--------------------------------------------------------------------------------------
	private int indexOf(int start, int limit, byte []pattern, boolean continueMode)
	//--------------------------------------------------------------------------------------
	{
		return searchFrom(this.source, start, limit, pattern, continueMode);
	}

	//--------------------------------------------------------------------------------------
	private int matchAt(int src, int len, byte []pattern, boolean ignoreCase, boolean alphabetStop)
	//--------------------------------------------------------------------------------------
	{
		return searchFromStrict(this.source, src, len, pattern, ignoreCase, alphabetStop);
	}

	//--------------------------------------------------------------------------------------
	private int searchFrom(byte[] buffer, int index, int maxLength, byte []pattern, boolean ignoreCase)
	//--------------------------------------------------------------------------------------
	{
		return searchFromStrict(buffer, index, maxLength, pattern, ignoreCase, true);
	}

	//--------------------------------------------------------------------------------------
	private int searchFromStrict(byte[] buffer, int index, int maxLength, byte []pattern, boolean ignoreCase, boolean alphabetStop)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.matchesAtCase(buffer, index, maxLength, pattern, ignoreCase, alphabetStop);
	}

	//--------------------------------------------------------------------------------------
	private int handleText(int src, int charLen, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		byte first = -1;
		byte second = -1;
		byte third = -1;
		if(charLen == 1)
		{
			if(source[src] == '&')
			{
				int st = HtmlTagUtil.indexOfCharSkipping(this.source, src, this.source.length, ';', src, true);
				if(st != -1)
				{
					if(source[src + 1] == '#')
					{
						if(st - src < 6)
						{
							int charCode  = parseInt(this.sourceString(src + 2, st - src - 2), 10, -1);
							if(charCode != -1)
							{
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
									byte[] bbuf = new byte[2];
									bbuf[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
									bbuf[1] = (byte)(charCode & 0x3F | 0x80);
									emitChars(bbuf[0], bbuf[1], -1, devWidth);
								}
								else
								{
									emitChars(' ', -1, -1, devWidth);
								}
								return st + 1;
							}
						}
					}
					else
					{
						for(int i = 0; i < entityNames.length; i++)
						{
							if(matchAt(src+1, this.source.length, entityNames[i], true, false)
							   == 0 && entityNames[i].length == st - src - 1)
							{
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
									byte[] bbuf = new byte[2];
									bbuf[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
									bbuf[1] = (byte)(charCode & 0x3F | 0x80);
									emitChars(bbuf[0], bbuf[1], -1, devWidth);
								}
								else
								{
									emitChars(' ', -1, -1, devWidth);
								}
								return st + 1;
							}
						}
					}
				}
			}
			int []result = new int[3];
			int len = AppCommon.decodeEmojiSequence(this.source, src, result);
			if(len != -1)
			{
				if(AppCommon.getEncodingType() == 1)
					emitChars(result[0], result[1], result[2], devWidth);
				else
					emitChars(result[0], result[1], -1, devWidth);
				return src + len;
			}
		}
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
	private int indexOfChar(int start, int maxLength, char ch, int offset)
	//--------------------------------------------------------------------------------------
	{
		return indexOfCharIn(this.source, start, maxLength, ch, offset);
	}

	//--------------------------------------------------------------------------------------
	private int indexOfCharIn(byte[] buffer, int index, int maxLength, char ch, int offset)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.indexOfChar(buffer, index, maxLength, ch, offset);
	}

	//--------------------------------------------------------------------------------------
	private int indexOfTag(int startIndex, int maxLength, byte []pattern)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.findAttribute(this.source, startIndex, maxLength, pattern);
	}

	//--------------------------------------------------------------------------------------
	private int skipTag(int s)
	//--------------------------------------------------------------------------------------
	{
		return HtmlTagUtil.findValueEnd(this.source, s);
	}

	//--------------------------------------------------------------------------------------
	private String getAttrValue(int start, int tagEnd, byte []attrName)
	//--------------------------------------------------------------------------------------
	{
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
		return HtmlTagUtil.parseIntOr
			(
			 this.getAttrValue(start, tagEnd, attrName),
			 10,
			 defaultValue
			);
	}
	
	//--------------------------------------------------------------------------------------
	private void flushFormEnd()
	//--------------------------------------------------------------------------------------
	{
		this.output[this.outLength++] = 12;
		this.output[this.outLength++] = 2;
		this.output[this.outLength++] = 15;
		this.output[this.outLength++] = 3;
		this.output[this.outLength++] = (byte)this.readTagValue(3, this.deviceType);
		if(this.pendingMark != -1 && this.output[this.pendingMark] != 2)
			this.pendingMark = -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitChars(int _byte1, int _byte2, int _byte3, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		int len = 0;
		if(_byte1 != -1) len++;
		if(_byte2 != -1) len++;
		int byteLen = len;
		if(_byte3 != -1) byteLen++;

		byte []tmp = new byte[3];
		tmp[0] = (byte)_byte1;
		tmp[1] = (byte)_byte2;
		tmp[2] = (byte)_byte3;
		String utf8 = Utils.fromBytes(tmp, 0, byteLen);

		int w = 0;
		if(utf8 != null)
		{
				w = this.currentSettings.getStringWidth(utf8);
		}
		int fntClr = this.readTagValue(1, this.fontColor);

		if(this.pendingMark != -1 && this.output[this.pendingMark] != 2)
		{
			int clr = ((this.output[this.pendingMark + 4] & 0xFF) << 16) |
			          ((this.output[this.pendingMark + 5] & 0xFF) << 8) |
				  (this.output[this.pendingMark + 6] & 0xFF);
			if(clr != fntClr) this.pendingMark = -1;
		}
		if(this.lineUsage + w > devWidth || this.pendingMark == -1)
		{
			int y = this.yOffset;
			if(this.lineUsage + w > devWidth)
			{
				y += this.lineHeight + 2;
				this.prevYOffset = this.yOffset;
				this.yOffset = y;
				this.flushFormEnd();
				this.lineUsage = 0;
				this.usedWidth = 0;
				this.lineBreakPending = true;
			}
			else
			{
				int y2 = this.prevYOffset + this.lineHeight + 2;
				if(y2 > this.yOffset)
				{
					y = y2;
					this.yOffset = y2;
				}
			}
			int pendingMark_ = this.outLength;
			if(this.pendingMark != -1 && this.output[this.pendingMark] == 2)
			{
				this.output[this.outLength++] = 2;
				this.output[this.outLength++] = 13;
				this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(y & 0xFF);
				this.output[this.outLength++] = this.output[this.pendingMark + 4];
				this.output[this.outLength++] = this.output[this.pendingMark + 5];
				this.output[this.outLength++] = this.output[this.pendingMark + 6];
				this.output[this.outLength++] = this.output[this.pendingMark + 7];
				this.output[this.outLength++] = this.output[this.pendingMark + 8];
				this.output[this.outLength++] = this.output[this.pendingMark + 9];
				this.output[this.outLength++] = this.output[this.pendingMark + 10];
				this.output[this.outLength++] = this.output[this.pendingMark + 11];
				this.output[this.outLength++] = 0;
			}
			else
			{
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = 9;
				this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(y & 0xFF);
				this.output[this.outLength++] = (byte)((fntClr >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((fntClr >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(fntClr & 0xFF);
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
			}
			this.pendingMark = pendingMark_;
		}
		if(_byte1 != -1)
			this.output[this.outLength++] = (byte)_byte1;
		if(_byte2 != -1)
			this.output[this.outLength++] = (byte)_byte2;
		if(_byte3 != -1)
			this.output[this.outLength++] = (byte)_byte3;
		this.output[this.pendingMark + 1] += byteLen;

		this.usedWidth += len;
		this.lineUsage += w;
	}

	//--------------------------------------------------------------------------------------
	private void emitBreak(int color)
	//--------------------------------------------------------------------------------------
	{
		int y = this.yOffset + this.lineHeight + 2;
		this.prevYOffset = this.yOffset;
		this.yOffset = y;

		this.flushFormEnd();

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
		this.emitBytesChunked(buffer, start, end, cmd, false);
	}

	//--------------------------------------------------------------------------------------
	private void emitBytesChunked(byte []buffer, int start, int end, byte cmd, boolean table)
	//--------------------------------------------------------------------------------------
	{
		int pos = start;
		while(pos < end)
		{
			this.output[this.outLength++] = cmd;
			int readLen = 252;
			int isLast = 0;
			if(end - pos <= 252)
			{
				isLast = 1;
				readLen = end - pos;
			}
			if(table)
			{
				int lenIndex = this.outLength++;
				this.output[lenIndex] = 3;
				this.output[this.outLength++] = (byte)isLast;
				int j = pos;
				while(j < pos + readLen)
				{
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
						if(j + 2 <= pos + readLen)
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
						if(j + 2 <= pos + readLen)
						{
							this.output[this.outLength++] = buffer[j];
							this.output[this.outLength++] = buffer[j + 1];
							j += 2;
							this.output[lenIndex] += 2;
							continue;
						}
					}
					else if(j + 3 <= pos + readLen)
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
				pos = j;
			}
			else
			{
				this.output[this.outLength++] = (byte)(readLen + 3);
				this.output[this.outLength++] = (byte)isLast;
				for(int i = pos; i < pos + readLen; i++)
				{
					this.output[this.outLength++] = buffer[i];
				}
				pos += readLen;
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void emitAttrBytes(int start, int tagEnd, byte[]attrName, byte cmd)
	//--------------------------------------------------------------------------------------
	{
		int value = -1;
		int value_end = -1;
		value = this.indexOfTag(start, tagEnd, attrName);
		if(value != -1)
		{
			value_end = this.skipTag(value);

			if(this.source[value] == '\"') value++;
			if(this.source[value_end] == '\"') value_end--;

			this.emitBytesChunked(this.source, value, value_end + 1, cmd, true);
		}
	}

	//--------------------------------------------------------------------------------------
	private void emitAnchorName(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		String nm = null;
		int name = -1;
		name = this.indexOfTag(start, tagEnd, attributeNames[1]);
		nm = this.getAttrValue(start, tagEnd, attributeNames[1]);
		if(name != -1)
		{
			if(this.source[name] == '\"') name++;
			for(int i = 0; i < ItemList.keyCodes.length; i++)
			{
				if(ItemList.keyNames[i].compareTo(nm.toLowerCase()) == 0)
				{
					this.labelOffsets[i] = this.outLength;
					return;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void emitFrameTag(int style, int target, int extraStyle, int id, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		int y = this.yOffset;
		if(this.lineUsage >= devWidth)
		{
			y += this.lineHeight + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.lineUsage = 0;
			this.usedWidth = 0;
		}
		this.pendingMark = this.outLength;

		this.output[this.outLength++] = 2;
		this.output[this.outLength++] = 13;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)((style >> 16) & 0xFF);
		this.output[this.outLength++] = (byte)((style >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(style & 0xFF);
		this.output[this.outLength++] = (byte)this.frameSerial++;
		this.output[this.outLength++] = (byte)(this.readTagValue(0, 0) | id);
		this.output[this.outLength++] = (byte)((target >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(target & 0xFF);
		this.output[this.outLength++] = (byte)extraStyle;
		this.output[this.outLength++] = 0;
	}

	//--------------------------------------------------------------------------------------
	private void emitAnchor(int start, int tagEnd, int color, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		String subject = this.getAttrValue(start, tagEnd, attributeNames[21]);
		String body = this.getAttrValue(start, tagEnd, attributeNames[22]);
		if(body == null)
			body = this.getAttrValue(start, tagEnd, attributeNames[23]);

		int targetOffset = -1;
		String target = this.getAttrValue(start, tagEnd, attributeNames[0]);
		if(target != null)
		{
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

			targetOffset = this.outLength;
			byte[] bbuf = target.getBytes();
			this.emitBytes(bbuf, 0, bbuf.length, (byte)5);
		}
		int flag = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[26]) != null)
		{
			flag = 4;
		}
		int fr = parseTextDecoration(this.getAttrValue(start, tagEnd, attributeNames[45]), 1);

		if(this.lineUsage >= devWidth)
			this.flushFormEnd();

		this.emitAnchorName(start, tagEnd);
		
		if(this.pendingSelectOffset == -1 && this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.pendingSelectOffset = this.outLength;
		
		this.emitFrameTag(color, targetOffset, fr, flag, devWidth);
	}

	//--------------------------------------------------------------------------------------
	private void emitImage(int start, int linkMark, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		int altTextOffset = this.outLength;
		int charLen = 2;
		this.emitAttrBytes(start, this.source.length, attributeNames[6], (byte)5);
		if(altTextOffset == this.outLength)
			altTextOffset = -1;
		else
			charLen = this.computeRunLength(altTextOffset);

		int urlOffset = this.outLength;
		this.emitAttrBytes(start, this.source.length, attributeNames[5], (byte)5);
		int target = -1;
		if(urlOffset != this.outLength)
		{
			target = this.findLinkTarget(urlOffset);
			if(target == -1)
				target = this.resourceCount++;
			else
				this.outLength = urlOffset;
		}
		if(urlOffset == this.outLength)
			urlOffset = -1;

		int w = this.findNumber(start, this.source.length, attributeNames[24], -1);
		if(w != -1)
		{
			int w2 = this.charWidth / 2;
			int cl = w / w2;
			if(w % w2 != 0) cl++;
			charLen = cl;
		}
		
		int pixelWidth;
		if(w != -1)
			pixelWidth = w;
		else
			pixelWidth = charLen * this.charWidth / 2;
		
		int h = this.findNumber(start, this.source.length, 
					 attributeNames[25], -1);
		int y = this.yOffset;
		
		if(this.lineUsage != 0 && this.lineUsage + pixelWidth >= devWidth)
		{
			y += this.lineHeight + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.flushFormEnd();
			this.lineUsage = 0;
			this.usedWidth = 0;
		}
		if(h != -1)
		{
			int h2 = h - (y - this.prevYOffset);
			if(h2 > 0)
			{
				y += h2;
				this.yOffset = y;
			}
		}

		this.usedWidth += charLen;
		this.lineUsage += pixelWidth;
		
		this.output[this.outLength++] = 3;
		int outputIndex = this.outLength;
		this.output[this.outLength++] = 14;
		this.output[this.outLength++] = (byte)((y >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(y & 0xFF);
		this.output[this.outLength++] = (byte)target;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)((altTextOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(altTextOffset & 0xFF);
		this.output[this.outLength++] = (byte)((urlOffset >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(urlOffset & 0xFF);
		this.output[this.outLength++] = (byte)((w >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(w & 0xFF);
		this.output[this.outLength++] = (byte)((h >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(h & 0xFF);
		if(linkMark != -1)
		{
			this.output[outputIndex] += 2;
			this.output[this.outLength++] = (byte)((linkMark >> 8) & 0xFF);
			this.output[this.outLength++] = (byte)(linkMark & 0xFF);
		}
		if(linkMark != -1 && this.output[linkMark] == 2 && this.output[linkMark + 1] == 13)
			this.output[linkMark + 13 - 1] = 1;
	}

	//--------------------------------------------------------------------------------------
	private void readBodyAttrs(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		String bgprop = this.getAttrValue(start, tagEnd, attributeNames[27]);
		this.fillColor = parseColor(Utils.getField(bgprop, 1, ',', true), 0xFFFFFF);
		this.strokeColor = parseColor(Utils.getField(bgprop, 2, ',', true), 0xFFFFFF);
		this.strokeWidth = Utils.getFieldInt(bgprop, 3, ',', 2);

		this.fontColor = parseColor(this.getAttrValue
						    (start, tagEnd, 
						     attributeNames[28]), 
						    0x000000);
		this.inkColor = parseColor(this.getAttrValue(start, tagEnd, attributeNames[30]),
					   0xFFFFFF);
		this.borderColor = parseColor(this
					      .getAttrValue(start, tagEnd, 
							    attributeNames[29]), 
					      0xFF);

		String fs = this.getAttrValue(start, tagEnd, attributeNames[42]);
		if(fs != null && fs.toLowerCase().compareTo("fixed") == 0)
		{
			this.fixedWidthFlag = 1;
		}

		String ff = this.getAttrValue(start, tagEnd, attributeNames[41]);
		if(ff != null) this.fontFace = ff;
	}

	//--------------------------------------------------------------------------------------
	private void emitForm(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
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

		this.writeTag(2, this.outLength);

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
		int size = this.maxWidth;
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

		int maxlength = 0xFF;
		if(type == 0 || type == 1)
		{
			size = this.findNumber(start, tagEnd, attributeNames[11], 0xFF);
			if(size > 0xFF) size = 0xFF;
			
			maxlength = this.findNumber(start, tagEnd, attributeNames[12], 0xFF);
			if(maxlength > 0xFF) maxlength = 0xFF;
		}
		int option = this.findNumber(start, tagEnd, attributeNames[15], 1);

		typeStr = this.getAttrValue(start, tagEnd, attributeNames[14]);
		if(typeStr != null)
		{
			typeStr = typeStr.toLowerCase();
			if(typeStr.compareTo("hiragana") == 0)
				option = 1;
			else if(typeStr.compareTo("hankakukana") == 0)
				option = 2;
			else if(typeStr.compareTo("alphabet") == 0)
				option = 3;
			else if(typeStr.compareTo("numeric") == 0)
				option = 4;
		}
		int checked = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[13]) != null)
		{
			checked = 1;
		}

		int y = -1;
		if(type != 4)
		{
			if(type == 2 || type == 3)
				size = 0;
			else if(size > this.maxWidth - 2)
				size = this.maxWidth - 2;
			int w = size + 2;
			if(w > this.maxWidth) w = this.maxWidth;
			int pad = ItemList.getItemHeight(7, type, this.lineHeight, true);
			if(w > 0 && this.usedWidth + w > this.maxWidth)
			{
				if(type == 5)
					this.yOffset += (int)(this.lineHeight * 0.2f);
				y = this.yOffset + pad + 2;
				this.prevYOffset = this.yOffset;
				this.yOffset = y;
				this.flushFormEnd();
				this.lineUsage = 0;
				this.usedWidth = 0;
			}
			else
			{
				y = this.prevYOffset + pad + 2;
				if(y > this.yOffset) this.yOffset = y;
			}

			this.usedWidth += w;
			this.lineUsage += w * this.charWidth / 2;
		}

		int flag = 0;
		if(this.getAttrValue(start, tagEnd, attributeNames[26]) != null)
		{
			flag = 4;
		}

		this.emitAnchorName(start, tagEnd);

		if(type == 2 || type == 3)
			this.radioCount++;
		if(type == 0 || type == 1)
			this.textCount++;
		
		int keyId = this.readTagValue(2, -1);

		if(this.pendingSelectOffset == -1 && 
		   this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.pendingSelectOffset = this.outLength;
		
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
		this.output[this.outLength++] = (byte)option;
		this.output[this.outLength++] = (byte)checked;
		this.output[this.outLength++] = (byte)(this.readTagValue(0, 0) | flag);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((keyId >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(keyId & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private int decodeEntityAt(int src)
	//--------------------------------------------------------------------------------------
	{
		return this.emitEntity(this.source, src);
	}

	//--------------------------------------------------------------------------------------
	private void emitOption(int start, int limit, int type)
	//--------------------------------------------------------------------------------------
	{
		int dst = -1;
		int vlen = 0;
		for(int src = start; src < limit; )
		{
			if(source[src] == '<')
			{
				int tag = src + 1;
				src = findTagEnd(src + 1);
				if(this.indexOf(tag, src - 1, tagNames[12], true) == 0)
				{
					int value = this.outLength;
					this.emitAttrBytes(tag - 1, src, attributeNames[4], (byte)5);
					if(value == this.outLength) value = -1;

					int dflt = 0;
					if(this.getAttrValue(tag - 1, src, attributeNames[16]) != null)
					{
						dflt = 1;
					}

					dst = this.outLength;
					vlen = 7;
					if(type == 1) this.radioCount++;

					int width = this.findNumber(tag - 1, src, attributeNames[18], 0);

					this.output[this.outLength++] = 9;
					this.output[this.outLength++] = 7;
					this.output[this.outLength++] = (byte)((value >> 8) & 0xFF);
					this.output[this.outLength++] = (byte)(value & 0xFF);
					this.output[this.outLength++] = (byte)dflt;
					this.output[this.outLength++] = (byte)width;
					this.output[this.outLength++] = (byte)0xFF;
				}
			}
			else if(AppCommon.getEncodingType() == 0 &&
				    ((this.source[src] >= (byte)0x81 && this.source[src] <= (byte)0x9F) ||
				      (this.source[src] >= (byte)0xE0 && this.source[src] <= (byte)0xFC)))
			{
				if((this.source[src + 1] >= (byte)0x40 && this.source[src + 1] <= (byte)0x7E)
				   || (this.source[src + 1] >= (byte)0x80 && this.source[src + 1] <= (byte)0xFC))
				{
					if(vlen + 2 < 256)
					{
						if(dst != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							vlen += 2;
							this.output[dst + 1] = (byte)vlen;
						}
					}
					src += 2;
				}
				else
				{
					if(vlen + 1 < 256)
					{
						if(dst != -1)
						{
							this.output[this.outLength++] = this.source[src];
							vlen++;
							this.output[dst + 1] = (byte)vlen;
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
					if(vlen + 2 < 256)
					{
						if(dst != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							vlen += 2;
							this.output[dst + 1] = (byte)vlen;
						}
					}
					src += 2;
				}
				else
				{
					if(vlen + 3 < 256)
					{
						if(dst != -1)
						{
							this.output[this.outLength++] = this.source[src];
							this.output[this.outLength++] = this.source[src + 1];
							this.output[this.outLength++] = this.source[src + 2];
							vlen += 3;
							this.output[dst + 1] = (byte)vlen;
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
				if(vlen + 1 < 256 && dst != -1)
				{
					int entityStart = this.outLength;
					src = decodeEntityAt(src);
					vlen += this.outLength - entityStart;
					this.output[dst + 1] = (byte)vlen;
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
		if(buffer[src] == '&')
		{
			int st = HtmlTagUtil.indexOfCharSkipping(buffer, src, buffer.length, ';', src, true);
			if(st != -1)
			{
				if(buffer[src + 1] == '#')
				{
					if(st - src < 6)
					{
						int charCode  = parseInt(Utils.fromBytes(buffer, src + 2, st - src - 2), 10, -1);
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
								byte[] bbuf = new byte[2];
								bbuf[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
								bbuf[1] = (byte)(charCode & 0x3F | 0x80);
								this.output[this.outLength++] = bbuf[0];
								this.output[this.outLength++] = bbuf[1];
							}
							else
							{
								this.output[this.outLength++] = ' ';
							}
							return st + 1;
						}
					}
				}
				else
				{
					for(int i = 0; i < entityNames.length; i++)
					{
						if(searchFromStrict(buffer, src+1, buffer.length, entityNames[i], 
							   true, false) == 0 
						   && entityNames[i].length == st - src - 1)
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
								byte[] bbuf = new byte[2];
								bbuf[0] = (byte)((charCode >> 6) & 0x1F | 0xC0);
								bbuf[1] = (byte)(charCode & 0x3F | 0x80);
								this.output[this.outLength++] = bbuf[0];
								this.output[this.outLength++] = bbuf[1];
							}
							else
							{
								this.output[this.outLength++] = ' ';
							}
							return st + 1;
						}
					}
				}
			}
		}
		this.output[this.outLength++] = buffer[src];
		return src + 1;
	}

	//--------------------------------------------------------------------------------------
	private int computeRunLength(int start)
	//--------------------------------------------------------------------------------------
	{
		int count = 0;
		for(int offset = start; offset < this.outLength; offset += this.output[offset + 1] & 0xFF)
		{
			count += (this.output[offset + 1] & 0xFF) - 3;
			if(this.output[offset + 2] == 1) break;
		}
		return count;
	}

	//--------------------------------------------------------------------------------------
	private void emitLine(int offset, int limit)
	//--------------------------------------------------------------------------------------
	{
		if(this.lineUsage >= limit)
		{
			this.prevYOffset = this.yOffset;
			this.yOffset += this.lineHeight + 2;
			this.flushFormEnd();
			this.lineUsage = 0;
			this.usedWidth = 0;
			this.lineBreakPending = true;
		}
		this.pendingMark = -1;

		this.emitAttrBytes(offset, this.source.length - 1, attributeNames[2], (byte)4);
	}

	//--------------------------------------------------------------------------------------
	private static int parseTextDecoration(String style, int defValue)
	//--------------------------------------------------------------------------------------
	{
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
		boolean flag = true;
		int i = start;
		for( ; i < this.source.length; i++)
		{
			if(this.source[i] == token[0])
			{
				flag = true;
				for(int j = 1; j < token.length; j++)
				{
					if(this.source[i+j] != token[j]) flag = false;
				}
				if(flag == true) return i;
			}
		}
		return start;
	}

	//--------------------------------------------------------------------------------------
	private int maxTagHeight(int start, int limit)
	//--------------------------------------------------------------------------------------
	{
		int n = 0, r2 = 0;
		for(int j = start; j < limit; j += (n & 0xFF))
		{
			int t = this.output[j];
			n = this.output[j + 1] & 0xFF;
			if(t == 9 && r2 < n - 7) { r2 = n - 7; }
		}
		return r2;
	}

	//--------------------------------------------------------------------------------------
	private void emitSelect(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		int name = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[2], (byte)5);
		if(name == this.outLength) name = -1;

		int multiple = 0;
		if(this.indexOfTag(start, tagEnd, attributeNames[17]) != -1)
		{
			multiple = 1;
		}

		int rows = this.findNumber(start, tagEnd, attributeNames[11], 1);
		if(multiple == 0 || rows < 1) rows = 1;

		int contentStart = this.outLength;
		this.emitOption(start, tagEnd, multiple);
		int contentEnd = this.outLength;

		int lh = this.maxTagHeight(contentStart, contentEnd);
		int frame = 2;
		if(rows == 1) frame++;
		int w = lh + frame;
		int pad = ItemList.getItemHeight(8, rows, this.lineHeight, true);

		int y;
		if(w > 0 && this.usedWidth + w > this.maxWidth)
		{
			y = this.yOffset + pad + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.flushFormEnd();
			this.lineUsage = 0;
			this.usedWidth = 0;
			if(w > this.maxWidth)
				lh = this.maxWidth - frame;
		}
		else
		{
			y = this.prevYOffset + pad + 2;
			if(y > this.yOffset) this.yOffset = y;
		}

		this.usedWidth += w;
		this.lineUsage += w * this.charWidth / 2;

		this.emitAnchorName(start, tagEnd);

		this.radioCount++;

		int keyId = this.readTagValue(2, -1);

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
		this.output[this.outLength++] = (byte)lh;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((keyId >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(keyId & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private void emitTextarea(int start, int tagEnd)
	//--------------------------------------------------------------------------------------
	{
		int name = this.outLength;
		this.emitAttrBytes(start, tagEnd, attributeNames[2], (byte)5);
		if(name == this.outLength) name = -1;

		int rows = this.findNumber(start, tagEnd, attributeNames[19], 1);
		int size = this.findNumber(start, tagEnd, attributeNames[20], this.maxWidth - 2);
		if(size > this.maxWidth - 2) size = this.maxWidth - 2;
		int w = size + 2;

		int maxlength = this.findNumber(start, tagEnd, attributeNames[12], 0xFF);
		if(maxlength > 0xFF) maxlength = 0xFF;
		int option = this.findNumber(start, tagEnd, attributeNames[15], 1);
		String typeStr = this.getAttrValue
					(start, tagEnd, 
					 attributeNames[14]);
		if(typeStr != null)
		{
			typeStr = typeStr.toLowerCase();
			if(typeStr.compareTo("hiragana") == 0)
				option = 1;
			else if(typeStr.compareTo("hankakukana") == 0)
				option = 2;
			else if(typeStr.compareTo("alphabet") == 0)
				option = 3;
			else if(typeStr.compareTo("numeric") == 0)
				option = 4;
		}
		int contentStart = this.outLength;
		int next = this.indexOfChar(start, this.source.length, '>', start) + 1;
		while(next < this.source.length &&
			  (this.source[next] == '\n' || this.source[next] == '\r' ||
			   this.source[next] == '\t' || this.source[next] == ' '))
			next++;
		this.emitBytes(this.source, next, tagEnd, (byte)5);

		if(contentStart == this.outLength) contentStart = -1;

		int pad = ItemList.getItemHeight(10, -1, this.lineHeight, true);
		int y;
		if(w > 0 && this.usedWidth + w > this.maxWidth)
		{
			y = this.yOffset + pad + 2;
			this.prevYOffset = this.yOffset;
			this.yOffset = y;
			this.flushFormEnd();
			this.lineUsage = 0;
			this.usedWidth = 0;
		}
		else
		{
			y = this.prevYOffset + pad + 2;
			if(y > this.yOffset) this.yOffset = y;
		}

		this.usedWidth += w;
		this.lineUsage += w * this.charWidth / 2;

		this.emitAnchorName(start, tagEnd);

		this.textCount++;

		int keyId = this.readTagValue(2, -1);

		if(this.pendingSelectOffset == -1 && 
		   this.findNumber(start, tagEnd, attributeNames[43], 0) == 1)
			this.pendingSelectOffset = this.outLength;
		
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
		this.output[this.outLength++] = (byte)option;
		this.output[this.outLength++] = (byte)this.readTagValue(0, 0);
		this.output[this.outLength++] = (byte)0xFF;
		this.output[this.outLength++] = (byte)((keyId >> 8) & 0xFF);
		this.output[this.outLength++] = (byte)(keyId & 0xFF);
	}

	//--------------------------------------------------------------------------------------
	private void emitObject(int color, int start, int end, int devWidth)
	//--------------------------------------------------------------------------------------
	{
		int savedOutLength = this.outLength;
		for(int j = start; j < end; )
		{
			if(this.source[j] == '<')
			{
				int tag = j + 1;
				j = this.findTagEnd(j + 1);
				if(this.indexOf(tag, j - 1, tagNames[5], true) == 0)
				{
					int nameValue = this.indexOfTag(tag - 1, j, attributeNames[2]);
					int valueValue = this.indexOfTag(tag - 1, j, attributeNames[4]);
					int nameValueEnd;
					int valueValueEnd;
					if(nameValue != -1 && valueValue != -1)
					{
						nameValueEnd = this.skipTag(nameValue);
						if(this.source[nameValue] == '\"') nameValue++;
						if(this.source[nameValueEnd] == '\"') nameValueEnd--;

						valueValueEnd = this.skipTag(valueValue);
						if(this.source[valueValue] == '\"') valueValue++;
						if(this.source[valueValueEnd] == '\"') valueValueEnd--;

						if(this.indexOf(nameValue, nameValueEnd + 1, "param".getBytes(), true) == 0)
						{
							String prefix = "device:mapone?";
							byte[] bbuf = new byte[valueValueEnd - valueValue + 1 + prefix.length()];
							System.arraycopy(prefix.getBytes(), 0, bbuf, 0, prefix.length());
							System.arraycopy(this.source, valueValue, bbuf, prefix.length(), 
									 valueValueEnd - valueValue + 1);

							this.emitBytes(bbuf, 0, bbuf.length, (byte)5);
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

		int standby = this.indexOfTag(start, end, attributeNames[3]);
		if(standby != -1)
		{
			int standbyEnd = this.skipTag(standby);
			if(this.source[standby] == '\"') standby++;
			if(this.source[standbyEnd] == '\"') standbyEnd--;

			if(this.lineUsage >= devWidth)
				this.flushFormEnd();
			this.emitFrameTag(color, savedOutLength, 0, 0, devWidth);
			this.emitStandbyText(standby, standbyEnd + 1, devWidth);
		}

		this.pendingMark = -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitStandbyText(int start, int limit, int devWidth)
	//--------------------------------------------------------------------------------------
	{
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
		String align = this.getAttrValue(start, tagEnd, attributeNames[34]);
		// a div without align keeps the alignment around it, in an entry its closing tag removes
		this.writeTag(0, align != null ? parseAlignValue(align) : this.readTagValue(0, 0));
	}

	//--------------------------------------------------------------------------------------
	private void reset()
	//--------------------------------------------------------------------------------------
	{
		this.pendingMark = -1;
		this.tagBufferLength = 0;
		for(int i = 0; i < this.tagOffsets.length; i++) this.tagOffsets[i] = -1;
		this.output = new byte[51200];
		this.outLength = 0;
		this.pageOffsets = new int[256];
		this.pageCount = 0;
		this.usedWidth = maxWidth;
		this.lineUsage = pageWidth;
		this.labelOffsets = new int[ItemList.keyCodes.length];
		for(int i = 0; i < labelOffsets.length; i++)
			labelOffsets[i] = -1;
		this.radioCount = 0;
		this.textCount = 0;
		this.resourceCount = 0;
		this.frameSerial = 0;
		this.fillColor = 0xFFFFFF;
		this.strokeColor = 0xFFFFFF;
		this.strokeWidth = 2;
		this.inkColor = 0xFFFFFF;
		this.fontColor = 0x000000;
		this.borderColor = 0xFF;
		this.defaultBackground = 0xC0C0C0;
		this.yOffset = 0;
		this.prevYOffset = 0;
		this.setSettings(this.rootSettings);
		this.colorChanged = 0;
		this.sizeChanged = 0;
		this.fontFace = null;
		this.fixedWidthFlag = 0;
		this.pendingSelectOffset = -1;
	}

	//--------------------------------------------------------------------------------------
	private boolean isBreakable(byte[] buffer, int index)
	//--------------------------------------------------------------------------------------
	{
		if(buffer[index] != ' ')
			return true;

		if(index != 0 && buffer[index - 1] == ' ')
			return false;

		if(this.usedWidth < this.maxWidth && this.usedWidth != 0)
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
			this.lineBreakPending = false;
			int i = start;
			int savedOutLength = this.outLength;
			int savedPendingMark = this.pendingMark;
			byte savedPendingMarkFirst = 0;
			if(this.pendingMark != -1)
				savedPendingMarkFirst = this.output[this.pendingMark + 1];
			boolean canBreak =
			  (this.lineUsage >= devWidth || (this.lineUsage < devWidth / 4));
			int savedY = this.prevYOffset;
			int oldYOffset = this.yOffset;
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
							if(this.source[j] == ' ' || this.source[j] == ',' || this.source[j] == '.')
							{
								// 新しいところでの改行に備えて保存する。
								i = idx;
								savedOutLength = this.outLength;
								savedPendingMark = this.pendingMark;
								savedPendingMarkFirst = 0;
								if(this.pendingMark != -1)
									savedPendingMarkFirst = this.output[this.pendingMark + 1];
								canBreak =
				  					(this.lineUsage >= devWidth || (this.lineUsage == 0));
								savedY = this.prevYOffset;
								oldYOffset = this.yOffset;
							}
						}
					}
				}
				if(this.lineBreakPending == true)
				{
					if(canBreak == false)  // 保存した区切りまで戻して改行
					{
						idx = i;
						this.outLength = savedOutLength;
						this.pendingMark = savedPendingMark;

						this.usedWidth = this.maxWidth + 1;
						this.lineUsage = devWidth;

						canBreak = true;
						if(this.pendingMark != -1)
							this.output[this.pendingMark + 1] = savedPendingMarkFirst;
						this.prevYOffset = savedY;
						this.yOffset = oldYOffset;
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
		this.reset();
		this.source = buff;
		int start = 0;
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
		int i = 0, n = 0;
		boolean fp = false, fh = false, inTable = false;
		for(i = 0, this.pageOffsets[this.pageCount++] = 0; i < this.outLength; i += n)
		{
			byte c = this.output[i];
			n = this.output[i + 1] & 0xFF;
			if(ItemList.hasPosition(c, this.output, i))
			{
				fh = true;
			}
			if(c == 12)
			{
				if(inTable == false)
				{
					if(fh == true)
						fp = true;
					else
						this.pageOffsets[this.pageCount - 1] = i + n;
					fh = false;
				}
				continue;
			}
			if(fp == true)
			{
				if(this.pageCount + 1 >= this.pageOffsets.length)
				{
					int[] grown = new int[this.pageOffsets.length * 2];
					System.arraycopy(this.pageOffsets, 0, grown, 0, this.pageCount);
					this.pageOffsets = grown;
				}
				this.pageOffsets[this.pageCount++] = i;
			}
			if(c == 13)
			{
				inTable = true;
			}
			else if(c == 14 && this.output[i + 2] == 1)
			{
				inTable = false;
			}
			fp = false;
		}
		this.pageOffsets[this.pageCount] = this.outLength;

		ItemList m = new ItemList(this.pageNumber);
		m.data = new byte[this.outLength];
		
		System.arraycopy(this.output, 0, m.data, 0, this.outLength);

		m.lineStarts = new int[this.pageCount + 1];
		System.arraycopy(this.pageOffsets, 0, m.lineStarts, 0, this.pageCount + 1);

		m.accessKeyTargets = new int[this.labelOffsets.length];
		System.arraycopy(this.labelOffsets, 0, m.accessKeyTargets, 0, this.labelOffsets.length);

		m.itemCount = this.radioCount;
		m.textCount = this.textCount;
		m.pictureCount = this.resourceCount;
		m.baseUrl = this.baseUrl;
		m.parseItems();
		m.viewWidth = this.pageWidth;
		m.viewHeight = this.pageHeight;
		m.font = this.rootSettings;
		m.lineHeight = this.lineHeight;
		m.charWidth = this.charWidth;
		m.backgroundColor = this.fillColor;
		m.gradientColor = this.strokeColor;
		m.gradientType = this.strokeWidth;
		m.highlightColor = this.inkColor;
		m.textColor = this.fontColor;
		m.focusColor = this.borderColor;
		m.buttonColor = this.defaultBackground;
		m.firstLine = 0;
		m.recalcVisibleEnd();

		if(this.pendingSelectOffset != -1)
		{
			int sta = this.pageOffsets[m.firstLine];
			int end = this.pageOffsets[m.lastLine];
			if(this.pendingSelectOffset >= sta &&
			   this.pendingSelectOffset < end)
			{
				m.focusIndex = this.pendingSelectOffset;
			}
			else
			{
				this.pendingSelectOffset = -1;
			}
		}
		if(this.pendingSelectOffset == -1)
		{
			m.focusIndex = m.findFocusable(true);
		}
		m.backgroundUrl = this.fontFace;
		m.backgroundMode = this.fixedWidthFlag;
		return m;
	}

	//--------------------------------------------------------------------------------------
	private int parseBorder(String border)
	//--------------------------------------------------------------------------------------
	{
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
	private int layoutCells(int start, int tagEnd, int limit, int[] result)
	//--------------------------------------------------------------------------------------
	{
		int cols = 0;
		int rows = 0;
		for(int k = 0; k < result.length; k++) result[k] = -1;
		int pos = start;
		while(pos < tagEnd)
		{
			if(this.source[pos] == '<')
			{
				int tag = pos + 1;
				pos = this.findTagEnd(pos + 1);
				if(this.indexOf(tag, pos - 1, tagNames[22], true) == 0)
				{
					rows++;
					cols = 0;
				}
				else if((this.indexOf(tag, pos - 1, tagNames[20], true) == 0 || this.indexOf(tag, pos - 1, tagNames[21], true) == 0)
						&& cols < result.length)
				{
					int cs = this.findNumber(tag, pos - 1, attributeNames[39], 1);
					if(cs < 1) cs = 1;
					if(cs > result.length - cols) cs = result.length - cols;

					String wstr = this.getAttrValue(tag, pos - 1, attributeNames[24]);
					if(wstr == null)
					{
						if(result[cols + cs - 1] == -1 || result[cols + cs - 1] == 0)
							result[cols + cs - 1] = 0;
					}
					else
					{
						int wi = parsePercent(wstr, limit);
						if(wi > result[cols + cs - 1])
							result[cols + cs - 1] = wi;
					}
					cols += cs;
				}
				continue;
			}
			pos++;
		}

		int tableWidth = limit;
		int n = 0, i = 0;
		for(i = 0; i < result.length; i++)
		{
			if(result[i] != -1)
			{
				if(result[i] > 0)
				{
					if(tableWidth < result[i])
					{
						result[i] = tableWidth;
					}
					tableWidth -= result[i];
				}
				else
				{
					n++;
				}
			}
			else
			{
				break;
			}
		}
		if(n > 0)
		{
			int mean = tableWidth / n;
			int t = 0;
			for(int j = 0; j < i; j++)
			{
				if(result[j] == 0)
				{
					if(t == n - 1)
					{
						result[j] = tableWidth - t * mean;
					}
					else
					{
						result[j] = mean;
					}
					t++;
				}
			}
		}
		return (rows << 16) | i;
	}

	//--------------------------------------------------------------------------------------
	private int findMaxRowHeight(byte [] buff, int i, int tableEnd)
	//--------------------------------------------------------------------------------------
	{
		int maxHeight = 0;
		int n;
		while(i < tableEnd)
		{
			byte c = buff[i];
			n = buff[i + 1] & 0xFF;
			if(ItemList.hasPosition(c, buff, i))
			{
				int srow = ((buff[i + 2] & 0xFF) << 8) |
					(buff[i + 3] & 0xFF);
				if(srow > maxHeight) maxHeight = srow;
			}
			i += n;
		}
		return maxHeight;
	}

	//--------------------------------------------------------------------------------------
	private int compareRange(int first, int second)
	//--------------------------------------------------------------------------------------
	{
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
	private int findLinkTarget(int loc)
	//--------------------------------------------------------------------------------------
	{
		if(this.resourceCount > 0)
		{
			int content;
			int n, i;
			for(i = 0; i < this.outLength; i += n)
			{
				byte tag = this.output[i];
				n = this.output[i + 1] & 0xFF;
				if(tag == 3 || tag == 13 || tag == 14)
				{
					int target = -1;
					if(tag == 3)
					{
						target = 4;
						content = 8;
					}
					else if(tag == 13)
					{
						target = 15;
						content = 24;
					}
					else
					{
						if(n == 3) continue;
						target = 22;
						content = 31;
					}
					int res = this.output[i + target] & 0xFF;
					int src = (this.output[i + content]     & 0xFF) << 8 |
						this.output[i + content + 1] & 0xFF;
					if(src != 0xFFFF && compareRange(src, loc) == 0)
						return res;
				}
			}
		}
		return -1;
	}

	//--------------------------------------------------------------------------------------
	private void emitTable(String url, int start, int end, int devWidth, int devHeight)
	//--------------------------------------------------------------------------------------
	{
		int bgColor = this.fillColor;
		int bgColor2 = this.strokeColor;
		int bgStyle = this.strokeWidth;
		int[] colWidths = new int[16];
		int[] rowBottoms = new int[256];
		byte[] cellMap = new byte[512];
		int fsColor = 0xFFFFFF;
		int fsColor2 = 0xFFFFFF;
		int fsStyle = 3;
		int savedOutLength = this.outLength;

		String alignStr = this.getAttrValue(start, end, attributeNames[34]);
		int align;
		if(alignStr == null)
			align = this.readTagValue(0, 0);
		else
			align = this.parseAlignValue(alignStr);

		int width = this.parsePercent(this.getAttrValue(start, end, attributeNames[24]), devWidth);
		if(width > devWidth) width = devWidth;
		int height = this.parsePercent(this.getAttrValue(start, end, attributeNames[25]), -1);
		int border = this.parseBorder(this.getAttrValue(start, end, attributeNames[35]));
		int hasBorder;
		if(border > 0)
			hasBorder = 1;
		else
			hasBorder = 0;
		int spacing = this.findNumber(start, end, attributeNames[36], 0);
		if(spacing < 0) spacing = 0;
		int padding = this.findNumber(start, end, attributeNames[37], 0);
		if(padding < 0) padding = 0;

		String bg = this.getAttrValue(start, end, attributeNames[27]);
		if(bg != null)
		{
			bgColor = parseColor(Utils.getField(bg, 1, ',', true), this.fillColor);
			bgColor2 = parseColor(Utils.getField(bg, 2, ',', true), bgColor);
			bgStyle = Utils.getFieldInt(bg, 3, ',', 2);
		}
		String fs = this.getAttrValue(start, end, attributeNames[44]);
		if(fs != null)
		{
			fsColor = parseColor(Utils.getField(fs, 1, ',', true), 0xFFFFFF);
			fsColor2 = parseColor(Utils.getField(fs, 2, ',', true), fsColor);
			fsStyle = Utils.getFieldInt(fs, 3, ',', 3);
		}
		String bc = this.getAttrValue(start, end, attributeNames[38]);
		int borderLight = parseColor(bc, 0xFFFFFF);
		int borderDark = parseColor(bc, 0x808080);

		int bgImage = -1;
		int bgUrl = this.outLength;
		this.emitAttrBytes(start, this.source.length, attributeNames[41], (byte)5);
		if(bgUrl != this.outLength)
		{
			bgImage = this.findLinkTarget(bgUrl);
			if(bgImage == -1)
				bgImage = this.resourceCount++;
			else
				this.outLength = bgUrl;
		}
		if(bgUrl == this.outLength)
			bgUrl = -1;

		int y = this.yOffset;
		this.flushFormEnd();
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

		int colCount = this.layoutCells(start, end, width - (spacing + 2 * border), colWidths) & 0xFFFF;
		int rowAlign = 0;
		int rowVAlign = 16;
		int rowBg = bgColor;
		int rowBg2 = bgColor2;
		int rowBgStyle = bgStyle;
		int rowFs = fsColor;
		int rowFs2 = fsColor2;
		int rowFsStyle = fsStyle;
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
				if(this.indexOf(tag, pos - 1, tagNames[22], true) == 0)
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
						rowBg2 = parseColor(Utils.getField(rowBgStr, 2, ',', true), rowBg);
						rowBgStyle = Utils.getFieldInt(rowBgStr, 3, ',', 2);
					}
					else
					{
						rowBg = bgColor;
						rowBg2 = bgColor2;
						rowBgStyle = bgStyle;
					}
					String rowFsStr = this.getAttrValue(tag, pos - 1, attributeNames[44]);
					if(rowFsStr != null)
					{
						rowFs = parseColor(Utils.getField(rowFsStr, 1, ',', true), fsColor);
						rowFs2 = parseColor(Utils.getField(rowFsStr, 2, ',', true), rowFs);
						rowFsStyle = Utils.getFieldInt(rowFsStr, 3, ',', 2);
					}
					else
					{
						rowFs = fsColor;
						rowFs2 = fsColor2;
						rowFsStyle = fsStyle;
					}
					String rowBorderStr = this.getAttrValue(tag, pos - 1, attributeNames[38]);
					rowLight = parseColor(rowBorderStr, borderLight);
					rowDark = parseColor(rowBorderStr, borderDark);
					row++;
					col = 0;
					continue;
				}
				if(this.indexOf(tag, pos - 1, tagNames[20], true) != 0 && this.indexOf(tag, pos - 1, tagNames[21], true) != 0)
				{
					continue;
				}
				int isTd = 1;
				if(this.indexOf(tag, pos - 1, tagNames[21], true) == 0)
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
				int cellBg2;
				int cellBgStyle;
				if(cellBgStr != null)
				{
					cellBg = parseColor(Utils.getField(cellBgStr, 1, ',', true), rowBg);
					cellBg2 = parseColor(Utils.getField(cellBgStr, 2, ',', true), cellBg);
					cellBgStyle = Utils.getFieldInt(cellBgStr, 3, ',', 2);
				}
				else
				{
					cellBg = rowBg;
					cellBg2 = rowBg2;
					cellBgStyle = rowBgStyle;
				}
				String cellFsStr = this.getAttrValue(tag, pos - 1, attributeNames[44]);
				int cellFs;
				int cellFs2;
				int cellFsStyle;
				if(cellFsStr != null)
				{
					cellFs = parseColor(Utils.getField(cellFsStr, 1, ',', true), rowFs);
					cellFs2 = parseColor(Utils.getField(cellFsStr, 2, ',', true), cellFs);
					cellFsStyle = Utils.getFieldInt(cellFsStr, 3, ',', 2);
				}
				else
				{
					cellFs = rowFs;
					cellFs2 = rowFs2;
					cellFsStyle = rowFsStyle;
				}
				String cellBorderStr = this.getAttrValue(tag, pos - 1, attributeNames[38]);
				int cellLight = parseColor(cellBorderStr, rowLight);
				int cellDark = parseColor(cellBorderStr, rowDark);
				int colspan = this.findNumber(tag, pos - 1, attributeNames[39], 1);
				if(colspan < 1) colspan = 1;
				if(colspan > colWidths.length) colspan = colWidths.length;
				int rowspan = this.findNumber(tag, pos - 1, attributeNames[40], 1);
				if(rowspan < 1) rowspan = 1;
				int cellHeight = this.parsePercent(this.getAttrValue(tag, pos - 1, attributeNames[25]), -1);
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
				this.emitAttrBytes(tag, pos - 1, attributeNames[41], (byte)5);
				if(cellBgUrl != this.outLength)
				{
					cellBgImage = this.findLinkTarget(cellBgUrl);
					if(cellBgImage == -1)
						cellBgImage = this.resourceCount++;
					else
						this.outLength = cellBgUrl;
				}
				if(cellBgUrl == this.outLength)
					cellBgUrl = -1;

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
				this.output[this.outLength++] = (byte)cellFsStyle;
				this.output[this.outLength++] = (byte)((cellDark >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellDark >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellDark & 0xFF);
				this.output[this.outLength++] = 0;
				this.output[this.outLength++] = (byte)((cellBgUrl >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellBgUrl & 0xFF);
				this.output[this.outLength++] = (byte)((cellBg2 >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellBg2 >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellBg2 & 0xFF);
				this.output[this.outLength++] = (byte)((cellFs >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellFs >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellFs & 0xFF);
				this.output[this.outLength++] = (byte)((cellFs2 >> 16) & 0xFF);
				this.output[this.outLength++] = (byte)((cellFs2 >> 8) & 0xFF);
				this.output[this.outLength++] = (byte)(cellFs2 & 0xFF);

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
				int inner = cellWidth - (spacing + 2 * hasBorder + 2 * padding);
				int savedMaxWidth = this.maxWidth;
				this.maxWidth = 2 * inner / this.charWidth;
				this.usedWidth = this.maxWidth;
				this.lineUsage = devWidth;
				this.writeTag(0, cellAlign);
				this.convertFrom(url, this.source, pos, cellEnd, inner, cellHeight, 1);
				this.removeTag((byte)0);
				this.maxWidth = savedMaxWidth;
				// total size of the cell including its content
				this.output[cellMark + 3] = (byte)(((this.outLength - cellMark) >> 8) & 0xFF);
				this.output[cellMark + 4] = (byte)((this.outLength - cellMark) & 0xFF);
				if(cellHeight == -1)
					cellHeight = this.findMaxRowHeight(this.output, cellStart, this.outLength) + (spacing + 2 * hasBorder + 2 * padding);
				this.yOffset = savedY;
				this.prevYOffset = savedPrevY;
				if(rowBottoms[lastRow] < top + cellHeight)
					rowBottoms[lastRow] = top + cellHeight;
				col++;
				continue;
			}
			pos++;
		}
		this.output[this.outLength++] = 14;
		this.output[this.outLength++] = 3;
		this.output[this.outLength++] = 1;
		if(height == -1)
		{
			for(int k = 0; k < rowBottoms.length && rowBottoms[k] > 0; k++)
				height = rowBottoms[k];
		}
		int total = height + (spacing + 2 * border);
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
			if(this.pendingMark != -1 && this.output[this.pendingMark] == 2)
			{
				this.output[this.pendingMark + 4] = (byte)((clr >> 16) & 0xFF);
				this.output[this.pendingMark + 5] = (byte)((clr >> 8) & 0xFF);
				this.output[this.pendingMark + 6] = (byte)(clr & 0xFF);
			}
		}
		this.sizeChanged = 0;
		String size = this.getAttrValue(start, tagEnd, attributeNames[11]);
		if(size != null)
		{
			int dev = this.parseFontSize(size, this.deviceType);
			if(dev != this.readTagValue(3, this.deviceType))
			{
				this.sizeChanged = 1;
				this.writeTag(3, dev);
				this.output[this.outLength++] = 15;
				this.output[this.outLength++] = 3;
				this.output[this.outLength++] = (byte)dev;
				this.selectSettings(dev);
			}
		}
	}

	//--------------------------------------------------------------------------------------
	private void convertFrom(String url, byte []buff, int start, int end, int devWidth, int devHeight, int flag)
	//--------------------------------------------------------------------------------------
	{
		this.baseUrl = url;
		int selectOffset = -1;
		try
		{
			for(int i = start; i < end; )
			{
				if(this.source[i] == '<')
				{
					int tag = i + 1;
					i = this.findTagEnd(i + 1);
					if(this.indexOf(tag, i - 1, tagNames[0], true) == 0 && this.tagEnabled[0])
					{
						if(this.usedWidth == this.maxWidth + 1 || this.lineUsage >= devWidth + 1)
						{
							i = this.handleText(i, 0, devWidth);
						}
						this.usedWidth = this.maxWidth + 1;
						this.lineUsage = devWidth + 1;
					}
					else if(this.indexOf(tag, i - 1, tagNames[2], true) == 0 && this.tagEnabled[2])
					{
						if(this.indexOfTag(tag - 1, this.source.length - 1, attributeNames[2]) != -1)
							this.emitLine(tag - 1, devWidth);
						else
							this.emitAnchor(tag - 1, i - 1, this.borderColor, devWidth);
						selectOffset = this.pendingMark;
					}
					else if(this.indexOf(tag, i - 1, tagNames[2], false) == 0)
					{
						this.pendingMark = -1;
						selectOffset = -1;
					}
					else if(this.indexOf(tag, i - 1, tagNames[6], true) == 0 && this.tagEnabled[6])
					{
						this.pendingMark = -1;
						this.emitImage(tag - 1, selectOffset, devWidth);
					}
					else if(this.indexOf(tag, i - 1, tagNames[3], true) == 0 && this.tagEnabled[3])
					{
						this.writeTag(0, 1);
						this.usedWidth = this.maxWidth;
						this.lineUsage = devWidth;
					}
					else if(this.indexOf(tag, i - 1, tagNames[3], false) == 0 && this.tagEnabled[3])
					{
						this.removeTag((byte)0);
						this.usedWidth = this.maxWidth;
						this.lineUsage = devWidth;
					}
					else if(this.indexOf(tag, i - 1, tagNames[1], true) == 0 && this.tagEnabled[1])
					{
				        this.usedWidth = this.maxWidth;
				        this.lineUsage = devWidth;
				        this.emitBreak(this.readTagValue(1, this.fontColor));
					}
					else if(this.indexOf(tag, i - 1, tagNames[8], true) == 0 && this.tagEnabled[8])
					{
						this.emitFont(tag - 1, i - 1);
						if(this.pendingMark != -1 && this.output[this.pendingMark] != 2)
							this.pendingMark = -1;
					}
					else if(this.indexOf(tag, i - 1, tagNames[8], false) == 0 &&
							this.tagEnabled[8])
					{
						if(this.colorChanged != 0)
							this.removeTag((byte)1);
						this.colorChanged = 0;
						if(this.sizeChanged != 0)
						{
							this.removeTag((byte)3);
							this.sizeChanged = 0;
							int dt = this.readTagValue(3, this.deviceType);
							this.output[this.outLength++] = 15;
							this.output[this.outLength++] = 3;
							this.output[this.outLength++] = (byte)dt;
							this.selectSettings(dt);
						}
						if(this.pendingMark != -1 && this.output[this.pendingMark] != 2)
							this.pendingMark = -1;
					}
					else if(this.indexOf(tag, i - 1, tagNames[10], true) == 0 &&
							this.tagEnabled[10])
					{
						this.pendingMark = -1;
						this.emitInput(tag - 1, i);
					}
					else if(this.indexOf(tag, i - 1, tagNames[9], true) == 0 && this.tagEnabled[9])
					{
						this.pendingMark = -1;
						this.emitForm(tag - 1, i);
						this.usedWidth = this.maxWidth;
						this.lineUsage = devWidth;
					}
					else if(this.indexOf(tag, i - 1, tagNames[9], false) == 0 &&
							this.tagEnabled[9])
					{
						this.removeTag((byte)2);
						this.usedWidth = this.maxWidth + 1;
						this.lineUsage = devWidth + 1;
					}
					else if(this.indexOf(tag, i - 1, tagNames[11], true) == 0 &&
							this.tagEnabled[11])
					{
						int sc = this.findCloseTag(i + 1, tagNames[11], 1);
						if(sc != -1)
						{
							int max = sc;
							this.pendingMark = -1;
							this.emitSelect(tag - 1, max);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
						}
					}
					else if(this.indexOf(tag, i - 1, tagNames[13], true) == 0 &&
							this.tagEnabled[13])
					{
						int sc = this.findCloseTag(i, tagNames[13], 1);
						if(sc != -1)
						{
							int max = sc;
							this.pendingMark = -1;
							this.emitTextarea(tag - 1, max);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
						}
					}
					else if(this.indexOf(tag, i - 1, tagNames[4], true) == 0 &&
							this.tagEnabled[4])
					{
						int sc = this.findCloseTag(i + 1, tagNames[4], 1);
						if(sc != -1)
						{
							int max = sc;
							this.pendingMark = -1;
							this.emitObject(this.borderColor, tag - 1, max, devWidth);
							i = this.indexOfChar(max, this.source.length, '>', max);
							i++;
							this.usedWidth = this.maxWidth;
							this.lineUsage = devWidth;
						}
					}
					else if(this.indexOf(tag, i - 1, tagNames[7], true) == 0 &&
							this.tagEnabled[7])
					{
						int sc = this.findCloseTag(i + 1, tagNames[7], 1);
						if(sc != -1)
						{
							int max = sc;
							i = this.indexOfChar(max + 1, this.source.length, '>', max + 1) + 1;
						}
					}
					else if(this.indexOf(tag, i - 1, tagNames[15], true) == 0 &&
							this.tagEnabled[15])
					{
						this.readBodyAttrs(tag - 1, i);
					}
					else if(this.indexOf(tag, i - 1, tagNames[16], true) == 0 &&
							this.tagEnabled[16])
					{
						String href = this.getAttrValue
								(tag - 1, this.source.length - 1, 
								 attributeNames[0]);
						if(href != null)
							this.baseUrl = href;
					}
					else if(this.indexOf(tag, i - 1, tagNames[14], true) == 0 &&
							this.tagEnabled[14])
					{
						// the comment's end is searched from its start, as its first '>' may be that end
						int j = this.indexOfBytes(tag + 3, new byte[] { '-', '-', '>' });
						if(j != tag + 3)
							i = j + 3;
					}
					else if(this.indexOf(tag, i - 1, tagNames[18], true) == 0)
					{
						this.emitDiv(tag - 1, i);
						this.usedWidth = this.maxWidth;
						this.lineUsage = devWidth;
					}
					else if(this.indexOf(tag, i - 1, tagNames[18], false) == 0)
					{
						this.removeTag((byte)0);
						this.usedWidth = this.maxWidth;
						this.lineUsage = devWidth;
					}
					else if(this.indexOf(tag, i - 1, tagNames[19], true) == 0)
					{
						int max = this.findCloseTag(i + 1, tagNames[19], 1);
						if(max != -1)
						{
							this.pendingMark = -1;
							if(flag == 0) // セルの中ではネストしない
							{
								this.emitTable(this.baseUrl, tag - 1, max, devWidth, devHeight);
								this.usedWidth = this.maxWidth + 1;
								this.lineUsage = devWidth + 1;
							}
							i = this.indexOfChar(max + 1, this.source.length, '>', max + 1) + 1;
						}
					}
				}
				else
				{
					int max = this.indexOfChar(i, this.source.length, '<', this.source.length);
					this.emitText(i, max, devWidth);
					i = max;
				}
			}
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

/*
 * Static helpers for URL percent-encoding and decoding, decoding numeric entities and
 * escape-sequence emoji, converting between strings and bytes, inverting image colours, and
 * drawing a bottom-bar icon overlay. The text methods go through getEncoding, so they share one
 * charset; where a conversion throws, the byte methods fall back to the platform default. The
 * overlay images are loaded into static fields on the first drawOverlay call and reused until
 * resetCache clears them, so the next draw reloads them.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public class AppCommon {



		/**
		 * Icon cache filled lazily by drawOverlay; null means not yet loaded or cleared by
		 * resetCache.
		 */
		static private Bitmap mapIcon = null;
		static private Bitmap gpsIcon = null;
	    static private Bitmap fileIcon = null;
	    static private Bitmap phoneIcon = null;
	    static private Bitmap[] arrowIcons = null;

		/**
		 * Same as the five-argument drawOverlay with debug passed as false to endPaint.
		 */
		public static void drawOverlay(CanvasPainter p, DisplayPane dp,
				int frame, int iconType) {
			drawOverlay(p,dp,frame,iconType,false);

		}

		public static
				  String urlEncode(String url) {
					         // Letters, digits and . - * _ are copied as they are, a space becomes
					         // '+', and any other character becomes one %XX per byte of its
					         // encoded form; for example 'é' in UTF-8 gives "%C3%A9".
					         StringBuffer urlOK = new StringBuffer();

					         for (int i = 0; i < url.length(); i++) {
					             char ch = url.charAt(i);
					             if (
					               (('a' <= ch) && (ch <= 'z'))   ||
					               (('A' <= ch) && (ch <= 'Z'))   ||
					               (('0' <= ch) && (ch <= '9'))   ||
					               (ch == '.') || (ch == '-') || (ch == '*') || (ch == '_')
					               ) {
					                 urlOK.append(ch);
					             }
					             else if (ch == ' ') {
					                 urlOK.append('+');
					             }
					             else {
					                 try {
					                     byte [] bytes = (new String(new char[] {ch})).getBytes(getEncoding());
					                     for (int j = 0; j < bytes.length; j++) {
					                         urlOK.append('%');
					                         // The byte is widened to int with sign extension, so
					                         // the & 0xf mask is what keeps a single hex digit.
					                         urlOK.append(Integer.toString((bytes[j] >>> 4) & 0xf, 16).toUpperCase());
					                         urlOK.append(Integer.toString(bytes[j] & 0xf, 16).toUpperCase());
					                     }
					                 }
					                  catch (UnsupportedEncodingException e) {
					                     // The system must support the encoding so this should never happen
					                 }
					             }
					         }
					         return (urlOK.toString());
					     }

		    public static String urlDecode(String in) {
		        // Each output byte consumes at least one input character, so in.length() bytes is
		        // always enough, and i ends as the count actually used.
		        byte [] bytes = new byte[in.length()];
		        int i = 0, j = 0;

		        while (j < in.length()) {
		            if (in.charAt(j) == '%') {
		                // A '%' must be followed by two hex digits; otherwise substring or
		                // parseInt throws out of this method.
		                bytes[i++] = (byte)Integer.parseInt(in.substring(j + 1, j + 3), 16);
		                j += 3;
		            }
		            else if (in.charAt(j) == '+') {
		                bytes[i++] = 32;
		                j += 1;
		            }
		            else {
		                bytes[i++] = (byte)in.charAt(j);
		                j += 1;
		            }
		        }

		        String out = null;
		        try {
		            // Only the first i bytes are decoded, since the array may be longer than the
		            // result.
		            out = new String(bytes, 0, i, getEncoding());
		        }  catch (Exception e) {
		            out = new String(bytes, 0, i);
		        }
		        return (out);
		    }

		    /**
		     * Decodes numeric entities written as "&#" followed by four
		     * hexadecimal digits, like the character for euro (&#20AC).
		     */
		    public static String decodeNumericEntities(String s) {
		        if (s.indexOf("&#") == -1) {
		            return s;
		        }
		        else {
		            try {
		                // The four characters after the first "&#" are read as one hex code unit,
		                // so "&#20AC" becomes U+20AC, and the rebuilt string is searched again for
		                // further entities.
		                char chars = (char)Integer.parseInt(s.substring(s.indexOf("&#") + 2, s.indexOf("&#") + 6), 16);
		                return decodeNumericEntities(s.substring(0, s.indexOf("&#")) + new String(new char[] {chars}) + s.substring(s.indexOf("&#") + 6));
		            }
		            catch (Exception e) {
		                // A malformed entity is kept as it is; the entities after it are decoded.
		                int marker = s.indexOf("&#") + 2;
		                return s.substring(0, marker) + decodeNumericEntities(s.substring(marker));
		            }
		        }
		    }

		    /**
		     * Returns number of bytes used to present this emoji sequence,
		     * or -1 if there is none at textStart
		     */
		    public static int decodeEmojiSequence(byte[] buffer, int textStart, int[] charCode) {
		        // A sequence is five bytes: 0x1B, 0x24, a group letter, a code byte and 0x0F; the
		        // length check keeps textStart + 4 inside the buffer.
		        if (buffer[textStart] == 0x1B) {
		            if (textStart + 4 < buffer.length) {
		                if (buffer[textStart + 1] == 0x24 && buffer[textStart + 4] == 0x0F) {
		                    char[] chars = new char[1];

		                    if (buffer[textStart + 2] == 0x47) { // G
		                        chars[0] = 0xE000;
		                    } else if (buffer[textStart + 2] == 0x45) { // E
		                        chars[0] = 0xE100;
		                    } else if (buffer[textStart + 2] == 0x46) { // F
		                        chars[0] = 0xE200;
		                    } else if (buffer[textStart + 2] == 0x4F) { // O
		                        chars[0] = 0xE300;
		                    } else if (buffer[textStart + 2] == 0x50) { // P
		                        chars[0] = 0xE400;
		                    } else if (buffer[textStart + 2] == 0x51) { // Q
		                        chars[0] = 0xE500;
		                    }

		                    // The code byte minus 0x20 is added to the group base, so group 'G'
		                    // with code byte 0x21 gives U+E001.
		                    int digit = buffer[textStart + 3] & 0xff;
		                    digit -= 0x20;
		                    chars[0] += digit;

		                    String emoji = new String(chars);
		                    try {
		                        byte[] bytes = emoji.getBytes(getEncoding());
		                        // Only the first two bytes of the encoded character are stored
		                        // into the caller's two-slot array.
		                        charCode[0] = bytes[0];
		                        charCode[1] = bytes[1];
		                        return 5;
		                    } catch (Exception exc) {
		                        // Encoding exception - not supported char
		                    }
		                }
		            }
		        }
		        return -1;
		    }

		    public static String getEncoding() {
		        return "UTF-8";
		    }

		public static int getEncodingType(){
			return 1;
		}


		public static String toSpacedString(int n) {
			StringBuffer b = new StringBuffer();
			b.append(n);
			b.append(" ");
			return b.toString();
		}

		public static byte[] asBytes(byte[] buf){
			return buf;
		}

		public static Bitmap invertImage(Bitmap origImg){
			final int width = origImg.getWidth();
			final int height = origImg.getHeight();
			int[] rgb = new int[width*height];
			origImg.getImage().getRGB(rgb,0,width,0,0, width,height);

			for(int i=0;i<rgb.length;i++){
				// The arithmetic shift gives a negative value for high alpha, but multiplying by
				// 0x1000000 restores the same top byte; for example 0x80102030 becomes 0x80EFDFCF.
				int alpha = ((rgb[i] & 0xFF000000) >> 24)*0x1000000;
				int r = 0xFF - ((rgb[i] & 0xFF0000) >> 16);
				int g = 0xFF - ((rgb[i] & 0x00FF00) >> 8);
				int b = 0xFF - (rgb[i] & 0x0000FF);
				rgb[i] =alpha +  r * 0x10000 +  g * 0x100 + b;
			}
			// The inverted pixels are built as a new image with alpha kept.
			return new Bitmap(Image.createRGBImage(rgb, width, height, true));
		}

		public static void drawOverlay(CanvasPainter p, DisplayPane dp, int frame, int iconType,
				   boolean debug){

			int currentFrame = frame;
			// Each icon is loaded through the display pane's class only while its cache field is
			// null.
			if(mapIcon == null){
				mapIcon = Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_map." + Bitmap.imageExtension));
			}
			if(gpsIcon == null){
				gpsIcon = Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_gps." + Bitmap.imageExtension));
			}
			if(fileIcon == null){
				fileIcon = Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_file." + Bitmap.imageExtension));
			}
			if(phoneIcon == null){
				phoneIcon = Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_phn." + Bitmap.imageExtension));
			}
			if(arrowIcons == null){
				arrowIcons = new Bitmap[]{
					Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_arw1." + Bitmap.imageExtension)),		
					Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_arw2." + Bitmap.imageExtension)),		
					Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_arw3." + Bitmap.imageExtension)),		
					Bitmap.decode(HtmlTagUtil.loadResource( dp.getClass(),"com_arw4." + Bitmap.imageExtension))		
				};
			}
			try {
				p.beginPaint();
				final int width = dp.getViewWidth();
				final int height = dp.getViewHeight();
				final int phoneWidth = phoneIcon.getWidth();
				final int arrowWidth = arrowIcons[0].getWidth();

				// Draw icons
				p.drawImage(phoneIcon, (width-arrowWidth)/2 - phoneWidth, height-phoneIcon.getHeight());
				// iconType 1 selects the map icon, 2 the GPS icon, and any other value the file
				// icon.
				if( iconType == 1){
					p.drawImage(mapIcon, (width-arrowWidth)/2 + arrowWidth, height-mapIcon.getHeight());
				} else if( iconType == 2){
					p.drawImage(gpsIcon, (width-arrowWidth)/2 + arrowWidth, height-gpsIcon.getHeight());
				} else {
					p.drawImage(fileIcon, (width-arrowWidth)/2 + arrowWidth, height-fileIcon.getHeight());
				}

				// frame selects the image of the arrow animation
				int aniIndex = currentFrame % arrowIcons.length;
				p.drawImage(arrowIcons[aniIndex],
						(width-arrowWidth)/2,
						height-arrowIcons[aniIndex].getHeight());
				// Any exception thrown earlier in this block skips endPaint and is swallowed.
				p.endPaint(debug);
				// currentFrame is a local copy, so this increment has no effect outside the method.
				currentFrame++;

			} catch(Exception e){}			


		}
		public static String fromBytes(byte[] buf, int pos,int len){
			try {
				if(getEncoding()!=null){
					// The bytes from pos to pos + len are decoded with the shared charset; if that
					// throws, the platform default is used.
					return new String(buf,pos,len,getEncoding());
				}
			} catch(Exception exc){}
			return new String(buf,pos,len); 
		}

		public static byte[] encodeToBytes(String str) {
			try {
				// Encodes with the shared charset, falling back to the platform default encoding
				// if that throws.
				return str.getBytes(getEncoding());
			} catch(Exception exc){}
			return str.getBytes();
		}

		public static void resetCache(){
			// Clearing the fields makes the next drawOverlay call load every icon again.
			AppCommon.mapIcon = null;
			AppCommon.gpsIcon = null;
			AppCommon.fileIcon = null;
			AppCommon.phoneIcon = null;
			AppCommon.arrowIcons = null;
		}

		public static int resolveIndex(Bitmap img, Class theClass, boolean verbose){
			// Always return -1
			return -1;
		}
	}

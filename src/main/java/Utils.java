import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A collection of static utility methods.
 */
public class Utils extends AppCommon{
	/**
	 * Formats an offset from 0 given in ms (milliseconds) to various formats:
	 *  -0: The full time hours.mm.ss.hs.
	 *  -2: The number of milliseconds.
	 *  -Other: The hours followed by the fraction of the hour (in 1/100000 hours).
	 */
	public static String formatOffset(int n, int style) {
		// The sign is written first and the magnitude formatted after, so every style except 2
		// starts with '+' or '-'. Integer.MIN_VALUE stays negative after Math.abs and yields
		// negative fields.
		StringBuffer buf = new StringBuffer();
		if (n < 0) {
			buf.append("-");
		} else {
			buf.append("+");
		}
		n = Math.abs(n);
		if (style == 0) {
			buf.append(n / 3600000); // hours
			buf.append(".");
			int mm = (n % 3600000) / 60000;
			if (mm < 10) {
				buf.append("0");
			}
			buf.append(mm); // minutes
			buf.append(".");
			int ss = (n % 60000) / 1000;
			if (ss < 10) {
				buf.append("0");
			}
			buf.append(ss); // seconds
			buf.append(".");
			int hs = (n % 1000) / 10;
			if (hs < 10) {
				buf.append("0");
			}
			buf.append(hs);
		} else if (style == 2) {
			buf.append(n);
			// Remove plus sign.
			if (buf.charAt(0) == '+') {
				buf.deleteCharAt(0);
			}
		} else {
			buf.append(n / 3600000); // hours
			buf.append(".");
			// Dividing the remainder by 36 gives units of 1/100000 hour, since one hour is 3600000
			// ms; 5400000 ms gives "+1.50000", and 36 ms after the hour "+1.00001".
			String fraction = "0000" + (n % 3600000) / 36;
			buf.append(fraction.substring(fraction.length() - 5)); // fraction of the hour
		}
		// The whole result is URL encoded, so the leading '+' comes out as "%2B" rather than
		// staying a literal plus.
		return AppCommon.urlEncode(buf.toString());
	}

	/**
	 * Parses an number and returns the value as an int. The 
	 * number is base 10. Returns the default value 
	 * if it is in an invalid format.
	 *
	 * @param s  the string to parse as an int
	 * @param defaultValue  the default value
	 * @return the int value of the string or defaultValue
	 *         if an error occurred
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		return parseIntRadix(s, 10, defaultValue);
	}

	/**
	 * Parses an number and returns the value as an int. Returns the default value 
	 * if it is in an invalid format.
	 *
	 * @param s  the string to parse as an int
	 * @param radix  the radix
	 * @param defaultValue  the default value
	 * @return the int value of the string or defaultValue
	 *         if an error occurred
	 */
	public static int parseIntRadix(String s, int radix, int defaultValue) {
		try {
			// Any failure, including a null string, a bad radix or a value out of int range, falls
			// through to defaultValue.
			return Integer.parseInt(s.trim(), radix);
		} catch (Exception e) {
			return defaultValue;
		}
	}
  

	/**
	 * Returns the numbered field in the string parsed as a base 10 int.
	 * The string consists of fields separated by a character.
	 *
	 * @param s the string to get the field from
	 * @param field the field number to get (starting from 1)
	 * @param ch the character that separates the fields
	 * @param defaultValue the value returned if the field is missing or invalid
	 * @return the int value contained in the field or defaultValue
	 */
	public static int getFieldInt(String s, int field, char ch, int defaultValue) { 
		// A missing field gives null from getField, and that null makes parseIntRadix return
		// defaultValue.
		return parseIntRadix(getField(s, field, ch, true), 10, defaultValue); 
	}

	/**
	 * Returns the numbered field in the string. The string consists
	 * fields separated by a character. If the the specified field 
	 * number is larger than the number of fields in the string, the
	 * method will return null.
	 *
	 * @param s the string to get the field from
	 * @param field the field number to get (starting from 1)
	 * @param ch the character that separates the fields
	 * @param trim if that characters around the field should be removed
	 * @return the string value contained in the field 
	 */
	public static String getField(String s, int field, char ch, boolean trim) {
		if (s == null) {
			return null;
		}

		int curPos = 0; // Position of the first character in the field
		int strPos = -1; // Position of the last character +1 in the field

		// Each pass moves past the previous separator; for field 3 of "a,b,c" the passes end at
		// indices 1, 3 and then the string end. A field of zero or less leaves strPos at -1, and
		// substring then throws.
		for (int i = 0; i < field; i++) {
			curPos = strPos + 1;
			strPos = s.indexOf(ch, curPos);
			if (strPos == -1) {
				// Only the requested field may run to the end of the string; a missing separator
				// before it means the string has too few fields.
				if (i == field - 1) {
					// Last parameter does not require separator.
					strPos = s.length();
				} else {           
					return null;
				}
			}
		}

		String result = s.substring(curPos, strPos);
		if (trim) {
			result = result.trim();
		}
		return result;
	}

	public static String getParam(String p, String name, char paramSep, char equalSign) {
		return findParamValue(p, name, paramSep, equalSign, false);
	}

	/**
	 * Finds a named value in the parameter string. The string consists of 
	 * key value pairs. They are terminated by paramSep while keys 
	 * and values are separated by equalSign. Ex: What=Now&Which=Anyway
	 * for paramSep='&' and equalSign='=' consists of the parameters 
	 * "What" with value "Now" and "Which" with value "Anyway". The method
	 * allows for spaces around the keys and values.
	 *
	 * @param p the parameter string to get the value from
	 * @param name the name of the parameter (key) 
	 * @param paramSep the separator between parameters
	 * @param equalSign the separator between key and value
	 * @param ignoreCase is true only if the case is ignored.
	 * @return the value of the parameter with given name or
	 * null if the parameter is not found
	 */
	public static String findParamValue(String p, String name, 
			char paramSep, char equalSign, boolean ignoreCase) {
		int counter = 1;
		// Terminate with paramsep.
		p += paramSep;
		while (true) {
			// Parameters are separated by paramSep (trailing is ignored)
			String param = getField(p, counter, paramSep, true);
			if (param == null) {
				break;
			}
			// Add equalsign in case it does not exist (end of params)
			String paramName = getField(param + equalSign, 1, equalSign, true);
			// Name should always exist
			if (paramName != null) {
				if (ignoreCase) {
					// The search name is lowercased on every match attempt so both sides are
					// compared in the same case.
					paramName = paramName.toLowerCase();
					name = name.toLowerCase();
				}
				if (paramName.compareTo(name) == 0) {
					// Only the text up to the next equalSign is returned, so in "a=b=c" the value
					// of "a" is "b". The first matching key wins.
					return getField(param + equalSign, 2, equalSign, true);
				}
			}
			counter++;
		}
		return null;
	}

	/**
	 * Get parameter value by name
	 * 
	 * @param p
	 *            parameter string: parameter1=value1&parameter2=value2&....
	 * @param name
	 *            parameter name
	 * @return value of the specified parameter
	 */
	public static String getParameter(String p, String name) {
		return getParam(p, name, '&', '=');
	} 
	
	/**
	 * Searches for the parameter in the '&'-separated form and, if it is
	 * not found, using the "?"-style. I.e. "?x=9" 
	 * 
	 * @param p  the parameter string
	 * @param name the name of the parameter/key
	 * @return the value of the parameter or null if no such parameter
	 *         exists
	 */
	public static String getParameterOrQuery(String p, String name) {
		String resValue = getParam(p, name, '&', '=');
		if (resValue == null) {
			// In the fallback, '?' is treated as the pair separator, so "path?x=9&y=2" yields
			// "9&y=2" for x; everything from the first '&' is then cut off.
			resValue = getParam(p, name, '?', '=');
			if (resValue != null) {
				int last = resValue.indexOf('&', 0);
				if (last >= 0) {
					resValue = resValue.substring(0, last);
				}
			}
		}
		return resValue;
	}

	/**
	 * Appends the given value using the specified name as key to the given url.
	 * The url may not use a separator character and the tag may not use the
	 * '=' and '&' character.
	 *
	 * @param uri the url part
	 * @param tag the tag to append
	 * @param value the value
	 * @param enc if the value should be encoded
	 * @return the resulting uri
	 */
	public static String appendParam(String uri, String tag, String value, boolean enc) {
		String resUri = uri;
		try {
			// The first parameter is joined with '?' and later ones with '&', based only on
			// whether the uri already holds a '?'.
			if (resUri.indexOf("?") == -1) {
				resUri += "?" + tag + "=" + ((enc ? AppCommon.urlEncode(value) : value));
			} else {
				resUri += "&" + tag + "=" + ((enc ? AppCommon.urlEncode(value) : value));
			}
		} catch (Exception exc) {
		}
		return resUri;
	}

	/**
	 * One below Integer.MAX_VALUE keeps low + high in sqrt from overflowing once both are widened to
	 * long.
	 */
	private static final int MAX = Integer.MAX_VALUE - 1;

	/**
	 * Gets the distance between a pair of points. Approximately scales the 
	 * x and y coordinates by dividing x by 45 and y by 30.
	 *
	 * @param x1 the x-coordinate of the first point
	 * @param y1 the y-coordinate of the first point
	 * @param x2 the x-coordinate of the second point
	 * @param y2 the y-coordinate of the second point
	 * @return the distance between (x1, y1) and (x2, y2)
	 */
	public static int distanceApprox (int x1, int y1, int x2, int y2) {
		// The scaling happens before squaring, so offsets under 45 in x or under 30 in y count as
		// zero; (90, 60) gives 2 and 2, and the result is 3.
		long dx = Math.abs(x1 - x2)/45;
		long dy = Math.abs(y1 - y2)/30; 
		if(dx == 0 && dy == 0){
			return 0;
		}
		// sqrt rounds up, so the distance rounds up too; squares 4 + 4 = 8 give 3, not 2.
		return (int)sqrt(dx * dx + dy * dy);
	}

	/**
	 * Integer square root (rounded up) by binary search. Returns -1 if
	 * no value is found.
	 */
	public static long sqrt(long n){
		// The search covers 1..MAX; n of zero or less returns -1. The caller checks the zero case
		// first for that reason.
		long low =1; 
		long high = MAX; 
		long current = 0; 
		while(low < high) {
			current = (low+high)>>1;
			long square = current*current; 
			// current is the ceiling root exactly when (current-1)^2 < n <= current^2; for n = 8
			// this holds at current = 3.
			if(n <= square && n > (current-1)*(current-1)){
				return current; 
			} else if(square>n){
				high = current;
			} else {
				low = current+1;
			}
		}
		return -1;
	}

	public static byte[] readStream(InputStream stream, boolean ignoreNull){
		try {
			if(stream!=null){
				ByteArrayOutputStream bin = new ByteArrayOutputStream();
				int b=0; 
				// Reading stops at the first zero byte when ignoreNull is set
				while((b=stream.read())!=-1 && (!ignoreNull || b != 0)){
					bin.write(b);
				}
				return bin.toByteArray();
			} else {
				return null;
			}
		} catch(Exception exc){
			return null;
		}
	}

	/**
	 * Extracts the path from a URL
	 * *if* the URL starts, ex with "http://domain/path" 
	 * returns "/path"
	 *
	 * @param url the URL to remove the scheme and host from
	 * @return the path part of the URL
	 */
	public static String getPath(String url) {
		int pos = url.indexOf("://");
		if (pos == -1) {
			return url;
		}
		pos = url.indexOf('/', pos + 3);
		if (pos == -1) {
			return url.substring(url.indexOf("://") + 3);
		}
		return url.substring(pos);
	}

	/**
	 * Extracts the directory path from a URL
	 * *if* the URL starts, ex with "http://domain/path/to/dir/"
	 * returns "/path/to/dir"
	 *
	 * @param url the URL to remove the scheme, host, and filename from
	 * @return the resulting URL
	 */
	public static String getDirectory(String url){
		String urlPath = getPath(url);
		int lastPos = 0;
		int nextPos = 0;
		int finalPos = urlPath.length();
		// finalPos ends at the last '/' past index 0, so the trailing file or slash is dropped:
		// "/a/b/c" gives "/a/b". A path with no later slash is returned whole.
		while((nextPos = urlPath.indexOf('/', lastPos+1)) != -1){
			lastPos = nextPos;
			finalPos = nextPos;
		}
		return urlPath.substring(0, finalPos);
	}

	/**
	 * Extracts the hostname from a URL
	 * ex, gets "domain" from "http://domain/path/"
	 *
	 * @param url the url that should have the host extracted
	 * @return the hostname of the url
	 */
	static String getHost(String url) {
		int pos = url.indexOf("://");
		if (pos == -1) {
			return "";
		}
		pos = url.indexOf('/', pos + 3);
		if (pos == -1) {
			return url.substring(url.indexOf("://") + 3);
		} 
		// The host runs from just after "://" to the first '/', so any port stays part of it.
		return url.substring(url.indexOf("://") + 3, pos);
	} 

	/**
	 * Extracts the scheme from a URL
	 * ex, gets "http" from "http://domain/path/"
	 *
	 * @param url the url to extract the scheme from
	 * @return the schemename of the url
	 */
	static String getScheme(String url){
		int pos = url.indexOf("://");
		if (pos == -1) {
			return "";
		} 
		return url.substring(0, pos);
	}

	/**
	 * Resolves a relative URL to an absolute one by prefixing it with
	 * the base taken from the given HostCallbacks.
	 * 
	 * @param userInput the url that needs to be resolved
	 * @param base The HostCallbacks that contain the resolving used for the inputurl
	 * @return resolved absolute path to resource
	 */
	static String resolveUrl(HostCallbacks base, String userInput) {     
		try {
			// System protocol links are considered absolute
			if( userInput.startsWith("device:") || userInput.startsWith("http://") || userInput.startsWith("https://") || userInput.startsWith("file://") ||
					userInput.startsWith("mailto:") || userInput.startsWith("tel:")  || userInput.startsWith("mmsto:")){
				return userInput;
			} 
			// Append base and return it
			return new StringBuffer().append(base.getUrl(1)).append(userInput).toString();
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns the hue, saturation, or value component
	 * of this color depending on the value of component. 
	 *
	 * @param component index in teh array 
	 * @param rgb the color
	 * @return the RGB components of the HSV color
	 */
	public static float getHsvComponent(int component, int rgb) {
		// Only the low 24 bits are read, so any alpha byte is ignored.
		return rgbToHsvComponent(component, (rgb >> 16) & 0xFF, (rgb >>  8) & 0xFF, rgb & 0xFF);
	} 

	/**
	 * Gets a component of an RGB value converted to the HSV (hue, saturation, and
	 * value) color model.
	 *
	 * @param component the component to return, where 0 represents hue,
	 *         1 represents saturation, and 2 represents value.
	 * @param r the red component of a color value (0-255) 
	 * @param g the green component of a color value (0-255) 
	 * @param b the blue component of a color value (0-255)
	 * @return the HSV float representation for one of the components
	 */
	public static float rgbToHsvComponent(int component, int r, int g, int b) {
		float min, max, chroma, h, s, v, red, blue, green;
		// Finding rgb: impossible with int arithmetic
		red = (r / 255.0f );
		green = (g / 255.0f );
		blue = (b / 255.0f );
		if(red > green){
			if(red>blue){
				max = red;
			} else {
				max = blue;
			}
		} else {
			if(green > blue){
				max = green; 
			} else {
				max = blue;
			}
		}
		if(red<green){
			if(red<blue){
				min=red;
			} else {
				min=blue;
			}
		} else {
			if(green<blue){
				min=green;
			} else {
				min=blue;
			}
		}
		chroma = max-min;
		v=max;
		// Saturation
		if(v==0){
			s=0;
			h=0;
		} else {            
			s=chroma/v;
			// Finding hue
			float rs,gs,bs;
			// With chroma at zero the color is grey and its hue is reported as 0.
			if(chroma!=0){
				rs=(v-red)/chroma;
				gs=(v-green)/chroma;
				bs=(v-blue)/chroma;
			} else {
				rs=0;gs=0;bs=0;
			}
			if(max == red){
				h=60*(bs-gs);
			} else if(max==green){
				h=60*(2f+rs-bs);
			} else {
				h=60*(4f+gs-rs);
			}
			// The red-dominant case can give a negative hue, e.g. -60 for magenta-like colors; it
			// is wrapped into 0..360.
			if(h<0){
				h= 360 + h;
			}

		}
		if(component == 0){
			return h;
		} else if(component == 1){
			return s;
		}
		return v;
	}


	/**
	 * Converts a hsv value to rgb.
	 *
	 * @param h the hue
	 * @param s the saturation
	 * @param v the value
	 * @return the RGB representation of the HSV components
	 */
	public static int hsvToRgb(float h, float s, float v){
		int hi; 
		float r,g,b,f,p,q,t;
		//  Cleaning up
		if(h>=360){
			h-=360;
		}
		if(h<0){
			h+=360;
		}
		if(s>1){
			s=1;
		}
		if(s<0){
			s=0;
		}
		if(v>1){
			v=1;
		}
		if(v<0){
			v=0;
		} 
		if(s==0){
			// Grey
			return (int)(v*255) << 16 | (int)(v*255) << 8 | (int)(v*255);
		}
		hi=(int)(Math.floor(h/60f));
		f = h/60f - hi;
		p = v * (1-s);
		q = v * (1-s*f); 
		t = v * (1-s*(1-f));
		switch(hi){
		case 0: 
			r = v;
			g = t;
			b = p;
			break;
		case 1: 
			r = q;
			g = v;
			b = p;
			break;
		case 2: 
			r = p;
			g = v;
			b = t;
			break;
		case 3: 
			r = p;
			g = q;
			b = v;
			break;
		case 4: 
			r = t; 
			g = p;
			b = v;
			break;
		case 5:          
			r = v;
			g = p; 
			b = q;
			break;
		default: 
			r = 0; g=0; b=0;
		}
		// Channels are truncated, not rounded, so a round trip through HSV can lose one step per
		// channel.
		return ((int)(r*255)) << 16 | ((int)(g*255))<<8 | ((int)(b*255));
	}
	
	
	
	/**
	 * Draws a frame of color c around the x,y,width,height area . 
	 * 
	 * @param x The x of the frame.
	 * @param y The y of the frame.
	 * @param width The width of the frame.
	 * @param height The height of teh frame.
	 * @param color The color of the base frame.
	 * @param font The font used to determine the size of the frame.
	 */
	public static void drawBevelFrame(CanvasPainter g, AppFont font, int color, 
			int x, int y, int width, int height){
		final float bevelFactor = 0.15f; 
		final float shadowFactor = 0.10f; 
		g.setColor(color);
		g.fillRect(x, y, width, height);
		int LINE_HEIGHT = font.getHeight() + 4;
		// With a font taller than 2 pixels these stay positive; a zero bevelSize or shadowSize would
		// make the delta divisions throw.
		int bevelSize = (int)(LINE_HEIGHT*bevelFactor);
		int shadowSize = (int)(LINE_HEIGHT*shadowFactor);

		int red = (color>>16)&0xFF;
		int green = (color>>8)&0xFF;
		int blue = color&0xFF;
		int deltaR = (80-red)/bevelSize;
		int deltaG = (80-green)/bevelSize;
		int deltaB = (80-blue)/bevelSize;
		for(int i = 0; i < bevelSize; i++){
			// The bevel starts at gray 80 on the outer line and steps toward the base color on
			// each inner line.
			g.setColorRgb((80-deltaR*i), (80-deltaG*i), (80-deltaB*i));
			g.drawLine(x + i, y+i, x+width-1, y+i);
			g.drawLine(x + i, y+i, x+i, y+height-1-i);
		}
		// The shadow edge uses the base color with saturation scaled by 0.77.
		int shadowColor = hsvToRgb(getHsvComponent(0, color), getHsvComponent(1, color)*0.77f,getHsvComponent(2, color));
		red = (shadowColor>>16)&0xFF;
		green = (shadowColor>>8)&0xFF;
		blue = shadowColor&0xFF;
		deltaR = (80-red)/shadowSize;
		deltaG = (80-green)/shadowSize;
		deltaB = (80-blue)/shadowSize;

		for(int i = 0; i < shadowSize; i++){
			g.setColorRgb((80-deltaR*i), (80-deltaG*i), (80-deltaB*i));
			g.drawLine(x + i, y+height-1-i, x+width-1-i, y+height-1-i);
			g.drawLine(x + width-1-i, y+i, x+width-1-i, y+height-1-i);
		}
	}
	
	/**
	 * Decodes the given byte array to a string using the current 
	 * encoding.
	 * 
	 * @param buf the buffer to decode
	 * @param pos the position to start decoding from (counting from 0)
	 * @param len the number of bytes to decoded (not the position)
	 * @return the String with the decoded characters
	 */
	public static String fromBytes(byte[] buf, int pos,int len){
		return AppCommon.fromBytes(buf, pos, len);
	}
	
	/**
	 * Encodes the given String to a byte array (using the current 
	 * encoding if any)
	 * 
	 * @param str The String to encdoe
	 * @return The byte array with the encoded bytes
	 */
	public static byte[] encodeToBytes(String str){
		return AppCommon.encodeToBytes(str);
	}
	
	/**
	 * Extracts a tile from the given image. The tile is located 
	 * by the given index 1 being the first tile.
	 * 
	 * @param img The image to extract the tile from
	 * @param index The index of the tile starting from 1
	 * @return The tile found
	 */
	public static Bitmap extractTile(Bitmap img, int index) {
		// Tiles are square; both sides are derived from the image width.
		final int TILE_WIDTH = img.getWidth() / 10;
		// The image is read as a grid 10 tiles wide; index 1 is the top-left tile and index 11
		// starts the second row.
		final int TILE_HEIGHT = img.getWidth() / 10;
		Bitmap tileImage = Bitmap.create(TILE_WIDTH, TILE_HEIGHT);
		CanvasPainter gr = tileImage.getGraphics();
		if(Bitmap.isAnimated()){
			// Transparent still tiles
			gr.setColor(0xFF00FF);
			gr.fillRect(0,0, TILE_WIDTH, TILE_HEIGHT);
		} else {
			Bitmap cropped = Bitmap.cropImage(img, TILE_WIDTH*((index-1)%10), TILE_HEIGHT*((index-1)/10), TILE_WIDTH, TILE_HEIGHT);
			// When cropping works its result is returned directly and the drawn tile is not used.
			if(cropped != null) return cropped;
		}
		gr.drawImageClipped(img,  0, 0, // DEST X, Y
				TILE_WIDTH*((index-1)%10), TILE_HEIGHT*((index-1)/10), // clip X, Y 
				TILE_WIDTH, TILE_HEIGHT); // clip W H 
		// Magenta pixels become transparent, which is why the animated case fills the tile with
		// that color.
		tileImage.makeTransparent(0xFF00FF);
		return tileImage;
	}
}

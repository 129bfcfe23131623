import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class CookieManager {
	private CookieStore store;
	private static CookieManager instance = null;

	public static CookieManager getInstance() {
		if (instance == null)
			instance = new CookieManager();
		return instance;
	}

    private CookieManager() {
		this.store = null;
		try {
			initStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns false when the name or value is missing, when the given domain does not cover the
	 * origin host or is a top-level domain alone, or when the store rejects the cookie. The
	 * domain defaults to the origin host and the path to the origin directory.
	 */
	public boolean storeCookie(String cookieStr, String origin) {
		CookieEntry cookie = new CookieEntry();
		boolean result = true;

		cookie.name = parseName(cookieStr);
		cookie.value = parseValue(cookieStr);
		if (cookie.name == null || cookie.value == null) {
			cookie.clear();
			cookie = null;
			return false;
		}

		cookie.expires = getExpires(cookieStr);
		cookie.secure = getSecureFlag(cookieStr);
		String domain = getDomain(cookieStr);
		if (domain == null) {
			domain = Utils.getHost(origin);
		} else if (!domainMatches(Utils.getHost(origin), domain)
				// a domain of one label alone (a top-level domain) is refused unless it is the host
				|| (domain.indexOf('.', 1) < 0 && !domain.equalsIgnoreCase(Utils.getHost(origin)))) {
			cookie.clear();
			cookie = null;
			return false;
		}
		String path = getPath(cookieStr);
		if (path == null)
			path = Utils.getDirectory(origin);

		// Long.MAX_VALUE marks a session cookie with no expiry, so it is never treated as expired
		// here.
		if (cookie.expires != Long.MAX_VALUE && cookie.expires <= System.currentTimeMillis()) {
			cookie.active = false;
		} else {
			cookie.active = true;
		}
		
		// The store copies the entry before keeping it, so clearing this local object afterwards
		// does not touch what was stored.
		if (this.store.addCookie(cookie, domain, path) == -1) {
			result = false;
		}

		cookie.clear();
		cookie = null;
		path = null;
		domain = null;
		return result;
	}

	/**
	 * Builds "name=value; name2=value2" from every active cookie whose domain covers the host and
	 * whose path prefixes the origin directory. Secure cookies are sent only over https. Returns
	 * an empty string when nothing matches and null when the store is missing or an error occurs.
	 */
	public String getCookieHeader(String origin) {
		String result = null;
		
		if (this.store == null)
			return null;
		try {
			String host = null;
			String path = null;
	
			boolean secureConnection = false;
			boolean needSemicolon = false;
			long time;
			char semicolon[] = {';', ' '};
			char equal[] = {'='};
			
			if (origin.regionMatches(true, 0, "https://", 0, 8)) {
				secureConnection = true;
			}
	
			host = Utils.getHost(origin);
			path = Utils.getDirectory(origin);
			
			StringBuffer headerBuf = new StringBuffer();
	
			// get the current time
			time = System.currentTimeMillis();
	
			for (int i = 0; i < getDomainCount(this.store); i++) {
				DomainEntry domainEntry = this.store.getDomainEntry(i);
				if (domainEntry.matchesDomain(host)) {
					for (int j = 0; j < getPathCount(domainEntry); j++) {
						PathEntry pathEntry = domainEntry.getPathEntry(j);
						if (pathEntry.matchesPath(path)) {
							for (int k = 0; k < getCookieCount(pathEntry); k++) {
								CookieEntry cookieEntry = pathEntry
								.getCookieEntry(k);
								// Expired cookies are deactivated in place rather than removed.
								// They are skipped here and left out of the next save.
								if (cookieEntry.expires <= time) {
									cookieEntry.active = false;
									continue;
								}
	
	
								// check to see if it's secure or not
								if (cookieEntry.secure == 1) {
									// this should be a secure connection
									if (secureConnection == false) {
										continue;
									}
								}
								if (needSemicolon) {
									headerBuf.append(semicolon);
								}
								needSemicolon = true;
								headerBuf.append(cookieEntry.name);
								headerBuf.append(equal);
								headerBuf.append(cookieEntry.value);
							}
						}
					}
				}
			}
			host = null;
			path = null;
			result = new String(headerBuf);
			headerBuf = null;
		} catch(Exception e) {
		}
		return result;
	}

	private void releaseStore() {
		if(this.store != null) {
			this.store.clear();
			this.store = null;
		}
	}

	/**
	 * Takes the specified String and tries to extract a cookie name. It
	 * assumes the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private static String parseName(String input) {
		String name = null;
	
		try {
			String substr = Utils.getField(input, 1, ';', false);
			if (substr != null) {
				name = Utils.getField(substr, 1, '=', true);
				substr = null;
			}
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Takes the cookie string and tries to extract a cookie value. It assumes
	 * the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private static String parseValue(String input) {
		String value = null;
	
		try {
			String substr = Utils.getField(input, 1, ';', false);
			if (substr != null) {
				value = Utils.getField(substr, 2, '=', true);
				substr = null;
			}
		} catch (Exception e) {
		}
		return value;
	}

	/** The days of the week as used in the cookie date format. */
	static String[] dayNames = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	/** The months as used in the cookie date format. */
	static String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Takes the date string and tries to set the day in the calendar.
	 */
	private static boolean parseDayOfWeek(Calendar calendar, String input) {
		boolean result = false;
		
		for (int i = 0; i < dayNames.length; i++) {
			if (input.startsWith(CookieManager.dayNames[i])) {
				// Calendar.DAY_OF_WEEK counts Sunday as 1, which matches dayNames order plus one.
				calendar.set(Calendar.DAY_OF_WEEK, (i+1));
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Takes the date string and tries to set the calendar accordingly.
	 */
	private static boolean parseDate(Calendar calendar, String input) {
		String substr = Utils.getField(input, 1, '-', true);
		if (substr == null) {
			return false;
		}
		calendar.set(Calendar.DATE, Integer.parseInt(substr));
		substr = null;

		substr = Utils.getField(input, 2, '-', true);
		if (substr == null) {
			return false;
		}
		else {
			// An unknown month name leaves the calendar month unchanged, and parsing still
			// succeeds.
			for (int i = 0; i < monthNames.length; i++) {
				if (substr.equals(monthNames[i])) {
					calendar.set(Calendar.MONTH, i);
					break;
				}
			}
		}
		substr = null;

		substr = Utils.getField(input, 3, '-', true);
		if (substr == null) {
			return false;
		}
		calendar.set(Calendar.YEAR, Integer.parseInt(substr));
		substr = null;
		return true;
	}

	/**
	 * Takes the time string and tries to set the calendar accordingly.
	 */
	private static boolean parseTime(Calendar calendar, String input) {
		// parse the time
		String substr = Utils.getField(input, 1, ':', true);
		if (substr == null) {
			return false;
		}
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(substr));
		substr = null;

		substr = Utils.getField(input, 2, ':', true);
		if (substr == null) {
			return false;
		}
		calendar.set(Calendar.MINUTE, Integer.parseInt(substr));
		substr = null;

		substr = Utils.getField(input, 3, ':', true);
		if (substr == null) {
			return false;
		}
		calendar.set(Calendar.SECOND, Integer.parseInt(substr));
		substr = null;

		return true;
	}

	/**
	 * Takes the date/time string and tries to set the calendar accordingly.
	 */
	private static boolean parseDateTime(Calendar calendar, String input) {
		// parse the date
		String substr = Utils.getField(input, 1, ' ', false);
		if (substr != null) {
			if (parseDate(calendar, substr) == false) {
				substr = null;
				return false;
			}
		} else {
			return false;
		}
		substr = null;

		substr = Utils.getField(input, 2, ' ', false);
		if (substr != null) {
			if (parseTime(calendar, substr) == false) {
				substr = null;
				return false;
			}
		} else {
			return false;
		}
		substr = null;
		
		return true;
	}

	/**
	 * Takes the expire date string and tries to generate a time value. The
	 * string is assumed to be in the format: Wdy, DD-Mon-YYYY HH:MM:SS GMT
	 */
	private static long parseExpires(String input) {
		// Long.MAX_VALUE is returned when the date cannot be parsed, so the cookie is treated as a
		// session cookie. The date is read in GMT, whatever the device's time zone.
		long result = Long.MAX_VALUE;
		
		// identify the parts of the date
		// has format Wdy, DD-Mon-YYYY HH:MM:SS GMT
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		String substr = Utils.getField(input, 1, ',', true);
		if (substr != null) {
			parseDayOfWeek(calendar, substr);
		}
		substr = null;
	
		substr = Utils.getField(input, 2, ',', false);
		if (substr != null) {
			int i = 0;
			// Skips the blank that follows the comma, as in "Wdy, DD-Mon-YYYY".
			while (substr.charAt(i) == ' ') {
				i++;
			}
			if (parseDateTime(calendar, substr.substring(i))) {
				result = calendar.getTime().getTime();
			}
		}
		substr = null;
		return result;
	}

	/**
	 * Takes the cookie string and tries to extract an expires date. It assumes
	 * the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private long getExpires(String input) {
		String expire = "expires";
		long value = Long.MAX_VALUE;
	
		try {
			String result = Utils.findParamValue(input, expire, ';', '=', true);
			if (result != null) {
				value = parseExpires(result);
				expire = null;
				result = null;
			}
		} catch (Exception e) {
			value = Long.MAX_VALUE;
		}
		return value;
	}

	/**
	 * Takes the cookie string and tries to extract a cookie domain. It assumes
	 * the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private static String getDomain(String input) {
		return Utils.findParamValue(input, "domain", ';', '=', true);
	}

	/**
	 * Takes the cookie string and tries to extract a cookie path. It assumes
	 * the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private static String getPath(String input) {
		return Utils.findParamValue(input, "path", ';', '=', true);
	}

	/**
	 * Takes the cookie string and tries to extract a secure flag. It assumes
	 * the string is in the form:
	 * cookieName=cookieValue;[expires=cookieExpireDate; [domain=cookieDomain;
	 * [path=cookiePath; [secure]]]]
	 */
	private static byte getSecureFlag(String input) {
		byte result = 0;	
		String substr;
		int i = 1;

		// Scans every ';' field, the name=value pair included, until a field equals "secure"
		// ignoring case.
		while((substr = Utils.getField(input, i, ';', true)) != null) {
			if (substr.equalsIgnoreCase("secure")) {
				result = 1;
			}
			substr = null;
			if(result == 1) break;
			i++;
		}
		return result;
	}

	/**
	 * initialize the cookie store. It will try and load anything from the cached
	 * cookie data and add it to the store.
	 */ 
	private boolean initStore() {
		if(this.store != null) {
			releaseStore();
			this.store = null;
		}
		this.store = new CookieStore();
		if(this.store == null) return false;
		return this.store.load();
	}
	/**
	 * The CookieStore wrapper class. It holds the domain entries and saves
	 * them to the cache. Cookies with the same name, domain, and path
	 * replace (update) each other.
	 */
	private class CookieStore {
		private Vector domains;
		/** The domain count. */
		private int domainCount;
		/** The total cookie count. */
		private int cookieCount;
		private final CookieManager owner;

		/** CookieStore constructor */
		private CookieStore() {
			super();
			this.owner = CookieManager.this;
			domains = null;
			domainCount = 0;
			cookieCount = 0;
		}

		/** add a domain entry to the domains. */
		boolean addDomain(DomainEntry domain) {
			if (domain == null) return false;

			if (domains == null) {
				domains = new Vector();
				domainCount = 0;
	        }
			this.domains.addElement(domain);

			domainCount++;

			return true;
		}

		/** add the cookie to the store */
		int addCookie(CookieEntry cookie, String domain, String path) {
			DomainEntry domainEntry = null;
			int result = -1;
			
			if (cookie == null || domain == null || path == null) {
				return -1;
			}

			if (this.domains != null) {
				for (int i = 0; i < domainCount; i++) {
					if (getDomainName(getDomainEntry(i)).equals(domain)) {
						domainEntry = getDomainEntry(i);
						break;
					}
				}
			}
			if (domainEntry == null) {// no such domain was found, add one
				if (cookie.active == true) { // don't bother adding an entry if it's expired
					domainEntry = this.owner.new DomainEntry(domain);
					addDomain(domainEntry);
				}
			}

			if (domainEntry != null) {
				result = domainEntry.addCookie(cookie, path);
				if (result != -1) {
					if (result == 1)
						cookieCount++;
					save();
				}
			}
			domainEntry = null;

			return result;
		}
		
		/**
		 * Reads the cache as a series of [int 100][domain]\n[domain body] records until an
		 * exception ends the loop. That exception is the normal way to stop once the data runs
		 * out. Domains read before a bad record are kept, unless no domain or cookie was loaded.
		 */
		boolean load() {
			boolean result = false;
			int i = 0, lineEnd = 0, strLen = 0;
			byte[] storeBytes;
			String domainName = null;

			storeBytes = null;
			try {
				storeBytes = RecordStoreUtil.loadCachedBytes();
				if (storeBytes == null) {
					return result;
				}
				i = 0;
				int fileLen = storeBytes.length;
				// domain entries are read until reading past the data throws
				while (true) {
					// Read the entry version number
					if(ByteUtil.readInt(storeBytes,i) !=  DomainEntry.VERSION_100) 
						throw new Exception(); // entry version does not match
					i += 4;

					// Read the domain name up to the newline
					lineEnd = CookieManager.indexOfNewline(storeBytes, fileLen, i);
					// If no newline is found, indexOfNewline returns i itself, so strLen is 0.
					strLen = lineEnd - i;
					
					domainName = Utils.fromBytes(storeBytes, i, strLen);
					if (domainName == null) {
						throw new Exception();
					}

					lineEnd += 1;
					DomainEntry domainEntry = this.owner.new DomainEntry(domainName);
					
					int entryLen = domainEntry.deserialize(storeBytes, lineEnd);
					if (entryLen < 0) {
						throw new Exception();
					}
					i = lineEnd + entryLen;
					
					addDomain(domainEntry);
					cookieCount += domainEntry.countCookies();
					result = true;
				}
			} catch (Exception e) {
				if (domainCount == 0 || cookieCount == 0) {
					clear();
				} 
			}
			storeBytes = null;
			domainName = null;

			return result;
		}
		
		/** Saves the domains to the cache */
		private boolean save() {
			boolean result = false;
			ByteArrayOutputStream byteStream = null;

			if(domains != null) {
				try {
					byteStream = new ByteArrayOutputStream();
					for(int i = 0; i < domainCount; i++) {
						DomainEntry domain = getDomainEntry(i);
						byteStream.write(domain.serialize());
						domain = null;
					}
					RecordStoreUtil.saveCachedBytes(byteStream.toByteArray());
					result = true;
				} catch (Exception e) {
				} finally {
					try {
						if (byteStream != null) {
							byteStream.close();
							byteStream = null;
						}
						
					} catch (Exception e) {
					}
				}
			}
			return result;
		}

		/** get the specified domainEntry from the store */
		DomainEntry getDomainEntry(int index) {
			if(domains == null || domainCount == 0 || domainCount <= index) {
				return null;
			}			
			return (DomainEntry)domains.elementAt(index);
		}

		/** clear the domains from the cookie store */
		void clear() {
			if(domains != null) {
				for(int i = 0; i < domainCount; i++) {
					getDomainEntry(i).clear();
				}
				domains.removeAllElements();
				domains = null;
			}
			domainCount = 0;
			cookieCount = 0;
		}

	}

	static int getDomainCount(CookieStore cookieStore) {
		return cookieStore.domainCount;
	}
	/** class definition for a CookieManager Domain Entry */
	private class DomainEntry {
		private String domainName;
		private Vector paths;
		private int pathCount;
		int version;
		private final CookieManager owner;

		private final static int VERSION_100 = 100;

		/** Creates a new instance of DomainEntry */
		public DomainEntry(String name) {
			super();
			this.owner = CookieManager.this;
			domainName = name;
			paths = null;
			pathCount = 0;
			version = VERSION_100;
		}

		int countCookies() {
			int count = 0;
			
			if (paths == null) {
				return 0;
			}
			
			for (int i = 0; i < pathCount; i++) {
				PathEntry pathEntry = this.getPathEntry(i);
				count += pathEntry.size();
			}
			return count;
		}
		
		/** adds a path entry to the domain entry for this object */
		private boolean addPath(PathEntry path) {
			if(path == null) return false;
		
			if (paths == null) {
				paths = new Vector();
				pathCount = 0;
	        }
			paths.addElement(path);
			pathCount++;
			return true;
		}		
		
		/** add a cookie */
		int addCookie(CookieEntry cookie, String path) {
			int result = -1;
			PathEntry pathEntry = null;
			
			if (cookie == null || path == null) {
				return -1;
			}

			if (this.paths != null) {
				for (int i = 0; i < pathCount; i++) {
					if (getPath(getPathEntry(i)).equals(path)) {
						pathEntry = getPathEntry(i);
						break;
					}
				}
			}

			if (pathEntry == null) {
				if (cookie.active == true) { // don't bother adding if it's expired
					pathEntry = this.owner.new PathEntry(path);
					addPath(pathEntry);
				}
			}

			if (pathEntry != null) {
				result = pathEntry.updateCookie(cookie);
			}

			pathEntry = null;

			return result;
		}

		/** serialize the data of this <code>DomainEntry</code>. */
		byte[] serialize() {
			if (version != VERSION_100) {
				return null;
			}
			
			ByteArrayOutputStream byteStream = null;
			byte[] nodeBuf = null;
			int i;
			
			try {
				byteStream = new ByteArrayOutputStream();
				// Write version
				byteStream.write(ByteUtil.intToBytes(version));
				// Write domain string
				byteStream.write(domainName.getBytes());
				byteStream.write(ByteUtil.byteToBytes((byte)'\n'));
				// Write path count
				byteStream.write(ByteUtil.intToBytes(pathCount));
				// Write each entry
				for (i = 0; i < pathCount; i++) {
					PathEntry pathEntry = getPathEntry(i);
					byteStream.write(pathEntry.serialize());
				}
				nodeBuf = byteStream.toByteArray();
			} catch (Exception e) {
			} finally {
				// Close the data stream
				try {
					if (byteStream != null) {
						byteStream.close();
						byteStream = null;
					}
				} catch (Exception e) {
				}
			}
			return nodeBuf;
		}
		
		/**
		 * Reads [int pathCount] and then, for each path, [path]\n[cookie block]. Returns the
		 * number of bytes used. On error it clears this entry and returns -1.
		 */
		public int deserialize(byte[] bytes, int startIndex) {
			int i = startIndex, len;
			
			try {
				len = bytes.length;
				// addPath keeps pathCount up to date
				int count = ByteUtil.readInt(bytes, i);
				i += 4;
				for (int index = 0; index < count; index++) {
					// Read the string name
					int lineEnd = CookieManager.indexOfNewline(bytes, len, i);
					String pathName = Utils.fromBytes(bytes, i, lineEnd - i);
					if (pathName == null) {
						throw new Exception();
					}
					i = lineEnd + 1;
					PathEntry pathEntry = this.owner.new PathEntry(pathName);
					int totalLen = pathEntry.deserialize(bytes, i);
					if (totalLen < 0) {
						pathEntry = null;
						throw new Exception();
					}
					addPath(pathEntry);
					i += totalLen;
					pathEntry = null;
				}
			} catch (Exception e) {
				clear();
				return -1;
			}
			return i - startIndex;
		}

		PathEntry getPathEntry(int index) {
			if(paths == null || pathCount == 0 || pathCount <= index) {
				return null;
			}

			return (PathEntry)paths.elementAt(index);
		}

		boolean matchesDomain(String host) {
			boolean result = false;
			if (host == null) {
				return false;
			}

			if(CookieManager.domainMatches(host, domainName)) {
				result = true;
			}

			return result;
		}

		/** clear all the objects from this object */
		void clear() {
			if(paths != null) {
				for(int i = 0; i < pathCount; i++) {
					getPathEntry(i).clear();
				}
				paths.removeAllElements();
				paths = null;
			}
			pathCount = 0;
			if(domainName != null) {
				domainName = null;
			}
		}

	}

	static String getDomainName(DomainEntry domain) {
		return domain.domainName;
	}

	static int getPathCount(DomainEntry domain) {
		return domain.pathCount;
	}

	private class PathEntry {
		private String path;
		private Vector cookies;
		private int cookieCount;
		private final CookieManager owner;

		public PathEntry(String path) {
			super();
			this.owner = CookieManager.this;
			this.path = path;
			cookies = null;
			cookieCount = 0;
		}

		public int size() {
			return cookieCount;
		}
		
		private boolean addCookie(CookieEntry cookie) {
			if(cookie == null) return false;
		
			if (cookies == null) {
				cookies = new Vector();
				cookieCount = 0;
	        }
			cookies.addElement(cookie);
			cookieCount++;
			return true;
		}
		
		/**
		 * Matching is by name alone within this path. An existing match is overwritten even when
		 * the new cookie is inactive, while an inactive new name is dropped. New cookies are
		 * stored as copies.
		 */
		int updateCookie(CookieEntry cookie) {
			CookieEntry currentCookie = null;
			int result = -1;
			
			if (cookie == null) {
				return -1;
			}

			if (cookies != null) {
				for (int i = 0; i < cookieCount; i++) {
					if (getCookieEntry(i).name.equals(cookie.name)) {
						currentCookie = getCookieEntry(i);
						break;
					}
				}
			}

			if (currentCookie != null) { // The cookie already exists, so replace it
				if (!currentCookie.value.equals(cookie.value)) {
					currentCookie.value = null;
					currentCookie.value = cookie.value;
				}
				currentCookie.expires = cookie.expires;
				currentCookie.secure = cookie.secure;
				currentCookie.active = cookie.active;
				result = 0;
			} else if ((cookie.active == true) && (addCookie(this.owner.new CookieEntry(cookie)))) {
				result = 1;
			}
			currentCookie = null;

			return result;
		}

		/**
		 * Only persistent cookies are written. A path with none is still written, with a count of
		 * 0, because DomainEntry.serialize writes pathCount entries.
		 */
		byte[] serialize() {
			byte[] pathEntryData = null;

			int nodeCount = this.countPersistent();
			ByteArrayOutputStream byteStream = null;

			try {
				byteStream = new ByteArrayOutputStream();
				// Write path
				byteStream.write(path.getBytes());
				byteStream.write(ByteUtil.byteToBytes((byte)'\n'));

				// Write cookie entry count
				byteStream.write(ByteUtil.intToBytes(nodeCount));

				// Write each entry
				for (int i = 0; i < cookieCount; i++) {
					CookieEntry cookieEntry = getCookieEntry(i);
					if (cookieEntry.isPersistent()) {
						byteStream.write(cookieEntry.name.getBytes());
						byteStream.write(ByteUtil.byteToBytes((byte)'\n'));
						byteStream.write(cookieEntry.value.getBytes());
						byteStream.write(ByteUtil.byteToBytes((byte)'\n'));
						byteStream.write(ByteUtil.longToBytes(cookieEntry.expires));
						byteStream.write(ByteUtil.byteToBytes(cookieEntry.secure));
					}
				}
				pathEntryData = byteStream.toByteArray();
			} catch (Exception e) {
			} finally {
				// Close the data stream
				try {
					if (byteStream != null) {
						byteStream.close();
						byteStream = null;
					}
				} catch (Exception e) {
				}
			}
			return pathEntryData;
		}

		private int countPersistent() {
			int count = 0;
			for (int i = 0; i < cookieCount; i++)
			{
				CookieEntry c = this.getCookieEntry(i);
				if (c.isPersistent()) {
					count++;
				}
			}
			return count;
		}

		public int deserialize(byte[] bytes, int startIndex) {
			int i = startIndex;
			
			try {
				// addCookie keeps cookieCount up to date
				int count = ByteUtil.readInt(bytes, i);
				i += 4;
				for (int index = 0; index < count; index++) {
					CookieEntry cookieEntry = this.owner.new CookieEntry();
					int totalLen = cookieEntry.deserialize(bytes, i);
					if (totalLen < 0) {
						throw new Exception();
					}
					addCookie(cookieEntry);
					i += totalLen;
					cookieEntry = null;
				}
			} catch (Exception e) {
				clear();
				return -1;
			}
			return i - startIndex;
		}

		CookieEntry getCookieEntry(int index) {
			if(cookies == null || cookieCount == 0 || cookieCount <= index) {
				return null;
			}
			return (CookieEntry)cookies.elementAt(index);
		}

		boolean matchesPath(String path) {
			boolean result = false;
			
			if(path == null) {
				return false;
			}
			// A plain prefix test: a stored path "/a" also matches "/ab".
			if(path.startsWith(this.path)) {
				result = true;
			}
			return result;
		}

		void clear() {
			if(cookies != null) {
				for(int i = 0; i < cookieCount; i++) {
					getCookieEntry(i).clear();
				}
				cookies.removeAllElements();
				cookies = null;
			}
			if(path != null) {
				path = null;
			}
			cookieCount = 0;
		}

	}

	static String getPath(PathEntry path) {
		return path.path;
	}

	static int getCookieCount(PathEntry path) {
		return path.cookieCount;
	}

	private class CookieEntry {
		String name;
		String value;
		long expires;
		byte secure;
		boolean active;
		private final CookieManager owner;

		public CookieEntry() {
			super();
			this.owner = CookieManager.this;
			reset();
		}
		public CookieEntry(CookieEntry c) {
			super();
			this.owner = CookieManager.this;
			name = c.name;
			value = c.value;
			expires = c.expires;
			secure = c.secure;
			active = c.active;
		}
		/**
		 * Only active cookies with an explicit expiry are written to the cache.
		 */
		boolean isPersistent() {
			if (active) {
				if (expires != Long.MAX_VALUE) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Expired cookies are still loaded, but marked inactive.
		 */
		public int deserialize(byte[] bytes, int startIndex) {
			int i = startIndex, len, lineEnd;
			try {
				len = bytes.length;
				// Read the string name
				lineEnd = CookieManager.indexOfNewline(bytes, len, i);
				this.name = Utils.fromBytes(bytes, i, lineEnd - i);

				if (this.name == null) {
					throw new Exception();
				}
				i = lineEnd + 1;

				lineEnd = CookieManager.indexOfNewline(bytes, len, i);
				this.value = Utils.fromBytes(bytes, i, lineEnd - i);

				if (this.value == null) {
					throw new Exception();
				}
				i = lineEnd + 1;

				expires = ByteUtil.readLong(bytes, i);
				i += 8;
				secure = ByteUtil.byteAt(bytes, i);
				i += 1;
				
				// check if the entry has expired
				if(expires <= System.currentTimeMillis()) {
					active = false;
				} else {
					active = true;
				}
			} catch (Exception e) {
				clear();
				return -1;
			}
			return i - startIndex;
		}

		void clear() {
			reset();
		}

		private void reset() {
			name = null;
			value = null;
			expires = Long.MAX_VALUE;
			secure = 0;
			active = false;
		}
	}

	/**
	 * A leading dot on the domain is ignored. The host must equal the domain or end with "." plus
	 * the domain, compared in lower case, so "a.example.com" matches "example.com" but
	 * "badexample.com" does not.
	 */
	private static boolean domainMatches(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		if (d.length() == 0) {
			return false;
		}
		return h.equals(d) || h.endsWith("." + d);
	}

	/**
	 * Returns the index of the first '\n' from i up to len. When none is found it returns i, so
	 * callers read an empty string.
	 */
	static int indexOfNewline(byte[] bytes, int len, int i) {
		for (int ix = i; ix < len; ix++) {
			if (bytes[ix] == '\n') {
				return ix;
			}
		}
		return i;
	}
}
// class CookieManager

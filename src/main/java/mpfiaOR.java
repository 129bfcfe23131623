/*
 * MIDlet that switches between a launcher document canvas, a map screen, route splash screens and
 * a settings page, all driven by URLs. startApp reads the application properties into URL and
 * color fields and makes sure stored data with a serial exists, downloading it behind a wait form
 * if needed. It then builds the screens and opens the launcher document, or the map if one already
 * exists. processUrl is the central dispatcher: "device:" prefixes select actions such as showing
 * the map, opening settings, storing the font size or downloading new static pages through
 * LoadingForm, while other URLs are shown as pages. A successful LoadingForm download reloads
 * KeyAction texts and calls restartApp, which rebuilds the menu and resets the launcher and map
 * before opening pendingUrl or the launcher.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class mpfiaOR extends MIDlet implements HostCallbacks,
		ConnectionCallbacks, ResultHandler, CommandListener, ConfigListener {
	/**
	 * Filled by loadProperties from the NTJ-* properties of the same meaning; each stays null when
	 * its property is absent.
	 */
	private String mapServerUrl = null;
	private String siteUrl = null;
	private String baseUrl = null;
	private String modifyUrl = null;
	private String gatewayUrl = null;
	private String staticPagesUrl = null;
	private String launcherImagesUrl = null;
	private String deformImagesUrl = null;
	private String vicsServerUrl = null;
	private String nvserviceUrl = null;
	private String firstAuthUrl = null;

	/**
	 * Created once by ensureLauncher and reused; showPage, showContent, closeMap and handleResult
	 * all return to it.
	 */
	private DocumentCanvas launcherScreen = null;
	private MapScreen mapScreen = null;
	public String text = "";

	private PropertyFile appProperties = null;
	private InputTextBox inputBox = null;
	private NaviConfigPage configScreen = null;
	/**
	 * Route-up value captured when the full settings page opens; restoreMap compares it with the
	 * value after the page closes.
	 */
	private int savedRouteUpMode = 0;
	private SplashScreen routeScreen = null;
	/**
	 * Read in startApp from a system property; 1 when that property is missing or not a number.
	 */
	private int wakeupMode = 0;

	private String currentMapDisplayUrl = null;
	private String mapDisplayUrl = null;
	private String routeSearchUrl = null;
	private int loadMode = 0;

	private DocumentCanvas menuScreen = null;
	private DocumentCanvas optionsScreen = null;

	private boolean initializing = false;
	private boolean paused = false;
	/**
	 * True while the map is the active view. It decides whether restoreMap returns to the map and
	 * whether the settings canvas opens in popup mode.
	 */
	private boolean mapShowing = false;
	/**
	 * While true, processUrl skips the authentication check for device commands; handleResult
	 * clears it for codes 11 and 12.
	 */
	private boolean unauthenticated = false;
	/**
	 * Reset by authenticate; while true, fetchAndStore returns false without fetching anything.
	 */
	private boolean authFailed = false;
	private String launcherUrl = null;

	/**
	 * Colors in 0xRRGGBB form; loadProperties may replace the five menu colors and the style from
	 * NTJ-MapMenu.
	 */
	public int backgroundColor = 0xFFFFFF;
	private int menuBorderColor = 0x000000;
	private int menuFillColor = 0xD0D0D0;
	private int menuFocusColor = 0x000000;
	private int menuTextColor = 0x808080;
	private int menuHighlightColor = 0xFFFFFF;
	private int menuStyle = 0;

	/**
	 * Set only by showAlertInternal when a listener is requested; commandAction compares against
	 * it by identity.
	 */
	private Command exitCommand = null;

	/**
	 * Passed together with 5 to setRepeatDelays of each canvas built here.
	 */
	private int[] scaleLevels = { 100, 75, 50, 25 };
	/**
	 * Opened by restartApp instead of the launcher; set from nexturl by device:uplauncher and
	 * cleared by device:upstorage.
	 */
	private String pendingUrl = null;

	/**
	 * Each screen is created only while still null, so a second call keeps existing screens; the
	 * launcher is built after the options canvas.
	 */
	private void initScreens() {
		initializing = true;
		if (configScreen == null) {
			configScreen = new NaviConfigPage(this);
		}
		if (optionsScreen == null) {
			optionsScreen = new DocumentCanvas(this,
					AppFont.forSize(getFontSize()), 1);
			if (optionsScreen != null) {
				optionsScreen.setRepeatDelays(scaleLevels, 5);
			}
		}
		initializing = false;

		ensureLauncher();

		if (menuScreen == null) {
			LoadingPanel panel = new LoadingPanel(this, AppFont
					.forSize(getFontSize()), 1);
			if (panel != null) {
				panel.setAnimation(true, 20, 20);
				menuScreen = panel;
				menuScreen.setPopupMode(true);
				menuScreen.setRepeatDelays(scaleLevels, 5);
				menuScreen.setDeviceMode(true);
			}
		}
	}

	/**
	 * KeyAction texts such as labelOk and titleApp must be loaded before any alert or form uses
	 * them; LoadingForm loads them again after each successful download.
	 */
	public mpfiaOR() {
		KeyAction.load();
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Sets paused so the next startApp only resumes, then cancels any pending map request and
	 * hides the launcher background.
	 */
	protected void pauseApp() {
		paused = true;

		if (mapScreen != null)
			mapScreen.cancelRequest();
		if (launcherScreen != null)
			launcherScreen.hideBackground();
		System.gc();
	}

	/**
	 * Index 1 gives siteUrl, 2 gatewayUrl, 3 modifyUrl, 4 nvserviceUrl, 7 vicsServerUrl and 8
	 * deformImagesUrl; any other index gives null.
	 */
	public String getUrl(int index) {
		switch (index) {
		case 1:
			return siteUrl;
		case 2:
			return gatewayUrl;
		case 3:
			return modifyUrl;
		case 4:
			return nvserviceUrl;
		case 7:
			return vicsServerUrl;
		case 8:
			return deformImagesUrl;
		}
		return null;
	}

	/**
	 * Can run more than once, since updateStorage calls it after each successful download, so every
	 * field is read again from the properties.
	 */
	private void loadProperties() {
		if (appProperties == null) {
			appProperties = new PropertyFile();
		}
		mapServerUrl = appProperties.getProperty("NTJ-Map-Server");
		siteUrl = appProperties.getProperty("NTJ-Site");
		modifyUrl = appProperties.getProperty("NTJ-Modify");
		gatewayUrl = appProperties.getProperty("NTJ-Gateway");
		nvserviceUrl = appProperties.getProperty("NTJ-Nvservice");
		// baseUrl mirrors siteUrl; it becomes the launcher home URL only when ensureLauncher first
		// builds the launcher.
		baseUrl = siteUrl;
		mapDisplayUrl = appProperties.getProperty("NTJ-Map-Display");
		currentMapDisplayUrl = appProperties.getProperty("NTJ-Cur-Map-Display");
		routeSearchUrl = appProperties.getProperty("NTJ-Route-Search");
		System.getProperty("kddi.browser.param");
		staticPagesUrl = appProperties.getProperty("NTJ-Static-Pages");
		launcherImagesUrl = appProperties.getProperty("NTJ-Launcher-Images");
		deformImagesUrl = appProperties.getProperty("NTJ-Deform-Images");
		vicsServerUrl = appProperties.getProperty("NTJ-Vics-Server");
		firstAuthUrl = appProperties.getProperty("NTJ-FirstAuthentication-URL");
		// Fields 1 to 5 are hex colors and field 6 a decimal style;
		// "000000,D0D0D0,000000,808080,FFFFFF,0" gives the defaults. A bad field throws and ends
		// parsing, so fields read before it keep their new values and the rest keep their old
		// ones.
		try {
			String menuConfig = appProperties.getProperty("NTJ-MapMenu");
			if (menuConfig != null) {
				menuBorderColor = Integer.parseInt(Utils.getField(menuConfig,
						1, ',', true), 16);
				menuFillColor = Integer.parseInt(Utils.getField(menuConfig, 2,
						',', true), 16);
				menuFocusColor = Integer.parseInt(Utils.getField(menuConfig, 3,
						',', true), 16);
				menuTextColor = Integer.parseInt(Utils.getField(menuConfig, 4,
						',', true), 16);
				menuHighlightColor = Integer.parseInt(Utils.getField(menuConfig,
						5, ',', true), 16);
				menuStyle = Integer.parseInt(Utils.getField(menuConfig, 6, ',',
						true));
			}
		} catch (Exception ex) {
		}
	}

	protected void startApp() {
		// A resume after pauseApp returns at once; only a fresh start reads properties, checks the
		// stored data and builds the screens.
		if (paused) {
			paused = false;
			System.gc();
			return;
		}

		loadProperties();
		// When no stored data exists and the download fails, an alert with an exit command is left
		// on screen and startup stops here.
		if (!checkAuthentication())
			return;
		// The target starts as the bundled launcher document and can change only in the wakeup
		// branch.
		String target = this.launcherUrl = "file://launcher.xml";
		initScreens();

		try {
			try {
				// A missing or non-numeric property makes parseInt throw, which gives mode 1.
				wakeupMode = Integer.parseInt(System
						.getProperty("vscl.system.wakeupmode"));
			} catch (Exception ex) {
				wakeupMode = 1;
			}
			if (wakeupMode != 1 && wakeupMode == 2) {
			}
			if (wakeupMode == 3) {
				String wakeupUrl = "";
				if (wakeupUrl.length() > 0) {
					target = wakeupUrl;
				} else {
					target = this.launcherUrl;
				}
			}
		} catch (Exception ex) {
			target = this.launcherUrl;
		}

		String appProperty = getAppProperty("NTJ-NOT-AUTHENTIC");
		if (appProperty == null
				|| (appProperty != null && appProperty.toLowerCase().compareTo(
						"false") == 0)) {
			if (unauthenticated) {
			}
		}

		// A start that finds a map already built shows the map instead of opening a URL.
		if (mapScreen != null) {
			mapShowing = true;
			setScreen(mapScreen);
		} else {
			openUrl(target);
		}
	}

	/**
	 * Builds the map screen once with fixed settings; each call then resets it, sets the server
	 * URL and loads params, which is the query part of device:mapone?.
	 */
	public void showMap(String params) {
		if (configScreen == null) {
			configScreen = new NaviConfigPage(this);
		}

		if (mapScreen == null) {
			mapScreen = new MapScreen(this, menuScreen, 256,
					AppFont.forSize(getFontSize()));
			mapScreen.setSide(1);
			mapScreen.setParam(1, "UTF-8");
			mapScreen.setBackgroundColor(backgroundColor);
			mapScreen.setRedrawFlag(true);
			mapScreen.setFc(true);

			// The extra setFsFt values apply only when the microedition.platform property names
			// one particular vendor.
			if (System.getProperty("microedition.platform").indexOf("Nokia") != -1) {
				mapScreen.setFsFt(213, 1);
			}

			// The built-in table of 13 scale and zoom pairs is used only when the properties give
			// no valid table.
			if (!loadScaleTable()) {
				int[] scaleParsed = { 0, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5 };
				int[] zoomParsed = { 10, 12, 7, 12, 7, 12, 19, 4, 5, 6, 1, 2, 3 };
				mapScreen.setScales(scaleParsed, zoomParsed);
			}
			mapScreen.setAllowedScale(5, -1, 3);

			mapScreen.setMenuColors(menuBorderColor, menuFillColor,
					menuFocusColor, menuTextColor, menuHighlightColor,
					menuStyle, 4210752, 4210752);
			mapScreen.setListener(this);
			mapScreen.setMenuType(1);
			mapScreen.setDisplayMode((byte) 0);
		}

		mapScreen.resetMap();
		mapScreen.setServerUrl(mapServerUrl);
		mapScreen.loadConfig(params);
		mapShowing = true;
		setScreen(mapScreen);
	}

	/**
	 * Any pending map request is cancelled before leaving the map, and the stored font size is
	 * applied again so a change made elsewhere reaches the launcher before it navigates.
	 */
	public void showPage(String url) {
		if (mapScreen != null) {
			mapScreen.cancelRequest();
			mapShowing = false;
		}
		ensureLauncher();
		launcherScreen.setFont(AppFont.forSize(getFontSize()));
		launcherScreen.navigate(url, 0, false);
		setScreen(launcherScreen);
	}

	/**
	 * Same steps as showPage, but the launcher renders raw bytes, such as page data returned by a
	 * route screen.
	 */
	public void showContent(byte[] data) {
		if (mapScreen != null) {
			mapScreen.cancelRequest();
			mapShowing = false;
		}
		ensureLauncher();
		launcherScreen.setFont(AppFont.forSize(getFontSize()));
		launcherScreen.setRawContent(data);
		setScreen(launcherScreen);
	}

	/**
	 * The command is of type Command.OK, so closing this alert does not reach commandAction's exit
	 * check.
	 */
	public void showAlert(String message, String title, boolean modal) {
		showAlertInternal(message, title, modal, Command.OK, false);
	}

	/**
	 * Only when withListener is set does the command become exitCommand with this MIDlet as
	 * listener; commandAction exits only for that command when its type is Command.EXIT.
	 */
	private void showAlertInternal(String message, String title,
			boolean modal, int buttonType, boolean withListener) {
		Alert alert = new Alert(title);
		alert.setString(message);
		// A non-modal alert keeps the platform default timeout.
		if (modal) {
			alert.setTimeout(Alert.FOREVER);
		}
		String label;
		// The button reads labelOk when the launcher has no page loaded and labelBack otherwise.
		if (launcherScreen == null || !launcherScreen.hasPage()) {
			label = KeyAction.labelOk;
		} else {
			label = KeyAction.labelBack;
		}
		Command command = new Command(label, buttonType, 0);
		alert.addCommand(command);
		if (withListener) {
			exitCommand = command;
			alert.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(alert);
	}

	public boolean askConfirmation(String question, Callback callback) {
		return false;
	}

	public boolean openBrowser(String url) {
		try {
			if (url.indexOf("http://") != -1) {
				platformRequest(url);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The query starts with "?" for the first of subject or body and "&" for the second. Example:
	 * scheme "mailto:", recipient "a", subject "s", body "b" gives "mailto:a?subject=s&body=b".
	 */
	public boolean composeMessage(String recipient, String subject, String body, String scheme) {
		// An empty recipient leaves the scheme alone; a null argument throws and gives false.
		try {
			String address = scheme;
			if (recipient.length() > 0) {
				address += recipient;
			}
			if (subject.length() > 0) {
				address += "?subject=" + subject;
			}
			if (body.length() > 0) {
				if (subject.length() > 0) {
					address += "&body=" + body;
				} else {
					address += "?body=" + body;
				}
			}
			platformRequest(address);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean dial(String number) {
		boolean result = false;
		try {
			platformRequest("tel:" + number);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Each pane puts itself on the display through its own show method.
	 */
	public void setScreen(DisplayPane screen) {
		screen.show(Display.getDisplay(this));
	}

	public boolean handleUrl(String url, boolean deviceOnly) {
		return processUrl(url, deviceOnly, 0);
	}

	public boolean handleUrlWithMode(String url, int mode) {
		return processUrl(url, false, mode);
	}

	/**
	 * Returns true when a device command was handled here and false when the URL was shown as a
	 * page or ignored. All checks use startsWith in this order, so "device:config_volume" lands in
	 * the device:config branch, which splits it further.
	 */
	public boolean processUrl(String url, boolean deviceOnly, int mode) {
		// device commands other than exit need a successful authentication
		if (!unauthenticated && url.startsWith("device:")
				&& !url.startsWith("device:exit") && !checkAuthentication()) {
			// Returning true marks the URL as handled while the error alert left by authenticate
			// stays on screen.
			return true;
		}

		loadMode = mode;
		// Going back to the launcher document first drops the document the launcher holds.
		if (launcherScreen != null && url.startsWith("file://launcher.xml")) {
			launcherScreen.resetDocument();
		}

		if (url.startsWith("device:toplauncher")) {
			openUrl(launcherUrl);
			return true;
		}

		if (url.startsWith("device:launcher")) {
			openUrl(launcherUrl);
			return true;
		}

		if (url.startsWith("device:uplauncher")) {
			// The query of the device URL is added to the static pages URL with ? or &; base "p"
			// with device:uplauncher?a=1 gives "p?a=1", while base "p?x=0" gives "p?x=0&a=1".
			String targetUrl = getResourceUrl(3);
			int queryIndex = url.indexOf('?');
			if (queryIndex >= 0) {
				String query = url.substring(queryIndex + 1);
				if (query != null) {
					if (targetUrl.indexOf('?') == -1) {
						targetUrl = targetUrl + "?" + query;
					} else {
						targetUrl = targetUrl + "&" + query;
					}
				}
			}
			// The decoded nexturl is kept so that restartApp opens it instead of the launcher
			// after the download; without one, restartApp returns to the launcher.
			String nextUrl = Utils.getParameterOrQuery(url, "nexturl");
			pendingUrl = nextUrl != null ? AppCommon.urlDecode(nextUrl) : null;
			// The LoadingForm constructor starts the download thread itself, so this method
			// returns while the download runs.
			LoadingForm loadingForm = new LoadingForm(
					launcherScreen, KeyAction.titleApp,
					targetUrl, KeyAction.textLoading);
			Display.getDisplay(this).setCurrent(loadingForm);
			return true;
		}

		// Only the lang parameter is carried over, and pendingUrl is cleared so the restart opens
		// the launcher.
		if (url.startsWith("device:upstorage?")) {
			pendingUrl = null;
			String targetUrl = getResourceUrl(3);
			targetUrl = Utils.appendParam(targetUrl, "lang",
					Utils.getParameterOrQuery(url, "lang"), false);
			LoadingForm loadingForm = new LoadingForm(
					launcherScreen, KeyAction.titleApp,
					targetUrl, KeyAction.textStorage);
			Display.getDisplay(this).setCurrent(loadingForm);
			return true;
		}

		if (url.startsWith("device:mapone?")) {
			showMap(url.substring("device:mapone?".length()));
			return true;
		}

		if (url.startsWith("device:exit")) {
			exit();
			return true;
		}

		if (url.startsWith("device:mapclose")) {
			closeMap();
			return true;
		}

		// Each route command opens a SplashScreen with its own code, 2 to 6 here and 12 for
		// device:process?, which handleResult later receives.
		if (url.startsWith("device:routecert?")) {
			return openRoute(url, 2, "device:routecert?");
		}

		if (url.startsWith("device:nowherenavi?")) {
			return openRoute(url, 3, "device:nowherenavi?");
		}

		if (url.startsWith("device:curmap?")) {
			return openRoute(url, 4, "device:curmap?");
		}

		if (url.startsWith("device:nowheremail?")) {
			return openRoute(url, 5, "device:nowheremail?");
		}

		if (url.startsWith("device:showmap?")) {
			return openRoute(url, 6, "device:showmap?");
		}

		// This is the only route URL decoded before use, and its error button reads labelOk
		// instead of labelBack.
		if (url.startsWith("device:process?")) {
			return openRouteScreen(AppCommon.urlDecode(url), 12,
					"device:process?", KeyAction.labelOk);
		}

		// The settings page is rebuilt on each call around the options canvas, which is created
		// again when restoreMap has dropped it.
		if (url.startsWith("device:config")) {
			if (optionsScreen == null) {
				optionsScreen = new DocumentCanvas(this,
						AppFont.forSize(getFontSize()), 1);
				if (optionsScreen != null) {
					optionsScreen.setRepeatDelays(scaleLevels, 5);
				}
			}
			configScreen = new NaviConfigPage(this, optionsScreen);
			optionsScreen.setListener(configScreen);
			optionsScreen.setDeviceMode(true);
			// Popup mode is used only when settings open over the map.
			optionsScreen.setPopupMode(mapShowing);
			configScreen.setListener(this);

			// The suffix after device:config selects the page: _volume, _scroll, or anything else
			// for the full page, which alone records the route-up mode for restoreMap.
			if (url.substring("device:config".length()).startsWith("_volume")) {
				configScreen.showVolumeSetting();
			} else if (url.substring("device:config".length()).startsWith(
					"_scroll")) {
				configScreen.showTrackSetting();
			} else {
				savedRouteUpMode = NaviConfigPage.routeUpMode;
				configScreen.showSettings();
			}
			return true;
		}

		if (url.startsWith("device:font?")) {
			// Field 1 of the query equal to 0, or missing, selects size 8, any other value selects
			// 0; device:font?0 stores 8 and device:font?1 stores 0.
			int fontSize;
			if (Utils
					.getFieldInt(url.substring("device:font?".length()), 1, '&',
							0) == 0) {
				fontSize = 8;
			} else {
				fontSize = 0;
			}
			setFontSize(fontSize);
			updateScreens(AppFont.forSize(fontSize));
			// Everything after the first url=, including any later & parameters, is taken as the
			// next page; without it the launcher document is opened.
			if (url.indexOf("url=") != -1) {
				String key = "url=";
				String target = url.substring(url.indexOf(key) + key.length());
				launcherScreen.navigate(target, 0, false);
				return true;
			}
			openUrl(launcherUrl);
			return true;
		}

		if (url.startsWith("device:skypic?")) {
			// Field 1 of the query is stored, 0 when missing; without url= the fallback
			// device:launcher comes back here and opens the launcher document.
			setSkypicSetting(Utils.getFieldInt(url.substring("device:skypic?".length()), 1, '&', 0));
			if (url.indexOf("url=") != -1) {
				String key = "url=";
				String target = url.substring(url.indexOf(key) + key.length());
				launcherScreen.navigate(target, 0, false);
				return true;
			}
			openUrl("device:launcher");
			return true;
		}

		if (url.startsWith("device:closemenu")) {
			if (launcherScreen != null) {
				launcherScreen.resetRenderer();
			}
			return true;
		}

		// Any other URL that is not "device:setscale" or "device:drvwarn?" is opened as a page,
		// unless deviceOnly is set.
		if (!url.startsWith("device:setscale")) {
			// A driving warning URL returns false without showing anything; with deviceOnly set,
			// other non-device URLs are not shown either.
			if (url.startsWith("device:drvwarn?")) {
				return false;
			}
			if (!deviceOnly) {
				showPage(url);
			}
			return false;
		}

		// device:setscale is not acted on here.
		return false;
	}

	/**
	 * Same as processUrl with deviceOnly false and mode 0, so unknown URLs become pages.
	 */
	public boolean openUrl(String url) {
		return processUrl(url, false, 0);
	}

	private boolean openRouteScreen(String url, int code, String prefix,
			String errorText) {
		// The screen gets the site and gateway URLs, its prefix and the font size; handleResult
		// clears routeScreen again.
		routeScreen = new SplashScreen(this, code, siteUrl, url, gatewayUrl,
				prefix, getFontSize());
		routeScreen.setErrorText(errorText);
		routeScreen.setFillColor(backgroundColor);
		setScreen(routeScreen);
		return true;
	}

	private boolean openRoute(String url, int code, String prefix) {
		return openRouteScreen(url, code, prefix, KeyAction.labelBack);
	}

	public void exit() {
		notifyDestroyed();
	}

	/**
	 * Launcher colors, gateway and home URL are taken once, when the canvas is first built; later
	 * property reloads do not reach them, apart from the gateway that restartApp sets again.
	 */
	private void ensureLauncher() {
		if (configScreen == null) {
			configScreen = new NaviConfigPage(this);
		}
		if (launcherScreen == null) {
			launcherScreen = new DocumentCanvas(this);
			launcherScreen.setDeviceMode(true);
			launcherScreen.setBackgroundColor(backgroundColor);
			// NTJ-BUTTONCL is read as hex, with 0xFFFFCC when it is missing or unparsable.
			launcherScreen.setButtonColor(readHexProperty("NTJ-BUTTONCL", 0xFFFFCC));
			launcherScreen.setGatewayUrl(gatewayUrl);
			launcherScreen.setHomeUrl(baseUrl);
			launcherScreen.setRepeatDelays(scaleLevels, 5);
			System.gc();
		}
	}

	/**
	 * Returns to the loaded launcher page if there is one, reopens the launcher document while the
	 * canvas still has a renderer, and exits when there is no launcher or no renderer.
	 */
	public void closeMap() {
		if (launcherScreen != null) {
			if (launcherScreen != null && launcherScreen.hasPage()) {
				setScreen(launcherScreen);
			} else if (!launcherScreen.hasRenderer()) {
				exit();
			} else {
				openUrl(launcherUrl);
			}
		} else {
			exit();
		}
		mapShowing = false;
	}

	/**
	 * The edited text comes back through onTextEntered, which writes it into the launcher's
	 * current field.
	 */
	public void openTextEditor(String text, int maxLength, int inputMode) {
		inputBox = new InputTextBox(this);
		Display.getDisplay(this).setCurrent(inputBox);
		inputBox.configure(text, maxLength, inputMode);
	}

	public void openInlineEditor(String text, int maxLength, int inputMode, int x, int y,
			int width, int height) {
	}

	public void onTextEntered(String text) {
		setScreen(launcherScreen);
		launcherScreen.setFieldValue(text);
	}

	/**
	 * On success the properties are read again and the launcher's requestRelease is called.
	 */
	public boolean updateStorage(String serial) {
		boolean ok = downloadData(serial, 3, true);
		if (ok) {
			loadProperties();
		}
		if (launcherScreen != null && ok) {
			launcherScreen.requestRelease();
			System.gc();
		}
		return ok;
	}

	private boolean checkAuthentication() {
		return authenticate(false);
	}

	/**
	 * Downloads only when no serial is stored under index 3 or force is set; the download runs on
	 * the calling thread, so the wait form stays up until it ends.
	 */
	private boolean authenticate(boolean force) {
		authFailed = false;
		if (getStorageSerial(3) == null || force) {
			Form form = createWaitForm();
			Display.getDisplay(this).setCurrent(form);
			if (!updateStorage(null)) {
				showAlertInternal(KeyAction.textError, KeyAction.titleApp,
						true, Command.EXIT, true);
				return false;
			}
		}
		return true;
	}

	private int getFontSize() {
		// Missing or unparsable settings give 0; device:font? writes only 0 or 8.
		return Utils.parseIntOrDefault(RecordStoreUtil.getSetting("fontsize"),
				0);
	}

	private void setFontSize(int fontSize) {
		RecordStoreUtil.putSetting("fontsize", new StringBuffer().append("")
				.append(fontSize).toString());
	}

	/**
	 * Reads the SERIALNO_T entry of the record with this index and turns it into a string with the
	 * default encoding, or null when there is no such entry.
	 */
	public String getStorageSerial(int index) {
		String serial = null;
		InputStream stream = RecordStoreUtil.openRecordStream(index);
		byte[] data = ArchiveChecker.readEntry(stream, "SERIALNO_T");
		try {
			stream.close();
		} catch (Exception ex) {
		}
		if (data != null) {
			serial = new String(data);
		}
		return serial;
	}

	private boolean downloadData(String serial, int index, boolean useGateway) {
		return fetchAndStore(serial, index, null, useGateway);
	}

	/**
	 * When serial is null, or sorts after the stored serial string, the data is fetched. The data is
	 * stored only when it is non-empty and passes ArchiveChecker.verify. Any exception gives false.
	 */
	private boolean fetchAndStore(String serial, int index, String override,
			boolean useGateway) {
		if (authFailed)
			return false;
		boolean success = false;
		try {
			// fetch only when nothing is stored or the stored serial is older
			String stored = getStorageSerial(index);
			// Serials are compared as strings: stored "A1" with requested "A2" fetches, while
			// equal serials skip the fetch.
			if (stored == null || serial == null || stored.compareTo(serial) < 0) {
				HttpSession session = new HttpSession();
				if (useGateway) {
					session.setBaseUrl(gatewayUrl);
				}
				String fetchUrl = getResourceUrl(index);
				// An override replaces the resource URL as is; otherwise a null serial adds the
				// device locale as lang.
				if (override != null) {
					fetchUrl = override;
				} else if (serial == null) {
					fetchUrl = Utils.appendParam(fetchUrl, "lang", System
							.getProperty("microedition.locale"), false);
				}
				byte[] data = session.fetch(fetchUrl, HttpSession.MODE_GET);
				if (data != null && data.length > 0) {
					if (ArchiveChecker.verify(data, data.length)) {
						success = RecordStoreUtil.writeRecord(index, data,
								data.length);
					}
				}
			}
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Only indexes 3 and 4 have URLs; fetchAndStore and device:uplauncher use index 3.
	 */
	private String getResourceUrl(int index) {
		if (index == 3)
			return staticPagesUrl;
		if (index == 4)
			return launcherImagesUrl;
		return null;
	}

	private Form createWaitForm() {
		Form form = new Form(KeyAction.titleApp);
		StringItem item = new StringItem("", KeyAction.textWait);
		// An indefinite running gauge shows activity without a known length.
		Gauge gauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		form.append(item);
		form.append(gauge);
		return form;
	}

	/**
	 * If route-up was on when settings opened and is now off, map value 4 is set to 0 before the
	 * map returns. optionsScreen is dropped each time, so device:config builds a new canvas.
	 */
	public void restoreMap() {
		if (mapScreen != null && mapShowing) {
			if (savedRouteUpMode != 0 && NaviConfigPage.routeUpMode == 0) {
				mapScreen.setValue(4, 0);
			}
			setScreen(mapScreen);
		} else {
			closeMap();
		}
		optionsScreen = null;
	}

	public void onConfigClosed() { restoreMap(); }

	/**
	 * Codes 2 to 6, 11 and 12 come back from the route screens. A URL result is processed again
	 * with the code as its load mode; a page URL or data is shown in the launcher.
	 */
	public void handleResult(int code, String deviceUrl, String pageUrl, byte[] data) {
		switch (code) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 11:
		case 12:
			// Code 12 clears unauthenticated in every case, code 11 only when a device URL comes
			// back.
			if (code == 12) {
				unauthenticated = false;
			}
			if (deviceUrl != null) {
				if (code == 11) {
					unauthenticated = false;
				}
				// The re-dispatch stores the result code as the load mode.
				handleUrlWithMode(deviceUrl, code);
			} else if (pageUrl != null) {
				if (data != null) {
					showContent(data);
				} else {
					showPage(pageUrl);
				}
			} else {
				if (launcherScreen != null) {
					setScreen(launcherScreen);
				} else if (!launcherScreen.hasRenderer()) {
					exit();
				} else {
					openUrl(launcherUrl);
				}
			}
			break;
		}
		// routeScreen is dropped for every code, matched or not.
		routeScreen = null;
	}

	/**
	 * Applies the font to each screen that exists; screens built later take the stored size
	 * themselves.
	 */
	public void updateScreens(AppFont font) {
		if (launcherScreen != null) {
			launcherScreen.setFont(font);
		}
		if (menuScreen != null) {
			menuScreen.setFont(font);
		}
		if (optionsScreen != null) {
			optionsScreen.setFont(font);
		}
		if (mapScreen != null) {
			mapScreen.setFont(font);
		}
	}

	private void setSkypicSetting(int value) {
		RecordStoreUtil.putSetting("skypic", new StringBuffer().append("")
				.append(value).toString());
	}

	private boolean loadScaleTable() {
		int scaleCount = 1;
		int zoomCount = 1;
		int defaultIdx = -1;
		int maxIdx = -1;
		boolean configured = false;
		try {
			if (appProperties == null) {
				appProperties = new PropertyFile();
			}
			String scaleSpec = appProperties.getProperty("NTJ-SCRG");
			String zoomSpec = appProperties.getProperty("NTJ-ZMRG");
			String defaultSpec = appProperties.getProperty("NTJ-DEFINDEX");
			String driveMaxSpec = appProperties.getProperty("NTJ-DRIVEMAX");

			if (scaleSpec != null && scaleSpec.length() != 0
					&& zoomSpec != null && zoomSpec.length() != 0) {
				int[] scaleParsed = new int[100];
				int[] zoomParsed = new int[100];

				// Reading stops at the first field equal to Integer.MAX_VALUE, the default passed
				// for a missing field, so "1,2,3" leaves scaleCount at 4 and three values; at most
				// 99 values are kept.
				for (; scaleCount < 100; ++scaleCount) {
					scaleParsed[scaleCount - 1] = Utils.getFieldInt(scaleSpec,
							scaleCount, ',', Integer.MAX_VALUE);
					if (Integer.MAX_VALUE == scaleParsed[scaleCount - 1]) {
						break;
					}
				}

				for (; zoomCount < 100; ++zoomCount) {
					zoomParsed[zoomCount - 1] = Utils.getFieldInt(zoomSpec,
							zoomCount, ',', Integer.MAX_VALUE);
					if (Integer.MAX_VALUE == zoomParsed[zoomCount - 1]) {
						break;
					}
				}

				// Lists of different length are rejected, and showMap then uses its built-in
				// table.
				if (scaleCount != zoomCount) {
					return configured;
				}

				int[] scaleArr = new int[scaleCount - 1];
				int[] zoomArr = new int[zoomCount - 1];
				System.arraycopy(scaleParsed, 0, scaleArr, 0, scaleCount - 1);
				System.arraycopy(zoomParsed, 0, zoomArr, 0, zoomCount - 1);

				// Without NTJ-DEFINDEX the default is the first scale equal to 3, or -1 if none;
				// scales 1,2,3,3,4 give 2.
				if (defaultSpec == null || defaultSpec.length() == 0) {
					for (int idx = 0; idx < scaleArr.length;) {
						if (3 == scaleArr[idx]) {
							defaultIdx = idx;
							break;
						}
						idx++;
					}
				} else {
					defaultIdx = Utils.parseIntRadix(defaultSpec, 10, -1);
				}

				// Without NTJ-DRIVEMAX the limit is the last 3 before any larger scale; 1,2,3,3,4
				// gives 3, and a 3 after a larger value is not seen.
				if (driveMaxSpec == null || driveMaxSpec.length() == 0) {
					for (int idx = 0; idx < scaleArr.length; idx++) {
						if (3 == scaleArr[idx]) {
							maxIdx = idx;
						} else if (3 < scaleArr[idx]) {
							break;
						}
					}
				} else {
					maxIdx = Utils.parseIntRadix(driveMaxSpec, 10, -1);
				}

				// mapScreen must already exist; showMap calls this only after building it.
				mapScreen.setScaleTable(scaleArr, zoomArr, defaultIdx, maxIdx,
						true);
				return true;
			}
		} catch (Exception ex) {
		}
		return configured;
	}

	/**
	 * Gives fallback when the property is missing, empty or not valid hex.
	 */
	private int readHexProperty(String key, int fallback) {
		int value = -1;
		if (appProperties == null) {
			appProperties = new PropertyFile();
		}
		String property = appProperties.getProperty(key);
		if (property != null && property.length() != 0) {
			value = Utils.parseIntRadix(property, 16, -1);
		}
		if (value == -1) {
			value = fallback;
		}
		return value;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand && command.getCommandType() == Command.EXIT) {
			exit();
		}
	}

	public boolean shouldDeferUpdate() {
		return false;
	}

	public void setMode(int mode) {
	}

	public void flush() {
	}

	/**
	 * Runs on LoadingForm's thread after a successful download. It rebuilds the menu panel, writes
	 * empty stored data, resets the launcher and map state and the shared cache, then opens
	 * pendingUrl or the launcher.
	 */
	private void restartApp() {
		menuScreen.resetDocument();
		menuScreen = null;
		LoadingPanel panel = new LoadingPanel(this, AppFont
				.forSize(getFontSize()), 1);
		if (panel != null) {
			panel.setAnimation(true, 20, 20);
		}
		menuScreen = panel;
		if (menuScreen != null) {
			menuScreen.setRepeatDelays(scaleLevels, 5);
			menuScreen.setDeviceMode(true);
		}
		RecordStoreUtil.writeStoredData(new byte[0], "");
		launcherScreen.resetDocument();
		launcherScreen.releaseRenderer();
		launcherScreen.resetLoader();
		launcherScreen.setGatewayUrl(gatewayUrl);
		if (mapScreen != null) {
			mapScreen.resetState();
			mapScreen.refreshIcons();
		}
		AppCommon.resetCache();
		System.gc();
		if (pendingUrl != null) {
			openUrl(pendingUrl);
		} else {
			openUrl(launcherUrl);
		}
	}

	/**
	 * Static helpers calling the private fetchAndStore and restartApp on the given app;
	 * LoadingForm uses them from its thread.
	 */
	static boolean downloadFor(mpfiaOR app, String serial, int index,
			String override, boolean useGateway) {
		return app.fetchAndStore(serial, index, override, useGateway);
	}

	static void restartFor(mpfiaOR app) {
		app.restartApp();
	}

	/**
	 * Form with a message and an indefinite gauge that downloads static pages on its own thread as
	 * soon as it is built. On failure it shows the error text with a Back command that leads to
	 * backScreen, or exits when backScreen is null.
	 */
	class LoadingForm extends Form implements Runnable, CommandListener {
		DisplayPane backScreen;
		Thread loaderThread;
		String url;
		StringItem messageItem;
		Gauge progressGauge;
		Command backCommand;
		private final mpfiaOR owner;

		public LoadingForm(DisplayPane backScreen, String title, String pageUrl,
				String message) {
			super(title);
			owner = mpfiaOR.this;
			this.backScreen = null;
			// The thread is created here but started only after both items are appended, so run
			// always finds the message item.
			loaderThread = new Thread(this);
			messageItem = null;
			progressGauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			backCommand = new Command(KeyAction.labelBack, Command.BACK, 0);
			this.backScreen = backScreen;
			url = pageUrl;

			messageItem = new StringItem("", message);
			super.append(messageItem);
			super.append(progressGauge);
			loaderThread.start();
		}

		public void run() {
			// A null serial forces the fetch whatever is stored, and url overrides the resource
			// URL.
			boolean ok = mpfiaOR.downloadFor(owner, null, 3, url, true);
			if (ok) {
				KeyAction.load();
			}
			if (ok) {
				mpfiaOR.restartFor(owner);
			} else {
				// deleteAll removes the gauge as well, so the message item is appended again with
				// the error text.
				super.deleteAll();
				super.addCommand(backCommand);
				super.setCommandListener(this);
				messageItem.setText(KeyAction.textError);
				super.append(messageItem);
			}
		}

		public void commandAction(Command command, Displayable displayable) {
			if (command.equals(backCommand)) {
				if (backScreen != null) {
					owner.setScreen(backScreen);
				} else {
					owner.exit();
				}
			}
		}
	}
}

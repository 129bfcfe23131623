import javax.microedition.lcdui.Canvas;

/**
 * The map screen of device:mapone (mpfiaOR.showMap): one map image from the map server
 * (NTJ-Map-Server) around a centre point, moved with the arrow keys and zoomed in the steps of a
 * scale table, with the scale slider (ListRenderer, through BaseScreen.drawScaleSlider), the map menu
 * (MenuList) on a soft key, and the panel given to the constructor (a LoadingPanel) for the pages
 * opened from the map; the panel draws the map behind its frame and hands the keys back here when
 * it closes (this screen is its Callback).
 *
 * loadConfig takes the query of device:mapone, e.g. lat=35.681&lon=139.767&scale=5: lat and lon
 * (degrees) are the spot, drawn with definedIcon and first put at the centre; scale is the entry
 * of the scale table to start at (else the default one); name is the spot's title (defaultText
 * without one), url the page of its details, and para a string of flags whose fourth, '2', says
 * the spot has no details. The map is equirectangular in milliseconds of arc (degrees times
 * 3600000), zoom * 8^scale of them to a pixel, where scale and zoom are the table's current
 * entry. Each view is one GET of the map server URL with lat and lon of the centre (milliseconds
 * of arc), scale, zoom, width and height (the view), dir (setValue 4), mode (setDisplayMode), enc
 * (setParam 1), fc and, when set, fs and ft. A request goes out only while no key is held (action
 * 13), one at a time (moves made during it wait for its end), and only while the PacketQueue
 * allows it; otherwise rateLimitMessage is shown.
 *
 * Keys: the arrows move the map by a quarter of the view, '*' and '#' step the scale (finer,
 * coarser), select or 5 opens the spot's details while the cursor is on the spot, the menu soft key
 * (setSide) opens the menu and the other soft key or clear closes the map. After "Change scale" the
 * up and down keys step the scale until select or clear.
 */
public class MapScreen extends BaseScreen implements MapListener, Callback, SelectListener,
        DownloadListener {
    // Texts and icons, set by BaseScreen.initSettings.
    String menuLabel = null;
    String locatingText = null;
    String hintText = null;
    String statusText = null;
    String gpsText = null;
    String warnText = null;
    String modeText = null;
    String selectLabel = null;
    String defaultText = null;
    String guideHint = null;
    int cursorColor = 0;
    boolean iconsLoaded = false;
    Bitmap directionIcon = null;
    Bitmap definedIcon = null;
    Bitmap cursorIcon = null;
    Bitmap clickIcon = null;

    /** 0 while the keys move the map, 1 while they step the scale ("Change scale"). */
    int subState = 0;
    /** The fourth flag of the para parameter; '2' means the spot has no details. */
    char paraFlag4 = '0';
    /** 1 while a key is held, 2 when none is; map requests wait for 2 (BaseScreen action 13). */
    int keyState = 2;
    /** The phone's GPS while the GPS log records, where the phone has one. */
    private GpsReceiver gps = null;

    private DocumentCanvas panel = null;
    private ConnectionCallbacks listener = null;
    private AppFont font = null;
    private MenuList menu = null;
    private int[] menuColors = null;
    private PeriodicTimer loader = new PeriodicTimer();
    private DownloadTask task = null;

    private String serverUrl = null;
    private String encoding = null;
    private int direction = 0;
    private byte displayMode = 0;
    private boolean fc = false;
    private int fs = -1;
    private int ft = -1;
    private int side = 1;
    private int menuType = 1;
    private int backgroundColor = 0xFFFFFF;
    private boolean redrawFlag = false;

    // The scale table: entry i is scales[i] with zooms[i]; level is the current entry.
    private int[] scales = null;
    private int[] zooms = null;
    /**
     * Index into both scales and zooms; every use assumes it lies within them.
     */
    private int level = 0;
    /**
     * -1 until a default entry is given or found by setAllowedScale; resetMap then uses entry 0.
     */
    private int defaultLevel = -1;
    private int driveMax = -1;
    private int upperScale = -1;
    private int lowerScale = -1;

    // Centre of the view and the spot, in milliseconds of arc.
    private int lat = 0;
    private int lon = 0;
    private int spotLat = 0;
    private int spotLon = 0;
    private boolean hasSpot = false;
    private String spotName = null;
    private String spotUrl = null;

    // The last map image and the centre and entry it was drawn for.
    private Bitmap image = null;
    private int imageLat = 0;
    private int imageLon = 0;
    private int imageLevel = -1;
    private int requestLat = 0;
    private int requestLon = 0;
    private int requestLevel = 0;
    private int requestId = 0;
    /**
     * True from sending to loadEnded, which keeps requests to one at a time.
     */
    private boolean busy = false;
    /**
     * A request wanted while busy or while a key was held; loadEnded and onKeyRelease send it.
     */
    private boolean pending = false;
    /**
     * Set by "current location", so the bottom bar shows locatingText until that request ends.
     */
    private boolean locating = false;

    /**
     * size is not used: the map image is asked for at the size of the view.
     */
    public MapScreen(mpfiaOR host, DocumentCanvas panel, int size, AppFont font) {
        setMidlet(host);
        this.panel = panel;
        this.font = font;
        // The panel calls back here through onClose, handleUrl and paintBackground.
        panel.setListener(this);
        loader.setListener(this);
        initSettings();
    }

    public void setListener(ConnectionCallbacks listener) {
        this.listener = listener;
    }

    public void setFont(AppFont font) {
        this.font = font;
        requestRepaint();
    }

    /**
     * Which soft key opens the menu: 1 the left one, any other the right one.
     */
    public void setSide(int side) {
        this.side = side;
    }

    /**
     * 0 gives no menu on the menu soft key; any other value the map menu.
     */
    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    /**
     * Text parameter of the map requests; 1 is the encoding of the texts (enc).
     */
    public void setParam(int index, String value) {
        if (index == 1) {
            encoding = value;
        }
    }

    /**
     * Number of the map; 4 is the direction of the map in degrees (dir), 0 for north up.
     */
    public void setValue(int index, int value) {
        if (index == 4) {
            direction = value;
            // A new direction needs a new image, so the map is requested at once.
            requestMap();
        }
    }

    /**
     * The colour behind the map image (mpfiaOR passes its background colour).
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * true keeps the last image on screen, moved along, while the next one loads.
     */
    public void setRedrawFlag(boolean redrawFlag) {
        this.redrawFlag = redrawFlag;
    }

    /**
     * Flag of the map requests (fc).
     */
    public void setFc(boolean fc) {
        this.fc = fc;
    }

    /**
     * Values of the map requests (fs, ft); mpfiaOR sets them on Nokia phones only.
     */
    public void setFsFt(int fs, int ft) {
        this.fs = fs;
        this.ft = ft;
    }

    /**
     * Display mode of the map requests (mode); 0 is the normal map.
     */
    public void setDisplayMode(byte displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * The menu colours, as ListMenu.setColors takes them.
     */
    public void setMenuColors(int border, int back, int text, int highlight, int highlightText,
            int align, int outline, int outlineSel) {
        menuColors = new int[] { border, back, text, highlight, highlightText, align, outline,
                outlineSel };
    }

    /**
     * The scale table without a default entry or drive maximum; setAllowedScale finds them.
     */
    public void setScales(int[] scales, int[] zooms) {
        setScaleTable(scales, zooms, -1, -1, true);
    }

    /**
     * The scale table with its default entry and drive maximum (-1: found by setAllowedScale);
     * showNow also moves the map to the default entry.
     */
    public void setScaleTable(int[] scales, int[] zooms, int defaultIndex, int maxIndex,
            boolean showNow) {
        this.scales = scales;
        this.zooms = zooms;
        defaultLevel = defaultIndex;
        driveMax = maxIndex;
        // Without showNow, or with defaultIndex -1, level is kept and must still index the new
        // table.
        if (showNow && defaultIndex >= 0) {
            level = defaultIndex;
        }
    }

    /**
     * The keys step only through entries whose scale lies between lower and upper (both
     * excluded, -1 for no bound). An unset default entry becomes the first entry of scale base, an
     * unset drive maximum the last one before a coarser scale, as loadScaleTable does.
     */
    public void setAllowedScale(int upper, int lower, int base) {
        upperScale = upper;
        lowerScale = lower;
        boolean findMax = driveMax < 0;
        // The scale table must be set first. With scales {1, 2, 2, 3, 2} and base 2, the default
        // entry is 1 and the drive maximum 2, since entry 4 lies after the coarser 3.
        for (int i = 0; i < scales.length; i++) {
            if (scales[i] == base) {
                if (defaultLevel < 0) {
                    defaultLevel = i;
                }
                if (findMax) {
                    driveMax = i;
                }
            } else if (scales[i] > base) {
                findMax = false;
            }
        }
    }

    /**
     * The map server URL (NTJ-Map-Server).
     */
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Takes the query of device:mapone (see the class comment) and asks for the map around its
     * spot.
     */
    public void loadConfig(String query) {
        String name = Utils.getParameter(query, "name");
        String url = Utils.getParameter(query, "url");
        String para = Utils.getParameter(query, "para");
        spotName = name != null ? AppCommon.urlDecode(name) : null;
        spotUrl = url != null ? AppCommon.urlDecode(url) : null;
        paraFlag4 = para != null && para.length() >= 4 ? para.charAt(3) : '0';
        // The spot needs both parameters present. One that is present but not a number leaves that
        // coordinate at the previous centre.
        hasSpot = Utils.getParameter(query, "lat") != null && Utils.getParameter(query, "lon") != null;
        // The spot and the first centre are the same point; a missing value keeps the current
        // centre.
        spotLat = lat = degreesParam(query, "lat", lat);
        spotLon = lon = degreesParam(query, "lon", lon);
        int entry = Utils.parseIntOrDefault(Utils.getParameter(query, "scale"), level);
        // An entry outside the table is ignored and the current one is kept.
        if (entry >= 0 && entry < scales.length) {
            level = entry;
        }
        requestMap();
    }

    /**
     * A parameter in degrees (lat=35.681) as milliseconds of arc, or def when it is missing or no
     * number.
     */
    private static int degreesParam(String query, String name, int def) {
        try {
            // A missing parameter hands parseDouble null, which throws, so def is returned as for
            // a bad number.
            double degrees = Double.parseDouble(Utils.getParameter(query, name));
            // 35.681 becomes 128451600. floor(x + 0.5) rounds halves up for west and south too,
            // and 180° is 648000000, which fits in an int.
            return (int) Math.floor(degrees * 3600000 + 0.5);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Prepares for a new map: nothing shown or loading, the default scale entry.
     */
    public void resetMap() {
        resetState();
        level = defaultLevel < 0 ? 0 : defaultLevel;
    }

    /**
     * Drops the image, the running request and the menu.
     */
    public void resetState() {
        cancelRequest();
        image = null;
        imageLevel = -1;
        menu = null;
        subState = 0;
        // Cleared so a key held before the reset does not hold back the next request.
        keyState = 2;
    }

    /**
     * Reads the texts and icons again (after a storage download).
     */
    public void refreshIcons() {
        initSettings();
    }

    /**
     * The map is hidden (a page is shown or the app pauses): the running request is cancelled.
     */
    public void cancelRequest() {
        // Cleared first: the cancelled task still calls loadEnded, which would otherwise send the
        // pending request again.
        pending = false;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Opens url in the panel and shows it over the map.
     */
    public void openUrl(String url) {
        panel.navigate(url, 0, false);
        // The panel stays until it closes, and onClose then shows the map again.
        midlet.setScreen(panel);
    }

    /**
     * 0 while the cursor (the middle of the view) is on the spot, else -1.
     */
    public int spotAtCursor() {
        if (!hasSpot) {
            return -1;
        }
        // Pixel offsets truncate toward zero. At zoom 1, scale 2 a pixel is 64 ms of arc, so a
        // 16-pixel-wide icon counts while the offset is under 576 ms.
        int res = msPerPixel();
        if (Math.abs((spotLon - lon) / res) > definedIcon.getWidth() / 2
                || Math.abs((spotLat - lat) / res) > definedIcon.getHeight() / 2) {
            return -1;
        }
        return 0;
    }

    // ---- the map request (DownloadTask calls loadStarted and loadEnded around it) ------------

    private int msPerPixel() {
        // zoom times 8^scale: zoom 2 at scale 5 gives 2 << 15 = 65536 ms of arc per pixel. The
        // table must keep this, and a quarter view times it, within an int.
        return zooms[level] << (3 * scales[level]);
    }

    /**
     * Sends the map request for the current centre and scale, or leaves it pending while a key
     * is held or another request runs.
     */
    private synchronized void requestMap() {
        // Set first so a request held back here is remembered. This runs under the same lock as
        // loadEnded, which clears busy.
        pending = true;
        if (busy || !isActionAllowed(13)) {
            return;
        }
        pending = false;
        // A refused request is dropped rather than left pending, so the map stays as it is until
        // the next move.
        if (!packetQueue.add()) {
            midlet.showAlert(rateLimitMessage, KeyAction.titleApp, true);
            return;
        }
        String url = Utils.appendParam(serverUrl, "lat", Integer.toString(lat), false);
        url = Utils.appendParam(url, "lon", Integer.toString(lon), false);
        url = Utils.appendParam(url, "scale", Integer.toString(scales[level]), false);
        url = Utils.appendParam(url, "zoom", Integer.toString(zooms[level]), false);
        url = Utils.appendParam(url, "width", Integer.toString(getViewWidth()), false);
        url = Utils.appendParam(url, "height", Integer.toString(getViewHeight()), false);
        url = Utils.appendParam(url, "dir", Integer.toString(direction), false);
        url = Utils.appendParam(url, "mode", Integer.toString(displayMode), false);
        url = Utils.appendParam(url, "enc", encoding, true);
        url = Utils.appendParam(url, "fc", fc ? "1" : "0", false);
        if (fs != -1) {
            url = Utils.appendParam(url, "fs", Integer.toString(fs), false);
            url = Utils.appendParam(url, "ft", Integer.toString(ft), false);
        }
        busy = true;
        // The request's centre and entry are kept for placing its image, even if the view moves on
        // meanwhile.
        requestLat = lat;
        requestLon = lon;
        requestLevel = level;
        task = new DownloadTask();
        task.listener = this;
        // The id is raised before sending, and onDownloaded matches it against requestId.
        task.start(url, ++requestId, this);
    }

    /**
     * The request has started: the loading overlay runs with the given icon.
     */
    public void loadStarted(int id, int icon) {
        loader.start(icon, false);
        requestRepaint();
    }

    /**
     * The request has ended (also when cancelled): the overlay stops and a pending request goes.
     */
    public synchronized void loadEnded(int id, int icon) {
        loader.stop();
        busy = false;
        locating = false;
        if (pending) {
            requestMap();
        }
        requestRepaint();
    }

    public void onDownloaded(int id, byte[] data) {
        // An answer to a request that a newer one replaced is dropped.
        if (id == requestId && data != null) {
            image = Bitmap.decode(data);
            // Only one request runs at a time, so these fields belong to the answer just matched.
            imageLat = requestLat;
            imageLon = requestLon;
            imageLevel = requestLevel;
        }
        requestRepaint();
    }

    // ---- keys -------------------------------------------------------------------------------

    protected boolean handleKey(int key) {
        // Steps use the current entry and a quarter of the view: a 240-pixel-wide view at 64 ms
        // per pixel moves 60 × 64 = 3840 ms of arc. Positions are not bounded.
        int stepX = getViewWidth() / 4 * msPerPixel();
        int stepY = getViewHeight() / 4 * msPerPixel();
        switch (key) {
            // Keys 16 to 19 are left, up, right and down. North is up, so up raises lat.
            case 16:
                lon -= stepX;
                break;
            case 18:
                lon += stepX;
                break;
            case 17:
                if (subState != 0) {
                    // In scale mode up steps to a finer entry and down to a coarser one.
                    stepScale(-1);
                    return true;
                }
                lat += stepY;
                break;
            case 19:
                if (subState != 0) {
                    stepScale(1);
                    return true;
                }
                lat -= stepY;
                break;
            case Canvas.KEY_STAR:
                stepScale(-1);
                return true;
            case Canvas.KEY_POUND:
                stepScale(1);
                return true;
            case 20:
            case Canvas.KEY_NUM5:
                if (subState != 0) {
                    subState = 0;
                } else if (isActionAllowed(4)) {
                    onSelect(4);
                }
                return true;
            case 21:
            case 22:
                // The soft key on the menu's side opens it; the other one closes the map.
                if ((key == 21) != (side == 1)) {
                    closeMap();
                } else if (menuType != 0) {
                    openMapMenu();
                }
                return true;
            case 24:
                if (subState != 0) {
                    subState = 0;
                } else {
                    closeMap();
                }
                return true;
            default:
                return false;
        }
        // Only moves reach this point; scale steps send their own request.
        requestMap();
        return true;
    }

    /**
     * Moves to the next entry of the scale table in the given direction whose scale is allowed.
     */
    private void stepScale(int step) {
        // Disallowed entries are passed over. With none left in that direction, the entry stays
        // and nothing is sent.
        for (int i = level + step; i >= 0 && i < scales.length; i += step) {
            if ((upperScale == -1 || scales[i] < upperScale)
                    && (lowerScale == -1 || scales[i] > lowerScale)) {
                level = i;
                requestMap();
                return;
            }
        }
    }

    /**
     * A stopped log that still holds fixes sends them first (mode 1): GpsTracker closes the map
     * when that upload succeeds.
     */
    private void closeMap() {
        cancelRequest();
        GpsTracker.TrackLog track = GpsTracker.instance.track;
        if (!track.recording && track.header != null && track.header.count > 0) {
            GpsTracker.instance.uploader.dispatch(midlet, this, null, this, 1, false);
        } else {
            // setListener must have been called before the map can close.
            listener.closeMap();
        }
    }

    /**
     * A fresh menu each time, so its items follow the current state: only 4, 9 and 10 depend on
     * it (isActionAllowed), the others are always offered.
     */
    private void openMapMenu() {
        MenuList list = new MenuList(font, this, null);
        // setMenuColors must have run before the menu opens.
        list.setColors(menuColors[0], menuColors[1], menuColors[2], menuColors[3], menuColors[4],
                menuColors[5], menuColors[6], menuColors[7]);
        list.setListener(this);
        list.setItemEnabled(4, isActionAllowed(4));
        list.setItemEnabled(9, isActionAllowed(9));
        list.setItemEnabled(10, isActionAllowed(10));
        list.buildVisibleList();
        menu = list;
    }

    /**
     * A menu item was chosen (MenuBase's codes), or 15 when the menu was closed without one.
     */
    public void onSelect(int code) {
        // Cleared first, so keys go back to the map even when the item opens another screen.
        menu = null;
        switch (code) {
            case 4:
                // spot details
                if (spotUrl != null) {
                    openUrl(spotUrl);
                }
                break;
            case 7:
                // current location: back to the spot
                locating = true;
                lat = spotLat;
                lon = spotLon;
                requestMap();
                break;
            case 8:
                // change scale
                subState = 1;
                break;
            case 9:
                // start GPS: a new log, recorded from the phone's GPS (JSR-179) where it has one
                PropertyFile properties = new PropertyFile();
                GpsTracker.instance.start(properties.getProperty("NTJ-GpsLog-Server"),
                        properties.getProperty("NTJ-GpsLog"));
                try {
                    // Checking the class first keeps GpsReceiver unloaded on phones without the
                    // API. The catch also covers a receiver that cannot start.
                    Class.forName("javax.microedition.location.LocationProvider");
                    gps = new GpsReceiver(this, GpsTracker.instance.settings.intervalSeconds);
                } catch (Exception e) {
                    // no GPS: the log stays empty
                }
                break;
            case 10:
                // stop GPS: the log's upload, as its settings say, and its result page
                if (gps != null) {
                    gps.stop();
                    gps = null;
                }
                // Cleared before uploading, so a later closeMap sees a stopped log and sends what
                // is left.
                GpsTracker.instance.track.recording = false;
                uploadLog();
                GpsTracker.instance.display.showResult(this, 1);
                break;
            case 11:
                listener.openUrl("device:config");
                break;
            case 12:
                closeMap();
                break;
        }
        requestRepaint();
    }

    /**
     * A fix from the phone's GPS (GpsReceiver) while the log records.
     */
    void addPosition(int time, int lat, int lon, int alt) {
        GpsTracker.instance.addPoint(time, lat, lon, alt);
        // Each fix may start an upload, as shouldUpload decides.
        uploadLog();
    }

    private void uploadLog() {
        if (GpsTracker.instance.uploader.shouldUpload()) {
            GpsTracker.instance.uploader.dispatch(midlet, this, null, this, 0, false);
        }
    }

    // ---- MapListener --------------------------------------------------------------------------

    public void onKeyPress(int key) {
        // A held key keeps map requests back until onKeyRelease.
        keyState = 1;
        if (menu != null) {
            menu.onKey(key);
        } else {
            handleKey(key);
        }
        requestRepaint();
    }

    public void onKeyRepeat(int key) {
        // Only the arrows repeat.
        if (key >= 16 && key <= 19) {
            onKeyPress(key);
        }
    }

    public void onKeyRelease(int key) {
        keyState = 2;
        // Moves made while the key was held become one request here, so a held arrow scrolls many
        // steps for one image.
        if (pending) {
            requestMap();
        }
    }

    public void onPointerPress(int x, int y) {
    }

    public void onPointerRelease(int x, int y) {
    }

    public void onPointerDrag(int x, int y) {
    }

    public void onSizeChanged(int width, int height) {
        requestMap();
    }

    public void onPaint(CanvasPainter p) {
        if (menu != null) {
            paintMap(p);
            menu.paintItems(p);
            return;
        }
        String center = null;
        if (subState != 0) {
            // The scale mode's text takes precedence over the select label.
            center = modeText;
        } else if (spotAtCursor() != -1) {
            center = selectLabel;
        }
        if (side == 1) {
            // BACK goes on the soft key that handleKey treats as close.
            setSoftLabels(menuLabel, LabelTexts.BACK, center);
        } else {
            setSoftLabels(LabelTexts.BACK, menuLabel, center);
        }
        paintMap(p);
    }

    // ---- Callback: the panel --------------------------------------------------------------------

    /**
     * The panel closed: the map is shown again.
     */
    public void onClose() {
        midlet.setScreen(this);
    }

    public boolean handleUrl(String url) {
        // startsWith, so the URL may carry more after the name.
        if (url.startsWith("device:mapclose")) {
            closeMap();
            return true;
        }
        return false;
    }

    /**
     * The panel paints the map behind its frame.
     */
    public boolean paintBackground(CanvasPainter p, int width, int height) {
        paintMap(p);
        return true;
    }

    // ---- painting -------------------------------------------------------------------------------

    private void paintMap(CanvasPainter p) {
        int w = getViewWidth();
        int h = getViewHeight();
        int res = msPerPixel();
        p.setClip(0, 0, w, h);
        p.setColor(backgroundColor);
        p.fillRect(0, 0, w, h);
        // Only an image of the current entry is drawn. Without redrawFlag it is drawn only at the
        // exact centre it was requested for, so a move shows the bare background until the new
        // image arrives.
        if (image != null && imageLevel == level
                && (redrawFlag || (imageLat == lat && imageLon == lon))) {
            // After a move of 3840 ms east at 64 ms per pixel, the image is drawn 60 pixels left.
            // lat grows upward and screen y downward, hence lat - imageLat.
            p.drawImage(image, (w - image.getWidth()) / 2 + (imageLon - lon) / res,
                    (h - image.getHeight()) / 2 + (lat - imageLat) / res);
        }
        boolean onSpot = spotAtCursor() != -1;
        if (iconsLoaded) {
            if (hasSpot) {
                int x = w / 2 + (spotLon - lon) / res - definedIcon.getWidth() / 2;
                // Minus because latitude grows upward while screen y grows downward.
                int y = h / 2 - (spotLat - lat) / res - definedIcon.getHeight() / 2;
                p.drawImage(definedIcon, x, y);
                if (onSpot) {
                    p.setColor(cursorColor);
                    // A frame one pixel outside the icon on each side.
                    p.drawRect(x - 1, y - 1, definedIcon.getWidth() + 1,
                            definedIcon.getHeight() + 1);
                }
            }
            Bitmap cursor = onSpot && clickIcon != null ? clickIcon : cursorIcon;
            p.drawImage(cursor, (w - cursor.getWidth()) / 2, (h - cursor.getHeight()) / 2);
        }
        // driveMax + 1 is the count of entries up to the drive maximum, or -1 when it is unset.
        drawScaleSlider(p, 0, 0, w, h, scales, level, driveMax < 0 ? -1 : driveMax + 1);

        p.setFont(font);
        // Bars stack down from the top: title, GPS text, then the warning while recording. The
        // direction icon goes below them.
        int y = drawBar(p, spotName != null ? spotName : defaultText, 0, w);
        y = drawBar(p, gpsText, y, w);
        if (GpsTracker.instance.track.recording) {
            y = drawBar(p, warnText, y, w);
        }
        if (iconsLoaded) {
            p.drawImage(directionIcon, 2, y + 2);
        }
        String hint = hintText;
        if (busy) {
            hint = locating ? locatingText : statusText;
        } else if (onSpot) {
            hint = guideHint;
        }
        // h minus font height minus 2 puts the hint bar flush with the bottom of the view.
        drawBar(p, hint, h - font.getHeight() - 2, w);
        loader.draw(p);
    }

    /**
     * One line of text on a white bar at y; returns the y below it (y itself for no text).
     */
    private int drawBar(CanvasPainter p, String text, int y, int w) {
        if (text == null) {
            return y;
        }
        int barHeight = font.getHeight() + 2;
        p.setColor(0xFFFFFF);
        p.fillRect(0, y, w, barHeight);
        p.setColor(0x000000);
        p.drawText(text, 2, y + barHeight - 1);
        return y + barHeight;
    }
}

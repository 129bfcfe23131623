/**
 * Sets up the map screen: it holds the midlet reference, the network limits and a packet queue,
 * decides from map and GPS state which key actions are allowed, and loads the screen's texts and
 * icons. Every method reads or writes fields of owner, which is this same object viewed as a
 * MapScreen, so all of its state is shared with that subclass. initSettings has to run before the
 * icons are drawn, because it calls loadImages and only then sets iconsLoaded. The lifecycle,
 * focus and key hooks do nothing here.
 */
class BaseScreen extends DisplayPane {
    protected mpfiaOR midlet = null;
    /**
     * This cast requires the runtime object to be a MapScreen, so this class must be extended by
     * MapScreen.
     */
    private MapScreen owner = (MapScreen) this;
    protected int bufferSize = 32768;
    protected final int maxRequests = 5;
    protected int retryDelay = 24;
    protected int timeoutDelay = 24;
    /**
     * Text shown to the user asking them to try again later, because packet traffic within a
     * minute is limited.
     */
    protected final String rateLimitMessage = "しばらくたってから再度アクセスして下さい。\n※このアプリは1分間に一定回数以上のパケット通信を行った場合、一時的にパケット通信が行えなくなりますのでご了承ください。";
    protected final int rateLimitWindow = 30000;
    /**
     * Superclass field initializers run before MapScreen's own, so the queue receives this object
     * before MapScreen's fields are set.
     */
    protected PacketQueue packetQueue = new PacketQueue((MapScreen) this);
    /**
     * Used only by drawScaleSlider.
     */
    private ListRenderer scaleSlider = new ListRenderer();
    private String pending = "";

    public void setMidlet(mpfiaOR midlet) {
        this.midlet = midlet;
    }

    protected void onStart() {
    }

    /**
     * Always false, so the debug branch in SettingsPage that disables item 1 never runs.
     */
    protected static boolean isDebug() {
        return false;
    }

    /**
     * キーアクションの許可判定
     */
    protected boolean isActionAllowed(int keyAction) {
        // Only actions 4, 9, 10 and 13 can ever be allowed; every other action always returns
        // false. Actions 9 and 10 are mutually exclusive, depending on whether the GPS log records.
        switch (keyAction) {
            case 4:
                // Action 4 needs all three checks to pass: a spot under the cursor (anything but
                // -1), subState 0, and paraFlag4 not the character '2'.
                if (owner.spotAtCursor() == -1) {
                    return false;
                }
                if (owner.subState != 0) {
                    return false;
                }
                if (owner.paraFlag4 == '2') {
                    return false;
                }
                return true;
            case 9:
                if (GpsTracker.instance.track.recording) {
                    return false;
                }
                return true;
            case 10:
                if (!GpsTracker.instance.track.recording) {
                    return false;
                }
                return true;
            case 13:
                // Action 13 is allowed only while keyState is exactly 2.
                if (owner.keyState != 2) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * 表示文字列と画像の初期設定
     */
    protected void initSettings() {
        // The display strings are copied from KeyAction constants, and gpsText is cleared to null.
        owner.menuLabel = KeyAction.LABEL_LEFT;
        owner.locatingText = KeyAction.NOTICE_TEXT;
        owner.hintText = KeyAction.HINT_TEXT;
        owner.statusText = KeyAction.STATUS_TEXT;
        owner.gpsText = null;
        owner.warnText = KeyAction.WARN_TEXT;
        owner.modeText = KeyAction.MODE_TEXT;
        owner.selectLabel = KeyAction.BOTTOM_TEXT;
        owner.defaultText = KeyAction.DEFAULT_TEXT;
        owner.guideHint = KeyAction.GUIDE_HINT;

        // 0xFF0000 is full red with no green or blue in RGB.
        owner.cursorColor = 0xFF0000; // 赤
        // The icons are loaded after the text fields are set and before iconsLoaded is raised.
        loadImages();
        owner.iconsLoaded = true;
    }

    protected boolean handleKey(int key) {
        return false;
    }

    /**
     * 画像リソースのロード
     */
    protected void loadImages() {
        // Each resource name is a base plus "." plus Bitmap.imageExtension. The dir, dficon and
        // cursor data go to decode with no null check.
        owner.directionIcon = Bitmap.decode(HtmlTagUtil.loadResource(this.getClass(), new StringBuffer().append("dir.").append(Bitmap.imageExtension).toString()));
        owner.definedIcon = Bitmap.decode(HtmlTagUtil.loadResource(this.getClass(), new StringBuffer().append("dficon.").append(Bitmap.imageExtension).toString()));
        owner.cursorIcon = Bitmap.decode(HtmlTagUtil.loadResource(this.getClass(), new StringBuffer().append("cursor.").append(Bitmap.imageExtension).toString()));
        byte[] clickData = HtmlTagUtil.loadResource(this.getClass(), new StringBuffer().append("click.").append(Bitmap.imageExtension).toString());
        // The click image is optional: if the resource is missing, clickIcon keeps whatever value
        // it had.
        if (clickData != null) {
            owner.clickIcon = Bitmap.decode(clickData);
        }
    }

    /**
     * スプライトレイヤーに描画を委譲
     */
    protected void drawScaleSlider(CanvasPainter g, int x, int y, int w, int h, int[] cells, int selectedIndex, int highlightIndex) {
        // All arguments go to ListRenderer.render unchanged.
        scaleSlider.render(g, x, y, w, h, cells, selectedIndex, highlightIndex);
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onFocusChanged(boolean hasFocus) {
    }

}

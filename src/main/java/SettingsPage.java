/**
 * Builds the HTML and query strings for the five settings items; index i in labels, descriptions,
 * prefixes, itemHtml, itemEnabled, getTitleParam and getParamName always refers to the same item,
 * so all of them must stay in the same order.
 */
public class SettingsPage {
    // ========== フィールド ==========

    /** 設定項目ラベル配列 */
    protected final String[] labels = {
        KeyAction.LABEL_VOICE, KeyAction.LABEL_ROUTE, KeyAction.LABEL_HEADUP, KeyAction.LABEL_VIBRATE, KeyAction.LABEL_TRACK };

    /** 設定項目説明文配列 */
    protected final String[] descriptions = {
        KeyAction.DESC_VOICE, KeyAction.DESC_ROUTE, KeyAction.DESC_HEADUP, KeyAction.DESC_VIBRATE, KeyAction.DESC_TRACK };

    /** 各項目の表示可否フラグ */
    protected boolean[] itemEnabled = { true, true, true, true, true };

    /** 各項目のラジオボタンHTML文字列 */
    protected String[] itemHtml = new String[5];

    /** 各項目のテキストプレフィックス */
    protected final String[] prefixes = {
        KeyAction.PREFIX_VOICE, KeyAction.PREFIX_ROUTE, KeyAction.PREFIX_HEADUP, KeyAction.PREFIX_VIBRATE, KeyAction.PREFIX_TRACK };

    /** ページ見出し */
    protected final String pageHeader = new StringBuffer().append("<html><body>").append(KeyAction.TITLE_TEXT).toString();

    /** 各項目のページ見出し */
    protected final String[] headers = {
        new StringBuffer().append("<html><body>").append(KeyAction.LABEL_VOICE).toString(),
        "",
        "",
        "",
        new StringBuffer().append("<html><body>").append(KeyAction.BANNER_TEXT).append("<br>").toString()
    };

    /** HTMLフォーム開始タグ */
    protected final String formStart = "<form action=\"device:config\" method=\"get\" >";

    /** 送信ボタンラベル */
    protected final String submitLabel = KeyAction.SUBMIT_LABEL;

    /** フォーム終了タグ */
    protected final String formEnd = "</form>";

    /** キャンセルリンク */
    protected final String cancelLink = new StringBuffer()
        .append(KeyAction.CANCEL_MESSAGE)
        .append("<br>").append("<center><a href=\"device:no\">")
        .append(KeyAction.CANCEL_BUTTON)
        .append("</a></center></body></html>")
        .toString();

    /** HR タグ */
    protected final String hrTag = "<hr>";

    /** BR タグ */
    protected final String brTag = "<br>";

    /** 引用符 */
    protected final String quote = "\"";

    /** タグ閉じ記号 */
    protected final String gt = ">";

    /** リンク閉じタグ */
    protected final String closeLink = "</a>";

    /** ラジオボタンタグ開始 */
    protected final String radioPrefix = "<input type=\"radio\" name=\"";

    /** ラジオボタン値区切り */
    protected final String valueSep = "\" value=\"";

    /** checked属性 */
    protected final String checkedAttr = "checked";

    /**
     * As with BaseScreen's owner, this cast works only when the object is a NaviConfigPage. The
     * constructor and every builder read and write the settings through it.
     */
    private NaviConfigPage settings = (NaviConfigPage) this;

    /** 各設定値の初期値 */
    private final int defaultGps = 1;
    private final int defaultVoice = 2;
    private final int defaultVibrate = 1;
    private final int defaultTrack = 1;
    private final int defaultRouteUp = 1;
    private final int defaultFontSize = 1;
    private final int defaultScrollMode = 1;
    private final int defaultAutoReroute = 0;
    private final int defaultZero = 0;

    /**
     * If this is null, both query builders join the plain text instead of filling a template.
     */
    private String entryTemplate = KeyAction.ENTRY_TEMPLATE;

    // ========== コンストラクタ ==========

    public SettingsPage() {
        // Every field gets a default first, so a key missing from storage keeps its default.
        // volumeItemIndex 0 and trackItemIndex 4 equal the indexes of the voice and track items in
        // the arrays.
        settings.gpsMsgMode = defaultGps;
        settings.voiceMode = defaultVoice;
        settings.vibrateMode = defaultVibrate;
        settings.trackMode = defaultTrack;
        settings.routeUpMode = defaultRouteUp;
        settings.fontSize = defaultFontSize;
        settings.autoReroute = 1;
        settings.naviMode = defaultZero;
        settings.scrollMode = defaultZero;
        settings.volumeItemIndex = defaultZero;
        settings.trackItemIndex = 4;
        // The stored keys are read in this order inside one try. If a read or Integer.parseInt
        // throws, for example on a non-numeric string, the exception is dropped. Keys read before
        // it keep their stored values, and keys after it keep their defaults.
        try {
            String value = RecordStoreUtil.getSetting("gpsmsg");
            if (value != null) {
                settings.gpsMsgMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("voice");
            if (value != null) {
                settings.voiceMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("vibrat");
            if (value != null) {
                settings.vibrateMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("track");
            if (value != null) {
                settings.trackMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("routeup");
            if (value != null) {
                settings.routeUpMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("fontsize");
            if (value != null) {
                settings.fontSize = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("scrollmode");
            if (value != null) {
                settings.scrollMode = Integer.parseInt(value);
            }
            value = RecordStoreUtil.getSetting("autoreroute");
            if (value != null) {
                settings.autoReroute = Integer.parseInt(value);
            }
        } catch (Exception e) {
        }
        // The radio HTML is built after the stored values are loaded, so the checked button
        // reflects them. The slots follow the array order voice, reroute, head-up, vibrate, track,
        // which is why the auto-reroute builder fills slot 1.
        itemHtml[0] = buildVoiceOptions();
        itemHtml[1] = buildAutoRerouteOptions();
        itemHtml[2] = buildRouteUpOptions();
        itemHtml[3] = buildVibrateOptions();
        itemHtml[4] = buildTrackOptions();
        // If this were true, both query builders would skip item 1 and number the remaining items
        // 1 to 4.
        if (BaseScreen.isDebug()) {
            itemEnabled[1] = false;
        }
    }

    // ========== メソッド ==========

    /**
     * 音声案内設定のラジオボタンHTML生成
     */
    private String buildVoiceOptions() {
        String[] voiceLabels = {KeyAction.VOICE_OPT_HIGH, KeyAction.VOICE_OPT_MID, KeyAction.VOICE_OPT_LOW, KeyAction.OPT_OFF};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 3; i++) {
            sb.append("<input type=\"radio\" name=\"");
            sb.append("voice");
            sb.append("\" value=\"");
            // Option i gets the value 3 - i, so the four labels from VOICE_OPT_HIGH down to
            // OPT_OFF carry the values 3, 2, 1 and 0. With the default voiceMode of 2, the second
            // button is the checked one.
            sb.append(3 - i);
            sb.append("\"");
            // The match must be exact, so a stored value outside 0 to 3 leaves no button checked.
            if (settings.voiceMode == 3 - i) {
                sb.append("checked");
            }
            sb.append(">");
            sb.append(voiceLabels[i]);
            sb.append("<br>");
        }
        return new String(sb);
    }

    /**
     * ルートアップ設定のラジオボタンHTML生成
     */
    private String buildRouteUpOptions() {
        String[] routeUpLabels = {KeyAction.OPT_ON, KeyAction.OPT_OFF};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 1; i++) {
            sb.append("<input type=\"radio\" name=\"");
            sb.append("routeup");
            sb.append("\" value=\"");
            // The value 1 - i puts value 1 first under the on label and value 0 second under off.
            // The vibrate, track and auto-reroute builders use the same layout.
            sb.append(1 - i);
            sb.append("\"");
            if (settings.routeUpMode == 1 - i) {
                sb.append("checked");
            }
            sb.append(">");
            sb.append(routeUpLabels[i]);
            sb.append("<br>");
        }
        return new String(sb);
    }

    /**
     * バイブレーション設定のラジオボタンHTML生成
     */
    private String buildVibrateOptions() {
        String[] vibrateLabels = {KeyAction.OPT_ON, KeyAction.OPT_OFF};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 1; i++) {
            sb.append("<input type=\"radio\" name=\"");
            // The form field name matches the storage key "vibrat" read in the constructor.
            sb.append("vibrat");
            sb.append("\" value=\"");
            sb.append(1 - i);
            sb.append("\"");
            if (settings.vibrateMode == 1 - i) {
                sb.append("checked");
            }
            sb.append(">");
            sb.append(vibrateLabels[i]);
            sb.append("<br>");
        }
        return new String(sb);
    }

    /**
     * トラック設定のラジオボタンHTML生成
     */
    private String buildTrackOptions() {
        String[] trackLabels = {KeyAction.OPT_ON, KeyAction.OPT_OFF};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 1; i++) {
            sb.append("<input type=\"radio\" name=\"");
            sb.append("track");
            sb.append("\" value=\"");
            sb.append(1 - i);
            sb.append("\"");
            if (settings.trackMode == 1 - i) {
                sb.append("checked");
            }
            sb.append(">");
            sb.append(trackLabels[i]);
            sb.append("<br>");
        }
        return new String(sb);
    }

    /**
     * 自動再経路設定のラジオボタンHTML生成
     */
    private String buildAutoRerouteOptions() {
        String[] autoRerouteLabels = {KeyAction.OPT_ON, KeyAction.OPT_OFF};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 1; i++) {
            sb.append("<input type=\"radio\" name=\"");
            // The form field name "autorert" is not the same as the storage key "autoreroute" read
            // in the constructor.
            sb.append("autorert");
            sb.append("\" value=\"");
            sb.append(1 - i);
            sb.append("\"");
            if (settings.autoReroute == 1 - i) {
                sb.append("checked");
            }
            sb.append(">");
            sb.append(autoRerouteLabels[i]);
            sb.append("<br>");
        }
        return new String(sb);
    }

    /**
     * 数値をテキストに変換（AppCommon に委譲）
     */
    protected String numberText(int id) {
        return AppCommon.toSpacedString(id);
    }

    /**
     * 全設定項目のクエリ文字列を生成
     */
    protected String buildQueryString() {
        // The title parameter is URL-encoded once. Two passes over the items follow: the first
        // adds a title parameter for each item, the second a value parameter for each item.
        String urlString = new StringBuffer().append("title=").append(AppCommon.urlEncode(KeyAction.TITLE_TEXT)).toString();
        // count numbers only the enabled items that have a parameter name, starting at 1, and is
        // passed to buildLink. With all five items enabled, they get 1 to 5.
        int count = 1;
        for (int i = 0; i < labels.length; i++) {
            if (itemEnabled[i]) {
                String paramName = getTitleParam(i);
                if (paramName != null) {
                    StringBuffer msgBuilder = new StringBuffer();
                    if (prefixes[i] != null) {
                        msgBuilder.append(prefixes[i]);
                    }
                    msgBuilder.append(settings.buildLink(i, count));
                    // Item text is URL-encoded twice, while the leading title is encoded only
                    // once, so item values appear double-encoded in the query.
                    urlString = new StringBuffer().append(urlString).append("&").append(paramName).append(AppCommon.urlEncode(AppCommon.urlEncode(msgBuilder.toString()))).toString();
                    count++;
                }
            }
        }
        // count restarts at 1, so each item gets the same number in buildEntry that it got in
        // buildLink.
        count = 1;
        for (int i = 0; i < labels.length; i++) {
            if (itemEnabled[i]) {
                String prefix = "";
                StringBuffer msgBuilder = new StringBuffer();
                String paramName = getParamName(i);
                if (paramName != null) {
                    if (prefixes[i] != null) {
                        prefix = prefixes[i];
                    }
                    String entryText = new StringBuffer().append(prefix).append(settings.buildEntry(i, count)).toString();
                    if (entryTemplate != null) {
                        // entryText must contain "<br>". The text before the first one becomes the
                        // title and the text after it the setting. Without it, indexOf returns -1
                        // and substring(0, -1) throws.
                        int brIndex = entryText.indexOf("<br>");
                        msgBuilder.append(entryTemplate);
                        // entryTemplate is a template; the %title, %setting and %submit markers are
                        // each filled in once, in this order.
                        replaceMarker(msgBuilder, "title", entryText.substring(0, brIndex));
                        replaceMarker(msgBuilder, "setting", entryText.substring(brIndex + "<br>".length(), entryText.length()));
                        replaceMarker(msgBuilder, "submit", submitLabel);
                        msgBuilder.append("<br>");
                    } else {
                        // Without a template, the entry text goes in as it is and no submit label
                        // is added.
                        msgBuilder.append(entryText);
                    }
                    urlString = new StringBuffer().append(urlString).append("&").append(paramName).append(AppCommon.urlEncode(AppCommon.urlEncode(msgBuilder.toString()))).toString();
                    count++;
                }
            }
        }
        return urlString;
    }

    /**
     * 音声設定項目のみのクエリ文字列を生成
     */
    protected String buildVolumeQuery() {
        // This covers only item 0, the voice item, and takes the text straight from labels, descriptions
        // and itemHtml instead of using buildEntry.
        String urlString = new StringBuffer().append("title=").append(AppCommon.urlEncode(KeyAction.LABEL_VOICE)).toString();
        // If index 0 has no parameter name, the result holds only the title parameter.
        String paramName = getParamName(0);
        if (paramName != null) {
            StringBuffer msgBuilder = new StringBuffer();
            String prefix = "";
            if (prefixes[0] != null) {
                prefix = prefixes[0];
            }
            if (entryTemplate != null) {
                msgBuilder.append(entryTemplate);
                replaceMarker(msgBuilder, "title", new StringBuffer().append(prefix).append(labels[0]).toString());
                replaceMarker(msgBuilder, "setting", new StringBuffer().append(descriptions[0]).append("<br>").append(itemHtml[0]).toString());
                replaceMarker(msgBuilder, "submit", submitLabel);
                msgBuilder.append("<br>");
            } else {
                // This joins the same pieces as the template branch with "<br>" between them,
                // except that the submit label follows the radio HTML directly.
                msgBuilder.append(new StringBuffer().append(prefix).append(labels[0]).append("<br>").append(descriptions[0]).append("<br>").append(itemHtml[0]).append(submitLabel).append("<br>").toString());
            }
            urlString = new StringBuffer().append(urlString).append("&").append(paramName).append(AppCommon.urlEncode(AppCommon.urlEncode(msgBuilder.toString()))).toString();
        }
        return urlString;
    }

    /**
     * タイトルパラメータ名を取得
     */
    private String getTitleParam(int index) {
        // Each name ends in "=" so the encoded value can be appended directly. Any index outside 0
        // to 4 gives null, and buildQueryString then skips that item.
        String result = null;
        switch (index) {
            case 0:
                result = "voltitle=";
                break;
            case 1:
                result = "routetitle=";
                break;
            case 2:
                result = "hduptitle=";
                break;
            case 3:
                result = "vibtitle=";
                break;
            case 4:
                result = "tratitle=";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 値パラメータ名を取得
     */
    private String getParamName(int index) {
        // Indexes must line up with the arrays. For example, index 1 gives "reroute=", which
        // carries the auto-reroute item built into slot 1.
        String result = null;
        switch (index) {
            case 0:
                result = "volume=";
                break;
            case 1:
                result = "reroute=";
                break;
            case 2:
                result = "headup=";
                break;
            case 3:
                result = "vibrate=";
                break;
            case 4:
                result = "track=";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * "%marker" から次の "%" までを replacement で置換
     */
    private StringBuffer replaceMarker(StringBuffer buffer, String marker, String replacement) {
        // A marker runs from "%" plus its name through the next "%". For the buffer "a%title%b"
        // with marker "title", start is 1 and end is 7; characters 1 to 7 are removed and the
        // replacement is inserted at 1, giving "aXb" for replacement X.
        String text = buffer.toString();
        int start = text.indexOf(new StringBuffer().append("%").append(marker).toString());
        // A missing marker or missing closing "%" leaves the buffer unchanged. Only the first
        // occurrence is replaced, and each search runs on the text as earlier replacements left
        // it.
        if (start == -1) {
            return buffer;
        }
        int end = text.indexOf("%", start + 1);
        if (end == -1) {
            return buffer;
        }
        // delete's end index is exclusive, so end + 1 is needed to remove the closing "%" as well.
        buffer.delete(start, end + 1);
        buffer.insert(start, replacement);
        return buffer;
    }
}

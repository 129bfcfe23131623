/**
 * Settings page for GPS and navigation preferences.
 * <p>
 * Extends
 * {@link SettingsPage}
 * and notifies a
 * {@link ConfigListener}
 * when it closes. Persists selections via the record store
 * (RecordStoreUtil).
 */
public class NaviConfigPage extends SettingsPage implements Callback {

    /**
     * Created lazily on first display and cleared by onClose so the next display builds a fresh one.
     */
    DocumentCanvas canvas = null;
    /**
     * May be null; every show method checks it before calling setScreen, though it is still passed
     * to the DocumentCanvas constructor.
     */
    HostCallbacks host = null;
    /**
     * Optional; onClose notifies it only when non-null, and setListener replaces any earlier
     * listener.
     */
    ConfigListener m_listener = null;

    /**
     * These settings are static, so all instances share them; the initial values hold until
     * applyQuery parses a submitted value for the matching key.
     */
    public static int gpsMsgMode = 1;
    public static int voiceMode = 2;
    public static int vibrateMode = 1;
    public static int trackMode = 1;
    public static int routeUpMode = 1;
    public static int fontSize = 1;
    public static int autoReroute = 1;
    public static int naviMode = 0;
    public static int scrollMode = 1;
    public static int routeCheck = 0;
    public static int auto3d = 0;

    /**
     * Query keys matched against the submitted form; most also name the record store entry, but
     * font, autorert and 3dmode are stored under fontsize, autoreroute and auto3d.
     */
    protected final String keyGpsMsg = "gpsmsg";
    protected final String keyVoice = "voice";
    protected final String keyVibrate = "vibrat";
    protected final String keyTrack = "track";
    protected final String keyRouteUp = "routeup";
    protected final String keyFont = "font";
    protected final String keyAutoReroute = "autorert";
    protected final String keyNaviMode = "navimode";
    protected final String keyScrollMode = "scrollmode";
    protected final String keyRouteCheck = "routechk";
    protected final String keyAuto3d = "3dmode";
    
    /**
     * Index of the item shown by showVolumeSetting; -1 makes that method do nothing.
     */
    public static int volumeItemIndex = -1;
    public static int pendingIndex = -1;
    
    public static int firstIndex = -1;
    public static int lastIndex = -1;
    public static int lastDisplayIndex = -1;
    public static int lastMenuIndex = -1;

    /**
     * Index used by showTrackSetting; -1 makes that method do nothing.
     */
    public static int trackItemIndex = -1;

    /**
     * With a key of 2, buildLink yields <a href="#set2" accesskey="2"> and buildEntry yields <a
     * name="set2">, so each numbered link jumps to its entry.
     */
    private String linkPrefix = "<a href=\"#set";
    private String accessKeyAttr = "\" accesskey=\"";
    private String anchorPrefix = "<a name=\"set";
    
    /**
     * With bit 0 set, submitLabel and a rule follow every entry; with it clear, submitLabel is
     * written once after the last entry.
     */
    private int displayFlags = 1;
    
    /**
     * Filled by loadTemplate; when non-empty, showSettings and showVolumeSetting render it with a
     * query string instead of building HTML.
     */
    private byte[] configBytes = null;

    /**
     * The canvas stays null here until a show method creates it.
     */
    public NaviConfigPage( HostCallbacks host ) {
        this.host = host;

        loadTemplate();
    }

    /**
     * A non-null canvas given here is reused, so the show methods skip creating one.
     */
    public NaviConfigPage( HostCallbacks host, DocumentCanvas canvas ) {
        this.host = host;
        this.canvas = canvas;

        loadTemplate();
    }

    public void setListener( ConfigListener listener ) {
        m_listener = listener;
    }

    public void showSettings() {

        if( canvas == null ) {
            canvas = new DocumentCanvas( host, this );
            canvas.setDeviceMode( true );
        }

        String cmd = null;

        // On the template path, a null query string means nothing is shown and the host screen is
        // left as it was.
        if( configBytes != null && configBytes.length > 0 ) {
            cmd = buildQueryString();
            if( cmd == null ) return;

            canvas.setContent( configBytes, cmd );

        } else {

            StringBuffer b = new StringBuffer();
            b.append( pageHeader );

            b.append( "<br>" );
            b.append( "<form action=\"device:config\" method=\"get\" >" );

            // key advances only for enabled items, so numbering has no gaps: with items 0 and 2
            // enabled and item 1 disabled, they get keys 1 and 2.
            int key = 1;
            for( int i = 0; i < labels.length; i++ ) {
                // Skip disabled items.
                if( !itemEnabled[i] ) continue;
                b.append( buildLink( i, key ) );
                key += 1;
            }

            b.append( "<hr>" );

            // Counts exactly like the link loop above, so the anchor setN always matches the link
            // #setN for the same item.
            int index = 1;
            for( int i = 0; i < labels.length; i++ ) {
                // Skip disabled items.
                if( !itemEnabled[i] ) continue;
                b.append( buildEntry( i, index ) );

                // Separate all lines or just the submit line.
                if( ( displayFlags & 1 ) != 0 ) {
                    b.append( submitLabel );
                    b.append( "<hr>" );
                }
                index += 1;
            }

            if( ( displayFlags & 1 ) == 0 )
                b.append( submitLabel );

            b.append( "</form>" );

            b.append( cancelLink );

            cmd = b.toString();

            canvas.setTextContent( cmd );
        }

        if( host != null ) host.setScreen( canvas );
    }

    public void showVolumeSetting() {

        // volumeItemIndex indexes headers, descriptions and itemHtml directly, so any value other
        // than -1 must be a valid index into them.
        if( volumeItemIndex == -1 ) {
            return;
        }

        if( canvas == null ) {
            canvas = new DocumentCanvas( host, this );
            canvas.setDeviceMode( true );
        }

        String cmd = null;

        // Same template choice as showSettings, but buildVolumeQuery supplies the query string.
        if( configBytes != null && configBytes.length > 0 ) {
            cmd = buildVolumeQuery();
            if( cmd == null ) return;

            canvas.setContent( configBytes, cmd );

        } else {

            StringBuffer b = new StringBuffer();
            b.append( headers[volumeItemIndex] );
            b.append( "<br>" );
            b.append( "<form action=\"device:config\" method=\"get\" >" );
            b.append( descriptions[volumeItemIndex] );

            b.append( "<br>" );
            b.append( itemHtml[volumeItemIndex] );

            b.append( submitLabel );
            b.append( "</form>" );

            b.append( cancelLink );

            b.append( "</body></html>" );

            cmd = b.toString();

            canvas.setTextContent( cmd );
        }

        if( host != null ) host.setScreen( canvas );
    }

    /**
     * Unlike the other two show methods, this one ignores configBytes and always builds the HTML
     * itself.
     */
    public void showTrackSetting() {

        if( trackItemIndex == -1 ) {
            return;
        }

        if( canvas == null ) {
            canvas = new DocumentCanvas( host, this );
            canvas.setDeviceMode( true );
        }

        StringBuffer b = new StringBuffer();
        b.append( headers[trackItemIndex] );
        b.append( "<br>" );
        b.append( "<form action=\"device:config\" method=\"get\" >" );
        b.append( descriptions[trackItemIndex] );

        b.append( "<br>" );
        b.append( itemHtml[trackItemIndex] );

        b.append( submitLabel );
        b.append( "</form>" );

        b.append( cancelLink );

        b.append( "</body></html>" );

        canvas.setTextContent( b.toString() );

        if( host != null ) host.setScreen( canvas );
    }

    // Parses "key=value" pairs separated by '&', stores each known setting
    // and closes the page afterwards.
    private void applyQuery( String query ) {

        String val = null;
        String key = null;
        String pair = null;
        // index counts the '&'-separated fields from 1; the loop ends when Utils.getField returns
        // null for the next index.
        int index = 1;

        // For "voice=3&font=2", field 1 sets voiceMode to 3 and field 2 sets fontSize to 2; asking
        // for field 3 ends the loop.
        while( ( pair = Utils.getField( query, index, '&', false ) ) != null ) {
            key = Utils.getField( pair, 1, '=', false );
            // A pair without a key or value is skipped, but index must still advance, or the same
            // field would be read again forever.
            if( key == null ) { index += 1; continue; }

            val = Utils.getField( pair, 2, '=', false );
            if( val == null ) { index += 1; continue; }

            // Each key is tested in its own if, and compareTo returning 0 means equal strings; the
            // value is stored before Integer.parseInt, so a non-numeric value is written and the
            // NumberFormatException then propagates before onClose is reached.
            if( key.compareTo( keyGpsMsg ) == 0 ) {
                RecordStoreUtil.putSetting( keyGpsMsg, val );
                gpsMsgMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyVoice ) == 0 ) {
                RecordStoreUtil.putSetting( keyVoice, val );
                voiceMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyVibrate ) == 0 ) {
                RecordStoreUtil.putSetting( keyVibrate, val );
                vibrateMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyTrack ) == 0 ) {
                RecordStoreUtil.putSetting( keyTrack, val );
                trackMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyRouteUp ) == 0 ) {
                RecordStoreUtil.putSetting( keyRouteUp, val );
                routeUpMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyFont ) == 0 ) {
                RecordStoreUtil.putSetting( "fontsize", val );
                fontSize = Integer.parseInt( val );
            }

            if( key.compareTo( keyAutoReroute ) == 0 ) {
                RecordStoreUtil.putSetting( "autoreroute", val );
                autoReroute = Integer.parseInt( val );
            }

            if( key.compareTo( keyNaviMode ) == 0 ) {
                RecordStoreUtil.putSetting( keyNaviMode, val );
                naviMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyScrollMode ) == 0 ) {
                RecordStoreUtil.putSetting( keyScrollMode, val );
                scrollMode = Integer.parseInt( val );
            }

            if( key.compareTo( keyRouteCheck ) == 0 ) {
                RecordStoreUtil.putSetting( keyRouteCheck, val );
                routeCheck = Integer.parseInt( val );
            }

            if( key.compareTo( keyAuto3d ) == 0 ) {
                RecordStoreUtil.putSetting( "auto3d", val );
                auto3d = Integer.parseInt( val );
            }

            index += 1;
        }

        // Runs after the loop even when the query held no pairs, so every completed submit closes
        // the page.
        onClose();
    }

    /**
     * Reached both after a submit and from a device:no link, and the listener is notified the same
     * way in both cases.
     */
    public void onClose() {
        canvas = null;
        if( m_listener != null ) m_listener.onConfigClosed();
    }

    public boolean handleUrl( String cmd ) {

        // Any device: URL is reported as handled, even one matching neither branch, which then
        // does nothing.
        if( cmd.startsWith( "device:" ) ) {
            if( cmd.startsWith( "device:config?" ) ) {

                // 14 is the length of "device:config?", so only the text after the '?' is parsed.
                applyQuery( cmd.substring( 14 ) );

            } else if( cmd.startsWith( "device:no" ) ) {
                onClose();
            }
            return true;
        }

        // Tells the caller that non-device URLs were not handled here.
        return false;
    }

    public boolean paintBackground( CanvasPainter g, int width, int height ) {
        // Returns false for every size and draws nothing with g.
        return false;
    }

    /**
     * Any exception while loading is caught and leaves configBytes null, so the show methods fall
     * back to building HTML.
     */
    private void loadTemplate() {

        try { 
            byte[] data = HtmlTagUtil.loadResource( getClass(), "navi_cfg.htm" );
            if( data != null ) {
                configBytes = AppCommon.asBytes( data );
            }
        } catch( Exception e ) { }

    }

    /**
     * With key 2 this gives <a href="#set2" accesskey="2">, then numberText(2), labels[index],
     * </a> and <br>; index picks the label, while key sets only the number.
     */
    protected String buildLink( int index, int key ) {

        StringBuffer b = new StringBuffer();
        b.append( linkPrefix );
        b.append( key );
        b.append( accessKeyAttr );
        b.append( key );
        b.append( "\"" );
        b.append( ">" );
        b.append( numberText(key) );
        b.append( labels[index] );
        b.append( "</a>" );
        b.append( "<br>" );

        return b.toString();
    }

    /**
     * Anchor, number and label as in buildLink, followed by descriptions[index], a break and
     * itemHtml[index]; showSettings adds any submit label after it.
     */
    protected String buildEntry( int index, int key ) {

        StringBuffer b = new StringBuffer();
        b.append( anchorPrefix );
        b.append( key );
        b.append( "\"" );
        b.append( ">" );
        b.append( numberText(key) );
        b.append( labels[index] );
        b.append( "</a>" );
        b.append( "<br>" );

        b.append( descriptions[index] );

        b.append( "<br>" );
        b.append( itemHtml[index] );

        return b.toString();
    }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * HTTP client that sends GET or POST requests and returns the response body.
 */
public
class HttpSession {

    private HttpConnection conn = null;
    private InputStream is = null;
    private OutputStream os = null;

    /**
     * Request modes accepted by doRequest; any value other than GET or POST takes the form-encoded
     * POST path.
     */
    static int MODE_GET = 0;
    static int MODE_PLAIN = 1;
    static int MODE_POST = 2;

    private String baseUrl = null;
    /**
     * Cap on a response body read without a usable length: 100 * 1024 = 102400 bytes.
     */
    private final int maxBufferSize = 100 * 1024;
    private Marker2 body = null;
    private HostCallbacks host = null;

    private String contentType = null;
    private int responseCode = -1;
    private String errorMessage = null;
    private String responseMessage = null;
    public boolean closeAfterRequest = true;
    public String label = "";
    private String currentUrl;
    private int redirects = 0;

    private String[][] extraHeaders = null;
    private int extraHeaderCount;
    private String storedHeaderName = null;
    private String storedHeaderValue = null;

    private String deviceModel = null;
    private CookieManager cookieManager = null;

    /**
     * Create a session and load the extra request headers
     * from the record store and from "rqheader.txt".
     */
    public
    HttpSession() {

        try{
            boolean available = false;

            // Checks that store "6" exists first, because openRecordStream would create it empty.
            String[] storeNames = RecordStore.listRecordStores();

            if (storeNames != null)
                for (int n = 0; n < storeNames.length; n++) {
                    if (storeNames[n].compareTo(Integer.toString(6)) == 0) {
                        available = true;

                        break;
                    }
                }

            if (available) {
                // The stored header is read from at most the first 256 bytes.
                byte[] buffer = new byte[256];

                InputStream inputStream = RecordStoreUtil.openRecordStream(6);
                if (inputStream != null) {
                    if (inputStream.read(buffer) > 0) {
                        int valueStart = 0,
                               lastIndex = 0;

                        // "name\tvalue" terminated by a zero byte
                        for (int n = 0; n < 256 && buffer[n] != 0; n++) {
                            // Byte 9 is the tab between name and value; the name ends at the last
                            // tab seen before the zero byte.
                            if (buffer[n] == 9) {
                                storedHeaderName = new String(buffer, 0, n, AppCommon.getEncoding());
                                valueStart = n + 1;
                            }
                            lastIndex = n;
                        }

                        if (storedHeaderName != null) {
                            // Value runs from after the tab through the last non-zero byte, e.g.
                            // "X\tab" gives name "X" and value "ab".
                            storedHeaderValue = new String(buffer, valueStart, lastIndex - valueStart + 1, AppCommon.getEncoding());
                        }

                    }
                    inputStream.close();
                }
            }

            try {
                PropertyFile headerFile = null;

                // Headers from this resource are optional; any failure leaves extraHeaders null.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(ResourceLoader.readResource(this.getClass(), "rqheader.txt"));
                headerFile = new PropertyFile(inputStream);

                extraHeaderCount = headerFile.getEntryCount();
                if (extraHeaderCount > 0) {
                    extraHeaders = new String[extraHeaderCount][2];
                    for (int n = 0; n < extraHeaderCount; n++) {
                        extraHeaders[n] = headerFile.getPair(n);
                    }
                }
            } catch (Exception ex) {
            }

            deviceModel = getPlatform();

            try {
                cookieManager = CookieManager.getInstance();
            } catch (Exception ex1) {}

        } catch (Exception ex) {
        }
    }

    private String getPlatform(){
        return System.getProperty("microedition.platform");
    }

    private void applyHeaders(HttpConnection httpConn, boolean hasGPS) {
        try{
            if (AppCommon.getEncoding() != null)
                httpConn.setRequestProperty("accept-charset", AppCommon.getEncoding());

            httpConn.setRequestProperty("x-navitime-browser", "NAVITIME/1.7.32.0/");

            httpConn.setRequestProperty("x-up-devcap-multimedia", "0000000000000000");

            httpConn.setRequestProperty("x-up-devcap-appinfo", "1000000010101");

            httpConn.setRequestProperty("x-up-devcap-appplatform", "java.midp");

            httpConn.setRequestProperty("x-up-devcap-apptype", "gps.qvga");

            if (deviceModel != null)
                httpConn.setRequestProperty("x-up-device-model", deviceModel);

            if (hasGPS) {
                String geocode = null;

                if (geocode != null)
                    httpConn.setRequestProperty("x-jphone-geocode", geocode);
            }

            // Resource headers are set before the stored header, so a stored header with the same
            // name is applied last.
            if (extraHeaderCount > 0 && extraHeaders != null)
                for (int n = 0; n < extraHeaderCount; n++) {
                    if (extraHeaders[n] != null) {
                        httpConn.setRequestProperty(extraHeaders[n][0], extraHeaders[n][1]);
                    }
                }

            if (storedHeaderName != null && storedHeaderValue != null) {
                httpConn.setRequestProperty(storedHeaderName, storedHeaderValue);
            }

            String locale = System.getProperty("microedition.locale");
            if (locale != null)
                httpConn.setRequestProperty("device-lang", locale);

            String ltype = getLType(3);
            if (ltype != null)
                httpConn.setRequestProperty("ltype", ltype);

            if (cookieManager != null) {
                // Cookies are chosen by currentUrl, which doRequest sets before any headers are
                // applied.
                String cookies = cookieManager.getCookieHeader(currentUrl);
                if (cookies != null)
                    httpConn.setRequestProperty("Cookie", cookies);
            }
        } catch(Exception ex) {
        }
    }

    /**
     *  Return the kind of contents in the current connection.
     *
     * @return Kind of contents in the current connection.
     */
    public
    String getContentType() {
        return contentType;
    }

    /**
     *  Set the base URL of content to retrieve.
     *
     * @param url String URL object containing the URL of the document to be displayed.
     */
    public
    void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Request to download content for the specified URL.
     *
     * @param url  String URL of the document to request.
     * @param mode Request mode.
     * @return Downloaded content(typically, an HTML page) of byte array .
     */
    public
    byte[] fetch(String url, int mode) {
        return fetchWithOptions(url, mode, false);
    }
    /**
     * Request to download content for the specified URL.
     *
     * @param url  String URL of the document to request.
     * @param mode Request mode.
     * @return Downloaded content(typically, an HTML page) of byte array.
     */
    public
    byte[] fetchWithOptions(String url, int mode, boolean withGPSInfos) {
        return doRequest(url, null, mode, withGPSInfos);
    }

    /**
     * Request to download content with the specified URL.
     *
     * @param url  String URL of the document to request.
     * @param mode Decide the collection procedure from one of the following:<br>
     *                 {@link #MODE_GET MODE_GET}<br> 
     *                 {@link #MODE_PLAIN MODE_PLAIN}<br>
     *                 {@link #MODE_POST MODE_POST}<br> 
     * @return  Downloaded content(typically, an HTML page) of byte array.
     */
    private
    byte[] doRequest(String url, byte[] reqData, int mode, boolean withGPSInfos) {
        byte[] result = null;

        if (url == null)
            return result;

        if (url.length() <= 0)
            return result;

        String fetchString = url;
        String destUrl = url;

        // One request per session at a time; a still-open connection makes this return null at
        // once.
        if (conn != null)
            return result;

        try{
            currentUrl = url;

            responseCode = -1;
            errorMessage = null;
            responseMessage = null;

            if (mode == MODE_GET) {
                fetchString = destUrl;

                if (fetchString.indexOf("?") == -1) {
                    // Every GET gets an extra query parameter, appended with "?" or "&" depending
                    // on whether the URL already has a query.
                    fetchString += "?ACENC=0";
                } else {
                    fetchString += "&ACENC=0";
                }

                String sendUrl = null;

                if (baseUrl == null) {
                    sendUrl = fetchString;
                } else {
                    // With a base URL set, the real target travels URL-encoded in the _nt_url
                    // parameter of the base URL.
                    sendUrl = baseUrl;

                    if (baseUrl.indexOf("?") == -1) {
                        sendUrl += "?_nt_url=";
                    } else {
                        sendUrl += "&_nt_url=";
                    }

                    sendUrl += AppCommon.urlEncode(fetchString);
                }

                conn = (HttpConnection) Connector.open(sendUrl, Connector.READ, true);

                conn.setRequestMethod("GET");
                applyHeaders(conn, withGPSInfos); 
                is = conn.openInputStream();
            } else if (mode == MODE_POST) {

                String target = null;

                if (baseUrl != null) {
                    // the body is the data, so the destination travels in the base URL's query
                    target = baseUrl + (baseUrl.indexOf("?") == -1 ? "?" : "&")
                            + "_nt_url=" + AppCommon.urlEncode(destUrl);
                }

                if (target == null) {
                    target = destUrl;
                }

                // POST goes to baseUrl when one is set; otherwise straight to the given URL.
                conn = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);

                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "text/plain");

                applyHeaders(conn, withGPSInfos); 

                // Zero marks that the connection opened but no status has been read yet, as
                // opposed to -1 before any attempt.
                responseCode = 0;

                os = conn.openOutputStream();
                os.write(reqData);
                os.close();

                is = conn.openInputStream();

                responseCode = conn.getResponseCode();
                this.responseMessage = conn.getResponseMessage();
            } else {
                String target = null;
                String formBody = null;

                if (baseUrl != null) {
                    target = baseUrl;
                    formBody = "_nt_url=" + AppCommon.urlEncode(destUrl);
                } else {
                    target = destUrl;

                    // split the query string off into the request body
                    formBody = "";
                    // Without a base URL, the query string after "?" becomes the form body and the
                    // path alone is the target.
                    int queryStart = destUrl.indexOf("?");
                    if (queryStart != -1) {
                        target = destUrl.substring(0, queryStart);
                        formBody = destUrl.substring(queryStart + 1);
                    }
                }

                conn = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
                conn.setRequestMethod(HttpConnection.POST);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                applyHeaders(conn, withGPSInfos); 

                responseCode = 0;

                os = conn.openOutputStream();
                os.write(formBody.getBytes());
                os.close();
                os = null;

                is = conn.openInputStream();

                responseCode = conn.getResponseCode();
                this.responseMessage = conn.getResponseMessage();
            }

            String key;

            if (cookieManager != null) {
                key = null;

                // Header keys are indexed from 0 until getHeaderFieldKey returns null.
                for (int n = 0; (key = conn.getHeaderFieldKey(n)) != null; n++) {
                    if (key.equalsIgnoreCase("Set-Cookie")) {
                        String cookie = conn.getHeaderField(n);

                        if (cookie != null) {
                            cookieManager.storeCookie(cookie, currentUrl);
                            cookie = null;
                        }
                    }
                    key = null;
                }
            }

            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                this.contentType = conn.getType();
                int count = 0;
                int len = (int) conn.getLength();

                // An unknown or too-large length falls back to reading at most maxBufferSize
                // bytes, then trimming to the count read.
                if (len < 0 || len > maxBufferSize) {
                    byte[] buffer = new byte[maxBufferSize];

                    int ch;
                    int idx = 0;

                    while (idx < maxBufferSize && (ch = is.read()) >= 0) {
                        buffer[idx++] = (byte) ch;
                    }

                    result = new byte[idx];
                    System.arraycopy(buffer, 0, result, 0, idx);

                    buffer = null;
                } else {
                    // When the stream ends early, the rest of the array stays zero-filled at the
                    // declared length.
                    result = new byte[len];
                    int b;

                    while (count < len && (b = is.read()) >= 0) {
                        result[count++] = (byte) b;
                    }
                }

            } else if (conn.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP ||
                    conn.getResponseCode() == HttpConnection.HTTP_MOVED_PERM ||
                    conn.getResponseCode() == HttpConnection.HTTP_SEE_OTHER) {
                String location = conn.getHeaderField("Location");

                if (location != null && redirects < 10) {
                    // The connection must be closed first because doRequest refuses to start while
                    // conn is set.
                    closeConnection();

                    // Redirects are followed recursively, at most 10 deep, and each follow goes
                    // back through doRequest with the same mode and request data.
                    redirects++;
                    result = doRequest(location, reqData, mode, withGPSInfos); 
                    redirects--;
                }
            } else {
                if (conn != null) {
                    responseCode = conn.getResponseCode();
                    responseMessage = conn.getResponseMessage();
                }
            }
        } catch (Exception ex) {
            try {
                if (conn != null) {
                    responseCode = conn.getResponseCode();
                    responseMessage = conn.getResponseMessage();
                }
            } catch (Exception ex10) {}

            // errorMessage holds the exception text, and responseMessage holds the server's status
            // message.
            errorMessage = ex.toString();
        }

        // With closeAfterRequest false the connection stays open for getHeader, but the next
        // request returns null until closeConnection is called.
        if (this.closeAfterRequest)
            closeConnection();

        return result;
    }

    /**
     * Request to download content with the POST method of byte array.
     *
     * @param url  String URL of the document to request.
     * @param reqBody Data to POST of byte array.
     */
    public
    byte[] post(String url, byte[] reqBody) {
        return doRequest(url, reqBody, MODE_POST, false);
    }

    /**
     *  Return the status code from Http Response.
     *
     * @return Status code.
     */
    public
    int getResponseCode() {
        return responseCode;
    }

    /**
     *  Return the value of a response header field.
     *
     * @param name Name of header field.
     * @return Value of the field.
     */
    public
    String getHeader(String name) {
        // Response headers are readable only while the connection is still open.
        if (conn == null)
            return null;

        String result = null;

        try {
            result = conn.getHeaderField(name);
        } catch (Exception ex) {}

        return result;
    }

    /**
     *  Close the current connection.
     *
     * @return always true.
     */
    public
    boolean closeConnection() {

        // Close InputStream
        if (is != null) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex2) {}
            is = null;
        }

        // Close OutputStream
        if (os != null) {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex2) {}
            os = null;
        }

        // Close HTTP connection
        if (conn != null) {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex2) {}
            conn = null;
        }

        return true;
    }

    /**
     * Return the URL of current request.
     *
     * @return URL of the request.
     */
    public
    String getCurrentUrl() {
        return this.currentUrl;
    }

    private
    String getLType(int kind) {
        byte[] bytes = null;
        String ltype = null;

        // The kind argument is not used; the value comes from the LTYPE_T resource alone.
        bytes = HtmlTagUtil.loadResource(this.getClass(), "LTYPE_T");

        if (bytes != null)
            ltype = new String(bytes);

        return ltype;
    }
}

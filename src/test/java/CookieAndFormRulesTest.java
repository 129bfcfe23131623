import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules forms and cookies rest on: form values in the request, CookieManager's matching, expiry and saving. */
public class CookieAndFormRulesTest {
    /**
     * Suffixes for a Set-Cookie value. PAST is the start of the Unix epoch, so a cookie stored
     * with it is already expired.
     */
    static final String FUTURE = "; expires=Fri, 01-Jan-2100 00:00:00 GMT", PAST = "; expires=Thu, 01-Jan-1970 00:00:00 GMT";

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
        StandInServer.start(Phone.PORT);
    }

    /** A new CookieManager, as at the next start: it loads what record store 8 holds. */
    static CookieManager restarted() throws Exception {
        // The no-argument constructor isn't accessible from here, hence getDeclaredConstructor and
        // setAccessible.
        Constructor<CookieManager> c = CookieManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void formValuesGoUrlEncodedInTheQueryByGetAndInTheBodyByPost() throws Exception {
        // Worked example against the expected request: the space becomes +, & becomes %26, =
        // becomes %3D and é becomes its UTF-8 bytes %C3%A9.
        String url = Phone.SITE + "form?v=" + AppCommon.urlEncode("a b&c=é");
        String got = new String(new HttpSession().fetch(url, HttpSession.MODE_GET), StandardCharsets.UTF_8);
        Phone.waitRequest("GET /site/form?v=a+b%26c%3D%C3%A9&ACENC=0");
        // The server echoes the decoded value HTML-escaped, so & comes back as &amp;.
        assertTrue(got, got.contains("GET values:<br>\nv = a b&amp;c=é<br>"));
        StandInServer.LOG.clear();
        // method="post" is 1 in the form's record: a form-encoded POST, the query as its body
        String posted = new String(new HttpSession().fetch(url, 1), StandardCharsets.UTF_8);
        // Only the path is logged for the POST, with no ACENC=0 added, since the values travel in
        // the body.
        assertEquals("[POST /site/form]", StandInServer.LOG.toString());
        assertTrue(posted, posted.contains("POST values:<br>\nv = a b&amp;c=é<br>"));
    }

    @Test
    public void cookiesGoOnlyToTheirDomainAndPathAndSecureOnesOnlyOverHttps() throws Exception {
        CookieManager cm = restarted();
        String origin = "http://shop.example.com/a/page.htm";
        assertTrue(cm.storeCookie("id=1", origin)); // domain and path of the origin: shop.example.com, /a
        assertTrue(cm.storeCookie("safe=2; secure; path=/", origin));
        assertTrue(cm.storeCookie("all=3; domain=.example.com; path=/", origin));
        // Refused because other.com does not cover the origin's host.
        assertFalse(cm.storeCookie("other=4; domain=other.com", origin));
        assertFalse("a top-level domain alone", cm.storeCookie("tld=5; domain=.com; path=/", origin));
        // /a/b lies under id's default path /a; safe=2 is left out because it is secure and this
        // URL is http.
        assertEquals("id=1; all=3", cm.getCookieHeader("http://shop.example.com/a/b/x.htm"));
        assertEquals("id=1; safe=2; all=3", cm.getCookieHeader("https://shop.example.com/a/x.htm"));
        assertEquals("all=3", cm.getCookieHeader("http://shop.example.com/b/x.htm"));
        // A different host under example.com gets the domain cookie only, not the host-only id=1.
        assertEquals("all=3", cm.getCookieHeader("http://www.example.com/a/x.htm"));
        assertEquals("", cm.getCookieHeader("http://example.org/a/x.htm"));
    }

    @Test
    public void aPastExpiryDeletesACookieAndOnlyThoseWithAnExpiryOutliveARestart() throws Exception {
        CookieManager cm = restarted();
        String origin = "http://localhost/site/cookie";
        cm.storeCookie("keep=1" + FUTURE + "; path=/", origin);
        cm.storeCookie("gone=2" + FUTURE + "; path=/", origin);
        cm.storeCookie("session=3", origin); // no expiry, and alone on its path /site
        // Same name as gone=2 with a past expiry, so gone drops out of the header below.
        cm.storeCookie("gone=x" + PAST + "; path=/", origin);
        assertEquals("keep=1; session=3", cm.getCookieHeader(origin));
        // After the reload only keep=1 is left: session=3 had no expiry and gone was deleted.
        assertEquals("keep=1", restarted().getCookieHeader(origin));
    }

    @Test
    public void anExpiryIsReadInGmtWhateverTheDevicesTimeZone() throws Exception {
        // The US locale gives English day and month names, and the GMT zone makes the text the GMT
        // wall clock.
        SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Tokyo is 9 h ahead of GMT. An expiry 3 h ahead in GMT, if read as Tokyo local time,
            // would land 6 h in the past, and the header would be empty.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            CookieManager cm = restarted();
            String origin = "http://tz.example.com/a/page.htm";
            assertTrue(cm.storeCookie("soon=1; expires=" + gmt.format(new Date(System.currentTimeMillis() + 3 * 3600000L)), origin));
            assertEquals("soon=1", cm.getCookieHeader(origin));
        } finally {
            // Restores the JVM-wide default zone for the tests that run after this one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aDamagedSavedDomainIsDroppedWhole() throws Exception {
        // Replaces whatever earlier tests saved, so the reload below does not carry their cookies.
        RecordStoreUtil.saveCachedBytes(new byte[0]);
        CookieManager cm = restarted();
        String origin = "http://damaged.example.com/a/page.htm";
        cm.storeCookie("a=1" + FUTURE, origin);
        cm.storeCookie("b=2" + FUTURE, origin);
        byte[] saved = RecordStoreUtil.loadCachedBytes();
        // Cutting 5 bytes from the end damages b's record. The reload must then drop a as well,
        // since both belong to the damaged domain.
        RecordStoreUtil.saveCachedBytes(Arrays.copyOf(saved, saved.length - 5)); // b's expiry cut short
        cm = restarted();
        assertEquals("", cm.getCookieHeader(origin));
        // The manager still stores and sends new cookies for that domain after dropping it.
        assertTrue(cm.storeCookie("c=3", origin));
        assertEquals("c=3", cm.getCookieHeader(origin));
    }
}

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** HttpSession's requests: through the gateway, redirects, posts, and a failing page (the error alert's cause). */
public class HttpSessionTest {
    @BeforeClass
    public static void server() throws Exception {
        Phone.device();
        StandInServer.start(Phone.PORT);
    }

    @Test
    public void aGetGoesThroughTheGatewayAndFollowsARedirect() {
        StandInServer.LOG.clear();
        HttpSession session = new HttpSession();
        // From here on, requests go to the /gw path on the same server, which passes on the real
        // target.
        session.setBaseUrl("http://localhost:" + Phone.PORT + "/gw");
        String page = new String(session.fetch(Phone.SITE + "redirect", HttpSession.MODE_GET));
        assertTrue(page, page.contains("Page 2"));
        // After the redirect, the current URL is the final page, not the one asked for.
        assertEquals("the page's own URL, for its links", Phone.SITE + "page2.htm", session.getCurrentUrl());
        // the gateway logs the target it unwrapped from _nt_url
        assertEquals("[GET " + Phone.SITE + "redirect?ACENC=0, GET " + Phone.SITE + "page2.htm?ACENC=0]",
                StandInServer.LOG.toString());
    }

    @Test
    public void aPostGivesTheAnswerGoesThroughTheGatewayAndFollowsARedirectWithItsData() {
        StandInServer.LOG.clear();
        HttpSession session = new HttpSession();
        byte[] got = session.post(Phone.SITE + "form", "v=1".getBytes());
        assertTrue(got != null && new String(got).contains("POST values:<br>\nv = 1<br>"));
        // The first post went direct, so it is logged by path alone. The next two go through the
        // gateway.
        session.setBaseUrl("http://localhost:" + Phone.PORT + "/gw");
        got = session.post(Phone.SITE + "form", "v=2".getBytes());
        assertTrue(got != null && new String(got).contains("v = 2<br>"));
        got = session.post(Phone.SITE + "redirect", "v=3".getBytes());
        assertTrue(got != null && new String(got).contains("Page 2"));
        // The redirect is followed with a second POST, not a GET.
        assertEquals("[POST /site/form, POST " + Phone.SITE + "form, POST " + Phone.SITE + "redirect, POST "
                + Phone.SITE + "page2.htm]", StandInServer.LOG.toString());
    }

    @Test
    public void aMissingPageGivesNoBytes() {
        StandInServer.LOG.clear();
        // A missing page gives null rather than an exception.
        assertNull(new HttpSession().fetch(Phone.SITE + "missing.htm", HttpSession.MODE_GET));
        assertEquals("[GET /site/missing.htm?ACENC=0]", StandInServer.LOG.toString());
    }
}

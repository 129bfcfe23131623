/*
 * Cancelling a slow fetch with the second soft key shows the launcher again at once, and the reply
 * arriving 5 s later must not replace its fetch.htm page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FetchScreenCancelTest {
    @Test
    public void cancelReturnsAtOnceAndDropsTheLateReply() throws Exception {
        Object launcher = FetchScreenTest.openFetchPage();
        Phone.key('8'); // a route page that comes 5 s late
        assertEquals("SplashScreen", Phone.shown().getClass().getName());
        Phone.key(Phone.SOFT2);
        assertSame(launcher, Phone.shown());
        Phone.waitRequest("route?to=Kobe&wait=5");
        Thread.sleep(500);
        FetchScreenTest.waitPage(launcher, Phone.SITE + "fetch.htm");
    }
}

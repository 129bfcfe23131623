import static org.junit.Assert.*;

import org.junit.Test;

/** The fetch screens (SplashScreen) opened from the links of the stand-in site's fetch.htm. */
public class FetchScreenTest {
    /** Waits until the launcher shows the page whose base URL starts with the text. */
    static void waitPage(Object launcher, String url) throws Exception {
        Phone.waitFor(url, () -> {
            Object page = Phone.get(launcher, "page");
            // loadThread null means no load is running; the page must also be the launcher's own.
            return Phone.shown() == launcher && Phone.get(launcher, "loadThread") == null
                    && page != null && String.valueOf(Phone.get(page, "baseUrl")).startsWith(url);
        });
    }

    static Object openFetchPage() throws Exception {
        Object launcher = Phone.startToLauncher();
        Phone.key(Phone.SELECT);
        waitPage(launcher, Phone.SITE + "index.htm");
        Phone.key('5');
        waitPage(launcher, Phone.SITE + "fetch.htm");
        return launcher;
    }

    @Test
    public void aFetchShowsThePageOrOpensTheMapTheServerAnswersOrShowsTheFailure() throws Exception {
        Object launcher = openFetchPage();
        Phone.key('6'); // device:process?url=route%3Ffrom%3DKyoto%26to%3DNara: decoded, then fetched
        Phone.waitRequest("GET " + Phone.SITE + "route?from=Kyoto&to=Nara");
        waitPage(launcher, Phone.SITE); // the reply page, its links resolved by its <base>
        assertEquals(Phone.SITE, Phone.get(Phone.get(launcher, "page"), "baseUrl"));

        Phone.key('0');
        waitPage(launcher, Phone.SITE + "index.htm");
        Phone.key('5');
        waitPage(launcher, Phone.SITE + "fetch.htm");
        Phone.key('5'); // device:showmap?url=route?name=Kyoto&lat=34.985&lon=135.758
        String map = Phone.waitRequest("GET /map?");
        // Degrees times 3600000: 34.985 gives 125946000 and 135.758 gives 488728800.
        assertTrue(map, map.contains("lat=125946000&lon=488728800&"));
        assertSame(Phone.get(Phone.midlet(), "mapScreen"), Phone.shown());
        assertEquals("the reply is processed with the screen's code", 6, Phone.get(Phone.midlet(), "loadMode"));

        Phone.key(Phone.SOFT2); // closes the map
        waitPage(launcher, Phone.SITE + "fetch.htm");
        Phone.key('7'); // device:showmap?url=nothere: 404
        Object splash = Phone.shown();
        // A state of 1 is taken as the failure.
        Phone.waitFor("the failure", () -> Integer.valueOf(1).equals(Phone.get(splash, "state")));
        assertNotNull(Phone.get(splash, "errorText"));
        // The failure text is shown as the left soft key's label.
        assertEquals(Phone.get(splash, "errorText"), Phone.get(Phone.current(), "leftLabel"));
        // The left soft key returns to fetch.htm.
        Phone.key(Phone.SOFT1);
        waitPage(launcher, Phone.SITE + "fetch.htm");

        // an absolute https address is fetched as it is (through the gateway, which serves it here)
        String https = "https://localhost:" + Phone.PORT + "/site/route?from=Kyoto&to=Kobe";
        Phone.call(Phone.midlet(), "openUrl", "device:routecert?url=" + https);
        Phone.waitRequest("GET " + https);
        // The route page sets its base to the site.
        Phone.waitFor("the route page", () -> Phone.SITE.equals(Phone.get(Phone.get(launcher, "page"), "baseUrl")));
    }
}

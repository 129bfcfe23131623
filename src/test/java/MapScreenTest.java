/*
 * Opens the map from the launcher and reads the lat, lon, zoom and scale parameters of each map
 * request. It checks that RIGHT raises only the longitude, that '#' changes the zoom or scale, and
 * that the map's menu returns to the launcher.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapScreenTest {
    /**
     * Wrapping the query in '&' lets the first and last pairs match the same "&name=" search. For
     * example, "GET /map?lat=1&lon=2" with "lon" gives "&lat=1&lon=2&", where i lands after
     * "&lon=" and the result is "2".
     */
    static String param(String request, String name) {
        String q = "&" + request.substring(request.indexOf('?') + 1) + "&";
        int i = q.indexOf("&" + name + "=") + name.length() + 2;
        return q.substring(i, q.indexOf('&', i));
    }

    static String mapRequestAfter(int key) throws Exception {
        // Clearing the log first makes waitRequest return the request this key caused, not an
        // earlier one.
        StandInServer.LOG.clear();
        Phone.key(key);
        return Phone.waitRequest("GET /map?");
    }

    @Test
    public void mapFromTheLauncherPansZoomsAndClosesFromItsMenu() throws Exception {
        Object launcher = Phone.startToLauncher();
        StandInServer.LOG.clear();
        // DOWN then SELECT picks the launcher's second item, the map.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        String first = Phone.waitRequest("GET /map?");
        assertEquals(String.valueOf(35681 * 3600), param(first, "lat"));
        assertEquals(String.valueOf(139767 * 3600), param(first, "lon"));
        Object map = Phone.get(Phone.midlet(), "mapScreen");
        assertSame(map, Phone.shown());

        String panned = mapRequestAfter(Phone.RIGHT);
        assertEquals(param(first, "lat"), param(panned, "lat"));
        assertTrue(Long.parseLong(param(panned, "lon")) > Long.parseLong(param(first, "lon")));

        String zoomed = mapRequestAfter('#');
        // The two parameters are joined, so the test only requires that one of them changed.
        assertNotEquals(param(panned, "zoom") + param(panned, "scale"), param(zoomed, "zoom") + param(zoomed, "scale"));

        // SOFT1 opens the map's menu, and its item 5 closes the map.
        Phone.key(Phone.SOFT1);
        Phone.key('5');
        Phone.waitFor("the launcher", () -> Phone.shown() == launcher);
    }
}

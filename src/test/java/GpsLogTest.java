import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class GpsLogTest {
    /** Opens the map's menu and picks the item with the given code (MenuBase's codes). */
    static void choose(Object map, int code) throws Exception {
        Phone.key(Phone.SOFT1);
        Object menu = Phone.get(map, "menu");
        int[] visible = (int[]) Phone.get(menu, "visibleIndices"), codes = (int[]) Phone.get(menu, "itemCodes");
        // visibleIndices gives item indexes in display order, and the j-th visible item is picked
        // with key '1' + j. The third visible item is key '3', so digit keys reach only the first
        // nine.
        for (int j = 0; j < visible.length; j++)
            if (codes[visible[j]] == code) {
                Phone.key('1' + j);
                return;
            }
        fail("no item " + code + " in the menu");
    }

    @Test
    public void theMapsMenuRecordsTheGpsUploadsTheLogAndShowsItsResult() throws Exception {
        Phone.startToLauncher();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitRequest("GET /map?");
        Object map = Phone.get(Phone.midlet(), "mapScreen");
        choose(map, 9);
        // NTJ-GpsLog (pom.xml): a fix a second, an upload once the log spans 60 s, device 1001
        Phone.waitFor("the stand-in's six fixes", () -> {
            List<int[]> log = StandInServer.GPS_LOGS.get("1001");
            return log != null && log.size() == 6;
        });
        // milliseconds of arc (degrees * 3600000), as stubs/gps_track.txt gives them
        List<int[]> log = StandInServer.GPS_LOGS.get("1001");
        // Two uploads had arrived by the time the server held six fixes.
        assertEquals(2, (int) StandInServer.GPS_SEQUENCES.get("1001"));
        assertArrayEquals(new int[] {128451600, 503161200, 3}, new int[] {log.get(0)[1], log.get(0)[2], log.get(0)[3]});
        // The sixth fix's first field is checked relative to the first fix's, and the other two as
        // absolute values.
        assertArrayEquals(new int[] {150, 128464560, 503167680}, new int[] {log.get(5)[0] - log.get(0)[0], log.get(5)[1], log.get(5)[2]});

        // The tracker class is loaded through the MIDlet's class loader, so the test reads the
        // same static instance the app uses.
        Object track = Phone.get(Phone.midlet().getClass().getClassLoader().loadClass("GpsTracker").getField("instance").get(null), "track");
        // One fix is held after the sixth was uploaded.
        Phone.waitFor("the seventh fix, not uploaded yet", () -> (Integer) Phone.get(Phone.get(track, "header"), "count") == 1);
        choose(map, 10);
        Object panel = Phone.get(Phone.midlet(), "menuScreen");
        Phone.waitFor("the result page", () -> Phone.shown() == panel);
        String url = (String) Phone.get(panel, "currentUrl");
        assertTrue(url, url.startsWith("file://m_nlg_on.htm?result="));
        // The result parameter was encoded twice, so it is decoded twice: %253A becomes %3A, then
        // a colon.
        String result = java.net.URLDecoder.decode(java.net.URLDecoder.decode(url.substring(url.indexOf('=') + 1), "UTF-8"), "UTF-8");
        for (String line : new String[] {"移動距離 : 634 m", "移動時間 : 00:03:00", "平均速度 : 12.6 km/h", "推定歩数 : 1056  歩", "消費ｶﾛﾘｰ : 30 kcal"})
            assertTrue(result, result.contains(line + "<br>"));
        assertFalse("no CO2 for send type 0", result.contains("CO2"));
        assertTrue(result, result.endsWith("&mapclose=<center><a href=\"device:mapclose\">地図を閉じる</a></center><br><br>"));
        // The log was not cleared, so still two POSTs means asking for the result page sent no
        // upload.
        assertEquals("the seventh fix waits", 2, StandInServer.LOG.stream().filter(l -> l.startsWith("POST /gpslog?GpsData=1,1,1001")).count());

        // its close-map link sends the rest of the log (mode 1), then closes the map; a failed upload keeps it open
        Phone.waitZoomed(panel);
        // A 503 reply makes the next upload fail.
        StandInServer.ROUTES.put("/gpslog", r -> StandInServer.text(503, "down"));
        StandInServer.LOG.clear();
        Phone.key(Phone.SELECT);
        Phone.waitRequest("POST /gpslog");
        // Gives the screen time to change before checking that the failure kept the panel shown.
        Thread.sleep(500);
        assertSame(panel, Phone.shown());
        StandInServer.ROUTES.put("/gpslog", StandInServer::gpsLog);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the launcher", () -> Phone.shown() == Phone.get(Phone.midlet(), "launcherScreen"));
        // The seventh fix arrived with the restored route, as a third upload.
        assertEquals(7, StandInServer.GPS_LOGS.get("1001").size());
        assertEquals(3, (int) StandInServer.GPS_SEQUENCES.get("1001"));
    }
}

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class GpsLogTest {
    /** Opens the map's menu and picks the item with the given code (MenuBase's codes). */
    static void choose(Object map, int code) throws Exception {
        Phone.key(Phone.SOFT1);
        Object menu = Phone.get(map, "menu");
        int[] visible = (int[]) Phone.get(menu, "visibleIndices"), codes = (int[]) Phone.get(menu, "itemCodes");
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
        assertEquals(2, (int) StandInServer.GPS_SEQUENCES.get("1001"));
        assertArrayEquals(new int[] {128451600, 503161200, 3}, new int[] {log.get(0)[1], log.get(0)[2], log.get(0)[3]});
        assertArrayEquals(new int[] {150, 128464560, 503167680}, new int[] {log.get(5)[0] - log.get(0)[0], log.get(5)[1], log.get(5)[2]});

        choose(map, 10);
        Object panel = Phone.get(Phone.midlet(), "menuScreen");
        Phone.waitFor("the result page", () -> Phone.shown() == panel);
        String url = (String) Phone.get(panel, "currentUrl");
        assertTrue(url, url.startsWith("file://m_nlg_on.htm?result="));
        String result = java.net.URLDecoder.decode(java.net.URLDecoder.decode(url.substring(url.indexOf('=') + 1), "UTF-8"), "UTF-8");
        for (String line : new String[] {"移動距離 : 526 m", "移動時間 : 00:02:30", "平均速度 : 12.6 km/h", "推定歩数 : 876  歩", "消費ｶﾛﾘｰ : 25 kcal"})
            assertTrue(result, result.contains(line + "<br>"));
        assertFalse("no CO2 for send type 0", result.contains("CO2"));
        assertEquals("nothing left to upload", 2, StandInServer.LOG.stream().filter(l -> l.startsWith("POST /gpslog?GpsData=1,1,1001")).count());

        // as GpsTracker after the last upload of a log sent in mode 1
        Phone.call(Phone.midlet(), "deleteEntry", "device:mapclose");
        Phone.waitFor("the launcher", () -> Phone.shown() == Phone.get(Phone.midlet(), "launcherScreen"));
    }
}

/*
 * On first start the MIDlet requests /storage and keeps the server's serial. SELECT on the
 * launcher then fetches index.htm.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherTest {
    @Test
    public void firstStartDownloadsStorageAndOpensTheSiteFromTheLauncher() throws Exception {
        Phone.startToLauncher();
        Phone.waitRequest("/storage?lang=");
        assertEquals(StandInServer.serial(), Phone.call(Phone.midlet(), "getStorageSerial", 3));
        Phone.key(Phone.SELECT);
        Phone.waitRequest("GET " + Phone.SITE + "index.htm");
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** A page response whose storage serial header is newer than the stored serial updates the storage. */
public class StorageUpdateTest {
    @Test
    public void aNewerSerialOnAPageDownloadsTheStorageAgain() throws Exception {
        Phone.startToLauncher();
        StandInServer.LOG.clear();
        Phone.key(Phone.SELECT);
        Phone.waitRequest("GET " + Phone.SITE + "index.htm");
        Thread.sleep(500);
        assertFalse("same serial: no download", StandInServer.LOG.toString().contains("/storage"));

        System.setProperty("serial", "20990101000000");
        Phone.key('1');
        Phone.waitRequest("GET " + Phone.SITE + "page2.htm");
        Phone.waitRequest("/storage");
        Phone.waitFor("the new serial stored", () -> "20990101000000".equals(Phone.call(Phone.midlet(), "getStorageSerial", 3)));
    }
}

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The device links of stubs/site/device.htm: pages of the app, a record store, and hand-offs to the host. */
public class HandOffTest {
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    @Test
    public void homeTopRecordStoreHandOffsAndExit() throws Exception {
        List<String> handed = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith(REQUEST)) handed.add(text.substring(REQUEST.length()));
        });
        Object view = Phone.startToBrowsing();
        Phone.key('5');
        Phone.waitPage(view, "device.htm");
        for (char key : "12".toCharArray()) { // device:home, device:toppage: the site URL
            StandInServer.LOG.clear();
            Phone.key(key);
            Phone.waitRequest("GET " + Phone.SITE + "?ACENC=0");
            Phone.waitPage(view, "/site/");
            Phone.key(Phone.LEFT);
            Phone.waitPage(view, "device.htm");
        }
        Phone.key('4'); // device:storage?sid=3: the storage archive up to its first zero byte
        Object page = Phone.waitPage(view, "device:storage?sid=3");
        assertTrue(new String((byte[]) Phone.get(page, "data"), "ISO-8859-1").contains("PK\u0003\u0004"));
        Phone.key(Phone.LEFT);
        Phone.waitPage(view, "device.htm");

        for (char key : "5678".toCharArray()) Phone.key(key);
        Phone.waitFor("four hand-offs", () -> handed.size() == 4);
        assertEquals(new TreeSet<String>(Arrays.asList("tel:0312345678",
                "mailto:info@example.com?subject=Hello&body=From+the+app",
                "mmsto:info@example.com?subject=Hi", "http://localhost/search?q=app")), new TreeSet<String>(handed));

        Object midlet = Phone.midlet();
        Phone.display().keyPressed('9'); // device:exit: the MIDlet ends on the press, before any release
        Phone.waitFor("the end", () -> (Boolean) Phone.get(midlet, "destroyed"));
    }
}

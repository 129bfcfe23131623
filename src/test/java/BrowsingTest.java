import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Browsing the stand-in site's pages (stubs/site/browse.htm and the pages it links) with the keys. */
public class BrowsingTest {
    static int field(Object o, String name) throws Exception {
        return (Integer) Phone.get(o, name);
    }

    @Test
    public void anchorsImagesHistoryTabsSoftKeysAndTheErrorAlert() throws Exception {
        Object view = Phone.startToBrowsing();
        Object page = Phone.get(view, "page");
        Phone.key('1'); // #end
        Phone.waitFor("the jump", () -> field(page, "firstItem") > 0);

        Phone.key('3');
        Object images = Phone.waitPage(view, "images.htm");
        Phone.waitRequest("GET " + Phone.SITE + "pic.png");
        Object[] pictures = (Object[]) Phone.get(images, "pictures");
        Phone.waitFor("the http:// image", () -> pictures[3] != null);
        assertNotNull("file://", pictures[0]);
        assertEquals("icon://3", 3, ((int[]) Phone.get(images, "pictureStates"))[1]);
        assertNotNull("its icon sheet, from the storage", Phone.get(view, "homeIcon"));
        assertNotNull("res:/icons.dat?2", pictures[2]);

        StandInServer.LOG.clear();
        Phone.key(Phone.LEFT); // back, from the history
        Phone.waitPage(view, "browse.htm");
        Phone.key('4');
        Phone.waitPage(view, "tabs.htm");
        assertEquals("the selected page first", 1, field(view, "pageIndex"));
        assertEquals(3, field(view, "tabCount"));
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the next tab", () -> field(view, "pageIndex") == 2);
        Phone.key('1'); // device:goto?id=one
        Phone.waitFor("page one", () -> field(view, "pageIndex") == 0);
        Phone.key(Phone.SOFT1); // the document's soft key: device:goto?next
        Phone.waitFor("page two", () -> field(view, "pageIndex") == 1);
        Phone.key(Phone.SOFT2); // the document's soft key: device:backward
        Phone.waitPage(view, "browse.htm");
        assertEquals("[GET " + Phone.SITE + "tabs.htm?ACENC=0, GET " + Phone.SITE + "pic.png?ACENC=0]",
                StandInServer.LOG.toString());

        Phone.key('6'); // missing.htm
        Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert);
    }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Browsing the stand-in site's pages (stubs/site/browse.htm and the pages it links) with the keys. */
public class BrowsingTest {
    /**
     * Reads a field by reflection and unboxes it, so it works only for fields holding an Integer.
     */
    static int field(Object o, String name) throws Exception {
        return (Integer) Phone.get(o, name);
    }

    @Test
    public void anchorsImagesHistoryTabsSoftKeysAndTheErrorAlert() throws Exception {
        Object view = Phone.startToBrowsing();
        Object page = Phone.get(view, "page");
        // the scrollbar's thumb dragged 10 px at a time follows the pointer: 30 px in all
        int x = field(view, "viewX") + field(view, "viewWidth") - field(view, "scrollbarWidth") / 2, y = field(view, "viewY") + 2;
        Phone.display().pointerPressed(x, y);
        // Each drag lands 10 px further down, reaching y + 30 on the third, with 150 ms between
        // moves.
        for (int i = 1; i <= 3; i++, Thread.sleep(150)) Phone.display().pointerDragged(x, y + 10 * i);
        Phone.display().pointerReleased(x, y + 30);
        // The bottom of the line at index lineStarts.length - 2, used below as the page's full
        // height.
        int total = (Integer) Phone.call(page, "getLineBottom", ((int[]) Phone.get(page, "lineStarts")).length - 2);
        // The pixel offset of the view's top, scaled from page height to view height. For example,
        // an offset of 250 with viewHeight 300 and total 3000 gives 25, inside the accepted range
        // of 21 to 30.
        int thumb = ((Integer) Phone.call(page, "getLineBottom", field(page, "firstLine") - 1) + field(page, "scrollOffset")) * field(view, "viewHeight") / total;
        assertTrue("the thumb at " + thumb, thumb > 20 && thumb <= 30);
        Phone.key('9'); // #top
        Phone.waitFor("the top", () -> field(page, "firstLine") == 0);
        Phone.key('1'); // #end
        Phone.waitFor("the jump", () -> field(page, "firstLine") > 0);

        Phone.key('3');
        Object images = Phone.waitPage(view, "images.htm");
        Phone.waitRequest("GET " + Phone.SITE + "pic.png");
        Object[] pictures = (Object[]) Phone.get(images, "pictures");
        Phone.waitFor("the http:// image", () -> pictures[3] != null);
        assertNotNull("file://", pictures[0]);
        assertEquals("icon://3", 3, ((int[]) Phone.get(images, "pictureStates"))[1]);
        assertNotNull("its icon sheet, from the storage", Phone.get(view, "iconSheet"));
        assertNotNull("res:/icons.dat?2", pictures[2]);

        // Clearing the log here leaves only the tabs part's requests for the check below.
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
        // Exactly these two requests, so neither return to browse.htm appears in the log.
        assertEquals("[GET " + Phone.SITE + "tabs.htm?ACENC=0, GET " + Phone.SITE + "pic.png?ACENC=0]",
                StandInServer.LOG.toString());

        Phone.key('6'); // missing.htm
        Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert);
    }
}

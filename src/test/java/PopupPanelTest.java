import static org.junit.Assert.*;

import org.junit.Test;

/** The popup panel (LoadingPanel) over the map: a spot's details page (storage m_spot.htm) and a site page. */
public class PopupPanelTest {
    @Test
    public void aSpotsDetailsOpenInThePopupWithCaptionAnimationAndLoadingOverlay() throws Exception {
        Phone.startToBrowsing();
        Phone.key('7'); // device:mapone?...&url=file://m_spot.htm
        Phone.waitRequest("GET /map?");
        Object map = Phone.get(Phone.midlet(), "mapScreen");
        Object panel = Phone.get(Phone.midlet(), "menuScreen");
        Phone.waitFor("the map", () -> Phone.shown() == map);
        Phone.key(Phone.SELECT); // the spot is under the cursor
        // Checking the caption as well waits for the spot page itself, not just the panel.
        Phone.waitFor("the popup", () -> Phone.shown() == panel && "Spot details".equals(Phone.get(panel, "caption")));
        Phone.waitZoomed(panel);
        assertEquals("the frame", 1, Phone.get(panel, "state"));

        // The first page is kept so the test can show that the site page replaced it.
        Object page = Phone.get(panel, "page");
        Phone.key('2'); // device:popup_conn: handed to the panel's owner, the map, not loaded
        Phone.key('1'); // popup.htm?delay=1500
        // The 1500 ms delay keeps the overlay up long enough to be seen.
        Phone.waitFor("the loading overlay", () -> (Integer) Phone.get(panel, "viewMode") == 1);
        Phone.waitFor("the site page", () -> "From the site".equals(Phone.get(panel, "caption")));
        assertNotSame(page, Phone.get(panel, "page"));
        // popup_conn went to the map and never reached the server.
        assertFalse(StandInServer.LOG.toString(), StandInServer.LOG.toString().contains("popup_conn"));
        Phone.waitZoomed(panel); // keys wait for it
        Phone.key(Phone.SOFT2); // close
        Phone.waitFor("the map again", () -> Phone.shown() == map);
    }
}

/*
 * Opens a page from a JAR link and checks that it shows the JAR's entry document. After a restart,
 * going back from the site's first page shows that document again from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JarPageTest {
    @Test
    public void jarPageShowsItsDocumentAndIsTheSavedPageBehindTheLauncherAfterARestart() throws Exception {
        Phone.startToLauncher();
        Phone.key(Phone.SELECT);
        Phone.waitPage("Stand-in site");
        Phone.key('9');
        Phone.waitRequest("GET " + Phone.SITE + "jarpage.jar");
        Phone.waitPage("entry DOCUMENT of a JAR");

        Phone.restart();
        Phone.key(Phone.SELECT);
        Phone.waitPage("Stand-in site");
        // Cleared just before the key press, so a fetch of the JAR would appear in the log.
        StandInServer.LOG.clear();
        Phone.key(Phone.LEFT); // back, from the first page after the launcher
        Phone.waitPage("entry DOCUMENT of a JAR");
        assertEquals("read from record store 7, not fetched", "[]", StandInServer.LOG.toString());
    }
}

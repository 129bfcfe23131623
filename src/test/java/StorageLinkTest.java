import static org.junit.Assert.*;

import org.junit.Test;

/** device:upstorage and device:uplauncher links download the storage with the LoadingForm and restart the screens. */
public class StorageLinkTest {
    static void openSite() throws Exception {
        StandInServer.LOG.clear();
        Phone.key(Phone.SELECT);
        Phone.waitRequest("GET " + Phone.SITE + "index.htm"); // through the gateway, after a restart too
        Thread.sleep(500);
    }

    @Test
    public void updateLinksDownloadAndRestartOrGoBackOnFailure() throws Exception {
        Object launcher = Phone.startToLauncher();
        openSite();
        StandInServer.ROUTES.put("/storage", r -> StandInServer.text(503, "down"));
        Phone.key('8');
        Phone.waitFor("the failed loading form", () -> Phone.current().getClass().getName().equals("mpfiaOR$LoadingForm")
                && ((java.util.Vector<?>) Phone.call(Phone.current(), "getCommands")).size() == 1);
        Phone.command();
        Phone.waitFor("the page again", () -> Phone.shown() == launcher && (Boolean) Phone.call(launcher, "hasPage"));

        StandInServer.ROUTES.put("/storage", StandInServer::storage);
        Phone.key('*'); // no nexturl: the launcher, not the failed link's nexturl
        Phone.waitRequest("/storage?ltype=4");
        Phone.waitFor("the launcher", () -> Phone.shown() == launcher && (Boolean) Phone.call(launcher, "hasRenderer"));

        openSite();
        Phone.key('7');
        Phone.waitRequest("/storage?lang=xx");
        Phone.waitFor("the launcher again", () -> Phone.shown() == launcher && (Boolean) Phone.call(launcher, "hasRenderer"));

        openSite();
        Phone.key('8');
        Phone.waitRequest("/storage?ltype=1&nexturl=");
        Phone.waitFor("the map (nexturl)", () -> Phone.shown() != null && Phone.shown() == Phone.get(Phone.midlet(), "mapScreen"));
    }
}

import org.junit.Test;

public class LauncherTest {
    @Test
    public void firstStartDownloadsStorageAndOpensTheSiteFromTheLauncher() throws Exception {
        Phone.startToLauncher();
        Phone.waitRequest("/storage?lang=");
        Phone.key(Phone.SELECT);
        Phone.waitRequest("GET " + Phone.SITE + "index.htm");
    }
}

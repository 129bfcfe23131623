import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;

/** The settings pages and the font and sky picture links, as a user reaches them. */
public class SettingsTest {
    /**
     * This is replaced by exitAndRestart, since a new MIDlet has a new launcher.
     */
    static Object launcher;

    @BeforeClass
    public static void start() throws Exception {
        // One MIDlet start serves every test, and each test first goes back to the launcher.
        launcher = Phone.startToLauncher();
    }

    @Before
    public void backToTheLauncher() throws Exception {
        // This returns to the launcher from wherever the last test left off.
        Phone.call(Phone.midlet(), "openUrl", "device:launcher");
        Phone.waitFor("the launcher", () -> Phone.shown() == launcher);
    }

    /** Moves the launcher's focus to its item (0 Site, 1 Map, 2 Settings, 3 Exit). */
    static void focusLauncherItem(int item) throws Exception {
        // The item must be 0 to 3, as the loop has no limit of its own.
        while (!Integer.valueOf(item).equals(Phone.get(Phone.get(launcher, "renderer"), "focus")))
            Phone.key(Phone.DOWN);
    }

    static void launcherItem(int item) throws Exception {
        focusLauncherItem(item);
        Phone.key(Phone.SELECT);
    }

    /** A class of the running MIDlet (its own class loader). */
    static Class<?> app(String name) throws Exception {
        // The MIDlet's classes come from its own loader. The copy on the test classpath would be
        // another class, with other static state.
        return Class.forName(name, true, Phone.midlet().getClass().getClassLoader());
    }

    static String setting(String key) throws Exception {
        return (String) app("RecordStoreUtil").getMethod("getSetting", String.class).invoke(null, key);
    }

    /** Waits for the settings page and returns the names of its radio buttons. */
    static TreeSet<String> optionsShown() throws Exception {
        Phone.waitFor("the settings page", () -> Phone.shown() == Phone.get(Phone.midlet(), "optionsScreen"));
        Object page = Phone.get(Phone.shown(), "page");
        byte[] data = (byte[]) Phone.get(page, "data");
        TreeSet<String> names = new TreeSet<>();
        // The records are walked by the length in each one's second byte. Those matching both type
        // bytes give a radio name from the two-byte label index at bytes 5 and 6, high byte first.
        for (int p = 0; p < data.length; p += data[p + 1] & 255)
            if (data[p] == 7 && data[p + 4] == 3)
                names.add((String) Phone.call(page, "decodeLabel", (data[p + 5] & 255) << 8 | data[p + 6] & 255));
        return names;
    }

    /** Follows a link of a site page by its access key; waits until the page it asks for is in. */
    static void sitePage(String key, String page) throws Exception {
        StandInServer.LOG.clear();
        Phone.key(key.charAt(0));
        Phone.waitRequest(page);
        // A null load thread means the page has finished loading.
        Phone.waitFor(page, () -> Phone.get(launcher, "loadThread") == null);
    }

    /** Exits from the launcher and starts the MIDlet again in this JVM, its record stores kept. */
    static void exitAndRestart() throws Exception {
        Object old = Phone.midlet();
        focusLauncherItem(3);
        // The key is pressed only, since a release would go to a display whose app is gone.
        Phone.display().keyPressed(Phone.SELECT); // the app is gone before the key's release
        Phone.waitFor("the exit", () -> Phone.midlet() != old);
        // getInstance is private. initMIDlet(true) starts the MIDlet again in this JVM.
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        Phone.waitFor("the launcher", () -> Phone.midlet() != old && Phone.midlet().getClass().getName().equals("mpfiaOR")
                && Phone.shown() == Phone.get(Phone.midlet(), "launcherScreen") && (Boolean) Phone.call(Phone.shown(), "hasRenderer"));
        // The new MIDlet's launcher replaces the old one.
        launcher = Phone.shown();
    }

    /** Opens the site from the launcher, then its settings page. */
    static void siteSettings() throws Exception {
        StandInServer.LOG.clear();
        launcherItem(0);
        Phone.waitRequest("GET " + Phone.SITE + "index.htm");
        Phone.waitFor("the site", () -> Phone.get(launcher, "loadThread") == null);
        sitePage("6", "settings.htm");
    }

    @Test
    public void settingsFromTheLauncherAreSavedAndSurviveARestart() throws Exception {
        launcherItem(2);
        // the storage's navi_cfg.htm, its ${...} variables expanded
        assertEquals("[autorert, routeup, track, vibrat, voice]", optionsShown().toString());
        Phone.key('4'); // to the vibration entry: ON, OFF, save
        // DOWN then SELECT picks OFF, and the next DOWN and SELECT save, giving vibrat 0.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the launcher", () -> Phone.shown() == launcher);
        assertEquals("0", setting("vibrat"));
        exitAndRestart();
        // This is read through the new loader, so the value came from the record store at start.
        assertEquals("loaded at start", 0, app("NaviConfigPage").getField("vibrateMode").get(null));
    }

    @Test
    public void settingsFromTheMapMenuCancelBackToTheMap() throws Exception {
        launcherItem(1);
        Object map = Phone.get(Phone.midlet(), "mapScreen");
        Phone.waitFor("the map", () -> Phone.shown() == map);
        Phone.key(Phone.SOFT1);
        Phone.key('5');
        // These are the same five entries the launcher's settings page shows.
        assertEquals(5, optionsShown().size());
        String voice = setting("voice");
        Phone.key('1'); // the voice entry's first option
        Phone.key(Phone.SELECT);
        // This follows the cancel link directly.
        Phone.call(Phone.shown(), "navigate", "device:no", 0, false); // the cancel link
        Phone.waitFor("the map", () -> Phone.shown() == map);
        // Cancel stored nothing, so voice is unchanged.
        assertEquals(voice, setting("voice"));
    }

    @Test
    public void volumeAndScrollPagesFromASitePageShowOneOptionEach() throws Exception {
        siteSettings();
        Phone.key('2');
        assertEquals("[voice]", optionsShown().toString());
        Phone.key(Phone.SELECT); // the first option: 3
        for (int i = 0; i < 4; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the site page", () -> Phone.shown() == launcher);
        assertEquals("3", setting("voice"));
        Phone.key('3');
        assertEquals("[track]", optionsShown().toString());
    }

    static int fontSize(String screen) throws Exception {
        Object s = Phone.get(Phone.midlet(), screen);
        // The map keeps its font in a field, and the other screens give theirs through getFont.
        return (Integer) Phone.call(screen.equals("mapScreen") ? Phone.get(s, "font") : Phone.call(s, "getFont"), "getFontSize");
    }

    @Test
    public void fontAndSkyPictureLinksStoreTheirValueAndGoOn() throws Exception {
        launcherItem(1);
        // The map is opened first so that mapScreen exists for fontSize to read.
        Phone.waitFor("the map", () -> Phone.shown() == Phone.get(Phone.midlet(), "mapScreen"));
        backToTheLauncher();
        siteSettings();
        sitePage("4", Phone.SITE + "?"); // small font, then url=device:home
        assertEquals("8", setting("fontsize"));
        for (String screen : new String[] {"launcherScreen", "menuScreen", "mapScreen"})
            assertEquals(screen, 8, fontSize(screen));
        sitePage("6", "settings.htm");
        sitePage("6", Phone.SITE + "?"); // sky picture on, then url=device:home
        assertEquals("1", setting("skypic"));
        sitePage("6", "settings.htm");
        Phone.key('5'); // medium font, then the launcher
        Phone.waitFor("the launcher", () -> Phone.shown() == launcher);
        // Medium is stored as 0, and the launcher uses it.
        assertEquals("0", setting("fontsize"));
        assertEquals(0, fontSize("launcherScreen"));
    }
}

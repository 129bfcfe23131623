/*
 * Unit tests on how settings are stored and handled, run on the headless device with no MIDlet.
 * They cover the settings record that RecordStoreUtil keeps in store "0", and NaviConfigPage's
 * device:config and device:no links with their static modes. They also cover HtmlTagUtil's ${...}
 * and <%=$...%> expansion, including the navi_cfg.htm template. Before each test record store "0"
 * is deleted, so no setting carries over from one test to another.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the settings pages rest on: record store 0, the device:config query, the template. */
public class SettingsRulesTest {
    @BeforeClass
    public static void device() {
        Phone.device();
        KeyAction.load();
    }

    @Before
    public void noSettings() {
        // The delete throws when the store doesn't exist yet. The exception is ignored so the test
        // still runs.
        try {
            RecordStore.deleteRecordStore("0");
        } catch (Exception e) {
        }
    }

    @Test
    public void settingsAreTabSeparatedLinesBehindTheirLength() {
        RecordStoreUtil.putSetting("voice", "1");
        RecordStoreUtil.putSetting("track", "0");
        // A replaced key moves to the end, tabs and newlines in a value become spaces, and a null
        // value deletes the key.
        RecordStoreUtil.putSetting("voice", "3"); // replaced: moves to the end
        RecordStoreUtil.putSetting("name", "a\tb\nc");
        RecordStoreUtil.putSetting("track", null); // deleted
        String text = "voice\t3\nname\ta b c";
        byte[] record = RecordStoreUtil.readRecordBytes(0);
        // The text length is stored big-endian in the first two bytes. Here "voice\t3\nname\ta b
        // c" is 18 characters, so the bytes are 0 and 18.
        assertEquals(text.length(), (record[0] & 255) << 8 | record[1] & 255);
        assertEquals(text, new String(record, 2, record.length - 2, StandardCharsets.US_ASCII));
        assertEquals("3", RecordStoreUtil.getSetting("voice"));
        assertNull(RecordStoreUtil.getSetting("track"));
    }

    @Test
    public void aKeyEndingAnotherAndTextBeyondAsciiKeepTheirSettings() {
        // "auto3d" ends with "3d", so a lookup of "3d" must match whole keys. The non-ASCII name
        // must also come back unchanged.
        RecordStoreUtil.putSetting("auto3d", "1");
        RecordStoreUtil.putSetting("3d", "0");
        RecordStoreUtil.putSetting("name", "京都");
        RecordStoreUtil.putSetting("voice", "2");
        assertEquals("1", RecordStoreUtil.getSetting("auto3d"));
        assertEquals("0", RecordStoreUtil.getSetting("3d"));
        assertEquals("京都", RecordStoreUtil.getSetting("name"));
        assertEquals("2", RecordStoreUtil.getSetting("voice"));
    }

    @Test
    public void configQueryStoresKnownKeysUnderTheirRecordNames() {
        int[] closed = {0};
        NaviConfigPage page = new NaviConfigPage(null);
        page.setListener(() -> closed[0]++);
        // The query's names are stored under other keys: autorert as autoreroute, font as
        // fontsize, 3dmode as auto3d. "track" with no '=', "=1" with no name, and the unknown
        // "other" are skipped, and the listener is told once.
        assertTrue(page.handleUrl("device:config?voice=0&autorert=0&font=8&3dmode=1&track&=1&other=5"));
        assertEquals("0", RecordStoreUtil.getSetting("voice"));
        assertEquals("0", RecordStoreUtil.getSetting("autoreroute"));
        assertEquals("8", RecordStoreUtil.getSetting("fontsize"));
        assertEquals("1", RecordStoreUtil.getSetting("auto3d"));
        assertNull("no value", RecordStoreUtil.getSetting("track"));
        assertNull("not a setting", RecordStoreUtil.getSetting("other"));
        // Handling the query also updates the static voiceMode.
        assertEquals(0, NaviConfigPage.voiceMode);
        assertEquals(1, closed[0]);

        // device:no closes the page without storing anything, so voice keeps the "0" stored above.
        assertTrue("cancel", page.handleUrl("device:no"));
        assertEquals(2, closed[0]);
        assertEquals("0", RecordStoreUtil.getSetting("voice"));
        // A URL that isn't a device: link isn't handled and gives false.
        assertFalse(page.handleUrl("http://localhost/"));
        // a new page (as at start) loads what was stored, defaults for the rest
        new NaviConfigPage(null);
        assertEquals(0, NaviConfigPage.voiceMode);
        assertEquals(0, NaviConfigPage.autoReroute);
        // trackMode is 1, the default, because "track" was never stored.
        assertEquals(1, NaviConfigPage.trackMode);
    }

    /**
     * Reads the template from the source tree and expands its ${...} variables with the query.
     */
    static String expand(String query) throws Exception {
        byte[] template = Files.readAllBytes(Paths.get("src/main/storage/navi_cfg.htm"));
        return new String(HtmlTagUtil.expandBraceVariables(null, template, query), StandardCharsets.UTF_8);
    }

    /**
     * Cuts the HTML at each radio input, skips the text before the first one, and keeps each name
     * up to its closing quote. distinct keeps first-seen order, so voice, voice, track gives
     * [voice, track].
     */
    static String[] radios(String html) {
        return Arrays.stream(html.split("<input type=\"radio\" name=\"")).skip(1)
                .map(s -> s.substring(0, s.indexOf('"'))).distinct().toArray(String[]::new);
    }

    @Test
    public void templateVariablesBecomeTheTitleAndTheOptions() throws Exception {
        NaviConfigPage page = new NaviConfigPage(null);
        // buildQueryString supplies every variable the template uses, so no "${" is left.
        String all = expand(page.buildQueryString());
        assertTrue(all, all.startsWith("<html><body>" + KeyAction.TITLE_TEXT + "<br>"));
        assertFalse(all, all.contains("${"));
        assertTrue(all.contains("<a href=\"#set4\" accesskey=\"4\">"));
        assertArrayEquals(new String[] {"voice", "autorert", "routeup", "vibrat", "track"}, radios(all));
        // buildVolumeQuery gives the voice title and only the voice options.
        String volume = expand(page.buildVolumeQuery());
        assertTrue(volume, volume.startsWith("<html><body>" + KeyAction.LABEL_VOICE + "<br>"));
        assertArrayEquals(new String[] {"voice"}, radios(volume));
    }

    @Test
    public void oneByteNamesAndResourcesOfTheCallersPackageAreExpanded() throws Exception {
        // Both the one-character name and the two-character name are replaced.
        byte[] out = HtmlTagUtil.expandBraceVariables(null, "${a} and ${bc}".getBytes(StandardCharsets.UTF_8), "a=1&bc=2");
        assertEquals("1 and 2", new String(out, StandardCharsets.UTF_8));
        // loadResource reads a resource next to the given class. The <%=$name%> expression is
        // replaced by that resource's bytes, so the output must equal the class file itself.
        byte[] own = HtmlTagUtil.loadResource(HtmlTagUtil.class, "HtmlTagUtil.class");
        assertNotNull(own);
        assertArrayEquals(own, HtmlTagUtil.expandServerExpressions(HtmlTagUtil.class, "<%=$HtmlTagUtil.class%>".getBytes(StandardCharsets.US_ASCII)));
    }
}

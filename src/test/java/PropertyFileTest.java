/*
 * Feeds PropertyFile mixed CRLF and LF lines and checks which of them become entries, and in what
 * order. Lines with no colon, or with nothing before the colon, are dropped. A line starting with
 * a space continues the previous value without that space. Empty values and repeated names are
 * kept. Lookup returns the first match, case-sensitively.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PropertyFileTest {
    @Test
    public void readsNameValueLinesInFileOrder() {
        // The last line has no line end and a tab after its colon. It still becomes an entry, with
        // the tab dropped.
        String text = "X-Model: P1\r\n"
                + "not a header line\n"
                + "X-Url: http://host:80/a\r\n"
                + "X-Long: first\n"
                + " -second\r\n"
                + ": no name\n"
                + "Empty:\n"
                + "X-Model: again\n"
                + "Last:\tvalue";
        PropertyFile p = new PropertyFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // as HttpSession copies them into its request headers
        String[][] want = {{"X-Model", "P1"}, {"X-Url", "http://host:80/a"}, {"X-Long", "first-second"},
                {"Empty", ""}, {"X-Model", "again"}, {"Last", "value"}};
        assertEquals(want.length, p.getEntryCount());
        for (int i = 0; i < want.length; i++)
            assertArrayEquals("entry " + i, want[i], p.getPair(i));
        assertEquals("the first of a repeated name", "P1", p.getProperty("X-Model"));
        assertEquals("first-second", p.getProperty("X-Long"));
        assertNull("case-sensitive", p.getProperty("x-model"));
        assertNull(p.getProperty("Missing"));
    }
}

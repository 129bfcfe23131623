/*
 * Converts a fixed page, and small fragments wrapped as a body, with HtmlConverter, then checks
 * the ItemList's byte records. It reads them through the same calls the browser view makes. Each
 * record holds its type in its first byte and its length in the next, so the helpers step through
 * data by adding data[pos + 1] & 255. u16 reads the two-byte fields that hold label and record
 * offsets. The shared page and view are built once for the class. Only
 * focusWalksLinkThenFormItemsInPageOrder moves the shared page's focus; the other tests read its
 * records or convert their own fragments.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** HtmlConverter's records for a page, read through the ItemList calls BrowserView makes. */
public class HtmlConverterTest {
    /**
     * The page sits under /site/dir, so relative links resolve into that directory.
     */
    static final String URL = "http://localhost:" + Phone.PORT + "/site/dir/page.htm";
    /**
     * A link with access key 1, and a post form with a text input, a checked checkbox, a select
     * with its second option chosen, and a submit. The page ends with a two-cell table.
     */
    static final String PAGE = "<html><title>T</title><body>\n"
            + "<a href=\"page2.htm\" accesskey=\"1\">Next page</a><br>\n"
            + "<form action=\"form.cgi\" method=\"post\">\n"
            + "Name: <input type=\"text\" name=\"name\" value=\"Bob\" size=\"10\"><br>\n"
            + "<input type=\"checkbox\" name=\"agree\" value=\"yes\" checked>agree<br>\n"
            + "<select name=\"colour\"><option value=\"red\">Red</option>"
            + "<option value=\"blue\" selected>Blue</option></select><br>\n"
            + "<input type=\"submit\" value=\"Send\">\n</form>\n"
            + "<table border=\"1\"><tr><td>Left</td><td>Right</td></tr></table>\n</body></html>\n";

    static ItemList page;
    static BrowserView view;

    @BeforeClass
    public static void convert() {
        Phone.device();
        AppFont font = AppFont.getDefault();
        view = new BrowserView(null, font, 0, 240, 320); // only for resolveUrl
        page = new HtmlConverter(220, 320, font).convert(URL, PAGE.getBytes(StandardCharsets.UTF_8));
    }

    static int u16(int pos) {
        return u16(page, pos);
    }

    static int u16(ItemList p, int pos) {
        // Big-endian: bytes 0x01 and 0x2C give 300. The & 255 keeps bytes of 128 and above from
        // turning negative.
        return (p.data[pos] & 255) << 8 | p.data[pos + 1] & 255;
    }

    static ItemList convert(String body) {
        // Same width, height and URL as the shared page, so fragments resolve and lay out the same
        // way.
        return new HtmlConverter(220, 320, AppFont.getDefault()).convert(URL, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static int record(ItemList p, int type, String text) {
        // Returns the first record of the type whose bytes, header included and read as UTF-8,
        // contain the text, or -1. An empty text matches the first record of that type.
        for (int pos = 0; pos < p.data.length; pos += p.data[pos + 1] & 255)
            if (p.data[pos] == type && new String(p.data, pos, p.data[pos + 1] & 255, StandardCharsets.UTF_8).contains(text)) return pos;
        return -1;
    }

    @Test
    public void markupKeepsAttributesTextAndAlignment() {
        ItemList p = convert("<a hreflang=\"en\" href=\"page3.htm\">Three</a><br><!-- a -->Between<!-- b --><br>"
                + "<center><div>Inside</div>After</center>");
        // The link's label offset sits at +9, and it must come from href, not hreflang.
        assertEquals("href, not hreflang", "page3.htm", p.decodeLabel(u16(p, record(p, 2, "Three") + 9)));
        assertTrue("text between two comments", record(p, 0, "Between") >= 0);
        // Byte +8 of a text record holds its alignment, 1 when centred.
        assertEquals("centred after a div without align", 1, p.data[record(p, 0, "After") + 8]);
    }

    /**
     * The 10 s timeout fails the test instead of letting it hang if the record walk never ends.
     */
    @Test(timeout = 10000)
    public void entitiesInValuesAndOptionsKeepTheRecordsAligned() {
        ItemList p = convert("<form><input type=\"text\" name=\"t\" value=\"&copy; 1\">"
                + "<select name=\"s\"><option value=\"v\">&copy; 2</option><option value=\"w\">Two</option></select></form>");
        int text = record(p, 7, ""), select = record(p, 8, "");
        // Byte +14 of a text input indexes textValues, where the entity already reads as ©.
        assertEquals("\u00a9 1", p.textValues[p.data[text + 14] & 255]);
        assertEquals("\u00a9 2", p.getSelectedOptionText(select));
        assertEquals(2, p.countOptions(select));
    }

    @Test
    public void aPageOfManyLinkLinesConverts() {
        StringBuilder body = new StringBuilder();
        for (int k = 0; k < 300; k++) body.append("<a href=\"p.htm\">Link</a><br>");
        ItemList p = convert(body.toString());
        assertEquals(300, p.countFocusable(0, p.data.length));
        // More lines than 256, so line indexes go past what one byte can hold.
        assertTrue(p.lineStarts.length > 256);
    }

    @Test
    public void aNewViewportFindsTheFocusFromTheTop() {
        StringBuilder body = new StringBuilder("<table border=\"1\">");
        for (int k = 0; k < 40; k++) body.append("<tr><td><a href=\"p.htm\">Link " + k + "</a></td></tr>");
        ItemList p = convert(body + "</table>");
        int first = p.focusIndex;
        // as BrowserView leaves a page scrolled down by lines, before any focus
        p.scrollOffset = 700;
        // MIN_VALUE marks no focus, so setViewport has to search again, and must find the same
        // first link despite the 700 px scroll.
        p.focusIndex = Integer.MIN_VALUE;
        p.setViewport(220, 320);
        assertEquals(first, p.focusIndex);
        // a line whose only selectable record has no offset (the 65535 marker) starts at 0
        p.data = new byte[] {0, 9, (byte) 255, (byte) 255, 0, 0, 0, 0, 0, 12, 2};
        assertEquals(0, p.getOffsetInLine(0, p.data.length));
    }

    @Test
    public void focusWalksLinkThenFormItemsInPageOrder() {
        assertEquals(5, page.countFocusable(0, page.data.length));
        List<String> seen = new ArrayList<>();
        // Each pass notes the focused record's type, plus the input type at +4 for type 7. It then
        // looks forward for the next focusable record, and a negative position ends the walk.
        for (int pos = page.focusIndex; pos >= 0; page.focusItem(pos)) {
            seen.add(page.data[pos] + (page.data[pos] == 7 ? "/" + page.data[pos + 4] : ""));
            // A link id is reported exactly when the focus is on a type-2 record.
            assertEquals("group value only on links", page.data[pos] == 2, page.getFocusedLinkId() != -1);
            pos = page.findFocusable(true);
        }
        // link, text input, checkbox, select, submit
        assertEquals("[2, 7/0, 7/2, 8, 7/5]", seen.toString());
    }

    @Test
    public void linkAndAccessKeyLeadToTheResolvedTarget() {
        int link = page.lineStarts[0];
        while (page.data[link] != 2) link += page.data[link + 1] & 255;
        assertEquals("the key 1 record is the link", link, page.accessKeyTargets[1]);
        // The link's text runs from +13 to the end of its record.
        assertEquals("Next page", page.decodeString(link + 13, (page.data[link + 1] & 255) - 13));
        // followLink: the label at data[+9..10], resolved against page.text
        assertEquals(URL, page.baseUrl);
        String href = page.decodeLabel(u16(link + 9));
        assertEquals("page2.htm", href);
        assertEquals("http://localhost:" + Phone.PORT + "/site/dir/page2.htm", view.resolveUrl(page.baseUrl, href));
        // A relative href of only a few characters still resolves into the page's directory.
        assertEquals("an href shorter than 7", "http://localhost:" + Phone.PORT + "/site/dir/form", view.resolveUrl(page.baseUrl, "form"));
    }

    @Test
    public void formItemsCarryNamesValuesAndTheirForm() {
        int text = -1, box = -1, select = -1, submit = -1;
        // Type 8 is the select; for type 7 the byte at +4 tells text (0), checkbox (2) and submit
        // (5).
        for (int p = 0; p < page.data.length; p += page.data[p + 1] & 255) {
            if (page.data[p] == 8) select = p;
            if (page.data[p] != 7) continue;
            if (page.data[p + 4] == 0) text = p;
            if (page.data[p + 4] == 2) box = p;
            if (page.data[p + 4] == 5) submit = p;
        }
        // as submitForm reads them
        assertEquals("name", page.decodeLabel(u16(text + 5)));
        assertEquals("Bob", page.textValues[page.data[text + 14] & 255]);
        assertEquals("agree", page.decodeLabel(u16(box + 5)));
        assertEquals("yes", page.decodeLabel(u16(box + 7)));
        assertEquals("checked", 1, page.itemValues[page.data[box + 14] & 255]);
        assertEquals("colour", page.decodeLabel(u16(select + 4)));
        assertEquals("the selected option, not the first", "Blue", page.getSelectedOptionText(select));
        assertEquals("blue", page.getSelectedOptionValue(select));
        assertEquals(2, page.countOptions(select));
        assertEquals("Send", page.decodeLabel(u16(submit + 7)));
        // +15 of a form item holds the offset of its form record. That record is type 6, with the
        // method at +4 (1 for post) and the action label at +2.
        int form = u16(submit + 15);
        for (int item : new int[] {text, box, select})
            assertEquals("every field points at the submit's form", form, u16(item + 15));
        assertEquals(6, page.data[form]);
        assertEquals("post", 1, page.data[form + 4]);
        assertEquals("form.cgi", page.decodeLabel(u16(form + 2)));
    }

    @Test
    public void tableCellTextIsKeptInsideTheTable() {
        StringBuilder cells = new StringBuilder();
        boolean inTable = false;
        for (int p = 0; p < page.data.length; p += page.data[p + 1] & 255) {
            // A type-13 record opens the table and a type-14 record with 1 at +2 closes it. Text
            // records in between are collected from +9.
            if (page.data[p] == 13) inTable = true;
            if (page.data[p] == 14 && page.data[p + 2] == 1) inTable = false;
            if (inTable && page.data[p] == 0)
                cells.append(page.decodeString(p + 9, (page.data[p + 1] & 255) - 9)).append('|');
        }
        assertEquals("Left|Right|", cells.toString());
        assertFalse("table closed", inTable);
    }
}

/*
 * Tests ArchiveChecker against small zip archives made from name and text pairs. readEntry and
 * findEntry pull named entries from one shared stream in archive order, extractEntry takes one
 * entry from a whole byte array, and verify judges whether the first len bytes hold complete,
 * intact entries. deflated builds the one compressed archive, which extractEntry and verify must
 * refuse.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** ArchiveChecker on archives built as the storage server builds them (STORED entries). */
public class ArchiveCheckerTest {
    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] archive(String... namesAndTexts) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Arguments alternate name then text; the LinkedHashMap keeps that order, which the stream
        // tests depend on.
        for (int i = 0; i < namesAndTexts.length; i += 2)
            entries.put(namesAndTexts[i], b(namesAndTexts[i + 1]));
        return PackTexts.zip(entries);
    }

    static String str(byte[] data) {
        // A null result passes through as null, so assertNull and assertEquals can both take this
        // value.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void entriesAreReadFromOneStreamInArchiveOrder() throws Exception {
        // as ResourceLoader.readStrings: ids in order, one stream, a missing id in between
        ByteArrayInputStream is = new ByteArrayInputStream(
                archive("1.STR", "one", "2.STR", "two", "3.STR", "three", "4.STR", "four"));
        assertEquals("one", str(ArchiveChecker.readEntry(is, "1.STR")));
        // The stream already stands after 1.STR, so this read has to pass over 2.STR to reach
        // 3.STR.
        assertEquals("skips 2.STR", "three", str(ArchiveChecker.readEntry(is, "3.STR")));
        assertNull(ArchiveChecker.readEntry(is, "9.STR"));
        // Searching for the absent 9.STR must still leave 4.STR reachable on the same stream.
        assertEquals("the missing one does not lose the rest", "four", str(ArchiveChecker.findEntry(is, "4.STR")));
        assertNull("names compare exactly", ArchiveChecker.readEntry(new ByteArrayInputStream(archive("a.STR", "x")), "A.STR"));
        assertNull(ArchiveChecker.readEntry(null, "1.STR"));
    }

    @Test
    public void extractEntryReadsStoredEntriesOnly() throws Exception {
        assertEquals("", str(ArchiveChecker.extractEntry(archive("a", "alpha", "empty", ""), "empty")));
        assertEquals("alpha", str(ArchiveChecker.extractEntry(archive("a", "alpha", "empty", ""), "a")));
        assertNull(ArchiveChecker.extractEntry(deflated(), "a"));
        assertNull(ArchiveChecker.extractEntry(null, "a"));
    }

    static byte[] deflated() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bo);
        z.putNextEntry(new ZipEntry("a"));
        z.write(b("alpha alpha alpha"));
        z.close();
        return bo.toByteArray();
    }

    /**
     * Gives the byte offset of a text inside the archive, so the tests can cut or corrupt the data
     * of a chosen entry.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        throw new AssertionError("not found");
    }

    @Test
    public void verifyAcceptsOnlyWholeStoredArchives() throws Exception {
        byte[] good = archive("first", "DATA-ONE", "second", "DATA-TWO");
        assertTrue(ArchiveChecker.verify(good, good.length));
        int second = indexOf(good, b("DATA-TWO"));
        // DATA-TWO is 8 bytes, so second + 8 ends right after the last entry's data.
        assertTrue("entries only, no central directory", ArchiveChecker.verify(good, second + 8));

        byte[] flipped = good.clone();
        // Changing one bit inside DATA-TWO keeps every length intact, so only the CRC check can
        // catch it.
        flipped[second + 2] ^= 1;
        assertFalse("CRC", ArchiveChecker.verify(flipped, flipped.length));
        assertFalse("truncated in the data", ArchiveChecker.verify(Arrays.copyOf(good, second + 4), second + 4));
        // second + 4 stops halfway through DATA-TWO, even though the array itself is whole.
        assertFalse("len cuts the data", ArchiveChecker.verify(good, second + 4));
        assertFalse("truncated in a header", ArchiveChecker.verify(Arrays.copyOf(good, 20), 20));
        byte[] zipped = deflated();
        assertFalse("DEFLATED", ArchiveChecker.verify(zipped, zipped.length));
        assertFalse("no entry", ArchiveChecker.verify(new byte[0], 0));
    }
}

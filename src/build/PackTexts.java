import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a texts file (UTF-8, one "id=text" per line; other lines and lines starting with '#' are
 * skipped) into the archive the app reads as texts.dat: a ZIP with one STORED entry "<id>.STR"
 * per text, the text in UTF-16LE, ids in ascending order. The build packs the JAR's texts.dat with
 * it, and the stand-in server the storage archive and its texts.dat.
 * Usage: java PackTexts.java texts_ja.txt texts.dat
 */
public class PackTexts {
    public static void main(String[] args) throws Exception {
        // args[0] is the texts file and args[1] the archive; the archive's folders are made first,
        // and a bare file name has no parent.
        File out = new File(args[1]);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        Files.write(out.toPath(), pack(new File(args[0])));
    }

    static byte[] pack(File f) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        String all = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // A leading byte order mark would otherwise stick to the first id, fail its parse and drop
        // that line.
        if (all.startsWith("\uFEFF")) all = all.substring(1);
        for (String line : all.split("\r?\n")) {
            int eq = line.indexOf('=');
            // eq < 1 also skips lines with an empty id; only the id is trimmed, and the text keeps
            // its spaces and any later '='.
            if (line.startsWith("#") || eq < 1) continue;
            try {
                // A repeated id keeps the text of its last line.
                texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
            } catch (NumberFormatException e) {
                // not an "id=text" line
            }
        }
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        // TreeMap order makes the entries ascend by number (2 before 10), the order in which the
        // app reads them.
        for (Map.Entry<Integer, String> e : texts.entrySet())
            entries.put(e.getKey() + ".STR", e.getValue().getBytes(StandardCharsets.UTF_16LE));
        return zip(entries);
    }

    /** A ZIP with STORED entries (sizes and CRC in the local headers, no data descriptors). */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // a non-UTF-8 charset keeps the general purpose flags at 0
        ZipOutputStream z = new ZipOutputStream(bo, StandardCharsets.ISO_8859_1);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] data = e.getValue();
            ZipEntry ze = new ZipEntry(e.getKey());
            CRC32 crc = new CRC32();
            crc.update(data);
            // For STORED, ZipOutputStream needs size, compressed size and CRC before putNextEntry,
            // or it rejects the entry.
            ze.setMethod(ZipEntry.STORED);
            ze.setSize(data.length);
            ze.setCompressedSize(data.length);
            ze.setCrc(crc.getValue());
            ze.setTime(1767225600000L); // fixed time, so the same files give the same bytes
            z.putNextEntry(ze);
            z.write(data);
            z.closeEntry();
        }
        z.close();
        return bo.toByteArray();
    }
}

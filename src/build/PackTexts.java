import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a texts file (UTF-8, one "id=text" per line; blank lines and lines starting with '#' are
 * skipped) into the archive the app reads as texts.dat: a ZIP with one STORED entry "<id>.STR"
 * per text, the text in UTF-16LE, ids in ascending order.
 * Usage: java PackTexts.java texts_ja.txt texts.dat
 */
public class PackTexts {
    public static void main(String[] args) throws Exception {
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.isBlank() && !line.startsWith("#")) {
                texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
            }
        }
        Path out = Path.of(args[1]);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out.toFile()))) {
            for (Map.Entry<Integer, String> text : texts.entrySet()) {
                byte[] data = text.getValue().getBytes(StandardCharsets.UTF_16LE);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(text.getKey() + ".STR");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
    }
}

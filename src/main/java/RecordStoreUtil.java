import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//Kind 6(Http Header)  Container
//Kind 7(Save Data)    Container
public class RecordStoreUtil {
    /**
     * Holds one record-store kind's bytes; cached stays null until a read fills it, and valid
     * gates whether it is used at all.
     */
    private static class CacheEntry {
        public boolean valid;
        public byte[] cached;
    }

    /* Per-kind cache of record contents. */
    private static CacheEntry[] cache = new CacheEntry[9];

    /**
     *  Read the contents of the record store into a new InputStream .
     *
     * @param kind  Kind of resource
     * @return  Opened InputStream if ok,null if error is occured.
     */
    static
            InputStream openRecordStream(int kind) {
        /* Serve cached contents without opening the record store. */
        if (cache[kind] != null && cache[kind].valid && cache[kind].cached != null) {
            // Each call wraps the same array in a fresh stream, so callers never share a read
            // position.
            return new ByteArrayInputStream(cache[kind].cached);
        }

        RecordStore rs = null;

        ByteArrayInputStream bais = null;
        try {
            // Opening with create set to true means a missing store is made empty rather than
            // failing, so the loop below simply finds no record.
            rs = RecordStore.openRecordStore(Integer.toString(kind), true);

            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            /* Only the first record is used. */
            while (re.hasNextElement()) {
                int rid = re.nextRecordId();

                // Without a valid cache entry the record is returned directly and nothing is
                // cached.
                if (cache[kind] == null || !cache[kind].valid) {
                    bais = new ByteArrayInputStream(rs.getRecord(rid));

                    break;
                }

                /*
                 * If the content of the Kind is cached,
                 * Do not reload from RMS.
                 */
                if (cache[kind].cached == null) {
                    // Fills the cache lazily; writeRecord sets this back to null so the next read
                    // reloads.
                    cache[kind].cached = rs.getRecord(rid);
                }

                bais = new ByteArrayInputStream(cache[kind].cached);

                break;
            }
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                rs = null;
            } catch (Exception ee) {}

            // On failure, returns whatever stream was built before the exception, often null.
            return bais;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                rs = null;
            } catch (Exception ee) {}
        }

        // Null when the store holds no records.
        return bais;
    }

    static
    byte[] readRecordBytes(int kind) {
        RecordStore rs = null;

        ByteArrayInputStream bais = null;

        byte[] rb = null;
        try {
            rs = RecordStore.openRecordStore(Integer.toString(kind), true);

            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            int recSize = -1;

            /* Only the first record is used. */
            while (re.hasNextElement()) {
                int rid = re.nextRecordId();
                // Reads the record twice, once for its size and once for the stream; both calls
                // return the same first record.
                recSize = rs.getRecord(rid).length;
                bais = new ByteArrayInputStream(rs.getRecord(rid));

                break;
            }

            // If the store had no records recSize is still -1, so this throws
            // NegativeArraySizeException, the catch closes the store and null is returned.
            rb = new byte[recSize];

            for (int n = 0; n < recSize; n++) {
                int b = bais.read();

                if (b < 0) {
                    // A short read discards the whole buffer rather than returning partial bytes.
                    rb = null;

                    break;
                }

                rb[n] = (byte) b;
            }
        } catch (Exception ex) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                rs = null;
            } catch (Exception ee) {}

            return rb;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                rs = null;
            } catch (Exception ee) {}
        }

        return rb;
    }
    /**
     *  Write the specified contents to the record store.
     *
     * @param kind  Kind of resource
     * @param contents Data to write
     * @param length Data size
     * @return always true, errors are ignored.
     */
    static
            boolean writeRecord(int kind, byte[] contents, int length) {
        RecordStore rs = null;

        try {
            // The store name is the decimal kind, matching the names used by the readers.
            rs = RecordStore.openRecordStore("" + kind, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            boolean modified = false;
            boolean added = false;

            /* Only the first record is used. */
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                // Replaces the first record in place so each kind keeps a single record.
                rs.setRecord(id, contents, 0, length);
                modified = true;
            }

            if (!modified) {
                rs.addRecord(contents, 0, length);
                added = true;
            }

            // Drops only the cached bytes and keeps the entry valid, so the next openRecordStream
            // rereads from RMS.
            if (cache[kind] != null && cache[kind].valid && (modified || added)) {
                cache[kind].cached = null;
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                rs = null;
            } catch (Exception ex2) {}
        }

        // Returns true even when opening or writing failed.
        return true;
    }

    /**
     *  Read the content of a setting item.
     *
     * @param key Tag of the setting item.
     */
    public static
    String getSetting(String key) {
        String setting = null;

        String vals = readSettings();

        if (vals != null) {
            // Settings are lines of "key<TAB>value" separated by newlines.
            setting = Utils.getParam(vals, key, '\n', '\t');
        }

        return setting;
    }

    /**
     *  Save a setting value to the settings.
     *
     * @param key Tag of the setting item.
     * @param value  Setting value.
     *                  If the value is null, delete the setting in the record.
     */
    public static
    boolean putSetting(String key, String value) {
        String vals = null;

        if (key == null) {
            return false;
        }

        // Tabs and newlines are the field and line separators, so both are replaced in keys and
        // values to keep the layout parseable.
        if (key.indexOf("\n") != -1) {
            key = key.replace('\n', ' ');
        }

        if (key.indexOf("\t") != -1) {
            key = key.replace('\t', ' ');
        }

        if (value != null) {
            if (value.indexOf("\n") != -1) {
                value = value.replace('\n', ' ');
            }

            if (value.indexOf("\t") != -1) {
                value = value.replace('\t', ' ');
            }
        }

        vals = readSettings();

        if (vals == null) {
            vals = "";
        } else {
            // Finds the existing line for this key: the key must start a line, so a key ending
            // another key's name does not match that line.
            int lineStart = ('\n' + vals).indexOf('\n' + key + '\t');

            if (lineStart > -1) {
                // Appending a newline guarantees indexOf finds a line end even for the last entry.
                String tb = vals + '\n';

                int lineEnd = tb.indexOf('\n', lineStart);

                vals = "";

                if (lineStart > 0) {
                    vals = tb.substring(0, lineStart);
                }

                // Keeps everything after the removed line, e.g. "a\t1\nb\t2" without key a becomes
                // "b\t2\n".
                if (lineEnd < tb.length()) {
                    vals += tb.substring(lineEnd + 1);
                }
            } else {
                // Separates the new entry from the existing ones.
                vals += '\n';
            }
        }

        if (value != null) {
            vals += key + '\t' + value;
        } else {
            // When deleting, a trailing newline left by the removal is trimmed.
            if (vals.length() > 0)
                if (vals.substring(vals.length() - 1, vals.length()).equals("\n")) {
                    vals = vals.substring(0, vals.length() - 1);
                }
        }

        /* add field for storing length */
        byte[] vbs = Utils.encodeToBytes(vals);
        byte[] data = new byte[2 + vbs.length];
        // Two-byte big-endian length prefix in the form readSettings reads with readShort; it
        // counts the encoded bytes.
        data[0] = (byte) ((vbs.length >> 8) & 0xFF);
        data[1] = (byte) ((vbs.length) & 0xFF);
        System.arraycopy(vbs, 0, data, 2, vbs.length);

        return writeRecord(0, data, data.length);
    }

    private static
    String readSettings() {
        DataInputStream dis = null;
        StringBuffer sb = null;

        try {
            // If openRecordStream returns null, the reads below throw, the catch swallows it and
            // null is returned.
            dis = new DataInputStream(openRecordStream(0));

            int len = dis.readShort();

            if (len > 0) {
                sb = new StringBuffer();

                // The bytes are decoded in the encoding putSetting wrote them in.
                byte[] vbs = new byte[len];
                dis.readFully(vbs);
                sb.append(Utils.fromBytes(vbs, 0, len));
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }

                dis = null;
            } catch (Exception ex2) {}
        }

        String vals = (sb != null ? sb.toString() : null);
        sb = null;
        return vals;
    }

    /**
     *  Save a data block together with its title.
     *
     * @param data Data to save.
     * @param title Title stored with the data.
     * @return false when the data could not be stored.
     */
    public static
    boolean writeStoredData(byte[] data, String title) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        boolean stored = false;

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // Kind 7 holds the saved data record.
            rs = RecordStore.openRecordStore(Integer.toString(7), true);
            re = rs.enumerateRecords(null, null, true);

            /* overwrite the existing record if there is one */
            boolean replaced = false;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Layout: int data length, data bytes, int title length, then the title as two-byte
            // chars; readStoredData reads the same order.
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            dos.writeInt(title.length());
            dos.writeChars(title);

            byte[] bs = baos.toByteArray();

            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                rs.setRecord(id, bs, 0, bs.length);
                replaced = true;
            }

            if (!replaced) {
                rs.addRecord(bs, 0, bs.length);
            }
            stored = true;
        } catch (Exception ex) {} finally {
            try {
                if (baos != null) {
                    baos.close();
                }

                baos = null;

                if (dos != null) {
                    dos.close();
                }

                if (rs != null) {
                    rs.closeRecordStore();
                }

                dos = null;
                rs = null;
            } catch (Exception ex2) {}
        }
        return stored;
    }

    /**
     *  Load the saved data.
     *
     * @return StoredRecord  Saved data and its title.
     */
    public static
    RecordStoreUtil.StoredRecord readStoredData() {
        RecordStore rs = null;

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        RecordStoreUtil.StoredRecord rec = new RecordStoreUtil.StoredRecord();

        try {
            rs = RecordStore.openRecordStore(Integer.toString(7), true);

            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            int rid = -1;

            /* Only the first record is used. */
            if (re.hasNextElement()) {
                rid = re.nextRecordId();

                // recSize is not used; the record length is not checked against the stored
                // lengths.
                int recSize = rs.getRecord(rid).length;
                bais = new ByteArrayInputStream(rs.getRecord(rid));
                dis = new DataInputStream(bais);
            }

            if (dis != null) {
                rec.dataLength = dis.readInt();

                if (rec.dataLength != 0) {
                    rec.data = new byte[rec.dataLength];
                    // A single read may return fewer bytes than dataLength, and the count is not
                    // checked.
                    dis.read(rec.data, 0, rec.dataLength);
                }

                rec.textLength = dis.readInt();

                if (rec.textLength != 0) {
                    char[] chBuf = new char[rec.textLength];

                    for (int n = 0; n < rec.textLength; n++) {
                        chBuf[n] = dis.readChar();
                    }

                    rec.text = new String(chBuf);
                }
            }
        } catch (Exception ex) {} finally {
            try {
                if (dis != null) {
                    dis.close();
                }

                if (bais != null) {
                    bais.close();
                }

                if (rs != null) {
                    rs.closeRecordStore();
                }

                dis = null;
                bais = null;
                rs = null;
            } catch (Exception ex2) {}
        }

        // An empty StoredRecord with zero lengths is returned when no record exists or the read
        // fails.
        return rec;
    }

    public static
    void saveCachedBytes(byte[] data) {
        try{
            // Kind 8 holds one cached byte block, replaced on every save.
            writeRecord(8, data, data.length);
        }catch(Exception ex){
        }
    }

    public static
    byte[] loadCachedBytes() {
        byte[] bs = null;

        try{
            bs = readRecordBytes(8);
        } catch(Exception ex) {
        }

        return bs;
    }

    public static class StoredRecord {
        public int dataLength = 0;
        public byte[] data = null;
        public int textLength = 0;
        public String text = null;

        public StoredRecord() {
            dataLength = 0;
            data = null;
            textLength = 0;
            text = null;
        }
    }
}

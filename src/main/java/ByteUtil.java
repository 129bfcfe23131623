/**
 * Converts short, int and long values to big-endian byte arrays, with the most significant byte at
 * index 0, and reads big-endian int and long values back from an array at a given offset. The
 * *ToBytes methods delegate to the encode methods, and readLong is built from two readInt calls.
 */
public class ByteUtil {
    public static final byte[] shortToBytes(short value) {
        return encodeShort(value);
    }

    public static final byte[] intToBytes(int value) {
        return encodeInt(value);
    }

    public static final byte[] longToBytes(long value) {
        return encodeLong(value);
    }

    public static final byte[] passBytes(byte bytes[]) {
        // Returns the very array it receives, so later changes to it are seen by both sides.
        return bytes;
    }

    public static final byte[] byteToBytes(byte value) {
        return (new byte[] {
            value
        });
    }

    public static final byte[] encodeShort(short value) {
        byte result[] = new byte[2];
        result[1] = (byte)(value & 0xff);
        // The unsigned shift and mask keep bits 8 to 15; for example, 0x1234 gives {0x12, 0x34}.
        result[0] = (byte)(value >>> 8 & 0xff);
        return result;
    }

    public static final byte[] encodeInt(int value) {
        byte result[] = new byte[4];
        result[3] = (byte)(value & 0xff);
        result[2] = (byte)(value >>> 8 & 0xff);
        result[1] = (byte)(value >>> 16 & 0xff);
        result[0] = (byte)(value >>> 24 & 0xff);
        return result;
    }

    public static final byte[] encodeLong(long value) {
        byte result[] = new byte[8];
        result[7] = (byte)(value & 255L);
        result[6] = (byte)(value >>> 8 & 255L);
        result[5] = (byte)(value >>> 16 & 255L);
        result[4] = (byte)(value >>> 24 & 255L);
        result[3] = (byte)(value >>> 32 & 255L);
        result[2] = (byte)(value >>> 40 & 255L);
        result[1] = (byte)(value >>> 48 & 255L);
        result[0] = (byte)(value >>> 56 & 255L);
        return result;
    }

    public static final byte byteAt(byte bytes[], int index) {
        return bytes[index];
    }

    public static final int readInt(byte bytes[], int index) {
        // Each byte is masked with 0xff before shifting, so a byte 0x80 adds 128 instead of
        // sign-extending; bytes {0, 0, 1, 0} read at index 0 give 256.
        return (bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | bytes[index + 3] & 0xff;
    }

    public static final long readLong(byte bytes[], int index) {
        // The low word is masked to 32 bits after widening, otherwise a negative low int such as
        // 0xFFFFFFFF would sign-extend and overwrite the high word.
        return (long)readInt(bytes, index) << 32 | (long)readInt(bytes, index + 4) & 0xffffffffL;
    }

    public ByteUtil() {
    }
}

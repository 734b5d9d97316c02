package unnamed;

/**
 * Reads numbers stored in byte arrays.
 */
public final class Bytes {

    /** Reads the big-endian int at the given offset. */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }
}

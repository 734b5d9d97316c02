package unnamed;

/**
 * Turns stored bytes back into text.
 */
public final class Codec {

    /**
     * Decodes the bytes from the offset to the end in the named encoding. Returns null when the
     * data is null or the encoding is missing or unsupported.
     */
    public static String decode(String encoding, byte[] data, int offset) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, offset, data.length - offset, encoding);
        } catch (Throwable e) {
            return null;
        }
    }
}

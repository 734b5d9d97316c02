package unnamed;

/**
 * Group of page items. An item is a byte[] (type at 0, x and y at 1, width and height at 5, the
 * entry index at ItemList.entryKey) or a nested group whose data holds such bytes.
 */
public final class ItemGroup {
    public int count = 0;
    public Object[] items = new Object[8];
    public byte[] data;

    /** Reads the slot-th 16-bit value from offset. */
    public static int readIndex(byte[] data, int offset, int slot) {
        int i = offset + (slot << 1);
        return (short) (((data[i] & 0xff) << 8) | (data[i + 1] & 0xff));
    }

    /** The first of the two 16-bit values at offset (x at 1, width at 5). */
    public static int readFirst(byte[] data, int offset) {
        return readIndex(data, offset, 0);
    }

    /** The second of the two 16-bit values at offset (y at 1, height at 5). */
    public static int readSecond(byte[] data, int offset) {
        return readIndex(data, offset, 1);
    }

    /** Writes a 16-bit value at offset. */
    static void write(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}

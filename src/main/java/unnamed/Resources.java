package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the key bindings of KeyMapCanvas across restarts: the assigned key of every row, in row
 * order, as shorts in one record.
 */
public class Resources {

    private static final String STORE = "keys";

    /** Applies the saved bindings to KeyMapCanvas.items; a missing or mismatched record is ignored. */
    public static void load() {
        Object[] items = KeyMapCanvas.items;
        byte[] data = readRecord(STORE);
        if (items != null && data != null && data.length == items.length * 2) {
            for (int i = 0; i < items.length; i++) {
                ((short[]) ((Object[]) items[i])[1])[1] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 0xFF));
            }
        }
    }

    /** Saves the current bindings of KeyMapCanvas.items. */
    public static void unload() {
        Object[] items = KeyMapCanvas.items;
        if (items == null) {
            return;
        }
        byte[] data = new byte[items.length * 2];
        for (int i = 0; i < items.length; i++) {
            short key = ((short[]) ((Object[]) items[i])[1])[1];
            data[2 * i] = (byte) (key >> 8);
            data[2 * i + 1] = (byte) key;
        }
        writeRecord(STORE, data);
    }

    /** The first record of a record store, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes data as the first record of a record store, creating it when needed. */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}

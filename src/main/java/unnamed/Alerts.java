package unnamed;

/**
 * A short message that every window draws on top until a key or closeScreen() removes it.
 */
public final class Alerts {
    /** The message shown, or null. */
    static String message = null;

    public static void showInfo(String text) {
        message = text;
        Context.refresh();
    }

    public static void showError() {
        showInfo(StringTable.get(713));
    }

    public static void showDone() {
        showInfo(StringTable.get(712));
    }

    public static void closeScreen() {
        message = null;
        Context.refresh();
    }
}

package unnamed;

/**
 * The platform the program runs on: its locale and how capable it is.
 */
public final class Platform {

    /** The phone's locale (microedition.locale), or Context.defaultLocale when it gives none. */
    public static String locale = System.getProperty("microedition.locale");

    /** Heap size below which the phone counts as slow. */
    private static final long SLOW_HEAP = 1024 * 1024;

    private static Platform instance;

    static {
        if (locale == null) {
            locale = Context.defaultLocale;
        }
    }

    private Platform() {
    }

    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    /** True when the heap is under 1 MB, a phone too small to spend time on effects. */
    public boolean isSlow() {
        return Runtime.getRuntime().totalMemory() < SLOW_HEAP;
    }

    /** True when the platform names itself (microedition.platform), so its services can be asked for. */
    public boolean isAvailable() {
        return System.getProperty("microedition.platform") != null;
    }
}

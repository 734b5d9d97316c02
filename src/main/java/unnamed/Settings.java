package unnamed;

/**
 * User settings shared by the screens.
 */
public class Settings {

    /** The folder the file browser opens in; it remembers the last folder left or chosen. */
    public static String workingDirectory = "/";
    /** How new posts are shown; Menu enables the new-posts command only in mode 1. */
    public static int newPostsMode;
    /** The three user setting values; Menu reads index 2. */
    public static String[] values = {"", "", ""};
}

package unnamed;

/**
 * Key code helpers.
 */
public final class Keys {

    /** True for the keypad keys that carry a character: '0'-'9', '*' and '#'. */
    public static boolean isCharKey(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }
}

package unnamed;

/**
 * Checks on link and selection text.
 */
public final class Text {

    /** True for a link to one of the program's own pages, written "ext:". */
    public static boolean isInternal(String link) {
        return link != null && link.startsWith("ext:");
    }

    /** True for an address with text on both sides of '@' and a '.' inside the part after it. */
    public static boolean isEmail(String s) {
        if (s == null) {
            return false;
        }
        int at = s.indexOf('@');
        if (at <= 0) {
            return false;
        }
        int dot = s.indexOf('.', at + 1);
        return dot > at + 1 && dot < s.length() - 1;
    }

    /** True when the text holds no control character (below 0x20). */
    public static boolean isPrintable(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < 0x20) {
                return false;
            }
        }
        return true;
    }
}

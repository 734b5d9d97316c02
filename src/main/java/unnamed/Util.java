package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: font ids, text wrapping and measuring, string checks and formatting, images.
 * A font id is 0 (small), 1 (medium) or 2 (large) of the plain system face.
 */
public final class Util {

    /** Size units used by formatSize, each 1024 times the one before. */
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /** The system font of a font id; an unknown id gives the medium size. */
    public static Font getFont(int id) {
        int size = id == 0 ? Font.SIZE_SMALL : (id == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /** The font id matching the font's size. */
    public static int getFontId(Font font) {
        int size = font.getSize();
        return size == Font.SIZE_SMALL ? 0 : (size == Font.SIZE_LARGE ? 2 : 1);
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    /** Width of the widest Latin letter ('W' or 'M'), used to size cells for any character. */
    public static int charWidth(int id) {
        Font font = getFont(id);
        return Math.max(font.charWidth('W'), font.charWidth('M'));
    }

    /** Width of the text in the font; 0 for null. */
    public static int stringWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int glyphWidth(int id, char c) {
        return getFont(id).charWidth(c);
    }

    /**
     * Wraps the text into lines no wider than width. Lines break at spaces and at '\n'; a word
     * wider than a line is broken. Stops after maxLines lines unless it is -1. Always returns at
     * least one line.
     */
    public static char[][] wrapText(String text, int width, Font font, int maxLines) {
        char[] chars = text == null ? new char[0] : text.toCharArray();
        int length = chars.length;
        Vector lines = new Vector();
        int start = 0;
        while (start < length && (maxLines == -1 || lines.size() < maxLines)) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            boolean overflow = false;
            while (end < length && chars[end] != '\n') {
                lineWidth += font.charWidth(chars[end]);
                // A line always keeps its first character, so a narrow width still advances.
                if (lineWidth > width && end > start) {
                    overflow = true;
                    break;
                }
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            if (!overflow) {
                next = end < length ? end + 1 : end; // skip the '\n'
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end; // the word is broken
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            if (overflow) {
                // A wrapped line does not start with the spaces it was wrapped at.
                while (next < length && chars[next] == ' ') {
                    next++;
                }
            }
            start = next;
        }
        if (lines.size() == 0) {
            lines.addElement(new char[0]);
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** True when the point (px, py) lies in the rectangle. */
    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** True when any bit of mask is set in value. */
    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** True for a non-null string with at least one character. */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** True for null or a string of only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Replaces the first "%s" in the label with arg; a label without one is returned as is. */
    public static String format(String label, String arg) {
        int at = label.indexOf("%s");
        if (at == -1) {
            return label;
        }
        return label.substring(0, at) + arg + label.substring(at + 2);
    }

    /** The size in the unit that suits it, for example "512 B", "12 KB" or "3.4 MB". */
    public static String formatSize(long size) {
        return formatSize(-1, size);
    }

    /**
     * The size in the given unit (0 B, 1 KB, 2 MB, 3 GB), or in the largest unit that keeps the
     * number at least 1 when unit is -1. Numbers below 10 in KB and up show one decimal.
     */
    public static String formatSize(int unit, long size) {
        if (unit < 0) {
            unit = 0;
            while (unit < UNITS.length - 1 && size >= (1L << (10 * (unit + 1)))) {
                unit++;
            }
        } else if (unit > UNITS.length - 1) {
            unit = UNITS.length - 1;
        }
        long divisor = 1L << (10 * unit);
        long whole = size / divisor;
        StringBuffer sb = new StringBuffer(12);
        sb.append(whole);
        if (unit > 0 && whole < 10 && size >= 0) {
            sb.append('.').append(size * 10 / divisor % 10);
        }
        return sb.append(' ').append(UNITS[unit]).toString();
    }

    /**
     * Position of item in a comma separated list, ignoring case and spaces around entries; -1
     * when absent.
     */
    public static int indexOfItem(String list, String item) {
        if (list == null || item == null) {
            return -1;
        }
        String wanted = item.trim().toLowerCase();
        String all = list.toLowerCase();
        int position = 0;
        int start = 0;
        while (start <= all.length()) {
            int comma = all.indexOf(',', start);
            int end = comma == -1 ? all.length() : comma;
            if (all.substring(start, end).trim().equals(wanted)) {
                return position;
            }
            if (comma == -1) {
                break;
            }
            position++;
            start = comma + 1;
        }
        return -1;
    }

    /** A system property, such as the fileconn.dir.* folders; null when not set. */
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static char[] toChars(String s) {
        return s == null ? null : s.toCharArray();
    }

    /**
     * Loads the resource "/img/" + name + ".png", kept in dzebb.Game.cache once loaded. Returns
     * null when it is missing or unreadable.
     */
    public static Image loadImage(String name) {
        Image image = (Image) dzebb.Game.cache.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + name + ".png");
                dzebb.Game.cache.put(name, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }
}

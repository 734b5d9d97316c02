package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of the chosen language, read from the resource /lang/&lt;code&gt; (UTF-8, one
 * "id text" pair a line).
 */
public class StringTable {

    /** Texts keyed by Integer id; empty until load runs. */
    private static Hashtable table = new Hashtable();

    /** Returns the text of id, or "" when the loaded table has no such id. */
    public static String get(int id) {
        String text = (String) table.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Replaces the table with the one of the language code. The text is everything after the
     * first space, trailing spaces included. A missing resource leaves an empty table.
     */
    public static void load(String code) {
        Hashtable loaded = new Hashtable();
        InputStream in = StringTable.class.getResourceAsStream("/lang/" + code);
        if (in != null) {
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        addLine(loaded, line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        table = loaded;
    }

    /** Stores one "id text" line; lines without a numeric id are skipped. */
    private static void addLine(Hashtable into, String line) {
        int space = line.indexOf(' ');
        if (space > 0) {
            try {
                into.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
            } catch (NumberFormatException e) {
            }
        }
    }
}

package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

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
        Vector lines = readPairs("/lang/" + code);
        for (int i = 0; i < lines.size(); i++) {
            String[] pair = (String[]) lines.elementAt(i);
            try {
                loaded.put(new Integer(Integer.parseInt(pair[0])), pair[1]);
            } catch (NumberFormatException e) {
                // not a text line
            }
        }
        table = loaded;
    }

    /**
     * The lines "key text" of a UTF-8 resource as String[]{key, text}, split at the first space;
     * lines without a key are skipped. A missing resource gives none.
     */
    public static Vector readPairs(String name) {
        Vector pairs = new Vector();
        InputStream in = StringTable.class.getResourceAsStream(name);
        if (in != null) {
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        String text = line.toString();
                        int space = text.indexOf(' ');
                        if (space > 0) {
                            pairs.addElement(new String[]{text.substring(0, space), text.substring(space + 1)});
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        return pairs;
    }
}

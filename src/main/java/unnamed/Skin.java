package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts and icons of the program's look.
 */
public final class Skin {

    /** Fonts by slot; slot 250 is the font of list rows such as the file browser's. */
    public static Font[] fonts = new Font[251];

    static {
        fonts[250] = Util.getFont(0);
    }

    /** Loads icon number id: 26 folder, 27 parent entry "...", 28 file. Null when missing. */
    public static Image getIcon(int id) {
        return Util.loadImage(String.valueOf(id));
    }
}

package dzebb;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.Context;
import unnamed.LanguageMenu;
import unnamed.Resources;
import unnamed.StringTable;
import unnamed.Theme;

/**
 * The MIDlet. It starts with the language screen, which either shows the list from /lang/index
 * or ends at once for a remembered language, and then shows the main window.
 */
public class Game extends MIDlet {

    /** Name of the record store that remembers the chosen language code. */
    private static final String LANGUAGE_STORE = "lang";

    public static Game instance;
    /** Loaded images by name. */
    public static Hashtable cache = new Hashtable();

    public Display display;
    /** Set once the language screen has ended. */
    public boolean finished;
    /** Language screen progress: 3 the list is needed, 2 a remembered language loads, 1 picked, 0 idle. */
    public int state;
    /** The languages of the list, each a String[]{code, name}. */
    public Vector pendingState;

    private LanguageMenu menu;

    protected void startApp() {
        if (this.display != null) {
            return; // resumed after pauseApp
        }
        instance = this;
        this.display = Display.getDisplay(this);
        Theme.style = "grid".equals(this.getAppProperty("Menu-Style")) ? 1 : 0;
        Context.languageSet = readLanguage();
        // The remembered language's table is loaded here, so state 2 needs no further load.
        StringTable.load(Context.languageSet != null ? Context.languageSet : Context.defaultLocale);
        // The constructor may call exit() before it returns.
        this.menu = new LanguageMenu(this);
        if (this.state == 3) {
            this.pendingState = StringTable.readPairs("/lang/index");
            if (this.state == 3) { // not cancelled or picked while reading
                Assets.cachedData = this.pendingState;
                this.menu.buildRows(this.pendingState);
                this.menu.setState((byte) 1);
            }
        } else if (this.state == 2) {
            this.menu.setState((byte) 4);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Loads and remembers the language the user picked, then ends the language screen. */
    public void returnToMenu() {
        int index = this.menu.selectedIndex;
        if (this.pendingState != null && index >= 0 && index < this.pendingState.size()) {
            String code = ((String[]) this.pendingState.elementAt(index))[0];
            StringTable.load(code);
            Context.languageSet = code;
            writeLanguage(code);
        }
        this.menu.setState((byte) 4);
    }

    /** Ends the program when the language screen was cancelled, else shows the main window. */
    public void exit() {
        if (this.menu != null && this.menu.isClosing()) {
            this.notifyDestroyed();
        } else {
            Context window = new Context(null);
            this.display.setCurrent(window);
        }
    }

    /** Returns the remembered language code, or null when none is stored. */
    private static String readLanguage() {
        try {
            byte[] data = Resources.readRecord(LANGUAGE_STORE);
            return data == null ? null : new String(data, 0, data.length, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeLanguage(String code) {
        try {
            Resources.writeRecord(LANGUAGE_STORE, code.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }
}

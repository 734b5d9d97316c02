package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class KeySettingsTest {

    /** '#' '9' (the default hotkey) opens the key settings from the main window. */
    private static KeyMapCanvas open() throws Exception {
        Phone.key(35);
        Phone.key(57);
        Phone.waitUntil(() -> Phone.current() instanceof KeyMapCanvas);
        return (KeyMapCanvas) Phone.current();
    }

    /** Runs the screen's own command with this label, as its soft key does. */
    private static void command(KeyMapCanvas k, int label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(k)) {
            if (((Command) c).getLabel().equals(StringTable.get(label))) {
                k.commandAction((Command) c, k);
            }
        }
    }

    private static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.key(key);
        }
    }

    private static void restart() throws Exception {
        KeyMapCanvas.items = null;
        Phone.restart();
        Phone.waitUntil(() -> Phone.current() instanceof Context);
    }

    @Test
    public void keyAndHashKeySwapAndBackSavesThemForHotkeysCapsAndRestart() throws Exception {
        Context main = Phone.startInMainWindow();
        KeyMapCanvas k = open();
        keys(-2, 16); // row "File manager" (#5)
        Phone.key(55);
        assertEquals(-1006, KeyMapCanvas.actionForKey(55, false));
        assertEquals(55, KeyMapCanvas.actionForKey(53, true)); // "Previous item" got #5
        keys(-2, 10); // row "Exit" (unassigned)
        Phone.key(35);
        Phone.key(48);
        assertEquals(-1016, KeyMapCanvas.actionForKey(48, true));
        assertNull(KeyMapCanvas.codeToChars((short) 2)); // its old row got the empty key

        command(k, 401);
        Phone.waitUntil(() -> Phone.current() == main);
        assertEquals(StringTable.get(650), Alerts.message);
        assertArrayEquals(new char[]{'7'}, KeyMapCanvas.codeToChars((short) 5)); // menu key cap
        Phone.key(56); // closes the message
        Phone.key(35);
        Phone.key(-2); // the arrow ends the pending '#'
        Phone.key(56); // "Down" row
        assertEquals(3, main.currentForm().focusIndex);
        Phone.key(55);
        assertTrue(Context.current().view instanceof FileBrowserScreen);

        restart();
        assertEquals(-1006, KeyMapCanvas.actionForKey(55, false));
        assertEquals(-1016, KeyMapCanvas.actionForKey(48, true));
    }

    @Test
    public void defaultsRestoreSaveAndClearTheImages() throws Exception {
        Phone.startInMainWindow();
        KeyMapCanvas k = open();
        Phone.key(49); // row "Open item" takes 1 from "Select file"
        command(k, 401);
        Phone.waitUntil(() -> Phone.current() instanceof Context);
        Phone.key(-5); // closes the message
        k = open();
        dzebb.Game.cache.put("x", "y");
        command(k, 647);
        assertSame(k, Phone.current());
        assertEquals(48, KeyMapCanvas.actionForKey(48, false));
        assertEquals(49, KeyMapCanvas.actionForKey(49, false));
        assertTrue(dzebb.Game.cache.isEmpty());
        restart();
        assertEquals(49, KeyMapCanvas.actionForKey(49, false));
    }

    @Test
    public void arrowsWrapAndPageTapsSelectAndDragsPage() throws Exception {
        Context main = Phone.startInMainWindow();
        KeyMapCanvas k = open();
        int lh = Util.fontHeight(main.fontIndex) + 1;
        int page = (k.getHeight() + lh - 1) / lh - 1; // the row one screen down
        // rows 11 to 28 have the action codes -1001 to -1018, so row i has -990 - i
        Phone.key(-1); // wraps to the last row
        Phone.key(48);
        assertEquals(-1021, KeyMapCanvas.actionForKey(48, false));
        Phone.key(-2); // wraps to the first row
        Phone.key(48);
        assertEquals(48, KeyMapCanvas.actionForKey(48, false));
        Phone.key(-3);
        Phone.key(48);
        assertEquals(-990 - page, KeyMapCanvas.actionForKey(48, false));
        Phone.tap(5, lh + lh / 2); // the second row in view
        Phone.key(48);
        assertEquals(-991 - page, KeyMapCanvas.actionForKey(48, false));
        k.pointerPressed(5, 2 * lh + 1);
        k.pointerDragged(5, 2 * lh + 9);
        k.pointerReleased(5, 2 * lh + 9); // 15 px or less is a tap
        Phone.key(48);
        assertEquals(-992 - page, KeyMapCanvas.actionForKey(48, false));
        k.pointerPressed(5, 10);
        k.pointerDragged(5, 40);
        k.pointerReleased(5, 40); // down a screen: back to the top
        Phone.key(48);
        assertEquals(48, KeyMapCanvas.actionForKey(48, false));
    }
}

/*
 * Exercises the main window reached after the first language pick: painted title, text and soft
 * keys, the options menu by keys, numbers and pointer, the keypad and touch layouts, the grid
 * style, bound hotkeys, messages and exit. Helpers press keys only after pending repaints are
 * serviced, and check what the screen shows by counting pixels of theme colours in a painted
 * image. Several tests change static theme state and reset it in finally, since the next test runs
 * in the same JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;

import dzebb.Game;

/** The main window of the running MIDlet: start page, options menu, pointer, layouts, hotkeys, exit. */
public class MainWindowTest {
    /** A key after an unplanned Exit would wait forever in serviceRepaints. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    /**
     * The main window and its current form, set by start for each test.
     */
    Context w;
    Form f;

    void start() throws Exception {
        w = Phone.startInMainWindow();
        f = w.currentForm();
    }

    /** Keys and paints wait for the pending repaints, which the emulator paints on its own thread. */
    static void keys(int... codes) {
        for (int c : codes) {
            settle();
            Phone.key(c);
        }
    }

    static void settle() {
        // Only canvases have repaints to service; a TextBox or other screen on top is left alone.
        if (Phone.current() instanceof Canvas) {
            ((Canvas) Phone.current()).serviceRepaints();
        }
    }

    /**
     * Settles first, so the image shows the state after the last key.
     */
    static Image paint() {
        settle();
        return Phone.paint();
    }

    static void shows(Class<?> c) throws Exception {
        Phone.waitUntil(() -> c.isInstance(Phone.current()));
    }

    /** Pixels of the colour in the rectangle; the first one found goes to at. */
    static int count(Image img, int x, int y, int wd, int h, int color, int[] at) {
        // Rows and columns are clipped to the image, so a rectangle partly off screen counts only
        // real pixels.
        int n = 0;
        int[] p = new int[1];
        for (int j = Math.max(y, 0); j < Math.min(y + h, img.getHeight()); j++) {
            for (int i = Math.max(x, 0); i < Math.min(x + wd, img.getWidth()); i++) {
                img.getRGB(p, 0, 1, i, j, 1, 1);
                // n++ == 0 holds only for the first match, and at is written only then and only
                // when given; hits at (10, 5) then (11, 5) leave at as {10, 5} and return 2.
                if ((p[0] & 0xFFFFFF) == color && n++ == 0 && at != null) {
                    at[0] = i;
                    at[1] = j;
                }
            }
        }
        return n;
    }

    static int count(Image img, int color) {
        return count(img, 0, 0, img.getWidth(), img.getHeight(), color, null);
    }

    /** The row has the focus bar. */
    static boolean lit(MenuItem r) {
        // Samples the single pixel three left of the row's right edge and one below its top; the
        // row is lit when that pixel has the focus-bar colour.
        return count(paint(), r.x + r.width - 3, r.y + 1, 1, 1, Theme.colors[29], null) == 1;
    }

    static boolean ended() {
        return MIDletBridge.getMIDletContext(Game.instance) == null;
    }

    void back() throws Exception {
        // Puts the window back on the display directly, then waits until the emulator reports it
        // current.
        Game.instance.display.setCurrent(w);
        onW();
    }

    void onW() throws Exception {
        Phone.waitUntil(() -> Phone.current() == w);
    }

    @Test
    public void startPageShowsTitleTextFieldsAndSoftKeysAndEditsTheNote() throws Exception {
        start();
        Image img = paint();
        // bar is the top y of the soft-key bar; label-coloured pixels in its left and right halves
        // show the Options and Exit labels.
        int bar = Context.bottomBar[0];
        int label = Theme.colors[346];
        assertEquals(StringTable.get(700), f.title);
        assertTrue(count(img, 0, 0, 176, Context.titleBounds[1], label, null) > 0);
        assertTrue(count(img, 0, Context.titleBounds[1], 176, 12, 0, null) > 0); // the line of text
        assertTrue(count(img, 0, bar, 80, 220 - bar, label, null) > 0); // Options
        assertTrue(count(img, 96, bar, 80, 220 - bar, label, null) > 0); // Exit
        int note = f.focusIndex;
        // Up from the note field leaves the focus there, so it does not wrap to the end.
        keys(-1);
        assertEquals(note, f.focusIndex);
        // Three downs from the note reach the folder field and one up from there the file field;
        // the first byte of the form data gives the field type.
        keys(-2, -2, -2);
        assertEquals(Form.FOLDER_FIELD, ((byte[]) f.getData())[0]);
        keys(-1);
        assertEquals(Form.FILE_FIELD, ((byte[]) f.getData())[0]);
        // One more up, then fire opens the text editor for the focused field.
        keys(-1, -5);
        shows(TextBox.class);
        TextBox box = (TextBox) Phone.current();
        box.setString("hi");
        // OK copies the editor text into the field; BACK on the second edit below drops "x" and
        // keeps "hi".
        w.list.commandAction(new Command("", Command.OK, 1), box);
        onW();
        keys(-5);
        shows(TextBox.class);
        ((TextBox) Phone.current()).setString("x");
        w.list.commandAction(new Command("", Command.BACK, 1), box);
        assertEquals("hi", f.selectedText());
    }

    @Test
    public void optionsMenuRunsItemsByArrowsNumbersStarAndHash() throws Exception {
        start();
        // -6 opens the options menu, which changes the left soft-key label.
        keys(-6);
        assertEquals(StringTable.get(499), w.leftCommand().label);
        assertTrue(count(paint(), Theme.colors[43]) > 0); // '#9' caps of Key settings
        // A number with no matching item leaves the menu open in state 1.
        keys('9'); // no ninth item
        assertEquals(1, w.list.menu.state);
        // -7 closes the menu and brings back the window's own left label.
        keys(-7);
        assertNull(w.list.menu);
        assertEquals(StringTable.get(705), w.leftCommand().label);
        try {
            // Layout, in, back, in, up wraps past the disabled Keypad, run Touch
            keys(-6, -2, -2, '#', '*', -4, -1, -5);
            assertEquals(1, Theme.layout);
            keys(-6, '3', -3, -6, -6); // now Touch is the disabled one
            assertEquals(0, Theme.layout);
        } finally {
            // Layout is static, so it is reset for the next test even when an assertion fails.
            Theme.layout = 0;
        }
        ((short[]) ((Object[]) KeyMapCanvas.items[20])[1])[1] = -1111; // unbind Key settings
        // With the binding overwritten, the menu draws no caps, yet the item still runs by its
        // number 2.
        keys(-6);
        assertEquals(0, count(paint(), Theme.colors[43]));
        keys('2');
        shows(KeyMapCanvas.class);
        // Rebuilds the key table after its entry was overwritten in place.
        KeyMapCanvas.initItems();
    }

    @Test
    public void pointerPressDragAndReleasePickAndATapOutsideCloses() throws Exception {
        start();
        keys(-6);
        int[] cap = new int[2];
        // cap receives the first caps pixel, a point inside the Key settings row.
        count(paint(), 0, 0, 176, 220, Theme.colors[43], cap); // on the Key settings row
        int y = Context.titleBounds[1] + 2;
        // A press just under the title leaves the menu open, so the drag can still move onto a row
        // and the release runs it.
        w.pointerPressed(2, y);
        assertEquals(1, w.list.menu.state);
        w.pointerDragged(cap[0], cap[1]); // selects the row: its caps turn to the focused colour
        assertEquals(1, count(paint(), cap[0], cap[1], 1, 1, Theme.colors[46], null));
        w.pointerReleased(cap[0], cap[1]);
        shows(KeyMapCanvas.class);
        back();
        keys(-6);
        // A full tap at the same point closes the menu and keeps the window on top.
        Phone.tap(2, y);
        assertNull(w.list.menu);
        assertSame(w, Phone.current());
    }

    @Test
    public void touchLayoutDrawsTheTabThatOpensAndClosesTheMenu() throws Exception {
        start();
        MenuItem tab = Menu.TOUCH_TAB;
        int frame = Theme.colors[28];
        try {
            // Options, item 3 and then item 2 switch to the touch layout.
            keys(-6, '3', '2');
            assertTrue(ItemList.isTouchLayout());
            // The tab's y is spoiled so the check below proves that paint lays it out again
            // between the title and the soft-key bar.
            tab.y = -100;
            Image img = paint();
            assertTrue(tab.y > Context.titleBounds[1] && tab.y + tab.height <= Context.bottomBar[0]);
            assertTrue(count(img, tab.x, tab.y, tab.width, tab.height, frame, null) > 0);
            // The tap point lies 4 px inside the tab's left edge and 3 px above its bottom.
            int x = tab.x + 4;
            int y = tab.y + tab.height - 3;
            Phone.tap(x, y);
            assertEquals(1, w.list.menu.state);
            keys('3', '2'); // Touch is disabled
            assertEquals(1, w.list.menu.state);
            Phone.tap(x, y);
            assertNull(w.list.menu);
            keys(-6, '3', '1');
            assertEquals(0, Theme.layout);
            // Back on the keypad layout, no tab frame is drawn where the tab was.
            assertEquals(0, count(paint(), tab.x, tab.y, tab.width, tab.height, frame, null));
        } finally {
            Theme.layout = 0;
        }
    }

    @Test
    public void gridStyleMovesInColumnsAndTheBackCellGoesUp() throws Exception {
        start();
        // Style 1 is the grid; it is static and reset in finally.
        Theme.style = 1;
        try {
            keys(-6);
            paint();
            assertTrue(w.list.menu.y > Context.titleBounds[1]); // laid out by Menu.paint
            keys(-4, -2, -4, -5); // Key settings, nothing below it, Layout, enter
            paint();
            assertEquals(StringTable.get(708), w.backItem.parent.label);
            // Tapping the back cell leaves the submenu for its parent level.
            Phone.tap(w.backItem.x + 2, w.backItem.y + 2);
            keys(-3, -3, -2); // from Layout to File manager, down to Exit
            // the menu's serviceRepaints waits forever once the headless MIDlet is gone
            new Thread(() -> Phone.key(-5)).start();
            Phone.waitUntil(MainWindowTest::ended);
        } finally {
            Theme.style = 0;
        }
    }

    @Test
    public void boundKeysRunTheirCommandsInTheWindowAndInTheBrowser() throws Exception {
        start();
        int note = f.focusIndex;
        keys('0');
        shows(TextBox.class);
        w.list.commandAction(new Command("", Command.BACK, 1), null);
        onW();
        keys('9');
        assertNotEquals(note, f.focusIndex);
        keys('7', '#', '2', '9'); // '#2' runs nothing here and uses the '#' up
        assertEquals(Form.FILE_FIELD, ((byte[]) f.getData())[0]);
        keys('#', '9');
        shows(KeyMapCanvas.class);
        back();
        // a.txt gives root c/ a file, so the browser lists more than one entry once its listing is
        // ready.
        new File(Phone.c, "a.txt").createNewFile();
        FileBrowserScreen.lastPath = "/c/";
        keys('#', '5');
        Context b = Context.current();
        assertTrue(b.view instanceof FileBrowserScreen);
        // The listing fills in after the browser shows, so the test polls for it.
        Phone.waitUntil(() -> b.currentForm() != null && b.currentForm().entries.size() > 1);
        // Down then '3' puts the browser's query in state 1; -7 closes it and '#6' opens the
        // screen titled by string 559.
        keys(-2, '3');
        assertEquals(1, b.query.state);
        keys(-7, '#', '6');
        assertEquals(StringTable.get(559), b.currentForm().title);
    }

    @Test
    public void messagesStayOnTopUntilAKeyAndExitEndsTheProgram() throws Exception {
        start();
        int box = Theme.colors[28];
        keys('#', '9');
        shows(KeyMapCanvas.class);
        // A message brings the window back on top of key settings and draws its box.
        w.showMessage("m", w);
        onW();
        assertTrue(count(paint(), box) > 0);
        int note = f.focusIndex;
        // The key that closes the message is used up: the focus does not move.
        keys(-2);
        assertEquals(note, f.focusIndex);
        assertEquals(0, count(paint(), box));
        // With a hint showing, the first -7 only closes the hint and the second ends the MIDlet.
        w.showHint("h");
        keys(-7);
        assertFalse(ended());
        keys(-7);
        assertTrue(ended());
    }

    @Test
    public void longLevelScrollsAndKeysAndHitZonesFollowTheRules() throws Exception {
        start();
        // Fifteen rows, more than fit between the title and the soft-key bar; row 1 gets type 21,
        // row 14 type 11 and the rest type 0.
        Menu m = new Menu(16, 1, w);
        MenuItem[] r = new MenuItem[15];
        for (int i = 0; i < 15; i++) {
            r[i] = m.addItem("r" + i, 0, i == 1 ? 21 : (i == 14 ? 11 : 0), null);
        }
        w.list.menu = m;
        m.open(w.list);
        assertFalse(r[1].enabled);
        assertTrue(lit(r[0]));
        // Rows out of view have a negative x, and each laid-out row lies between the title and the
        // soft-key bar.
        assertTrue(r[14].x < 0);
        for (MenuItem i : r) {
            assertTrue(i.x < 0 || i.y >= Context.titleBounds[1] && i.y + i.height <= Context.bottomBar[0]);
        }
        Phone.tap(r[1].x + 2, r[1].y + 2); // a disabled row absorbs the tap
        // '2' names row 1, which is disabled, so the menu stays open.
        keys('2');
        assertEquals(1, m.state);
        keys(-2);
        // Down from r0 skips the disabled r1.
        assertTrue(lit(r[2]));
        keys(-1, -1); // back past r1 to r0, then wrap to the end
        assertTrue(lit(r[14]));
        assertTrue(r[0].x < 0);
        int first = 0;
        // Finds the first row in view now that the wrap has scrolled the level.
        while (r[first].x < 0) {
            first++;
        }
        Phone.tap(r[first].x + 2, r[first].y - 1); // up arrow zone
        assertTrue(lit(r[13]));
        assertTrue(r[14].x < 0);
        Phone.tap(r[13].x + 2, r[13].y + r[13].height); // down arrow zone
        assertTrue(lit(r[14]));
        int note = f.focusIndex;
        // Tapping row 14 runs its type-11 command: the menu closes and the form focus moves.
        Phone.tap(r[14].x + 2, r[14].y + 2);
        assertEquals(0, m.state);
        assertNotEquals(note, f.focusIndex);
    }
}

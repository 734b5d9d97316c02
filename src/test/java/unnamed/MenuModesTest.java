/*
 * Builds menus of several modes on the main window and reads back which items each mode enables as
 * window, session, tree, page and theme state change. open adds the items and returns their
 * enabled flags as a string in item order, reopen shows the same menu again after state has
 * changed, and check also hides it so the next call starts from a closed menu. Tests that change
 * static Session, Settings, Theme or ItemTree state put it back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Menus of modes -126, -125, -122, -120, 0 and 1 on the main window, as its own menus open. */
public class MenuModesTest {
    Context w;
    Form f;
    /**
     * The menu under test and its items, replaced by each open.
     */
    Menu m;
    MenuItem[] it;

    void start() throws Exception {
        w = Phone.startInMainWindow();
        f = w.currentForm();
    }

    /** Opens a new menu; v are the items' ids in mode -125, else their types. Gives the enabled flags. */
    String open(int mode, int... v) {
        m = new Menu(12, mode, w);
        it = new MenuItem[v.length];
        for (int i = 0; i < v.length; i++) {
            // In mode -125 the value becomes the item's id and its type is 0; in other modes it
            // becomes the type and the id is 0.
            it[i] = m.addItem("x", mode == -125 ? v[i] : 0, mode == -125 ? 0 : v[i], null);
        }
        return reopen();
    }

    String reopen() {
        w.list.menu = m;
        m.open(w.list);
        // Items enabled, disabled, disabled, enabled give "1001".
        String s = "";
        for (int i = 0; i < it.length; i++) {
            s += it[i].enabled ? 1 : 0;
        }
        return s;
    }

    String check(int mode, int... v) {
        String s = open(mode, v);
        // Hiding closes the menu so the next check opens a fresh one.
        m.hide();
        return s;
    }

    @Test
    public void inputAndAccountModesFollowTheWindowAndTheSession() throws Exception {
        start();
        assertEquals("0001", check(-126, 1, 3, 5, 2));
        // By default only the type-2 item is enabled; input mode 2 or any typed input enables all
        // four.
        w.inputMode = 2;
        assertEquals("1111", check(-126, 1, 3, 5, 2));
        w.inputMode = 0;
        w.inputText = "a";
        assertEquals("1111", check(-126, 1, 3, 5, 2));

        Session saved = Session.current;
        // A fresh session replaces the current one so the checks start with no account; the saved
        // one is restored in finally.
        Session s = Session.current = new Session();
        int[] t = {1, 10, 11, 14, 17, 34, 63, 64};
        try {
            assertEquals("00000000", check(-122, t));
            s.account = new Account((byte) 1);
            s.permissions = 2;
            assertEquals("10110000", check(-122, t));
            s.account.role = 0;
            s.permissions = 3;
            assertEquals("11011000", check(-122, t));
            s.account.role = 2;
            s.owner = s.account;
            s.forum = "f";
            Settings.newPostsMode = 1;
            w.list.moveFocus(1);
            assertEquals("11111111", check(-122, t));
            // An owner other than the account and no forum disable the items of types 34 and 63.
            s.owner = new Account((byte) 2);
            s.forum = null;
            assertEquals("11111001", check(-122, t));
            // Setting the forum again with newPostsMode 0 does not bring those two back.
            s.forum = "f";
            Settings.newPostsMode = 0;
            assertEquals("11111001", check(-122, t));
        } finally {
            Session.current = saved;
            Settings.newPostsMode = 0;
        }
    }

    @Test
    public void treeModeFollowsTheSelectedNodeAndItsNeighbours() throws Exception {
        start();
        Menu nodes = new Menu(3, 0, w);
        MenuItem a = nodes.addItem("a", 0, 0, null);
        nodes.addItem("b", 0, 0, null);
        MenuItem c = nodes.addItem("c", 0, 0, null);
        ItemTree tree = new ItemTree();
        // Node a starts selected; with no tree view on the form every item is disabled.
        tree.selected = a;
        int[] t = {2, 3, 4, 6, 11, 7};
        try {
            assertEquals("000000", check(-120, t));
            f.view = tree;
            ItemTree.entries.addElement(a);
            ItemTree.entries.addElement(c);
            assertEquals("011110", check(-120, t));
            // Selecting c with kind 1 gives another pattern, and kind 2 leaves only two items
            // enabled.
            tree.selected = c;
            c.kind = 1;
            w.list.moveFocus(1);
            assertEquals("101011", check(-120, t));
            c.kind = 2;
            assertEquals("001001", check(-120, t));
        } finally {
            ItemTree.entries.removeAllElements();
        }
    }

    @Test
    public void keyModeEnablesByTheBoundCommandAndRunsIt() throws Exception {
        start();
        // keys 0 open, 9 next, 7 previous, 3 (a second window)
        assertEquals("1100", open(-125, '0', '9', '7', '3'));
        // '3' names a disabled item, so the menu stays open.
        m.handleKey('3');
        assertEquals(1, m.state);
        // '1' runs the first item, closing the menu and moving the focus to index 2.
        m.handleKey('1');
        assertEquals(0, m.state);
        assertEquals(2, f.focusIndex);
        // Reopened after the focus moved, the third item is enabled too.
        assertEquals("1110", open(-125, '0', '9', '7', '3'));
        // 6 and 8 are the MIDP game actions DOWN and FIRE: two downs select the third item and
        // fire runs it, moving the focus back to 1.
        m.handleKey(6);
        m.handleKey(6);
        m.handleKey(8);
        assertEquals(1, f.focusIndex);
        // With twelve items, '#' runs the last one, which moves the focus to 2.
        open(-125, '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '9');
        m.handleKey('#');
        assertEquals(2, f.focusIndex);
    }

    @Test
    public void itemRulesFollowPageThemeWindowsAndEditing() throws Exception {
        start();
        int[] t = {8, 9, 11, 12, 14, 21, 28, 56, 57, 67, 75, 99};
        try {
            // On the start page only the items of types 11, 57 and 99 are enabled.
            assertEquals("001000010001", check(0, t));
            f.link = "http://a";
            Settings.values[2] = "u";
            f.header = "h";
            f.setText("hi");
            Theme.textSize = 2;
            Theme.layout = 1;
            Theme.colorScheme = 1;
            // Command 5 brings up another screen, which is dismissed after the check.
            w.executeCommand((byte) 5, (byte) 0, null);
            assertEquals("011011101111", check(0, t));
            Context.current().dismiss();
            f.link = "ext:p";
            w.list.moveFocus(1);
            w.list.moveFocus(1);
            f.setText("a\tb");
            assertEquals("000110001111", check(0, t));
            f.anchor = "a";
            f.link = "http://a";
            Settings.values[2] = " ";
            assertEquals("001110001111", check(0, t));
            w.list.moveFocus(-1);
            w.list.moveFocus(-1);
            w.executeCommand((byte) 1, (byte) 0, null);
            // Command 1 opens the editor; the pattern is read while it is open and BACK closes it.
            assertEquals("000000100110", check(0, t));
            w.list.commandAction(new Command("", Command.BACK, 1), null);
            // A new empty form gives its own pattern.
            w.showForm(Form.create());
            assertEquals("100000001110", check(0, t));
        } finally {
            Settings.values[2] = "";
            Theme.textSize = 1;
            Theme.layout = 0;
            Theme.colorScheme = 0;
        }
    }

    @Test
    public void modeZeroShowsOneHotkeyHintPerMenu() throws Exception {
        start();
        // Items of types 11, 12 and 1; the type-12 item is disabled.
        assertEquals("101", open(0, 11, 12, 1));
        // Fire on the first item runs type 11, moving the focus to 2 and showing hint 445.
        m.handleKey(8);
        assertEquals(2, f.focusIndex);
        assertEquals(StringTable.get(445), Alerts.message);
        Alerts.closeScreen();
        reopen();
        // Reopened, down skips the disabled item, and running the type-1 item shows no second
        // hint.
        m.handleKey(6);
        m.handleKey(8);
        assertEquals(1, f.focusIndex);
        assertNull(Alerts.message);

        // In a new menu, running type 99 first shows no hint, and the type-1 item then shows hint
        // 444.
        open(0, 99, 1);
        m.handleKey(8);
        assertNull(Alerts.message);
        reopen();
        m.handleKey(6);
        m.handleKey(8);
        assertEquals(StringTable.get(444), Alerts.message);
        // the hint leaves the editor that command 1 opened on top
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof TextBox);
        assertTrue(w.list.isEditing());
        w.list.commandAction(new Command("", Command.BACK, 1), null);
        Phone.waitUntil(() -> Phone.current() == w);
    }
}

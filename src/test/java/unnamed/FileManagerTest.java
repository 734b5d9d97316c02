/*
 * Drives the file manager with simulated key presses and taps on real folders under Phone.c, then
 * checks the listed entries, icon colours, messages and files on disk. Each test calls open, which
 * seeds a.txt and folder d, sets FileBrowserScreen.lastPath and presses '#' then '5'. reopen
 * repeats only the key sequence, so a test can check where the manager reopens. The helpers share
 * main and w, so open or reopen must run before page, shows, option or iconAt. Checks poll with
 * Phone.waitUntil rather than reading the screen at once.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The file manager of the main window on the JSR-75 folders of a fresh home. */
public class FileManagerTest {
    /**
     * The window the manager is opened from and returns to; w below is the manager window itself.
     */
    private Context main;
    private Context w;

    /** Starts, puts a.txt ("hello") and folder d/ into c/, and opens the file manager at path with '#5'. */
    private void open(String path, String expected) throws Exception {
        // lastPath is set before the keys are pressed so that the manager starts at that path.
        main = Phone.startInMainWindow();
        FileBrowserScreen.lastPath = path;
        Files.write(new File(Phone.c, "a.txt").toPath(), "hello".getBytes());
        new File(Phone.c, "d").mkdir();
        reopen(expected);
    }

    private void reopen(String expected) throws Exception {
        Phone.key(35);
        Phone.key(53);
        // Waits until another screen replaces main, then takes it as w and requires main as its
        // parent.
        Phone.waitUntil(() -> Phone.current() != main);
        w = (Context) Phone.current();
        assertTrue(w.view instanceof FileBrowserScreen);
        assertSame(main, w.parent);
        shows(expected);
    }

    /** The texts of the current page, joined by ','. */
    private String page() {
        StringBuilder s = new StringBuilder();
        // Entries without fields are skipped and every other entry adds its first field, so a
        // listing reads like "...,d,a.txt".
        for (Object e : w.currentForm().entries) {
            if (((Object[]) e).length > 0) {
                s.append(s.length() > 0 ? "," : "").append(((Object[]) e)[0]);
            }
        }
        return s.toString();
    }

    private void shows(String expected) throws Exception {
        try {
            // On timeout, assertEquals reports the page actually shown instead of a bare wait
            // failure.
            Phone.waitUntil(() -> w.currentForm().revision > 0 && expected.equals(page()));
        } catch (AssertionError e) {
            assertEquals(expected, page());
        }
    }

    private void keys(int... codes) {
        for (int code : codes) {
            Phone.key(code);
        }
    }

    /** Waits for the message and closes it with a key. */
    private void message(int id) throws Exception {
        Phone.waitUntil(() -> Alerts.message != null);
        // The expected text comes from StringTable, so the check depends on the loaded language.
        assertEquals(StringTable.get(id), Alerts.message);
        Phone.key(0);
    }

    /** The options menu (left soft key), then item n: 1 Open 2 Delete 3 Copy 4 Rename 5 Properties 6 Paste 7 Exit. */
    private void option(int n) {
        // '0' + n is the digit key's character code; for example, n = 3 gives 51, the '3' key.
        keys(-6, '0' + n);
    }

    private int iconAt(int row) {
        // Samples one pixel of a freshly painted screen: 7 pixels right of the row's x, at the
        // row's top plus half its height, below the title.
        byte[] item = Form.cellData(w.currentForm().cells, row);
        Image image = Phone.paint();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, ItemGroup.readFirst(item, 1) + 7,
                Context.titleBounds[1] + ItemGroup.readSecond(item, 1) + ItemGroup.readSecond(item, 5) / 2, 1, 1);
        // Dropping the alpha byte lets colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void listsRootsEntersFoldersGoesUpAndReopensWhereItWasLeft() throws Exception {
        // Points the photos folder into c/d, so the root also lists a "Photos" entry beside c and
        // e.
        System.setProperty("fileconn.dir.photos", "file:///c/d/");
        try {
            open("/c/missing/", "Photos,c,e");
            message(713); // the missing folder fell back to "/"
        } finally {
            System.clearProperty("fileconn.dir.photos");
        }
        // There is no left command at the root, so the options menu cannot open there by key.
        assertNull(w.leftCommand());
        Phone.key(-5);
        shows("...");
        Phone.key(-7);
        shows("...,d,a.txt");
        assertEquals(0xa0a0b0, iconAt(0));
        assertEquals(0xe8b830, iconAt(1));
        assertEquals(0xf4f4f4, iconAt(2));
        // Moves focus from "..." to d and opens it with '5'.
        keys(6, 53);
        shows("...");
        Phone.key(-5); // "..." goes up
        shows("...,d,a.txt");
        keys(6, 6);
        option(1); // Open on a file does nothing here
        option(7);
        Phone.waitUntil(() -> Phone.current() == main);
        // Leaving through Exit remembers the folder that was open.
        assertEquals("/c/", FileBrowserScreen.lastPath);
        reopen("...,d,a.txt");
        keys(6);
        option(1);
        shows("...");
        Phone.key(-7);
        shows("...,d,a.txt");
        Phone.key(-7);
        // With the property cleared, the root no longer lists Photos.
        shows("c,e");
        Phone.key(-7);
        Phone.waitUntil(() -> Phone.current() == main);
        // Going back from the root closes w and resets the remembered path to the root.
        assertFalse(Context.screens.contains(w));
        assertEquals("/", FileBrowserScreen.lastPath);
    }

    @Test
    public void copyPastesTheBytesAndRefusesFoldersAnEmptyClipboardAndTheRoots() throws Exception {
        // With an empty clipboard, Paste gives 570. Copying the folder d gives 713, and copying
        // a.txt gives 569.
        open("/c/", "...,d,a.txt");
        option(6);
        message(570);
        keys(6);
        option(3);
        message(713);
        keys(6);
        option(3);
        message(569);
        // Key code 1 moves focus up one row, as it does before the last properties check; '5' then
        // opens d.
        keys(1, 53);
        shows("...");
        option(6);
        message(575);
        shows("...,a.txt");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(Phone.c, "d/a.txt").toPath()));

        // at "/" the menu opens only from the touch layout's tab, and Paste is disabled there
        Phone.key(-5);
        shows("...,d,a.txt");
        Phone.key(-7);
        shows("c,e");
        Theme.layout = 1;
        try {
            Phone.paint();
            Phone.tap(Menu.TOUCH_TAB.x + 2, Menu.TOUCH_TAB.y + 2);
            // State 1 is the open menu. Pressing '6' for the disabled Paste leaves the menu open
            // and shows no message.
            assertEquals(1, w.list.menu.state);
            Phone.key('6');
            assertEquals(1, w.list.menu.state);
            assertNull(Alerts.message);
            Phone.key(-7);
        } finally {
            // Theme.layout is static, so it is restored even when a check fails.
            Theme.layout = 0;
        }
    }

    @Test
    public void deleteAsksAndOnlyYesDeletes() throws Exception {
        open("/c/", "...,d,a.txt");
        File a = new File(Phone.c, "a.txt");
        option(2); // on "...": no question
        // State 0 means no question is shown, so nothing was asked for "...".
        assertEquals(0, w.query.state);
        keys(6, 6);
        option(2);
        assertEquals(1, w.query.state);
        Phone.key(-7); // no
        assertEquals(0, w.query.state);
        assertTrue(a.exists());
        Phone.key(-8); // clear key
        assertEquals(1, w.query.state);
        Phone.key(-6); // yes
        message(712);
        shows("...,d");
        assertFalse(a.exists());

        new File(Phone.c, "d/x").mkdir();
        // Moves to d, asks with the clear key and confirms; because d holds x, deleting it fails
        // with 713.
        keys(6, -8, -6); // a folder that is not empty
        message(713);
        assertTrue(new File(Phone.c, "d").exists());
    }

    @Test
    public void renameEditsTheNameInATextBoxAndSaves() throws Exception {
        open("/c/", "...,d,a.txt");
        Form list = w.currentForm();
        keys(6, 6);
        option(4);
        // The rename form lists the full path and two more entries.
        assertEquals("/c/a.txt,n,h", page());
        Phone.key(-7); // back
        assertSame(list, w.currentForm());
        option(4);
        Phone.key(-5);
        Phone.waitUntil(() -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        assertEquals("a.txt", box.getString());
        box.setString("b.txt");
        // Submits the text box by calling commandAction with a new OK command instead of pressing
        // a key.
        w.list.commandAction(new Command("OK", Command.OK, 1), box);
        Phone.waitUntil(() -> Phone.current() == w);
        Phone.key(-6); // save
        message(712);
        shows("...,d,b.txt");
        assertTrue(new File(Phone.c, "b.txt").exists());
        assertFalse(new File(Phone.c, "a.txt").exists());
    }

    @Test
    public void propertiesShowNamePathSizeAndRights() throws Exception {
        open("/c/", "...,d,a.txt");
        Form list = w.currentForm();
        keys(6, 6);
        option(5);
        String p = page();
        // Free space varies, so only the start and end of the page are checked.
        assertTrue(p, p.startsWith("Name:,a.txt,Path:,/c/,Size:,5 B,Free:,"));
        assertTrue(p, p.endsWith(",Readable:,Yes,Writable:,Yes,Hidden:,No"));
        Phone.key(-7);
        assertSame(list, w.currentForm());
        // Going back keeps the focus on a.txt, row 2.
        assertEquals(2, list.focusIndex);
        keys(1);
        option(5);
        // The folder's properties go from Path straight to Free, without a Size entry.
        assertTrue(page(), page().startsWith("Name:,d,Path:,/c/,Free:,"));
    }
}

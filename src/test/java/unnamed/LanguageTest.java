/*
 * Drives the language list that dzebb.Game shows at start in the headless emulator: its painting,
 * key and pointer selection, picking a language, keeping it across restarts, and cancelling. Each
 * test starts a fresh phone through Phone, then reads static state of Game, Context, Assets and
 * StringTable to see what the choice did. The cancel test holds the screen's private lock to fix
 * the order in which the screen's own thread and the test act.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import dzebb.Game;

/** The language screen as dzebb.Game drives it: list, choice, cancel and a later start. */
public class LanguageTest {

    /**
     * Reads one pixel and drops the alpha byte, so colours compare as plain 0xRRGGBB values.
     */
    private static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * The emulator drops a MIDlet's context once it is destroyed, so a null context means the
     * program has ended.
     */
    private static boolean ended(Game game) {
        return MIDletBridge.getMIDletContext(game) == null;
    }

    @Test
    public void firstStartListsTheLanguagesAndChoosingOpensTheMainWindowInIt() throws Exception {
        Phone.start();
        LanguageMenu menu = (LanguageMenu) Phone.current();
        // The list's language codes sit in the game's pending state; the entry at index 1 is
        // German.
        assertEquals("de", ((String[]) Game.instance.pendingState.elementAt(1))[0]);
        assertNotNull(Assets.cachedData);
        // A list row is the small system font plus four pixels, so y = row + 2 lands inside row 0
        // just under the title bar and y = 2 * row + 2 inside row 1.
        int row = Font.getFont(0, 0, 8).getHeight() + 4;
        Image list = Phone.paint();
        assertEquals(0x4179A5, rgb(list, 150, 1)); // title bar
        assertEquals(0x7EC2F0, rgb(list, 150, row + 2)); // selected row 0
        assertEquals(0xE4E4E4, rgb(list, 150, 2 * row + 2)); // stripe of row 1
        assertEquals(0x4179A5, rgb(list, 150, 218)); // soft-key bar
        int[] keys = {-1, 56, 50, -2, 56, 50};
        int[] expected = {1, 0, 1, 0, 1, 0};
        // Each press moves the selection by one and wraps, so the six presses alternate between
        // rows 0 and 1, as the expected array records.
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            assertEquals(expected[i], menu.selectedIndex);
        }
        Phone.tap(150, 2 * row + 2);
        assertEquals(1, menu.selectedIndex);
        Phone.tap(150, 1); // the title selects nothing
        assertEquals(1, menu.selectedIndex);
        Phone.tap(4, 218); // left label: Select
        Phone.waitUntil(() -> Phone.current() instanceof Context);
        assertEquals("de", Context.languageSet);
        assertEquals("Optionen", ((Context) Phone.current()).leftCommand().label);
        // Picking a language finishes the start-up and releases the cached asset data.
        assertTrue(Game.instance.finished);
        assertNull(Assets.cachedData);
    }

    @Test
    public void laterStartSkipsTheListUnlessTheLocaleDiffers() throws Exception {
        Phone.start();
        // 56 is the character code of '8', which moves the selection to row 1, the German entry.
        Phone.key(56);
        Phone.key(-5); // fire
        Phone.waitUntil(() -> Phone.current() instanceof Context);
        Context.languageSet = null; // the record store must bring it back
        // With English strings loaded, a German label after the restart can only come from the
        // stored choice.
        StringTable.load("en");
        Phone.restart();
        assertTrue(Phone.current() instanceof Context);
        assertEquals("Optionen", ((Context) Phone.current()).leftCommand().label);
        String locale = Platform.locale;
        try {
            // A German device locale makes the list show again on the next start.
            Platform.locale = "de-DE";
            synchronized (Context.screens) { // holds back a main window made by another thread
                Phone.restart();
                assertTrue(Phone.current() instanceof LanguageMenu);
            }
            // Once the lock is free the main window appears in German with no further key press.
            Phone.waitUntil(() -> Phone.current() instanceof Context);
            assertEquals("de", Context.languageSet);
            assertEquals("Optionen", ((Context) Phone.current()).leftCommand().label);
        } finally {
            // Puts the static locale back so later tests see the real one.
            Platform.locale = locale;
        }
    }

    @Test
    public void cancelEndsTheProgramAtOnceFromTheListAndAfterTheMessageWhileLoading() throws Exception {
        Phone.start();
        Game game = Game.instance;
        // Cancel on the list ends the MIDlet directly and leaves no screens behind.
        Phone.key(-7);
        Phone.waitUntil(() -> ended(game));
        assertTrue(Context.screens.isEmpty());

        Phone.start();
        Game late = Game.instance;
        // Reflection reaches the list's private lock object.
        java.lang.reflect.Field lock = LanguageMenu.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(Phone.current())) { // the screen's thread has seen the list and waits for the lock
            // Waits until some thread is blocked with a LanguageMenu frame on top, so the cancel
            // below arrives while that thread is stuck on the lock.
            Phone.waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                    t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
                            && t.getValue()[0].getClassName().equals("unnamed.LanguageMenu")));
            Phone.key(-7);
        }
        Phone.waitUntil(() -> ended(late));

        Phone.start();
        Game loading = Game.instance;
        LanguageMenu menu = (LanguageMenu) Phone.current();
        Phone.paint(); // lays out the soft-key labels
        menu.setState((byte) 2); // as while Game loads the picked table
        Phone.tap(170, 218); // right label: Cancel
        // Cancel while loading only marks the screen as closing; the program stays up while the
        // message is shown.
        assertTrue(menu.isClosing());
        Thread.sleep(400); // the screen's own thread has drawn the message (503) and waits
        assertFalse(ended(loading)); // for a second
        int[] message = new int[176 * 220];
        Phone.paint().getRGB(message, 0, 176, 0, 0, 176, 220);
        // Counts pixels of either mark colour over the whole 176 by 220 screen.
        int marks = 0;
        for (int c : message) {
            marks += (c & 0xFFFFFF) == 0x2A6AA8 || (c & 0xFFFFFF) == 0xF0A020 ? 1 : 0;
        }
        assertEquals(500, marks); // five 10x10 marks
        Phone.waitUntil(() -> ended(loading));
        assertTrue(Context.screens.isEmpty());
        assertNull(Assets.cachedData);
    }
}

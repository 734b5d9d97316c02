package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class SelectTest {

    @After
    public void restore() {
        Settings.workingDirectory = "/";
        FileBrowserScreen.lastPath = "/";
    }

    private static Context win() {
        return Context.current();
    }

    private static FileBrowserScreen view() {
        return (FileBrowserScreen) win().view;
    }

    private static void listed(String path) throws Exception {
        Phone.waitUntil(() -> win().view != null && path.equals(view().path) && win().currentForm().revision > 0
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FileWorker));
    }

    /** Moves the focus to the top, down to the entry called name, and fires when fire is true. */
    private static void choose(String name, boolean fire) {
        while (win().list.nextIndex(-1) != -1) {
            Phone.key(1);
        }
        for (int i = 0; i < 9 && !name.equals(win().currentForm().focusedEntry()[0]); i++) {
            Phone.key(6);
        }
        assertEquals(name, win().currentForm().focusedEntry()[0]);
        if (fire) {
            Phone.key(8);
        }
    }

    /** The value of the start page's field with the given name. */
    private static String field(Context main, String name) {
        String[][] v = main.currentForm().model.getValues();
        for (int i = 0; i < v[0].length; i++) {
            if (v[0][i].equals(name)) {
                return v[1][i];
            }
        }
        return null;
    }

    private static void file(String name, int size) throws Exception {
        File f = new File(Phone.c, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    @Test
    public void selectFolderThenPickAFileThereShowsBothOnTheStartPage() throws Exception {
        Context main = Phone.startInMainWindow();
        file("pick/a.txt", 10);
        Phone.key(6);
        Phone.key(6);
        Phone.key(8);
        listed("/");
        choose("c", true);
        listed("/c/");
        choose("pick", true);
        listed("/c/pick/");
        Phone.key(-6);
        Phone.key('1');
        Phone.waitUntil(() -> Phone.current() == main);
        assertEquals(1, Context.screens.size());
        assertEquals("/c/pick/", field(main, "folder"));
        assertEquals("/c/pick/", Settings.workingDirectory);

        Phone.key(1);
        Phone.key(8);
        listed("/c/pick/");
        choose("a.txt", true);
        Phone.waitUntil(() -> Phone.current() == main);
        assertEquals("/c/pick/a.txt", field(main, "file"));
        assertEquals("/c/pick/", field(main, "folder"));
        Phone.paint();
    }

    @Test
    public void tooLargeAndWrongTypeAreRefusedAndClearEmptiesTheField() throws Exception {
        Context main = Phone.startInMainWindow();
        file("p/big.png", 65537);
        file("p/b.doc", 5);
        file("p/ok.PNG", 65536);
        Settings.workingDirectory = "/c/";
        Phone.key(6);
        Phone.key(8);
        listed("/c/");
        choose("p", true);
        listed("/c/p/");
        Context browser = win();
        choose("big.png", true);
        assertEquals(1, browser.popup.state);
        Phone.key(8);
        assertEquals(0, browser.popup.state);
        choose("b.doc", true);
        assertEquals(1, browser.popup.state);
        Phone.key(8);
        assertSame(browser, Phone.current());
        assertEquals("", field(main, "file"));
        choose("ok.PNG", false);
        Phone.key(-6);
        Phone.key('1');
        Phone.waitUntil(() -> Phone.current() == main);
        assertEquals("/c/p/ok.PNG", field(main, "file"));
        assertEquals("/c/p/", Settings.workingDirectory);

        Phone.key(8);
        listed("/c/p/");
        browser = win();
        Phone.key(-6);
        Phone.key('1');
        assertSame(browser, Phone.current());
        Phone.key('2');
        Phone.waitUntil(() -> Phone.current() == main);
        assertEquals("", field(main, "file"));
    }

    @Test
    public void copyStreamCopiesAFileAndStopsAPhotoCopyWhenTheListenerStops() throws Exception {
        Phone.startInMainWindow();
        byte[] data = new byte[25000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(Phone.c, "f.bin").toPath(), data);
        Vector texts = new Vector();
        ProgressListener going = new ProgressListener() {
            public boolean isRunning() {
                return true;
            }

            public void setProgress(String text) {
                texts.addElement(text);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileBrowserScreen.copyStream("/c/f.bin", out, going, null, 1, 3, false);
        assertArrayEquals(data, out.toByteArray());
        assertEquals("Copying  [2/3] 10 KB/24 KB", texts.elementAt(0));

        Form form = Form.create();
        form.photos = new Vector();
        form.photos.addElement(new byte[3]);
        form.photos.addElement(data);
        int[] calls = new int[1];
        ProgressListener stopping = new ProgressListener() {
            public boolean isRunning() {
                return calls[0]++ < 2;
            }

            public void setProgress(String text) {
                texts.addElement(text);
            }
        };
        out.reset();
        FileBrowserScreen.copyStream("photo://UC_Photo_1.png", out, stopping, form, 0, 1, true);
        assertEquals(10240, out.size());
        assertEquals("Copying 10 KB/24 KB", texts.lastElement());
    }
}

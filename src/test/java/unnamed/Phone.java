package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts dzebb.Game in MicroEmulator's headless runner, with JSR-75 roots c/ and e/ in a fresh
 * home folder, and drives its screens as a user would.
 */
final class Phone {
    /** The JSR-75 folder of root c/. */
    static File c;

    /** A first start: no remembered language, static state as after a fresh load. */
    static void start() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        System.setProperty("user.home", home.getPath());
        // MicroEmulator keeps the first home for record stores: forget it, so no language is remembered
        java.lang.reflect.Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        Context.screens.removeAllElements();
        Context.history.removeAllElements();
        Theme.layout = 0;
        Alerts.message = null;
        KeyMapCanvas.items = null;
        FileBrowserScreen.lastPath = "/";
        Settings.workingDirectory = "/";
        restart();
    }

    /** Starts the MIDlet again; record stores are files in the home folder, so they remain. */
    static void restart() throws Exception {
        dzebb.Game.instance = null;
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "dzebb.Game"});
        waitUntil(() -> dzebb.Game.instance != null && dzebb.Game.instance.display.getCurrent() != null);
    }

    /** Starts and picks the first language (English): the main window is then on top. */
    static Context startInMainWindow() throws Exception {
        start();
        waitUntil(() -> dzebb.Game.instance.state == 3);
        key(-6);
        waitUntil(() -> current() instanceof Context);
        return (Context) current();
    }

    static Displayable current() {
        return dzebb.Game.instance.display.getCurrent();
    }

    static void key(int code) {
        Displayable d = current();
        if (d instanceof KeyMapCanvas) {
            ((KeyMapCanvas) d).keyPressed(code);
        } else {
            ((BaseCanvas) d).keyPressed(code);
        }
    }

    /** Presses and releases the pointer at x, y. */
    static void tap(int x, int y) {
        Displayable d = current();
        if (d instanceof KeyMapCanvas) {
            ((KeyMapCanvas) d).pointerPressed(x, y);
            ((KeyMapCanvas) d).pointerReleased(x, y);
        } else if (d instanceof Context) {
            ((Context) d).pointerPressed(x, y);
            ((Context) d).pointerReleased(x, y);
        } else {
            ((LanguageMenu) d).pointerPressed(x, y);
        }
    }

    /** Paints the current screen into an image, as the phone would show it. */
    static Image paint() {
        BaseCanvas canvas = (BaseCanvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}

package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * What the phone can do, asked of MIDP, JSR-75 and the system properties each time.
 */
public final class Device {

    /** The JSR-75 folder properties; any of them names the phone's media folders. */
    private static final String[] DIR_PROPERTIES = {
        "fileconn.dir.photos", "fileconn.dir.graphics", "fileconn.dir.music",
        "fileconn.dir.tones", "fileconn.dir.videos"
    };

    private static Display display() {
        return Display.getDisplay(dzebb.Game.instance);
    }

    /** True when the display blends more than on/off transparency. */
    public static boolean hasAlpha() {
        return display().numAlphaLevels() > 2;
    }

    /** True on a colour display with enough colours (4096 or more) for soft shadows. */
    public static boolean isShadowSupported() {
        Display d = display();
        return d.isColor() && d.numColors() >= 4096;
    }

    /** True when the display is showing the program's current screen. */
    public static boolean isReady() {
        Displayable current = display().getCurrent();
        return current != null && current.isShown();
    }

    /**
     * True when the phone's own command bar should carry the soft keys: a phone without pointer
     * events. A touch phone gives false, so the screen goes full screen and draws soft keys that
     * can be tapped.
     */
    public static boolean supportsFullScreen() {
        Displayable current = display().getCurrent();
        Canvas canvas = current instanceof Canvas ? (Canvas) current : new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        return !canvas.hasPointerEvents();
    }

    /** True when the program may read files (JSR-75 read permission granted). */
    public static boolean isTrusted() {
        return dzebb.Game.instance.checkPermission("javax.microedition.io.Connector.file.read") == 1;
    }

    /** True when the program may write files (JSR-75 write permission granted). */
    public static boolean isPrivileged() {
        return dzebb.Game.instance.checkPermission("javax.microedition.io.Connector.file.write") == 1;
    }

    /**
     * True when the file browser can offer Open: it opens entries through JSR-75, so this is
     * whether the FileConnection API is present (it reports its version as a system property).
     */
    public static boolean supportsOpen() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** True when the phone names its media folders in fileconn.dir.* properties. */
    public static boolean hasFileConnectionDirs() {
        for (int i = 0; i < DIR_PROPERTIES.length; i++) {
            if (System.getProperty(DIR_PROPERTIES[i]) != null) {
                return true;
            }
        }
        return false;
    }

    /** True when JSR-75 lists a root named "Nand/". */
    public static boolean hasNandStorage() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                if ("Nand/".equals(roots.nextElement())) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // no JSR-75 or no permission: no such root
        }
        return false;
    }

    /** Signals the end of a transfer: a short vibration, or a backlight flash without one. */
    public static void onTransferDone() {
        Display d = display();
        if (!d.vibrate(100)) {
            d.flashBacklight(100);
        }
    }
}

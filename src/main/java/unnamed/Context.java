package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen window: title, page ({@link ItemList}), soft-key bar, an open menu, dialogs and
 * the {@link Alerts} message on top. The main window shows the start page; the file browser opens
 * in a child window whose view is a {@link FileBrowserScreen}.
 */
public class Context extends BaseCanvas {
    /** Commands of the main window and its menu. */
    private static final byte CMD_OPEN = 1;
    private static final byte CMD_NEXT = 11;
    private static final byte CMD_PREVIOUS = 12;
    private static final byte CMD_FILE_MANAGER = 5;
    private static final byte CMD_EXIT = 34;
    private static final byte CMD_KEYPAD = 67;
    private static final byte CMD_TOUCH = 68;
    private static final byte CMD_KEY_SETTINGS = 122;

    /** Open windows, the main window first. */
    public static Vector screens = new Vector();
    /** Forms shown before the current ones, across windows. */
    public static Vector history = new Vector();
    public static String languageSet = null;
    public static String defaultLocale = "en";
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    /** Top and height of the soft-key bar. */
    public static int[] bottomBar = new int[2];
    /** Top and bottom of the header and of the title bar. */
    public static int[] headerBounds = new int[2];
    public static int[] titleBounds = new int[2];
    /** 0 keypad layout, 1 touch layout on a large screen, 2 touch layout on a small one. */
    public static int displayMode = 0;
    /** Font ids of the page and of the default text. */
    public static int font = 0;
    public static int defaultFont = 0;

    public ItemList list;
    public BaseScreen view = null;
    public Context parent;
    public Dialog query;
    public Dialog popup;
    /** The back cell of a grid menu. */
    public MenuItem backItem = new MenuItem();
    public Command2 selectCommand = new Command2(StringTable.get(499), (short) -1);
    public Command2 cancelCommand = new Command2(StringTable.get(500), (short) -1);
    /** Typed input of a text menu (mode -126) and its mode. */
    public String inputText = "";
    public int inputMode = 0;
    public int fontIndex = Context.font;
    /** The command whose query the user accepted. */
    byte confirmed = 0;
    private Command2 optionsCommand = null;
    private Command2 exitCommand = null;
    /** The options menu of the main window, rebuilt for every open. */
    private Menu mainMenu = null;
    private boolean hashPending = false;
    private int[] dirty = null;

    /** A window over parent; with no parent, the main window with the start page. */
    public Context(Context parent) {
        this.parent = parent;
        this.setFullScreenMode(true);
        layout(getWidth(), getHeight());
        this.list = new ItemList(this);
        this.query = new Dialog(this);
        this.popup = new Dialog(this);
        this.backItem.kind = 16; // Menu hit-tests and paints the grid's back cell by this kind
        screens.addElement(this);
        if (parent == null) {
            if (KeyMapCanvas.items == null) {
                KeyMapCanvas.initItems();
                Resources.load();
            }
            this.optionsCommand = new Command2(StringTable.get(705), (short) -1);
            this.exitCommand = new Command2(StringTable.get(572), (short) -1);
            this.list.setCommands(this.optionsCommand, this.exitCommand);
            Form form = Form.create();
            form.setTitle(StringTable.get(700));
            form.openBody();
            form.addText(StringTable.get(701).toCharArray());
            form.addTextField(0, "note", StringTable.get(702), "", null, font, 0, 256, -1, 1, 20, false);
            form.addTextField(1, "file", StringTable.get(703), "", "txt,png,jpg", font, 0, 256, 65536, 1, 20, false);
            form.addTextField(2, "folder", StringTable.get(704), Settings.workingDirectory, null, font, 0, 256, -1, 1, 20, false);
            form.endContent();
            form.focus(true, -1);
            this.list.showForm(form);
        }
    }

    private static void layout(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        contentWidth = width - 4;
        int lineHeight = Util.fontHeight(font);
        titleBounds[1] = lineHeight + 4;
        headerBounds[1] = titleBounds[1];
        bottomBar[1] = lineHeight + 4;
        bottomBar[0] = height - bottomBar[1];
        displayMode = Theme.layout == 0 ? 0 : (width >= 240 ? 1 : 2);
    }

    protected void sizeChanged(int w, int h) {
        layout(w, h);
    }

    /** The window on top. */
    public static Context current() {
        return screens.size() == 0 ? null : (Context) screens.lastElement();
    }

    public Context activeScreen() {
        return current();
    }

    /** Repaints the window on top. */
    public static void refresh() {
        Context window = current();
        if (window != null) {
            window.repaint();
        }
    }

    public boolean isTouchMode() {
        return ItemList.isTouchLayout() && hasPointerEvents();
    }

    public static boolean canOpen(Object page) {
        return page != null;
    }

    public void setCommands(Command2 left, Command2 right) {
        this.list.setCommands(left, right);
    }

    public Command2 leftCommand() {
        return this.list.getLeftCommand();
    }

    public Command2 rightCommand() {
        return this.list.getRightCommand();
    }

    public void showForm(Form form) {
        this.list.showForm(form);
        repaint();
    }

    public Form currentForm() {
        return this.list.getForm();
    }

    public void goBack(byte steps) {
        this.list.goBack();
        repaint();
    }

    /** Closes this window and shows the one that opened it. */
    public void dismiss() {
        if (this.parent == null) {
            return;
        }
        screens.removeElement(this);
        this.list.dropHistory();
        dzebb.Game.instance.display.setCurrent(this.parent);
        this.parent.repaint();
    }

    /** Puts a folder into the focused field of this window's form. */
    public void setDirectory(String directory) {
        this.list.getForm().setText(directory);
    }

    public void showAlert(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        this.popup.open(text.toString(), (byte) 0);
    }

    /** Shows the message on top of the given screen. */
    public void showMessage(String text, Displayable next) {
        dzebb.Game.instance.display.setCurrent(next);
        Alerts.showInfo(text);
    }

    /** Shows the message over whatever the command just opened (an editor, a window). */
    public void showHint(String text) {
        Alerts.showInfo(text);
    }

    /**
     * Asks yes/no for the command and returns true; once the user accepted, the command comes
     * again and this returns false so that it goes ahead.
     */
    public boolean handleMenuAction(byte mode, byte cmd, Object arg) {
        if (this.confirmed == cmd) {
            this.confirmed = 0;
            return false;
        }
        this.query.open(StringTable.get(711), cmd);
        return true;
    }

    /** Runs a command: a negative first value is a menu mode with the second the command. */
    public void executeCommand(byte modeOrCommand, byte commandOrId, Object arg) {
        byte cmd = modeOrCommand < 0 ? commandOrId : modeOrCommand;
        if (this.view != null) {
            this.view.handleCommand(cmd);
            return;
        }
        switch (cmd) {
            case CMD_OPEN:
                activateFocused();
                break;
            case CMD_NEXT:
            case CMD_PREVIOUS:
                this.list.moveFocus(cmd == CMD_NEXT ? 1 : -1);
                break;
            case CMD_FILE_MANAGER:
                openBrowser(0);
                break;
            case CMD_KEY_SETTINGS:
                dzebb.Game.instance.display.setCurrent(new KeyMapCanvas(dzebb.Game.instance.display, this));
                break;
            case CMD_KEYPAD:
            case CMD_TOUCH:
                Theme.layout = cmd == CMD_TOUCH ? 1 : 0;
                layout(screenWidth, screenHeight);
                break;
            case CMD_EXIT:
                dzebb.Game.instance.notifyDestroyed();
                break;
            default:
                break;
        }
        repaint();
    }

    /** Runs the command bound to a key code. */
    public void selectOption(int keyCode) {
        short cmd = KeyMapCanvas.keyToCode(keyCode);
        if (cmd != -8888) {
            executeCommand((byte) cmd, (byte) 0, null);
        }
    }

    public void activateOption(int keyCode, int[] mods) {
        selectOption(keyCode);
    }

    /** Shows the focused item again after the menu closed. */
    public void restoreFocus() {
        if (!this.list.hasSelection(false)) {
            this.list.getForm().focus(true, -1);
        }
        repaint();
    }

    /** Opens the file browser in a child window: 0 manager, 1 select folder, 2 select file. */
    private void openBrowser(int mode) {
        Context window = new Context(this);
        FileBrowserScreen browser = new FileBrowserScreen(window, this.list, mode);
        window.view = browser;
        dzebb.Game.instance.display.setCurrent(window);
        browser.showCurrentDirectory(null);
    }

    /** Fire on the focused item: edit a text field, or open the browser for a file or folder. */
    private void activateFocused() {
        byte[] item = (byte[]) this.list.getForm().getData();
        if (item == null) {
            return;
        }
        if (item[0] == Form.FIELD) {
            this.list.editFocused();
        } else if (item[0] == Form.FILE_FIELD) {
            openBrowser(2);
        } else if (item[0] == Form.FOLDER_FIELD) {
            openBrowser(1);
        }
    }

    /** The main window's options menu: bound hotkeys show as key caps. */
    private Menu buildMainMenu() {
        Menu menu = new Menu(8, 1, this);
        menu.addItem(StringTable.get(706), 0, CMD_FILE_MANAGER, null);
        menu.addItem(StringTable.get(707), 0, CMD_KEY_SETTINGS, null);
        MenuItem layout = menu.addItem(StringTable.get(708), 0, 0, null);
        menu.addItem(StringTable.get(709), 0, CMD_KEYPAD, layout);
        menu.addItem(StringTable.get(710), 0, CMD_TOUCH, layout);
        menu.addItem(StringTable.get(572), 0, CMD_EXIT, null);
        return menu;
    }

    /** The menu of this window: the view's, or a freshly built main menu. */
    private Menu windowMenu() {
        if (this.view != null) {
            return this.view.menu;
        }
        if (this.mainMenu == null || this.mainMenu.state != 1) {
            this.mainMenu = buildMainMenu();
        }
        return this.mainMenu;
    }

    private void openMenu() {
        Menu menu = windowMenu();
        this.list.menu = menu;
        menu.open(this.list);
        repaint();
    }

    /**
     * Keys that neither a dialog, the menu nor the view took: focus moves, fire, soft keys and
     * hotkeys ('#' arms the prefix for the next key).
     */
    public void dispatchKey(int key, int[] mods) {
        if (key <= 8) {
            this.hashPending = false; // as in KeyMapCanvas, any other key ends a pending '#'
        }
        if (key == -6) {
            openMenu();
            return;
        }
        if (key == -7) {
            dispatchCommand(this.list.getRightCommand());
            return;
        }
        if (key > 8) {
            if (key == KEY_POUND && !this.hashPending) {
                this.hashPending = true;
                return;
            }
            short code = KeyMapCanvas.actionForKey(key, this.hashPending);
            this.hashPending = false;
            if (code != -9999 && KeyMapCanvas.keyToCode(code) != -8888) {
                executeCommand((byte) KeyMapCanvas.keyToCode(code), (byte) 0, null);
                return;
            }
            // the key table's rows for 2, 8 and 5 navigate, wherever they were moved (the device
            // may give digits no game action)
            key = code == KEY_NUM2 ? UP : code == KEY_NUM8 ? DOWN : code == KEY_NUM5 ? FIRE : getGameAction(key);
        }
        if (key == UP || key == DOWN) {
            this.list.moveFocus(key == UP ? -1 : 1);
        } else if (key == FIRE) {
            activateFocused();
        }
        repaint();
    }

    /** Soft-key commands the view did not take: options opens the menu, exit ends the program. */
    public void dispatchCommand(Command2 c) {
        if (c != null && c == this.optionsCommand) {
            openMenu();
        } else if (c != null && c == this.exitCommand) {
            executeCommand(CMD_EXIT, (byte) 0, null);
        }
    }

    protected void onKey(int key) {
        if (Alerts.message != null) {
            Alerts.closeScreen();
            return;
        }
        if (this.query.state == 1) {
            this.query.keyPressed(key);
        } else if (this.popup.state == 1) {
            this.popup.keyPressed(key);
        } else if (this.list.menu != null && this.list.menu.state == 1) {
            this.list.menu.handleKey(key);
        } else if (this.view != null) {
            this.view.handleKeyEvent(key, new int[1]);
        } else {
            dispatchKey(key, new int[1]);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        pointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, 2);
    }

    /**
     * Pointer events: the soft-key labels act as soft keys, a tap closes a message or popup, an
     * open menu gets the rest, the touch tab opens the menu, and a tap on the page focuses and fires
     * an item.
     */
    private void pointer(int x, int y, int action) {
        Menu menu = this.list.menu;
        if (y >= bottomBar[0] || Alerts.message != null || this.popup.state == 1 || this.query.state == 1) {
            if (action == 2 && (y >= bottomBar[0] || this.query.state != 1)) {
                onKey(y < bottomBar[0] ? 0 : (x < screenWidth / 2 ? -6 : -7));
            }
        } else if (menu != null && menu.state == 1) {
            menu.handlePointer(x, y, action);
        } else if (action == 2 && ItemList.isTouchLayout()
                && Util.contains(x, y, Menu.TOUCH_TAB.x, Menu.TOUCH_TAB.y, Menu.TOUCH_TAB.width, Menu.TOUCH_TAB.height)) {
            openMenu();
        } else if (action == 2) {
            int index = this.list.itemAt(y - titleBounds[1]);
            if (index != -1) {
                this.list.getForm().focus(false, index);
                onKey(8);
            }
        }
        repaint();
    }

    public void requestRepaint(int flags) {
        if (flags == 62 || this.dirty == null) {
            repaint();
        } else {
            repaint(this.dirty[0], this.dirty[1], this.dirty[2], this.dirty[3]);
        }
        this.dirty = null;
    }

    public void requestPointerRepaint(int flags) {
        requestRepaint(flags);
    }

    /** Adds an area painted outside the page to what the next partial repaint covers. */
    public void markDirty(Painter painter, int x, int y, int w, int h, boolean now) {
        if (this.dirty == null) {
            this.dirty = new int[]{x, y, w, h};
        } else {
            int right = Math.max(this.dirty[0] + this.dirty[2], x + w);
            int bottom = Math.max(this.dirty[1] + this.dirty[3], y + h);
            this.dirty[0] = Math.min(this.dirty[0], x);
            this.dirty[1] = Math.min(this.dirty[1], y);
            this.dirty[2] = right - this.dirty[0];
            this.dirty[3] = bottom - this.dirty[1];
        }
    }

    protected void drawScreen(Painter painter) {
        Form form = this.list.getForm();
        int lineHeight = Util.fontHeight(font);
        painter.setFont(Util.getFont(font));
        painter.setColor(0xffffff);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        painter.fillGradient(0, 0, screenWidth, titleBounds[1], Theme.colors, 337, 8);
        painter.setColor(Theme.colors[346]);
        painter.drawTextClipped(form == null || form.title == null ? "" : form.title, 4, 0, screenWidth - 8, titleBounds[1], 1, 2, "...", false, 0);
        int pageBottom = ItemList.isTouchLayout() ? ItemList.touchBarTop() : bottomBar[0];
        this.list.paint(painter, titleBounds[1], pageBottom);

        Command2 left = this.list.getLeftCommand();
        Command2 right = this.list.getRightCommand();
        if (this.query.state == 1) {
            left = new Command2(StringTable.get(161), (short) -1);
            right = new Command2(StringTable.get(162), (short) -1);
        }
        painter.fillGradient(0, bottomBar[0], screenWidth, bottomBar[1], Theme.colors, 337, 8);
        painter.setColor(Theme.colors[346]);
        if (left != null) {
            painter.drawString(left.label, 2, bottomBar[0] + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            painter.drawString(right.label, screenWidth - 2, bottomBar[0] + 2, Graphics.TOP | Graphics.RIGHT);
        }

        Menu menu = this.list.menu;
        if (menu == null && ItemList.isTouchLayout()) {
            menu = windowMenu();
        }
        if (menu != null && menu.state == 1 && Theme.style == 1) {
            menu.paint(painter);
        } else if (menu != null) {
            menu.show(painter);
        }
        if (this.query.state == 1) {
            this.query.paint(painter);
        } else if (this.popup.state == 1) {
            this.popup.paint(painter);
        }
        if (Alerts.message != null) {
            Dialog.paintBox(painter, Alerts.message);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The page view of a window: shows its form, keeps the focus and the form history, and edits a
 * text field in a native TextBox.
 */
public final class ItemList implements CommandListener {
    /** Offset of the entry index in the item bytes. */
    public static int entryKey = 9;
    /** The menu open on this list, or null. */
    public Menu menu = null;
    private Context window;
    private Form form = null;
    private Command2 leftCommand = null;
    private Command2 rightCommand = null;
    /** History size when the window opened; goBack never pops below it. */
    private int historyBase;
    private TextBox editor = null;

    public ItemList(Context window) {
        this.window = window;
        this.historyBase = Context.history.size();
    }

    /**
     * Adds an item of the given type and size to the form; args becomes its entry.
     */
    public static void addItem(Form form, int type, int width, int height, Object[] args) {
        form.entries.addElement(args);
        byte[] item = new byte[entryKey + 2];
        item[0] = (byte) type;
        ItemGroup.write(item, 5, width);
        ItemGroup.write(item, 7, height);
        ItemGroup.write(item, entryKey, form.entries.size() - 1);
        ItemGroup group = form.selectedGroup;
        if (group.count == group.items.length) {
            Object[] items = new Object[group.count * 2];
            System.arraycopy(group.items, 0, items, 0, group.count);
            group.items = items;
        }
        group.items[group.count++] = item;
    }

    public static boolean isTouchLayout() {
        return Theme.layout == 1;
    }

    /** Top of the touch bar that holds the menu tab, above the bottom bar. */
    public static int touchBarTop() {
        return Context.bottomBar[0] - (Context.displayMode == 1 || Context.displayMode == 4 ? 21 : 15);
    }

    public Form getForm() {
        return this.form;
    }

    /** Shows a form; the one shown before goes on the history. */
    void showForm(Form form) {
        if (this.form != null && this.form != form) {
            Context.history.addElement(this.form);
        }
        this.form = form;
    }

    /** Shows the previous form again. */
    void goBack() {
        if (Context.history.size() > this.historyBase) {
            this.form = (Form) Context.history.lastElement();
            Context.history.removeElementAt(Context.history.size() - 1);
        }
    }

    /** Drops the forms this window put on the history. */
    void dropHistory() {
        while (Context.history.size() > this.historyBase) {
            Context.history.removeElementAt(Context.history.size() - 1);
        }
    }

    public void setCommands(Command2 left, Command2 right) {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    public Command2 getLeftCommand() {
        return this.leftCommand;
    }

    public Command2 getRightCommand() {
        return this.rightCommand;
    }

    /** True while a field is being edited in the native editor. */
    public boolean isEditing() {
        return this.editor != null;
    }

    /** The form, whose setText writes into the focused field. */
    public Form getEditor() {
        return this.form;
    }

    public boolean isEmpty() {
        return this.form == null || this.form.selectedGroup.count == 0;
    }

    /** The next selectable item from the focus in direction dir (1 or -1), -1 when none. */
    public int nextIndex(int dir) {
        if (isEmpty()) {
            return -1;
        }
        ItemGroup group = this.form.selectedGroup;
        for (int i = this.form.focusIndex + dir; i >= 0 && i < group.count; i += dir) {
            if (this.form.isSelectable(group, i)) {
                return i;
            }
        }
        return -1;
    }

    /** True when a selectable item has the focus; with inputOnly it must be a field. */
    public boolean hasSelection(boolean inputOnly) {
        byte[] item = isEmpty() ? null : Form.cellData(this.form.cells, this.form.focusIndex);
        return item != null && this.form.isSelectable(this.form.selectedGroup, this.form.focusIndex)
                && (!inputOnly || Form.isInputType(item[0]));
    }

    /** Moves the focus to the next selectable item in direction dir; false when there is none. */
    boolean moveFocus(int dir) {
        int index = nextIndex(dir);
        if (index == -1) {
            return false;
        }
        this.form.focus(false, index);
        return true;
    }

    /** Index of the selectable item at page position y (screen y less top), or -1. */
    int itemAt(int y) {
        if (isEmpty()) {
            return -1;
        }
        ItemGroup group = this.form.selectedGroup;
        y += this.form.offset;
        for (int i = 0; i < group.count; i++) {
            byte[] item = (byte[]) group.items[i];
            int top = ItemGroup.readSecond(item, 1);
            if (this.form.isSelectable(group, i) && y >= top && y < top + ItemGroup.readSecond(item, 5)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the native editor on the focused text field. */
    void editFocused() {
        Object[] entry = this.form.focusedEntry();
        int[] limits = (int[]) entry[4];
        this.editor = new TextBox((String) entry[2], (String) entry[1], limits[2], limits[1]);
        this.editor.addCommand(new Command(StringTable.get(714), Command.OK, 1));
        this.editor.addCommand(new Command(StringTable.get(401), Command.BACK, 2));
        this.editor.setCommandListener(this);
        dzebb.Game.instance.display.setCurrent(this.editor);
    }

    /** OK writes the text back; both commands return to the window. */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            this.form.setText(this.editor.getString());
        }
        this.editor = null;
        dzebb.Game.instance.display.setCurrent(this.window);
    }

    /** Paints the page between top and bottom, scrolled so that the focused item shows. */
    void paint(Painter painter, int top, int bottom) {
        if (this.form == null) {
            return;
        }
        Form form = this.form;
        ItemGroup group = form.selectedGroup;
        byte[] focused = Form.cellData(form.cells, form.focusIndex);
        if (focused != null) {
            int y = ItemGroup.readSecond(focused, 1);
            int h = ItemGroup.readSecond(focused, 5);
            if (y < form.offset) {
                form.offset = y;
            } else if (y + h > form.offset + bottom - top) {
                form.offset = y + h - (bottom - top);
            }
        }
        int lineHeight = Util.fontHeight(Context.font);
        painter.graphics.setClip(0, top, Context.screenWidth, bottom - top);
        painter.graphics.translate(0, top - form.offset);
        painter.setFont(Util.getFont(Context.font));
        for (int i = 0; i < group.count; i++) {
            byte[] item = (byte[]) group.items[i];
            Object[] entry = (Object[]) form.entries.elementAt(ItemGroup.readIndex(item, entryKey, 0));
            int x = ItemGroup.readFirst(item, 1);
            int y = ItemGroup.readSecond(item, 1);
            int w = ItemGroup.readFirst(item, 5);
            int h = ItemGroup.readSecond(item, 5);
            if (item == focused) {
                painter.setColor(Theme.colors[29]);
                painter.fillRect(x, y, w, h);
            }
            if (item[0] == Form.FILE_ROW) {
                FileBrowserScreen.paintItem(painter, form, item, entry);
            } else if (item[0] == Form.TEXT) {
                int background = ((Integer) entry[1]).intValue();
                if (background != -1) {
                    painter.setColor(background);
                    painter.fillRect(x, y, w, h);
                }
                painter.setColor(form.textColor);
                painter.drawWrapped(((String) entry[0]).toCharArray(), x + 1, y, w - 2, h);
            } else if (Form.isInputType(item[0])) {
                painter.setColor(form.textColor);
                if (entry[2] != null) {
                    painter.drawString((String) entry[2], x + 2, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                }
                painter.setColor(Theme.colors[27]);
                painter.graphics.drawRect(x + 1, y + 1, w - 3, lineHeight + 3);
                painter.setColor(form.textColor);
                painter.drawTextClipped((String) entry[1], x + 4, y + 3, w - 8, lineHeight, 1, 1, "...", false, 0);
            }
        }
        painter.graphics.translate(0, form.offset - top);
        painter.graphics.setClip(0, 0, Context.screenWidth, Context.screenHeight);
    }
}

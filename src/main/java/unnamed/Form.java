package unnamed;

import java.util.Stack;
import java.util.Vector;

/**
 * A page built in code: texts, fields and rows kept as items of one {@link ItemGroup}, each with
 * an entry in {@link #entries}. {@link #layoutItems()} places them in lines across the screen.
 */
public final class Form {
    /** Item types, and the type of the file rows that FileBrowserScreen adds. */
    static final byte TEXT = 1;
    static final byte FIELD = 2;
    static final byte HIDDEN = 3;
    static final byte FILE_FIELD = 4;
    static final byte FOLDER_FIELD = 5;
    static final byte BREAK = 6;
    static final byte FILE_ROW = 57;

    public String name;
    public String title;
    /** Option bits, see clearOption and hasFlag. */
    public int options = 0;
    public int margin = 2;
    /** Vertical scroll offset of the page. */
    public int offset = 0;
    /** Raised whenever the content was rebuilt. */
    public int revision = 0;
    public int textColor = 0x000000;
    /** Encoding of the item data. */
    public String encoding = "UTF-8";
    /** One Object[] per item: {text, background} for texts, {name, value, label, ...} for fields. */
    public Vector entries = new Vector();
    /** In-memory photos, named photo://UC_Photo_N.png. */
    public Vector photos = null;
    /** The items of the page. */
    public Object cells;
    public ItemGroup selectedGroup;
    public int selectedIndex = -1;
    public int focusIndex = -1;
    public FormModel model = new FormModel(this);
    /** Link, anchor, header and view of a page that has them; null here. */
    public String link = null;
    public Object anchor = null;
    public Object header = null;
    public Object view = null;
    private int layout = 0;
    private int pendingBackground = -1;
    private Stack styles = new Stack();

    public static Form create() {
        Form form = new Form();
        form.beginContent();
        return form;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void clearOption(int bit) {
        this.options &= ~(1 << bit);
    }

    public boolean hasFlag(int bit) {
        return (this.options & (1 << bit)) != 0;
    }

    /** 2 puts every item on a line of its own. */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /** Starts the content afresh. */
    public void beginContent() {
        this.entries.removeAllElements();
        this.selectedGroup = new ItemGroup();
        this.cells = this.selectedGroup;
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.offset = 0;
    }

    /** Starts the body with no open style. */
    public void openBody() {
        this.styles.removeAllElements();
        this.pendingBackground = -1;
    }

    public void endContent() {
        layoutItems();
    }

    /** Only background-color:#RRGGBB and width:100% are understood. */
    public void setStyle(String style) {
        int i = style.indexOf("background-color:#");
        this.pendingBackground = i < 0 ? -1 : Integer.parseInt(style.substring(i + 18, i + 24), 16);
        if (style.indexOf("width:100%") >= 0) {
            lineBreak();
        }
    }

    /** Opens an inline element with the pending style. */
    public void openSpan() {
        this.styles.push(new Integer(this.pendingBackground));
        this.pendingBackground = -1;
    }

    /** Opens an element that starts on a new line. */
    public void openBlock() {
        lineBreak();
        openSpan();
    }

    public void closeElement() {
        if (!this.styles.empty()) {
            this.styles.pop();
        }
    }

    public void addText(char[] text) {
        int background = this.styles.empty() ? -1 : ((Integer) this.styles.peek()).intValue();
        ItemList.addItem(this, TEXT, 0, 0, new Object[]{new String(text), new Integer(background)});
    }

    public void lineBreak() {
        ItemList.addItem(this, BREAK, 0, 0, new Object[0]);
    }

    /**
     * Adds a field: kind 0 text, 1 file, 2 folder. The label may be null. A file field takes its
     * allowed extensions (comma list or null) in extensions and its size limit (-1 none) in maxSize.
     */
    public void addTextField(int kind, String name, Object label, String value, Object extensions, int font,
            int constraints, int maxLength, int maxSize, int rows, int columns, boolean password) {
        byte type = kind == 1 ? FILE_FIELD : (kind == 2 ? FOLDER_FIELD : FIELD);
        ItemList.addItem(this, type, 0, 0, new Object[]{name, value, label, extensions, new int[]{maxSize, constraints, maxLength}});
    }

    public void addHiddenField(char[] name, Object label, char[] value, int flags) {
        ItemList.addItem(this, HIDDEN, 0, 0, new Object[]{new String(name), new String(value)});
    }

    /** Places the items in lines of the screen width; texts wrap, fields and rows take a line. */
    public void layoutItems() {
        ItemGroup group = this.selectedGroup;
        int width = Context.screenWidth - (this.margin << 1) - 4;
        int lineHeight = Util.fontHeight(Context.font);
        int x = this.margin;
        int y = this.margin;
        int rowHeight = 0;
        for (int i = 0; i < group.count; i++) {
            byte[] item = (byte[]) group.items[i];
            Object[] entry = (Object[]) this.entries.elementAt(ItemGroup.readIndex(item, ItemList.entryKey, 0));
            int w = ItemGroup.readFirst(item, 5);
            int h = ItemGroup.readSecond(item, 5);
            if (item[0] == TEXT) {
                String text = (String) entry[0];
                w = Util.stringWidth(Context.font, text) + 2;
                h = lineHeight;
                if (x + w > this.margin + width) {
                    if (x > this.margin) {
                        x = this.margin;
                        y += rowHeight;
                        rowHeight = 0;
                    }
                    if (w > width) {
                        w = width;
                        h = Util.wrapText(text, width - 2, Util.getFont(Context.font), -1).length * lineHeight;
                    }
                }
            } else if (isInputType(item[0])) {
                w = width;
                h = (entry[2] != null ? lineHeight : 0) + lineHeight + 6;
            } else if (item[0] != FILE_ROW) {
                w = 0;
                h = 0;
            }
            if (item[0] == BREAK || this.layout == 2 || w == width) {
                if (x > this.margin) {
                    y += rowHeight;
                }
                x = this.margin;
                rowHeight = 0;
            }
            ItemGroup.write(item, 1, x);
            ItemGroup.write(item, 3, y);
            ItemGroup.write(item, 5, w);
            ItemGroup.write(item, 7, h);
            x += w;
            rowHeight = Math.max(rowHeight, h + (w == 0 ? 0 : 2));
            if (this.layout == 2 || w == width) {
                y += rowHeight;
                x = this.margin;
                rowHeight = 0;
            }
        }
    }

    public boolean isSelectable(ItemGroup group, int index) {
        byte type = ((byte[]) group.items[index])[0];
        return type == FILE_ROW || isInputType(type);
    }

    public static boolean isInputType(byte type) {
        return type == FIELD || type == FILE_FIELD || type == FOLDER_FIELD;
    }

    /** Focuses the first selectable item (reset) or the item at index. */
    public void focus(boolean reset, int index) {
        ItemGroup group = this.selectedGroup;
        if (reset) {
            index = -1;
            for (int i = 0; i < group.count && index == -1; i++) {
                if (isSelectable(group, i)) {
                    index = i;
                }
            }
        }
        this.selectedIndex = index;
        this.focusIndex = index;
    }

    /** The entry of the focused item, or null. */
    Object[] focusedEntry() {
        if (this.focusIndex < 0) {
            return null;
        }
        return (Object[]) this.entries.elementAt(ItemGroup.readIndex(cellData(this.cells, this.focusIndex), ItemList.entryKey, 0));
    }

    /** Sets the value of the focused field. */
    public void setText(String text) {
        Object[] entry = focusedEntry();
        if (entry != null && isInputType(cellData(this.cells, this.focusIndex)[0])) {
            entry[1] = text;
        }
    }

    public void setValue(char[] value) {
        setText(new String(value));
    }

    /** The value of the focused field or the focused text, or null. */
    public String selectedText() {
        Object[] entry = focusedEntry();
        return entry == null ? null : (String) entry[isInputType(cellData(this.cells, this.focusIndex)[0]) ? 1 : 0];
    }

    /** Allowed extensions of the page's file field, or null. */
    public String allowedExtensions() {
        Object[] field = fileField();
        return field == null ? null : (String) field[3];
    }

    /** Size limit of the page's file field, -1 for none. */
    public int maxFileSize() {
        Object[] field = fileField();
        return field == null ? -1 : ((int[]) field[4])[0];
    }

    private Object[] fileField() {
        ItemGroup group = this.selectedGroup;
        for (int i = 0; i < group.count; i++) {
            byte[] item = (byte[]) group.items[i];
            if (item[0] == FILE_FIELD) {
                return (Object[]) this.entries.elementAt(ItemGroup.readIndex(item, ItemList.entryKey, 0));
            }
        }
        return null;
    }

    /** The bytes of the focused item, or null. */
    public Object getData() {
        return this.focusIndex < 0 ? null : cellData(this.cells, this.focusIndex);
    }

    /** The bytes of item index of a group, or null. */
    public static byte[] cellData(Object cells, int index) {
        ItemGroup group = (ItemGroup) cells;
        if (group == null || index < 0 || index >= group.count) {
            return null;
        }
        Object item = group.items[index];
        return item instanceof ItemGroup ? ((ItemGroup) item).data : (byte[]) item;
    }

    /** The item bytes of cell index: its own, or those of a nested group. */
    public Vector cellValues(Object cells, int index, int from) {
        Vector values = new Vector();
        Object item = ((ItemGroup) cells).items[index];
        if (item instanceof ItemGroup) {
            ItemGroup group = (ItemGroup) item;
            for (int i = from; i < group.count; i++) {
                values.addElement(group.items[i]);
            }
        } else if (from == 0) {
            values.addElement(item);
        }
        return values;
    }

    /** A nested group can be collapsed. */
    public boolean isCollapsible(Object cells, int index) {
        return ((ItemGroup) cells).items[index] instanceof ItemGroup;
    }

    /** True when an item reaches past the content width. */
    public boolean isExpanded() {
        ItemGroup group = this.selectedGroup;
        for (int i = 0; i < group.count; i++) {
            byte[] item = cellData(group, i);
            if (ItemGroup.readFirst(item, 1) + ItemGroup.readFirst(item, 5) > Context.contentWidth) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Keeps a tree of MenuItems in which the children of each item form a circular, doubly linked
 * list, and records every added item in a flat vector so that clear() can unlink them. open()
 * attaches the menu to an ItemList, swaps the list's two commands for the context's select and
 * cancel commands, and works out which items of the first level are enabled. hide() puts the saved
 * commands back. Before drawing, either show() (cascading boxes, one per open level) or paint()
 * (the selected level as a grid) resets every item's bounds to -1; the bounds written while
 * drawing are what hitTest reads for pointer input. handleKey and handlePointer move `selected`
 * through the tree and then run a command through the context, open a submenu or hide the menu.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

/**
 * Popup menu built from a tree of {@link MenuItem}s. The children of an item are kept
 * as a circular list; the menu is drawn either as a cascading list or as a grid.
 */
final public class Menu {
    /**
     * Every item created by addItem, in creation order; only clear() walks it, to unlink the items
     * and empty the menu.
     */
    private Vector items = null;
    /**
     * Shared context that supplies the select, cancel and back items, the active screen, repaint
     * requests and command execution.
     */
    private Context context = null;
    /** List the menu is currently opened on. */
    public ItemList list = null;
    /** Commands of the list saved while the menu is open, restored on hide. */
    public Command2 savedLeftCommand = null;
    public Command2 savedRightCommand = null;

    /**
     * The position of the key's character in this string is the item index among the non-separator
     * siblings, so '0' picks the first item and '#' the twelfth; other modes use "123456789",
     * where '1' picks the first.
     */
    private static String keyChars = "0123456789*#"; // Keys that pick an item directly in mode -125

    /**
     * Chooses the enable rules in updateEnabled: 0 and 1 use the item type through
     * updateItemEnabled, and -126, -125, -122, -121 and -120 each have their own case. A negative
     * mode is also passed to executeCommand as the command. Mode 1 reserves room for key caps,
     * centres the first box and clears all items on hide.
     */
    private byte mode = 0;
    /** 1 while the menu is shown. */
    public byte state = 0;
    /**
     * Sentinel parent of the top-level items. Moving the selection up onto it hides the menu, and
     * the grid header and back item are drawn only for levels whose parent is not this item.
     */
    private MenuItem root = null;
    /**
     * Current item. The circular list of its parent's children is the level that gets focus, keys
     * and hit tests. It stays null until open, paint or show assigns the first top-level item.
     */
    private MenuItem selected = null;
    /** Set when the current level has no enabled item. */
    private boolean noSelectable = false;
    /** Upper left of menu. */
    public int x = -1;
    /**
     * hide() sets both coordinates back to -1; paint() sets them for the grid, and show() starts
     * the cascade from them.
     */
    public int y = -1;
    /** Position used while laying out and painting the menu levels. */
    private int scrollX = -1;
    /**
     * A value of -1 when a level is laid out means "no position yet", so paintLevel anchors the
     * box above the bottom bar instead of below the previous level's focused row.
     */
    private int scrollY = -1;
    /**
     * Cleared the first time a hint is shown, so the hotkey hint appears at most once per Menu
     * instance.
     */
    private boolean showHotkeyHint = true;
    /**
     * Static and overwritten with three character widths at every paintLevel call, so the initial
     * 60 only lasts until the first level is painted.
     */
    private static int minWidth = 60;
    /**
     * Static, so every Menu instance shares it and holds the tab bounds of whichever menu painted
     * last in touch layout.
     */
    public static final MenuItem TOUCH_TAB = new MenuItem();

    public Menu(Context context) {
        // Initial capacity of 7 items and mode 0, which uses the general enable rules and no key
        // caps.
        this(7, 0, context);
    }

    public Menu(int size, int mode, Context context, byte unused) { // the last parameter is unused
        // Only the initial capacity depends on size; addItem grows the vector past it as needed.
        this.items = new Vector(size);
        // A fresh root has no children, so paint and show must not run before at least one item is
        // added, because they dereference root.firstChild.
        this.root = new MenuItem();
        this.context = context;
        this.mode = (byte) mode;
        this.root.label = "root";
    }

    public Menu(int size, int mode, Context context) {
        this(size, mode, context, (byte) 0);
    }

    /** Convenience method to add item with id 0 */
    public final MenuItem addItem(String label, byte type, MenuItem parent) {
        // Narrows nothing: the byte type is widened to int and the item gets id 0.
        return addItem(label, 0, type, parent);
    }

    /** Appends an item as last child of the parent, or of the menu root if parent is null. */
    public final MenuItem addItem(String label, int id, int type, MenuItem parent) {
        MenuItem item;
        (item = new MenuItem()).label = label;
        item.id = id;
        item.type = (byte) type;
        if (parent == null) {
            parent = this.root;
        }
        item.parent = parent;
        if (parent.firstChild != null) {
            MenuItem last = parent.firstChild;
            // The children form a circular list; find its last element.
            while (true) {
                // Every sibling shares the same parent, so last.parent.firstChild is
                // parent.firstChild; the walk stops at the element whose next wraps to the head.
                if (last.next == last.parent.firstChild) {
                    last.next = item;
                    parent.firstChild.prev = item;
                    item.prev = last;
                    item.next = parent.firstChild;
                    break;
                }
                last = last.next;
            }
        } else {
            // A single child links to itself in both directions, so the do/while loops over a
            // level run exactly once for it.
            parent.firstChild = item;
            item.next = item;
            item.prev = item;
        }
        // Recording the item here is what lets clear() reach items at every depth without walking
        // the tree.
        this.items.addElement(item);
        return item;
    }

    /** Adds a disabled separator. */
    public final void addSeparator() {
        // Type -126 is what siblings() skips and what paintLevel draws as a 3-pixel line.
        // Disabling it makes hitTest return 1001 for it and makes the selection loops pass over
        // it.
        addItem(null, (byte) -126, null).enabled = false;
    }

    /**
     * Draws only the selected item's level, as a grid of equal cells above the bottom bar, with a
     * header and back cell when that level is a submenu. It writes the cell bounds that hitTest
     * and the column moves in handleKey use.
     */
    public final void paint(Painter painter) {
        // Items outside the painted level keep x = -1 after this reset, which hitTest treats as
        // not on screen.
        refreshLayout();
        if (this.selected == null) {
            this.selected = this.root.firstChild;
        }

        int fontId;
        int charWidth = Util.charWidth(fontId = Util.getFontId(painter.getFont()));
        int fontHeight = Util.fontHeight(fontId);
        int availableWidth = Context.screenWidth - 8;
        int padding = 12;
        // A cell needs four character widths plus 12 pixels. Example: screenWidth 240 gives
        // availableWidth 232, and with charWidth 6 a cell needs 36, so there are 6 columns.
        int columns = availableWidth / ((charWidth << 2) + 12); // number of items per row

        int count = 0;
        // Counts the items of the selected level, separators included, by walking the circular
        // list once.
        MenuItem child = this.selected.parent.firstChild;
        do {
            count++;
        } while ((child = child.next) != this.selected.parent.firstChild);

        // Rounds up, so 7 items in 6 columns need 2 rows.
        int rows = (count + columns - 1) / columns; // number of rows

        // Height of the submenu header strip: one text line plus 13 pixels.
        int headerHeight = fontHeight + 10 + 3;
        int cellHeight;
        int totalHeight;
        // Each pass computes the height with the current padding and then lowers the padding by 2,
        // until the grid fits in three quarters of the screen or the padding reaches 2. Example:
        // fontHeight 12 and 2 rows give 36 * 2 + 3 = 75 on the first pass with padding 12. The
        // smallest padding ever used is 4, because the pass that uses 4 leaves padding at 2 and
        // the loop ends.
        do {
            totalHeight = (cellHeight = fontHeight + (padding << 1)) * rows + 3 * (rows - 1);
            if (this.selected.parent != null && this.selected.parent != this.root) {
                totalHeight += headerHeight;
            }
            padding -= 2;
        } while (totalHeight > Context.screenHeight * 3 / 4 && padding > 2);

        // The frame is totalHeight + 6 high, so starting it at bottomBar[0] - totalHeight - 8 ends
        // it 2 pixels above the bottom bar.
        this.scrollY = this.y = Context.bottomBar[0] - totalHeight - 2 - 6;
        this.x = 1;
        this.scrollX = 1;

        int spare;
        // Width left after whole cells is spread evenly, and the leftover pixels widen the first
        // cells of each row by one. Example: 232 - 36 * 6 = 16 spare gives extraWidth 2 and
        // remainder 4, so cells are 38 wide and the first four in a row are 39.
        int extraWidth = (spare = availableWidth - ((charWidth << 2) + 12) * columns) / columns;
        int remainder = spare % columns;
        int cellWidth = (charWidth << 2) + 12 + extraWidth;
        int areaX = this.scrollX + 1;
        int areaY = this.scrollY + 1;
        int areaWidth = Context.screenWidth - 4;
        // Covers the frame interior, whose outer height is totalHeight + 6.
        int areaHeight = totalHeight + 6 - 2;
        painter.setColor(Theme.colors[335]);
        painter.graphics.fillRect(areaX, areaY, areaWidth, areaHeight);

        // Submenu levels get a gradient header showing the parent's label, and the shared back
        // item is placed at the header's right edge.
        if (this.selected.parent != null && this.selected.parent != this.root) {
            painter.fillGradient(this.scrollX + 1, this.scrollY + 1, Context.screenWidth - 4, headerHeight, Theme.colors, 337, 8);
            painter.setColor(Theme.colors[345]);
            painter.drawSegment(this.scrollX + 1, this.scrollY + 1, this.scrollX - 1 + Context.screenWidth - 4, this.scrollY + 1, false);
            painter.setColor(Theme.colors[346]);
            painter.drawText(this.selected.parent.label, this.scrollX + 10 + 1, this.scrollY + 1, Context.screenWidth - 4, headerHeight, 1, 2, false);
            // The back cell is two characters plus 12 wide. fontHeight is reused as the back cell
            // height from here on; cellHeight was fixed before this change.
            int backWidth = (charWidth << 1) + 12;
            fontHeight += 10;
            // These bounds are what hitTest matches when handlePointer adds backItem as a
            // candidate in Theme.style 1.
            this.context.backItem.x = (short) (this.scrollX + 3 + availableWidth - backWidth - 1);
            this.context.backItem.y = (short) (this.scrollY + 3);
            this.context.backItem.width = (short) backWidth;
            this.context.backItem.height = (short) fontHeight;
            paintCell(painter, this.context.backItem);
        }
        painter.setColor(Theme.colors[336]);
        painter.drawFrame(this.scrollX, this.scrollY, Context.screenWidth - 2, totalHeight + 6, 1, false);

        // The cells start below the header strip and its 3-pixel gap when there is a header,
        // otherwise 3 pixels below the frame top.
        if (this.selected.parent != null && this.selected.parent != this.root) {
            this.scrollY += headerHeight + 3;
        } else {
            this.scrollY += 3;
        }
        this.scrollX = 4;
        int index = 0;
        MenuItem cell = this.selected.parent.firstChild;
        int widerCells = remainder; // the first cells of a row take one pixel of the remainder each
        do {
            cell.x = (short) this.scrollX;
            cell.y = (short) this.scrollY;
            // Takes the extra pixel while the counter is positive, so only the first `remainder`
            // cells of each row are wider.
            int extra = widerCells-- > 0 ? 1 : 0;
            cell.height = (short) cellHeight;
            // A cell is drawn 3 pixels narrower than its slot, and the slot advance is cellWidth +
            // extra + 1, which leaves a 4-pixel gap between neighbours.
            cell.width = (short) (cellWidth + extra - 2 - 1);
            paintCell(painter, cell);
            cell = cell.next;
            this.scrollX += cellWidth + extra + 2 - 1;
            // After every `columns` cells the next row starts back at x = 4, one cell height plus
            // 3 lower, with the wider-cell counter refilled.
            if (++index % columns == 0) {
                this.scrollX = 4;
                this.scrollY += cellHeight + 3;
                widerCells = remainder;
            }
        } while (cell != this.selected.parent.firstChild);

        // Marks the whole frame interior for repainting.
        Context.current().markDirty(painter, areaX, areaY, areaWidth, areaHeight, false);
    }

    /**
     * Picks colours from whether the cell is the enabled selection and whether it is a kind 16
     * item, fills the cell gradient, centres the label and adds a corner triangle for items that
     * have children.
     */
    private void paintCell(Painter painter, MenuItem menuItem) {
        int textColor;
        int gradientOffset;
        int gradientCount;
        // A selected but disabled cell falls through to the unselected colours, so a disabled item
        // never shows as highlighted.
        if (menuItem == this.selected && menuItem.enabled) {
            if (menuItem.kind == 16) {
                textColor = Theme.colors[356];
                gradientOffset = 357;
                gradientCount = 8;
            } else {
                textColor = Theme.colors[379];
                gradientOffset = 369;
                gradientCount = 10;
            }
        } else if (menuItem.kind == 16) {
            textColor = Theme.colors[347];
            gradientOffset = 348;
            gradientCount = 8;
        } else {
            // Only ordinary cells show disabled text; kind 16 cells use one colour whether enabled
            // or not.
            textColor = menuItem.enabled ? Theme.colors[366] : Theme.colors[367];
            gradientOffset = 365;
            gradientCount = 1;
        }

        painter.fillGradient(menuItem.x, menuItem.y, menuItem.width, menuItem.height, Theme.colors, gradientOffset, gradientCount);
        painter.setColor(textColor);
        painter.drawText(menuItem.label, menuItem.x, menuItem.y, menuItem.width, menuItem.height, 2, 2, false);
        // Kind 16 items never get the submenu triangle, even when they have children.
        if (menuItem.firstChild != null && menuItem.kind != 16) {
            // The triangle sits 2 pixels inside the cell's bottom-right corner and has 9-pixel
            // legs.
            int arrowX = menuItem.x + menuItem.width - 2;
            int arrowY = menuItem.y + menuItem.height - 9 - 2;
            painter.setColor(menuItem == this.selected ? Theme.colors[380] : Theme.colors[368]);
            painter.graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 9, arrowX - 9, arrowY + 9);
        }
    }

    /**
     * Paints the cascade: the selected item and each ancestor below root are pushed, then popped
     * so the outermost level is drawn first. Each paintLevel leaves scrollX moved right and
     * scrollY on its focused row, so the next, deeper level opens beside that row. Only the last
     * level popped, the selected item's own level, is drawn as focused.
     */
    public final void show(Painter painter) {
        refreshLayout();
        this.scrollX = this.x;
        this.scrollY = this.y;
        Stack stack = new Stack();
        if (this.selected == null) {
            this.selected = this.root.firstChild;
        }
        MenuItem level = this.selected;
        do {
            stack.push(level);
        } while ((level = level.parent) != null && level != this.root);
        while (stack.size() != 0) {
            paintLevel((MenuItem) stack.pop(), painter, stack.size() == 0);
        }
    }

    /**
     * Lays out and paints the level containing the given item.
     */
    private final void paintLevel(MenuItem level, Painter painter, boolean isFocused) {
        if (level == null) {
            return;
        }
        MenuItem current = level;
        // The walk covers the whole circular level; `level` is the item whose level is drawn, and
        // its index becomes focusedIndex.
        MenuItem sibling = level.parent.firstChild;
        Vector levelItems = new Vector(8);
        int fontId;
        int lineHeight = Util.fontHeight(fontId = Util.getFontId(painter.getFont())) + 4;
        // Replaced by the index of `level` when the walk reaches it.
        int focusedIndex = 99999;
        int maxWidth = 0;
        // Width reserved for key caps in mode 1: two characters plus 7 pixels.
        int hotkeyWidth = (Util.charWidth(fontId) << 1) + 7;
        // Outside touch layout there is no touch bar, so its height counts as 0.
        int touchBarHeight = ItemList.isTouchLayout() ? Context.bottomBar[0] - ItemList.touchBarTop() : 0;
        // Starts at 4 for the border. Separators add 3, type -125 rows add 17 and other rows add
        // one line plus 2, matching the heights given to the rows when they are drawn.
        int totalHeight = 4;
        do {
            int width = Util.stringWidth(fontId, sibling.label);
            // Only mode 1 items whose type maps to key characters need the key-cap width.
            if (this.mode == 1 && KeyMapCanvas.codeToChars(sibling.type) != null) {
                width += hotkeyWidth;
            }
            if (sibling.firstChild != null) {
                width += 7; // space for the submenu arrow
            }
            if (maxWidth < width) {
                maxWidth = width;
            }
            if (sibling == current) {
                focusedIndex = levelItems.size();
            }
            if (sibling.type == -126) {
                totalHeight += 3; // separator
            } else if (sibling.type == -125) {
                totalHeight += 17;
            } else {
                totalHeight += lineHeight + 2;
            }
            levelItems.addElement(sibling);
        } while ((sibling = sibling.next) != level.parent.firstChild);

        // Every level is at least three characters wide.
        minWidth = Util.charWidth(fontId) * 3;
        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }
        // The width is clamped to the screen less 8, then gets 4 pixels of padding, and is clamped
        // again to the content width less 2.
        if (maxWidth > Context.screenWidth - 8) {
            maxWidth = Context.screenWidth - 8;
        }
        maxWidth += 4;
        if (maxWidth > Context.contentWidth - 2) {
            maxWidth = Context.contentWidth - 2;
        }
        // The box adds 6 pixels of border and inset to the row width.
        int boxWidth = maxWidth + 6;
        int size = levelItems.size();
        // Vertical space from the lower of the header and title bottoms down to the bottom bar,
        // less any touch bar.
        int available = Context.bottomBar[0] - Math.max(Context.headerBounds[1], Context.titleBounds[1]) - touchBarHeight;
        boolean scrolling = totalHeight > available;
        int visibleLines = available / (lineHeight + 2);
        int visibleCount = size;
        if (scrolling) {
            // A scrolling box shows visibleLines - 1 rows, and the height is recomputed from
            // visibleLines rows to leave room for the arrows. Example: available 200 and
            // lineHeight 16 give visibleLines 200 / 18 = 11, visibleCount 10 and totalHeight 11 *
            // 18 + 4 = 202. The parent's kind is set to 1 so hitTest knows this level has arrow
            // zones.
            totalHeight = ((visibleCount = visibleLines - 1) + 1) * (lineHeight + 2) + 4;
            current.parent.kind = 1;
        }

        // Only the first box, where scrollX is still negative, is centred in mode 1 or put at x =
        // 1 otherwise; the box is then pulled left if it would pass the right screen edge.
        if (this.mode == 1 && this.scrollX < 0) {
            this.scrollX = (Context.screenWidth - boxWidth) / 2;
        } else if (this.scrollX < 0) {
            this.scrollX = 1;
        }
        if (this.scrollX + boxWidth > Context.screenWidth - 1) {
            this.scrollX = Context.screenWidth - boxWidth - 1;
        }
        // In touch layout a closed menu has zero height, so only the tab is drawn, sitting on the
        // bottom bar.
        if (ItemList.isTouchLayout() && this.state != 1) {
            totalHeight = 0;
        }

        // The first box, and every box in touch layout, is anchored above the bottom bar and the
        // touch bar. A cascaded box keeps its parent row's y unless it would cross 4 pixels above
        // the bottom bar, in which case it is lifted, but not above the header or title.
        if (this.context.activeScreen().isTouchMode() && Context.displayMode == 2 && this.scrollY == -1) {
            this.scrollY = Context.bottomBar[0] - touchBarHeight - totalHeight;
        } else if (this.scrollY == -1) {
            this.scrollY = Context.bottomBar[0] - totalHeight - touchBarHeight;
        } else if (ItemList.isTouchLayout()) {
            this.scrollY = Context.bottomBar[0] - totalHeight - touchBarHeight;
        } else if (this.scrollY + totalHeight > Context.bottomBar[0] - 4) {
            this.scrollY = Context.bottomBar[0] - 4 - totalHeight;
            this.scrollY = Math.max(this.scrollY, Math.max(Context.headerBounds[1], Context.titleBounds[1]));
        }
        // Both coordinates are clamped at 0 after this shift, so a box taller than the screen
        // starts at the top edge.
        this.scrollY += 2;

        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        int[] colors = Theme.colors;
        int top = this.scrollY;
        int left = this.scrollX;
        // Ends as the y of the focused enabled row, because it is updated when that row is drawn.
        // It is written back to scrollY on return so the child level lines up with that row.
        int savedY = this.scrollY;
        int borderColor = isFocused ? colors[28] : colors[38];
        // The border colour with two alpha levels, for a darker inner shadow and a lighter outer
        // one.
        int[] alphaShadow = {0x66000000 | borderColor};
        int[] depthShadow = {0x33000000 | borderColor};

        // Only an open menu draws its box and rows. A closed one still reaches the touch tab and
        // the dirty-mark step below.
        if (this.state == 1) {
            painter.saveClip();
            // In mode 0 the clip is 2 pixels shorter than the box.
            painter.graphics.setClip(this.scrollX, savedY, boxWidth, this.mode == 0 ? totalHeight - 2 : totalHeight);
            painter.graphics.setColor(isFocused ? colors[26] : colors[30]);
            painter.graphics.fillRect(this.scrollX + 1, this.scrollY + 1, boxWidth - 2, totalHeight - 2);
            painter.graphics.setColor(isFocused ? colors[27] : colors[37]);
            painter.graphics.drawRect(this.scrollX + 1, this.scrollY + 1, boxWidth - 3, totalHeight - 3);
            painter.graphics.setColor(isFocused ? colors[28] : colors[38]);
            painter.drawFrame(this.scrollX, this.scrollY, boxWidth, totalHeight, 0, false);
            int firstIndex = 0;
            this.scrollY += 2;
            // With scrolling, an up arrow is drawn and the rows move down by half a line plus 1.
            // The first row shown is chosen so the focused row is the last visible one. Example:
            // focusedIndex 14 and visibleCount 10 give firstIndex 5, so rows 5 to 14 are shown.
            if (scrolling) {
                // up arrow
                int arrowX = this.scrollX + (boxWidth >> 1);
                int arrowY = this.scrollY + (lineHeight >> 2) + 1;
                painter.graphics.setColor(isFocused ? colors[33] : colors[34]);
                painter.graphics.drawLine(arrowX, arrowY, arrowX, arrowY);
                painter.graphics.drawLine(arrowX - 1, arrowY + 1, arrowX + 1, arrowY + 1);
                painter.graphics.drawLine(arrowX - 2, arrowY + 2, arrowX + 2, arrowY + 2);
                painter.graphics.drawLine(arrowX - 3, arrowY + 3, arrowX + 3, arrowY + 3);
                this.scrollY += (lineHeight >> 1) + 1;
                firstIndex = focusedIndex - (visibleCount - 1) > 0 ? focusedIndex - (visibleCount - 1) : 0;
            }

            // Rows before firstIndex, and those after the break, keep x = -1 from refreshLayout,
            // which is how hitTest knows they are hidden.
            for (int k = firstIndex; k < size; k++) {
                MenuItem row = (MenuItem) levelItems.elementAt(k);
                // This extra pixel plus the row.height + 1 added at the end of each row makes
                // every step height + 2, the same as the lineHeight + 2 counted in totalHeight.
                this.scrollY++;
                if (scrolling && this.scrollY > top + totalHeight - lineHeight) {
                    break;
                }
                // These bounds are read later by hitTest, by the column moves in handleKey and by
                // the arrow-zone test.
                row.x = (short) (this.scrollX + 3);
                row.y = (short) this.scrollY;
                row.width = (short) maxWidth;
                if (row.type == -126) {
                    row.height = 1;
                } else if (row.type == -125) {
                    row.height = 15;
                } else {
                    row.height = (short) lineHeight;
                }

                if (row.type == -126) {
                    painter.setColor(isFocused ? colors[31] : colors[39]);
                    painter.drawSegment(row.x, row.y, row.x + row.width - 1, row.y, false);
                } else {
                    boolean focused;
                    // The highlight and the savedY update happen only for an enabled focused row.
                    if ((focused = k == focusedIndex) && row.enabled) {
                        savedY = this.scrollY;
                        painter.saveColor();
                        painter.fillGradient(row.x, row.y, row.width, row.height, new int[]{colors[29], colors[53], colors[54], colors[55], colors[56]}, 0, 5);
                        painter.restoreColor();
                    }
                    // A disabled row keeps the disabled colour even when it is the focused index.
                    if (!row.enabled) {
                        painter.setColor(isFocused ? colors[31] : colors[39]);
                    } else if (focused) {
                        painter.setColor(isFocused ? colors[32] : colors[52]);
                    } else {
                        painter.setColor(isFocused ? colors[33] : colors[34]);
                    }
                    String label = row.label;
                    int textWidth = maxWidth;
                    // In mode 1 the label width gives up two glyph widths of that character plus 6
                    // when the row has key caps, and 6 more when it has a submenu arrow.
                    if (this.mode == 1) {
                        if (KeyMapCanvas.codeToChars(row.type) != null) {
                            textWidth = textWidth - 2 * Util.glyphWidth(fontId, '\u56fd') - 6;
                        }
                        if (row.firstChild != null) {
                            textWidth -= 6;
                        }
                    }
                    // Labels wider than textWidth are cut and end in "...".
                    painter.drawTextClipped(label, row.x + 2, row.y, textWidth, lineHeight, 1, 2, "...", false, 0);
                    char[] cs;
                    // One framed cap is drawn per character, the first placed two character widths
                    // plus 6 before the row's right edge, and each next cap 3 pixels further
                    // right.
                    if (this.mode == 1 && (cs = KeyMapCanvas.codeToChars(row.type)) != null) {
                        int keyWidth = Util.charWidth(fontId);
                        int keyHeight = lineHeight - 5;
                        int keyX = this.scrollX + 3 + maxWidth - (keyWidth << 1) - 6;
                        int keyY = this.scrollY + 3;
                        int[] keyColors = new int[3];
                        if (!row.enabled) {
                            keyColors[0] = colors[49];
                            keyColors[1] = colors[50];
                            keyColors[2] = colors[51];
                        } else if (focused) {
                            keyColors[0] = colors[46];
                            keyColors[1] = colors[47];
                            keyColors[2] = colors[48];
                        } else {
                            keyColors[0] = colors[43];
                            keyColors[1] = colors[44];
                            keyColors[2] = colors[45];
                        }
                        for (int c = 0; c < cs.length; c++) {
                            painter.setColor(keyColors[0]);
                            painter.graphics.fillRect(keyX + 1, keyY + 1, keyWidth - 2, keyHeight - 2);
                            painter.drawFrame(keyX, keyY, keyWidth, keyHeight, 0, false);
                            painter.setColor(keyColors[1]);
                            painter.graphics.drawLine(keyX + 1, keyY + 1, keyX + keyWidth - 2, keyY + 1);
                            painter.setColor(keyColors[2]);
                            painter.drawText(new String(cs, c, 1), keyX, keyY, keyWidth, keyHeight, 2, 2, false);
                            keyX += keyWidth + 3;
                        }
                    }
                    // A right-pointing triangle 4 pixels tall on each side marks rows with a
                    // submenu, drawn in the focused text colour on the focused row.
                    if (row.firstChild != null) {
                        int arrowX = row.x + row.width - 2;
                        int arrowY = this.scrollY + (lineHeight >> 1);
                        painter.saveColor();
                        painter.setColor(focused ? colors[32] : (isFocused ? colors[33] : colors[34]));
                        painter.graphics.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                        painter.restoreColor();
                    }
                }
                this.scrollY += row.height + 1;
            }
            // The down arrow is centred on the row width, not the box width, a quarter line above
            // the box bottom.
            if (scrolling) {
                // down arrow
                int arrowX = this.scrollX + (maxWidth >> 1);
                int arrowY = top + totalHeight - (lineHeight >> 2);
                painter.setColor(isFocused ? colors[33] : colors[34]);
                painter.graphics.drawLine(arrowX, arrowY, arrowX, arrowY);
                painter.graphics.drawLine(arrowX - 1, arrowY - 1, arrowX + 1, arrowY - 1);
                painter.graphics.drawLine(arrowX - 2, arrowY - 2, arrowX + 2, arrowY - 2);
                painter.graphics.drawLine(arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3);
            }
            painter.restoreClip();
            // Shadows are drawn only on devices that report shadow and alpha support and are not
            // marked slow.
            if (Device.isShadowSupported() && !Platform.getInstance().isSlow() && Device.hasAlpha()) {
                painter.drawShadow(alphaShadow, left - 1, top - 1, boxWidth + 2, totalHeight + 2, 1);
                painter.drawShadow(depthShadow, left - 2, top - 2, boxWidth + 4, totalHeight + 4, 4);
            }
        }

        // TOUCH_TAB keeps the tab's bounds so hitTest can match a tap on it through its kind 18
        // branch.
        if (ItemList.isTouchLayout()) {
            // tab above the menu that opens or closes it
            int barBottom = top;
            // With the menu open the tab is moved down 4 pixels so it overlaps the box's top
            // border.
            if (this.state == 1) {
                barBottom += 4;
            }
            boolean large = false;
            // Display modes 1 and 4 use a tab of 14 + 7 pixels instead of 10 + 5.
            if (Context.displayMode == 1 || Context.displayMode == 4) {
                large = true;
            }
            int bodyHeight = large ? 14 : 10;
            int tabHeight = large ? 7 : 5;
            int barHeight = bodyHeight + tabHeight;
            int barY = barBottom - bodyHeight - tabHeight;
            TOUCH_TAB.kind = 18;
            TOUCH_TAB.x = (short) left;
            TOUCH_TAB.y = (short) barY;
            TOUCH_TAB.width = (short) maxWidth;
            TOUCH_TAB.height = (short) barHeight;
            // The left half of the tab is raised by tabHeight; the rows of these loops draw the
            // diagonal step at the middle that joins it to the lower right part.
            int half = boxWidth / 2;
            painter.setColor(colors[26]);
            for (int i = 0; i < tabHeight; i++) {
                painter.graphics.drawLine(left + 1, barY + 1 + i, left + half - 2 + i, barY + 1 + i);
            }
            painter.graphics.fillRect(left + 1, barY + tabHeight, boxWidth - 2, bodyHeight - 2);
            painter.graphics.setColor(colors[28]);
            painter.graphics.drawLine(left + 1, barY, left + half - 2, barY);
            painter.graphics.drawLine(left + half + 3, barY + tabHeight, left + boxWidth - 2, barY + tabHeight);
            painter.graphics.drawLine(left, barY + 1, left, barY + barHeight - 3);
            painter.graphics.drawLine(left + boxWidth - 1, barY + tabHeight + 1, left + boxWidth - 1, barY + barHeight - 3);
            for (int i = 0; i < tabHeight; i++) {
                painter.graphics.drawLine(left + half - 2 + i, barY + i, left + half - 2 + i, barY + i);
            }
            painter.graphics.setColor(colors[27]);
            painter.graphics.drawLine(left + 2, barY + 1, left + half - 3, barY + 1);
            painter.graphics.drawLine(left + half + 3, barY + tabHeight + 1, left + boxWidth - 3, barY + tabHeight + 1);
            painter.graphics.drawLine(left + 1, barY + 1, left + 1, barY + barHeight - 3);
            painter.graphics.drawLine(left + boxWidth - 2, barY + tabHeight + 1, left + boxWidth - 2, barY + barHeight - 3);
            for (int i = 0; i < tabHeight; i++) {
                painter.graphics.drawLine(left + half - 2 + i, barY + 1 + i, left + half - 2 + i, barY + 1 + i);
            }
            int iconX = left + boxWidth / 4 - 4;
            int iconY = barY + (barHeight - 8) / 2;
            painter.graphics.setColor(isFocused ? colors[33] : colors[34]);
            // Chooses a different arrow code for an open menu than for a closed one.
            if (this.state == 1) {
                painter.drawArrow(iconX, iconY, 32);
            } else {
                painter.drawArrow(iconX, iconY, 16);
            }
            if (Device.isShadowSupported() && !Platform.getInstance().isSlow() && Device.hasAlpha()) {
                painter.saveClip();
                // Shadow for the tab
                painter.graphics.setClip(left - 2, barY - 2, half + 1, barHeight);
                painter.drawShadow(alphaShadow, left - 1, barY - 1, half + 2, barHeight + 2, 1);
                painter.drawShadow(depthShadow, left - 2, barY - 2, half + 4, barHeight + 4, 4);
                // Shadow for the rest of the bar
                int restWidth = boxWidth - (half + tabHeight);
                int restX = left + half + tabHeight - 4;
                painter.graphics.setClip(restX, barY + tabHeight - 2, restWidth + 7, bodyHeight);
                painter.drawShadow(alphaShadow, restX - 1, barY + tabHeight - 1, restWidth + 6, bodyHeight + 2, 1);
                painter.drawShadow(depthShadow, restX - 2, barY + tabHeight - 2, restWidth + 8, bodyHeight + 4, 4);
                painter.restoreClip();
                // Shadow along the slope of the tab
                int[] faintShadow = {0x19000000 | borderColor};
                painter.drawShadowLine(alphaShadow, left + half - 1, barY, restX, barY + tabHeight - 2);
                painter.drawShadowLine(depthShadow, left + half - 1, barY - 1, restX, barY + tabHeight - 3);
                painter.drawShadowLine(faintShadow, left + half, barY - 1, restX, barY + tabHeight - 4);
            }
        }

        // Marks the area from the box's top-left corner for repainting.
        Context.current().markDirty(painter, left, top, maxWidth + 1, totalHeight + 1, false);
        // Leaves the next level starting at the focused row and shifted right by the row width
        // less 2, so boxes overlap slightly.
        this.scrollY = savedY;
        this.scrollX += maxWidth - 2;
        // Empties the temporary level vector.
        levelItems.removeAllElements();
    }

    /**
     * Handles pointer events 0, 1 and 2; on 2 (release) the hit item or arrow is activated.
     */
    public final void handlePointer(int x, int y, int action) {
        switch (action) {
            case 0:
            case 1:
            case 2:
                {
                    if (this.selected != null) {
                        Vector candidates = new Vector();
                        // For a grid cell (kind 16) the level's first child stands in for the
                        // level. Candidates run from the innermost level outward, so the deepest
                        // box is tested first.
                        MenuItem i = this.selected.kind == 16 ? this.selected.parent.firstChild : this.selected;
                        do {
                            candidates.addElement(i);
                        } while ((i = i.parent) != null && i != this.root);

                        // The grid style also tests the back item and a kind 32 rectangle from the
                        // menu's top edge down to the bottom bar. A tap anywhere in that area
                        // returns 1001 and does not close the menu.
                        if (Theme.style == 1) {
                            if (this.selected.parent != null && this.selected.parent != this.root) {
                                candidates.addElement(this.context.backItem);
                            }
                            MenuItem area;
                            (area = new MenuItem()).x = (short) this.x;
                            area.y = (short) this.y;
                            area.width = (short) Context.screenWidth;
                            area.height = (short) (Context.bottomBar[0] - area.y);
                            area.kind = 32;
                            candidates.addElement(area);
                        }
                        int hit = -1;
                        // flags[0] records that a candidate missed, and flags[1] records that a
                        // later, outer candidate was hit after that. In that case the tap landed
                        // on a parent level and handlePointer asks for the larger repaint.
                        int[] flags = {0, 0};
                        while (candidates.size() != 0) {
                            hit = hitTest((MenuItem) candidates.elementAt(0), x, y);
                            if (flags[0] == 0 && hit == -1) {
                                flags[0] = 1;
                            }
                            if (hit < 0) {
                                candidates.removeElementAt(0);
                                continue;
                            }
                            if (flags[0] == 1) {
                                flags[1] = 1;
                            }
                            break;
                        }
                        candidates.removeAllElements();
                        int[] result;
                        // On release: no hit hides the menu, 998 and 999 act like keys 1 and 6,
                        // and 1000 acts like key 8, which activates the item hitTest just
                        // selected. The results 1001 and 10001 only cause a repaint.
                        if ((result = new int[]{hit, flags[1]})[0] == -1 && action == 2) {
                            hide();
                            result[1] = 1;
                        } else if (result[0] == 998 && action == 2) {
                            handleKey(1);
                        } else if (result[0] == 999 && action == 2) {
                            handleKey(6);
                        } else if (result[0] == 1000 && action == 2) {
                            handleKey(8);
                        }
                        // Requests 62 when the menu closed or an outer level was hit, otherwise
                        // 16.
                        this.context.requestPointerRepaint(result[1] == 0 ? 16 : 62);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns 1000 if an enabled item was hit (it becomes selected), 1001 for a disabled item or the menu area,
     * 998/999 for the up/down scroll zones, 10001 if a scroll zone is hit while a submenu is open, else -1.
     */
    private final int hitTest(MenuItem item, int x, int y) {
        if (item == null) {
            return -1;
        }
        int result = -1;
        if (item.kind == 16) {
            if (Util.contains(x, y, item.x, item.y, item.width, item.height)) {
                result = 1000;
                // Selecting here before returning lets handlePointer activate the item with
                // handleKey(8).
                this.selected = item;
                this.noSelectable = false;
            }
            return result;
        }
        if (item.kind == 32) {
            if (Util.contains(x, y, item.x, item.y, item.width, item.height)) {
                result = 1001;
            }
            return result;
        }
        if (item.kind == 18) {
            if (Util.contains(x, y, item.x, item.y, item.width, item.height)) {
                result = 1000;
                this.selected = item;
                this.noSelectable = false;
            }
            return result;
        }

        MenuItem first;
        MenuItem row = first = item.parent.firstChild;
        // Set by paintLevel only when this level was drawn with scroll arrows.
        boolean scrolling = item.parent.kind == 1;
        boolean firstVisible = true;
        // Each arrow zone is half the default font height, just above the first visible row or
        // just below the last.
        int arrowZone = Util.fontHeight(Context.defaultFont) >> 1;
        do {
            // Rows with x below 0 were not painted this time and cannot be hit.
            if (row.x >= 0) {
                if (scrolling) {
                    if (firstVisible && y >= row.y - arrowZone && y < row.y) {
                        // While this item's submenu is shown, its first child has bounds, so a tap
                        // in the arrow zone returns 10001 and handlePointer does nothing with it.
                        if (item.firstChild != null && item.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 998;
                    }
                    // A row is the last visible one when the row after it has no bounds.
                    if (row.next.x < 0 && y >= row.y + row.height && y < row.y + row.height + arrowZone) {
                        if (item.firstChild != null && item.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 999;
                    }
                    firstVisible = false;
                }
                // A disabled row returns 1001, so the tap is taken but the selection does not
                // change.
                if (Util.contains(x, y, row.x, row.y, row.width, row.height)) {
                    if (row.enabled) {
                        result = 1000;
                        this.selected = row;
                        this.noSelectable = false;
                        return result;
                    }
                    return 1001;
                }
            }
        } while ((row = row.next) != first);
        return result;
    }

    /**
     * Menu key handler: number keys pick an item directly, navigation keys move the selection.
     */
    public final void handleKey(int key) {
        if (this.selected == null) {
            if (this.state == 1) {
                hide();
            }
            return;
        }

        boolean consumed = true;
        // A level with no enabled item only accepts 2 or '*' to go to the parent and -7 to close.
        if (this.noSelectable) {
            if (key == 2 || key == 42) {
                moveSelection(-1);
                this.noSelectable = false;
            }
            if (-7 == key) {
                hide();
                this.noSelectable = false;
            }
        } else if (Keys.isCharKey(key)) {
            // '*' and '#' move up and down the tree, except in mode -125 where keyChars makes them
            // direct item keys.
            if (this.mode != -125 && (key == 35 || key == 42)) {
                moveSelection(key == 42 ? -1 : 1);
            } else {
                Vector level = siblings(this.selected);
                int index;
                // Example: key '3' in mode 0 is index 2 in "123456789", so it picks the third
                // non-separator sibling if there is one. Keys not in the string, or past the end
                // of the level, leave the menu untouched.
                if ((index = this.mode == -125 ? keyChars.indexOf(key) : "123456789".indexOf(key)) == -1 || index >= level.size()) {
                    return;
                }
                MenuItem item;
                if (!(item = (MenuItem) level.elementAt(index)).enabled) {
                    return;
                }
                this.selected = item;
                // Mode -125 closes the menu and passes the item's id to selectOption. Other modes
                // run a leaf's command or descend into the item's submenu.
                if (this.mode == -125) {
                    hide();
                    this.context.activeScreen().selectOption(this.selected.id);
                } else {
                    byte command = this.selected.type;
                    if (this.selected.firstChild == null) {
                        hide();
                        if (ItemList.isTouchLayout()) {
                            this.context.activeScreen().restoreFocus();
                        }
                        execute(command, (byte) this.selected.id);
                    } else {
                        moveSelection(1);
                    }
                }
                // Empties the temporary level vector.
                level.removeAllElements();
            }
        } else if (Theme.style == 1) {
            if (!this.noSelectable && this.selected != null) {
                MenuItem candidate;
                switch (key) {
                    case -7:
                        hide();
                        break;
                    case -6:
                    case 8:
                        moveToFirstOrNext();
                        break;
                    case 1:
                        // Steps backwards until it finds an enabled item with the same x, which in
                        // the grid is the nearest cell above in the same column. Coming back round
                        // to the selected item means nothing matched.
                        for (candidate = this.selected.prev; this.selected != candidate; candidate = candidate.prev) {
                            if (candidate.x == this.selected.x && candidate.enabled) {
                                this.selected = candidate;
                                break;
                            }
                        }
                        break;
                    case 2:
                        // Keys 2 and 5 step to the previous or next enabled item regardless of
                        // column.
                        for (candidate = this.selected.prev; this.selected != candidate; candidate = candidate.prev) {
                            if (candidate.enabled) {
                                this.selected = candidate;
                                break;
                            }
                        }
                        break;
                    case 5:
                        for (candidate = this.selected.next; this.selected != candidate; candidate = candidate.next) {
                            if (candidate.enabled) {
                                this.selected = candidate;
                                break;
                            }
                        }
                        break;
                    case 6:
                        // The column-matching walk forwards, finding the nearest enabled cell
                        // below.
                        for (candidate = this.selected.next; this.selected != candidate; candidate = candidate.next) {
                            if (candidate.x == this.selected.x && candidate.enabled) {
                                this.selected = candidate;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                this.context.requestRepaint(16);
            }
        } else {
            // List style: 1 and 6 step through enabled siblings, 2 goes to the parent, 5 descends,
            // and -6 or 8 activate. Keys that leave consumed false get the full repaint only when
            // shadows are supported and the device is not slow.
            switch (key) {
                case -7:
                    hide();
                    break;
                case -6:
                case 8:
                case 53:
                    moveToFirstOrNext();
                    break;
                case 1:
                case 50:
                    scrollSelection(-1);
                    consumed = false;
                    break;
                case 2:
                case 52:
                    moveSelection(-1);
                    break;
                case 5:
                case 54:
                    moveSelection(1);
                    consumed = false;
                    break;
                case 6:
                case 56:
                    scrollSelection(1);
                    consumed = false;
                    break;
                default:
                    break;
            }
        }

        // Without this flush, the repaint requested above would wait for the next event.
        if (consumed || Device.isShadowSupported() && !Platform.getInstance().isSlow()) {
            this.context.requestRepaint(62);
        }
        this.context.serviceRepaints();
    }

    /** Activates the selected item: runs its command or opens its submenu. */
    private void moveToFirstOrNext() {
        if (this.selected != null && this.selected.enabled) {
            if (this.mode == -125) {
                hide();
                this.context.activeScreen().activateOption(this.selected.id, new int[1]);
                return;
            }
            byte command = this.selected.type;
            if (this.selected.kind == 16) {
                moveSelection(-1);
                return;
            }
            if (this.selected.firstChild == null) {
                hide();
                // In touch layout focus returns to the active screen before the command runs.
                if (ItemList.isTouchLayout()) {
                    this.context.activeScreen().restoreFocus();
                }
                if (command != -128) {
                    execute(command, (byte) this.selected.id);
                    if (this.mode == 0) {
                        // Shows a hint about the hotkey of the command once
                        if (this.showHotkeyHint) {
                            // The two arrays are paired by position. Example: command 14 is at
                            // index 3, so string 447 is shown. Commands not listed show no hint
                            // and leave the flag set.
                            int[] commands = {1, 11, 12, 14, 23, 21, 4, 28, 13};
                            int[] hintIds = {444, 445, 446, 447, 448, 449, 450, 451, 452};
                            boolean found = false;
                            int index = -1;
                            for (int i = 0; i < commands.length; i++) {
                                if (command == commands[i]) {
                                    found = true;
                                    index = i;
                                    break;
                                }
                            }
                            if (found) {
                                this.context.showHint(StringTable.get(hintIds[index]));
                                this.showHotkeyHint = false;
                            }
                        }
                    }
                }
            } else {
                moveSelection(1);
            }
        }
    }

    /** Passes the command to the context; menus with a negative mode pass the mode as first argument. */
    private void execute(byte command, byte id) {
        if (this.mode >= 0) {
            this.context.executeCommand(command, id, null);
            return;
        }
        this.context.executeCommand(this.mode, command, null);
    }

    /**
     * Moves selection to the first child (1) or to the parent (-1); closes the menu when there is nowhere to go.
     */
    private void moveSelection(int direction) {
        if ((direction != -1 && direction != 1) || this.selected == null) {
            return;
        }

        if (direction == 1) {
            if (this.selected.firstChild != null) {
                this.selected = this.selected.firstChild;
                updateEnabled();
            } else if (this.mode == 0 && this.selected.firstChild == null) {
                hide();
                this.context.requestRepaint(62);
            }
            this.context.requestRepaint(16);
        } else if (direction == -1 && this.selected.parent != null) {
            if (this.selected.parent != this.root) {
                this.selected = this.selected.parent;
            } else {
                hide();
                this.context.requestRepaint(62);
            }
        }

        if (Theme.style == 1) {
            // Keeps the back item in the grid pointing at the level now shown.
            this.context.backItem.parent = this.selected.parent;
        }
    }

    /** Moves selection to the next (1) or previous (-1) enabled sibling. */
    private void scrollSelection(int direction) {
        if (this.noSelectable) {
            return;
        }
        if ((direction != -1 && direction != 1) || this.selected == null) {
            return;
        }
        do {
            if (direction == 1) {
                this.selected = this.selected.next;
            } else if (direction == -1) {
                this.selected = this.selected.prev;
            }
        } while (!this.selected.enabled);
        this.context.requestRepaint(16);
    }

    /**
     * Needs `list` set by open(). The saved commands go back, the list loses its menu reference
     * only if that reference is this menu, and x and y return to -1 so the next show lays out from
     * scratch.
     */
    public final void hide() {
        this.state = 0;
        this.list.setCommands(this.savedLeftCommand, this.savedRightCommand);
        if (this.list.menu == this) {
            this.list.menu = null;
        }
        this.list = null;
        this.y = -1;
        this.x = -1;
        // A mode 1 menu loses all its items each time it closes.
        if (this.mode == 1) {
            clear();
        }
    }

    /**
     * The order matters: list must be set before updateEnabled, which reads the list's form, and
     * the list's commands are saved before being replaced by select and cancel.
     */
    public final void open(ItemList list) {
        this.list = list;
        this.selected = this.root.firstChild;
        this.savedLeftCommand = list.getLeftCommand();
        this.savedRightCommand = list.getRightCommand();
        this.state = 1;
        list.setCommands(this.context.selectCommand, this.context.cancelCommand);
        updateEnabled();
    }

    /**
     * Marks every item as not shown, so only what is painted next can be hit.
     */
    private final void refreshLayout() {
        resetBounds(this.root);
    }

    /**
     * Recurses into the first child, then along the next chain until it would wrap to the level's
     * head. Recursion depth therefore grows with the number of siblings as well as with tree
     * depth.
     */
    private final void resetBounds(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        if (menuItem.firstChild != null) {
            resetBounds(menuItem.firstChild);
        }
        if (menuItem.next != null && menuItem.next != menuItem.parent.firstChild) {
            resetBounds(menuItem.next);
        }
        menuItem.width = -1;
        menuItem.height = -1;
        menuItem.y = -1;
        menuItem.x = -1;
    }

    /**
     * Clear all items in menu
     */
    public final void clear() {
        if (this.state == 1) {
            hide();
        }
        for (int i = 0; i < this.items.size(); i++) {
            MenuItem item;
            (item = (MenuItem) this.items.elementAt(i)).label = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }
        this.items.removeAllElements();
        this.root.firstChild = null;
        this.state = 0;
    }

    /**
     * Collects the siblings of the given item, starting with the first child of its parent.
     * Separators are skipped.
     */
    private static Vector siblings(MenuItem item) {
        Vector result = new Vector(10);
        MenuItem sibling = item.parent.firstChild;
        do {
            if (sibling.type != -126) {
                result.addElement(sibling);
            }
        } while ((sibling = sibling.next) != item.parent.firstChild);
        return result;
    }

    /** Updates which items of the current level are enabled and selects the first enabled one. */
    private final void updateEnabled() {
        Vector itemList = siblings(this.selected);
        Form form = this.list.getForm();
        for (int i = 0; i < itemList.size(); i++) {
            MenuItem item = (MenuItem) itemList.elementAt(i);
            switch (this.mode) {
                // Types 1, 3 and 5 need some input text, unless inputMode is 2.
                case -126:
                    item.enabled = true;
                    switch (item.type) {
                        case 1:
                        case 3:
                        case 5:
                            if (this.context.inputText.length() <= 0 && this.context.inputMode != 2) {
                                item.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Applies the general rules, using the command that KeyMapCanvas maps from the
                // item's id instead of the item type.
                case -125:
                    item.enabled = true;
                    updateItemEnabled(item, form, KeyMapCanvas.keyToCode(item.id));
                    break;
                case -122:
                    {
                        item.enabled = true;
                        Account account = Session.current.currentAccount();
                        // Without an account the role stays -2, so role checks treat it as no
                        // account.
                        byte role = -2;
                        if (account != null) {
                            role = account.role;
                        }
                        switch (item.type) {
                            case 1:
                            case 3:
                                if (account == null) {
                                    item.enabled = false;
                                }
                                break;
                            case 10:
                                // Type 10 is disabled for roles 1 and 3; types 11, 32 and 33 for
                                // roles -1 and 0; all of them without an account.
                                if (account == null || role == 1 || role == 3) {
                                    item.enabled = false;
                                }
                                break;
                            case 11:
                                if (account == null || role == -1 || role == 0) {
                                    item.enabled = false;
                                }
                                break;
                            case 13:
                                if (account == null) {
                                    item.enabled = false;
                                }
                                break;
                            case 14:
                                if (!Session.hasPermission(2)) {
                                    item.enabled = false;
                                }
                                break;
                            case 17:
                            case 18:
                                if (!Session.hasPermission(1)) {
                                    item.enabled = false;
                                }
                                break;
                            case 32:
                            case 33:
                                if (account == null || role == -1 || role == 0) {
                                    item.enabled = false;
                                }
                                break;
                            case 34:
                                // Type 34 needs role 2 together with either ownership or a
                                // privileged device.
                                if (!(role == 2 && (Session.current.isOwner((Account) null) || Device.isPrivileged()))) {
                                    item.enabled = false;
                                }
                                break;
                            case 63:
                                // Type 63 needs both newPostsMode 1 and a selected forum the
                                // context can open.
                                if (Settings.newPostsMode != 1) {
                                    item.enabled = false;
                                }
                                if (!Context.canOpen(Session.current.selectedForum())) {
                                    item.enabled = false;
                                }
                                break;
                            case 64:
                                // Type 64 needs a non-empty list with an entry before the start.
                                if (this.list.isEmpty() || this.list.nextIndex(-1) == -1) {
                                    item.enabled = false;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case -121:
                    item.enabled = true;
                    switch (item.type) {
                        case 0:
                        case 102:
                            // Assumes the active screen's view is a FileBrowserScreen; types 0 and
                            // 102 need it writable, and type 3 needs a level to go up to.
                            if (!((FileBrowserScreen) this.context.activeScreen().view).isWritable()) {
                                item.enabled = false;
                            }
                            break;
                        case 3:
                            if (!((FileBrowserScreen) this.context.activeScreen().view).canGoUp()) {
                                item.enabled = false;
                            }
                            break;
                        case 103:
                            {
                                Form screenForm;
                                byte[] data;
                                // Type 103 needs form data that Codec can decode with the form's
                                // encoding.
                                if ((data = (byte[]) (screenForm = this.context.activeScreen().list.getForm()).getData()) == null) {
                                    item.enabled = false;
                                }
                                if (Codec.decode(screenForm.encoding, data, 2) == null) {
                                    item.enabled = false;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case -120:
                    {
                        item.enabled = true;
                        MenuItem node = null;
                        // A tree node carrying flag 2 is treated as no node.
                        if (form.view instanceof ItemTree && (node = ((ItemTree) form.view).selectedItem()) != null && Util.hasFlag(node.kind, 2)) {
                            node = null;
                        }
                        switch (item.type) {
                            case 2:
                            case 13:
                                // Types 2 and 13 need a previous neighbour, types 3 and 14 a next
                                // one, type 4 at least two tree entries, and type 6 a node without
                                // flag 1.
                                if (node == null || ItemTree.neighbor(node, -1) == null) {
                                    item.enabled = false;
                                }
                                break;
                            case 3:
                            case 14:
                                if (node == null || ItemTree.neighbor(node, 1) == null) {
                                    item.enabled = false;
                                }
                                break;
                            case 4:
                                if (ItemTree.entries.size() < 2) {
                                    item.enabled = false;
                                }
                                break;
                            case 6:
                                if (node == null || Util.hasFlag(node.kind, 1)) {
                                    item.enabled = false;
                                }
                                break;
                            case 7:
                                if (this.list.isEmpty() || this.list.nextIndex(-1) == -1) {
                                    item.enabled = false;
                                }
                                break;
                            case 11:
                            case 12:
                            case 15:
                                if (node == null) {
                                    item.enabled = false;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 0:
                case 1:
                    // Passing -1 makes updateItemEnabled use the item's own type as the command.
                    updateItemEnabled(item, form, -1);
                    break;
                default:
                    break;
            }
        }

        // Sets first selectable item, or sets the flag if none is found
        boolean found = false;
        // Separators are already left out of itemList, so they are never chosen here.
        for (int j = 0; j < itemList.size(); j++) {
            if (((MenuItem) itemList.elementAt(j)).enabled) {
                this.selected = (MenuItem) itemList.elementAt(j);
                found = true;
                break;
            }
        }
        this.noSelectable = !found;
        itemList.removeAllElements();
    }

    /**
     * Enables or disables an item for the given command; -1 takes the item's own command.
     */
    private final void updateItemEnabled(MenuItem menuItem, Form form, int command) {
        menuItem.enabled = true;
        // Read up front even though only command 47 looks at the cell's first byte.
        byte[] cell = Form.cellData(form.cells, form.focusIndex);
        if (command == -1) {
            command = menuItem.type;
        }

        switch (command) {
            case -127:
            case -103:
            case 0:
            case 1:
            case 5:
            case 23:
            case 33:
            case 34:
            case 38:
            case 66:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 98:
            case 102:
            case 122:
                return;
            case 8:
                // Needs something in the history and no edit in progress.
                if (Context.history.size() > 0 && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 9:
                // Needs an external link and a non-blank Settings value 2.
                if (form.link != null && !Text.isInternal(form.link) && !Util.isBlank(Settings.values[2])) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 11:
                // Needs a non-empty list, either an anchor or an entry after the start, and no
                // edit.
                if (!this.list.isEmpty() && (form.anchor != null || this.list.nextIndex(1) != -1) && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 12:
                if (!this.list.isEmpty() && this.list.nextIndex(-1) != -1 && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 14:
                if (!this.list.isEmpty() && form != null && form.header != null && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 21:
            case 22:
                // These commands are disabled while one screen or none is open.
                if (this.context.screens.size() <= 1) {
                    break;
                }
                return;
            case 24:
                if (this.context.screens.size() <= 1) {
                    break;
                }
                return;
            case 25:
                if (this.context.screens.size() <= 1) {
                    break;
                }
                return;
            case 91:
                // Disabled while editing; otherwise it needs the same selected text as command 28.
                if (this.list.isEditing()) {
                    menuItem.enabled = false;
                    return;
                }
                // falls through
            case 28:
                {
                    String text;
                    // Needs selected text that is non-empty and printable.
                    if ((text = form.selectedText()) == null || !Text.isPrintable(text) || text.length() == 0) {
                        menuItem.enabled = false;
                    }
                    return;
                }
            case 36:
                {
                    // With no edit in progress, the first value of the focused cell must be an
                    // input type, the form must lack flag 3 and previewMode must not be 0. The
                    // form must also be expanded, or the int read at offset 5 of that value must
                    // exceed the content width.
                    if (form != null && form.cells != null && form.focusIndex != -1 && !this.list.isEditing()) {
                        Vector values;
                        if ((values = form.cellValues(form.cells, form.focusIndex, 0)) != null && values.size() > 0) {
                            byte[] value;
                            int length = Bytes.readInt(value = (byte[]) values.elementAt(0), 5);
                            if (!Form.isInputType(value[0]) || form.hasFlag(3) || Theme.previewMode == 0
                                    || !form.isExpanded() && (this.list.isEditing() || length <= Context.contentWidth)) {
                                menuItem.enabled = false;
                            }
                            return;
                        }
                        menuItem.enabled = false;
                        return;
                    }
                    menuItem.enabled = false;
                    return;
                }
            case 47:
                // Needs a focused cell whose first byte is 14, no edit and no form flag 14.
                if (form != null && form.cells != null && form.focusIndex != -1 && cell[0] == 14 && !this.list.isEditing() && !form.hasFlag(14)
                        && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 48:
                if (form.link != null && form.cells != null && form.focusIndex != -1 && !Text.isInternal(form.link) && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 56:
                // Each text-size command is disabled when that size is already set or an edit is
                // in progress.
                if (Theme.textSize != 2 && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 57:
                if (Theme.textSize != 1 && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 58:
                if (Theme.textSize != 0 && !this.list.isEditing()) {
                    return;
                }
                menuItem.enabled = false;
                return;
            case 61:
            case 65:
                // Needs previewMode other than 0, a focused collapsible cell whose first byte is
                // 14, and no edit.
                if (Theme.previewMode != 0 && form != null && form.cells != null && form.focusIndex != -1 && !this.list.isEditing()) {
                    if (Form.cellData(form.cells, form.focusIndex)[0] == 14 && form.isCollapsible(form.cells, form.focusIndex)) {
                        return;
                    }
                    menuItem.enabled = false;
                    return;
                }
                menuItem.enabled = false;
                return;
            case 63:
                {
                    String link;
                    // Needs a link that is not an email address, and no edit.
                    if ((link = form.link) != null && !Text.isEmail(link) && !this.list.isEditing()) {
                        return;
                    }
                    menuItem.enabled = false;
                    return;
                }
            case 67:
                // Layout and colour-scheme commands are disabled when the setting already has that
                // value, which greys out the current choice.
                if (Theme.layout == 0) {
                    break;
                }
                return;
            case 68:
                if (Theme.layout == 1) {
                    break;
                }
                return;
            case 75:
                if (Theme.colorScheme == 0) {
                    break;
                }
                return;
            case 76:
                if (Theme.colorScheme == 1) {
                    break;
                }
                return;
            case 77:
                if (Theme.colorScheme == 2) {
                    break;
                }
                return;
            case 78:
                if (Theme.colorScheme == 3) {
                    break;
                }
                return;
            case 79:
                if (Theme.colorScheme == 4) {
                    break;
                }
                return;
            case 89:
                // Needs the platform to report availability, no edit and a selection in the list.
                if (Platform.getInstance().isAvailable() && !this.list.isEditing() && this.list.hasSelection(false)) {
                    return;
                }
                menuItem.enabled = false;
                return;
            default:
                // Any other command needs no edit and a selection in the list.
                if (!this.list.isEditing() && this.list.hasSelection(false)) {
                    return;
                }
                break;
        }
        menuItem.enabled = false;
    }
}

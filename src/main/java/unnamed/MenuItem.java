package unnamed;

/**
 * Node of a menu tree. The children of an item form a circular list through next and prev.
 * Bounds are -1 until the item is laid out.
 */
public final class MenuItem {
    public String label;
    public int id;
    /** The command the item runs. */
    public byte type;
    /** Drawing and hit-test kind: 1 scrolling level, 16 grid back cell, 18 touch tab, 32 area. */
    public byte kind;
    public boolean enabled = true;
    public MenuItem parent;
    public MenuItem firstChild;
    public MenuItem next;
    public MenuItem prev;
    public short x = -1;
    public short y = -1;
    public short width = -1;
    public short height = -1;
}

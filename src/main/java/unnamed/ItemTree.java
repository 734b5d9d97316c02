package unnamed;

import java.util.Vector;

/**
 * A tree view of MenuItem nodes. Siblings form a circular list (the last child's next is the
 * parent's first child), but neighbor treats both ends as ends.
 */
public class ItemTree {

    /** Every node of the tree. */
    public static Vector entries = new Vector();

    /** The selected node, or null. */
    public MenuItem selected;

    public MenuItem selectedItem() {
        return this.selected;
    }

    /**
     * Returns the previous (dir -1) or next (dir 1) sibling of node, or null when node is first
     * or last among its siblings or has no parent.
     */
    public static MenuItem neighbor(MenuItem node, int dir) {
        MenuItem parent = node.parent;
        if (parent == null) {
            return null;
        }
        if (dir < 0) {
            return node == parent.firstChild ? null : node.prev;
        }
        return node.next == parent.firstChild ? null : node.next;
    }
}

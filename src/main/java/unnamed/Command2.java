package unnamed;

/**
 * Soft-key command of a window. Commands are compared by identity; the label is drawn in the
 * bottom bar.
 */
public final class Command2 {
    public String label;
    public short id;

    public Command2(String label, short id) {
        this.label = label;
        this.id = id;
    }
}

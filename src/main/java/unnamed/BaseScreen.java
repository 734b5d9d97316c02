package unnamed;

/**
 * A view shown inside a window ({@link Context}): it gets the window's keys and the commands of
 * its menu.
 */
public abstract class BaseScreen {
    /** The window the view is shown in. */
    protected Context display;
    /** The list of the window that opened this view. */
    protected ItemList list;
    /** The options menu of the view. */
    public Menu menu;
    protected String path;
    protected Command2 selectCommand;
    protected Command2 exitCommand;

    public BaseScreen(Context display, ItemList list) {
        this.display = display;
        this.list = list;
    }

    public abstract void handleCommand(byte cmd);

    public abstract void handleKeyEvent(int key, int[] mods);
}

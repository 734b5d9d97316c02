package unnamed;

/**
 * A dialog of a window: a yes/no query that runs its command again on the view when accepted, or
 * a plain popup that any key closes.
 */
public final class Dialog {
    /** 1 while shown. */
    public int state = 0;
    private Context owner;
    private String text;
    /** The command a query confirms; 0 for a plain popup. */
    private byte command;

    public Dialog(Context owner) {
        this.owner = owner;
    }

    /** Shows the text; a command other than 0 makes it a yes/no query for that command. */
    public void open(String text, byte command) {
        this.text = text;
        this.command = command;
        this.state = 1;
        Context.refresh();
    }

    /** Left soft key accepts and right cancels a query; any key closes a plain popup. */
    public void keyPressed(int key) {
        if (this.command == 0) {
            this.state = 0;
        } else if (key == -6) {
            accept(this.owner);
        } else if (key == -7) {
            cancel();
        }
        Context.refresh();
    }

    /**
     * Runs the confirmed command again on the window's view. On a closed dialog the left soft key
     * goes on to the window, which opens its menu.
     */
    public void accept(Context window) {
        if (this.state != 1) {
            window.dispatchKey(-6, new int[1]);
            return;
        }
        this.state = 0;
        if (this.command != 0 && window.view != null) {
            window.confirmed = this.command;
            window.view.handleCommand(this.command);
        }
    }

    public void cancel() {
        this.state = 0;
    }

    void paint(Painter painter) {
        paintBox(painter, this.text);
    }

    /** Draws a text in a framed box in the middle of the screen. */
    static void paintBox(Painter painter, String text) {
        int width = Context.screenWidth - 16;
        char[][] lines = Util.wrapText(text, width - 8, Util.getFont(Context.font), -1);
        int lineHeight = Util.fontHeight(Context.font);
        int height = lines.length * lineHeight + 8;
        int top = (Context.bottomBar[0] - height) / 2;
        painter.setColor(Theme.colors[26]);
        painter.fillRect(8, top, width, height);
        painter.setColor(Theme.colors[28]);
        painter.drawFrame(8, top, width, height, 0, false);
        painter.setColor(Theme.colors[33]);
        painter.setFont(Util.getFont(Context.font));
        for (int i = 0; i < lines.length; i++) {
            painter.drawChars(lines[i], 0, lines[i].length, 12, top + 4 + i * lineHeight);
        }
    }
}

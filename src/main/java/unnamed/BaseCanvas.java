package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints through a {@link Painter} and hands keys on with arrows and fire given as
 * game actions (1 up, 6 down, 2 left, 5 right, 8 fire); soft keys and character keys pass as they
 * are.
 */
public abstract class BaseCanvas extends Canvas {

    protected void paint(Graphics g) {
        drawScreen(new Painter(g));
    }

    protected abstract void drawScreen(Painter painter);

    protected abstract void onKey(int keyCode);

    protected void keyPressed(int keyCode) {
        if (keyCode < 0 && keyCode != -6 && keyCode != -7 && keyCode != -8) {
            int action = getGameAction(keyCode);
            if (action != 0) {
                keyCode = action;
            }
        }
        onKey(keyCode);
    }

    public void requestRedraw() {
        repaint();
    }
}

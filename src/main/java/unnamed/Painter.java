package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics with the program's drawing calls: aligned, clipped and wrapped text,
 * gradients, frames, arrows and alpha shadows. Alignment values are 1 (left or top) and
 * 2 (centre).
 */
public final class Painter {

    /** The wrapped Graphics, for plain calls. */
    public Graphics graphics;
    private Font font = Font.getDefaultFont();
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int savedColor;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public void setFont(Font font) {
        this.font = font;
        this.graphics.setFont(font);
    }

    /** The font last set, the default font before any. */
    public Font getFont() {
        return this.font;
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x, y, anchor);
    }

    public void drawString(String s, int x, int y, int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    /** Draws len characters from off with their top left corner at (x, y). */
    public void drawChars(char[] data, int off, int len, int x, int y) {
        this.graphics.drawChars(data, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Remembers the clip for restoreClip. */
    public void saveClip() {
        this.clipX = this.graphics.getClipX();
        this.clipY = this.graphics.getClipY();
        this.clipWidth = this.graphics.getClipWidth();
        this.clipHeight = this.graphics.getClipHeight();
    }

    public void restoreClip() {
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /** Remembers the colour for restoreColor. */
    public void saveColor() {
        this.savedColor = this.graphics.getColor();
    }

    public void restoreColor() {
        this.graphics.setColor(this.savedColor);
    }

    /**
     * Draws the text aligned in the box (hAlign and vAlign: 1 left/top, 2 centre). With clip the
     * drawing is kept inside the box.
     */
    public void drawText(String text, int x, int y, int width, int height, int hAlign, int vAlign, boolean clip) {
        if (text == null) {
            return;
        }
        int tx = hAlign == 2 ? x + (width - this.font.stringWidth(text)) / 2 : x;
        int ty = vAlign == 2 ? y + (height - this.font.getHeight()) / 2 : y;
        if (!clip) {
            this.graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Graphics g = this.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Like drawText for the text from index start on, cut and ended with the ellipsis when it is
     * wider than the box.
     */
    public void drawTextClipped(String text, int x, int y, int width, int height, int hAlign, int vAlign,
            String ellipsis, boolean clip, int start) {
        if (text == null) {
            return;
        }
        if (start > 0) {
            text = start < text.length() ? text.substring(start) : "";
        }
        if (this.font.stringWidth(text) > width) {
            String tail = ellipsis == null ? "" : ellipsis;
            int room = width - this.font.stringWidth(tail);
            int n = text.length();
            while (n > 0 && this.font.substringWidth(text, 0, n) > room) {
                n--;
            }
            text = text.substring(0, n) + tail;
        }
        drawText(text, x, y, width, height, hAlign, vAlign, clip);
    }

    /**
     * Wraps the text to the width in the current font and draws the lines that fit in the box.
     * Returns the number of wrapped lines, whether or not all fit; 0 for empty text.
     */
    public int drawWrapped(char[] text, int x, int y, int width, int height) {
        if (text == null || text.length == 0) {
            return 0;
        }
        char[][] lines = Util.wrapText(new String(text), width, this.font, -1);
        // Lines spread over the box when it is taller than the text, never closer than the font.
        int step = Math.max(this.font.getHeight(), height / lines.length);
        for (int i = 0; i < lines.length && (i + 1) * step <= height; i++) {
            drawChars(lines[i], 0, lines[i].length, x, y + i * step);
        }
        return lines.length;
    }

    /**
     * Fills the box with count horizontal bands of equal height, top to bottom, in the colours
     * colors[offset] to colors[offset + count - 1]. One colour is a flat fill.
     */
    public void fillGradient(int x, int y, int width, int height, int[] colors, int offset, int count) {
        for (int i = 0; i < count; i++) {
            int top = y + height * i / count;
            int bottom = y + height * (i + 1) / count;
            if (bottom > top) {
                this.graphics.setColor(colors[offset + i]);
                this.graphics.fillRect(x, top, width, bottom - top);
            }
        }
    }

    /**
     * Draws a frame in the current colour: style 0 has rounded corners (the corner pixels are
     * left out), style 1 square ones. With filled the inside is filled as well.
     */
    public void drawFrame(int x, int y, int width, int height, int style, boolean filled) {
        Graphics g = this.graphics;
        if (filled) {
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        if (style == 1) {
            g.drawRect(x, y, width - 1, height - 1);
            return;
        }
        int right = x + width - 1;
        int bottom = y + height - 1;
        g.drawLine(x + 1, y, right - 1, y);
        g.drawLine(x + 1, bottom, right - 1, bottom);
        g.drawLine(x, y + 1, x, bottom - 1);
        g.drawLine(right, y + 1, right, bottom - 1);
    }

    /** Draws a line in the current colour, dotted when asked. */
    public void drawSegment(int x1, int y1, int x2, int y2, boolean dotted) {
        if (dotted) {
            this.graphics.setStrokeStyle(Graphics.DOTTED);
        }
        this.graphics.drawLine(x1, y1, x2, y2);
        if (dotted) {
            this.graphics.setStrokeStyle(Graphics.SOLID);
        }
    }

    /** Draws an 8 pixel wide arrow in the current colour at (x, y): 16 points up, 32 down. */
    public void drawArrow(int x, int y, int direction) {
        if (direction == Graphics.TOP) {
            this.graphics.fillTriangle(x + 4, y + 2, x, y + 6, x + 8, y + 6);
        } else if (direction == Graphics.BOTTOM) {
            this.graphics.fillTriangle(x, y + 2, x + 8, y + 2, x + 4, y + 6);
        }
    }

    /**
     * Draws the outline of the box in the colour argb[0], alpha included. The corners are rounded
     * by leaving out inset pixels at each end of every side.
     */
    public void drawShadow(int[] argb, int x, int y, int width, int height, int inset) {
        int across = width - 2 * inset;
        int down = height - 2 * inset;
        int[] line = new int[Math.max(Math.max(across, down), 1)];
        for (int i = 0; i < line.length; i++) {
            line[i] = argb[0];
        }
        if (across > 0) {
            drawPixels(line, x + inset, y, across, 1);
            drawPixels(line, x + inset, y + height - 1, across, 1);
        }
        if (down > 0) {
            drawPixels(line, x, y + inset, 1, down);
            drawPixels(line, x + width - 1, y + inset, 1, down);
        }
    }

    /**
     * drawRGB of a run of equal pixels, cut to the clip and the screen, which not every host
     * applies itself (a clip set partly off the screen is kept as it was set).
     */
    private void drawPixels(int[] line, int x, int y, int width, int height) {
        Graphics g = this.graphics;
        int left = Math.max(Math.max(x, g.getClipX()), -g.getTranslateX());
        int top = Math.max(Math.max(y, g.getClipY()), -g.getTranslateY());
        int right = Math.min(Math.min(x + width, g.getClipX() + g.getClipWidth()), Context.screenWidth - g.getTranslateX());
        int bottom = Math.min(Math.min(y + height, g.getClipY() + g.getClipHeight()), Context.screenHeight - g.getTranslateY());
        if (left < right && top < bottom) {
            g.drawRGB(line, 0, height == 1 ? right - left : 1, left, top, right - left, bottom - top, true);
        }
    }

    /** Draws a line of pixels in the colour argb[0], alpha included. */
    public void drawShadowLine(int[] argb, int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int error = dx - dy;
        while (true) {
            drawPixels(argb, x1, y1, 1, 1);
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * error;
            if (e2 > -dy) {
                error -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                error += dx;
                y1 += sy;
            }
        }
    }
}

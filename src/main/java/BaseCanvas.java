import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game canvas: image loading, drawing of image regions and text, random numbers and
 * the small geometry helpers that GameScreen and Actor share. Everything draws with the top left
 * anchor.
 */
public abstract class BaseCanvas extends Canvas {

    /** Width of a wide (Chinese) glyph and height of a line in the game font; set by GameScreen. */
    public static int fontWidth = 12;
    public static int fontHeight = 12;

    private static final Random rand = new Random();

    /** Loads an image from the jar, or returns null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the w x h region of img at (sx, sy) with its top left corner at (x, y). */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        drawRegion(g, img, sx, sy, w, h, x, y, 0);
    }

    /** As above, with a Sprite transform (0 none, 1 mirror and rotate 180, 2 mirror). */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in the given colour. */
    public static void drawText(String s, Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws len characters of s from start in the current colour. */
    public static void drawText(String s, Graphics g, int start, int len, int x, int y) {
        g.drawSubstring(s, start, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks text into lines at each newline and wherever a line would pass 200 pixels; a line
     * that starts with '@' (an item icon marker) is kept whole.
     */
    public static String[] splitLines(String text) {
        Vector lines = new Vector();
        int perLine = 200 / fontWidth;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.length() > 0 && line.charAt(0) == '@') {
                lines.addElement(line);
            } else {
                for (int i = 0; i < line.length(); i += perLine) {
                    lines.addElement(line.substring(i, Math.min(line.length(), i + perLine)));
                }
            }
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** A random number from min up to, not including, max. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (rand.nextInt() >>> 1) % (max - min);
    }

    public static int absValue(int n) {
        return n < 0 ? -n : n;
    }

    /**
     * The sprite size for a car drawn on a screen row: 0 for the nearest rows, up to 3 for the
     * farthest.
     */
    public static int sizeIndex(int row) {
        if (row < 4) {
            return 0;
        }
        if (row < 8) {
            return 1;
        }
        return row < 12 ? 2 : 3;
    }

    /** Whether the point (px, py) lies in the w x h rectangle at (x, y). */
    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}

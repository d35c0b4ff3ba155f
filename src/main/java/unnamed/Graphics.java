/*
 * Keeps one MIDP Graphics and adds three independent save stacks on top of it: pushState/popState
 * for clip, translation, colour and font, saveClip/restoreClip for the clip alone, and
 * saveStyle/restoreStyle for colour and font. Each stack is an array that doubles when full, and a
 * pop on an empty stack is ignored, so calls must pair up in last-in, first-out order within each
 * stack. The box, gradient, panel and text helpers draw through the same object and put back the
 * colour or clip they change.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Wraps MIDP's Graphics with the drawing helpers of the browser. Text boxes take a horizontal and
 * a vertical alignment: 1 is left/top, 2 is centre and 3 is right/bottom.
 */
public class Graphics {
    public javax.microedition.lcdui.Graphics gfx;

    /**
     * Eight ints per pushState level, of which seven are used; 64 ints and 8 fonts give room for
     * eight levels before growing.
     */
    private int[] states = new int[64];
    private Font[] stateFonts = new Font[8];
    private int depth = 0;
    /**
     * Four ints per saveClip level, held in absolute coordinates.
     */
    private int[] clips = new int[32];
    private int clipDepth = 0;
    private int[] styles = new int[8];
    private Font[] styleFonts = new Font[8];
    private int styleDepth = 0;

    public Graphics(javax.microedition.lcdui.Graphics g) {
        gfx = g;
    }

    public final void setColor(int color) {
        gfx.setColor(color);
    }

    public final void setFont(Font font) {
        if (font != null) {
            gfx.setFont(font);
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        gfx.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        gfx.drawRect(x, y, w, h);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            gfx.drawImage(image, x, y, anchor);
        }
    }

    public final void drawString(String s, int x, int y, int anchor) {
        if (s != null) {
            gfx.drawString(s, x, y, anchor);
        }
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        gfx.drawChars(data, offset, length, x, y, 20);
    }

    /**
     * Pushes clip, translation, colour and font.
     */
    public final void pushState() {
        // Both arrays double together to keep 8 ints per font slot; for example at depth 8 the
        // check is 72 > 64, so states grows to 128 and stateFonts to 16.
        if ((depth + 1) * 8 > states.length) {
            int[] s = new int[states.length * 2];
            System.arraycopy(states, 0, s, 0, states.length);
            states = s;
            Font[] f = new Font[stateFonts.length * 2];
            System.arraycopy(stateFonts, 0, f, 0, stateFonts.length);
            stateFonts = f;
        }
        int i = depth * 8;
        states[i] = gfx.getClipX();
        states[i + 1] = gfx.getClipY();
        states[i + 2] = gfx.getClipWidth();
        states[i + 3] = gfx.getClipHeight();
        states[i + 4] = gfx.getTranslateX();
        states[i + 5] = gfx.getTranslateY();
        states[i + 6] = gfx.getColor();
        stateFonts[depth] = gfx.getFont();
        depth++;
    }

    public final void popState() {
        if (depth == 0) {
            return;
        }
        depth--;
        int i = depth * 8;
        // MIDP translate is relative, so the difference from the current origin is applied; this
        // comes before setClip because the saved clip was taken in the saved translation's
        // coordinates.
        gfx.translate(states[i + 4] - gfx.getTranslateX(), states[i + 5] - gfx.getTranslateY());
        gfx.setClip(states[i], states[i + 1], states[i + 2], states[i + 3]);
        gfx.setColor(states[i + 6]);
        gfx.setFont(stateFonts[depth]);
        // Clearing the slot drops the reference to the font.
        stateFonts[depth] = null;
    }

    public final void saveClip() {
        if ((clipDepth + 1) * 4 > clips.length) {
            int[] c = new int[clips.length * 2];
            System.arraycopy(clips, 0, c, 0, clips.length);
            clips = c;
        }
        int i = clipDepth * 4;
        // Adding the translation stores the clip in absolute terms, so restoreClip is correct even
        // if the origin moved between the two calls.
        clips[i] = gfx.getClipX() + gfx.getTranslateX();
        clips[i + 1] = gfx.getClipY() + gfx.getTranslateY();
        clips[i + 2] = gfx.getClipWidth();
        clips[i + 3] = gfx.getClipHeight();
        clipDepth++;
    }

    public final void restoreClip() {
        if (clipDepth == 0) {
            return;
        }
        clipDepth--;
        int i = clipDepth * 4;
        // Converts the absolute clip back into the coordinates of the current translation.
        gfx.setClip(clips[i] - gfx.getTranslateX(), clips[i + 1] - gfx.getTranslateY(), clips[i + 2], clips[i + 3]);
    }

    public final void saveStyle() {
        if (styleDepth == styles.length) {
            int[] s = new int[styles.length * 2];
            System.arraycopy(styles, 0, s, 0, styles.length);
            styles = s;
            Font[] f = new Font[styleFonts.length * 2];
            System.arraycopy(styleFonts, 0, f, 0, styleFonts.length);
            styleFonts = f;
        }
        styles[styleDepth] = gfx.getColor();
        styleFonts[styleDepth] = gfx.getFont();
        styleDepth++;
    }

    public final void restoreStyle() {
        if (styleDepth == 0) {
            return;
        }
        styleDepth--;
        gfx.setColor(styles[styleDepth]);
        gfx.setFont(styleFonts[styleDepth]);
        styleFonts[styleDepth] = null;
    }

    /**
     * Moves the origin to the absolute point (x, y).
     */
    public final void setOrigin(int x, int y) {
        // Example: with the origin at x 10, setOrigin(30, ...) translates by 20.
        gfx.translate(x - gfx.getTranslateX(), y - gfx.getTranslateY());
    }

    public final void beginBatch() {
    }

    public final void endBatch() {
    }

    /**
     * Outline (or filled) box with corners rounded by arc pixels.
     */
    public final void drawBox(int x, int y, int w, int h, int arc, boolean fill) {
        // arc serves as both the arc width and the arc height; 0 or less gives square corners.
        if (fill) {
            if (arc > 0) {
                gfx.fillRoundRect(x, y, w, h, arc, arc);
            } else {
                gfx.fillRect(x, y, w, h);
            }
        } else if (arc > 0) {
            gfx.drawRoundRect(x, y, w, h, arc, arc);
        } else {
            gfx.drawRect(x, y, w, h);
        }
    }

    /**
     * Fills the box with a gradient through colors[offset] .. colors[offset + count - 1], top to
     * bottom, or left to right when horizontal is set.
     */
    public final void fillGradient(int[] colors, int x, int y, int w, int h, boolean horizontal, int offset, int count) {
        if (w <= 0 || h <= 0 || colors == null) {
            return;
        }
        int saved = gfx.getColor();
        // With one colour requested, or only one available from offset, the box is filled flat in
        // colors[offset].
        if (count <= 1 || offset + 1 >= colors.length) {
            gfx.setColor(colors[offset]);
            gfx.fillRect(x, y, w, h);
            gfx.setColor(saved);
            return;
        }
        if (offset + count > colors.length) {
            count = colors.length - offset;
        }
        int span = horizontal ? w : h;
        int segments = count - 1;
        for (int i = 0; i < span; i++) {
            // pos is the place along the colours in 8-bit fixed point: for span 5 and three
            // colours, i 1 gives 128 (half way through the first pair), i 2 gives 256 and i 4
            // gives 512, which the clamp below maps to the last pair at frac 256, the final
            // colour.
            int pos = span > 1 ? i * segments * 256 / (span - 1) : 0;
            int seg = pos >> 8;
            if (seg >= segments) {
                seg = segments - 1;
            }
            int frac = pos - (seg << 8);
            // One line is drawn per pixel row, or per column when horizontal.
            gfx.setColor(blend(colors[offset + seg], colors[offset + seg + 1], frac));
            if (horizontal) {
                gfx.drawLine(x + i, y, x + i, y + h - 1);
            } else {
                gfx.drawLine(x, y + i, x + w - 1, y + i);
            }
        }
        gfx.setColor(saved);
    }

    private static int blend(int c1, int c2, int frac) {
        // Each channel moves from c1 toward c2 by frac/256; red 0 to 200 at frac 128 gives 100.
        // The top byte of both colours is dropped.
        int r = ((c1 >> 16) & 0xff) + ((((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * frac >> 8);
        int g = ((c1 >> 8) & 0xff) + ((((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * frac >> 8);
        int b = (c1 & 0xff) + (((c2 & 0xff) - (c1 & 0xff)) * frac >> 8);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Panel: a border in colors[offset] around a gradient of the following count - 1 colours.
     */
    public final void drawPanel(int[] colors, int x, int y, int w, int h, boolean horizontal, int offset, int count) {
        int saved = gfx.getColor();
        if (count > 1) {
            // The gradient is inset by one pixel on each side so the border drawn next surrounds
            // it.
            fillGradient(colors, x + 1, y + 1, w - 2, h - 2, horizontal, offset + 1, count - 1);
        }
        gfx.setColor(colors[offset]);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so w - 1 and h - 1 keep the outline
        // inside the w by h box.
        gfx.drawRect(x, y, w - 1, h - 1);
        gfx.setColor(saved);
    }

    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign) {
        drawText(s, x, y, w, h, halign, valign, null, false, 0);
    }

    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign, boolean clip, int lines) {
        drawText(s, x, y, w, h, halign, valign, null, clip, lines);
    }

    /**
     * Draws s in the box, cut to the box width with the given ellipsis; with clip set the text is
     * also clipped to the box.
     */
    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign, String ellipsis, boolean clip, int lines) {
        if (s == null) {
            return;
        }
        Font font = gfx.getFont();
        if (ellipsis != null) {
            s = truncate(s, font, w, ellipsis);
        }
        int tw = font.stringWidth(s);
        int tx = x;
        if (halign == 2) {
            // Example: a 40-pixel string in a box of width 100 is centred at x + 30; right
            // alignment puts it at x + 60.
            tx = x + ((w - tw) >> 1);
        } else if (halign == 3) {
            tx = x + w - tw;
        }
        int ty = y;
        if (valign == 2) {
            ty = y + ((h - font.getHeight()) >> 1);
        } else if (valign == 3) {
            ty = y + h - font.getHeight();
        }
        if (clip) {
            saveClip();
            // clipRect intersects with the existing clip, so the text stays inside both the box
            // and whatever clip was already set.
            gfx.clipRect(x, y, w, h);
            // Anchor 20 is TOP | LEFT, matching the top-left point worked out above.
            gfx.drawString(s, tx, ty, 20);
            restoreClip();
        } else {
            gfx.drawString(s, tx, ty, 20);
        }
    }

    public final void drawTruncated(String s, int x, int y, int w, int h, int halign, int valign, String ellipsis, boolean clip, int lines) {
        // A null ellipsis becomes "...", so this overload always shortens text that is too wide.
        drawText(s, x, y, w, h, halign, valign, ellipsis == null ? "..." : ellipsis, clip, lines);
    }

    private static String truncate(String s, Font font, int w, String ellipsis) {
        if (font.stringWidth(s) <= w) {
            return s;
        }
        int ew = font.stringWidth(ellipsis);
        int n = s.length();
        // Drops characters from the end until prefix plus ellipsis fits; if even the ellipsis
        // alone is wider than w, n reaches 0 and the result is just the ellipsis, still wider than
        // the box.
        while (n > 0 && font.substringWidth(s, 0, n) + ew > w) {
            n--;
        }
        return s.substring(0, n) + ellipsis;
    }
}

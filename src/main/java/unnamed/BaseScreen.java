package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas base of the browser screens: hands MIDP's Graphics on wrapped, and key and pointer
 * events on to the onKey and onPointer methods, keys mapped by mapKeyCode.
 */
public class BaseScreen extends Canvas {
    /** Parts of the screen to paint next; 0 paints all. */
    public int dirtyFlags;

    /**
     * Set only while paint runs, so requestRepaint can tell a call made from inside a paint.
     */
    private Thread paintThread;

    protected void paint(javax.microedition.lcdui.Graphics g) {
        paintThread = Thread.currentThread();
        try {
            // Each frame wraps MIDP's Graphics anew; the finally clears paintThread even when
            // painting throws.
            paint(new Graphics(g));
        } finally {
            paintThread = null;
        }
    }

    public void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
    }

    /**
     * Asks for another frame. Called at the end of a paint it asks only when something new was
     * marked during that paint.
     */
    public void requestRepaint() {
        // Inside a paint with nothing marked, no new frame is asked for, which keeps paint from
        // scheduling itself endlessly.
        if (paintThread == Thread.currentThread() && dirtyFlags == 0) {
            return;
        }
        repaint();
    }

    public void update() {
        repaint();
    }

    /**
     * Maps device key codes to the codes the browser handles: digits, '*' and '#' stay, the
     * navigation keys become their game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), the soft
     * keys become -6 (left) and -7 (right). Mapped codes map to themselves.
     */
    public int mapKeyCode(int keyCode) {
        // '0' to '9' are 48 to 57, '#' is 35 and '*' is 42.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        switch (keyCode) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
            // Codes already in the browser's set pass through, so mapping a mapped code changes
            // nothing.
            case -6:
            case -7:
            case -8:
                return keyCode;
            // Other device codes for the left soft key.
            case -21:
            case 21:
            case -202:
            case 57345:
                return -6;
            // Other device codes for the right soft key.
            case -22:
            case 22:
            case -203:
            case 57346:
                return -7;
            default:
                break;
        }
        // Only negative codes go to getGameAction, which throws IllegalArgumentException for a
        // code the device does not know.
        if (keyCode < 0) {
            try {
                int action = getGameAction(keyCode);
                if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                    return action;
                }
            } catch (Exception e) {
            }
        }
        // Anything unmapped is passed on as it is.
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        onKeyPressed(mapKeyCode(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        // A repeated key is delivered as a long press.
        onKeyLongPressed(mapKeyCode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        onKeyReleased(mapKeyCode(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    public void onKeyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void onKeyLongPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void handleKey(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }
}

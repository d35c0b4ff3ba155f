/*
 * Holds a tree of TreeNode entries built by the add methods and shows one level of it at a time.
 * show resets to the top level. onKey and pointerPressed move the selection, and activate either
 * descends into a node's children or hides the menu and dispatches the node's id through MainApp.
 * paint lays out the current level on each frame and records where it drew in bounds, which
 * pointerPressed needs to map taps, so taps reach rows only after a paint. State changes ask the
 * screen for a repaint through repaint().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A command (label and code) and, built with entries, a popup menu tree. Entries with children
 * open their submenu; other entries run their id: menus of a negative kind as
 * MainApp.handleAction(kind, id, null), the others as MainApp.runAction(id).
 *
 * The page showing the menu paints it with paint(Graphics) and hands it keys with onKey(int)
 * and taps with pointerPressed(int, int) while state is 1.
 */
public class Menu extends Command {
    /**
     * The command code from the Command-style constructors; the popup constructors set it to -1.
     */
    public short code;
    /** 1 while the menu is shown. */
    public byte state;
    /** Same as state, for the pages that test this name. */
    public byte visible;
    /**
     * Where the popup opens: x is its left edge; y its top in the upper half of the screen (kept
     * under the tab bar), else its bottom. -1 places it above the soft key bar.
     */
    public int x = -1;
    public int y = -1;

    /**
     * Receives actions and supplies the screen size and repaints; when it is null,
     * MainApp.getInstance() is used in its place.
     */
    private MainApp app;
    /**
     * Chooses the dispatch in run: below zero, handleAction with this value cast to a byte,
     * otherwise runAction.
     */
    private int kind;
    /**
     * Top-level entries; stays null after the Command-style constructors until the first add.
     */
    private Vector entries;
    /**
     * The node whose children are shown, or null for the top level; back() climbs through parent
     * links.
     */
    private TreeNode level;
    /**
     * Index of the highlighted entry within the current level.
     */
    private int selected;
    /**
     * Index of the first row drawn; paint moves it so the selected row stays in view.
     */
    private int top;
    /**
     * Placement from the last paint as {left, top, width, height, row height}. All zero until
     * then, so pointerPressed treats every tap as outside and never divides by the zero row
     * height.
     */
    private int[] bounds = new int[5];

    public Menu(String label, short code) {
        this(label, code, Command.SCREEN, 1);
    }

    public Menu(String label, short code, int type, int priority) {
        super(label, type, priority);
        this.code = code;
    }

    /**
     * A popup with kind 0, so its leaf entries run through runAction.
     */
    public Menu(MainApp app) {
        this(8, 0, app);
    }

    public Menu(int capacity, int kind, MainApp app) {
        super("", Command.SCREEN, 1);
        this.code = -1;
        this.kind = kind;
        this.app = app;
        // A capacity of zero or less falls back to 4.
        entries = new Vector(capacity > 0 ? capacity : 4);
    }

    public final TreeNode addEntry(String label, byte id, TreeNode parent) {
        return addIconItem(label, null, id, parent);
    }

    public final TreeNode addItem(String label, byte id, TreeNode parent) {
        return addIconItem(label, null, id, parent);
    }

    public final TreeNode add(String label, byte id, TreeNode parent) {
        return addIconItem(label, null, id, parent);
    }

    /**
     * All three add methods land here. Entries are appended in call order, so index i at a level
     * is the i-th entry added there. A child list is created on the parent's first child, and the
     * returned node can be used as a later parent.
     */
    public final TreeNode addIconItem(String label, Object icon, byte id, TreeNode parent) {
        if (entries == null) {
            entries = new Vector(4);
        }
        TreeNode node = new TreeNode();
        node.label = label;
        node.icon = icon;
        node.id = id;
        node.parent = parent;
        if (parent == null) {
            entries.addElement(node);
        } else {
            if (parent.children == null) {
                parent.children = new Vector(4);
            }
            parent.children.addElement(node);
        }
        return node;
    }

    /**
     * Always opens at the top level with the first entry selected; earlier navigation is not kept.
     */
    public final void show(Renderer renderer) {
        level = null;
        selected = 0;
        top = 0;
        state = visible = 1;
        repaint();
    }

    public final void hide() {
        state = visible = 0;
        level = null;
        repaint();
    }

    /** The label of the entry (under parent, null for the top) that runs id; null when none. */
    public final String labelOf(int id, TreeNode parent) {
        // Searches depth first in entry order. A node with children is searched but never matched
        // by its own id, so the first leaf with the id wins.
        Vector list = parent == null ? entries : parent.children;
        for (int i = 0; list != null && i < list.size(); i++) {
            TreeNode node = (TreeNode) list.elementAt(i);
            String label = node.hasChildren() ? labelOf(id, node) : node.id == id ? node.label : null;
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    private Vector items() {
        if (level != null) {
            return level.children;
        }
        return entries;
    }

    /**
     * Up/down move, fire, the left soft key and right open or run the entry, left, the right soft
     * key and clear go back a level (closing at the top), digits 1 to 9 pick an entry.
     */
    public final boolean onKey(int key) {
        // Returns false only while hidden, so the page can handle the key itself; while shown
        // every key is consumed.
        if (state != 1) {
            return false;
        }
        Vector items = items();
        int n = items == null ? 0 : items.size();
        switch (key) {
            case 1:
            case 50:
                if (n > 0) {
                    // Wraps around: with n = 3 and selected 0, (0 + 3 - 1) % 3 = 2 picks the last
                    // entry.
                    selected = (selected + n - 1) % n;
                }
                break;
            case 6:
            case 56:
                if (n > 0) {
                    selected = (selected + 1) % n;
                }
                break;
            case 8:
            case 53:
            case -5:
            case -6:
                activate(selected);
                return true;
            case 5:
            case 54:
                // These codes only descend into a submenu; on a leaf they do nothing.
                if (n > 0 && ((TreeNode) items.elementAt(selected)).hasChildren()) {
                    activate(selected);
                }
                return true;
            case 2:
            case 52:
            case -7:
            case -8:
                back();
                return true;
            default:
                // Codes 49 to 57 pick entries 0 to 8, so 51 selects index 2, but only when the
                // level has at least 3 entries.
                if (key >= 49 && key <= 57 && key - 49 < n) {
                    selected = key - 49;
                    activate(selected);
                }
                return true;
        }
        // Only the two movement cases reach here; the next paint scrolls top so the new selection
        // is visible.
        repaint();
        return true;
    }

    private void back() {
        if (level == null) {
            hide();
            return;
        }
        // Reselects the submenu entry just left; indexOf gives -1 if it is absent, and Math.max
        // turns that into 0.
        TreeNode child = level;
        level = level.parent;
        Vector items = items();
        selected = items == null ? 0 : Math.max(0, items.indexOf(child));
        top = 0;
        repaint();
    }

    private void activate(int index) {
        Vector items = items();
        // Ignores taps below the last row and activation of an empty level.
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        TreeNode node = (TreeNode) items.elementAt(index);
        if (node.hasChildren()) {
            level = node;
            selected = 0;
            top = 0;
            repaint();
            return;
        }
        run(node);
    }

    private void run(TreeNode node) {
        // Hides before dispatching, so the menu is closed when the action runs and a show() inside
        // the action is not undone.
        hide();
        MainApp target = app != null ? app : MainApp.getInstance();
        if (target == null) {
            return;
        }
        if (kind < 0) {
            target.handleAction((byte) kind, node.id, null);
        } else {
            target.runAction(node.id);
        }
    }

    /**
     * A tap on an entry opens or runs it; a tap outside the popup closes it.
     */
    public final boolean pointerPressed(int px, int py) {
        if (state != 1) {
            return false;
        }
        // Taps outside the last painted rectangle close the menu, and so does every tap before the
        // first paint.
        if (px < bounds[0] || px >= bounds[0] + bounds[2] || py < bounds[1] || py >= bounds[1] + bounds[3]) {
            hide();
            return true;
        }
        // The -1 skips the one-pixel border. With top edge 100, row height 20 and a tap at y 145,
        // (145 - 100 - 1) / 20 = 2, so the entry is top + 2.
        int index = top + (py - bounds[1] - 1) / bounds[4];
        selected = index;
        activate(index);
        return true;
    }

    public final void paint(Graphics g) {
        if (state != 1) {
            return;
        }
        Vector items = items();
        int n = items == null ? 0 : items.size();
        javax.microedition.lcdui.Graphics gfx = g.gfx;
        MainApp screen = app != null ? app : MainApp.getInstance();
        int sw = screen != null ? screen.getWidth() : gfx.getClipWidth();
        int sh = screen != null ? screen.getHeight() : gfx.getClipHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int rowH = font.getHeight() + 4;
        int arrow = font.stringWidth(">") + 4;
        int w = 0;
        // The width fits the widest row: label, arrow column, 8 pixels of padding and any icon
        // plus 2.
        for (int i = 0; i < n; i++) {
            TreeNode node = (TreeNode) items.elementAt(i);
            int iw = font.stringWidth(node.label == null ? "" : node.label) + arrow + 8;
            if (node.icon instanceof Image) {
                iw += ((Image) node.icon).getWidth() + 2;
            }
            if (iw > w) {
                w = iw;
            }
        }
        // Clamped between a third of the screen width and 4 pixels less than the full width; on a
        // 240-pixel screen that is 80 to 236.
        w = Math.min(Math.max(w, sw / 3), sw - 4);
        int first = MainApp.barHeight;
        // The popup stays in a band from the bar height down to cardBounds[0] when that lies below
        // the bar, else down to the screen bottom.
        int bottom = MainApp.cardBounds[0] > first ? MainApp.cardBounds[0] : sh;
        // Shows as many rows as fit, at least one. With 20-pixel rows, first 20 and bottom 320,
        // (320 - 20 - 2) / 20 = 14 rows.
        int rows = Math.min(n, Math.max(1, (bottom - first - 2) / rowH));
        int h = rows * rowH + 2;
        int px = Math.max(0, x >= 0 ? Math.min(x, sw - w) : 2);
        // With y below zero the popup sits on the band's bottom. When y is in the upper half it is
        // the popup's top, clamped into the band; otherwise y is its bottom edge.
        int py = y < 0 ? bottom - h : y < sh / 2 ? Math.min(Math.max(y, first), bottom - h) : y - h;
        // Never starts above the bar, even when a single forced row would then run past the band's
        // bottom.
        py = Math.max(py, first);
        // Scrolls only as far as needed: with 5 rows, top 0 and selected 7, top becomes 3, so rows
        // 3 to 7 are drawn.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        // Saved for pointerPressed, which maps taps with these same numbers.
        bounds[0] = px;
        bounds[1] = py;
        bounds[2] = w;
        bounds[3] = h;
        bounds[4] = rowH;
        // Draws in screen coordinates with the whole screen as the clip, then popState restores
        // the page's drawing state.
        g.pushState();
        g.setOrigin(0, 0);
        gfx.setClip(0, 0, sw, sh);
        gfx.setFont(font);
        gfx.setColor(0xffffff);
        gfx.fillRect(px, py, w, h);
        gfx.setColor(0x404040);
        gfx.drawRect(px, py, w - 1, h - 1);
        for (int r = 0; r < rows && top + r < n; r++) {
            TreeNode node = (TreeNode) items.elementAt(top + r);
            int ry = py + 1 + r * rowH;
            if (top + r == selected) {
                gfx.setColor(0x3070c0);
                gfx.fillRect(px + 1, ry, w - 2, rowH);
                gfx.setColor(0xffffff);
            } else {
                gfx.setColor(0x000000);
            }
            int tx = px + 4;
            if (node.icon instanceof Image) {
                Image icon = (Image) node.icon;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the icon is centred vertically in its
                // row.
                gfx.drawImage(icon, tx, ry + (rowH - icon.getHeight()) / 2, 20);
                tx += icon.getWidth() + 2;
            }
            g.drawText(node.label, tx, ry, px + w - arrow - tx, rowH, 1, 2, "...", false, 0);
            // Entries with children get an arrow in the right-hand column that the width left room
            // for.
            if (node.hasChildren()) {
                gfx.drawString(">", px + w - arrow + 2, ry + 2, 20);
            }
        }
        g.popState();
    }

    private void repaint() {
        MainApp screen = app != null ? app : MainApp.getInstance();
        if (screen != null) {
            screen.dirtyFlags |= 62;
            screen.requestRepaint();
        }
    }
}

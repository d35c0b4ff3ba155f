package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Browser screen holding the tab list, the pop-up message banner and the saved-session record in
 * recordNames[21].
 */
public final class MainApp extends BaseScreen implements CommandListener {
    public Display display = null;
    public Vector tabs = new Vector(4);
    public BrowserPage currentPage = null;
    public int selectedIndex = -1;
    public int fontIndex = 0;
    private boolean busy = false;
    public String homeUrl = StringTable.get(185);
    public Menu mainMenu = null;
    public Menu bookmarkMenu = null;
    public Menu linkMenu = null;
    public Menu cookiePanel = null;
    public Menu contextMenu = null;
    public static Vector cacheList = new Vector(8);
    private static boolean dirty = false;
    public Image[] icons = new Image[20];
    int pendingCount = 0;
    public TreeNode activeProfile = null;
    public Command2 titleItem = new Command2(StringTable.get(3), (short) -1);
    public Command2 historyForm;
    public Command backCommand;
    private ImageLoader imageLoader = null;
    private int counter = 0;
    private char[] dots = new char[3];
    private static byte STATE_SHOWN = 2;
    private static byte STATE_OPENING = 4;
    private static byte STATE_CLOSING = 8;
    private static byte STATE_IDLE = 0;
    private static Timer animTimer = null;
    private static int[] bounds = new int[4];
    private static char[][] labelTable = null;
    private int loadingPercent = 0;
    public Protocol controller = null;
    public static int screenWidth = 0;
    private static String defaultBrowserType = "UC";

    public final void showMessage(String text) {
        if (text == null) {
            return;
        }
        String s = text;
        MainApp app = this;
        if (labelTable != null) labelTable = null;
        Font font = Resources.getFont(app.fontIndex);
        bounds[1] = 0;
        // Width is text width plus 4, capped at screenWidth - 30. The banner sits 15 px from the
        // right edge but never left of x = 15; with screenWidth 240 and 100 px of text, width is
        // 104 and x is 121.
        bounds[2] = font.stringWidth(s) + 4;
        int maxW = screenWidth - 30;
        if (bounds[2] > maxW) bounds[2] = maxW;
        labelTable = Resources.wrapText(s, bounds[2] - 4, null, app.fontIndex);
        bounds[0] = screenWidth - bounds[2] - 15;
        if (bounds[0] < 15) bounds[0] = 15;
        // Height is line count times font height plus 4, so two 16 px lines give 36.
        bounds[3] = font.getHeight() * labelTable.length + 4;
        app.loadingPercent = -(bounds[3] / 2);
        MainApp app2 = this;
        MainApp app3 = this;
        // A running timer means a banner is already up, so it is cancelled and its state reset
        // before the new text opens.
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
            STATE_IDLE = 0;
            app3.loadingPercent = -bounds[3] - 2;
            app3.requestRepaint();
        }
        cancelMessageTimer();
        if (STATE_IDLE != 0) {
            STATE_IDLE = 0;
            app2.requestRepaint();
        }
        // STATE_IDLE holds the banner state: 0 for hidden, then STATE_OPENING, STATE_SHOWN and
        // STATE_CLOSING. loadingPercent is the banner's y offset.
        STATE_IDLE = STATE_OPENING;
        app2.loadingPercent = 0;
        if (animTimer == null) {
            animTimer = new Timer();
        }
        requestRepaint();
    }

    public final void hideMessage() {
        // Only a banner with a live timer is closed; otherwise this does nothing.
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
            STATE_IDLE = STATE_CLOSING;
            loadingPercent = -(bounds[3] / 2);
            requestRepaint();
        }
    }

    private void paintMessage(Painter painter) {
        if (MainApp.STATE_IDLE == 0) return;
        byte savedState = MainApp.STATE_IDLE;
        try {
            int x = bounds[0];
            int y = loadingPercent;
            if (savedState == STATE_SHOWN) y = 0;
            painter.saveStyle();
            painter.saveClip();
            int[] colors = ResourceStore.colors;
            // The clip is 5 px taller than the panel so the line drawn at y + height stays
            // visible.
            painter.graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3] + 5);
            painter.drawPanel(colors, x, y, bounds[2], bounds[3], false, 190, 3);
            painter.setColor(colors[194]);
            painter.graphics.drawLine(x + 1, y + bounds[3], x + bounds[2] - 2, y + bounds[3]);
            painter.graphics.setColor(colors[195]);
            Font font = Resources.getFont(fontIndex);
            painter.graphics.setFont(font);
            int lineH = font.getHeight();
            if (labelTable.length > 1) {
                for (int i = 0; i < labelTable.length; i++) {
                    painter.drawText(new String(labelTable[i]), x + 2, y, bounds[2] - 4, lineH + 2, 1, 2, false, 1);
                    y += lineH;
                }
            } else {
                painter.drawText(new String(labelTable[0]), x + 2, y, bounds[2] - 4, lineH + 2, 2, 2, false, 1);
            }
            painter.restoreStyle();
            painter.restoreClip();
        } catch (Exception e) {
        } finally {
            // The finally block advances the banner even if drawing throws. OPENING becomes SHOWN
            // after one paint, and CLOSING stops the timer and drops the text. SHOWN schedules a
            // RefreshTask 4000 ms out while a timer exists.
            if (savedState != STATE_SHOWN) repaintFlags |= 62;
            if (savedState == STATE_OPENING) {
                loadingPercent = 0;
                STATE_IDLE = STATE_SHOWN;
            }
            if (savedState == STATE_CLOSING) {
                STATE_IDLE = 0;
                cancelMessageTimer();
                labelTable = null;
            }
            if (savedState == STATE_SHOWN && animTimer != null) {
                animTimer.schedule(new RefreshTask(1, this), 4000);
            }
        }
    }

    public final void dismissMessage() {
        STATE_IDLE = STATE_CLOSING;
        // Unlike hideMessage, this closes even with no timer, starting fully above the top edge.
        loadingPercent = -bounds[3] - 2;
        requestRepaint();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and showMessage
     * builds a fresh one.
     */
    private static void cancelMessageTimer() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    public final Protocol getHistoryPanel() {
        if (controller == null) {
            controller = new Protocol(this);
        }
        return controller;
    }

    public final Hashtable getHistoryTable() {
        return getHistoryPanel().entries;
    }

    public static final MainApp getInstance() {
        return WebClient.app;
    }

    /**
     * Adds a submenu under parent with five entries, action codes 89 to 93.
     */
    private static void buildMenu(Menu menu, TreeNode parent) {
        TreeNode node = menu.addItem(StringTable.get(2), (byte) 0, parent);
        menu.addItem(StringTable.get(406), (byte) 89, node);
        menu.addItem(StringTable.get(369), (byte) 90, node);
        menu.addItem(StringTable.get(370), (byte) 91, node);
        menu.addItem(StringTable.get(371), (byte) 92, node);
        menu.addItem(StringTable.get(379), (byte) 93, node);
    }

    private void saveBrowsingState() {
        Context current;
        if ((current = getCurrentPage().lastSubmitted) == null) return;
        String[][] params = current.form.getFields();
        boolean saveEnabled = false;
        boolean clearEnabled = false;
        // params[0] holds field names and params[1] their values, and a non-empty value counts as
        // set.
        for (int i = 0; i < params[0].length; i++) {
            if ("ext:sbh_save_browsing".equals(params[0][i])) {
                saveEnabled = !params[1][i].equals("");
            }
            if ("ext:sbh_clear_browsed".equals(params[0][i])) {
                if (!params[1][i].equals("")) {
                    clearUrlState();
                    clearEnabled = true;
                }
            }
        }
        // Settings are written only when a flag changed.
        if (saveEnabled != ResourceStore.saveBrowsing || clearEnabled != ResourceStore.clearBrowsed) {
            ResourceStore.saveBrowsing = saveEnabled;
            ResourceStore.clearBrowsed = clearEnabled;
            ResourceStore.saveSettings();
        }
        MainApp app = this;
        if (ResourceStore.saveBrowsing) {
            BrowserPage activePage = app.getCurrentPage();
            Context activeCtx = null;
            // The active page counts only if it is not a special page and its context is
            // restorable.
            if (isTabPersistable(activePage) && !(activeCtx = activePage.getContext()).isRestorable()) activeCtx = null;
            Vector tabContexts = new Vector();
            int tabCount = app.tabs.size();
            for (int i = 0; i < tabCount; i++) {
                BrowserPage page = (BrowserPage) app.tabs.elementAt(i);
                // The active page is left out here because it is stored separately above.
                if (!page.equals(activePage) && isTabPersistable(page)) {
                    Context ctx;
                    if ((ctx = page.getContext()).isRestorable()) {
                        tabContexts.addElement(ctx);
                    }
                }
            }
            if (activeCtx != null || tabContexts.size() > 0) {
                boolean oom = false;
                boolean sizeExceeded = false;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Record layout: version byte, then 0 + active page or 1, then 0 + tab list or 1
                try {
                    dos.writeByte(1);
                    if (activeCtx == null) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                        try {
                            app.refreshAllPages();
                            Device.collectGarbage();
                            Context ctx = activeCtx;
                            DataOutputStream out = dos;
                            ctx.writeTo(out);
                            out.writeShort(ctx.scrollY);
                            out.writeInt(ctx.anchorOffset);
                        } catch (OutOfMemoryError oome) {
                            oom = true;
                        }
                    }
                    if (!oom && activeCtx != null) {
                        int storageAvailable = ResourceStore.getFreeSpace();
                        int dataSize = bos.toByteArray().length;
                        // Too big when the snapshot passes 40960 bytes, or would leave under 51200
                        // bytes free. For example, 30000 bytes with 70000 free fails, since 70000
                        // < 81200.
                        sizeExceeded = dataSize > 40960 || storageAvailable < dataSize + 51200;
                    }
                    // On failure the buffer is rewritten as version 1 with the "no active page"
                    // marker, and the active page survives only as a title and URL in the tab
                    // list. activeCtx is never null here, because both flags need it.
                    if (oom || sizeExceeded) {
                        bos.reset();
                        dos.writeByte(1);
                        dos.writeByte(1);
                        tabContexts.addElement(activeCtx);
                    }
                    if (tabContexts.size() == 0) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                        writeTabList(dos, buildTabEntries(tabContexts));
                    }
                    // The record is written only if serialising finished. An IOException or
                    // OutOfMemoryError skips the write, and both streams are closed either way.
                    ResourceStore.writeRecord(ResourceStore.recordNames[21], bos.toByteArray());
                } catch (IOException e) {
                } catch (OutOfMemoryError e) {
                } finally {
                    Resources.closeQuietly(dos);
                    Resources.closeQuietly(bos);
                }
            }
        }
    }

    private static boolean isTabPersistable(BrowserPage page) {
        if (!page.isSpecialPage()) {
            return true;
        }
        return false;
    }

    private static void writeTabList(DataOutputStream dos, Vector entries) throws IOException {
        int count = entries.size();
        // The count is a short, and writeUTF throws for strings over 65535 encoded bytes, which
        // aborts the whole save.
        dos.writeShort(count);
        for (int i = 0; i < count; i++) {
            TreeNode entry = (TreeNode) entries.elementAt(i);
            dos.writeByte(entry.type);
            dos.writeUTF(entry.title);
            dos.writeUTF(entry.url);
        }
    }

    private static Vector buildTabEntries(Vector contexts) {
        Vector entries = new Vector();
        int count = contexts.size();
        for (int i = 0; i < count; i++) {
            Context ctx = (Context) contexts.elementAt(i);
            TreeNode entry = new TreeNode();
            String title = ctx.getTitle();
            // The type is the first int of attribute 9, narrowed to a byte.
            entry.type = (byte) ((int[]) ctx.attributes[9])[0];
            // An empty title falls back to the URL.
            entry.title = Resources.isEmpty(title) ? ctx.url : title;
            entry.url = ctx.url;
            entries.addElement(entry);
        }
        return entries;
    }

    private static Vector readTabList(DataInputStream dis) throws IOException {
        Vector entries = null;
        int count;
        // A count of zero or less returns null, not an empty Vector.
        if ((count = dis.readShort()) > 0) {
            entries = new Vector();
        }
        for (int i = 0; i < count; i++) {
            TreeNode entry = new TreeNode();
            entry.type = dis.readByte();
            entry.title = dis.readUTF();
            entry.url = dis.readUTF();
            entries.addElement(entry);
        }
        return entries;
    }

    private void restoreBrowsingState() {
        if (ResourceStore.saveBrowsing) {
            byte[] packed;
            if ((packed = ResourceStore.readRecord(ResourceStore.recordNames[21])) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(packed);
                DataInputStream dis = new DataInputStream(bais);
                BrowserPage page = getCurrentPage();
                try {
                    // Only version 1 is read, and any other leading byte shows a message instead.
                    // Reads follow the write order: active-page marker, context, scroll short,
                    // anchor int, then tab-list marker.
                    if (dis.readByte() == 1) {
                        if (dis.readByte() == 0) {
                            Context initialCtx = Context.create();
                            page.setContext(initialCtx);
                            Context ctx = initialCtx;
                            DataInputStream in2 = dis;
                            ctx.readFrom(in2);
                            // Both the live and the saved scroll fields take the stored values.
                            ctx.scrollY = ctx.savedScrollY = in2.readShort();
                            ctx.anchorOffset = ctx.savedAnchorOffset = in2.readInt();
                            page.show(titleItem, null);
                        }
                        Vector tabEntries;
                        // Saved tabs are not reopened one by one; they are listed on a single
                        // generated page that is handed to openPage.
                        if (dis.readByte() == 0 && (tabEntries = readTabList(dis)) != null && tabEntries.size() > 0) {
                            Vector entries = tabEntries;
                            MainApp app = this;
                            Context ctx;
                            (ctx = Context.create()).beginDocument();
                            ctx.setTitle(StringTable.get(460));
                            ctx.beginBody();
                            ctx.openBlock();
                            ctx.setStyle("margin-bottom:2px;padding:4px;background-color:#e4eef9");
                            ctx.openBlock();
                            ctx.setStyle("color:#212121;font-weight:bold");
                            ctx.appendText(StringTable.get(461));
                            ctx.nextBlock();
                            ctx.setStyle("color:#616060");
                            ctx.appendText(StringTable.get(462));
                            ctx.closeBlock();
                            app.getHistoryPanel();
                            Protocol.appendEntries(ctx, entries);
                            ctx.closeBlock();
                            ctx.endDocument();
                            openPage((byte) 2, ctx, (byte) 1);
                        }
                    } else {
                        showMessage(StringTable.get(463));
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError oome) {
                } finally {
                    Resources.closeQuietly((InputStream) dis);
                    Resources.closeQuietly(bais);
                }
            }
            // The record is deleted whatever happened above, so a saved session is offered for
            // restore at most once.
            deleteSavedState();
        }
    }

    private void checkSavedState() {
        if (ResourceStore.saveBrowsing) {
            RecordStore store = null;
            int numRecords = 0;
            try {
                store = ResourceStore.openRecordStore(ResourceStore.recordNames[21]);
                if (store == null) {
                    numRecords = 0;
                } else {
                    numRecords = store.getNumRecords();
                }
            } catch (Exception e) {
            }
            if (store != null) {
                try {
                    ResourceStore.closeRecordStore(store);
                } catch (Exception e) {
                }
            }
            // Any failure opening or counting leaves numRecords at 0, which deletes the store
            // rather than running the restore action.
            if (numRecords > 0) {
               runAction((byte) -60);
            } else {
                deleteSavedState();
            }
        }
    }

    private static void resetSavedState() {
        deleteSavedState();
    }

    private static void deleteSavedState() {
        // Failures, such as a store that does not exist, are ignored.
        try {
            ResourceStore.deleteRecordStore(ResourceStore.recordNames[21]);
        } catch (Exception e) {
        }
    }
}

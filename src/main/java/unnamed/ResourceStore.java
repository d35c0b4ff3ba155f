/*
 * Keeps the browser's settings as static fields, writes them to one RMS record and reads them
 * back, turns a few of them into a 256-entry colour table, caches icon images, and draws a screen
 * listing what each keypad key does. The static initializer sets the defaults first and then lets
 * reload overwrite them with whatever is stored, so the fields hold stored values as soon as the
 * class is loaded. A change that affects colours takes effect only after apply, which rebuilds
 * palette and copies it into colors, the array paint reads. Each record store here holds a single
 * record with id 1, read by readRecord and written by writeRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser's settings, kept in RMS, with the colour palette and the built-in icons. An
 * instance is the quick key screen that MainApp.showResourceCanvas shows.
 */
public class ResourceStore extends Canvas {
    /**
     * Store names, picked by index: SETTINGS (0), STATE (3) and LISTS (5) select the stores used
     * below, and getFreeSpace uses index 21.
     */
    public static String[] recordNames = {
        "set", "s1", "s2", "state", "s4", "lists", "s6", "s7", "s8", "s9", "s10",
        "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s20", "tabs", "s22", "s23"
    };
    /**
     * storeNames and settings are the same array as recordNames, so writing an element through any
     * one of them changes all three.
     */
    public static String[] storeNames = recordNames;
    public static String[] settings = recordNames;
    private static final int SETTINGS = 0;
    private static final int STATE = 3;
    private static final int LISTS = 5;
    /**
     * The number of modes that capabilitiesSize reports and indexOfMode accepts, so the valid
     * modes are 0 and 1.
     */
    private static final int MODES = 2;

    public static ResourceStore instance;

    /**
     * What paint reads, filled only by applyPalette; apply builds into palette and then copies
     * here, so readers never see a half-built table.
     */
    public static int[] colors = new int[256];
    /**
     * Scratch table that apply overwrites in full every time it runs; slots apply does not set
     * explicitly stay grey 0x808080.
     */
    public static int[] palette = new int[256];
    public static Font[] fonts = new Font[256];

    // settings page and settings kept in RMS
    public static byte fontSize;
    public static byte dataSize;
    public static byte imageMode;
    public static byte lastImageMode;
    public static byte scrollStep;
    public static boolean fullScreen;
    public static byte autoFollow;
    public static byte touchMode;
    public static byte navRowCount;
    public static byte backColor;
    public static byte userAgentType;
    public static byte proxyEnabled;
    public static String proxyIp;
    public static String proxyDomain;
    public static byte downloadSize;
    public static byte downloadTips;
    private static byte preload;
    public static byte popNews;
    public static byte backlightIndex;
    public static boolean smoothScroll;
    public static boolean dwapDisabled;
    public static boolean smartInput;
    public static boolean soundAlert;
    public static byte formPasswordMode;
    public static boolean urlSafe;
    public static boolean downloadSafe;
    public static boolean saveCommonVisits;
    public static byte networkMode;
    public static byte connectMode;
    public static byte zoomMode;
    public static byte bhBt;
    public static byte bhShl;
    public static boolean bhUz;
    public static boolean nightMode;
    public static byte navMode;
    public static byte screen;
    public static byte line;
    public static boolean scanBeforeDl;
    public static byte recvMsg;
    public static byte enabled;
    public static boolean saveBrowsing;
    public static boolean clearBrowsed;
    public static String serviceUrl;
    public static long lastSync;
    public static long syncInterval;
    public static int limit;
    public static boolean[] enabledFlags;
    public static boolean[] selectedFlags;
    public static boolean[] selectionFlags;

    // state kept by MainApp.saveState/restoreState
    public static long startTime = System.currentTimeMillis();
    public static long lastTime = startTime;
    public static boolean[] options = new boolean[8];
    /**
     * Alias of options, not a copy: setting featureFlags[i] also sets options[i].
     */
    public static boolean[] featureFlags = options;
    public static short refreshInterval = 30;

    public static byte layoutMode;
    public static boolean keypadMode = true;
    public static byte messageMode;
    public static byte script;

    /**
     * Icon cache for ids 0..63; getIcon fills a slot on first use and refreshIcons empties all of
     * them.
     */
    private static Image[] icons = new Image[64];

    /**
     * Light background choices indexed by backColor; apply falls back to entry 0 when backColor is
     * outside 0..8.
     */
    private static final int[] BACKS = {
        0xFFFFFF, 0xF5F5DC, 0xE8F4E8, 0xE6EEF8, 0xFFF0F5, 0xF0F0F0, 0xFFFFE0, 0xE0FFFF, 0xFAF0E6
    };

    private final Display display;
    private final MainApp app;

    static {
        // Order matters: reload only overwrites what it finds in the record, so the defaults must
        // be in place first, and a missing or wrong-version record leaves all defaults.
        loadDefaults();
        reload();
    }

    /**
     * Registers itself as instance; display and app are kept so any key or pointer press can hand
     * the screen back to app.
     */
    public ResourceStore(Display display, MainApp app) {
        this.display = display;
        this.app = app;
        instance = this;
    }

    /**
     * Resets every persisted setting and then runs apply, so colours match the defaults
     * immediately.
     */
    public static void loadDefaults() {
        fontSize = 1;
        dataSize = 0;
        imageMode = 1;
        lastImageMode = 1;
        scrollStep = 1;
        fullScreen = false;
        autoFollow = 0;
        touchMode = 0;
        navRowCount = 1;
        backColor = 0;
        userAgentType = 0;
        proxyEnabled = 0;
        proxyIp = "";
        proxyDomain = "";
        downloadSize = 1;
        downloadTips = 0;
        preload = 0;
        popNews = 0;
        backlightIndex = -1;
        smoothScroll = true;
        dwapDisabled = false;
        smartInput = false;
        soundAlert = false;
        formPasswordMode = 0;
        urlSafe = true;
        downloadSafe = true;
        saveCommonVisits = true;
        networkMode = 0;
        connectMode = 0;
        zoomMode = 0;
        bhBt = 0;
        bhShl = 0;
        bhUz = false;
        nightMode = false;
        navMode = 0;
        screen = 0;
        line = 0;
        scanBeforeDl = true;
        recvMsg = 1;
        enabled = 1;
        saveBrowsing = true;
        clearBrowsed = false;
        serviceUrl = "http://127.0.0.1:8080/";
        lastSync = 0L;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        syncInterval = 24 * 60 * 60 * 1000L;
        limit = 30;
        // One array is shared by all three flag fields, so reload and save update enabledFlags,
        // selectedFlags and selectionFlags together.
        enabledFlags = selectedFlags = selectionFlags = new boolean[] {true, true, true, false, false, false};
        apply();
    }

    /** Reads the stored settings; what is missing keeps its current value. */
    public static void reload() {
        byte[] data = readRecord(settings[SETTINGS]);
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The first byte is the format version written by save; any other value leaves every
            // field as it was and skips apply.
            if (in.readByte() != 1) {
                return;
            }
            fontSize = in.readByte();
            dataSize = in.readByte();
            imageMode = in.readByte();
            lastImageMode = in.readByte();
            scrollStep = in.readByte();
            fullScreen = in.readBoolean();
            autoFollow = in.readByte();
            touchMode = in.readByte();
            navRowCount = in.readByte();
            backColor = in.readByte();
            userAgentType = in.readByte();
            proxyEnabled = in.readByte();
            proxyIp = in.readUTF();
            proxyDomain = in.readUTF();
            downloadSize = in.readByte();
            downloadTips = in.readByte();
            preload = in.readByte();
            popNews = in.readByte();
            backlightIndex = in.readByte();
            smoothScroll = in.readBoolean();
            dwapDisabled = in.readBoolean();
            smartInput = in.readBoolean();
            soundAlert = in.readBoolean();
            formPasswordMode = in.readByte();
            urlSafe = in.readBoolean();
            downloadSafe = in.readBoolean();
            saveCommonVisits = in.readBoolean();
            networkMode = in.readByte();
            connectMode = in.readByte();
            zoomMode = in.readByte();
            bhBt = in.readByte();
            bhShl = in.readByte();
            bhUz = in.readBoolean();
            nightMode = in.readBoolean();
            navMode = in.readByte();
            screen = in.readByte();
            line = in.readByte();
            scanBeforeDl = in.readBoolean();
            recvMsg = in.readByte();
            enabled = in.readByte();
            saveBrowsing = in.readBoolean();
            clearBrowsed = in.readBoolean();
            serviceUrl = in.readUTF();
            lastSync = in.readLong();
            syncInterval = in.readLong();
            limit = in.readInt();
            // The stored flag count; entries past the array's length stay unread, and when the
            // count is shorter the remaining flags keep their values.
            int n = in.readByte();
            for (int i = 0; i < n && i < enabledFlags.length; i++) {
                enabledFlags[i] = in.readBoolean();
            }
        } catch (IOException e) {
        } finally {
            // A truncated record ends the read at the IOException, so fields read before it take
            // their stored values and the rest keep their old ones; apply still runs afterwards.
            Resources.closeQuietly(in);
        }
        apply();
    }

    /**
     * The field order written here must match reload exactly, since the record has no field tags;
     * adding a setting means adding it at the same place in both methods.
     */
    public static void save() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(1);
            out.writeByte(fontSize);
            out.writeByte(dataSize);
            out.writeByte(imageMode);
            out.writeByte(lastImageMode);
            out.writeByte(scrollStep);
            out.writeBoolean(fullScreen);
            out.writeByte(autoFollow);
            out.writeByte(touchMode);
            out.writeByte(navRowCount);
            out.writeByte(backColor);
            out.writeByte(userAgentType);
            out.writeByte(proxyEnabled);
            out.writeUTF(Resources.safeString(proxyIp));
            out.writeUTF(Resources.safeString(proxyDomain));
            out.writeByte(downloadSize);
            out.writeByte(downloadTips);
            out.writeByte(preload);
            out.writeByte(popNews);
            out.writeByte(backlightIndex);
            out.writeBoolean(smoothScroll);
            out.writeBoolean(dwapDisabled);
            out.writeBoolean(smartInput);
            out.writeBoolean(soundAlert);
            out.writeByte(formPasswordMode);
            out.writeBoolean(urlSafe);
            out.writeBoolean(downloadSafe);
            out.writeBoolean(saveCommonVisits);
            out.writeByte(networkMode);
            out.writeByte(connectMode);
            out.writeByte(zoomMode);
            out.writeByte(bhBt);
            out.writeByte(bhShl);
            out.writeBoolean(bhUz);
            out.writeBoolean(nightMode);
            out.writeByte(navMode);
            out.writeByte(screen);
            out.writeByte(line);
            out.writeBoolean(scanBeforeDl);
            out.writeByte(recvMsg);
            out.writeByte(enabled);
            out.writeBoolean(saveBrowsing);
            out.writeBoolean(clearBrowsed);
            out.writeUTF(Resources.safeString(serviceUrl));
            out.writeLong(lastSync);
            out.writeLong(syncInterval);
            out.writeInt(limit);
            // The count byte lets reload accept a record whose flag count differs from the current
            // array's length.
            out.writeByte(enabledFlags.length);
            for (int i = 0; i < enabledFlags.length; i++) {
                out.writeBoolean(enabledFlags[i]);
            }
            // writeRecord's result is not checked, so a failed write leaves the previous record in
            // place without notice.
            writeRecord(settings[SETTINGS], buffer.toByteArray());
        } catch (IOException e) {
        } finally {
            Resources.closeQuietly(out);
        }
    }

    public static void saveSettings() {
        save();
    }

    /**
     * Recomputes the colours and returns layoutMode unchanged.
     */
    public static int refreshSettings() {
        apply();
        return layoutMode;
    }

    public static void setBackColor(byte color) {
        backColor = color;
        apply();
    }

    /** Deletes theme level: when it is the theme in use, the first theme takes its place and is kept. */
    public static void setLevel(int level) {
        // Only a non-zero level that is the current screen resets screen to 0 and saves; apply is
        // not called here, so colours change on the next apply.
        if (level == screen && level != 0) {
            screen = 0;
            save();
        }
    }

    /**
     * preload is a bit set: bit 0 is the WAP flag, bit 1 the WWW flag, so enablePreload(1) makes
     * isWwwPreload true.
     */
    public static boolean isWapPreload() {
        return (preload & 1) != 0;
    }

    public static boolean isWwwPreload() {
        return (preload & 2) != 0;
    }

    /**
     * which is a bit position; passing 0 or 1 sets the flags tested above, and other positions set
     * bits neither test reads.
     */
    public static void enablePreload(int which) {
        preload |= 1 << which;
    }

    public static void disablePreload(int which) {
        preload &= ~(1 << which);
    }

    public static void enablePreRead(int which) {
        enablePreload(which);
    }

    public static void disablePreRead(int which) {
        disablePreload(which);
    }

    // colours

    public static int capabilitiesSize() {
        return MODES;
    }

    /**
     * Maps a mode to its own index when it is 0 or 1 and to -1 otherwise, e.g. 2 gives -1.
     */
    public static int indexOfMode(int mode) {
        return mode >= 0 && mode < MODES ? mode : -1;
    }

    public static void apply() {
        // Night mode and screen 1 both select the dark colours, and the dark background ignores
        // backColor.
        boolean dark = nightMode || screen == 1;
        int back = dark ? 0x202020 : BACKS[backColor < 0 || backColor >= BACKS.length ? 0 : backColor];
        int text = dark ? 0xC8C8C8 : 0x000000;
        int bar = dark ? 0x303848 : 0x2F6BB3;
        int barLight = dark ? 0x505868 : 0x8DB6E8;
        int barText = dark ? 0xC8C8C8 : 0xFFFFFF;
        int[] p = palette;
        // Resetting every slot first means no value from an earlier apply survives, e.g. after
        // leaving night mode.
        for (int i = 0; i < p.length; i++) {
            p[i] = 0x808080;
        }
        p[3] = bar;
        p[4] = barText;
        // Each tabColors block fills 14 slots, at to at + 13.
        tabColors(p, 79, barLight, bar, barText);
        tabColors(p, 93, barLight, bar, barText);
        tabColors(p, 107, dark ? 0x404040 : 0xE8E8E8, dark ? 0x303030 : 0xC8C8C8, text);
        // Runs after the block at 107 and overwrites its slots 119 and 120; keep this order.
        tabColors(p, 119, dark ? 0x404040 : 0xF4F0D0, dark ? 0x303030 : 0xD8D0A0, text);
        // Set after the block at 119, which also wrote slot 131, so this assignment decides that
        // slot.
        p[131] = bar;
        p[142] = dark ? 0x6FA8FF : 0x0000CC;
        p[149] = back;
        p[150] = dark ? 0xFF7070 : 0xD60F0F;
        p[190] = dark ? 0x707070 : 0x808080;
        p[191] = dark ? 0x383838 : 0xFFFFF0;
        p[192] = dark ? 0x282828 : 0xF0F0D8;
        p[194] = dark ? 0x707070 : 0xA0A0A0;
        p[195] = text;
        // Copies the finished table into colors, the array paint reads.
        applyPalette(p);
    }

    /**
     * Fills slots at..at+7 with an eight-step fade from light to dark, then six fixed slots from
     * the given colours.
     */
    private static void tabColors(int[] p, int at, int light, int dark, int text) {
        for (int i = 0; i < 8; i++) {
            // f runs 0, 36, 72, 109, 145, 182, 218, 255 for i = 0..7.
            p[at + i] = blend(light, dark, i * 255 / 7);
        }
        p[at + 8] = dark;
        p[at + 9] = light;
        p[at + 10] = dark;
        p[at + 11] = text;
        p[at + 12] = text;
        p[at + 13] = dark;
    }

    /**
     * Mixes each 8-bit channel separately: a + (b - a) * f / 256, with f from 0 to 255.
     */
    private static int blend(int a, int b, int f) {
        // The shift floors negative steps, e.g. red 141 toward 47 at f = 109 gives (-94 * 109) >>
        // 8 = -41, so 100; at f = 255 a channel ends within 1 of b.
        int r = ((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f >> 8);
        int g = ((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f >> 8);
        int c = (a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * f >> 8);
        return r << 16 | g << 8 | c;
    }

    /**
     * Copies no more than both arrays hold, so a shorter p leaves the remaining colors entries
     * unchanged.
     */
    public static void applyPalette(int[] p) {
        System.arraycopy(p, 0, colors, 0, Math.min(p.length, colors.length));
    }

    // icons

    public static Image getIcon(int id) {
        // Ids outside 0..63 bypass the cache and are loaded on every call.
        if (id < 0 || id >= icons.length) {
            return Resources.loadImage(String.valueOf(id));
        }
        // A failed load leaves null in the slot, so the next call tries again.
        if (icons[id] == null) {
            icons[id] = Resources.loadImage(String.valueOf(id));
        }
        return icons[id];
    }

    public static Image getImage(int id) {
        return getIcon(id);
    }

    public static Image loadIcon(String name) {
        return Resources.loadImage(name);
    }

    public static Image icon(int key, boolean small) {
        return getIcon(key);
    }

    /**
     * The label of key -1000 - id: the main menu entry of the action the user's key map (Keys)
     * gives that key; null when the key stands for none.
     */
    public static String label(short id) {
        // Undoes the -1000 - key encoding paint uses, e.g. key '1' (49) arrives as -1049 and maps
        // key 49.
        short code = Keys.mapKey(-1000 - id, false);
        MainApp app = MainApp.getInstance();
        // -9999 from Keys.mapKey means the key has no action; a missing app or firstPanel also
        // gives null.
        return code == -9999 || app == null || app.firstPanel == null ? null : app.firstPanel.labelOf(code, null);
    }

    public static void refreshIcons() {
        // A fresh array of the same length drops every cached icon; each is loaded again on its
        // next getIcon.
        icons = new Image[icons.length];
    }

    // record stores

    public static RecordStore openRecordStore(String name) {
        // Never creates the store: a missing store, like any other failure, gives null.
        try {
            return RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeRecordStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void clearSlot(String name) {
        deleteRecordStore(name);
    }

    public static byte[] readRecord(String name) {
        RecordStore store = openRecordStore(name);
        if (store == null) {
            return null;
        }
        try {
            // Only record id 1 is read; an empty store or any RMS error gives null.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(store);
        }
    }

    /** Keeps data as the store's one record; false when it could not be written. */
    public static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            // Creates the store when missing; a store that already has records must still have
            // record 1, or setRecord fails and the method returns false.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordStore(store);
        }
    }

    public static int getAvailableSize(String name) {
        RecordStore store = null;
        try {
            // Opening with create set means asking for the size makes the store if it did not
            // exist; any failure reports 0.
            store = RecordStore.openRecordStore(name, true);
            return store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            closeRecordStore(store);
        }
    }

    public static int getFreeSpace() {
        // Free space is measured on store 21, created on first call if needed.
        return getAvailableSize(recordNames[21]);
    }

    public static void saveData(byte[] data, boolean force) {
        // Overwrites the single STATE record with data; force does not change what is written.
        writeRecord(storeNames[STATE], data);
    }

    public static byte[] loadState() {
        return readRecord(storeNames[STATE]);
    }

    public static void saveLists(byte[] data, boolean force) {
        writeRecord(recordNames[LISTS], data);
    }

    public static byte[] loadLists() {
        return readRecord(recordNames[LISTS]);
    }

    // the quick key screen

    protected void paint(javax.microedition.lcdui.Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // Slot 149 is the background and slot 195 the text colour that apply sets.
        g.setColor(colors[149]);
        g.fillRect(0, 0, w, h);
        Font font = Resources.getFont(Resources.fontSize);
        g.setFont(font);
        g.setColor(colors[195]);
        String keys = "1234567890*#";
        int y = 2;
        // Lists the twelve keypad keys in order, stopping early once the next row would start
        // below the screen.
        for (int i = 0; i < keys.length() && y < h; i++) {
            char key = keys.charAt(i);
            // The key is passed as -1000 - key, which label turns back into the key code.
            String text = Resources.join(key + ".", label((short) (-1000 - key)));
            // 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the text row.
            g.drawString(text, 4, y, 20);
            y += font.getHeight() + 2;
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key press leaves this screen and shows app again; pointerPressed does the same for
        // touches.
        display.setCurrent(app);
    }

    protected void pointerPressed(int x, int y) {
        display.setCurrent(app);
    }
}

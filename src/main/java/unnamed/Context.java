/*
 * Builds a page from builder calls and keeps two views of it: elements holds the records in
 * document order, and content holds the positioned boxes that a record may be split into. setStyle
 * collects a pending style that the next record uses up. pending then places each new record at
 * once, and breakLine fixes each line's y and alignment and copies a record's first box position
 * back into the record. Form fields keep their live values in fieldList entries, which findEntry
 * turns into a request array. sync publishes root and record and must follow any layout; writeTo
 * and read save and restore the page.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The page model. Builder calls append element records (byte[]) to elements and lay each one out
 * at once into boxes (byte[]) in content, wrapping lines at viewWidth. Record and box layout:
 * 0 type, 1/3/5/7 x/y/width/height (shorts), 9 index of the enclosing link element (-1 none),
 * 11 field id or image index, 13 flags (1 icon, 2 bold, 4 underline, 8 checked, 16 password, 32 file),
 * 14 colour (int, -1 default), 18 background colour (int, -1 none), 22 font size (0 small,
 * 1 medium, 2 large, -1 the page's), 23 align, 24 element index, 26 chosen option of a select,
 * then strings from 28 (a short length, -1 for null, and UTF-8 bytes). Text boxes hold their piece of text as string 0, field
 * boxes the text they show; a link record holds its URL, an anchor its name, an image its source.
 */
public class Context {
    /**
     * Record type codes held in byte 0. readRecord and findNext select types by bit in a 64-bit
     * mask, so every code must stay below 64.
     */
    static final int T_TEXT = 1;
    static final int T_BR = 2;
    static final int T_IMG = 3;
    static final int T_BLOCK = 4;
    static final int T_END = 5;
    static final int T_CELL = 8;
    static final int T_INPUT = 10;
    static final int T_CHECKBOX = 12;
    static final int T_SELECT = 13;
    static final int T_LINK = 14;
    static final int T_LINKEND = 15;
    static final int T_HIDDEN = 17;
    static final int T_ANCHOR = 27;
    static final int T_SUBMIT = 60;
    /**
     * Bits of the flags byte at 13. Flags are stored into a byte, so F_RADIO (128) becomes its
     * sign bit; getFlags masks with 0xff.
     */
    static final int F_ICON = 1;
    static final int F_BOLD = 2;
    static final int F_UNDERLINE = 4;
    static final int F_CHECKED = 8;
    static final int F_PASSWORD = 16;
    static final int F_FILE = 32;
    /** A field whose value is a folder, picked in the file browser (addTextField's kind 2). */
    static final int F_FOLDER = 64;
    /** A checkbox that is a radio button: checking it unchecks the others of its form with its name. */
    static final int F_RADIO = 128;
    /** The addInput type of a file field: its value is the path of the file to upload. */
    public static final int FILE_INPUT = 5;
    /**
     * Kinds of block, stored in the short at 11 of a block record and as the first value of each
     * openKinds entry.
     */
    static final int K_DIV = 0;
    static final int K_BAR = 1;
    static final int K_TABLE = 2;
    static final int K_ROW = 3;
    /**
     * Offset of the chosen-option short (-1 when none) and of the first string.
     */
    static final int SEL = 26;
    static final int STR = 28;
    static final int LINK_COLOR = 0x0000ff;

    /**
     * Public names for the string offset and the short at 11, for callers that read records.
     */
    public static final int urlOffset = STR;
    public static final int nameOffset = STR;
    public static final int imageKey = 11;
    public static final int backgroundKey = 11;
    /**
     * Style strings meant for setStyle. linkStyle gives blue underlined text.
     */
    public static String linkStyle = "color:#0000ff;text-decoration:underline;";
    public static String styleText = "color:#0000ff;";
    public static Hashtable imageCache = new Hashtable();

    public String url;
    public String baseUrl;
    public String key;
    public String action;
    public Object[] attributes;
    public String[] extras;
    public byte[] bytes;
    public ByteUtil decoder;
    public Object body;
    public Object cachedImage;
    public Object owner;
    public Vector items;
    public int currentIndex;
    public int accessCount;
    public int refreshFlag;
    public int showCount;
    public int flags;
    public int layoutMode;
    public boolean generated;
    public boolean wrapped;
    public int depth;
    public int column;

    /**
     * Records in document order. A record's position here is what its byte 24 and the link index
     * at 9 of other records refer to.
     */
    public Vector elements = new Vector();
    /**
     * Boxes in placement order, replaced by a new Vector on every resetLayout.
     */
    public Vector content = new Vector();
    /**
     * The boxes as an array in root.children, rebuilt by sync.
     */
    public ElementNode root = new ElementNode();
    /**
     * Set to this by sync and cleared by invalidate. isReady tests it, and measure lays the page
     * out again while it is null.
     */
    public Context layout;
    public Context store = this;
    /**
     * Target of open calls for links. BookmarkController replaces it to take over link activation.
     */
    public Context linkHandler = this;
    public Context keyHandler;
    public Context popup;
    /**
     * elements as a ByteUtil table. sync refills it, and readRecord does too when records were
     * added since.
     */
    public ByteUtil record = new ByteUtil();
    public ByteUtil dataTable = record;
    public ByteUtil resourceIndex = new ByteUtil();
    public Vector resources = new Vector();
    public Vector records = new Vector();
    public Vector photos;
    /**
     * Parallel lists indexed by the image number at 11 of an image record: downloaded data (null
     * until writeImage) and source URL bytes.
     */
    public Vector imageData = new Vector();
    public Vector imageSources = new Vector();
    public ElementNode form;
    public ElementNode formData;
    public ElementNode grid;
    public ElementNode session;

    /**
     * Index in elements of the focused record, -1 for none. sync clears it when it points past the
     * end.
     */
    public int focusIndex = -1;
    public int selectedRow = -1;
    public int selectionStart = -1;
    public int cursorX;
    public int cursorY;
    public int focusStateX;
    public int focusStateY;
    public int scrollY;
    public int savedScrollY;
    public int anchorOffset;
    public int savedAnchorOffset;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int width;
    public int margin = 2;
    public int marginTop;
    public int yOffset;
    /**
     * Zoom in 1/256 units: 256 is 1:1, and 128 (when ResourceStore.zoomMode is set) halves sizes
     * on screen.
     */
    public int scale = 256;
    public int zoomedWidth;
    public int zoomedHeight;
    public int zoomedViewY;
    /**
     * Default size code for text (0 small, 2 large, else medium). A negative value makes
     * resetLayout take MainApp.defaultByte.
     */
    public byte font;
    public int foreground;
    public short imageWidth;

    private String title;
    /**
     * Bit set filled by setTag. Bit 0 is also set by finish, and once it is set relayout closes
     * the last line.
     */
    private int tags;
    /**
     * Bits tested by isLoading, one per phase.
     */
    private int state;
    /**
     * 0 makes isHidden true.
     */
    private int visibility = 1;
    private int pageType;
    private int kind;
    private int mode;
    private int format;
    private int align;
    private int spacing = 2;
    private int rowHeight;
    private int background = -1;
    private boolean enabled = true;
    private boolean flag;
    private int imageMaxWidth;
    private int imageMaxHeight;
    private Vector keyCodes = new Vector();

    /**
     * Form 0 always exists. A further form is appended only when beginForm finds form 0's action
     * already set.
     */
    private Vector forms = new Vector();
    /**
     * Every field entry {name, value, record, options, form index}. A field record's short at 11
     * is its position here.
     */
    private Vector fieldList = new Vector();
    /**
     * The entry of the select still taking options. pending stops before its record until
     * endSelect.
     */
    private Object[] currentSelect;
    /**
     * Index in elements of the open link record, -1 outside a link. Each new record except a link
     * stores it at offset 9.
     */
    private int currentLink = -1;
    /**
     * Open blocks as {kind, colour pending at open}. Text without a colour inherits the innermost
     * colour that was set.
     */
    private Vector openKinds = new Vector();

    /**
     * Pending style for the next record, -1 meaning unset. takeStyle clears all of it after each
     * record.
     */
    private int pColor = -1;
    private int pBg = -1;
    private int pFlags;
    private int pSize = -1;
    private int pAlign = -1;
    private int pHeight = -1;

    /**
     * Layout cursor: placed counts the records laid out, lx and ly are the pen position, and
     * lineStart is the first box of the current line in content.
     */
    private int placed;
    private int lx;
    private int ly;
    private int lineStart;
    /**
     * Open layout blocks as {box index or -1, top y, align, minimum height, element index}.
     */
    private Vector lblocks = new Vector();
    /**
     * For each element index, the content index of its first box, -1 until it is placed. It grows
     * on demand.
     */
    private int[] firstBox = new int[32];
    /**
     * Height of all closed lines. measure and setRange also consider the pen's y.
     */
    private int totalHeight;

    public Context() {
        int w = 176;
        int h = 208;
        try {
            // The width comes from MainApp.contentHeight, then screenWidth, then 176. The height
            // comes from clipHeight, then 208.
            w = MainApp.contentHeight > 0 ? MainApp.contentHeight : MainApp.screenWidth > 0 ? MainApp.screenWidth : w;
            h = MainApp.clipHeight > 0 ? MainApp.clipHeight : h;
            font = MainApp.defaultByte;
        } catch (Throwable t) {
            // Any failure reading MainApp leaves font at -1, so resetLayout tries
            // MainApp.defaultByte again.
            font = -1;
        }
        viewWidth = width = zoomedWidth = w;
        viewHeight = zoomedHeight = h;
        // All four form fields share one empty node, which is also form 0.
        form = formData = grid = session = new ElementNode();
        forms.addElement(form);
        // Default request array, with the options {0, 0, 0, -1} at 9 and no URL.
        attributes = defaultArgs(null);
        resetLayout();
    }

    public static Context create() {
        return new Context();
    }

    public static Context create(int type, int kind) {
        Context c = new Context();
        c.pageType = type;
        c.kind = kind;
        return c;
    }

    public static Context createTyped(int type, int kind) {
        return create(type, kind);
    }

    // ---- page attributes ----

    public void setTitle(String s) {
        title = s;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public void setData(byte[] b) {
        title = ByteUtil.string(b);
    }

    /**
     * Only replaces the title; no record is added to the page.
     */
    public void addText(String s) {
        title = s;
    }

    public void setUrl(String s) {
        url = s;
        baseUrl = s;
    }

    public String getUrl() {
        return url;
    }

    public String getBase() {
        return baseUrl;
    }

    public void setName(String s) {
        action = s;
    }

    /**
     * Stores the name in action and opens a plain div block, which a later closeBlock ends.
     */
    public void beginTag(String s) {
        action = s;
        openBlock(K_DIV);
    }

    public byte[] getData() {
        return bytes;
    }

    /**
     * -1 when the page holds no raw bytes.
     */
    public int getSize() {
        return bytes != null ? bytes.length : -1;
    }

    public String getQuery() {
        return null;
    }

    /**
     * Raw bytes take priority. Otherwise the text is rebuilt from the text records, with line
     * breaks and block ends as newlines; links, fields and images add nothing.
     */
    public String getSource() {
        if (bytes != null)
            return ByteUtil.string(bytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            byte[] rec = (byte[]) elements.elementAt(i);
            if (rec[0] == T_TEXT)
                sb.append(ByteUtil.readString(rec, STR, 0));
            else if (rec[0] == T_BR || rec[0] == T_END)
                sb.append('\n');
        }
        return sb.toString();
    }

    public static String getSourceText() {
        Context c = currentDocument();
        return c == null ? null : c.getSource();
    }

    /**
     * Works on MainApp's current page. With no focus it gives the title; a focused link gives the
     * text records inside it; text gives itself; a field gives its current value. Anything else
     * gives null.
     */
    public static String getSelectedText() {
        Context c = currentDocument();
        if (c == null)
            return null;
        byte[] rec = c.getFocusedData();
        if (rec == null)
            return c.title;
        if (rec[0] == T_LINK) {
            StringBuffer sb = new StringBuffer();
            Vector v = c.getElementData(c.elements, c.focusIndex, 0);
            for (int i = 0; i < v.size(); i++) {
                byte[] r = (byte[]) v.elementAt(i);
                if (r[0] == T_TEXT)
                    sb.append(ByteUtil.readString(r, STR, 0));
            }
            return sb.toString();
        }
        if (rec[0] == T_TEXT)
            return ByteUtil.readString(rec, STR, 0);
        Object[] f = c.fieldOf(rec);
        return f != null ? ElementNode.valueOf(f) : null;
    }

    /**
     * Any exception or error on the way to the document gives null.
     */
    private static Context currentDocument() {
        try {
            return MainApp.getInstance().getCurrentPage().getDocument();
        } catch (Throwable t) {
            return null;
        }
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageType(int t) {
        pageType = t;
    }

    public void setType(int t) {
        pageType = t;
    }

    public void setKind(int k) {
        kind = k;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void setFormat(int f) {
        format = f;
    }

    public void setLayout(int m) {
        layoutMode = m;
    }

    public void setLayoutMode(int m) {
        layoutMode = m;
    }

    /**
     * Bit 0 is the finished mark that finish sets. Java masks shift counts to 5 bits, so bit 32
     * acts as bit 0.
     */
    public void setTag(int bit) {
        tags |= 1 << bit;
    }

    public boolean hasFlag(int bit) {
        return (tags & (1 << bit)) != 0;
    }

    public boolean isFlagSet(int bit) {
        return hasFlag(bit);
    }

    public void setFlag(boolean b) {
        flag = b;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setState(int s) {
        state = s;
    }

    /**
     * phase is a bit number in state, e.g. isLoading(2) tests the value 4.
     */
    public boolean isLoading(int phase) {
        return (state & (1 << phase)) != 0;
    }

    public void setVisible(int v) {
        visibility = v;
    }

    public boolean isHidden() {
        return visibility == 0;
    }

    /**
     * True once a key handler has been attached.
     */
    public boolean isAlive() {
        return keyHandler != null;
    }

    public void dispatch(byte event, Object arg) {
    }

    public void setOwner(BookmarkController c) {
        owner = c;
    }

    public void addKeyCode(int code) {
        keyCodes.addElement(new Integer(code));
    }

    public void setBackground(int color) {
        background = color;
    }

    /**
     * file: and ext: pages count as local, and so do the built-in list pages.
     */
    public boolean isLocal() {
        return url != null && (url.startsWith("file:") || url.startsWith("ext:"));
    }

    /** A page the service server sent was not read directly from its site. */
    public boolean isWapDirect() {
        return url == null || !url.startsWith(ResourceStore.serviceUrl);
    }

    public boolean isPrivate() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean canLoad() {
        return true;
    }

    public boolean hasImageSizes() {
        return false;
    }

    public boolean isReady() {
        return layout != null;
    }

    /**
     * Needs a real URL and the options array at attributes[9], which both defaultArgs and read
     * provide.
     */
    public boolean isRestorable() {
        return url != null && !url.startsWith("ext:") && attributes != null && attributes[9] instanceof int[];
    }

    // ---- view geometry ----

    public void setFrame(int top, int w, int h) {
        // Only the top offset and width are kept. The view width, and with it the layout, is left
        // unchanged.
        marginTop = yOffset = top;
        width = w;
    }

    public void setBounds(int top, int w, int h) {
        setFrame(top, w, h);
    }

    /**
     * Limits for downloaded images that writeImage scales to, 0 meaning no limit.
     */
    public void setBounds(int w, int h) {
        imageMaxWidth = w;
        imageMaxHeight = h;
    }

    /**
     * A new height takes effect at once. A new width lays the whole page out again.
     */
    public void setClip(int w, int h) {
        viewHeight = zoomedHeight = h;
        setViewWidth(w);
    }

    public void setSize(int w, int h) {
        setClip(w, h);
    }

    /**
     * A non-positive height keeps the old one.
     */
    public void setViewport(int w, int h) {
        if (h > 0)
            viewHeight = zoomedHeight = h;
        setViewWidth(w);
    }

    /**
     * A non-positive or unchanged width is ignored, so relayout only runs on a real change.
     */
    public void setViewWidth(int w) {
        if (w <= 0 || w == viewWidth)
            return;
        viewWidth = width = zoomedWidth = w;
        relayout();
    }

    /**
     * Minimum line height: breakLine advances by at least this much per line.
     */
    public void setRowHeight(int h) {
        rowHeight = h;
    }

    public void setSpacing(int s) {
        spacing = s;
    }

    public void setAlign(int a) {
        align = a;
    }

    public boolean isZoomed() {
        return scale != 256;
    }

    /**
     * At scale 128, page value 100 is 50 on screen. toPageX and toPageY turn 50 back into 100.
     */
    public int toScreen(int v) {
        return v * scale >> 8;
    }

    public int toPageX(int v) {
        return (v << 8) / scale;
    }

    public int toPageY(int v) {
        return (v << 8) / scale;
    }

    /**
     * anchorOffset keeps the requested top. The scroll is clamped to the laid-out height: 600 px
     * of content in a 208 px view gives at most 392, so a top of 500 scrolls to 392.
     */
    public void setRange(int top, int bottom) {
        anchorOffset = top;
        int max = Math.max(0, Math.max(totalHeight, ly) - viewHeight);
        scrollY = viewY = zoomedViewY = Math.max(0, Math.min(top, max));
    }

    // ---- building ----

    public void reset() {
        // Clears records, forms, fields, images, link and select state and the pending style, then
        // lays out from scratch. url, title, tags and sizes stay. The final sync publishes the
        // empty page.
        elements.removeAllElements();
        imageData.removeAllElements();
        imageSources.removeAllElements();
        records.removeAllElements();
        fieldList.removeAllElements();
        forms.removeAllElements();
        form = formData = grid = session = new ElementNode();
        forms.addElement(form);
        openKinds.removeAllElements();
        currentLink = -1;
        currentSelect = null;
        focusIndex = selectedRow = selectionStart = -1;
        scrollY = viewY = anchorOffset = 0;
        takeStyle();
        resetLayout();
        sync();
    }

    /**
     * Like reset, but also drops the raw bytes, body, items and extras.
     */
    public void dispose() {
        reset();
        bytes = null;
        body = null;
        items = null;
        extras = null;
    }

    public void begin() {
    }

    public void beginDocument() {
    }

    /**
     * Marks the body as started. finish does the same when no begin call came.
     */
    public void beginBody() {
        body = elements;
    }

    public void beginContent() {
        body = elements;
    }

    public void open() {
        body = elements;
    }

    public void setup() {
    }

    public void close() {
    }

    public void endBody() {
    }

    public void endImage() {
    }

    public void flush() {
        finish();
    }

    /**
     * Sets the finished bit, lays out any records still waiting, closes the last line and
     * publishes the result. The end-of-document aliases below all come here.
     */
    public void finish() {
        tags |= 1;
        if (body == null)
            body = elements;
        pending();
        breakLine(false);
        sync();
    }

    public void finish(boolean b) {
        finish();
    }

    public void commit(boolean b, int i) {
        finish();
    }

    public void endDoc() {
        finish();
    }

    public void endDocument() {
        finish();
    }

    /**
     * Parses a declaration list such as "color:#00f;font-weight:bold" into the pending style for
     * the next record. Names and values are trimmed and lower-cased, and parts without a colon are
     * skipped.
     */
    public void setStyle(String s) {
        if (s == null)
            return;
        int p = 0;
        while (p < s.length()) {
            int e = s.indexOf(';', p);
            if (e < 0)
                e = s.length();
            int c = s.indexOf(':', p);
            if (c > p && c < e)
                styleRule(s.substring(p, c).trim().toLowerCase(), s.substring(c + 1, e).trim().toLowerCase());
            p = e + 1;
        }
    }

    public void applyStyle(String s) {
        setStyle(s);
    }

    public void style(String s) {
        setStyle(s);
    }

    /**
     * The string is taken as style declarations, not as text.
     */
    public void writeRaw(String s) {
        setStyle(s);
    }

    /**
     * Only these properties are understood. Bold and underline only ever add bits, so a value like
     * "normal" does not clear them.
     */
    private void styleRule(String name, String v) {
        if (name.equals("color")) {
            pColor = parseColor(v);
        } else if (name.equals("background-color") || name.equals("background")) {
            pBg = parseColor(v);
        } else if (name.equals("font-weight")) {
            if (v.startsWith("bold"))
                pFlags |= F_BOLD;
        } else if (name.equals("text-decoration")) {
            if (v.startsWith("underline"))
                pFlags |= F_UNDERLINE;
        } else if (name.equals("font-size")) {
            // Any value with "small" gives 0 and any with "large" gives 2, e.g. "x-small" gives 0,
            // "larger" gives 2 and "12px" gives 1.
            pSize = v.indexOf("small") >= 0 ? 0 : v.indexOf("large") >= 0 ? 2 : 1;
        } else if (name.equals("text-align")) {
            // center gives 1 and right gives 2; every other value counts as left (0).
            pAlign = v.startsWith("center") ? 1 : v.startsWith("right") ? 2 : 0;
        } else if (name.equals("height") && v.endsWith("px")) {
            try {
                pHeight = Integer.parseInt(v.substring(0, v.length() - 2).trim());
            } catch (Exception e) {
            }
        }
    }

    /**
     * #rgb is doubled to #rrggbb, e.g. #0af gives 0x00aaff. Seven colour names are known. Anything
     * else, including a bad hex value that is not a name, gives -1, the "default" value.
     */
    static int parseColor(String v) {
        try {
            if (v.startsWith("#")) {
                String h = v.substring(1);
                if (h.length() == 3)
                    h = new StringBuffer().append(h.charAt(0)).append(h.charAt(0)).append(h.charAt(1)).append(h.charAt(1))
                            .append(h.charAt(2)).append(h.charAt(2)).toString();
                return Integer.parseInt(h, 16) & 0xffffff;
            }
        } catch (Exception e) {
        }
        String[] names = {"black", "white", "red", "green", "blue", "gray", "yellow"};
        int[] values = {0, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0x808080, 0xffff00};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(v))
                return values[i];
        return -1;
    }

    private void takeStyle() {
        pColor = pBg = pSize = pAlign = pHeight = -1;
        pFlags = 0;
    }

    /** A record with the pending style; it is appended to elements and laid out. */
    private byte[] add(int type, String[] strs) {
        // Size is the 28-byte header plus, per string, a 2-byte length and the UTF-8 bytes; one
        // 5-byte string gives 35 bytes.
        int len = STR;
        byte[][] raw = new byte[strs.length][];
        for (int i = 0; i < strs.length; i++) {
            raw[i] = strs[i] == null ? null : ByteUtil.utf8(strs[i]);
            len += 2 + (raw[i] == null ? 0 : raw[i].length);
        }
        byte[] rec = new byte[len];
        rec[0] = (byte) type;
        // A link record never points at an enclosing link. Every other record stores the open
        // link's index, or -1.
        ByteUtil.writeShort(rec, 9, type == T_LINK ? -1 : currentLink);
        ByteUtil.writeShort(rec, 11, -1);
        int color = pColor;
        int fl = pFlags;
        // Text inside a link takes its own colour, else the link's, else LINK_COLOR. It is
        // underlined when neither the text nor the link has a colour, and it takes the link's bold
        // and underline bits.
        if (currentLink >= 0 && type == T_TEXT) {
            byte[] link = (byte[]) elements.elementAt(currentLink);
            int lc = ByteUtil.readInt(link, 14);
            if (color == -1)
                color = lc != -1 ? lc : LINK_COLOR;
            if (lc == -1 && pColor == -1)
                fl |= F_UNDERLINE;
            fl |= link[13] & (F_BOLD | F_UNDERLINE);
        }
        // Text still without a colour takes the colour of the innermost open block that had one.
        if (color == -1 && type == T_TEXT) {
            for (int i = openKinds.size() - 1; i >= 0 && color == -1; i--)
                color = ((int[]) openKinds.elementAt(i))[1];
        }
        rec[13] = (byte) fl;
        ByteUtil.writeInt(rec, 14, color);
        ByteUtil.writeInt(rec, 18, pBg);
        rec[22] = (byte) pSize;
        rec[23] = (byte) pAlign;
        // The record's own index in elements. Boxes copy it to find their record again.
        ByteUtil.writeShort(rec, 24, elements.size());
        // -1 means no option has been chosen yet.
        ByteUtil.writeShort(rec, SEL, -1);
        int p = STR;
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == null) {
                ByteUtil.writeShort(rec, p, -1);
                p += 2;
            } else {
                ByteUtil.writeShort(rec, p, raw[i].length);
                System.arraycopy(raw[i], 0, rec, p + 2, raw[i].length);
                p += 2 + raw[i].length;
            }
        }
        // A block's height short holds its CSS minimum height, 0 for none. openLayoutBlock reads
        // it from the record.
        if (type == T_BLOCK) {
            ByteUtil.writeShort(rec, 7, pHeight > 0 ? pHeight : 0);
        }
        // The pending style is used up by this one record.
        takeStyle();
        elements.addElement(rec);
        return rec;
    }

    public void appendText(char[] t) {
        if (t != null)
            appendText(new String(t));
    }

    public void appendText(String s) {
        if (s == null)
            return;
        // The whole string is one record; placeText may split it into several boxes.
        add(T_TEXT, new String[] {s});
        pending();
    }

    public void addChars(char[] t) {
        appendText(t);
    }

    public void write(char[] t) {
        appendText(t);
    }

    public void writeChars(char[] t) {
        appendText(t);
    }

    public void writeText(String s) {
        appendText(s);
    }

    public void text(String s) {
        appendText(s);
    }

    public void appendString(String s) {
        appendText(s);
    }

    public void appendLabel(String s) {
        appendText(s);
    }

    /**
     * Laid out, a T_BR ends the line; on an empty line it still advances by one line height.
     */
    public void newLine() {
        add(T_BR, new String[0]);
        pending();
    }

    public void lineBreak() {
        newLine();
    }

    public void endCell() {
        newLine();
    }

    public void endField() {
        newLine();
    }

    public void beginLabel() {
    }

    public void endLabel() {
    }

    /**
     * A named anchor comes first, so it sits before the link. A null href adds no link and leaves
     * currentLink as it was.
     */
    public void beginLink(String href, String name) {
        if (name != null)
            add(T_ANCHOR, new String[] {name});
        pending();
        if (href != null) {
            add(T_LINK, new String[] {href});
            // Records added from here on store this index at offset 9 until endLink.
            currentLink = elements.size() - 1;
        }
        pending();
    }

    public void link(String href, String name) {
        beginLink(href, name);
    }

    /**
     * Without an open link nothing is added. Otherwise a T_LINKEND marks where getElementData
     * stops collecting the link's contents.
     */
    public void endLink() {
        if (currentLink < 0)
            return;
        currentLink = -1;
        add(T_LINKEND, new String[0]);
        pending();
    }

    public void endTag() {
        endLink();
    }

    /**
     * The record has no size until writeImage sets one; placeImage uses 16x16 meanwhile. Sources
     * starting with ext:li: get the icon flag.
     */
    public void addImage(String src, String alt) {
        byte[] rec = add(T_IMG, new String[] {src, alt});
        if (src != null && src.startsWith("ext:li:"))
            rec[13] |= F_ICON;
        // The image number at 11 indexes imageSources and imageData, which grow in step.
        ByteUtil.writeShort(rec, 11, imageSources.size());
        imageSources.addElement(ByteUtil.utf8(src));
        imageData.addElement(null);
        pending();
    }

    /**
     * Stores data for the image added last, i.e. the highest image number. Its record gets the
     * decoded size, fitted into the image limits with the aspect ratio kept, and the page is laid
     * out again.
     */
    public void writeImage(byte[] name, Object type, byte[] data) {
        int n = imageData.size() - 1;
        if (n < 0)
            return;
        imageData.setElementAt(data, n);
        for (int i = elements.size() - 1; i >= 0; i--) {
            byte[] rec = (byte[]) elements.elementAt(i);
            if (rec[0] == T_IMG && ByteUtil.readStart(rec, 11) == n) {
                // A failed decode leaves the record's size as it was; the data stays stored.
                try {
                    Image img = Image.createImage(data, 0, data.length);
                    int w = img.getWidth();
                    int h = img.getHeight();
                    int maxW = imageMaxWidth > 0 ? imageMaxWidth : w;
                    // A 300x200 image with max width 150 becomes 150x100; a max height of 50 then
                    // makes it 75x50.
                    if (w > maxW) {
                        h = h * maxW / w;
                        w = maxW;
                    }
                    if (imageMaxHeight > 0 && h > imageMaxHeight) {
                        w = Math.max(1, w * imageMaxHeight / h);
                        h = imageMaxHeight;
                    }
                    ByteUtil.writeShort(rec, 5, w);
                    ByteUtil.writeShort(rec, 7, h);
                } catch (Throwable t) {
                }
                break;
            }
        }
        relayout();
    }

    public void openBlock() {
        openBlock(K_DIV);
    }

    public void openStyledBlock() {
        openBlock(K_DIV);
    }

    public void beginDiv() {
        openBlock(K_DIV);
    }

    public void beginBar() {
        openBlock(K_BAR);
    }

    public void openTable() {
        openBlock(K_TABLE);
    }

    public void openRow() {
        openBlock(K_ROW);
    }

    /**
     * The colour is read before add uses up the pending style, so text inside the block can
     * inherit it. The kind goes into the short at 11.
     */
    private void openBlock(int k) {
        int color = pColor;
        byte[] rec = add(T_BLOCK, new String[0]);
        ByteUtil.writeShort(rec, 11, k);
        openKinds.addElement(new int[] {k, color});
        pending();
    }

    /**
     * A close with no open block adds nothing.
     */
    public void closeBlock() {
        if (openKinds.size() == 0)
            return;
        openKinds.removeElementAt(openKinds.size() - 1);
        add(T_END, new String[0]);
        pending();
    }

    public void endBlock() {
        closeBlock();
    }

    public void closeRow() {
        closeBlock();
    }

    /**
     * Ends the innermost block and starts a plain div in its place.
     */
    public void nextBlock() {
        closeBlock();
        openBlock(K_DIV);
    }

    /** Ends a table cell inside a row; otherwise closes the innermost block. */
    public void closeElement() {
        if (openKinds.size() > 0 && ((int[]) openKinds.lastElement())[0] == K_ROW) {
            // A T_CELL moves the pen to the middle of the line when placed, which gives a second
            // column.
            add(T_CELL, new String[0]);
            pending();
        } else {
            closeBlock();
        }
    }

    // ---- forms ----

    public int beginForm(byte[] actionUrl, int method, int encoding, Object a, Object b) {
        // Form 0 is filled first. Once it has an action, each further call appends a form and
        // returns its index for the fields. Null action bytes leave form 0 without an action, so
        // the next call fills it again.
        ElementNode f = (ElementNode) forms.elementAt(0);
        int idx = 0;
        if (f.action != null) {
            f = new ElementNode();
            idx = forms.size();
            forms.addElement(f);
        }
        f.action = ByteUtil.string(actionUrl);
        f.method = method;
        f.encoding = encoding;
        return idx;
    }

    public int addForm(byte[] actionUrl, int method, int encoding, Object a, Object b) {
        return beginForm(actionUrl, method, encoding, a, b);
    }

    public int addNode(byte[] actionUrl, int method, int encoding, Object a, Object b) {
        return beginForm(actionUrl, method, encoding, a, b);
    }

    public void endForm() {
    }

    /**
     * A negative index means form 0. Missing forms up to idx are created empty, so a field naming
     * an unknown form still gets one.
     */
    private ElementNode formAt(int idx) {
        if (idx < 0)
            idx = 0;
        while (forms.size() <= idx)
            forms.addElement(new ElementNode());
        return (ElementNode) forms.elementAt(idx);
    }

    /**
     * Fields are never part of a link (offset 9 is reset to -1) and get their fieldList position
     * at 11. A width or height of 0 lets placeField choose the size. The entry goes into both its
     * form and fieldList.
     */
    private byte[] field(int type, int formIdx, String name, String value, int w, int h, Vector options) {
        byte[] rec = add(type, new String[] {name, value});
        ByteUtil.writeShort(rec, 9, -1);
        ByteUtil.writeShort(rec, 11, fieldList.size());
        ByteUtil.writeShort(rec, 5, Math.max(0, w));
        ByteUtil.writeShort(rec, 7, Math.max(0, h));
        Object[] entry = {name, value, rec, options, new Integer(formIdx < 0 ? 0 : formIdx)};
        formAt(formIdx).entries.addElement(entry);
        fieldList.addElement(entry);
        return rec;
    }

    private Object[] fieldOf(byte[] rec) {
        // Only field record types qualify, and the id at 11 must be a valid fieldList position.
        if (rec == null || rec.length < STR)
            return null;
        int id = ByteUtil.readStart(rec, 11);
        if (rec[0] != T_INPUT && rec[0] != T_CHECKBOX && rec[0] != T_SELECT && rec[0] != T_SUBMIT && rec[0] != T_HIDDEN)
            return null;
        return id >= 0 && id < fieldList.size() ? (Object[]) fieldList.elementAt(id) : null;
    }

    public void addInput(int formIdx, String name, String id, String value, String title, int fontStyle, int type, int maxLength,
            int w, int rows, int constraints, boolean password) {
        // A multi-row input is rows x (line height + 4) pixels high, e.g. 3 rows of 12 px text
        // give 48. One row leaves 0, which placeField turns into a single line.
        byte[] rec = field(T_INPUT, formIdx, name, value, w, rows > 1 ? rows * (lineHeight() + 4) : 0, null);
        if (password)
            rec[13] |= F_PASSWORD;
        // File fields are sent as uploads by findEntry.
        if (type == FILE_INPUT)
            rec[13] |= F_FILE;
        pending();
    }

    public void addLink(int formIdx, String name, String id, String value, String title, Object fontStyle, int type, int maxLength,
            int w, int rows, int constraints, boolean password) {
        addInput(formIdx, name, id, value, title, 0, type, maxLength, w, rows, constraints, password);
    }

    public void addField(int formIdx, byte[] name, Object id, byte[] value, int w, int h, int maxLength, int rows, int type,
            boolean password, boolean b1, boolean b2, boolean b3) {
        byte[] rec = field(T_INPUT, formIdx, ByteUtil.string(name), ByteUtil.string(value), w, h, null);
        if (password)
            rec[13] |= F_PASSWORD;
        pending();
    }

    /** A text field; with a size object the sizes come first (width, height, max length), else after -1. */
    public void addTextField(int formIdx, byte[] name, byte[] id, byte[] value, byte[] shown, Object size, int a, int b, int c,
            int d, int e) {
        int w;
        int h;
        if (size instanceof Integer) {
            w = ((Integer) size).intValue();
            h = a;
        } else {
            w = b;
            h = c;
        }
        byte[] rec = field(T_INPUT, formIdx, ByteUtil.string(name), ByteUtil.string(value), w, h, null);
        // Kind 2 marks a folder field, but only in the form without a size object.
        if (size == null && d == 2)
            rec[13] |= F_FOLDER;
        pending();
    }

    public void addParam(int formIdx, byte[] name, byte[] id, byte[] value, byte[] shown, Object size, int a, int b, int c, int d,
            int e) {
        addTextField(formIdx, name, id, value, shown, size, a, b, c, d, e);
    }

    /**
     * No pending call is made here. The record is reached by the next call that lays out, and
     * place skips T_HIDDEN.
     */
    public void addHidden(byte[] name, Object id, byte[] value, int formIdx) {
        field(T_HIDDEN, formIdx, ByteUtil.string(name), ByteUtil.string(value), 0, 0, null);
    }

    public void addElement(byte[] name, Object id, byte[] value, int formIdx) {
        addHidden(name, id, value, formIdx);
    }

    public void addCheckbox(int formIdx, String name, String id, String value) {
        field(T_CHECKBOX, formIdx, name, value, 0, 0, null);
        pending();
    }

    /**
     * checked sets the initial state, and b1 makes the box a radio button.
     */
    public void addCheckbox(int formIdx, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked, boolean b1,
            boolean b2, boolean b3) {
        byte[] rec = field(T_CHECKBOX, formIdx, ByteUtil.string(name), ByteUtil.string(value), w, h, null);
        if (checked)
            rec[13] |= F_CHECKED;
        if (b1)
            rec[13] |= F_RADIO;
        pending();
    }

    /** Activating a checkbox toggles it; a radio button is checked and the others of its form with its name unchecked. */
    public void check(byte[] rec) {
        Object[] f = fieldOf(rec);
        if ((rec[13] & F_RADIO) == 0 || f == null) {
            rec[13] ^= F_CHECKED;
            return;
        }
        Vector entries = formAt(((Integer) f[4]).intValue()).entries;
        for (int i = 0; i < entries.size(); i++) {
            Object[] e = (Object[]) entries.elementAt(i);
            // Radio groups match by name within the same form. A nameless radio button is checked
            // without clearing any other.
            if (((byte[]) e[2])[0] == T_CHECKBOX && f[0] != null && f[0].equals(e[0]))
                ((byte[]) e[2])[13] &= ~F_CHECKED;
        }
        rec[13] |= F_CHECKED;
    }

    public void addSubmitButton(int formIdx, String name, String label, byte fontStyle) {
        field(T_SUBMIT, formIdx, name, label, 0, 0, null);
        pending();
    }

    public void addSubmit(int formIdx, String name, String label, byte fontStyle) {
        addSubmitButton(formIdx, name, label, fontStyle);
    }

    public void addValue(int formIdx, String name, String label, int fontStyle) {
        addSubmitButton(formIdx, name, label, (byte) fontStyle);
    }

    /**
     * The name falls back to the id. currentSelect holds the entry so addOption can fill it, and
     * pending waits until endSelect.
     */
    public void beginSelect(int formIdx, byte[] name, byte[] id, int w, int h, boolean multiple, boolean b1, boolean b2) {
        Vector options = new Vector();
        byte[] rec = field(T_SELECT, formIdx, ByteUtil.string(name != null ? name : id), null, w, h, options);
        currentSelect = fieldOf(rec);
    }

    public void addOption(int formIdx, byte[] label, byte[] value, Object o, boolean selected) {
        if (currentSelect == null)
            return;
        Vector options = (Vector) currentSelect[3];
        // A selected option stores its index; when several are selected, the last one wins.
        if (selected)
            ByteUtil.writeShort((byte[]) currentSelect[2], SEL, options.size());
        options.addElement(new String[] {ByteUtil.string(label), ByteUtil.string(value)});
    }

    public void endSelect(int formIdx) {
        if (currentSelect == null)
            return;
        byte[] rec = (byte[]) currentSelect[2];
        // With no option marked as selected, the first one is chosen.
        if (ByteUtil.readStart(rec, SEL) < 0 && ((Vector) currentSelect[3]).size() > 0)
            ByteUtil.writeShort(rec, SEL, 0);
        currentSelect = null;
        pending();
    }

    /** The {label, value} options of a select record, or null. */
    public Vector optionsOf(byte[] rec) {
        Object[] f = fieldOf(rec);
        return f == null || rec[0] != T_SELECT ? null : (Vector) f[3];
    }

    /**
     * Out-of-range indexes are ignored. The relayout rebuilds the box so it shows the new label.
     */
    public void choose(byte[] rec, int index) {
        Vector opts = optionsOf(rec);
        if (opts == null || index < 0 || index >= opts.size())
            return;
        ByteUtil.writeShort(rec, SEL, index);
        relayout();
    }

    /** Sets the text of the focused text field (or of the first one when none has focus). */
    public void setInputText(char[] t) {
        Object[] f = fieldOf(getFocusedData());
        if (f != null && ((byte[]) f[2])[0] != T_INPUT)
            f = null;
        if (f == null) {
            for (int i = 0; i < fieldList.size() && f == null; i++) {
                Object[] e = (Object[]) fieldList.elementAt(i);
                if (((byte[]) e[2])[0] == T_INPUT)
                    f = e;
            }
        }
        if (f == null)
            return;
        // The value is kept in the entry, not in the record; relayout rebuilds the box text from
        // it.
        f[1] = t == null ? "" : new String(t);
        relayout();
    }

    public void setText(char[] t) {
        setInputText(t);
    }

    // ---- focus and links ----

    public static boolean isLink(byte type) {
        // Submit buttons count as links, along with link records.
        return type == T_LINK || type == T_SUBMIT;
    }

    public static boolean isImageType(byte type) {
        return type == T_IMG;
    }

    public static boolean isImageTag(byte type) {
        return type == T_IMG;
    }

    public static boolean hasFlags(byte type) {
        return type == T_IMG;
    }

    public static int getFlags(byte[] rec) {
        return rec[13] & 0xff;
    }

    /**
     * A cell holds either a record or a ByteUtil whose data is one.
     */
    public static byte[] getElement(ByteUtil table, int i) {
        Object o = table.cells[i];
        return o instanceof ByteUtil ? ((ByteUtil) o).data : (byte[]) o;
    }

    public static byte[] getElementAttributes(Vector v, int i) {
        return (byte[]) v.elementAt(i);
    }

    /** The records a link holds (its text and images), or the element itself. */
    public Vector getElementData(Vector v, int i, int mode) {
        Vector r = new Vector();
        byte[] rec = (byte[]) v.elementAt(i);
        if (rec[0] == T_LINK) {
            for (int j = i + 1; j < v.size(); j++) {
                byte[] e = (byte[]) v.elementAt(j);
                // Scanning stops at the link's end or at the next link. Only records tagged with
                // this link at offset 9 are taken.
                if (e[0] == T_LINKEND || e[0] == T_LINK)
                    break;
                if (ByteUtil.readStart(e, 9) == i)
                    r.addElement(e);
            }
        }
        // A non-link, or a link with nothing inside, gives a list holding only itself.
        if (r.size() == 0)
            r.addElement(rec);
        return r;
    }

    public byte[] getFocusedData() {
        if (focusIndex < 0 || focusIndex >= elements.size())
            return null;
        return (byte[]) elements.elementAt(focusIndex);
    }

    public String getLink() {
        return getLinkUrl();
    }

    public int getLinkType() {
        byte[] rec = getFocusedData();
        return rec == null ? -1 : rec[0];
    }

    /**
     * Works both for the link record and for any record inside a link. The URL is resolved against
     * the page's base.
     */
    public String getLinkUrl() {
        byte[] rec = getFocusedData();
        if (rec == null)
            return null;
        int link = rec[0] == T_LINK ? focusIndex : ByteUtil.readStart(rec, 9);
        if (link < 0 || link >= elements.size())
            return null;
        return resolve(ByteUtil.readString((byte[]) elements.elementAt(link), STR, 0));
    }

    public String getImageUrl() {
        if (getFocusedData() == null)
            return null;
        Vector v = getElementData(elements, focusIndex, 0);
        for (int i = 0; i < v.size(); i++) {
            byte[] r = (byte[]) v.elementAt(i);
            if (r[0] == T_IMG)
                return resolve(ByteUtil.readString(r, STR, 0));
        }
        return null;
    }

    /** Opens a link record in the given page; other records are left to the caller. */
    public boolean open(Renderer page, byte[] rec) {
        if (rec == null || rec[0] != T_LINK)
            return false;
        String u = resolve(ByteUtil.readString(rec, STR, 0));
        if (u == null)
            return false;
        MainApp.getInstance().openUrlInPage(u, -1, 10, page);
        return true;
    }

    /**
     * Resolves a relative URL against baseUrl, or url when there is no base.
     */
    String resolve(String rel) {
        if (rel == null)
            return null;
        String base = baseUrl != null ? baseUrl : url;
        int colon = rel.indexOf(':');
        int slash = rel.indexOf('/');
        if (base == null || colon > 0 && (slash < 0 || colon < slash))
            return rel;
        int hash = base.indexOf('#');
        if (hash >= 0)
            base = base.substring(0, hash);
        // The base's fragment is dropped first, so "#top" replaces it.
        if (rel.startsWith("#"))
            return base + rel;
        int schemeEnd = base.indexOf("://");
        // A protocol-relative "//h/p" takes the base's scheme, e.g. "https:" + "//h/p". A base
        // without "://" uses http:.
        if (rel.startsWith("//"))
            return (schemeEnd > 0 ? base.substring(0, schemeEnd + 1) : "http:") + rel;
        // origin is scheme and host. A base with no path after the host is its own origin.
        int hostEnd = schemeEnd > 0 ? base.indexOf('/', schemeEnd + 3) : -1;
        String origin = hostEnd > 0 ? base.substring(0, hostEnd) : base;
        if (rel.startsWith("/"))
            return origin + rel;
        int q = base.indexOf('?');
        String path = q >= 0 ? base.substring(0, q) : base;
        if (rel.startsWith("?"))
            return path + rel;
        // The directory is the path up to its last slash. A base without a path gives origin +
        // "/".
        String dir = hostEnd > 0 ? path.substring(0, path.lastIndexOf('/') + 1) : origin + "/";
        String r = dir + rel;
        int s = origin.length();
        StringBuffer out = new StringBuffer(r.substring(0, s));
        Vector parts = new Vector();
        String rest = r.substring(s);
        int qm = rest.indexOf('?');
        String query = qm >= 0 ? rest.substring(qm) : "";
        if (qm >= 0)
            rest = rest.substring(0, qm);
        int p = 0;
        while (p <= rest.length()) {
            int e = rest.indexOf('/', p);
            if (e < 0)
                e = rest.length();
            String seg = rest.substring(p, e);
            if (seg.equals("..")) {
                // The leading empty segment is never removed, so ".." cannot climb above the root.
                if (parts.size() > 1)
                    parts.removeElementAt(parts.size() - 1);
            } else if (!seg.equals(".")) {
                parts.addElement(seg);
            }
            p = e + 1;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                out.append('/');
            out.append((String) parts.elementAt(i));
        }
        if (rest.endsWith("/.") || rest.endsWith("/.."))
            out.append('/');
        return out.append(query).toString();
    }

    /**
     * A 14-slot request array with the URL at 0 and {flags, load type, mode, encoding} at 9,
     * defaulting to GET with no encoding.
     */
    static Object[] defaultArgs(String u) {
        Object[] args = new Object[14];
        args[0] = u;
        args[9] = new int[] {0, 0, 0, -1};
        return args;
    }

    /**
     * The request a record leads to, in the layout MainApp.startDownloadRequest reads: 0 url,
     * 3 title, 5/6 parameter names/values, 7/8 file field names/paths, 9 {flags, load type, mode (0 GET, 1 POST), encoding
     * (-1 none, 0 urlencoded, 1 multipart)}. A submit button sends its form; anything else that
     * is not a link or image asks for this page again.
     */
    public Object[] findEntry(byte[] rec, int loadType) {
        Object[] args = defaultArgs(url);
        int[] opts = (int[]) args[9];
        opts[1] = loadType;
        if (rec != null && rec.length >= STR && (rec[0] == T_LINK || rec[0] == T_IMG)) {
            args[0] = resolve(ByteUtil.readString(rec, STR, 0));
        } else if (rec != null && rec.length >= STR && rec[0] == T_SUBMIT) {
            Object[] button = fieldOf(rec);
            ElementNode f = formAt(button == null ? 0 : ((Integer) button[4]).intValue());
            Vector names = new Vector();
            Vector values = new Vector();
            Vector files = new Vector();
            Vector paths = new Vector();
            for (int i = 0; i < f.entries.size(); i++) {
                Object[] e = (Object[]) f.entries.elementAt(i);
                byte t = ((byte[]) e[2])[0];
                String v = ElementNode.valueOf(e);
                // Skipped: nameless fields, submit buttons other than the pressed one, and
                // checkboxes whose value from ElementNode.valueOf is empty.
                if (e[0] == null || t == T_SUBMIT && e != button || t == T_CHECKBOX && v.length() == 0)
                    continue;
                // File fields become uploads only when both method and encoding are non-zero.
                // Otherwise their path is sent as an ordinary value.
                if ((((byte[]) e[2])[13] & F_FILE) != 0 && f.method != 0 && f.encoding != 0) {
                    files.addElement(e[0]);
                    paths.addElement(v);
                    continue;
                }
                names.addElement(e[0]);
                values.addElement(v);
            }
            // A form without an action submits to the page's own URL.
            String target = resolve(f.action != null ? f.action : url);
            String[] n = new String[names.size()];
            String[] v = new String[values.size()];
            names.copyInto(n);
            values.copyInto(v);
            args[0] = target;
            args[5] = n;
            args[6] = v;
            // A non-zero method sends POST, with encoding 0 staying urlencoded and any other
            // becoming multipart. GET keeps mode 0 and encoding -1.
            if (f.method != 0) {
                opts[2] = 1;
                opts[3] = f.encoding == 0 ? 0 : 1;
                if (files.size() > 0) {
                    args[7] = new String[files.size()];
                    args[8] = new String[files.size()];
                    files.copyInto((Object[]) args[7]);
                    paths.copyInto((Object[]) args[8]);
                }
            }
        }
        return args;
    }

    // ---- records and anchors ----

    /** The next record of node after cursor[0] (going by dir) whose type bit is set in mask. */
    public byte[] readRecord(ByteUtil node, long mask, Object filter, ByteUtil[] found, int[] cursor, int dir) {
        if (node == null)
            return null;
        // The element table is refilled when records were added since the last sync.
        if (node == record && record.count != elements.size())
            record.fill(elements);
        for (int i = cursor[0] + dir; i >= 0 && i < node.count; i += dir) {
            byte[] rec = getElement(node, i);
            // A record matches when the bit of its type is set in mask. Negative types are
            // rejected.
            if (rec != null && (mask >> (rec[0] & 63) & 1) != 0 && rec[0] >= 0 && rec[0] < 64) {
                cursor[0] = i;
                found[0] = node;
                return rec;
            }
        }
        // Without a match, cursor is left at node.count. A backward search from there starts again
        // at the last record.
        cursor[0] = node.count;
        return null;
    }

    /** The len records of node that follow the last one readRecord returned. */
    public Vector readEntries(ByteUtil node, int len, int dir) {
        Vector v = new Vector();
        // Collects up to len records that follow the first record of type 0 in node. Without such
        // a record the result is empty.
        int start = -1;
        for (int i = 0; i < node.count && start < 0; i++)
            if (getElement(node, i)[0] == 0)
                start = i;
        for (int i = start + 1; start >= 0 && i < node.count && v.size() < len; i++)
            v.addElement(getElement(node, i));
        return v;
    }

    /** range gets the record's top and bottom on the page. */
    public void readEntry(ByteUtil node, byte[] rec, int[] range) {
        // The bottom is at least 2 px below the top, so zero-height records still get a range.
        int y = ByteUtil.readSpan(rec, 1);
        range[0] = y;
        range[1] = y + Math.max(ByteUtil.height(rec), 2);
    }

    /** The next laid-out box under parent[0] after index[0] whose type is in mask and that meets the viewport {x, y, w, h}. */
    public byte[] findNext(ElementNode node, long mask, int[] viewport, ElementNode[] parent, int[] index, int dir) {
        ElementNode p = parent[0] != null ? parent[0] : node;
        // The search starts one step past index[0] in direction dir. Non-record children and types
        // outside 0-63 are skipped.
        for (int i = index[0] + dir; i >= 0 && i < p.children.length; i += dir) {
            Object o = p.children[i];
            if (!(o instanceof byte[]))
                continue;
            byte[] b = (byte[]) o;
            if (b[0] < 0 || b[0] > 63 || (mask >> b[0] & 1) == 0)
                continue;
            int x = ByteUtil.readStart(b, 1);
            int y = ByteUtil.readSpan(b, 1);
            // A box counts when it touches the viewport at all, edges included. A null viewport
            // accepts every box.
            if (viewport != null && (x > viewport[0] + viewport[2] || x + ByteUtil.width(b) < viewport[0]
                    || y > viewport[1] + viewport[3] || y + ByteUtil.height(b) < viewport[1]))
                continue;
            index[0] = i;
            parent[0] = p;
            return b;
        }
        // Without a match, index[0] is left at the child count.
        index[0] = p.children.length;
        return null;
    }

    /**
     * Hidden fields and link ends have no visible box.
     */
    public boolean isVisible(ByteUtil table, int row) {
        if (row < 0 || row >= table.count)
            return false;
        byte[] rec = getElement(table, row);
        return rec != null && rec[0] != T_HIDDEN && rec[0] != T_LINKEND;
    }

    public boolean hasSelection() {
        return selectionStart >= 0 && content != null && selectionStart < content.size();
    }

    /** The boxes of the n lines starting with the line of box start. */
    public Vector findLines(Vector boxes, int start, int n) {
        if (boxes == null || start < 0 || start >= boxes.size())
            return null;
        Vector v = new Vector();
        int y = ByteUtil.readSpan((byte[]) boxes.elementAt(start), 1);
        int lines = 0;
        for (int i = start; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            // Block boxes span several lines and are left out.
            if (b[0] == T_BLOCK)
                continue;
            int by = ByteUtil.readSpan(b, 1);
            // A new y starts the next line. Collection stops when the nth new line begins, so n =
            // 1 gives only the boxes on the starting line.
            if (by != y) {
                if (++lines >= n)
                    break;
                y = by;
            }
            v.addElement(b);
        }
        return v;
    }

    public void locate(Vector boxes, byte[] box, int[] origin) {
        origin[0] = ByteUtil.readStart(box, 1);
        origin[1] = ByteUtil.readSpan(box, 1);
    }

    // ---- layout ----

    /** Lays the whole page out again for the current viewWidth; the last line is closed once the page is finished. */
    public void layoutRows() {
        relayout();
        sync();
    }

    /** The height of the laid-out page; lays it out first when it was invalidated. */
    public int measure() {
        if (layout == null)
            layoutRows();
        int h = Math.max(totalHeight, ly);
        // Boxes of the still-open last line have no final y yet but are counted too.
        for (int i = lineStart; i < content.size(); i++) {
            byte[] b = (byte[]) content.elementAt(i);
            h = Math.max(h, ByteUtil.readSpan(b, 1) + ByteUtil.height(b));
        }
        return h;
    }

    public void invalidate() {
        layout = null;
    }

    /**
     * Lays out all records again from the first. The last line is closed only when the page is
     * finished, so a page still being built can keep adding to it.
     */
    private void relayout() {
        resetLayout();
        pending();
        if ((tags & 1) != 0)
            breakLine(false);
    }

    private void resetLayout() {
        if (font < 0)
            font = MainApp.defaultByte;
        // The zoom setting is read again on each layout.
        scale = ResourceStore.zoomMode != 0 ? 128 : 256;
        content = new Vector();
        placed = 0;
        lx = margin;
        ly = 0;
        lineStart = 0;
        lblocks.removeAllElements();
        totalHeight = 0;
        for (int i = 0; i < firstBox.length; i++)
            firstBox[i] = -1;
    }

    /**
     * Publishes content as root.children and elements as record. It then stretches each open
     * block's box down to the current y and clamps the scroll to the new height.
     */
    private void sync() {
        Object[] boxes = new Object[content.size()];
        content.copyInto(boxes);
        ElementNode r = new ElementNode();
        r.children = boxes;
        root = r;
        record.fill(elements);
        dataTable = record;
        totalHeight = Math.max(totalHeight, ly);
        for (int i = 0; i < lblocks.size(); i++) {
            int[] b = (int[]) lblocks.elementAt(i);
            if (b[0] >= 0 && b[0] < content.size())
                ByteUtil.writeShort((byte[]) content.elementAt(b[0]), 7, ly - b[1]);
        }
        int max = Math.max(0, totalHeight - viewHeight);
        if (scrollY > max)
            scrollY = viewY = max;
        // A focus past the last record is cleared.
        if (focusIndex >= elements.size())
            focusIndex = -1;
        layout = this;
    }

    private int left() {
        return margin;
    }

    /**
     * The right edge stays at least 8 px past the left margin. An unset viewWidth counts as 176,
     * so with margin 2 the edge is 174.
     */
    private int right() {
        return Math.max(margin + 8, (viewWidth > 0 ? viewWidth : 176) - margin);
    }

    /**
     * Size codes are 0 small, 2 large, anything else medium. getHeight is called inside the try,
     * so any failure of the font system gives null; text is then measured at 6 px per char and 12
     * px per line.
     */
    static Font fontOf(int size, int fl) {
        try {
            int style = ((fl & F_BOLD) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | ((fl & F_UNDERLINE) != 0 ? Font.STYLE_UNDERLINED : 0);
            Font f = Font.getFont(Font.FACE_SYSTEM, style, size == 0 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
            f.getHeight();
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The record's own size code, or the page default when it is negative.
     */
    private Font fontFor(byte[] rec) {
        return fontOf(rec[22] >= 0 ? rec[22] : font, rec[13]);
    }

    static int textWidth(Font f, String s) {
        return f != null ? f.stringWidth(s) : s.length() * 6;
    }

    static int textHeight(Font f) {
        return f != null ? f.getHeight() : 12;
    }

    private int lineHeight() {
        return textHeight(fontOf(font, 0));
    }

    /** Lays out the records not laid out yet; an open select waits for its options. */
    private void pending() {
        while (placed < elements.size()) {
            byte[] rec = (byte[]) elements.elementAt(placed);
            // The box of an open select is built only once endSelect has fixed the chosen option.
            if (currentSelect != null && rec == currentSelect[2])
                return;
            place(rec, placed++);
        }
    }

    private void place(byte[] rec, int idx) {
        switch (rec[0]) {
            case T_TEXT:
                placeText(rec, idx);
                break;
            case T_BR:
                breakLine(true);
                break;
            case T_BLOCK:
                openLayoutBlock(rec, idx);
                break;
            case T_END:
                closeLayoutBlock();
                break;
            // A cell moves the pen to the middle of the line (88 when the edges are 2 and 174);
            // content already past the middle starts a new line instead.
            case T_CELL: {
                int mid = (left() + right()) / 2;
                if (lx < mid)
                    lx = mid;
                else
                    breakLine(false);
                break;
            }
            // Links and anchors get a zero-size place at the pen. breakLine later gives a link the
            // box of its first content.
            case T_LINK:
            case T_ANCHOR:
                ByteUtil.writeShort(rec, 1, lx);
                ByteUtil.writeShort(rec, 3, ly);
                ByteUtil.writeShort(rec, 5, 0);
                ByteUtil.writeShort(rec, 7, 0);
                break;
            case T_LINKEND:
            case T_HIDDEN:
                break;
            case T_INPUT:
            case T_SELECT:
            case T_SUBMIT:
            case T_CHECKBOX:
                placeField(rec, idx);
                break;
            case T_IMG:
                placeImage(rec, idx);
                break;
            // Other types are placed only when they carry a size.
            default: {
                int w = ByteUtil.width(rec);
                int h = ByteUtil.height(rec);
                if (w > 0 || h > 0)
                    placeBox(rec, idx, w, h, null, false);
            }
        }
    }

    private void placeText(byte[] rec, int idx) {
        String s = ByteUtil.readString(rec, STR, 0);
        if (s == null || s.length() == 0)
            return;
        Font f = fontFor(rec);
        int h = textHeight(f);
        int pos = 0;
        int n = s.length();
        while (pos < n) {
            int avail = right() - lx;
            int end = fit(f, s, pos, avail);
            // When nothing fits, a line that already has boxes is broken first. On an empty line
            // as many chars as fit are forced, at least one, so the loop always moves on.
            if (end == pos) {
                if (lineStart < content.size()) {
                    breakLine(false);
                    continue;
                }
                int w = charWidth(f, s.charAt(pos));
                end = pos + 1;
                while (end < n && w + charWidth(f, s.charAt(end)) <= avail)
                    w += charWidth(f, s.charAt(end++));
            }
            int pe = end;
            // Trailing spaces are not kept at a wrap, but at least one char stays; the last piece
            // keeps its spaces.
            while (end < n && pe > pos + 1 && s.charAt(pe - 1) == ' ')
                pe--;
            String piece = s.substring(pos, pe);
            placeBox(rec, idx, textWidth(f, piece), h, piece, true);
            pos = end;
            // Leading spaces of the next line are dropped.
            if (pos < n) {
                breakLine(false);
                while (pos < n && s.charAt(pos) == ' ')
                    pos++;
            }
        }
    }

    static int charWidth(Font f, char c) {
        return f != null ? f.charWidth(c) : 6;
    }

    /** The end of the longest piece from pos that fits in avail, breaking after a space when it can. */
    private static int fit(Font f, String s, int pos, int avail) {
        // With 6 px chars and 20 px of room, "ab cd" passes 20 at 'c' (24 px), so the piece ends
        // after the space and 3 is returned. Text that fits whole returns the string length.
        int w = 0;
        int lastSpace = -1;
        for (int i = pos; i < s.length(); i++) {
            char c = s.charAt(i);
            w += charWidth(f, c);
            if (w > avail) {
                if (c == ' ')
                    return i + 1;
                // No space to break at returns pos, which tells placeText that nothing fits.
                return lastSpace >= pos ? lastSpace + 1 : pos;
            }
            if (c == ' ')
                lastSpace = i;
        }
        return s.length();
    }

    /**
     * A field box shows text, not the record's strings: an input shows its current value (stars
     * for a password), a select the label of its chosen option, a submit button its label.
     */
    private void placeField(byte[] rec, int idx) {
        Object[] fld = fieldOf(rec);
        Font f = fontOf(font, 0);
        int fh = textHeight(f);
        int w = ByteUtil.width(rec);
        int h = ByteUtil.height(rec);
        String shown = null;
        if (rec[0] == T_INPUT) {
            shown = fld == null ? "" : fld[1] == null ? "" : (String) fld[1];
            if ((rec[13] & F_PASSWORD) != 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < shown.length(); i++)
                    sb.append('*');
                shown = sb.toString();
            }
            // An input without a width fills the line. A select without one is as wide as its
            // widest option plus 20 px.
            if (w <= 0)
                w = right() - left();
            if (h <= 0)
                h = fh + 4;
        } else if (rec[0] == T_SELECT) {
            Vector opts = fld == null ? new Vector() : (Vector) fld[3];
            int sel = ByteUtil.readStart(rec, SEL);
            shown = sel >= 0 && sel < opts.size() ? ((String[]) opts.elementAt(sel))[0] : "";
            if (w <= 0) {
                for (int i = 0; i < opts.size(); i++)
                    w = Math.max(w, textWidth(f, ((String[]) opts.elementAt(i))[0]));
                w += 20;
            }
            if (h <= 0)
                h = fh + 4;
        } else if (rec[0] == T_SUBMIT) {
            shown = fld == null || fld[1] == null ? "" : (String) fld[1];
            // A submit button's size always follows its label: 10 px wider and 6 px taller than
            // the text.
            w = textWidth(f, shown) + 10;
            h = fh + 6;
        } else {
            // Checkboxes and other fields default to a square of the line height.
            if (w <= 0)
                w = fh;
            if (h <= 0)
                h = fh;
        }
        placeBox(rec, idx, w, h, shown, false);
    }

    /**
     * An unsized image gets 16x16. A wider one shrinks to the line with its ratio kept, e.g.
     * 340x100 in 172 px of room becomes 172x50.
     */
    private void placeImage(byte[] rec, int idx) {
        int w = ByteUtil.width(rec);
        int h = ByteUtil.height(rec);
        if (w <= 0 || h <= 0) {
            w = 16;
            h = 16;
        }
        int room = right() - left();
        if (w > room) {
            h = Math.max(1, h * room / w);
            w = room;
        }
        placeBox(rec, idx, w, h, null, false);
    }

    /**
     * A box wider than the line is cut to the line width. A box that would pass the right edge
     * starts a new line, unless it would be the first on its line.
     */
    private void placeBox(byte[] rec, int idx, int w, int h, String shown, boolean sizeToRecord) {
        int room = right() - left();
        if (w > room)
            w = room;
        if (lx + w > right() && lx > left() && lineStart < content.size())
            breakLine(false);
        byte[] box;
        // Without shown text the box is a full copy of the record. With shown text it keeps only
        // the 28-byte header and that one string.
        if (shown == null) {
            box = new byte[rec.length];
            System.arraycopy(rec, 0, box, 0, rec.length);
        } else {
            byte[] t = ByteUtil.utf8(shown);
            box = new byte[STR + 2 + t.length];
            System.arraycopy(rec, 0, box, 0, STR);
            ByteUtil.writeShort(box, STR, t.length);
            System.arraycopy(t, 0, box, STR + 2, t.length);
        }
        ByteUtil.writeShort(box, 1, lx);
        ByteUtil.writeShort(box, 3, ly);
        ByteUtil.writeShort(box, 5, w);
        ByteUtil.writeShort(box, 7, h);
        // Byte 24 ties the box to its record. firstBox notes the first box of each record for
        // breakLine.
        ByteUtil.writeShort(box, 24, idx);
        if (idx >= firstBox.length) {
            // The array grows to at least twice its size, with -1 in the new slots.
            int[] nb = new int[Math.max(idx + 1, firstBox.length * 2)];
            for (int i = 0; i < nb.length; i++)
                nb[i] = i < firstBox.length ? firstBox[i] : -1;
            firstBox = nb;
        }
        if (firstBox[idx] < 0)
            firstBox[idx] = content.size();
        content.addElement(box);
        lx += w;
    }

    /**
     * The innermost block with its own align wins; otherwise the page's align applies.
     */
    private int currentAlign() {
        for (int i = lblocks.size() - 1; i >= 0; i--) {
            int a = ((int[]) lblocks.elementAt(i))[2];
            if (a >= 0)
                return a;
        }
        return align;
    }

    /** Ends the current line: aligns its boxes, sets their final y and the positions of their elements. */
    private void breakLine(boolean forced) {
        int n = content.size();
        if (lineStart >= n) {
            // A forced break on an empty line (a line break with nothing before it) still adds one
            // line height plus spacing.
            if (forced)
                ly += Math.max(lineHeight(), rowHeight) + spacing;
            lx = left();
            lineStart = n;
            return;
        }
        int lineH = 0;
        int lineR = left();
        for (int i = lineStart; i < n; i++) {
            byte[] b = (byte[]) content.elementAt(i);
            lineH = Math.max(lineH, ByteUtil.height(b));
            lineR = Math.max(lineR, ByteUtil.readStart(b, 1) + ByteUtil.width(b));
        }
        int a = currentAlign();
        // Right align moves the line by the free room and centre by half of it. A line ending at
        // 100 with the right edge at 174 shifts by 37 when centred.
        int shift = a == 1 ? (right() - lineR) / 2 : a == 2 ? right() - lineR : 0;
        if (shift < 0)
            shift = 0;
        for (int i = lineStart; i < n; i++) {
            byte[] b = (byte[]) content.elementAt(i);
            int x = ByteUtil.readStart(b, 1) + shift;
            // Boxes sit on the bottom of the line: each y is ly + line height - its own height.
            int y = ly + lineH - ByteUtil.height(b);
            ByteUtil.writeShort(b, 1, x);
            ByteUtil.writeShort(b, 3, y);
            int e = ByteUtil.readStart(b, 24);
            // Only the first box of a record writes its position back, plus its size for text. So
            // text split over lines keeps its first piece's place.
            if (e >= 0 && e < elements.size() && e < firstBox.length && firstBox[e] == i) {
                byte[] rec = (byte[]) elements.elementAt(e);
                ByteUtil.writeShort(rec, 1, x);
                ByteUtil.writeShort(rec, 3, y);
                if (rec[0] == T_TEXT) {
                    ByteUtil.writeShort(rec, 5, ByteUtil.width(b));
                    ByteUtil.writeShort(rec, 7, ByteUtil.height(b));
                }
                int link = ByteUtil.readStart(b, 9);
                if (link >= 0 && link < elements.size()) {
                    byte[] l = (byte[]) elements.elementAt(link);
                    // A link still of width 0 takes the place and size of the first box inside it.
                    if (ByteUtil.width(l) == 0) {
                        ByteUtil.writeShort(l, 1, x);
                        ByteUtil.writeShort(l, 3, y);
                        ByteUtil.writeShort(l, 5, ByteUtil.width(b));
                        ByteUtil.writeShort(l, 7, ByteUtil.height(b));
                    }
                }
            }
        }
        ly += Math.max(lineH, rowHeight) + spacing;
        lx = left();
        lineStart = n;
        totalHeight = Math.max(totalHeight, ly);
    }

    /**
     * Blocks always start a new line. Only blocks with a background, bars and rows get a
     * full-width box. Its height is set when the block closes (and by sync while it is open), and
     * lineStart moves past it so it is not aligned with the line.
     */
    private void openLayoutBlock(byte[] rec, int idx) {
        breakLine(false);
        int k = ByteUtil.readStart(rec, 11);
        int bg = ByteUtil.readInt(rec, 18);
        int boxIndex = -1;
        if (bg != -1 || k == K_BAR || k == K_ROW) {
            boxIndex = content.size();
            placeBox(rec, idx, right() - left(), 0, null, false);
            byte[] box = (byte[]) content.lastElement();
            ByteUtil.writeShort(box, 1, left());
            lineStart = content.size();
            lx = left();
        }
        int minH = ByteUtil.readStart(rec, 7);
        // The record's align byte is -1 when no text-align was pending, so currentAlign looks
        // further out.
        lblocks.addElement(new int[] {boxIndex, ly, rec[23], minH, idx});
    }

    private void closeLayoutBlock() {
        breakLine(false);
        if (lblocks.size() == 0)
            return;
        int[] b = (int[]) lblocks.lastElement();
        lblocks.removeElementAt(lblocks.size() - 1);
        // A block shorter than its minimum ends at top + minimum: opened at y 40 with a minimum of
        // 30 and closed at y 55, it ends at 70.
        if (b[3] > 0 && ly - b[1] < b[3])
            ly = b[1] + b[3];
        if (b[0] >= 0 && b[0] < content.size())
            ByteUtil.writeShort((byte[]) content.elementAt(b[0]), 7, ly - b[1]);
        totalHeight = Math.max(totalHeight, ly);
    }

    // ---- saving ----

    private static final int VERSION = 1;

    /**
     * Order: version byte, five strings, six ints, the request options, then records, forms,
     * fields and images. read must follow this order exactly.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(VERSION);
        writeString(out, url);
        writeString(out, baseUrl);
        writeString(out, title);
        writeString(out, action);
        writeString(out, key);
        out.writeInt(flags);
        out.writeInt(tags);
        out.writeInt(pageType);
        out.writeInt(layoutMode);
        out.writeInt(align);
        out.writeInt(background);
        // Without an options array the defaults {0, 0, 0, -1} are written.
        int[] opts = attributes != null && attributes[9] instanceof int[] ? (int[]) attributes[9] : new int[] {0, 0, 0, -1};
        out.writeByte(opts.length);
        for (int i = 0; i < opts.length; i++)
            out.writeInt(opts[i]);
        out.writeInt(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            byte[] rec = (byte[]) elements.elementAt(i);
            out.writeShort(rec.length);
            out.write(rec);
        }
        out.writeShort(forms.size());
        for (int i = 0; i < forms.size(); i++) {
            ElementNode f = (ElementNode) forms.elementAt(i);
            writeString(out, f.action);
            out.writeByte(f.method);
            out.writeByte(f.encoding);
        }
        out.writeShort(fieldList.size());
        for (int i = 0; i < fieldList.size(); i++) {
            Object[] e = (Object[]) fieldList.elementAt(i);
            out.writeShort(((Integer) e[4]).intValue());
            // A field is saved by the position of its record in elements, which read uses to
            // reattach it.
            out.writeInt(elements.indexOf(e[2]));
            writeString(out, (String) e[1]);
            Vector opts2 = (Vector) e[3];
            out.writeShort(opts2 == null ? -1 : opts2.size());
            for (int j = 0; opts2 != null && j < opts2.size(); j++) {
                String[] o = (String[]) opts2.elementAt(j);
                writeString(out, o[0]);
                writeString(out, o[1]);
            }
        }
        out.writeShort(imageSources.size());
        for (int i = 0; i < imageSources.size(); i++) {
            writeBytes(out, (byte[]) imageSources.elementAt(i));
            // Image data missing from imageData is written with length -1.
            writeBytes(out, i < imageData.size() ? (byte[]) imageData.elementAt(i) : null);
        }
    }

    public void readFrom(DataInputStream in) throws IOException {
        read(in);
    }

    public void read(DataInputStream in) throws IOException {
        // A different version byte fails with IOException before anything is changed. Otherwise
        // the page is reset and rebuilt, then marked finished, laid out and published.
        if (in.readByte() != VERSION)
            throw new IOException("page format");
        reset();
        url = readString(in);
        baseUrl = readString(in);
        title = readString(in);
        action = readString(in);
        key = readString(in);
        flags = in.readInt();
        tags = in.readInt();
        pageType = in.readInt();
        layoutMode = in.readInt();
        align = in.readInt();
        background = in.readInt();
        int[] opts = new int[in.readByte()];
        for (int i = 0; i < opts.length; i++)
            opts[i] = in.readInt();
        attributes = defaultArgs(url);
        attributes[9] = opts;
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // Record lengths are read as unsigned shorts, matching writeShort for lengths up to
            // 65535.
            byte[] rec = new byte[in.readShort() & 0xffff];
            in.readFully(rec);
            elements.addElement(rec);
        }
        forms.removeAllElements();
        int nf = in.readShort();
        for (int i = 0; i < nf; i++) {
            ElementNode f = new ElementNode();
            f.action = readString(in);
            f.method = in.readByte();
            f.encoding = in.readByte();
            forms.addElement(f);
        }
        if (forms.size() == 0)
            forms.addElement(new ElementNode());
        form = formData = grid = session = (ElementNode) forms.elementAt(0);
        int nfl = in.readShort();
        for (int i = 0; i < nfl; i++) {
            int formIdx = in.readShort();
            int elem = in.readInt();
            String value = readString(in);
            int no = in.readShort();
            Vector options = no < 0 ? null : new Vector();
            for (int j = 0; j < no; j++)
                options.addElement(new String[] {readString(in), readString(in)});
            byte[] rec = (byte[]) elements.elementAt(elem);
            // The field's name is taken back from the record's first string, where field() wrote
            // it.
            Object[] entry = {ByteUtil.readString(rec, STR, 0), value, rec, options, new Integer(formIdx)};
            formAt(formIdx).entries.addElement(entry);
            fieldList.addElement(entry);
        }
        int ni = in.readShort();
        for (int i = 0; i < ni; i++) {
            imageSources.addElement(readBytes(in));
            imageData.addElement(readBytes(in));
        }
        body = elements;
        tags |= 1;
        relayout();
        sync();
    }

    /**
     * A presence flag before writeUTF lets null round-trip. writeUTF limits a string to 65535
     * encoded bytes.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * A length of -1 stands for null, which readBytes turns back into null.
     */
    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null)
            out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0)
            return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}

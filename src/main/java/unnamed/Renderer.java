/*
 * Keeps one tab's document history in items, with document kept as the entry at index, and turns
 * keys, taps and drags into focus moves, scrolling, card switches and actions on the focused
 * element. Loads are watched by poll, which paintContent and isLoading run: a downloader that was
 * seen active and is then idle hands over its finished document. Focus and hit tests use a cached
 * list of target rectangles built from the laid-out boxes; setting targetsOf to null drops that
 * cache whenever the document or its layout changes. measure must run before viewTop and
 * viewHeight are read, and most state changes end in changed(), which asks the app to repaint.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One browser page (tab): its document history, its loading state, and the painting and input
 * handling of the document it shows. A page may carry a child page (a dialog or a tool page such
 * as the file browser) that takes over painting and input until it is closed.
 *
 * The document is painted from the boxes Context lays out in its content (see Context). The start
 * page (a document with cards in items) shows a strip of card icons over the current card.
 */
public class Renderer {
    public static final Object pressLock = new Object();
    /** Offset of the record index in a row that drawRow adds. */
    public static int recordOffset = 11;

    /**
     * push drops the oldest entries once items grows past this, so a page keeps at most 20
     * documents in its history.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Values of a box's first byte, the element kind that targetOf, activate and paintContent
     * switch on; 10 marks a text field, which getFocusedElement reports as kind 1.
     */
    private static final int T_TEXT = 1;
    private static final int T_IMG = 3;
    private static final int T_INPUT = 10;
    private static final int T_CHECKBOX = 12;
    private static final int T_SELECT = 13;
    private static final int T_ROW = 57;
    private static final int T_SUBMIT = 60;

    public MainApp app;
    public byte pageType;
    /**
     * Set by setState and put back to 0 by stopLoading and reset.
     */
    public int state;
    public byte layoutMode;
    /** The history: the documents this page has shown, oldest first. */
    public Vector items = new Vector(4);
    /**
     * Position of document in items, or -1 while the history is empty; push, moveHistory and
     * clearHistory keep the two in step.
     */
    public int index = -1;
    public Context document;
    /**
     * The document whose form submit last sent.
     */
    public Context lastSubmitted;
    /**
     * A child page that takes over painting and input; attach always hangs a new child under the
     * innermost one, so the children form a single chain.
     */
    public Renderer subPage;
    /** The page this one is a child of. */
    public Renderer display;
    /**
     * content and owner are set together by setController; content decides how keys are routed (a
     * FileBrowser gets them itself, a BaseScreen2 takes the soft keys).
     */
    public Object content;
    public Object owner;
    public Panel panel;
    public Panel inputPopup;
    /**
     * shownMenu checks this one first, ahead of subMenu, menu and the controller's menu.
     */
    public Menu popupMenu;
    public Menu menu;
    public Menu subMenu;
    public Menu okCommand;
    public Menu backCommand;
    public TreeNode leftLink;
    public TreeNode rightLink;
    /**
     * poll watches downloader, or pendingDownload when it is null, for a finished page load; task
     * is watched separately and only restores the scroll position.
     */
    public Downloader downloader;
    public Downloader task;
    public Downloader pendingDownload;
    public PageLoader loader;
    public Animator engine;
    public Page layout = new Page();
    public Page activeElement;
    public Object panelData;
    public Object payload;
    public byte[] pageData;
    public byte[] savedData;
    /**
     * The last pointer position; paintHoldState draws its circle around it.
     */
    public int lastX;
    public int lastY;

    /**
     * The downloader poll last saw active; a load counts as finished only when that same object is
     * seen idle afterwards.
     */
    private Downloader seen;
    /**
     * A single Page reused by getFocusedElement, so every caller gets the same object and each
     * call overwrites its kind.
     */
    private Page focused = new Page();
    /**
     * The counterpart of seen for task.
     */
    private Downloader seenTask;
    /**
     * True once a press has moved 6 pixels, was taken by a menu, or became a long press;
     * pointerReleased then only clears it, so the release does not also act as a tap.
     */
    private boolean dragged;
    /**
     * pressY and pressScroll are the press point and the scroll position at that moment;
     * pointerDragged scrolls relative to them.
     */
    private int pressY;
    private int pressScroll;
    /**
     * Set by measure: the screen y where the content starts (below the title bar and any card
     * strip) and the height of the content area, at least 1.
     */
    private int viewTop;
    private int viewHeight;
    /** The focusable parts of the document last looked at: int[]{element, x, y, w, h}. */
    private Vector targets = new Vector();
    /**
     * The key of the targets cache: targets is reused only while the document, its content Vector
     * and that Vector's size are all unchanged.
     */
    private Context targetsOf;
    private Vector targetsFrom;
    private int targetsCount = -1;

    /**
     * Page type 0 is the ordinary browsing page; isSpecialPage treats every other type as special.
     */
    public Renderer(MainApp app) {
        this(app, (byte) 0);
    }

    public Renderer(MainApp app, byte pageType) {
        this.app = app;
        this.pageType = pageType;
    }

    public static void initStatic() {
        MainApp.debugMode = false;
        MainApp.cacheDisabled = false;
    }

    /**
     * Same as initStatic except that MainApp.cacheDisabled is left true.
     */
    public static void resetState() {
        MainApp.debugMode = false;
        MainApp.cacheDisabled = true;
    }

    public static void resetStatic() {
        initStatic();
        invalidateAll();
    }

    public static void resetCounters() {
        invalidateAll();
    }

    /** Lays every open document out again, after a change of fonts or layout settings. */
    public static void invalidateAll() {
        // Nothing to lay out before the app instance exists.
        MainApp a = MainApp.getInstance();
        if (a == null) {
            return;
        }
        for (int i = 0; i < a.tabs.size(); i++) {
            // Each tab and then each page down its chain of children; only the document view()
            // returns is invalidated, which for a start page is its current card alone.
            for (Renderer p = (Renderer) a.tabs.elementAt(i); p != null; p = p.subPage) {
                Context doc = p.view();
                if (doc != null) {
                    doc.invalidate();
                }
                // The targets of the old layout no longer match, so the cache is dropped.
                p.targetsOf = null;
            }
        }
    }

    /** Called before a document is loaded again: keeps its scroll position for afterwards. */
    public static void prepare(Context doc) {
        // poll puts savedScrollY back once the page's task finishes, and setScroll measures from
        // it.
        if (doc != null) {
            doc.savedScrollY = doc.scrollY;
        }
    }

    /** Adds a list row of the given type and size to doc, showing record {name, path, flags}. */
    public static void drawRow(Context doc, int type, int width, int height, Object[] record) {
        // The record is laid out as: type at 0, width at 5, height at 7, -1 at 9, the record's
        // index at recordOffset, all-0xFF colour bytes from 14 to 21 (read as -1, no colour), -1
        // at 22 and 23 (font size and the byte after it), the element index at 24, then the name
        // length and its UTF-8 bytes at Context.urlOffset; the fixed slots must end before
        // Context.urlOffset.
        byte[] name;
        try {
            // A name that cannot be encoded, or a null record[0] (the NullPointerException is
            // caught too), gives an empty name instead of failing.
            name = ((String) record[0]).getBytes("UTF-8");
        } catch (Exception e) {
            name = new byte[0];
        }
        int str = Context.urlOffset;
        byte[] rec = new byte[str + 2 + name.length];
        rec[0] = (byte) type;
        putShort(rec, 5, width);
        putShort(rec, 7, height);
        putShort(rec, 9, -1);
        // Both sizes are read before the adds below, so they equal the positions the new record
        // and element take, e.g. 3 existing rows give index 3.
        putShort(rec, recordOffset, doc.records.size());
        for (int i = 14; i < 22; i++) {
            rec[i] = -1;
        }
        rec[22] = -1;
        rec[23] = -1;
        // targetOf reads this slot for rows, so each row is a focusable target identified by its
        // element index.
        putShort(rec, 24, doc.elements.size());
        putShort(rec, str, name.length);
        System.arraycopy(name, 0, rec, str + 2, name.length);
        doc.records.addElement(record);
        doc.elements.addElement(rec);
    }

    /**
     * Big-endian, high byte first: 300 gives 0x01 0x2C and -1 gives 0xFF 0xFF.
     */
    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    // ---------------------------------------------------------------- documents and history

    public Context getDocument() {
        return document;
    }

    /**
     * The setters here all go through push, so each one also records the document in the history.
     */
    public void setDocument(Context doc) {
        push(doc);
    }

    public Context getContext() {
        return document;
    }

    public void setContext(Context doc) {
        push(doc);
    }

    public Context getContent() {
        return document;
    }

    public void setContent(Context doc) {
        push(doc);
    }

    public Context currentContext() {
        return document;
    }

    public Context currentDoc() {
        return document;
    }

    public Context getPage() {
        return document;
    }

    public boolean hasDocument() {
        // False both for no document and for the shared MainApp.currentDocument, which push treats
        // as a placeholder and never keeps.
        return document != null && document != MainApp.currentDocument;
    }

    public Context createContext() {
        // The new document takes the shown document's baseUrl.
        Context doc = Context.create();
        if (document != null) {
            doc.baseUrl = document.baseUrl;
        }
        return doc;
    }

    public void add(Context doc) {
        push(doc);
    }

    /** Makes card idx the current one of a start page document. */
    public void insertAt(Context doc, int idx) {
        // Ignored for documents without cards and for an index outside the card list.
        if (doc != null && doc.items != null && idx >= 0 && idx < doc.items.size()) {
            doc.currentIndex = idx;
        }
    }

    public void selectPage(Context doc) {
        push(doc);
    }

    public Context findPage(String url) {
        if (url == null) {
            return null;
        }
        // Searched newest first, so when a URL appears twice the later entry is returned.
        for (int i = items.size() - 1; i >= 0; i--) {
            Context doc = (Context) items.elementAt(i);
            if (url.equals(doc.url)) {
                return doc;
            }
        }
        return null;
    }

    /** The document a request for url is loaded into. */
    public void showPage(Context doc, String url) {
        // A URL already set on the document is kept; url only fills in a missing one.
        if (doc != null && url != null && doc.url == null) {
            doc.setUrl(url);
        }
        push(doc);
    }

    public void showDocument(Context doc) {
        push(doc);
    }

    public void show(Context doc) {
        push(doc);
    }

    public void show(Context doc, boolean reset) {
        // Loads are stopped before the switch and the scroll is reset after it, so the document
        // opens at its top.
        if (reset) {
            stopLoading();
        }
        push(doc);
        if (reset && doc != null) {
            doc.scrollY = 0;
        }
    }

    public void show(Menu left, Menu right) {
        setCommands(left, right);
    }

    public void display(Context doc) {
        push(doc);
    }

    public void renderTo(Context doc, int mode) {
        push(doc);
    }

    public void commit() {
        changed();
    }

    public void finish() {
        changed();
    }

    public void finish(Menu left, Menu right) {
        setCommands(left, right);
    }

    public void setCommand(Menu left, Menu right) {
        setCommands(left, right);
    }

    /** The soft-key commands: ok is on key -7 (right), back on key -6 (left). */
    public void setCommands(Menu left, Menu right) {
        okCommand = left;
        backCommand = right;
        changed();
    }

    public Menu selectCommand() {
        return okCommand;
    }

    public Menu cancelCommand() {
        return backCommand;
    }

    public void addMenu(Menu m) {
        menu = m;
    }

    public Menu getMenu() {
        return menu;
    }

    /** Shows a popup menu at x, y. */
    public void showMenu(Menu m, int x, int y) {
        // The position is stored on the menu before it is shown; shownMenu finds it from then on
        // while its state is 1.
        if (m == null) {
            return;
        }
        popupMenu = m;
        m.x = x;
        m.y = y;
        m.show(this);
        changed();
    }

    public void draw(Object owner, int x, int y, Menu m) {
        showMenu(m, x, y);
    }

    /** The menu shown over this page, or null. */
    private Menu shownMenu() {
        // The first menu with state 1 wins, in this order; null slots are skipped.
        Menu[] ms = {popupMenu, subMenu, menu, content instanceof BaseScreen2 ? ((BaseScreen2) content).menu : null};
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] != null && ms[i].state == 1) {
                return ms[i];
            }
        }
        return null;
    }

    public void showMessage(String[] lines) {
        if (lines == null) {
            return;
        }
        // Null lines are skipped and the rest joined with newlines: {"a", null, "b"} shows "a\nb".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(lines[i]);
            }
        }
        app.showMessage(sb.toString());
    }

    public void showDialog(String[] lines, int kind, String title) {
        showMessage(lines);
    }

    /** A two-way choice: a page with the title and a link for each choice. */
    public void addChoice(String title, String firstLabel, Object[] first, String secondLabel, Object[] second) {
        Context doc = Context.create();
        doc.setTitle(title);
        doc.beginBody();
        if (title != null) {
            doc.appendText(title.toCharArray());
            doc.newLine();
        }
        addChoiceLink(doc, firstLabel, first);
        addChoiceLink(doc, secondLabel, second);
        doc.finish();
        push(doc);
    }

    private static void addChoiceLink(Context doc, String label, Object[] choice) {
        // Each choice's slot 0 is an Object[] whose slot 0 is the URL; a missing choice or URL
        // leaves that link out of the page.
        String url = choice == null || choice[0] == null ? null : (String) ((Object[]) choice[0])[0];
        if (url == null) {
            return;
        }
        doc.beginLink(url, null);
        // Without a label the URL itself is shown.
        doc.appendText((label == null ? url : label).toCharArray());
        doc.endLink();
        doc.newLine();
    }

    private void push(Context doc) {
        if (doc == null) {
            return;
        }
        int i = items.indexOf(doc);
        // A document already in the history is jumped to without cutting the entries after it.
        if (i >= 0) {
            index = i;
        } else {
            // the shared waiting card is replaced, never kept in the history
            if (document == MainApp.currentDocument && index >= 0 && index < items.size()) {
                items.removeElementAt(index);
                index--;
            }
            // Forward history is dropped: with [A, B, C] and index 1, pushing D removes C and
            // gives [A, B, D] at index 2.
            while (items.size() > index + 1) {
                items.removeElementAt(items.size() - 1);
            }
            items.addElement(doc);
            // With 21 entries the oldest goes and index ends at 19.
            while (items.size() > MAX_HISTORY) {
                items.removeElementAt(0);
            }
            index = items.size() - 1;
        }
        document = doc;
        targetsOf = null;
        changed();
    }

    /** Moves back (-1) or forward (1) through the history; false when there is nowhere to go. */
    public boolean moveHistory(byte dir) {
        int next = index + dir;
        if (next < 0 || next >= items.size()) {
            return false;
        }
        // stopLoading clears downloader and pendingDownload, so poll cannot later push a load's
        // document over the one moved to.
        stopLoading();
        index = next;
        document = (Context) items.elementAt(next);
        targetsOf = null;
        changed();
        return true;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Keeps only the shown document, at index 0; with no document the history ends empty at -1.
     */
    public void clearHistory() {
        items.removeAllElements();
        index = -1;
        if (document != null) {
            items.addElement(document);
            index = 0;
        }
    }

    public void clearCache() {
        // Every history entry except the shown one loses its bytes.
        for (int i = 0; i < items.size(); i++) {
            if (i != index) {
                ((Context) items.elementAt(i)).bytes = null;
            }
        }
    }

    /**
     * The image slots are set to null but kept, so image indexes still fit and paintImage draws
     * those images as grey outlines.
     */
    public void clearImages() {
        for (int i = 0; i < items.size(); i++) {
            if (i != index) {
                Vector data = ((Context) items.elementAt(i)).imageData;
                for (int j = 0; j < data.size(); j++) {
                    data.setElementAt(null, j);
                }
            }
        }
    }

    // ---------------------------------------------------------------- child pages

    public void attach(Renderer child) {
        // The child goes under the innermost page; attaching null, or the innermost page to
        // itself, does nothing.
        Renderer top = this;
        while (top.subPage != null) {
            top = top.subPage;
        }
        if (child == null || child == top) {
            return;
        }
        top.subPage = child;
        child.display = top;
        changed();
    }

    public void openChild(Renderer child) {
        attach(child);
    }

    /** The innermost child page, or null. */
    public Renderer getSubPage() {
        Renderer p = subPage;
        while (p != null && p.subPage != null) {
            p = p.subPage;
        }
        return p;
    }

    /**
     * Children close first, innermost last to first; a child then unlinks from its parent and
     * repaints it, while a top-level page only stops its loads.
     */
    public void close() {
        stopLoading();
        if (subPage != null) {
            subPage.close();
        }
        if (display != null) {
            Renderer parent = display;
            if (parent.subPage == this) {
                parent.subPage = null;
            }
            display = null;
            parent.changed();
        }
    }

    /** Closes this page when it is a child page, otherwise drops its popups. */
    public void clear() {
        if (display != null) {
            close();
            return;
        }
        popupMenu = null;
        changed();
    }

    // ---------------------------------------------------------------- loading

    public void attach(Downloader d) {
        // A pending download that becomes the active one is no longer tracked twice, so poll
        // watches it once through downloader.
        downloader = d;
        if (pendingDownload == d) {
            pendingDownload = null;
        }
        changed();
    }

    public void setTask(Downloader d) {
        task = d;
        changed();
    }

    /**
     * The menu is only replaced when the controller brings one; a FileBrowser is wrapped in a
     * Panel that forwards actions to dispatchAction and reports itself hidden, and any other
     * non-Panel controller clears panel.
     */
    public void setController(Object controller) {
        content = controller;
        owner = controller;
        if (controller instanceof BaseScreen2 && ((BaseScreen2) controller).menu != null) {
            menu = ((BaseScreen2) controller).menu;
        }
        if (controller instanceof Panel) {
            panel = (Panel) controller;
        } else if (controller instanceof FileBrowser) {
            final FileBrowser browser = (FileBrowser) controller;
            panel = new Panel() {
                public void onAction(byte action) {
                    browser.dispatchAction(action);
                }

                public boolean isHidden() {
                    return true;
                }
            };
        } else {
            panel = null;
        }
    }

    public void setState(int s) {
        state = s;
        changed();
    }

    /** A folder picked for this page's form: it goes into the focused (or first) text field. */
    public void setPath(String path) {
        Context doc = document;
        if (doc != null && path != null) {
            // The text goes into the document itself, not the current card of a start page.
            doc.setInputText(path.toCharArray());
            targetsOf = null;
        }
        changed();
    }

    public boolean isLoading() {
        // poll runs first, so a load that ended since the last check is taken over before the
        // answer is given.
        poll();
        return active(downloader) || active(pendingDownload) || active(task);
    }

    private static boolean active(Downloader d) {
        return d != null && d.isActive();
    }

    /** Shows the document of a finished load, whichever way the loader reported it. */
    private void poll() {
        // The load is finished only after an active sighting and then an idle one; a downloader
        // never seen active stays set and is left alone.
        Downloader d = downloader != null ? downloader : pendingDownload;
        if (d != null && d.isActive()) {
            seen = d;
        } else if (d != null && d == seen) {
            seen = null;
            downloader = null;
            pendingDownload = null;
            Context doc = d.context;
            // The loaded document enters the history only when it is not there yet and has
            // elements or a title, so an empty result leaves the history as it was.
            if (doc != null && items.indexOf(doc) < 0 && (doc.elements.size() > 0 || doc.getTitle() != null)) {
                push(doc);
            }
            changed();
        }
        Downloader t = task;
        if (t != null && t.isActive()) {
            seenTask = t;
        } else if (t != null && t == seenTask) {
            seenTask = null;
            task = null;
            Context doc = t.context;
            // A reloaded document still at the top goes back to the position prepare saved; a
            // document already scrolled keeps its place.
            if (doc != null && doc.scrollY == 0 && doc.savedScrollY > 0) {
                doc.scrollY = doc.savedScrollY;
            }
            targetsOf = null;
            changed();
        }
    }

    public void stopLoading() {
        // Only active loads are cancelled, but all three references are cleared either way.
        cancel(downloader);
        cancel(pendingDownload);
        cancel(task);
        downloader = null;
        pendingDownload = null;
        task = null;
        state = 0;
        changed();
    }

    private static void cancel(Downloader d) {
        if (d != null && d.isActive()) {
            d.setCancelled(true);
        }
    }

    /** Paints the page again, laying its document out anew. */
    public void refresh() {
        relayout();
    }

    public void relayout() {
        Context doc = view();
        if (doc != null) {
            doc.invalidate();
        }
        targetsOf = null;
        changed();
    }

    public void applyLayout(Object settings) {
        relayout();
    }

    public void reset() {
        state = 0;
        dragged = false;
        popupMenu = null;
        targetsOf = null;
        changed();
    }

    /**
     * Forgets a drag, so the next release is taken as a tap.
     */
    public void suspend() {
        dragged = false;
    }

    public void resume() {
        targetsOf = null;
        changed();
    }

    private void changed() {
        if (app != null) {
            app.refreshView();
        }
    }

    // ---------------------------------------------------------------- view state

    public void setScroll(int idx, int gap) {
        // idx is not read; the new position is savedScrollY plus gap, kept at or above 0 (saved
        // 120, gap -40 gives 80; gap -200 gives 0), and paintContent clamps the top end.
        Context doc = view();
        if (doc != null) {
            doc.scrollY = Math.max(0, doc.savedScrollY + gap);
        }
        changed();
    }

    public int getViewX() {
        return 0;
    }

    public int getViewY() {
        Context doc = view();
        return doc == null ? 0 : doc.scrollY;
    }

    public void restoreView(int x, int y) {
        Context doc = view();
        // A negative y leaves the scroll where it is; x is not used because pages do not scroll
        // sideways.
        if (doc != null && y >= 0) {
            doc.scrollY = y;
        }
        changed();
    }

    public boolean isBlankPage() {
        Context doc = document;
        return doc == null || doc == MainApp.currentDocument || doc.url == null;
    }

    public boolean isSpecialPage() {
        Context doc = document;
        return pageType != 0 || doc == null || doc.url == null || doc.url.startsWith("ext:");
    }

    public boolean isKeyMode() {
        return false;
    }

    public boolean needsFormUpdate() {
        return false;
    }

    /** The focused part of the shown document; kind 1 is a text field. */
    public Page getFocusedElement() {
        Context doc = view();
        byte[] rec = doc == null ? null : doc.getFocusedData();
        if (rec == null) {
            return null;
        }
        // Only a text field reports kind 1; every other element reports 0.
        focused.kind = (byte) (rec[0] == T_INPUT ? 1 : 0);
        return focused;
    }

    public Object getSelection() {
        Context doc = view();
        return doc == null ? null : doc.getFocusedData();
    }

    public void applySelection(Object selection, byte arg) {
        Context doc = view();
        // Only a byte[] record, as getSelection returns, is applied.
        if (doc != null && selection instanceof byte[]) {
            doc.choose((byte[]) selection, arg);
        }
        changed();
    }

    public boolean interceptAction(byte action, byte arg, Object data) {
        return false;
    }

    public boolean interceptChainedAction(byte action, byte arg, Object data, byte next) {
        return false;
    }

    public boolean confirmAction(byte action, byte arg, Object data) {
        return false;
    }

    /** Steps the history by dir; -1 returns from a form the controller showed over its list. */
    public void dispatch(byte dir) {
        // The popup is dropped even when there is nowhere to move, so the page still repaints.
        popupMenu = null;
        if (!moveHistory(dir)) {
            changed();
        }
    }

    public void dispatch(byte action, byte arg, Object data) {
        app.handleAction(action, arg, data);
    }

    /** A command of this page: its controller takes it, else MainApp. */
    public void handle(Menu m) {
        if (m == null) {
            return;
        }
        // A BaseScreen2 controller takes its own commands; every other command goes to MainApp.
        if (content instanceof BaseScreen2) {
            ((BaseScreen2) content).handleCommand(m);
        } else {
            app.commandAction(m, app);
        }
    }

    // ---------------------------------------------------------------- the shown document

    private static boolean isStartPage(Context doc) {
        // A non-null items list is what marks a start page document.
        return doc != null && doc.items != null;
    }

    /** The document the content area shows: the current card of a start page, else the document. */
    private Context view() {
        Context doc = document;
        if (!isStartPage(doc)) {
            return doc;
        }
        int n = doc.items.size();
        if (n == 0) {
            return null;
        }
        // An out-of-range card index falls back to card 0; slot 2 of the card record holds its
        // document and slot 1 its icon.
        int i = doc.currentIndex;
        if (i < 0 || i >= n) {
            i = 0;
        }
        Object card = ((Object[]) doc.items.elementAt(i))[2];
        return card instanceof Context ? (Context) card : null;
    }

    /** Height of the strip of card icons over a start page. */
    private int stripHeight() {
        if (!isStartPage(document)) {
            return 0;
        }
        // At least MainApp.clipLeft tall, else the font height plus 4: a 16-pixel font with
        // clipLeft 18 gives 20.
        return Math.max(MainApp.clipLeft, uiFont().getHeight() + 4);
    }

    private void selectCard(int i) {
        Context doc = document;
        int n = isStartPage(doc) ? doc.items.size() : 0;
        if (n == 0) {
            return;
        }
        // Wraps both ways: with 4 cards, -1 gives (-1 + 4) % 4 = 3 and 4 gives 0.
        doc.currentIndex = (i % n + n) % n;
        targetsOf = null;
        changed();
    }

    /**
     * Sets the view area and lays the document out; returns its height. A document still being
     * built by a load is not laid out again from here, its boxes are measured as they stand.
     */
    private int measure(Context doc) {
        viewTop = MainApp.barHeight + stripHeight();
        // At least 1, so the content area never has zero height.
        viewHeight = Math.max(1, MainApp.clipHeight - stripHeight());
        // While a load is still filling a document that is not ready, doc.measure is not called;
        // the height is the lowest box bottom, e.g. boxes at y 0 height 20 and y 30 height 12 give
        // 42.
        if (doc.isReady() || !(active(downloader) || active(pendingDownload) || active(task))) {
            return doc.measure();
        }
        int h = 0;
        Vector boxes = doc.content;
        for (int i = 0; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            h = Math.max(h, ByteUtil.readSpan(b, 1) + ByteUtil.height(b));
        }
        return h;
    }

    private int maxScroll(Context doc) {
        return Math.max(0, measure(doc) - viewHeight);
    }

    private void scrollBy(Context doc, int dy) {
        scrollTo(doc, doc.scrollY + dy);
    }

    private void scrollTo(Context doc, int y) {
        // With content 500 high and a 200 view the maximum is 300; y 350 becomes 300 and -10
        // becomes 0.
        int max = maxScroll(doc);
        doc.scrollY = Math.max(0, Math.min(y, max));
        changed();
    }

    private static Font uiFont() {
        Font f = null;
        try {
            // Any failure here, including no app instance yet, falls back to the default font.
            f = Resources.getFont(MainApp.getInstance().fontIndex);
        } catch (Throwable t) {
        }
        return f != null ? f : Font.getDefaultFont();
    }

    private static int color(int i, int fallback) {
        int[] c = ResourceStore.colors;
        // The colour table is used only when it has at least 196 entries and slots 149
        // (background) and 195 (text) differ; otherwise every caller gets its fallback colour.
        if (c == null || c.length <= 195 || c[149] == c[195]) {
            return fallback;
        }
        return c[i];
    }

    // ---------------------------------------------------------------- focus and links

    /** The element a box lets the user act on, or -1. */
    private static int targetOf(byte[] b) {
        switch (b[0]) {
        case T_TEXT:
        case T_IMG:
            // Text and image boxes carry their element at offset 9, form controls and rows at
            // offset 24, as drawRow writes them.
            return ByteUtil.readStart(b, 9);
        case T_INPUT:
        case T_CHECKBOX:
        case T_SELECT:
        case T_SUBMIT:
        case T_ROW:
            return ByteUtil.readStart(b, 24);
        default:
            return -1;
        }
    }

    /** The focusable parts of doc in reading order, one int[]{element, x, y, w, h} each. */
    private Vector targets(Context doc) {
        // measure runs first because the layout may replace doc.content; comparing the Vector
        // itself and its size also catches boxes added by a load in progress.
        measure(doc);
        Vector boxes = doc.content;
        if (doc == targetsOf && boxes == targetsFrom && boxes.size() == targetsCount) {
            return targets;
        }
        targets.removeAllElements();
        for (int i = 0; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            int e = targetOf(b);
            if (e < 0) {
                continue;
            }
            int x = ByteUtil.readStart(b, 1);
            int y = ByteUtil.readSpan(b, 1);
            int w = ByteUtil.width(b);
            int h = ByteUtil.height(b);
            int[] r = null;
            // Boxes of one element, such as a link broken over two lines, merge into one bounding
            // rectangle: (10,0,50,12) and (0,12,30,12) give (0,0,60,24).
            for (int j = targets.size() - 1; j >= 0 && r == null; j--) {
                int[] t = (int[]) targets.elementAt(j);
                if (t[0] == e) {
                    r = t;
                }
            }
            if (r == null) {
                targets.addElement(new int[] {e, x, y, w, h});
            } else {
                int right = Math.max(r[1] + r[3], x + w);
                int bottom = Math.max(r[2] + r[4], y + h);
                r[1] = Math.min(r[1], x);
                r[2] = Math.min(r[2], y);
                r[3] = right - r[1];
                r[4] = bottom - r[2];
            }
        }
        targetsOf = doc;
        targetsFrom = boxes;
        targetsCount = boxes.size();
        return targets;
    }

    private void setFocus(Context doc, int element) {
        doc.focusIndex = element;
        // selectedRow only follows a valid element index; -1 clears the focus alone.
        if (element >= 0 && element < doc.elements.size()) {
            doc.selectedRow = element;
        }
        changed();
    }

    private static int indexOfTarget(Vector ts, int element) {
        for (int i = 0; i < ts.size(); i++) {
            if (((int[]) ts.elementAt(i))[0] == element) {
                return i;
            }
        }
        return -1;
    }

    /** Focus moves by key: (-1,-1) drops the focus, otherwise to the next or previous link. */
    public void moveFocus(int dx, int dy) {
        Context doc = view();
        if (doc == null) {
            return;
        }
        // (-1, -1) is the signal to drop the focus.
        if (dx < 0 && dy < 0) {
            setFocus(doc, -1);
            return;
        }
        // dy wins over dx, and (0, 0) counts as forward: (1, -1) moves back.
        focusNext(doc, (dy != 0 ? dy : dx) < 0 ? -1 : 1);
    }

    /**
     * Moves the focus to the next link in the direction that is on screen, scrolling to a link
     * that is partly shown; with none, scrolls a step. False when nothing could move.
     */
    private boolean focusNext(Context doc, int dir) {
        Vector ts = targets(doc);
        int top = doc.scrollY;
        int bottom = top + viewHeight;
        // A focused target that is entirely off screen counts as no focus, so the search starts
        // from the first (forward) or last (back) target.
        int cur = indexOfTarget(ts, doc.focusIndex);
        if (cur >= 0) {
            int[] r = (int[]) ts.elementAt(cur);
            if (r[2] + r[4] <= top || r[2] >= bottom) {
                cur = -1;
            }
        }
        int i = cur >= 0 ? cur + dir : dir > 0 ? 0 : ts.size() - 1;
        for (; i >= 0 && i < ts.size(); i += dir) {
            int[] r = (int[]) ts.elementAt(i);
            if (r[2] + r[4] <= top || r[2] >= bottom) {
                // Going forward, the first target below the view ends the search, since targets
                // are in reading order; targets above the view are skipped. Going back it is the
                // other way round.
                if (dir > 0 ? r[2] >= bottom : r[2] + r[4] <= top) {
                    break;
                }
                continue;
            }
            setFocus(doc, r[0]);
            if (r[2] < top) {
                scrollTo(doc, r[2]);
            } else if (r[2] + r[4] > bottom) {
                // A partly shown target is scrolled so its bottom meets the view's bottom, unless
                // it is taller than the view, when its top is aligned: view 200, target at 180
                // height 50 scrolls to 30; height 300 scrolls to 180.
                scrollTo(doc, Math.min(r[2], r[2] + r[4] - viewHeight));
            }
            return true;
        }
        int before = doc.scrollY;
        // With no target to go to, scrolls by two lines or a third of the view, whichever is more:
        // a 16-pixel font and a 300 view give 100.
        scrollBy(doc, dir * Math.max(uiFont().getHeight() * 2, viewHeight / 3));
        // False only when the scroll did not move, at the top or bottom; onKey turns that into the
        // up-at-top bits.
        if (doc.scrollY == before) {
            return false;
        }
        cur = indexOfTarget(ts, doc.focusIndex);
        if (cur >= 0) {
            int[] r = (int[]) ts.elementAt(cur);
            if (r[2] + r[4] <= doc.scrollY || r[2] >= doc.scrollY + viewHeight) {
                // A focus scrolled out of view is dropped, so the next step starts from what is
                // shown.
                setFocus(doc, -1);
            }
        }
        return true;
    }

    /** Acts on the focused part of the shown document: follows a link, submits, edits a field. */
    private boolean activate(Context doc) {
        if (doc == null) {
            return false;
        }
        byte[] rec = doc.getFocusedData();
        if (rec == null) {
            return false;
        }
        switch (rec[0]) {
        case T_INPUT:
            // Text field flags: bit 32 reloads the page and bit 64 saves the document; otherwise
            // the field is edited.
            if ((rec[13] & 32) != 0) {
                app.reloadPage();
            } else if ((rec[13] & 64) != 0) {
                app.onSaveRequest(doc);
            } else {
                editField(doc);
            }
            return true;
        case T_CHECKBOX:
            doc.check(rec);
            // The checkbox's look changes, so the page is laid out again.
            relayout();
            return true;
        case T_SUBMIT:
            submit(doc, rec);
            return true;
        case T_SELECT: {
            // The select's options, each a String[] with its label in slot 0, become menu entries
            // numbered by position.
            Vector opts = doc.optionsOf(rec);
            Menu m = new Menu(opts.size(), -124, app);
            for (int i = 0; i < opts.size(); i++) {
                m.addEntry(((String[]) opts.elementAt(i))[0], (byte) i, null);
            }
            showMenu(m, -1, -1);
            return true;
        }
        default:
            break;
        }
        // The document's own link handler gets the first chance; a link it does not take opens by
        // URL in this page, and no URL returns false.
        if (Context.isLink(rec[0]) && doc.linkHandler.open(this, rec)) {
            return true;
        }
        String url = doc.getLinkUrl();
        if (Resources.isEmpty(url)) {
            return false;
        }
        app.openUrlInPage(url, 0, 0, this);
        return true;
    }

    private void submit(Context doc, byte[] rec) {
        lastSubmitted = doc;
        Object[] args = doc.findEntry(rec, 2);
        // lastSubmitted keeps the form's document; the first value of the entry's slot 9 picks the
        // kind of context the answer loads into.
        Context next = Multipart.createContext(((int[]) args[9])[0]);
        app.startDownloadRequest(args, Multipart.buildArgs(this, doc, 0, next));
    }

    /** Opens the focused text field in a text box; MainApp puts the text back (its backCommand). */
    private void editField(Context doc) {
        byte[] rec = doc.getFocusedData();
        // A password field (bit 16) takes its text from Context.getSelectedText; other fields take
        // the text of their input box.
        boolean password = rec != null && (rec[13] & 16) != 0;
        String value = password ? Context.getSelectedText() : null;
        int f = doc.focusIndex;
        Vector boxes = doc.content;
        // The scan skips password boxes and stops at the first match; a password with no selected
        // text starts empty.
        for (int i = 0; i < boxes.size() && value == null; i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            if (b[0] == T_INPUT && ByteUtil.readStart(b, 24) == f && (b[13] & 16) == 0) {
                value = ByteUtil.readString(b, Context.urlOffset, 0);
            }
        }
        TextBox box = new TextBox("", value == null ? "" : value, 1024, password ? TextField.PASSWORD : 0);
        box.addCommand(app.inputOkCommand);
        box.addCommand(app.cancelCommand);
        box.setCommandListener(app);
        app.display.setCurrent(box);
    }

    public boolean findText(String text) {
        Context doc = view();
        if (doc == null || text == null) {
            return false;
        }
        // Laid out first so the boxes are current; a match must lie within one text box and is
        // found case-insensitively.
        measure(doc);
        String needle = text.toLowerCase();
        Vector boxes = doc.content;
        for (int i = 0; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            String s = b[0] == T_TEXT ? ByteUtil.readString(b, Context.urlOffset, 0) : null;
            if (s != null && s.toLowerCase().indexOf(needle) >= 0) {
                int y = ByteUtil.readSpan(b, 1);
                // Scrolls only when the match's top is out of view, and always returns the first
                // match, so a repeated search finds the same one.
                if (y < doc.scrollY || y >= doc.scrollY + viewHeight) {
                    scrollTo(doc, y);
                }
                int e = targetOf(b);
                if (e >= 0) {
                    setFocus(doc, e);
                }
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- keys and pointer

    /** A key for this page (mode 0 released, 1 held, 2 long press); ret[0] gets 4 for keys it leaves. */
    public void handleKey(int key, int mode, int[] ret) {
        Menu shown = shownMenu();
        // An open menu takes every key unless a FileBrowser controls the page; held keys (mode 1)
        // are not passed on but still repaint.
        if (shown != null && !(content instanceof FileBrowser)) {
            if (mode != 1) {
                shown.onKey(key);
            }
            changed();
            return;
        }
        if (content instanceof FileBrowser) {
            if (mode != 1) {
                ((FileBrowser) content).handleKey(key, ret);
            }
            return;
        }
        // A BaseScreen2 gets the soft keys as its own commands when this page has a command on
        // that key.
        if (content instanceof BaseScreen2 && (key == -6 || key == -7)) {
            Menu m = key == -7 ? okCommand : backCommand;
            if (m != null) {
                if (mode != 1) {
                    ((BaseScreen2) content).handleCommand(m);
                }
                return;
            }
        }
        // Held keys repeat only for the direction keys: game actions 1, 2, 5, 6 and keypad digits
        // 2, 4, 6, 8 (50, 52, 54, 56).
        if (mode == 1 && key != 1 && key != 2 && key != 5 && key != 6 && key != 50 && key != 52 && key != 54 && key != 56) {
            return;
        }
        if (key == -6) {
            // Back goes one step through the history; at its start a child page closes and a
            // top-level page hands the key back with bit 4.
            if (!moveHistory((byte) -1)) {
                if (display != null) {
                    close();
                } else {
                    ret[0] |= 4;
                }
            }
            return;
        }
        onKey(key, ret);
    }

    /** The page's own keys: focus and scrolling, cards, fire. Other keys, and up at the top (with bit 2), get bit 4 back. */
    public void onKey(int key, int[] ret) {
        Context doc = view();
        // In cursor mode moveCursor takes the arrow keys; for fire it only focuses what lies under
        // the cursor and returns false, so the fire case below then acts on it.
        if (ResourceStore.navMode == 1 && doc != null && !isStartPage(document) && moveCursor(doc, key)) {
            return;
        }
        switch (key) {
        case 1:
        case 50:
            if (doc == null || !focusNext(doc, -1)) {
                ret[0] |= 6;
            }
            return;
        case 6:
        case 56:
            if (doc != null) {
                focusNext(doc, 1);
            }
            return;
        case 2:
        case 52:
        case 5:
        case 54: {
            // Left and right switch cards on a start page; otherwise they scroll a view height
            // less one line, and a focus scrolled out of view is dropped.
            int dir = key == 2 || key == 52 ? -1 : 1;
            if (isStartPage(document)) {
                selectCard(document.currentIndex + dir);
            } else if (doc != null) {
                // Measured first so viewHeight is current before the step is computed.
                measure(doc);
                scrollBy(doc, dir * (viewHeight - uiFont().getHeight()));
                Vector ts = targets(doc);
                int cur = indexOfTarget(ts, doc.focusIndex);
                if (cur >= 0) {
                    int[] r = (int[]) ts.elementAt(cur);
                    if (r[2] + r[4] <= doc.scrollY || r[2] >= doc.scrollY + viewHeight) {
                        setFocus(doc, -1);
                    }
                }
            }
            return;
        }
        case 8:
        case 53:
            if (!activate(doc)) {
                ret[0] |= 4;
            }
            return;
        default:
            ret[0] |= 4;
        }
    }

    /** Cursor mode: the arrow keys move the cursor over the page, scrolling at its edges; fire acts on what lies under it. */
    private boolean moveCursor(Context doc, int key) {
        // Moves 8 pixels per key, x within the screen width; y is first brought into the shown
        // part, so with scroll 100 and a 200 view a cursor at 50 becomes 100, then 108 after down.
        int dx = key == 2 || key == 52 ? -1 : key == 5 || key == 54 ? 1 : 0;
        int dy = key == 1 || key == 50 ? -1 : key == 6 || key == 56 ? 1 : 0;
        int height = Math.max(measure(doc), viewHeight);
        doc.cursorX = Math.max(0, Math.min(MainApp.screenWidth - 1, doc.cursorX + dx * 8));
        doc.cursorY = Math.max(0, Math.min(height - 1,
            Math.max(doc.scrollY, Math.min(doc.scrollY + viewHeight - 1, doc.cursorY)) + dy * 8));
        // When the cursor leaves the view the page scrolls the same 8 pixels.
        if (doc.cursorY < doc.scrollY || doc.cursorY >= doc.scrollY + viewHeight) {
            scrollBy(doc, dy * 8);
        }
        if (dx != 0 || dy != 0 || key == 8 || key == 53) {
            // targetAt takes a screen point, so the cursor's document y is shifted back to screen
            // space.
            setFocus(doc, targetAt(doc, doc.cursorX, viewTop + doc.cursorY - doc.scrollY));
        }
        return dx != 0 || dy != 0;
    }

    /** Asked to give memory back: drops the history behind the shown document. */
    public boolean handleKey(int need, int pass) {
        // An overload of handleKey that frees memory; false when there is no history beyond the
        // shown document to drop.
        if (items.size() <= 1) {
            return false;
        }
        clearHistory();
        return true;
    }

    public void pointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        pressY = y;
        dragged = false;
        Menu shown = shownMenu();
        // A menu takes the press; dragged is set so the matching release is ignored here.
        if (shown != null) {
            shown.pointerPressed(x, y);
            dragged = true;
            changed();
            return;
        }
        Context doc = view();
        pressScroll = doc == null ? 0 : doc.scrollY;
    }

    public void pointerDragged(int x, int y) {
        lastX = x;
        lastY = y;
        Context doc = view();
        // A press must move 6 pixels before dragging starts; from then on every move scrolls.
        if (doc == null || !dragged && Math.abs(y - pressY) < 6) {
            return;
        }
        dragged = true;
        MainApp.cacheDisabled = true;
        // The finger moving 40 pixels down from scroll 100 gives 60, so the content follows the
        // finger.
        scrollTo(doc, pressScroll - (y - pressY));
    }

    public void pointerReleased(int x, int y) {
        lastX = x;
        lastY = y;
        // A release ending a drag does nothing more.
        if (dragged) {
            dragged = false;
            return;
        }
        if (y < MainApp.barHeight) {
            if (app.tabs.size() > 1) {
                app.selectTabAt(x);
            }
            return;
        }
        // MainApp.cardBounds[0] is the top of the soft-key bar: the left third acts as key -6, the
        // right third as key -7, and the middle nothing.
        if (y >= MainApp.cardBounds[0] && MainApp.cardBounds[0] < MainApp.screenHeight) {
            if (x < MainApp.screenWidth / 3) {
                app.onKeyReleased(-6);
            } else if (x > MainApp.screenWidth * 2 / 3) {
                app.onKeyReleased(-7);
            }
            return;
        }
        int strip = stripHeight();
        if (strip > 0 && y < MainApp.barHeight + strip) {
            // Same slot layout as paintCards: 4 cards on a 240 screen with clipLeft 20 give slot
            // 48 and first 24, so x 100 selects (100 - 24) / 48 = card index 1.
            int n = document.items.size();
            int slot = slotWidth(n);
            int first = (MainApp.screenWidth - slot * n) / 2;
            if (x >= first && x < first + slot * n) {
                selectCard((x - first) / slot);
            }
            return;
        }
        Context doc = view();
        int e = targetAt(doc, x, y);
        if (e < 0) {
            return;
        }
        // In a file browser the first tap only focuses an item; tapping the focused item again
        // sends it fire (key 8).
        if (content instanceof FileBrowser && doc.focusIndex == e) {
            ((FileBrowser) content).handleKey(8, new int[1]);
            return;
        }
        setFocus(doc, e);
        if (!(content instanceof FileBrowser)) {
            activate(doc);
        }
    }

    /** A long press: focuses what lies under it. */
    public void holdAt(int x, int y) {
        lastX = x;
        lastY = y;
        // dragged is set so the release after a long press does not act on the item.
        dragged = true;
        Context doc = view();
        int e = targetAt(doc, x, y);
        if (e >= 0) {
            setFocus(doc, e);
        }
    }

    /** The element under screen point x, y, or -1. */
    private int targetAt(Context doc, int x, int y) {
        if (doc == null) {
            return -1;
        }
        Vector ts = targets(doc);
        // targets runs measure first, so viewTop is current when the screen y is turned into a
        // document y.
        int py = y - viewTop + doc.scrollY;
        for (int i = 0; i < ts.size(); i++) {
            int[] r = (int[]) ts.elementAt(i);
            if (x >= r[1] && x < r[1] + r[3] && py >= r[2] && py < r[2] + r[4]) {
                return r[0];
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- painting

    private static Font fontOf(Context doc, byte[] b) {
        // A size of -1, as drawRow writes, uses the document's font; sizes 0 and 2 map to small
        // and large, anything else to medium. Bit 2 of b[13] is bold, bit 4 underline.
        int size = b[22] >= 0 ? b[22] : doc.font;
        int style = ((b[13] & 2) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | ((b[13] & 4) != 0 ? Font.STYLE_UNDERLINED : 0);
        return Font.getFont(Font.FACE_SYSTEM, style,
            size == 0 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    private static int readInt(byte[] b, int off) {
        // Big-endian; four 0xFF bytes read as -1, which the painters take as no colour.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public void paintContent(Graphics g, int flags) {
        // poll first, so a load finished since the last paint shows now.
        poll();
        javax.microedition.lcdui.Graphics gr = g.gfx;
        int w = MainApp.screenWidth;
        int top = MainApp.barHeight;
        int back = color(149, 0xffffff);
        gr.setColor(back);
        gr.fillRect(0, top, w, MainApp.clipHeight);
        Context start = document;
        if (isStartPage(start)) {
            // refreshFlag 1 rebuilds the app's left panel once and is then cleared.
            if (start.refreshFlag == 1) {
                start.refreshFlag = 0;
                app.buildLeftPanel();
            }
            paintCards(gr, top, w);
        }
        Context doc = view();
        if (doc == null) {
            return;
        }
        int height = measure(doc);
        int max = Math.max(0, height - viewHeight);
        // The content may have shrunk since the last scroll, so the position is clamped back into
        // range.
        if (doc.scrollY > max || doc.scrollY < 0) {
            doc.scrollY = Math.max(0, Math.min(doc.scrollY, max));
        }
        int cx = gr.getClipX();
        int cy = gr.getClipY();
        int cw = gr.getClipWidth();
        int ch = gr.getClipHeight();
        // The clip is narrowed to the content area and restored at the end; boxes entirely above
        // or below it are skipped.
        gr.clipRect(0, viewTop, w, viewHeight);
        int y0 = viewTop - doc.scrollY;
        int text = color(195, 0x000000);
        Vector boxes = doc.content;
        for (int i = 0; i < boxes.size(); i++) {
            byte[] b = (byte[]) boxes.elementAt(i);
            int x = ByteUtil.readStart(b, 1);
            int y = y0 + ByteUtil.readSpan(b, 1);
            int bw = ByteUtil.width(b);
            int bh = ByteUtil.height(b);
            if (y + bh < viewTop || y > viewTop + viewHeight) {
                continue;
            }
            int bg = b.length > 21 ? readInt(b, 18) : -1;
            // Rows get no box background here; FileBrowser.drawItem paints them.
            if (bg != -1 && b[0] != T_ROW) {
                gr.setColor(bg);
                gr.fillRect(x, y, bw, bh);
            }
            int fg = b.length > 17 ? readInt(b, 14) : -1;
            gr.setColor(fg == -1 ? text : fg);
            switch (b[0]) {
            case T_TEXT: {
                String s = ByteUtil.readString(b, Context.urlOffset, 0);
                if (s != null) {
                    gr.setFont(fontOf(doc, b));
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    gr.drawString(s, x, y, 20);
                }
                break;
            }
            case T_IMG:
                paintImage(gr, doc, b, x, y, bw, bh);
                break;
            case T_INPUT:
            case T_SELECT:
                gr.setColor(0xffffff);
                gr.fillRect(x, y, bw - 1, bh - 1);
                gr.setColor(0x808080);
                gr.drawRect(x, y, bw - 1, bh - 1);
                // A select keeps 14 pixels on the right for its 7-by-4 arrow.
                paintLabel(gr, b, x + 2, y, bw - (b[0] == T_SELECT ? 14 : 4), bh, text);
                if (b[0] == T_SELECT) {
                    gr.setColor(text);
                    int ax = x + bw - 10;
                    int ay = y + bh / 2 - 2;
                    gr.fillTriangle(ax, ay, ax + 7, ay, ax + 3, ay + 4);
                }
                break;
            case T_SUBMIT:
                gr.setColor(0xe0e0e0);
                gr.fillRect(x, y, bw - 1, bh - 1);
                gr.setColor(0x808080);
                gr.drawRect(x, y, bw - 1, bh - 1);
                paintLabel(gr, b, x + 5, y, bw - 10, bh, text);
                break;
            case T_CHECKBOX: {
                int s = Math.min(bw, bh) - 2;
                gr.setColor(0xffffff);
                gr.fillRect(x + 1, y + 1, s, s);
                gr.setColor(text);
                gr.drawRect(x + 1, y + 1, s, s);
                // Bit 8 of b[13] marks a checked box, drawn as a tick.
                if ((b[13] & 8) != 0) {
                    gr.drawLine(x + 3, y + s / 2 + 1, x + s / 2 + 1, y + s - 1);
                    gr.drawLine(x + s / 2 + 1, y + s - 1, x + s - 1, y + 3);
                }
                break;
            }
            case T_ROW: {
                int r = ByteUtil.readStart(b, recordOffset);
                if (r >= 0 && r < doc.records.size()) {
                    // The translation is undone in finally, so a failing item cannot shift later
                    // painting.
                    gr.translate(0, y0);
                    try {
                        FileBrowser.drawItem(g, doc, b, doc.records.elementAt(r));
                    } finally {
                        gr.translate(0, -y0);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
        gr.setClip(cx, cy, cw, ch);
    }

    private static void paintLabel(javax.microedition.lcdui.Graphics gr, byte[] b, int x, int y, int w, int h, int color) {
        String s = ByteUtil.readString(b, Context.urlOffset, 0);
        if (s == null || w <= 0) {
            return;
        }
        Font f = Font.getDefaultFont();
        // Characters are cut from the end until the label fits: a label 3 characters too wide
        // loses its last 3.
        while (s.length() > 0 && f.stringWidth(s) > w) {
            s = s.substring(0, s.length() - 1);
        }
        gr.setFont(f);
        gr.setColor(color);
        gr.drawString(s, x, y + (h - f.getHeight()) / 2, 20);
    }

    private void paintImage(javax.microedition.lcdui.Graphics gr, Context doc, byte[] b, int x, int y, int w, int h) {
        int i = ByteUtil.readStart(b, 11);
        Image image = null;
        // Bit 1 of b[13] marks a built-in icon whose source starts with "ext:li:"; the rest of the
        // source is decoded and loaded by ResourceStore.
        if ((b[13] & 1) != 0) {
            String src = ByteUtil.readString(b, Context.urlOffset, 0);
            if (src != null && src.startsWith("ext:li:")) {
                image = ResourceStore.loadIcon(Resources.decodeValue(src.substring(7)));
            }
        } else if (i >= 0 && i < doc.imageData.size() && doc.imageData.elementAt(i) != null) {
            Object key = doc.imageData.elementAt(i);
            // Other images come from the app's cache, keyed by the image slot; a miss decodes at
            // the box's size and caches the result.
            image = MainApp.getCachedImage(key);
            if (image == null) {
                image = (Image) MainApp.putCachedObject(key, MainApp.decodeImage(doc, i, new int[] {w, h}));
            }
        }
        if (image != null) {
            gr.drawImage(image, x, y, 20);
        } else {
            gr.setColor(0xc0c0c0);
            gr.drawRect(x, y, w - 1, h - 1);
        }
    }

    private static int slotWidth(int n) {
        int w = MainApp.screenWidth;
        // No cards give the full width; otherwise each slot is the smaller of an even share and
        // twice max(clipLeft, 24): 3 cards on 240 with clipLeft 10 give min(80, 48) = 48.
        return n == 0 ? w : Math.min(w / n, Math.max(MainApp.clipLeft, 24) * 2);
    }

    private void paintCards(javax.microedition.lcdui.Graphics gr, int top, int w) {
        Vector cards = document.items;
        int n = cards.size();
        int strip = stripHeight();
        int bar = color(3, 0x2f6bb3);
        gr.setColor(bar);
        gr.fillRect(0, top, w, strip);
        if (n == 0) {
            return;
        }
        int slot = slotWidth(n);
        int x = (w - slot * n) / 2;
        Font f = uiFont();
        for (int i = 0; i < n; i++, x += slot) {
            Object[] card = (Object[]) cards.elementAt(i);
            // The current card is filled with the page background so it joins the content below;
            // the others are only outlined.
            if (i == document.currentIndex) {
                gr.setColor(color(149, 0xffffff));
                gr.fillRect(x + 1, top + 2, slot - 2, strip - 2);
            } else {
                gr.setColor(color(4, 0xffffff));
                gr.drawRect(x + 2, top + 3, slot - 5, strip - 6);
            }
            Image icon = card[1] instanceof Image ? (Image) card[1] : null;
            if (icon != null) {
                gr.drawImage(icon, x + slot / 2, top + strip / 2 + 1, 3);
            }
            // The card's number is drawn when it has no icon or one narrower than 4 pixels; anchor
            // 17 is TOP | HCENTER, and 3 centres the icon.
            if (icon == null || icon.getWidth() < 4) {
                gr.setColor(i == document.currentIndex ? color(195, 0) : color(4, 0xffffff));
                gr.setFont(f);
                gr.drawString(String.valueOf(i + 1), x + slot / 2, top + (strip - f.getHeight()) / 2 + 1, 17);
            }
        }
    }

    public void paintOverlay(Graphics g) {
        Menu shown = shownMenu();
        if (shown != null) {
            shown.paint(g);
        }
    }

    public void paintFloating(Graphics g) {
    }

    public void paintScrollBar(Graphics g) {
        Context doc = view();
        if (doc == null) {
            return;
        }
        int height = measure(doc);
        // The bar runs from x = MainApp.contentHeight to the right edge, and is left out when the
        // content fits or the bar is 1 pixel or narrower.
        int x = MainApp.contentHeight;
        int w = MainApp.screenWidth - x;
        if (height <= viewHeight || w <= 1) {
            return;
        }
        javax.microedition.lcdui.Graphics gr = g.gfx;
        gr.setColor(color(191, 0xe8e8e8));
        gr.fillRect(x, viewTop, w, viewHeight);
        // Thumb and position are proportional, with height greater than viewHeight here so the
        // division is defined: height 1000 and view 250 give thumb 62, and scroll 375 places it
        // 188 * 375 / 750 = 94 below viewTop.
        int thumb = Math.max(8, viewHeight * viewHeight / height);
        int y = viewTop + (viewHeight - thumb) * doc.scrollY / (height - viewHeight);
        gr.setColor(color(3, 0x2f6bb3));
        gr.fillRect(x + 1, y, w - 2, thumb);
    }

    public void paintFocus(Graphics g) {
        Context doc = view();
        // In cursor mode a 9-pixel cross marks the cursor while no menu is open.
        if (ResourceStore.navMode == 1 && doc != null && !isStartPage(document) && shownMenu() == null) {
            int y = viewTop + doc.cursorY - doc.scrollY;
            g.gfx.setColor(color(150, 0xd60f0f));
            g.gfx.drawLine(doc.cursorX - 4, y, doc.cursorX + 4, y);
            g.gfx.drawLine(doc.cursorX, y - 4, doc.cursorX, y + 4);
        }
        if (doc == null || doc.focusIndex < 0 || shownMenu() != null) {
            return;
        }
        Vector ts = targets(doc);
        int i = indexOfTarget(ts, doc.focusIndex);
        if (i < 0) {
            return;
        }
        int[] r = (int[]) ts.elementAt(i);
        javax.microedition.lcdui.Graphics gr = g.gfx;
        int cx = gr.getClipX();
        int cy = gr.getClipY();
        int cw = gr.getClipWidth();
        int ch = gr.getClipHeight();
        gr.clipRect(0, viewTop, MainApp.screenWidth, viewHeight);
        gr.setColor(color(150, 0xd60f0f));
        Vector boxes = doc.content;
        int y0 = viewTop - doc.scrollY;
        // Each box of the focused element is outlined one pixel outside itself, not the merged
        // rectangle.
        for (int j = 0; j < boxes.size(); j++) {
            byte[] b = (byte[]) boxes.elementAt(j);
            if (targetOf(b) == r[0]) {
                gr.drawRect(ByteUtil.readStart(b, 1) - 1, y0 + ByteUtil.readSpan(b, 1) - 1, ByteUtil.width(b) + 1,
                    ByteUtil.height(b) + 1);
            }
        }
        gr.setClip(cx, cy, cw, ch);
    }

    public void paintHoldState(Graphics g) {
        javax.microedition.lcdui.Graphics gr = g.gfx;
        gr.setColor(color(150, 0xd60f0f));
        gr.drawArc(lastX - 12, lastY - 12, 24, 24, 0, 360);
    }

    public void paintKeyMode(Graphics g) {
    }

    public void paintPlugin(Graphics g) {
    }

    private String title() {
        Context doc = document;
        if (doc == null) {
            return "";
        }
        String t = doc.getTitle();
        // An empty title falls back to the URL, except for "ext:" pages.
        if (Resources.isEmpty(t) && doc.url != null && !doc.url.startsWith("ext:")) {
            t = doc.url;
        }
        return t == null ? "" : t;
    }

    public void paintTitleBar(Graphics g) {
        // Draws nothing when two or more tabs are open or the bar has no height.
        if (app.tabs.size() < 2 && MainApp.barHeight > 0) {
            paintTabBarBackground(g, 0, MainApp.screenWidth, MainApp.barHeight);
            paintTabBar(g, 0, MainApp.screenWidth, MainApp.barHeight);
        }
    }

    public void paintTabBarBackground(Graphics g, int y, int width, int height) {
        if (height <= 0) {
            return;
        }
        javax.microedition.lcdui.Graphics gr = g.gfx;
        gr.setClip(0, y, width, height);
        gr.setColor(color(131, 0x2f6bb3));
        gr.fillRect(0, y, width, height);
        // The clip is reset to the whole screen, not to what it was before.
        gr.setClip(0, 0, MainApp.screenWidth, MainApp.screenHeight);
    }

    /** With a single page the bar shows its title, and dots while it loads. */
    public void paintTabBar(Graphics g, int y, int width, int height) {
        if (height <= 0 || app.tabs.size() >= 2) {
            return;
        }
        javax.microedition.lcdui.Graphics gr = g.gfx;
        gr.setClip(2, y, width - 4, height);
        Font f = uiFont();
        gr.setFont(f);
        gr.setColor(color(4, 0xffffff));
        String t = title();
        if (isLoading()) {
            // While loading, the app's dots are put before the title; isLoading also runs poll.
            t = new String(app.nextDots()) + " " + t;
        }
        gr.drawString(t, 2, y + (height - f.getHeight()) / 2, 20);
        gr.setClip(0, 0, MainApp.screenWidth, MainApp.screenHeight);
    }

    public void paintStatus(Graphics g) {
        int top = MainApp.cardBounds[0];
        int h = MainApp.cardBounds[1] - top;
        if (h <= 0) {
            return;
        }
        javax.microedition.lcdui.Graphics gr = g.gfx;
        int w = MainApp.screenWidth;
        // Only the middle third of the soft-key bar; three characters of dots are centred there
        // while a load runs.
        gr.setClip(w / 3, top + 1, w / 3, h - 1);
        gr.setColor(color(3, 0x2f6bb3));
        gr.fillRect(w / 3, top + 1, w / 3, h - 1);
        if (isLoading()) {
            Font f = uiFont();
            gr.setColor(color(4, 0xffffff));
            gr.setFont(f);
            gr.drawChars(app.nextDots(), 0, 3, w / 2, top + (h - f.getHeight()) / 2, 17);
        }
        gr.setClip(0, 0, w, MainApp.screenHeight);
    }

    /** The soft-key bar: key -6 on the left, key -7 on the right. */
    public void paintSoftKeys(Graphics g) {
        int top = MainApp.cardBounds[0];
        int h = MainApp.cardBounds[1] - top;
        if (h <= 0) {
            return;
        }
        javax.microedition.lcdui.Graphics gr = g.gfx;
        int w = MainApp.screenWidth;
        gr.setClip(0, top, w, h);
        gr.setColor(color(3, 0x2f6bb3));
        gr.fillRect(0, top, w, h);
        Font f = uiFont();
        gr.setColor(color(4, 0xffffff));
        gr.setFont(f);
        int ty = top + (h - f.getHeight()) / 2;
        // The right label comes from okCommand, else the app's page command; the left one from
        // backCommand, else the back label when there is an earlier history entry or this is a
        // child page, matching what key -6 does.
        String right = okCommand != null ? okCommand.getLabel() : app.pageCommand != null ? app.pageCommand.getLabel() : null;
        String left = backCommand != null ? backCommand.getLabel()
            : index > 0 || display != null ? StringTable.get(8) : null;
        if (left != null) {
            gr.drawString(left, 2, ty, 20);
        }
        if (right != null) {
            // Anchor 24 is TOP | RIGHT, so the label ends 2 pixels from the edge.
            gr.drawString(right, w - 2, ty, 24);
        }
        // The status is painted last, over the middle of the bar.
        paintStatus(g);
    }
}

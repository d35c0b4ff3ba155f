package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MainApp extends BaseScreen implements CommandListener {
    
    public WebClient webClient = null;
    
    public Display display = null;
    
    public Vector tabs = new Vector(4);
    
    public BrowserPage currentPage = null;
    
    public int selectedIndex = -1;
    
    private Config overlay = null;
    
    public static byte defaultByte = -1;
    
    public byte commandType;
    
    public static byte imageMargin = 9;
    
    public static int colorMask = 16514047;
    
    public String homeUrl = Strings.get(185);
    
    public Menu firstPanel = null;
    
    public Menu mainMenu = null;
    
    public Menu backCommand2 = null;
    
    public Menu historyMenu = null;
    
    public Menu contextMenu = null;
    
    public byte[] cachedBytes = null;
    
    public static Context currentDocument = null;
    
    public static Vector cacheList = new Vector(8);
    
    private static Vector pendingTasks = new Vector(10);
    
    private static Vector cachedImages = new Vector(10);
    
    private static Vector recentUrls = new Vector(6);
    
    private static String lastUrl = "";
    
    private String currentUrl = "";
    
    private static boolean dirty = false;
    
    public static Hashtable settingsTable;
    
    public static boolean cacheDisabled = false;
    
    public static long lastInputTime = Long.MAX_VALUE;
    
    private static long startTime;
    
    public Bookmark activeProfile = null;
    
    public Command2 copyItem;
    
    public Command2 historyForm;
    
    public Command2 aboutForm;
    
    private Command goCommand;
    
    private Command formOkCommand;
    
    private Command closeCommand;
    
    private Command openCommand;
    
    private Command flagsOkCommand;
    
    private Command addToListCommand;
    
    public Command deleteCommand;
    
    public Command backCommand3;
    
    public Command browseCommand;
    
    private Command altUrlCommand;
    
    public Command cancelCommand;
    
    private Command altFormCommand;
    
    private Command formCancelCommand;
    
    public static int errorCount = 0;
    
    public static int cacheHits = 0;
    
    // Saves the raw data of the current page under the file name taken from its URL.
    private void saveRawData() {
        try {
            Context context = getCurrentPage().getDocument();
            byte[] data = context.getData();
            // No data means nothing is written and no message is shown.
            if (data == null || data.length == 0) return;
            String fileName = context.getUrl();
            if (fileName != null) {
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                int queryIdx = fileName.indexOf('?');
                if (queryIdx != -1) {
                    fileName = fileName.substring(0, queryIdx);
                }
            }
            byte[] nameBytes = StringUtil.toBytes(fileName);
            // The selected page must hold the bytes before saveFile is called. Any exception ends
            // the save silently.
            getSelectedPage().pageData = data;
            byte[] savedData = StringUtil.toBytes(Strings.get(26));
            this.saveFile(getCurrentPage(), savedData, nameBytes, "ext:ds", false);
        } catch (Exception e) {
        }
    }
    
    private void savePage() {
        try {
            BrowserPage page = getCurrentPage();
            Context context = page.getDocument();
            if (context == null) return;
            byte[] savedData = StringUtil.toBytes(Strings.get(544));
            String pageUrl = context.getLabel();
            if (StringUtil.isEmpty(pageUrl)) {
                pageUrl = this.homeUrl;
            }
            int slashIdx = pageUrl.indexOf('/');
            int semiIdx = pageUrl.indexOf(':');
            if (slashIdx >= 0 || semiIdx >= 0) {
                // Strip characters that are not allowed in a file name
                StringBuffer sb = new StringBuffer(pageUrl.length());
                sb.append(pageUrl);
                for (int k = sb.length() - 1; k > 0; k--) {
                    char ch = sb.charAt(k);
                    if (ch == '/' || ch == ':') {
                        sb.deleteCharAt(k);
                    }
                }
                pageUrl = sb.toString();
            }
            // The name is capped at 12 characters. A label that was made only of stripped
            // characters ends up empty and falls back to the default name below.
            if (pageUrl != null && pageUrl.length() > 12) {
                pageUrl = pageUrl.substring(0, 12);
            }
            if (StringUtil.isEmpty(pageUrl)) {
                pageUrl = Strings.get(523);
            }
            byte[] urlBytes = StringUtil.toBytes(pageUrl);
            page.document = context;
            this.saveFile(page, savedData, urlBytes, "ext:pagesave", false);
        } catch (Exception e) {
        }
    }
    
    private void startDownloadTask(Context ctx) {
        String[][] pairs = ctx.session.getPairs();
        String name = Multipart.getValue(pairs[0], pairs[1], "dwfn");
        // An empty file name shows a message and no worker is started.
        if (name.length() <= 0) {
            this.showMessage(Strings.get(523), (Displayable) null);
            return;
        }
        Worker dw = new Worker(12, this);
        dw.start();
    }
    
    public final void downloadUhtml(Context ctx) {
        String[][] pairs = ctx.session.getPairs();
        String name = Multipart.getValue(pairs[0], pairs[1], "dwfn");
        // The saved file always gets the ".uhtml" extension applied by withExtension.
        if (StringUtil.isEmpty(name)) {
            this.showMessage(Strings.get(523), (Displayable) null);
            return;
        }
        name = StringUtil.withExtension(name, ".uhtml");
        DownloadScreen screen = new DownloadScreen(this);
        screen.savePage(DownloadScreen.urlSeparator, name, (Context) getSelectedPage().document);
    }
    
    public final void openPpffLink(String cmd) {
        String url = StringUtil.join("t:ppff", "|", cmd);
        StringUtil.flush();
        this.openUrlAt(url, 7);
    }
    
    // Loads a stored page from a local file into the given page.
    public final void readPageStream(String url, Context ctx, BrowserPage page) {
        FileHandle fc = null;
        InputStream fis = null;
        DataInputStream dis = null;
        try {
            fc = FileHandle.open(url, 3);
            if (!fc.isClosed() && fc.isOpen()) {
                fis = fc.openStream();
            }
            ResponseStream rs = new ResponseStream(fis);
            dis = new DataInputStream(rs);
            // The page takes the context before the read fills it. If the read throws, the page
            // still holds a partly read document, because the exception is swallowed.
            page.setDocument(ctx);
            ctx.read(dis);
            page.setScroll(page.getIndex(), page.layout.gap);
        } catch (Exception e) {
        } finally {
            try {
                // Streams are closed innermost first (data stream, then raw stream, then the file
                // handle). Each close has its own try, so one failure does not skip the others.
                if (dis != null) dis.close();
            } catch (IOException e) {
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
            try {
                if (fc != null) fc.close();
                // This runs only when closing the handle does not throw.
                checkFlag(131072);
            } catch (IOException e) {
            }
        }
    }
    
    private void reloadCached() {
        BrowserPage page = getCurrentPage();
        if (page == null) return;
        Context ctx = page.getDocument();
        if (ctx != null) {
            // A reload happens only when the document holds a cached image. The image is handled
            // with mode 1 before it is loaded into the page.
            if (ctx.cachedImage != null) {
                ctx.session.handle(ctx.cachedImage, (byte) 1);
                ctx.session.load(ctx.cachedImage, this, page);
            }
        }
    }
    
    private final void sendPageEvent(int direction, Object arg) {
        BrowserPage page = getCurrentPage();
        // While loading, events go to the engine. Otherwise they go to the document's key handler,
        // but only if the document is alive. The direction is narrowed to a byte.
        if (page.isLoading()) {
            page.engine.dispatch((byte) direction, arg);
            return;
        }
        Context ctx = page.getDocument();
        if (ctx.isAlive()) {
            ctx.keyHandler.dispatch((byte) direction, arg);
        }
    }
    
    private void switchToActivePage() {
        BrowserPage next = getCurrentPage();
        // Nothing is replaced if the page is already current or still loading.
        if (next == this.currentPage) return;
        if (next.isLoading()) return;
        Context ctx = this.createStartPage();
        next.show(ctx, true);
        next.refresh();
        this.refreshView();
    }
    
    private final void showPageAttributes() {
        Device.refresh();
        Context ctx = newMessageBuilder();
        Context doc = this.getSelectedPage().getDocument();
        ctx.beginTag("ext:pg_attribute");
        ctx.writeText(Strings.get(0));
        int accentColor = ResourceStore.colors[150];
        ctx.writeRaw("color:#" + Integer.toHexString(accentColor) + ";");
        ctx.writeChars(Strings.get(94).toCharArray());
        ctx.writeRaw("color:#" + Integer.toHexString(accentColor) + ";");
        String pageLabel = doc.getLabel();
        ctx.writeChars(pageLabel == null ? " ".toCharArray() : pageLabel.toCharArray());
        ctx.endBlock();
        String host = doc.url;
        // "ext:" addresses are internal, so their rows are left out. The same rule applies to the
        // base address.
        if (host != null && host.startsWith("ext:")) host = null;
        if (StringUtil.hasText(host)) {
            this.appendContactRow(ctx, Strings.get(91), host, accentColor);
        }
        String title = doc.getUrl();
        if (StringUtil.hasText(title)) {
            this.appendContactRow(ctx, Strings.get(92), title, accentColor);
        }
        String baseUrl = doc.getBase();
        if (baseUrl != null && baseUrl.startsWith("ext:")) baseUrl = null;
        if (StringUtil.hasText(baseUrl)) {
            this.appendContactRow(ctx, Strings.get(93), baseUrl, accentColor);
        }
        this.appendLabelRow(ctx, Strings.get(95), String.valueOf(doc.getSize()), accentColor);
        this.appendLabelRow(ctx, Strings.get(97), StringUtil.formatSize(Device.freeMemory()), accentColor);
        this.appendLabelRow(ctx, Strings.get(98), StringUtil.formatSize(Device.totalMemory()), accentColor);
        setContainerHeight(ctx);
        this.getCurrentPage().renderTo(ctx, 1);
        this.refreshView();
    }
    
    public final void insertImage(BrowserPage page, byte[] imgData, String imgName) {
        if (imgData == null) return;
        try {
            byte[] nameBytes = StringUtil.toBytes(imgName);
            int[] dims = StringUtil.imageSize(imgData);
            // A zero or negative dimension means the bytes were not read as an image, so the page
            // is left untouched.
            if (dims[0] <= 0 || dims[1] <= 0) return;
            Context imgDocument = Context.create();
            imgDocument.setMode(1);
            imgDocument.setFormat(3);
            imgDocument.imageWidth = (short) dims[0];
            // The width is narrowed to short. When the image is wider than the view, the height
            // bound is the view height minus imageMargin (for example, 320 - 9 = 311); otherwise
            // it is 0.
            imgDocument.setBounds(imgDocument.imageWidth, imgDocument.imageWidth > imgDocument.viewWidth ? imgDocument.viewHeight - imageMargin : 0);
            imgDocument.flush();
            imgDocument.open();
            imgDocument.addImage("img", null);
            imgDocument.writeImage(nameBytes, null, imgData);
            imgDocument.close();
            imgDocument.endImage();
            imgDocument.finish();
            // The document is attached only after it has been finished, so an exception in any
            // earlier step leaves the page showing what it had before.
            page.setDocument(imgDocument);
            page.refresh();
            this.refreshView();
        } catch (Exception e) {
        }
    }
    
    private final void showZoomMenu() {
        ChoiceList sm = new ChoiceList(Strings.get(47), 3);
        sm.append("100%", null);
        sm.append("300%", null);
        sm.append("500%", null);
        sm.append(Strings.get(113), null);
        sm.append(Strings.get(112), null);
        sm.setSelectedIndex(0, true);
        sm.addCommand(this.openCommand);
        sm.addCommand(this.cancelCommand);
        sm.setCommandListener(this);
        this.display.setCurrent(sm);
        this.refreshView();
    }
    
    private final void showFlagsMenu() {
        ChoiceList sm = new ChoiceList(Strings.get(376), 2);
        sm.append(Strings.get(101), null);
        sm.append(Strings.get(102), null);
        sm.append(Strings.get(103), null);
        sm.append(Strings.get(104), null);
        sm.append(Strings.get(105), null);
        sm.append(Strings.get(303), null);
        sm.setSelectedFlags(ResourceStore.selectedFlags);
        sm.addCommand(this.flagsOkCommand);
        sm.addCommand(this.cancelCommand);
        sm.setCommandListener(this);
        this.display.setCurrent(sm);
        this.refreshView();
    }
    
    private final void showDefaultPrompt() {
        Strings.get(69);
        this.buildSmsForm((String) null, Strings.get(111), (String) null);
    }
    
    private final void showPhoneInput() {
        this.showPhoneNumberBox("");
    }
    
    private final void showPhoneNumberBox(String val) {
        val = StringUtil.nullToEmpty(val);
        // The constraint value 3 is TextField.PHONENUMBER, with at most 512 characters.
        TextBox form = new TextBox("PHONE NUMBER", val == null ? "" : val, 512, 3);
        form.addCommand(new Command2(Strings.get(382), (short) 800));
        form.addCommand(this.cancelCommand);
        form.setCommandListener(this);
        this.display.setCurrent(form);
    }
    
    private final void openFromArray(Object data) {
        // Null input gives three null fields. Otherwise the array must have at least three
        // elements.
        String[] details = data != null ? (String[]) data : new String[3];
        this.buildSmsForm(details[0], details[1], details[2]);
    }
    
    private final void showFileHistory() {
        if (recentUrls.size() == 0) {
            this.showMessage(Strings.get(90), (Displayable) null);
            return;
        }
        ChoiceList slist = new ChoiceList(Strings.get(102), 3);
        for (int i = 0; i < recentUrls.size(); i++) {
            String entry = (String) recentUrls.elementAt(i);
            // Entries longer than 100 characters are cut for display only; the stored entry is
            // unchanged.
            if (entry.length() > 100) entry = entry.substring(0, 100);
            slist.append(entry, null);
        }
        slist.setSelectedIndex(0, true);
        slist.addCommand(new Command2(Strings.get(29), (short) 700, 4, 1));
        slist.addCommand(new Command2(Strings.get(8), (short) 603, 3, 4));
        slist.setCommandListener(this);
        this.display.setCurrent(slist);
    }
    
    private final void showUrlHistory() {
        if (cachedImages.size() == 0) {
            this.showMessage(Strings.get(90), (Displayable) null);
            return;
        }
        ChoiceList slist = new ChoiceList(Strings.get(102), 3);
        for (int i = 0; i < cachedImages.size(); i++) {
            String entry = (String) cachedImages.elementAt(i);
            if (entry.length() > 100) entry = entry.substring(0, 100);
            slist.append(entry, null);
        }
        slist.setSelectedIndex(0, true);
        slist.addCommand(new Command2(Strings.get(29), (short) 900, 4, 1));
        slist.addCommand(new Command2(Strings.get(8), (short) 603, 3, 4));
        slist.setCommandListener(this);
        this.display.setCurrent(slist);
    }
    
    private final void showRecentFiles() {
        this.showRecentList(0);
    }
    
    private final void showRecentList(int mode) {
        if (pendingTasks.size() == 0) {
            this.showMessage(Strings.get(76), (Displayable) null);
            return;
        }
        ChoiceList slist = new ChoiceList(Strings.get(77), 3);
        for (int i = 0; i < pendingTasks.size(); i++) {
            String entry = StringUtil.format((String) pendingTasks.elementAt(i));
            if (entry.length() > 100) entry = entry.substring(0, 100);
            slist.append(entry, null);
        }
        slist.setSelectedIndex(0, true);
        // Mode 0 adds the open command (600) and the 603 command. Any other mode shows cancel
        // instead.
        if (mode == 0) {
            slist.addCommand(new Command2(Strings.get(29), (short) 600, 4, 1));
        }
        slist.addCommand(new Command2(Strings.get(13), (short) 604, 4, 1));
        slist.addCommand(new Command2(Strings.get(18), (short) 601, 4, 1));
        slist.addCommand(new Command2(Strings.get(79), (short) 602, 4, 1));
        if (mode == 0) {
            slist.addCommand(new Command2(Strings.get(8), (short) 603, 3, 1));
        } else {
            slist.addCommand(this.cancelCommand);
        }
        slist.setCommandListener(this);
        this.display.setCurrent(slist);
    }
    
    private final void createPageFromCurrent() {
        Context parent = this.getCurrentPage().getDocument();
        // A page of type 1 opens the folder in mode 4; any other type opens it in mode 0.
        boolean atRoot = parent.getPageType() == 1;
        String title = null;
        String url = null;
        try {
            title = parent.getLabel();
            url = parent.url;
        } catch (Exception e) {
        }
        BrowserPage newPage = new BrowserPage(this, (byte) 5);
        this.newPage(newPage);
        Context newDoc = Context.create();
        newDoc.setMode(1);
        BookmarkController ctrl = new BookmarkController(this, newPage);
        // The controller is persisted before it is attached and before the empty document is set.
        ctrl.persist();
        newPage.setController(ctrl);
        newPage.setDocument(newDoc);
        ctrl.openFolder(atRoot ? 4 : 0, title, url);
        this.refreshView();
    }
    
    public final void openDocument(Context parent) {
        this.loadDocument(parent);
    }
    
    private final void openCurrentDocument() {
        this.loadDocument(this.getCurrentPage().getDocument());
    }
    
    private void loadDocument(Context doc) {
        BrowserPage page = getCurrentPage();
        // A load is refused while the page is busy, for a null document, for one without a body,
        // and when flag 14 is set.
        if (page.isLoading()) return;
        Context target = doc;
        if (doc == null) return;
        if (target.body == null) return;
        if (target.isFlagSet(14)) return;
        BrowserPage.prepare(doc);
        String baseUrl = target.url;
        Downloader loader = new Downloader(this, page, target, baseUrl, 0, null, null, null, null, null, target.getPageType(), null, 0);
        // The task is attached to the page before it starts, so the page already reports it as
        // loading once the download runs.
        page.setTask(loader);
        loader.start();
    }
    
    private final void openImageView(int zoom) {
        String currentUrl = getCurrentPage().getDocument().getUrl();
        if (currentUrl == null) {
            this.resetView();
            this.showBrowser();
            return;
        }
        if (zoom == 3) {
            zoom = 999;
        } else if (zoom >= 4) {
            zoom = 99;
        }
        // Zoom choices map to request values: 0 becomes 1, 1 becomes 3 and 2 becomes 5 (1 +
        // 2·zoom), 3 becomes 999, and anything from 4 up becomes 99.
        int actualZoom = zoom == 99 ? 99 : zoom == 999 ? 999 : 1 + (zoom << 1);
        String[] fields = new String[]{"command", "url", "zoom"};
        String[] values = new String[]{"fullimg", currentUrl, String.valueOf(actualZoom)};
        Object[] response = Multipart.build(fields, values);
        Context targetDoc = Multipart.createContext(0);
        targetDoc.setFormat(3);
        this.submitRequest(response, Multipart.forPage(getCurrentPage(), 3, targetDoc));
        this.showBrowser();
    }
    
    private final void applyResetFlags(boolean[] flags) {
        try {
            // At least six flags are required. A shorter array throws, the Throwable is swallowed,
            // and nothing after the failing step runs, including the confirmation.
            boolean clearDownloads = flags[0];
            boolean clearHistory = flags[1];
            boolean clearCookies = flags[2];
            boolean clearSettings = flags[3];
            boolean clearCache = flags[4];
            boolean clearForms = flags[5];
            // Downloader.reset below always runs, even when no box is ticked. The other resets run
            // only for their own flag.
            boolean anySelected = clearDownloads || clearHistory || clearCookies || clearSettings || clearCache || clearForms;
            Downloader.reset();
            if (clearDownloads) {
                this.refreshAllPages();
                int count = this.tabs.size();
                for (int i = 0; i < count; i++) {
                    BrowserPage tab = (BrowserPage) this.tabs.elementAt(i);
                    // The current page is never refreshed here. Tabs with a running task or loader
                    // are also skipped, so their content is not replaced while a load is in
                    // progress.
                    if (tab == this.currentPage) continue;
                    if (tab.task != null) continue;
                    if (tab.loader != null) continue;
                    tab.refresh();
                }
            }
            if (clearHistory) {
                recentUrls.removeAllElements();
                recentUrls.trimToSize();
                cachedImages.removeAllElements();
                cachedImages.trimToSize();
            }
            if (clearCookies) {
                clearUrlState();
            }
            if (clearSettings) {
                cacheHits = 0;
            }
            if (clearCache) {
                CookieHelper.instance().clear();
                this.openUrlAt("u:cc", 0);
            }
            if (clearForms) {
                Multipart.clear();
            }
            if (anySelected) {
                // The confirmation returns to this screen. When nothing was selected, control goes
                // straight back to the browser.
                this.showMessage(Strings.get(106), this);
                Downloader.errorCount = 0;
            } else {
                this.showBrowser();
            }
        } catch (Throwable t) {}
    }
    
    private final void refreshAllPages() {
        int count = this.tabs.size();
        for (int i = 0; i < count; i++) {
            BrowserPage tab = (BrowserPage) this.tabs.elementAt(i);
            // The current page is excluded. Each flag bit (1, 2, 4) clears its own part
            // independently.
            if (tab == this.currentPage) continue;
            if (StringUtil.checkFlag(1, 1)) {
                tab.clearCache();
            }
            if (StringUtil.checkFlag(1, 2)) {
                tab.clearHistory();
            }
            if (StringUtil.checkFlag(1, 4)) {
                tab.clearImages();
            }
        }
    }
    
    private static void clearUrlState() {
        lastUrl = "";
        cacheList.removeAllElements();
        cacheList.trimToSize();
    }
    
    private final void showUrlInput() {
        String oldUrl = lastUrl;
        if (StringUtil.isEmpty(oldUrl)) {
            oldUrl = "";
        }
        // The constraint value 4 is TextField.URL, with up to 2048 characters. The last URL that
        // was entered is offered for editing.
        TextBox tbox = new TextBox("URL", oldUrl, 2048, 4);
        tbox.addCommand(this.goCommand);
        // Touch devices get the alternate URL and form commands instead of the browse and cancel
        // commands.
        if (Device.hasTouch()) {
            tbox.addCommand(this.altUrlCommand);
        } else {
            tbox.addCommand(this.browseCommand);
        }
        tbox.addCommand(this.backCommand3);
        tbox.addCommand(this.addToListCommand);
        tbox.addCommand(this.deleteCommand);
        if (Device.hasTouch()) {
            tbox.addCommand(this.altFormCommand);
        } else {
            tbox.addCommand(this.cancelCommand);
        }
        tbox.setCommandListener(this);
        this.display.setCurrent(tbox);
    }
    
    private final void showFormEditor() {
        String text;
        text = Settings2.getSettings().getValue();
        if (StringUtil.isEmpty(text)) {
            BrowserPage currentPage = this.getCurrentPage();
            Context currentDoc = currentPage.getDocument();
            text = currentDoc.getSource();
        }
        if (StringUtil.isEmpty(text)) {
            text = "";
        }
        // Text is cut to 1023 characters, below the field's 1024 limit. For example, a
        // 1500-character source keeps its first 1023.
        if (text.length() > 1024) {
            text = text.substring(0, 1023);
        }
        Form scurl = new Form(Strings.get(62));
        TextField urlv = new TextField("", text, 1024, 0);
        scurl.append(urlv);
        scurl.addCommand(this.formOkCommand);
        scurl.addCommand(this.browseCommand);
        scurl.addCommand(this.addToListCommand);
        scurl.addCommand(this.deleteCommand);
        scurl.addCommand(this.backCommand3);
        scurl.addCommand(this.formCancelCommand);
        scurl.setCommandListener(this);
        try {
            if (this.getHistoryPanel().entries != null) {
                if (this.getHistoryPanel().entries.size() != 0) {
                    int dc = 0;
                    // 1 is Choice.EXCLUSIVE, so exactly one entry is selected.
                    ChoiceGroup cg = new ChoiceGroup(Strings.get(108), 1);
                    scurl.append(cg);
                    for (int i = 0; i < this.getHistoryPanel().entries.size(); i++) {
                        Object[] vector = (Object[]) this.getHistoryPanel().entries.elementAt(i);
                        String name = (String) vector[0];
                        cg.append(name, (Image) vector[2]);
                        String str = this.getHistoryPanel().selectedName;
                        if (name.equals(str)) {
                            dc = i;
                        }
                    }
                    // dc stays 0 when no entry matches the stored name. If several names match,
                    // the last one wins. Taking the modulo keeps the index within the list size.
                    cg.setSelectedIndex(dc % this.getHistoryPanel().entries.size(), true);
                }
            }
        } catch (Exception exception) {}
        this.display.setCurrent(scurl);
    }
    
    private final void showTextEditor() {
        TextBox tbox = new TextBox(Strings.get(377), this.currentUrl, 512, 0);
        tbox.addCommand(this.closeCommand);
        tbox.addCommand(this.cancelCommand);
        tbox.addCommand(this.backCommand3);
        tbox.addCommand(this.browseCommand);
        tbox.addCommand(this.deleteCommand);
        tbox.setCommandListener(this);
        this.display.setCurrent(tbox);
    }
    
    public final void toggleDisplayMode() {
        ResourceStore.nightMode = !ResourceStore.nightMode;
        // The mode is saved before the settings are refreshed and the image cache is cleared, so
        // the stored value matches what the view is rebuilt from.
        ResourceStore.save();
        this.refreshSettings2();
        this.clearImageCache();
        BrowserPage.resetCounters();
        this.applyState((byte) 0, false);
        this.refreshView();
    }
    
    public final void openUrl(String url) {
        this.openUrlAt(url, 0);
    }
    
    public final void openUrlAt(String url, int opt) {
        this.openUrlInPage(url, opt, 0, this.getCurrentPage());
    }
    
    public final void openUrlInPage(String url, int flags, int historyIndex, BrowserPage page) {
        this.openUrlWithFlags(url, flags, historyIndex, page, 0);
    }
    
    /**
     * All open calls end here. The shorter overloads pass 0 for flags, history index and extra
     * where they omit them.
     */
    public final void openUrlWithFlags(String url, int flags, int historyIndex, BrowserPage page, int extra) {
        this.submitRequest(Multipart.buildRequest(url, flags, extra), Multipart.forPage(page, historyIndex, Multipart.createContext(flags)));
    }
}

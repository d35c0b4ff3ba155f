package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MainApp extends BaseScreen implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public Renderer activeView = null;
    public int selectedIndex = -1;
    public static byte defaultByte = -1;
    public byte commandType;
    public static byte displayMode = 0;
    public static int backgroundColor = 16514047;
    private boolean started = false;
    public String appTitle = Strings.get(185);
    public Menu mainMenu = null;
    public Menu pageMenu = null;
    public Menu linkMenu = null;
    private Menu secondaryMenu = null;
    public Menu editMenu = null;
    public Menu fileMenu = null;
    public Menu imageMenu = null;
    public Menu toolsMenu = null;
    public Vector pageEntries = null;
    public static Vector cacheList = new Vector(8);
    private static Vector pendingTasks = new Vector(10);
    private static Vector cachedImages = new Vector(10);
    private static Vector recentUrls = new Vector(6);
    private static long lastTimestamp = 0L;
    private static boolean dirty = false;
    private Settings connection = null;
    public static long lastActionTime = 0L;
    public static boolean imagesEnabled = true;
    public static boolean toolbarVisible = true;
    public static boolean nightMode = false;
    private static Job activeJob = null;
    public static long idleDeadline = Long.MAX_VALUE;
    public TreeNode currentEntry = null;
    public Action backAction = new Action(Strings.get(116), (short) -1);
    public Action pendingAction;
    private int stepCount = 0;
    private char[] dots = new char[3];
    private static byte dotCount = 0;
    public byte fullscreen = 0;
    private int focusIndex = -2;
    private static byte noticeState = 0;
    public HostWhitelist controller = null;
    public static int screenWidth = 0;
    public static int[] tabOffsets = {0, 0};
    private static int menuHeight = 0;
    public static int ui_size = 0;
    public static String errorText = "";
    public static boolean privacyMode = false;
    private static String brandName = "XB";
    /**
     * Only recordVisit applies this cap; restoreState loads whatever count was stored.
     */
    private static byte maxHistory = 20;
    private static String extraHeader;
    private static String extraValue;

    private final void loadHelpPage(Context element, String str) {
        try {
            // The URL is set before loading so the built page carries it.
            element.setUrl("ext:lp:lp_help");
            byte[] data = StringUtil.loadResource(str, this);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(stream);
            // Both readers wrap the same stream, so reading through either one advances a single
            // shared position.
            ContentStream content = new ContentStream(stream);
            PageLoader javaScriptContext = new PageLoader(this, getSelectedPage(), element, dataStream, content);
            javaScriptContext.readHeader();
            javaScriptContext.readBody();
            // The three steps consume the data in sequence. Any failure is ignored and leaves the
            // page built only as far as it got.
            javaScriptContext.finish();
        } catch (Exception unused) {
        }
    }

    // Moves the string to the front of the list, keeping at most ten entries
    private static void pushRecent(String str, Vector vector) {
        if (StringUtil.isEmpty(str)) {
            return;
        }
        int size = vector.size();
        int i = 0;
        while (i < size) {
            if (!str.equals((String) vector.elementAt(i))) {
                i++;
                continue;
            }
            // A string that is already at the front needs no move.
            if (i == 0) {
                return;
            }
            // At most one match is removed; the break ends the scan.
            vector.removeElementAt(i);
            break;
        }
        vector.insertElementAt(str, 0);
        // One insertion grows the list by at most one, so trimming the last element keeps the cap
        // of ten.
        if (vector.size() > 10) {
            vector.removeElementAt(vector.size() - 1);
        }
    }

    public static void recordVisit(Context element, String str) {
        String str2 = (element == null || element.url == null) ? str : element.url;
        // Internal, extension and command URLs are not recorded.
        if (StringUtil.isEmpty(str2) || str2.startsWith("t:") || str2.startsWith("ext:") || str2.startsWith("http://command/command=")) {
            return;
        }
        String title = null;
        try {
            title = element.getTitle();
        } catch (Exception unused) {
        }
        TreeNode entry = new TreeNode();
        entry.title = StringUtil.isEmpty(title) ? str2 : title;
        entry.url = str2;
        entry.type = (byte) ((int[]) element.attributes[9])[0];
        // The walk goes backwards so removals do not skip the next index. Every older entry with
        // the same URL is removed, leaving one entry per URL.
        for (int size = cacheList.size() - 1; size >= 0; size--) {
            TreeNode other = (TreeNode) cacheList.elementAt(size);
            if (other != null && other.url != null && other.url.equals(entry.url)) {
                cacheList.removeElementAt(size);
            }
        }
        // The newest entry is kept at the end. Once maxHistory is reached, the oldest entry at
        // index 0 is dropped.
        if (cacheList.size() < maxHistory) {
            cacheList.addElement(entry);
        } else {
            cacheList.removeElementAt(0);
            cacheList.addElement(entry);
        }
    }

    public final void restoreState() {
        ByteArrayInputStream byteArrayInputStream2 = null;
        DataInputStream dataInputStream2 = null;
        try {
            // These reads define the record layout, so each field must be read in the same order
            // and width it was written; one unread or extra field shifts every later one. Any
            // exception silently ends the restore, and the values read up to that point stay
            // applied.
            byte[] data = ResourceStore.loadState();
            if (data != null) {
                byteArrayInputStream2 = new ByteArrayInputStream(data);
                dataInputStream2 = new DataInputStream(byteArrayInputStream2);
                // Some values are read only to step over their bytes, which keeps the later fields
                // aligned.
                dataInputStream2.readByte();
                ui_size = dataInputStream2.readInt();
                ResourceStore.installTime = dataInputStream2.readLong();
                ResourceStore.lastUsedTime = dataInputStream2.readLong();
                dataInputStream2.readLong();
                Prefs.homeUrl = dataInputStream2.readUTF();
                Account.userName = dataInputStream2.readUTF();
                // The count is a signed byte, so a stored value above 127 reads as negative and
                // the loop is skipped. A count larger than the options array throws and ends the
                // restore here.
                int readByte = dataInputStream2.readByte();
                for (int i = 0; i < readByte; i++) {
                    ResourceStore.options[i] = dataInputStream2.readBoolean();
                }
                ResourceStore.timeout = dataInputStream2.readShort();
                if (ResourceStore.timeout < 30 || ResourceStore.timeout > 999) {
                    ResourceStore.timeout = 30;
                }
                // The list is cleared before reading, so a failure inside the loop leaves a
                // partial list, not the old one.
                cacheList.removeAllElements();
                int readByte2 = dataInputStream2.readByte();
                for (int i2 = 0; i2 < readByte2; i2++) {
                    TreeNode entry = new TreeNode();
                    entry.type = dataInputStream2.readByte();
                    entry.title = dataInputStream2.readUTF();
                    entry.url = dataInputStream2.readUTF();
                    cacheList.addElement(entry);
                }
                recentUrls.removeAllElements();
                int readByte3 = dataInputStream2.readByte();
                for (int i3 = 0; i3 < readByte3; i3++) {
                    recentUrls.addElement(dataInputStream2.readUTF());
                }
                Records.readRange(dataInputStream2, 0, 1);
                controller.readSettings(dataInputStream2);
                HostWhitelist.defaultHost = dataInputStream2.readUTF();
                errorText = dataInputStream2.readUTF();
                privacyMode = dataInputStream2.readBoolean();
                dataInputStream2.readShort();
                HostWhitelist.updatedAt = dataInputStream2.readLong();
                Records.readRange(dataInputStream2, 2, 3);
                Account.sessionId = dataInputStream2.readUTF();
                HostWhitelist.readHosts(dataInputStream2);
                Records.readRange(dataInputStream2, 4, 4);
                controller.readRules(dataInputStream2);
                // A length of zero or less means no form data is stored.
                int readInt3 = dataInputStream2.readInt();
                if (readInt3 > 0) {
                    byte[] bArr = new byte[readInt3];
                    dataInputStream2.read(bArr);
                    FormParams.load(bArr);
                }
                getHistoryPanel().mode = dataInputStream2.readByte();
                getHistoryPanel().label = dataInputStream2.readUTF();
            }
        } catch (Exception unused) {
            return;
        } finally {
            // This runs on every exit, including the return in the catch.
            StringUtil.closeQuietly((InputStream) dataInputStream2);
            StringUtil.closeQuietly(byteArrayInputStream2);
        }
    }

    private static void persistLists(boolean z) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Counts are written with writeByte and read back as signed bytes by restoreLists, so
            // each list round-trips only while it holds fewer than 128 entries. The list order
            // here must match the reading order there.
            int size = pendingTasks.size();
            dataOutputStream.writeByte(size);
            for (int i = 0; i < size; i++) {
                dataOutputStream.writeUTF((String) pendingTasks.elementAt(i));
            }
            int size2 = cachedImages.size();
            dataOutputStream.writeByte(size2);
            for (int i2 = 0; i2 < size2; i2++) {
                dataOutputStream.writeUTF((String) cachedImages.elementAt(i2));
            }
            ResourceStore.saveLists(byteArrayOutputStream.toByteArray(), z);
        } catch (Exception unused) {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception unused2) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                    return;
                } catch (Exception unused3) {
                    return;
                }
            }
            return;
        } catch (Throwable th) {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception unused4) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception unused5) {
                }
            }
            throw th;
        }
        try {
            dataOutputStream.close();
        } catch (Exception unused) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception unused) {
        }
    }

    public static void restoreLists() {
        ByteArrayInputStream byteArrayInputStream2 = null;
        DataInputStream dataInputStream2 = null;
        try {
            byte[] data = ResourceStore.loadLists();
            if (data != null) {
                byteArrayInputStream2 = new ByteArrayInputStream(data);
                dataInputStream2 = new DataInputStream(byteArrayInputStream2);
                pendingTasks.removeAllElements();
                int readByte = dataInputStream2.readByte();
                for (int i = 0; i < readByte; i++) {
                    pendingTasks.addElement(dataInputStream2.readUTF());
                }
                // The count is read before cachedImages is cleared, so a failed read here keeps
                // the old image list even though pendingTasks is already replaced.
                int readByte2 = dataInputStream2.readByte();
                cachedImages.removeAllElements();
                for (int i2 = 0; i2 < readByte2; i2++) {
                    cachedImages.addElement(dataInputStream2.readUTF());
                }
            }
        } catch (Exception unused) {
            if (dataInputStream2 != null) {
                try {
                    dataInputStream2.close();
                } catch (Exception unused2) {
                }
            }
            if (byteArrayInputStream2 != null) {
                try {
                    byteArrayInputStream2.close();
                    return;
                } catch (Exception unused3) {
                    return;
                }
            }
            return;
        } catch (Throwable th) {
            if (dataInputStream2 != null) {
                try {
                    dataInputStream2.close();
                } catch (Exception unused4) {
                }
            }
            if (byteArrayInputStream2 != null) {
                try {
                    byteArrayInputStream2.close();
                } catch (Exception unused5) {
                }
            }
            throw th;
        }
        if (dataInputStream2 != null) {
            try {
                dataInputStream2.close();
            } catch (Exception unused) {
            }
        }
        if (byteArrayInputStream2 != null) {
            try {
                byteArrayInputStream2.close();
            } catch (Exception unused) {
            }
        }
    }

    public final void handlePlatformLink(String str) {
        int tryPlatformRequest = tryPlatformRequest(str);
        if (tryPlatformRequest == 1) {
            // Action -128 runs only when the request needs the application to close and the device
            // exits for it.
            if (Device.exitsOnPlatformRequest()) {
                runAction((byte) -128);
            }
        }
    }

    public final void handleDialUrl(String str) {
        int tryPlatformRequest = tryPlatformRequest(str);
        // The message appears when the request failed, and also when the application would have to
        // close.
        if (tryPlatformRequest == 2 || (tryPlatformRequest == 1 && Device.exitsOnPlatformRequest())) {
            showScreen(Strings.get(134), (Displayable) null);
        }
    }

    public static void releaseResources() {
        StringUtil.closeAll(StringUtil.connection, StringUtil.stream);
        // The references are cleared so later code does not reuse the closed connection or stream.
        StringUtil.connection = null;
        StringUtil.stream = null;
    }

    // 1: the request needs the application to close, 0: handled, 2: failed
    private final int tryPlatformRequest(String str) {
        try {
            return this.webClient.platformRequest(str) ? 1 : 0;
        } catch (Throwable unused) {
            return 2;
        }
    }

    public final void showScreen(String str, Displayable displayable) {
        // With no displayable given, the alert returns to whatever screen is current.
        StringUtil.showAlert(display, str, displayable != null ? displayable : display.getCurrent());
    }

    public final void showNotice(String str) {
        showScreen(str, (Displayable) null);
    }

    public final void showIfIdle(String str) {
        if (noticeState == 0) {
            showScreen(str, (Displayable) null);
        }
    }

    public final void showAbout() {
        showScreen(Strings.get(86), (Displayable) null);
    }

    public final void showTerms() {
        showScreen(Strings.get(88), (Displayable) null);
    }

    private void showCurrentInfo() {
        if (Settings2.getInstance().hasShareText()) {
            showShareDialog((String) null, Settings2.getInstance().getShareText(), (String) null);
            return;
        }
        showPageTitle(getCurrentPage().getPage().url);
    }

    public final void showPageTitle(String str) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(StringUtil.isEmpty(str) ? "http://wap.browser.example" : str).append(" ").append("(XB浏览器定制版)");
        showShareDialog((String) null, stringBuffer.toString(), (String) null);
    }

    public final void openStartPage() {
        // Command type 1 first opens the navigation page once, from the first matching entry, and
        // is then reset. The start page is opened in every case.
        if (this.commandType == 1) {
            for (int i = 0; i < this.pageEntries.size(); i++) {
                String url = ((Context) ((Object[]) this.pageEntries.elementAt(i))[2]).url;
                if ("ext:lp:lp_navi".equals(url)) {
                    openLocalPage(url);
                    break;
                }
            }
            this.commandType = 0;
        }
        openPage("ext:startpage", 0);
    }

    public final void setConnection(Settings ak) {
        this.connection = ak;
        // A connection with a non-empty URL starts action -110. A null connection or empty URL
        // resets the current page instead.
        if (this.connection != null && this.connection.url != null && this.connection.url.length() != 0) {
            runAction((byte) -110);
            return;
        }
        getCurrentPage().reset();
        Strings.get(502);
    }

    public final Context buildOmaPage() {
        Context newMessageBuilder = newMessageBuilder();
        newMessageBuilder.setUrl("ext:OMA");
        newMessageBuilder.setTitle(Strings.get(492));
        newMessageBuilder.openTable();
        appendRow(newMessageBuilder, Strings.get(493), null);
        // Without a connection, only the heading row is added.
        if (this.connection != null) {
            appendRow(newMessageBuilder, Strings.get(494), this.connection.name);
            appendRow(newMessageBuilder, Strings.get(495), this.connection.vendor);
            // Size is shown in whole kilobytes, truncated: 153600 becomes "150k", and anything
            // under 1024 shows as "0k".
            appendRow(newMessageBuilder, Strings.get(496), new StringBuffer().append(this.connection.size / 1024).append("k").toString());
            appendRow(newMessageBuilder, Strings.get(497), this.connection.type);
            appendRow(newMessageBuilder, Strings.get(498), this.connection.url);
            appendRow(newMessageBuilder, Strings.get(499), this.connection.description);
            appendRow(newMessageBuilder, Strings.get(500), null);
            appendRow(newMessageBuilder, Strings.get(501), null);
        }
        newMessageBuilder.closeElement();
        setContainerHeight(newMessageBuilder);
        invalidate();
        return newMessageBuilder;
    }

    private void openDownloadInfo(Settings ak) {
        if (ak == null) {
            return;
        }
        showDownload(getCurrentPage(), ak);
    }

    private static void appendRow(Context element, String str, String str2) {
        element.setStyle(new StringBuffer().append("background-color:#").append(Integer.toHexString(11908533)).append(";").toString());
        element.openRow();
        element.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(0)).append(";").toString());
        element.appendText(str.toCharArray());
        element.closeElement();
        element.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(0)).append(";").toString());
        // A null value becomes a single space so the cell is not empty.
        element.appendText(str2 == null ? " ".toCharArray() : str2.toCharArray());
        element.closeRow();
    }

    public final boolean handleKeyInput(int i) {
        // When isMemoryLow(i) is false, this returns true without freeing anything.
        boolean z = Device.getInstance().isMemoryLow(i) ? dispatchKeyEvent(i) : true;
        return z;
    }

    // Frees memory step by step until enough is available; after a failed run it waits 8 seconds
    private boolean dispatchKeyEvent(int i) {
        boolean z = false;
        long currentTimeMillis = System.currentTimeMillis();
        // After a run that ended with memory still low, calls within the next 8000 ms return false
        // instead of repeating the work.
        if (dirty && currentTimeMillis - lastTimestamp < 8000L) {
            return false;
        }
        dirty = false;
        // The steps run in order, and memory is rechecked after each one. Step 0 releases pages
        // and records, 1 asks another tab to free memory, 2 drops images, and 3 only does the
        // final check.
        int step = 0;
        while (true) {
            switch (step) {
                case 0:
                    {
                        Context page = null;
                        try {
                            page = getSelectedPage().getPage();
                        } catch (Exception unused) {
                        }
                        releasePage(1, page);
                        releasePage(2, (Context) null);
                        Records.clear();
                        Device.collectGarbage();
                        break;
                    }
                case 1:
                    {
                        int pass = step;
                        boolean handled = false;
                        int size = this.tabs.size();
                        int[][] sizes = new int[2][size];
                        for (int i3 = 0; i3 < size; i3++) {
                            Renderer tab = (Renderer) this.tabs.elementAt(i3);
                            sizes[0][i3] = i3;
                            sizes[1][i3] = tab.items.size();
                        }
                        int[] order = StringUtil.sortColumns(sizes)[0];
                        Renderer view;
                        // Tabs are tried in the order sortColumns gives for the index and
                        // item-count columns. Null entries and the active view are skipped, and
                        // the first tab whose handleKey returns true ends the search.
                        for (int i3 = 0; i3 < order.length && ((view = (Renderer) this.tabs.elementAt(order[i3])) == null
                                || view.equals(this.activeView) || !(handled = view.handleKey(i, pass))); i3++) {
                        }
                        z = handled;
                        break;
                    }
                case 2:
                    clearImages();
                    Context.imageCache.clear();
                    Device.collectGarbage();
                    break;
                default:
                    break;
            }
            // This returns as soon as a tab handled the request or memory is no longer low. The
            // assignment makes the returned value true in both cases.
            if (z || (z = !Device.getInstance().isMemoryLow(i))) {
                return z;
            }
            if (step == 3) {
                break;
            }
            step++;
        }
        // This is reached only when all four steps failed, and it starts the 8-second back-off.
        dirty = true;
        lastTimestamp = System.currentTimeMillis();
        return z;
    }

    public final boolean handleNavKey() {
        return handleKeyInput(131072);
    }

    public final char[] nextDots() {
        // dotCount cycles 1, 2, 0, and index 0 always gets a dot, so successive calls give ".. ",
        // "...", ".  ".
        dotCount = (byte) (dotCount + 1);
        dotCount = (byte) (dotCount % this.dots.length);
        for (int i = 0; i < this.dots.length; i++) {
            if (i > dotCount) {
                this.dots[i] = ' ';
            } else {
                this.dots[i] = '.';
            }
        }
        // The same array is returned and overwritten on every call.
        return this.dots;
    }

    public static final boolean hasFreeMemory(int i) {
        // -1 selects a limit of 2048. The result is true while used memory is at or under the
        // limit.
        if (i == -1) {
            i = 2048;
        }
        return Device.getInstance().usedMemory() <= i;
    }

    private int mapDigitKey(int i) {
        boolean z = false;
        // Digits, '#' and '*' are remapped only when neither the focused element nor the active
        // element is of kind 1.
        if (!(!isDialChar(i) || getCurrentPage().getFocusedElement() != null && getCurrentPage().getFocusedElement().kind == 1 || getCurrentPage().activeElement != null && getCurrentPage().activeElement.kind == 1)) {
            z = true;
        }
        if (z && isDialChar(i)) {
            short mapped = Keys.keyMap != null ? Keys.mapKey(i, false) : (short) -9999;
            // -9999 means no mapping, which includes the case where no key map is loaded; the
            // original code is then kept.
            if (mapped != -9999) {
                return (int) mapped;
            }
        }
        return i;
    }

    private static boolean isDialChar(int i) {
        return (i >= 48 && i <= 57) || i == 35 || i == 42;
    }

    private void applyKeyAction(int i, int[] iArr) {
        Renderer currentPage = getCurrentPage();
        // Keys change nothing while the active element is of kind 1. They also change nothing with
        // fewer than two tabs.
        if (currentPage.activeElement != null && currentPage.activeElement.kind == 1) {
            return;
        }
        if (this.tabs.size() < 2) {
            return;
        }
        // The cases follow the values setFocusMode assigns to fullscreen. State 16 falls through
        // to default.
        switch (this.fullscreen) {
            case 0:
                switch (i) {
                    case 1:
                    case 50:
                        if (StringUtil.hasBit(iArr[0], 2)) {
                            iArr[0] = StringUtil.clearBit(iArr[0], 4);
                            iArr[0] = StringUtil.setBit(iArr[0], 2);
                            setFocusMode((byte) 8, false);
                            this.flags |= 4;
                            break;
                        }
                        iArr[0] = StringUtil.clearBit(iArr[0], 1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (i) {
                    case -8:
                        break;
                    case 1:
                    case 50:
                        iArr[0] = StringUtil.clearBit(iArr[0], 4);
                        if (this.flags != 0) {
                            this.flags |= 4;
                        }
                        break;
                    case 2:
                    case 52:
                        navigate((byte) -1);
                        iArr[0] = StringUtil.clearBit(iArr[0], 4);
                        // 62 sets the bit values 2 through 32 of flags at once.
                        this.flags |= 62;
                        break;
                    case 5:
                    case 51:
                    case 54:
                        navigate((byte) 1);
                        iArr[0] = StringUtil.clearBit(iArr[0], 4);
                        this.flags |= 62;
                        break;
                    case 6:
                    case 56:
                        iArr[0] = StringUtil.clearBit(iArr[0], 2);
                        setFocusMode((byte) 16, false);
                        this.flags |= 4;
                        break;
                    case 8:
                    case 49:
                    case 53:
                        {
                            int size = this.tabs.size();
                            Menu menu = this.mainMenu;
                            // Tab width is half the strip for two tabs; otherwise it is ten times
                            // the strip width divided by ten per tab plus three. With screenWidth
                            // 242 and three tabs, i4 = 2400 / 33 = 72. For tab 0 that gives i5 = 1
                            // and leftover i6 = 240 - 144 = 96, so x = 1 + 48 = 49. With two tabs,
                            // tab 1 gives i4 = 120, i5 = 121, i6 = 120, x = 181.
                            int i4 = size == 2 ? (screenWidth - 2) / 2 : (10 * (screenWidth - 2)) / ((size * 10) + 3);
                            int i5 = (this.selectedIndex * i4) + 1;
                            int i6 = (screenWidth - 2) - (i4 * (size - 1));
                            int x = i5 + (i6 > 0 ? i6 >> 1 : 0);
                            int y = menuHeight / 2;
                            // Whenever the secondary menu is set, it replaces the main menu.
                            if (this.secondaryMenu != null) {
                                menu = this.secondaryMenu;
                            }
                            currentPage.showMenu(menu, x, y);
                            iArr[0] = StringUtil.clearBit(iArr[0], 4);
                            this.flags |= 62;
                            break;
                        }
                    default:
                        iArr[0] = StringUtil.clearBit(iArr[0], 4);
                        setFocusMode((byte) 0, false);
                        this.flags |= 4;
                        break;
                }
                break;
            case 4:
                // In state 4, any key outside this list returns to state 0. Key -7 keeps state 4
                // only while the current page is the active view.
                if (i != 51 && i != -1002 && i != -1004 && i != -1007 && i != -1017 && i != -8
                        && (!getCurrentPage().equals(this.activeView) || i != -7)) {
                    setFocusMode((byte) 0, false);
                    this.flags |= 4;
                }
                break;
            case 8:
                if (i != 1 && i != 50) {
                    break;
                }
                if (this.flags != 0) {
                    this.flags |= 4;
                }
                iArr[0] = StringUtil.clearBit(iArr[0], 4);
                this.focusIndex = -100;
                break;
            default:
                break;
        }
        updateView();
    }

    public final void resetFocusMode() {
        if (this.tabs.size() < 2) {
            return;
        }
        // State 2 moves to 16 (0 in compact modes) and state 4 moves to 0, both with a repaint.
        if (this.fullscreen == 2) {
            setFocusMode((byte) 16, true);
        } else if (this.fullscreen == 4) {
            setFocusMode((byte) 0, true);
        }
    }

    private void setFocusMode(byte b, boolean z) {
        if (this.tabs.size() < 2) {
            return;
        }
        // In display modes 1 and 2, states 8 and 16 are never entered: they collapse to 2 and 0,
        // and focusIndex is 0.
        boolean compact = displayMode == 2 || displayMode == 1;
        switch (b) {
            case 0:
                // The offset comes from the strip height. With tabOffsets {0, 20} it is 13 here
                // and 15 for state 8.
                this.focusIndex = compact ? 0 : tabOffsets[1] - tabOffsets[0] - 7;
                this.fullscreen = 0;
                break;
            case 2:
                // State 2 is reached this way only from state 8, and state 8 only from state 0.
                if (this.fullscreen == 8) {
                    this.focusIndex = compact ? 0 : 1;
                    this.fullscreen = 2;
                }
                break;
            case 4:
                this.focusIndex = compact ? 0 : 1;
                this.fullscreen = 4;
                break;
            case 8:
                if (this.fullscreen == 0) {
                    this.fullscreen = compact ? (byte) 2 : (byte) 8;
                    this.focusIndex = compact ? 0 : tabOffsets[1] - tabOffsets[0] - 5;
                }
                break;
            case 16:
                // focusIndex is left unchanged.
                this.fullscreen = compact ? (byte) 0 : (byte) 16;
                break;
            default:
                break;
        }
        if (z) {
            invalidate();
        }
    }

    private static void paintBox(Painter painter, int i, int i2, String str, int i3, int i4, int[] iArr, boolean z, boolean z2, int i5) {
        // Colours come from iArr at offset i5: +10 is the border, +8 and +9 the two separator
        // lines, and +11 the text.
        painter.setColor(iArr[i5 + 10]);
        painter.drawBox(i, i2, i3 - 1, i4 - 2, 0, false);
        painter.fillGradient(iArr, i + 1, i2 + 1, i3 - 3, i4 - 5, false, i5, 8);
        // The separators sit 8 and 7 pixels above the bottom edge, one pixel lower when z2 is set.
        // With i2 = 0 and i4 = 20 they fall at y 12 and 13.
        int i6 = (i2 + i4) - 7;
        if (z2) {
            i6++;
        }
        painter.graphics.setColor(iArr[i5 + 8]);
        painter.graphics.drawLine(i + 1, i6 - 1, (i + 1) + i3 + -4, i6 - 1);
        painter.graphics.setColor(iArr[i5 + 9]);
        painter.graphics.drawLine(i + 1, i6, (i + 1) + i3 + -4, i6);
        if (z) {
            // The clip is saved and restored so later painting is not confined to this box. Text
            // is clipped to the strip height and shortened with "...".
            painter.saveClip();
            painter.graphics.setClip(i + 1, 0, i3 + -3, tabOffsets[1] - tabOffsets[0]);
            painter.graphics.setColor(iArr[i5 + 11]);
            painter.graphics.setFont(StringUtil.getFont(defaultByte));
            painter.drawText(str, i + 2, i2 - 2, i3 + -4, i4 - 1, 2, 2, "...", false, 1);
            painter.restoreClip();
        }
    }

    public final void showInPage(String str) {
        StringUtil.showMessage(display, str, this, 1);
    }
}

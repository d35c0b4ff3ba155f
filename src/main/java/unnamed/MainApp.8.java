package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MainApp extends BaseScreen
    implements CommandListener {

    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector<>(4);
    public Renderer currentPage = null;
    public byte activeState = -1;
    public int selectedIndex = -1;
    private Loader loader = null;
    public static byte defaultByte = -1;
    public byte viewMode;
    public static int backgroundColor = 16514047;
    public Panel mainPanel = null;
    private Panel sidePanel = null;
    public Panel topPanel = null;
    public Panel bottomPanel = null;
    public Panel popupPanel = null;
    public Vector pendingItems = null;
    public byte[] buffer = null;
    public static Vector globalList = new Vector<>(8);
    private static Vector cachedList = new Vector<>(6);
    private static String sharedText = "";
    private String statusText = "";
    public Stack history = new Stack<>();
    int[] position = new int[2];
    public static Hashtable registry;
    private Animator animator = null;
    public short counter = 0;
    private boolean dirty2 = false;
    public static boolean initialized = false;
    public static int frameCount = 0;
    public Updater updater = null;
    public Menu optionsMenu;
    public Menu linkMenu;
    public Menu imageMenu;
    public Menu mainForm;
    public Menu editMenu;
    public Menu formMenu;
    public Menu listMenu;
    public Menu popupMenu;
    private Command leftCommand;
    private Command rightCommand;
    private int pendingCount = 0;
    public static int contentHeight = 0;
    private static String brandName = "Acme";

    /**
     * Builds the page shown for one download target. prefixParts needs at least six entries,
     * because index 5 is read. Any exception is swallowed, so the document may be left half built.
     */
    private void buildDownloadMenu(Context ctx, String[] prefixParts, byte mode) {
        try {
        String menuTitle = prefixParts[3];
        ctx.beginDocument();
        ctx.beginBody();
        ctx.setTitle(StringTable.get(100));
        ctx.appendText(" ".toCharArray());
        ctx.setStyle("font-weight:bold;");
        ctx.appendText(Resources.concat(StringTable.get(114), ": ").toCharArray());
        ctx.appendText(menuTitle.toCharArray());
        ctx.newLine();
        // Option flags handed to the footer. They start as 5, or as 3 for installable content.
        // Batch support then adds 32 or 8, so an installable target on a batch-capable device ends
        // at 3|32 = 35, and any other target at 5|8 = 13.
        short downloadOptions = 5;
        if (isDownloadable(prefixParts[0]) || isAppDescriptor(prefixParts[5])) {
            downloadOptions = 3;
        }
        String downloadLabel = downloadOptions == 3 ? StringTable.get(115) : StringTable.get(4);
        ctx.appendText("  ".toCharArray());
        // Both branches link to the same "ext:dwbywap:" URL. Only the label differs: the suffix is
        // added only when the device can install apps.
        if ((isDownloadable(prefixParts[0]) || isAppDescriptor(prefixParts[5])) && Device.canDownloadApps()) {
            ctx.beginLink(Resources.concat3("ext:dwbywap:", "||", prefixParts[0]), null);
            ctx.setStyle(Context.linkStyle);
            ctx.appendText(Resources.concat(downloadLabel, StringTable.get(125)).toCharArray());
            ctx.endLink();
        } else {
            ctx.beginLink(Resources.concat3("ext:dwbywap:", "||", prefixParts[0]), null);
            ctx.setStyle(Context.linkStyle);
            ctx.appendText(downloadLabel.toCharArray());
            ctx.endLink();
        }
        ctx.newLine();
        if (Device.supportsBatchDownload()) {
            String batchLabel = StringTable.get(26);
            ctx.appendText("  ".toCharArray());
            if (Device.canDownloadApps() && (isDownloadable(prefixParts[0]) || isAppDescriptor(prefixParts[5]))) {
                downloadOptions |= 32;
                ctx.beginLink(joinParts("ext:add_dl/", prefixParts), null);
                ctx.setStyle(Context.linkStyle);
                ctx.appendText(Resources.concat(batchLabel, StringTable.get(126)).toCharArray());
                ctx.endLink();
            } else {
                ctx.beginLink(joinParts("ext:add_dl/", prefixParts), null);
                ctx.setStyle(Context.linkStyle);
                ctx.appendText(batchLabel.toCharArray());
                ctx.endLink();
                downloadOptions |= 8;
            }
            ctx.newLine();
        }
        if (mode == 0) {
            String backLabel = StringTable.get(116);
            ctx.appendText("  ".toCharArray());
            ctx.beginLink("ext:back", null);
            ctx.setStyle(Context.linkStyle);
            ctx.appendText(backLabel.toCharArray());
            ctx.endLink();
        }
        // The returned value is not used. The call stays ahead of the static footer append.
        getProtocol();
        Protocol.appendFooter(ctx, downloadOptions);
        ctx.endBody();
        ctx.finish();
        } catch (Exception e) {}
    }

    /**
     * Joins the escaped parts with "||", with no separator after the last one. For example, prefix
     * "ext:add_dl/" and {"a","b"} give "ext:add_dl/a||b", assuming escaping leaves those parts
     * unchanged. A null array gives null, and an empty array gives the prefix alone. The capacity
     * is only an initial size; the buffer grows as needed.
     */
    public static String joinParts(String prefix, String[] parts) {
        if (parts == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer((parts.length << 1) + 1);
        sb.append(prefix);
        for (int i = 0; i < parts.length; i++) {
            sb.append(Resources.escape(parts[i])).append(i == parts.length - 1 ? "" : "||");
        }
        return sb.toString();
    }

    private static String[] parseAddDlParams(String query) {
        // Reverses joinParts for the "ext:add_dl/" prefix. The prefix is cut off by length only,
        // so the query must already start with it.
        return Resources.split(query.substring("ext:add_dl/".length()), "||");
    }

    private void handleUcDw(Renderer page, String selectorUrl) {
        if (Resources.isEmpty(selectorUrl)) {
            return;
        }
        String encoded = null;
        try {
            // Only the prefix length is stripped; the text is not checked. A URL shorter than the
            // prefix throws here, leaves encoded null and ends in the early return.
            encoded = selectorUrl.substring("ext:uc_dw:".length());
        } catch (Exception e) {}
        if (Resources.isEmpty(encoded)) {
            return;
        }
        String[] payload;
        if ((payload = parseDwParams(encoded)) == null) {
            return;
        }
        startDownload(page, payload, (byte) 1);
    }

    /**
     * Splits one "|"-separated record into a six-slot array, the same shape the other
     * startDownload callers build. Slots 4 and 5 always stay null, and so does any slot beyond the
     * number of tokens. A record whose first token is empty is rejected with null.
     */
    private static String[] parseDwParams(String encoded) {
        String decoded;
        String[] parts;
        String[] payload = new String[6];
        if (Resources.isEmpty((parts = Resources.tokenize(encoded, "|", true))[0])) {
            return null;
        }
        int partCount = parts.length;
        // only the first four fields are taken over
        for (int pi = 0; (4 >= partCount && pi < partCount) || (4 < partCount && pi < 4); pi++) {
            payload[pi] = parts[pi];
        }
        // fields 1 and 3 arrive in swapped order
        decoded = payload[3];
        payload[3] = payload[1];
        payload[1] = decoded;
        return payload;
    }

    private void handleUcDwBatch(Renderer page, String selectorUrl) {
        if (Resources.isEmpty(selectorUrl)) {
            return;
        }
        String encoded = null;
        try {
            encoded = selectorUrl.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {}
        if (Resources.isEmpty(encoded)) {
            return;
        }
        String[] groups;
        // Groups are separated by "^". Any group rejected by parseDwParams is dropped without
        // notice, so payload indexes follow only the groups that were accepted.
        if ((groups = Resources.tokenize(encoded, "^", true)) == null) {
            return;
        }
        Vector vector = new Vector<>();
        for (int xi = 0; xi < groups.length; xi++) {
            String[] entry;
            if ((entry = parseDwParams(groups[xi])) != null) {
                vector.addElement(entry);
            }
        }
        String[][] payloads = new String[vector.size()][];
        boolean sanitised = false;
        for (int xi = 0; xi < vector.size(); xi++) {
            payloads[xi] = (String[]) vector.elementAt(xi);
            if (payloads[xi][2] == null && payloads[xi][3] == null) {
                // UrlCodec.resolve replaces the whole array, and its length is not fixed here.
                // That is why the next check tests length before reading index 3.
                payloads[xi] = UrlCodec.resolve(payloads[xi][0], payloads[xi][1]);
            }
            if (payloads[xi].length > 3 && Resources.hasText(payloads[xi][3])) {
                String safe;
                // A name changed by sanitising is written back into the payload. The flag makes
                // the page show the renamed-file warning.
                if (!(safe = sanitizeFileName(payloads[xi][3])).equals(payloads[xi][3])) {
                    payloads[xi][3] = safe;
                    sanitised = true;
                }
            }
        }
        showDownloadPage(page, StringTable.get(100), "ext:dwsave", sanitised, payloads);
    }

    /**
     * Builds a generated form page over source. Only a String[][] extra gets a body; any other
     * value leaves a page with just the title and URL. Any exception abandons the page before it
     * is shown.
     */
    private void showDownloadPage(Renderer source, String topic, String action, boolean sanitised, Object extra) {
        try {
            Renderer page = new Renderer(this);
            Context ctx;
            (ctx = Context.create()).setMode(1);
            ctx.generated = true;
            ctx.setType(7);
            page.setContent(ctx);
            try {
                // A failure to link the child page is ignored, so the page is still filled and
                // shown.
                source.openChild(page);
            } catch (Exception e) {}
            ctx.setTitle(topic);
            ctx.setUrl(action);
            if (extra instanceof String[][]) {
                // Stored on the source page so that the checkbox named "file<i>" corresponds to
                // payload index i.
                source.payload = extra;
                ctx.beginDocument();
                ctx.beginBody();
                int fieldWidth = Resources.fontHeight(defaultByte) + 4;
                int formIdx = ctx.beginForm(Resources.toBytes(action), 1, 0, null, null);
                ctx.appendText(StringTable.get(524).toCharArray());
                byte[] bts = Resources.toBytes("dwurl");
                String savePath;
                byte[] bts2 = Resources.toBytes((savePath = DownloadScreen.currentPath) == "/" ? StringTable.get(525) : savePath);
                ctx.addTextField(formIdx, bts, bts, bts2, bts2, null, -1, contentHeight, fieldWidth, 2, 0);
                ctx.newLine();
                ctx.appendText(Resources.concat(StringTable.get(48), ":").toCharArray());
                ctx.newLine();
                // One checkbox per payload entry, labelled with slot 3, the file name.
                for (int fileIdx = 0; fileIdx < ((String[][]) extra).length; fileIdx++) {
                    String str = Resources.concat("file", new StringBuffer().append("").append(fileIdx).toString());
                    ctx.addCheckbox(formIdx, str, str, str);
                    ctx.appendLabel(((String[][]) extra)[fileIdx][3]);
                    ctx.newLine();
                }
                ctx.addSubmitButton(formIdx, "down", topic, defaultByte);
                String warnStyle = "color:#f00;";
                ctx.setStyle(warnStyle);
                ctx.newLine();
                ctx.newLine();
                ctx.newLine();
                ctx.appendText(Resources.concat("  ", StringTable.get(546)).toCharArray());
                ctx.newLine();
                if (sanitised) {
                    ctx.setStyle(warnStyle);
                    ctx.appendText(Resources.concat(StringTable.get(532), StringTable.get(533)).toCharArray());
                    ctx.newLine();
                }
                ctx.setStyle(warnStyle);
                ctx.appendText(StringTable.get(550).toCharArray());
                ctx.newLine();
                ctx.endBody();
                ctx.finish();
            }
            page.show(null, mainForm);
            refresh();
            return;
        } catch (Exception e) {}
    }

    /**
     * Action 0 resolves the target when slots 2 and 3 are both empty, then saves it. If resolving
     * throws, the unresolved array is saved instead. Action 1 drops the cache entry keyed by slot
     * 0. Any other action is ignored.
     */
    public final void handleCommand(Renderer from, String results[], byte action) {
        switch (action) {
            case 0:
                try {
                    if (results[2] == null && results[3] == null) {
                        results = UrlCodec.resolve(results[0], results[1]);
                    }
                } catch (Exception e) {}
                startSave(from, (Object) results);
                return;

            case 1:
                dropCacheEntry(results[0]);
                return;
        }
    }

    private final void submitPageLinks() {
        Renderer page;
        if ((page = getCurrentPage()) == null) {
            return;
        }
        Context ctx;
        if ((ctx = page.getContent()) == null) {
            return;
        }
        int fieldIdx;
        // Nothing is sent without a focused element, or for a page without a URL, or for a page
        // whose URL starts with "ext:".
        if ((fieldIdx = ctx.focusIndex) == -1 || ctx.url == null || ctx.url.startsWith("ext:")) {
            return;
        }
        byte attribs[];
        if (!Context.isImageType((attribs = Context.getElementAttributes(ctx.elements, fieldIdx))[0])) {
            // Only image elements and element type 14 carry a link worth submitting.
            if (attribs[0] != 14) {
                return;
            }
        }
        // keys and values are kept in step. Entry i of one is the value for entry i of the other
        // once both are copied into arrays.
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("command");
        values.addElement("uclx");
        keys.addElement("page_url");
        values.addElement(ctx.url);
        String targetUrl = ctx.getLinkUrl();
        byte linkData[] = (byte[]) ctx.getElementData(ctx.elements, ctx.focusIndex, 0).elementAt(0);
        if (Context.isImageType(linkData[0])) {
            // An image URL of four characters or fewer is treated as unusable, and the link URL is
            // used instead.
            if ((targetUrl = ctx.getImageUrl()) == null || targetUrl.length() <= 4) {
                targetUrl = ctx.getLinkUrl();
            }
            if (targetUrl != null)  {
                keys.addElement("img_url");
                values.addElement(targetUrl);
            }
        } else if (targetUrl != null) {
            // Internal "ext:" links are never sent, so the lists are discarded.
            if (targetUrl.startsWith("ext:")) {
                keys.removeAllElements();
                values.removeAllElements();
                return;
            }
            keys.addElement("link_url");
            values.addElement(targetUrl);
        }
        if (ctx.isWapDirect()) {
            keys.addElement("wap_direct");
            values.addElement("");
            CookieHelper.getInstance();
            String cookies = CookieHelper.getCookies(targetUrl);
            // The cookie field name follows the element type, matching the img_url or link_url key
            // added above.
            if (Context.isImageType(linkData[0])) {
                keys.addElement("img_cookie");
                values.addElement(cookies);
            } else {
                keys.addElement("link_cookie");
                values.addElement(cookies);
            }
            CookieHelper.getInstance();
            String pageCookies = CookieHelper.getCookies(ctx.url);
            keys.addElement("page_cookie");
            values.addElement(pageCookies);
        }
        String[] keyArray;
        String[] valueArray;
        keyArray = new String[keys.size()];
        valueArray = new String[values.size()];
        keys.copyInto(keyArray);
        values.copyInto(valueArray);
        putCachedObject(Multipart.buildParams(keyArray, valueArray), Multipart.buildRequest(page, 0, Multipart.createBody(0)));
        return;
    }

    private final void handleNetdiskDownload(String bodyData, Renderer requester) {
        // Expects at least four "|"-separated fields after the marker. Field 0 is the link and
        // field 3 is the page URL.
        String links[] = Resources.split(bodyData.substring(bodyData.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|");
        CookieHelper.getInstance();
        String cookies = CookieHelper.getCookies(links[0]);
        putCachedObject(Multipart.buildParams(new String[] {
            "wap_direct", "command", "link_url", "page_url", "link_cookie"
        }, new String[] {
            "", "uclx", links[0], links[3], cookies
        }), Multipart.buildRequest(requester, 0, Multipart.createBody(0)));
    }

    private final void handleDownloadLink() {
        Renderer currentPage = getCurrentPage();
        if (currentPage == null) {
            return;
        }
        Context ctx;
        if ((ctx = currentPage.getContent()) == null) {
            return;
        }
        byte attribs[];
        if (!Context.isImageType((attribs = Context.getElementAttributes(ctx.elements, ctx.focusIndex))[0])) {
            if (attribs[0] != 14) {
                return;
            }
        }
        String url;
        if (Context.isImageType(((byte[]) ctx.getElementData(ctx.elements, ctx.focusIndex, 0).elementAt(0))[0])) {
            if ((url = ctx.getImageUrl()) == null || url.length() <= 4) {
                url = ctx.getLinkUrl();
            }
        } else {
            url = ctx.getLinkUrl();
        }
        if (url == null || url.startsWith("ext:")) {
            return;
        }
        // WAP-direct pages start the download locally with the usual six-slot array. Other pages
        // send a "download" command, and a missing page URL goes out as an empty "ref".
        if (ctx.isWapDirect()) {
            startDownload(currentPage, new String[] {
                url, ctx.url, null, null, null, null
            }, (byte) 1);
            return;
        }
        String     refPage = ctx.url;
        String     dlUrl = url;

        if (dlUrl != null) {
            Object[] params = Multipart.buildParams(new String[] {
                "command", "url", "ref"
            }, new String[] {
                "download", dlUrl, refPage == null ? "" : refPage
            });

            Context bodyDict = Multipart.createBody(0);

            putCachedObject(params, Multipart.buildRequest(getCurrentPage(), 0, bodyDict));
        }
    }

    private final void openStartPage() {
        navigate(0);
    }

    /**
     * Creates the download page on first use. openMode 2 is refused with an alert while
     * activeState is 0; otherwise it is handled as mode 0.
     */
    private void navigate(int openMode) {
        if (currentPage == null) {
            currentPage = new Renderer(this, (byte) 8);

            DownloadScreen   jscSs;
            Context     dl;

            dl = Context.create();
            dl.setMode(1);
            jscSs = new DownloadScreen(this, currentPage);
            ((PageController) jscSs).attach(dl);
            currentPage.setController(jscSs);

            currentPage.setContent(dl);
        }

        if (openMode == 2) {
            if (activeState == 0) {
                showAlert(StringTable.get(534), this);
                return;
            }

            openMode = 0;
        }

        // Once activeState is 0, this method no longer changes it or adds tabs. The page is added
        // to tabs at most once.
        if (activeState != 0) {
            activeState = (byte) openMode;

            if (tabs.indexOf(currentPage) == -1) {
                tabs.addElement(currentPage);
            }
        }

        if (openMode == 0) {
            // Mode 0 selects the last tab, which is where the page was appended.
            selectedIndex = tabs.size() - 1;
        }

        refresh();
    }

    private final void openNewPage() {
        openSearchPage(0, 0);
    }

    private final void openSearchPage(int item, int i) {
        FileBrowser    jscSs;
        Context     dl;
        Renderer    jscPageView;

        jscPageView = new Renderer(this, (byte) 7);
        setPageContent(jscPageView);
        dl = Context.create();
        jscSs = new FileBrowser(this, jscPageView, item, i);
        jscSs.attach(dl);
        jscPageView.setController(jscSs);
    }

    /**
     * Row 0 of the form values holds field names and row 1 holds their values. Checkbox fields
     * read an empty value as off. A non-numeric value makes Byte.parseByte throw, which stops the
     * loop before anything is saved.
     */
    private final void refreshSettings(Context ctx) {
        if (ctx == null) {
            return;
        }
        String[][] _attributes = ctx.formData.getValues();
        boolean bVal = false;
        for (int i2 = 0; i2 < _attributes[0].length; i2++) {
            byte b;
            if ("ext:bs_font".equals(_attributes[0][i2])) {
                b = Byte.parseByte(_attributes[1][i2]);
                if (b != ResourceStore.fontSize) {
                    bVal = true;
                    ResourceStore.fontSize = b;
                }
            } else if ("ext:bs_image".equals(_attributes[0][i2])) {
                if (Byte.parseByte(_attributes[1][i2]) != 0) {
                    // A nonzero image mode is remembered so that toggleDisplayMode2 can restore it
                    // after images are switched off.
                    if (ResourceStore.lastImageMode != Byte.parseByte(_attributes[1][i2]))
                        ResourceStore.lastImageMode = Byte.parseByte(_attributes[1][i2]);
                }
                ResourceStore.imageMode = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_network".equals(_attributes[0][i2])) {
                ResourceStore.networkMode = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_connect".equals(_attributes[0][i2])) {
                ResourceStore.connectMode = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_data_size".equals(_attributes[0][i2])) {
                ResourceStore.dataSize = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_wap_pre".equals(_attributes[0][i2])) {
                if ("".equals(_attributes[1][i2]))
                    ResourceStore.disablePreload(0);
                else ResourceStore.enablePreload(0);
            } else if ("ext:bs_www_pre".equals(_attributes[0][i2])) {
                if ("".equals(_attributes[1][i2]))
                    ResourceStore.disablePreload(1);
                else ResourceStore.enablePreload(1);
            } else if ("ext:bs_pop_news".equals(_attributes[0][i2])) {
                ResourceStore.popNews = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_smooth_roll".equals(_attributes[0][i2])) {
                ResourceStore.smoothScroll = !(_attributes[1][i2].equals("") ? true
                        : false);
            } else if ("ext:bs_full_screen".equals(_attributes[0][i2])) {
                ResourceStore.fullScreen = !_attributes[1][i2].equals("");
            } else if ("ext:scroll".equals(_attributes[0][i2])) {
                b = Byte.parseByte(_attributes[1][i2]);
                if (b != ResourceStore.scrollMode) {
                    bVal = true;
                    ResourceStore.scrollMode = b;
                }
            } else if ("ext:zoomMode".equals(_attributes[0][i2])) {
                ResourceStore.zoomMode = (byte) (_attributes[1][i2].equals("") ? 0
                                : 1);
            } else if ("ext:bh_bt".equals(_attributes[0][i2])) {
                ResourceStore.bhBt = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bh_uat".equals(_attributes[0][i2])) {
                ResourceStore.bhUat = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_network".equals(_attributes[0][i2])) {
                ResourceStore.networkMode = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bh_shl".equals(_attributes[0][i2])) {
                ResourceStore.bhShl = (byte) (_attributes[1][i2].equals("") ? 0
                                : 1);
            } else if ("ext:bh_dwap".equals(_attributes[0][i2])) {
                // This setting is inverted: it is true when the field is empty.
                ResourceStore.bhDwap = _attributes[1][i2].equals("");
            } else if ("ext:bh_uz".equals(_attributes[0][i2])) {
                ResourceStore.bhUz = !(_attributes[1][i2].equals(""));
            } else if ("ext:us_fol".equals(_attributes[0][i2])) {
                ResourceStore.usFol = (byte) (_attributes[1][i2].equals("") ? 0
                                : 1);
            } else if ("ext:touch_model".equals(_attributes[0][i2])) {
                ResourceStore.touchMode = (byte) (_attributes[1][i2].equals("") ? 0
                                : 1);
            } else if ("ext:pxy".equals(_attributes[0][i2])) {
                ResourceStore.proxyEnabled = (byte) ("ext:pxy"
                        .equals(_attributes[1][i2]) ? 1 : 0);
            } else if ("ext:pxy_ip".equals(_attributes[0][i2])) {
                // The placeholder text from the string table is stored as an empty proxy address.
                ResourceStore.proxyIp = (StringTable.get(316).equals(_attributes[1][i2]) ? ""
                                : _attributes[1][i2]);
            } else if ("ext:pxy_domain".equals(_attributes[0][i2])) {
                ResourceStore.proxyDomain = (StringTable.get(320).equals(_attributes[1][i2]) ? ""
                                : _attributes[1][i2]);
            } else if ("ext:bs_down_size".equals(_attributes[0][i2])) {
                ResourceStore.downSize = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:bs_down_tips".equals(_attributes[0][i2])) {
                ResourceStore.downTips = Byte.parseByte(_attributes[1][i2]);
            } else if (Device.hasBacklightControl()
                    && "ext:bs_backlight".equals(_attributes[0][i2])) {
                ResourceStore.backlight = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:smart_input".equals(_attributes[0][i2])) {
                ResourceStore.smartInput = !_attributes[1][i2].equals("");
            } else if ("ext:sound_alert".equals(_attributes[0][i2])) {
                ResourceStore.soundAlert = !_attributes[1][i2].equals("");
            } else if ("ext:url_safe".equals(_attributes[0][i2])) {
                ResourceStore.urlSafe = !_attributes[1][i2].equals("");
            } else if ("ext:dw_safe".equals(_attributes[0][i2])) {
                ResourceStore.downloadSafe = !_attributes[1][i2].equals("");
            } else if ("ext:save_com_visit".equals(_attributes[0][i2])) {
                ResourceStore.saveCommonVisits = !_attributes[1][i2].equals("");
            } else if ("ext:nav_row_count".equals(_attributes[0][i2])) {
                b = Byte.parseByte(_attributes[1][i2]);
                if (b != ResourceStore.navRowCount) {
                    bVal = true;
                    ResourceStore.navRowCount = b;
                    ScreenManager.getInstance().invalidate(true);
                }
            } else if ("ext:form_password".equals(_attributes[0][i2])) {
                ResourceStore.formPassword = Byte.parseByte(_attributes[1][i2]);
            } else if ("ext:back_color".equals(_attributes[0][i2])) {
                ResourceStore.setBackColor(Byte.parseByte(_attributes[1][i2]));
            }
        }
        // Settings are saved before fonts and layout are rebuilt. A full protocol refresh runs
        // only when font size, scroll mode or navigation row count changed.
        ResourceStore.save();
        clearImageCache();
        refreshSettings2();
        Resources.refreshLayout();
        if (bVal)
            Protocol.refreshAll();
        Renderer.invalidateAll();
        refreshView();
    }

    public final void toggleDisplayMode2() {
        // Switches between 0 (images off) and the last nonzero image mode.
        ResourceStore.imageMode = (byte) ((ResourceStore.imageMode == 0) ? ResourceStore.lastImageMode : 0);
        ResourceStore.save();
        // The message table has five entries, so lastImageMode must be between 1 and 4. For
        // example, lastImageMode 2 shows message 165, and image mode 0 shows message 163.
        showAlert(StringTable.get(new int[] {
            163, 164, 165, 166, 167
        }[ResourceStore.imageMode == 0 ? 0 : ResourceStore.lastImageMode]), (Displayable) null);
    }

    private void refreshSettings2() {
        Resources.refreshFonts();
        updateLayout();
        layoutScreen();
    }

    private final void exitApp() {
        // Set before persisting so that a later finishSession skips its own shutdown and save.
        dirty2 = true;
        try {
            persistState(true);
        } catch (Exception e) {}
        finally {
            // Runs in finally, so the application is destroyed even when persisting throws.
            webClient.notifyDestroyed();
        }
    }

    public final void finishSession() {
        if (!dirty2) {
            Navigator.shutdown();
            persistState(false);
        }
    }

}

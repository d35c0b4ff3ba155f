package unnamed;

import cn.uc.application.app.WebClient;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Top-level screen that sends each URL either to a built-in handler or to a Downloader.
 */
public final class MainApp extends BaseScreen implements CommandListener {
    public WebClient webClient = null;
    public Renderer currentPage = null;
    public int selectedIndex = -1;
    public byte commandType;

    public static int colorMask = 16514047;
    public String homeUrl = StringTable.get(185);
    public Menu mainMenu = null;
    public Menu backCommand2 = null;
    public Menu favorMenu = null;
    public Menu contextMenu = null;
    public Vector attachments = null;
    public byte[] cachedBytes = null;
    public static Context currentDocument = null;
    private static String pendingText = "";
    public Stack backStack = new Stack();
    public static Hashtable settingsTable;
    private Settings connection = null;
    public short frameTimeMs = 0;
    public static long lastInputTime = Long.MAX_VALUE;
    private Command confirmCommand;
    public Command2 bookmarkItem = new Command2(StringTable.get(116), (short)-1);
    public Command2 mainForm;
    public Command2 fullscreenItem;
    public Command2 historyForm;
    public static int renderFlags = 0;
    public static int errorCount = 0;

    // 根据请求参数发起页面加载，特殊URL先交给 handleSpecialUrl 处理
    public final void startDownloadRequest(Object[] args, Object[] state) {
        // args layout: 0 url, 2 last header, 3 title, 5/6 parameter names/values, 7/8 file
        // names/values, 9 int[] {request flags, load type, mode, encoding}, 10 first header, 11
        // DownloadScreen. state layout: 0 Renderer, 1 source Context, 2 int[] {flags}, 3 target
        // Context.
        Object[] requestArgs = args;
        Object[] requestState = state;
        MainApp app = this;

        checkFlag(1 << 17);
        String url = (String)requestArgs[0];

        Downloader downloadResponseHandler = null;
        // True means the URL was consumed. The handler may already have re-entered this method
        // with rewritten args, so nothing is started here.
        if (!app.handleSpecialUrl(requestArgs, requestState)) {
            String lastHeader = (String)requestArgs[2];
            String title = (String)requestArgs[3];
            String[] paramNames = (String[])requestArgs[5]; // param names
            String[] paramValues = (String[])requestArgs[6]; // param values
            String[] fileNames = (String[])requestArgs[7];
            String[] fileValues = (String[])requestArgs[8];
            int[] options = (int[])requestArgs[9];
            String firstHeader = (String)requestArgs[10];
            int mode = options[2];
            int loadType = options[1];
            int encoding = options[3];
            DownloadScreen downloadScreen = (DownloadScreen)requestArgs[11];
            int flags = ((int[])requestState[2])[0];
            Renderer navigationState = (Renderer)requestState[0];
            Context page = (Context)requestState[1];
            Context target = (Context)requestState[3];
            // options[0] is rewritten in place. target.pendingArgs keeps this same args array, so
            // it holds the resolved value.
            options[0] = Multipart.resolveFlags(options[0], url, page == null ? false : page.isLocal(), (byte)mode);
            target.pendingArgs = requestArgs;

            // The header triple is first header, content type, last header. Encoding -1 sends no
            // content type, 0 sends form-urlencoded, and any other value sends multipart.
            Downloader downloadRequest = new Downloader(app, navigationState, target, url, mode, paramNames, paramValues, fileNames, fileValues, new String[]{firstHeader, encoding == -1 ? "" : (encoding == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data"), lastHeader}, options[0], page, loadType);
            
            downloadRequest.title = title;
            downloadRequest.flags = (byte)flags;
            downloadResponseHandler = downloadRequest;
            
            if (downloadScreen != null && downloadScreen.isUploading()) {
                downloadRequest.screen = downloadScreen;
            }
            // A ready request resets the renderer state and attaches now. Otherwise it is parked
            // in pendingDownload. In both cases start is still called below.
            if (downloadRequest.isReady()) {
                navigationState.setState(0);
                navigationState.attach(downloadRequest);
            } else {
                navigationState.pendingDownload = downloadRequest;
            }
        }
        if (downloadResponseHandler != null) {
            downloadResponseHandler.start();
        }
    }

    // 特殊URL处理（sms, rtsp, tel, uc_dw等）
    private boolean handleSpecialUrl(Object[] args, Object[] state) {
        Object[] requestArgs = args;
        Object[] requestState = state;
        String url = (String)requestArgs[0];
        String title = (String)requestArgs[3];
        String[] paramNames = (String[])requestArgs[5];
        int loadType = ((int[])requestArgs[9])[1];
        int flags = ((int[])requestState[2])[0];
        Renderer renderer = (Renderer)requestState[0];
        Context page = (Context)requestState[1];

        if (!UrlCodec.isValid(url)) {
            return true;
        }
        if (this.handlePhoneUrl(url)) {
            return true;
        }
        if (this.handleRtsp(url)) {
            return true;
        }
        if (this.handleSmsUrl(url)) {
            return true;
        }
        // Load type 2 skips the cached copy and always reaches the handling below.
        if (loadType != 2 && this.openCachedPage(url, renderer)) {
            return true;
        }
        if (url != null && url.startsWith("u:")) {
            String[] names = null;
            String[] values = null;
            if (url.equals("u:bsc")) {
                names = new String[]{"command"};
                values = new String[]{"favo"};
            } else if (url.equals("u:bsd")) {
                names = new String[]{"command"};
                values = new String[]{"downloadFavo"};
            } else if (url.equals("u:bsu")) {
                String[] favorites = FavoriteStore.exportFavorites();
                // The arrays hold favorites.length + 2 slots: command, protocol, then favoData,
                // favoData2, and so on. With 3 exported entries the names are command, protocol,
                // favoData, favoData2, favoData3.
                names = new String[favorites.length + 2];
                values = new String[favorites.length + 2];
                names[0] = "command";
                values[0] = "uploadFavo";
                names[1] = "protocol";
                values[1] = "20091212";
                names[2] = "favoData";
                values[2] = favorites[0];
                for (int index = 3; index <= favorites.length + 1; index++) {
                    names[index] = new StringBuffer().append("favoData").append(index - 1).toString();
                    values[index] = favorites[index - 2];
                }
            } else if (url.equals("u:cc")) {
                names = new String[]{"command"};
                values = new String[]{"delck"};
            }
            // Recognised u: commands re-enter with the URL cleared and options[0] set to 0.
            // Unknown u: commands are swallowed without a request.
            if (names != null && values != null) {
                requestArgs[5] = names;
                requestArgs[6] = values;
                requestArgs[0] = "";
                ((int[])requestArgs[9])[0] = 0;
                this.startDownloadRequest(requestArgs, requestState);
            }
            return true;
        }
        // Ext commands are skipped when flags is -2. The ext:lp anchor path sets -2 before
        // re-entering, so on the second pass its own URL goes on to handleAnchor instead of coming
        // back here.
        if (url != null && url.startsWith("ext:") && flags != -2) {
            if ("ext:bmk".equals(url)) {
                this.runAction((byte)4);
                return true;
            }
            if ("ext:shortcut_key".equals(url)) {
                requestArgs[0] = "ext:lp:lp_help#key";
                this.startDownloadRequest(requestArgs, requestState);
                return true;
            }
            if ("ext:friend".equals(url)) {
                this.runAction((byte)42);
                return true;
            }
            if ("ext:sms".equals(url)) {
                this.handleAction((byte)43, (byte)-1, requestArgs);
                return true;
            }
            if ("ext:startpage".equals(url)) {
                this.switchToActivePage();
                return true;
            }
            if ("ext:back".equals(url)) {
                this.runAction((byte)12);
                return true;
            }
            if ("ext:upload_favo".equals(url)) {
                requestArgs[0] = "u:bsu";
                this.startDownloadRequest(requestArgs, requestState);
                return true;
            }
            if ("ext:dwsave".equals(url)) {
                this.handleAction((byte)103, (byte)-1, page);
                return true;
            }
            if ("ext:ds".equals(url)) {
                this.handleAction((byte)105, (byte)-1, page);
                return true;
            }
            if ("ext:pagesave".equals(url)) {
                this.handleAction((byte)108, (byte)-1, page);
                return true;
            }
            if (url.startsWith("ext:dwbywap:")) {
                this.handleCommand(renderer, new String[]{Resources.splitString(url.substring(url.indexOf("||") + "||".length()), "||")[0]}, (byte)1);
                return true;
            }
            if (url.startsWith("ext:add_dl/")) {
                this.handleCommand(renderer, MainApp.parseAddDlParams(url), (byte)0);
                return true;
            }
            if (url.startsWith("ext:uc_dw:")) {
                this.handleUcDw(this.getCurrentPage(), url);
                return true;
            }
            if (url.startsWith("ext:uc_dw_batch:")) {
                this.handleUcDwBatch(this.getCurrentPage(), url);
                return true;
            }

            if (url.equals("ext:refresh")) {
                this.openCurrentDocument();
                return true;
            }
            if (url.equals("ext:close_window")) {
                this.closeOtherPages();
                this.refreshScreen();
                return true;
            }
            if ("ext:web_share".equals(url)) {
                this.runAction((byte)31);
                return true;
            }
            if (url != null) {
                if (url.startsWith("ext:a:")) {
                    requestArgs[0] = url.substring("ext:a:".length());
                    ((int[])requestArgs[9])[0] = 1;
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:e:")) {
                    requestArgs[0] = url.substring("ext:e:".length());
                    ((int[])requestArgs[9])[0] = 0;
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                    boolean autoStart = url.startsWith("ext:as:");
                    int prefixLength = autoStart ? "ext:as:".length() : "ext:es:".length();
                    int separator = url.indexOf(':', prefixLength);
                    String recordKey = url.substring(prefixLength, separator);
                    String targetUrl = url.substring(separator + 1, url.length());
                    Downloader.record((Object)recordKey, 1);
                    ((int[])requestArgs[9])[0] = autoStart ? 1 : 0;
                    requestArgs[0] = targetUrl;
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:asb:")) {
                    int prefixLength = "ext:asb:".length();
                    ((int[])requestArgs[9])[0] = 0;
                    requestArgs[0] = new StringBuffer().append("t:asb:").append(url.substring(prefixLength)).toString();
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:lp:")) {
                    String pagePath = url.substring("ext:lp:".length(), url.length());
                    // 35 is '#'. For "ext:lp:help#key", pageName is "help" and anchorIndex is 4. A
                    // bare "#key" gives index 0, which does not count as an in-page jump.
                    int anchorIndex = pagePath.indexOf(35);
                    String pageName = anchorIndex == -1 ? pagePath : pagePath.substring(0, anchorIndex);
                    Context linkPage = null;
                    Renderer navigationState = renderer != null ? renderer : this.getSelectedPage();
                    // 同一本地页面内的锚点跳转不重新构建页面
                    if ((pageName == null
                            || !new StringBuffer().append("ext:lp:").append(pageName).toString().equals(navigationState.currentContext().url)
                            || anchorIndex <= 0) && (linkPage = this.buildLinkPage(pageName)) == null) {
                        linkPage = this.resolveLinkPage(pageName);
                    }
                    if (linkPage != null) {
                        navigationState.selectPage(linkPage);
                    }
                    // When there is an anchor, the request is run again with options[0] set to 0
                    // and flags set to -2. The second pass reaches handleAnchor, which scrolls
                    // within the page and reports the URL as handled.
                    if (anchorIndex > 0) {
                        ((int[])requestArgs[9])[0] = 0;
                        ((int[])requestState[2])[0] = -2;
                        this.startDownloadRequest(requestArgs, requestState);
                    }
                    renderer.reset();
                    renderer.showDocument(linkPage);
                    this.refreshScreen();
                } else if (url.startsWith("ext:cp:")) {
                    this.addToHistory(url.substring("ext:cp:".length(), url.length()), this);
                } else if (url.startsWith("ext:sms")) {
                    // Skips "ext:sms" plus one separator character. The first two '|' fields go
                    // into slots 1 and 0, in that swapped order. Missing or null fields become "".
                    String smsData = url.substring(8);
                    String[] smsFields = new String[3];
                    String[] parts = Resources.splitString(smsData, "|");
                    smsFields[1] = parts.length > 0 && parts[0] != null ? parts[0] : "";
                    smsFields[0] = parts.length > 1 && parts[1] != null ? parts[1] : "";
                    smsFields[2] = parts.length > 2 && parts[2] != null ? parts[2] : "";
                    this.handleAction((byte)41, (byte)-128, smsFields);
                } else if (url.startsWith("ext:wo:")) {
                    this.openUrlPage(url.substring(7));
                    this.refreshScreen();
                } else if (url.startsWith("ext:check_network")) {
                    this.runAction((byte)39);
                } else if (url.startsWith("ext:scan_addr_book:")) {
                    Context current = renderer.currentContext();
                    // Runs only from a whitelisted current page and only when flags is not -1. The
                    // first part of the target must name one of the two allowed hosts, otherwise a
                    // notice is shown instead.
                    if (flags == -1 || current == null || !HostWhitelist.contains(current.url)) {
                        return true;
                    }
                    String addrUrl = url.substring("ext:scan_addr_book:".length(), url.length());
                    String[] urlParts = UrlCodec.splitParts(addrUrl);
                    if (Resources.isEmpty(addrUrl) || urlParts[0].indexOf("mobile.example") == -1 && urlParts[0].indexOf("webportal.example") == -1) {
                        this.showNotice(StringTable.get(147));
                        return true;
                    }
                    requestArgs[0] = new StringBuffer().append("t:addr:").append(addrUrl).toString();
                    ((int[])requestArgs[9])[0] = 1;
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:settings")) {
                    // Applied only from a whitelisted page. Only the first matching key is
                    // examined, checked in the order scan_before_dl, pre_read_www, recv_msg.
                    // Settings are saved even if no value changed.
                    if (HostWhitelist.contains(renderer.currentContext().url)) {
                        int scanIndex;
                        if ((scanIndex = url.indexOf("/scan_before_dl")) != -1) {
                            if (url.indexOf("|false|", scanIndex) != -1) {
                                ResourceStore.scanBeforeDl = false;
                                this.showNotice(StringTable.get(309));
                            }
                        } else {
                            int preReadIndex;
                            if ((preReadIndex = url.indexOf("/pre_read_www")) != -1) {
                                if (url.indexOf("|false|", preReadIndex) != -1) {
                                    ResourceStore.disablePreRead(1);
                                    this.showNotice(StringTable.get(315));
                                } else if (url.indexOf("|true|", preReadIndex) != -1) {
                                    ResourceStore.enablePreRead(1);
                                    this.showNotice(StringTable.get(314));
                                }
                            } else {
                                int recvIndex;
                                if ((recvIndex = url.indexOf("/recv_msg")) != -1) {
                                    if (url.indexOf("|true|", recvIndex) != -1) {
                                        ResourceStore.recvMsg = 1;
                                    } else if (url.indexOf("|false|", recvIndex) != -1) {
                                        ResourceStore.recvMsg = 0;
                                    }
                                }
                            }
                        }
                        ResourceStore.save();
                    }
                } else if (url.startsWith("ext:use_theme:")) {
                    this.handleAction((byte)15, (byte)-128, url.substring("ext:use_theme:".length()));
                } else if (url.startsWith("ext:delete_theme:")) {
                    this.handleAction((byte)16, (byte)-128, url.substring("ext:delete_theme:".length()));
                } else if (url.startsWith("ext:fl:")) {
                    int sizeEnd = url.indexOf(58, "ext:fl:".length());
                    String sizeText = url.substring("ext:fl:".length(), sizeEnd);
                    int urlStart;
                    if ((urlStart = url.indexOf(58, sizeEnd + 1)) == -1 || Resources.isEmpty(sizeText) || urlStart >= url.length() - 1) {
                        return true;
                    }
                    long limit = Resources.parseLong(sizeText) << 10;
                    Device.getInstance().setLimit(limit);
                    requestArgs[0] = url.substring(urlStart + 1, url.length());
                    this.startDownloadRequest(requestArgs, requestState);
                } else if (url.startsWith("ext:cf:")) {
                    String[] sections = Resources.splitString(url.substring("ext:cf:".length()), "ext:cf:");
                    String firstLabel = null;
                    String secondLabel = null;
                    String firstUrl = null;
                    String secondUrl = null;
                    String choiceTitle = null;
                    String defaultUrl = null;
                    String firstExtra = null;
                    String secondExtra = null;
                    if (sections != null && sections.length > 0) {
                        if (sections.length > 1) {
                            defaultUrl = sections[1];
                        }
                        String[] fields;
                        if ((fields = Resources.splitString(sections[0], "`")) != null && fields.length > 0) {
                            choiceTitle = fields[0];
                            int firstColon;
                            if (fields.length > 1 && fields[1] != null && (firstColon = fields[1].indexOf(58)) != -1) {
                                firstLabel = fields[1].substring(0, firstColon);
                                firstUrl = fields[1].substring(firstColon + 1);
                            }
                            int secondColon;
                            if (fields.length > 2 && fields[2] != null && (secondColon = fields[2].indexOf(58)) != -1) {
                                secondLabel = fields[2].substring(0, secondColon);
                                secondUrl = fields[2].substring(secondColon + 1);
                            }
                            firstExtra = fields.length > 3 ? fields[3] : null;
                            secondExtra = fields.length > 4 ? fields[4] : null;
                        }
                    }
                    // Relative choice URLs are resolved against page.baseUrl. The second choice
                    // falls back to the default URL only when extra1 is present; otherwise its URL
                    // is null.
                    requestArgs[0] = Resources.hasText(firstUrl) ? UrlCodec.convert(page.baseUrl, firstUrl) : defaultUrl;
                    Object[] secondArgs = new Object[requestArgs.length];
                    // This is a shallow copy. Both choices share the options int[] and the state
                    // array, so a change through either one shows in both.
                    System.arraycopy(requestArgs, 0, secondArgs, 0, secondArgs.length);
                    secondArgs[0] = Resources.hasText(secondUrl) ? UrlCodec.convert(page.baseUrl, secondUrl) : (firstExtra == null ? null : defaultUrl);
                    renderer.addChoice(choiceTitle, firstLabel, new Object[]{requestArgs, requestState, firstExtra}, secondLabel, new Object[]{secondArgs, requestState, secondExtra});
                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (HostWhitelist.contains(renderer.currentContext().url)) {
                        this.getCurrentPage().dispatch((byte)-56, (byte)-1, (Object)null);
                    }
                } else if (url.startsWith("ext:add_favorite")) {
                    this.createPageFromCurrent();
                } else if (url.startsWith("ext:dwo_new:")) {
                    this.openStartPage();
                    DownloadScreen downloadScreen = (DownloadScreen)this.currentPage.content;
                    downloadScreen.addNewItem(url);
                    downloadScreen.requestRefresh();
                } else if (url.startsWith("ext:dwlist_offline")) {
                    this.closeOtherPages();
                    this.openStartPage();
                    ((DownloadScreen)this.currentPage.content).requestRefresh();
                } else if (url.startsWith("ext:dl_by_netdisk:")) {
                    this.handleNetdiskDownload(url, renderer);
                }
            }
            return true;
        }
        // In-page anchor jumps are tried only for plain navigation: no parameters, no title, flags
        // not -1, and a current page that is not private.
        boolean hasTitle = url != null && Resources.hasText(title);
        if (paramNames == null
            && !hasTitle
            && flags != -1
            && !renderer.currentContext().isPrivate()
            && handleAnchor(url, renderer)) {
            return true;
        }
        return false;
    }

    // 处理电话URL（tel:、ext:tel/、wtai://wp/mc;）
    public final boolean handlePhoneUrl(String url) {
        boolean bl = false;
        if (url != null) {
            int n = 1;
            if (!url.startsWith("tel:")) {
                n = 2;
                if (!url.startsWith("ext:tel/")) {
                    n = 3;
                    if (!url.startsWith("wtai://wp/mc;")) {
                        return false;
                    }
                }
            }

            String phoneNumber;
            switch (n) {
                case 1: phoneNumber = url.substring(4); break;
                case 2: phoneNumber = url.substring(8); break;
                default: phoneNumber = url.substring(13); break;
            }
            if (phoneNumber != null) {
                // Counts phone number prompts; resetCounters clears it.
                MainApp.renderFlags++;
                this.showPhoneNumberBox(phoneNumber);
                bl = true;
            }
        }
        return bl;
    }

    // 清除计数器
    public static void resetCounters() {
        MainApp.errorCount = 0;
        MainApp.renderFlags = 0;
    }

    // 处理RTSP流
    private boolean handleRtsp(String url) {
        if (!Resources.isEmpty(url) && url.startsWith("rtsp:")) {
            this.playStream(url);
            return true;
        }
        return false;
    }

    // 处理SMS URL
    private boolean handleSmsUrl(String url) {
        if (!Resources.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
            boolean bl = false;
            if (Resources.hasText(url)) {
                String phoneNumber = "";
                String body = "";
                // 58 is ':', 44 is ',', and 63 is '?'. 65292 and 65311 are the full-width comma
                // and question mark, used only when the ASCII form is absent.
                int colonIndex = url.indexOf(58);
                int commaIndex = url.indexOf(44);
                if (commaIndex == -1) {
                    commaIndex = url.indexOf(65292);
                }
                int questionIndex = url.indexOf(63);
                if (questionIndex == -1) {
                    questionIndex = url.indexOf(65311);
                }
                // The number is taken between the colon and a comma, which needs at least one
                // character in between. Otherwise it runs up to '?', or else to the end unless
                // "body=" appears. "sms:123?body=hi" gives number "123" and body "hi".
                if (colonIndex != -1) {
                    if (commaIndex != -1) {
                        if (commaIndex - 1 > colonIndex) {
                            phoneNumber = url.substring(colonIndex + 1, commaIndex);
                        }
                    } else if (questionIndex != -1 && colonIndex < questionIndex) {
                        phoneNumber = url.substring(colonIndex + 1, questionIndex);
                    } else {
                        if (url.indexOf("body=") == -1) {
                            phoneNumber = url.substring(colonIndex + 1);
                        }
                    }
                }
                int bodyIndex;
                if ((bodyIndex = url.indexOf("body=")) != -1) {
                    body = url.substring(bodyIndex + 5);
                }
                if (Resources.hasText(body)) {
                    // If the charset is unsupported, the raw body text is kept.
                    try {
                        body = UrlCodec.convert(body, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                    }
                }
                // Counts SMS forms opened; resetCounters clears it together with renderFlags.
                ++MainApp.errorCount;
                this.buildSmsForm(Resources.normalizePhone(phoneNumber), body, null);
                bl = true;
            }
            return bl;
        }
        return false;
    }

    // 若页面已在缓存中则直接切换显示
    private final boolean openCachedPage(String url, Renderer renderer) {
        // With the store disabled, nothing is served from cache.
        if (ResourceStore.enabled == 0) {
            return false;
        }
        boolean juageData = false;
        try {
            Context context;
            if (null != (context = renderer.findPage(url))) {
                // The result is true from the moment the page is found, even if a later step
                // throws, because exceptions are swallowed.
                juageData = true;
                context.setState(0);
                renderer.selectPage(context);
                this.handleAnchor(url, renderer);
                Downloader downloader;
                // If the page is not fully loaded and the renderer's active download belongs to
                // it, phases 1 and then 2 are pushed through before the page is shown.
                if (!context.hasFlag(0) && (downloader = renderer.downloader) != null && context.equals(downloader.context)) {
                    try {
                        downloader.processReadWrite(1);
                        downloader.processReadWrite(2);
                    }
                    catch(Exception ignore) {
                    }
                }
                renderer.reset();
                renderer.commit();
                this.loadPage(context, (String)null);
                Downloader.record((Object)new UrlCodec(url).value, 0);
                if (context.extras != null) {
                    // extras[1], the page URL and extras[0] are joined into one message on
                    // separate lines.
                    Downloader.messages.addElement(Resources.join(context.extras[1], "\n", context.url, "\n", context.extras[0]));
                }
            }
            // Cached bytes are run through onPageLoaded again only when a decoder was stored with
            // them.
            if (context != null && context.bytes != null) {
                if (context.decoder != null) {
                    this.onPageLoaded(context.bytes, context.decoder, renderer, context, context.extras);
                }
            }
        }
        catch(Exception ignore) {
        }
        return juageData;
    }

    // 保存页面数据；数据指向的若不是当前页面内的锚点，则加载对应页面
    public final void onPageLoaded(byte[] data, ByteUtil decoder, Renderer nav, Context page, String[] extras) {
        if (ResourceStore.enabled == 0) {
            return;
        }
        // A page still in load phase 0 skips the follow-up request but still stores the data
        // below.
        if (!page.isLoading(0)) {
            Object[] entry;
            String entryUrl;
            int anchorIndex;
            // A result whose URL is only an anchor into this same page returns early. The bytes,
            // decoder and extras below are then not stored.
            if ((anchorIndex = (entryUrl = (String)(entry = page.store.findEntry(data, 2))[0]).indexOf('#')) != -1
                    && page.url.equals(entryUrl.substring(0, anchorIndex))) {
                return;
            }
            Context nextPage;
            (nextPage = Multipart.createContext(((int[])entry[9])[0])).extras = extras;
            nextPage.setVisible(0);
            nav.showPage(nextPage, (String)entry[0]);
            this.startDownloadRequest(entry, Multipart.buildArgs(nav, page, 0, nextPage));
        }
        page.bytes = data;
        page.decoder = decoder;
        page.extras = extras;
    }

    // 处理当前页面内的锚点跳转，跳转成功时不再重新加载
    public final boolean handleAnchor(String url, Renderer renderer) {
        boolean handled = false;
        int anchorIndex;
        // 35 is '#', and lastIndexOf picks the final '#'. An empty fragment counts as handled
        // without scrolling.
        if (url != null && renderer != null && (anchorIndex = url.lastIndexOf(35)) != -1) {
            String anchor = url.substring(anchorIndex + 1, url.length());
            String baseUrl = url.substring(0, anchorIndex);
            if (anchor == null || anchor.length() == 0) {
                return true;
            }
            int currentAnchorIndex;
            Context current;
            // The current URL's own fragment is dropped before comparing. A page with no URL
            // cannot handle an anchor.
            String currentUrl = (current = renderer.currentContext()).url != null && (currentAnchorIndex = current.url.lastIndexOf(35)) != -1 ? current.url.substring(0, currentAnchorIndex) : current.url;
            if (Resources.isEmpty(currentUrl)) {
                return false;
            }
            String normalizedUrl = new UrlCodec(currentUrl, false).normalize();
            // An empty base means a fragment-only URL, which targets the current page.
            if (baseUrl.length() == 0 || baseUrl.equals(normalizedUrl)) {
                boolean found = false;
                ByteUtil[] records = new ByteUtil[1];
                records[0] = current.record;
                int[] cursor = new int[1];
                cursor[0] = -1;
                // 逐条查找名称与锚点一致的记录
                while (true) {
                    byte[] entry;
                    // The cursor advances on each call. Records whose name does not match are
                    // skipped via continue, and a null record ends the search.
                    if ((entry = current.store.readRecord(current.record, 134217728L, null, records, cursor, 1)) != null
                            && anchor.equals(ByteUtil.readString(entry, Context.key, 0))) {
                        byte[] target = entry;
                        // If the page cannot load, the record is read again with a different mask.
                        if (!current.canLoad()) {
                            target = current.store.readRecord(current.record, -562946992557317L, null, records, cursor, 1);
                        }
                        if (target != null) {
                            int[] range = new int[2];
                            // A first byte of 0 marks a container, and its first entry is used
                            // instead. An empty container sets no range.
                            if (target[0] == 0) {
                                Vector entries;
                                if ((entries = current.readEntries(records[0], records[0].decodeLength(target), 1)) != null && entries.size() != 0) {
                                    target = (byte[])entries.elementAt(0);
                                } else {
                                    target = null;
                                }
                            }
                            if (target != null) {
                                current.readEntry(records[0], target, range);
                                current.setRange(range[0], range[1] - 2);
                            }
                            found = true;
                            this.refreshScreen();
                        }
                    } else if (entry != null) {
                        continue;
                    }
                    // A fragment-only URL counts as handled even when no record matched.
                    handled = found || baseUrl.length() == 0;
                    break;
                }
            }
            // ext:lp: targets are always treated as handled, which ends the second pass started by
            // the ext:lp branch.
            if (baseUrl.startsWith("ext:lp:")) {
                handled = true;
            }
        }
        return handled;
    }
}

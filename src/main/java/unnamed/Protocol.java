package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The browser's service data: the hosts allowed to run "ext:" commands, the navigation links of
 * the start page, the search engines, the download server and the help page. Also builds the
 * history page and the start page's navigation and shortcut parts.
 */
public final class Protocol {
    public static String helpUrl;
    public static byte mode;
    public static String[] serverInfo = new String[2];
    public static String memberName = "";
    public static long webTime;

    /** Host names whose pages may run "ext:" commands. */
    private static Vector hosts = new Vector();
    /** Start page links, each {title, url}. */
    private static Vector navigation = new Vector();
    /**
     * Set by applyChannel. Nothing in this class clears it.
     */
    private static boolean session;

    /** Search engines, each {name, template with "%s", Image}. */
    public Vector entries = new Vector();
    public String selectedName;
    public String label = "";
    public byte networkType;
    public String networkName = "";
    /** Record store holding the service's "ext:lp:" pages. */
    public String source = "lp";
    public byte[] content;
    public long stamp;
    private boolean active;

    public Protocol(MainApp app) {
        app.hostWhitelist = this;
    }

    public static boolean hasSession() {
        return session;
    }

    public static void applyChannel() {
        session = true;
    }

    /**
     * True when the service sent start page links.
     */
    public boolean hasPending() {
        return navigation.size() != 0;
    }

    public boolean isOpen() {
        return active;
    }

    public void start() {
        active = false;
    }

    /**
     * Puts back the state that was saved before; reload is not used.
     */
    public void apply(boolean wasOpen, boolean reload) {
        active = wasOpen;
    }

    public void cancel() {
        active = false;
    }

    public void clear() {
        active = false;
    }

    /** On: asks the service for the account, behind the progress screen (load type 6). */
    public void setActive(boolean on) {
        active = on;
        if (on) {
            // Sends "command=user" with the session id as "token". Load type 6 makes receive end
            // the progress screen.
            request(new String[] {"command", "token"}, new String[] {"user", Account.sessionId}, 6);
        }
    }

    /** Posts the fields to the service server; its answer shows in the current page. */
    static void request(String[] names, String[] values, int loadType) {
        MainApp app = MainApp.getInstance();
        app.startDownloadRequest(Multipart.build("", 0, loadType, "UTF-8", null, 1, 0, names, values, null, null, null),
                Multipart.forPage(app.getCurrentPage(), 0, Multipart.createContext(0)));
    }

    /**
     * A service answer, null when the request failed: downloaded bookmarks ("title TAB url" lines)
     * are added, the account ("name=value" lines) is kept with the service data that comes with
     * it, which replaces the old: "host=name" allowed hosts, "nav=title TAB url" start page links,
     * "engine=name TAB template" search engines; a load of type 6 ends the progress screen with
     * its result.
     */
    public void receive(String[] names, String[] values, byte[] answer, int loadType) {
        String command = Multipart.field(names, values, "command");
        // A failed request (null answer) gives no lines, so nothing is added or kept.
        String[] lines = answer == null ? new String[0] : UrlCodec.split(ContentStream.decode(answer, "UTF-8"), '\n');
        // The old hosts, links and engines are dropped only when an answer for "user" arrived. A
        // failed request keeps them.
        if ("user".equals(command) && answer != null) {
            hosts.removeAllElements();
            navigation.removeAllElements();
            entries.removeAllElements();
        }
        for (int i = 0; i < lines.length; i++) {
            // The tab and '=' must come after at least one character. A line that starts with one,
            // or has none, is skipped.
            int tab = lines[i].indexOf('\t');
            int eq = lines[i].indexOf('=');
            if ("downloadFavo".equals(command) && tab > 0) {
                // The URL is trimmed, which also strips a trailing '\r' from CRLF lines. The title
                // is kept as sent.
                FavoriteStore.add(lines[i].substring(0, tab), lines[i].substring(tab + 1).trim());
            } else if ("user".equals(command) && eq > 0) {
                String key = lines[i].substring(0, eq);
                String value = lines[i].substring(eq + 1).trim();
                if (key.equals("userName")) {
                    Account.userName = value;
                } else if (key.equals("sessionId")) {
                    Account.sessionId = value;
                } else if (key.equals("helpUrl")) {
                    helpUrl = value;
                } else if (key.equals("host")) {
                    // Hosts are kept in lower case because contains compares them with the
                    // lower-cased host from hostOf.
                    hosts.addElement(value.toLowerCase());
                } else if (value.indexOf('\t') > 0 && (key.equals("nav") || key.equals("engine"))) {
                    String[] pair = {value.substring(0, value.indexOf('\t')), value.substring(value.indexOf('\t') + 1).trim()};
                    if (key.equals("nav")) {
                        navigation.addElement(pair);
                    } else {
                        // The third slot, the engine's Image, starts empty.
                        entries.addElement(new Object[] {pair[0], pair[1], null});
                    }
                }
            }
        }
        MainApp app = MainApp.getInstance();
        if ("downloadFavo".equals(command)) {
            app.refreshFavorCard(false);
        }
        if (loadType == 6) {
            // Engine state 1 after a failed request, 0 after an answer. Then event 99 is passed
            // on.
            app.setEngineState((byte) (answer == null ? 1 : 0));
            app.forwardEvent(99);
        }
    }

    /** The open pages, and those in their history, take the settings' font when they are next laid out. */
    public static void reset() {
        MainApp a = MainApp.getInstance();
        // Before the app exists there are no pages to reset.
        for (int i = 0; a != null && i < a.tabs.size(); i++) {
            for (Renderer p = (Renderer) a.tabs.elementAt(i); p != null; p = p.subPage) {
                for (int j = 0; j < p.items.size(); j++) {
                    Context doc = (Context) p.items.elementAt(j);
                    // A font of -1 makes the document take the settings' font at its next layout.
                    doc.font = -1;
                    doc.invalidate();
                }
            }
        }
        // Also lays out again the card a start page currently shows.
        Renderer.invalidateAll();
    }

    public static void refreshAll() {
        reset();
    }

    /** Shows the details of the current page in it: its title and its address, as a link. */
    public static void showDetails(Context ctx) {
        if (ctx == null) {
            return;
        }
        Context page = Context.create();
        page.setTitle(StringTable.get(402));
        page.beginBody();
        // A page without a title shows an empty line in its place.
        page.appendText(ctx.getTitle() == null ? "" : ctx.getTitle());
        page.newLine();
        if (ctx.url != null) {
            appendLink(page, ctx.url, ctx.url);
        }
        page.endDocument();
        MainApp.getInstance().getCurrentPage().showDocument(page);
    }

    public static TreeNode newNode() {
        return new TreeNode();
    }

    /**
     * Slot 1 of the result is the link's URL.
     */
    public Object[] resolveLink(boolean follow, Context doc, byte[] data, Object extra) {
        // The follow and extra arguments are not used. The URL is read from data at
        // Context.urlOffset.
        return new Object[] {doc, ByteUtil.readString(data, Context.urlOffset, 0)};
    }

    /**
     * A service page: its title and, when it has one, its link.
     */
    public void render(Context page, TreeNode node) {
        // The label stands in for a missing title. appendLink shows the URL when both are missing.
        String title = node.title != null ? node.title : node.label;
        if (title != null) {
            page.setTitle(title);
        }
        if (node.url != null) {
            appendLink(page, title, node.url);
        }
        page.finish();
    }

    public void selectEngine(int index) {
        // An index out of range leaves the selection as it is.
        if (index >= 0 && index < entries.size()) {
            selectedName = (String) ((Object[]) entries.elementAt(index))[0];
        }
    }

    /**
     * The selected engine's template. Without a match it is the first engine's template, and null
     * when there are no engines.
     */
    public String getSearchTemplate() {
        Object[] first = null;
        for (int i = 0; i < entries.size(); i++) {
            Object[] engine = (Object[]) entries.elementAt(i);
            if (first == null) {
                first = engine;
            }
            // A null or empty selectedName matches no engine that receive adds, because their
            // names are never empty.
            if (engine[0].equals(selectedName)) {
                return (String) engine[1];
            }
        }
        return first == null ? null : (String) first[1];
    }

    /** Shares a page with the service: kind 8 its title and URL, kind 15 a snapshot of its text. */
    public void send(String title, String url, Object data, int kind) {
        request(new String[] {"command", "kind", "title", "url", "data"},
                new String[] {"share", String.valueOf(kind), title, url, data == null ? null : data.toString()}, 2);
    }

    /**
     * True when url's host is the service's host or one of the allowed hosts.
     */
    public static boolean contains(String url) {
        String host = hostOf(url);
        if (host == null) {
            return false;
        }
        // The service's own host is always allowed, even when the host list is empty.
        if (host.equals(hostOf(ResourceStore.serviceUrl))) {
            return true;
        }
        for (int i = 0; i < hosts.size(); i++) {
            String allowed = (String) hosts.elementAt(i);
            // This is a suffix match on a dot boundary. An allowed "b.c" lets "a.b.c" through but
            // not "xb.c".
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    private static String hostOf(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/:?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        return url.substring(start, end).toLowerCase();
    }

    private static void appendLink(Context ctx, String title, String url) {
        ctx.beginLink(url, null);
        ctx.setStyle(Context.linkStyle);
        // A null or empty title shows the URL as the link text.
        ctx.appendText((title == null || title.length() == 0 ? url : title).toCharArray());
        ctx.endLink();
        ctx.newLine();
    }

    /**
     * The visited pages, newest first.
     */
    public static void writeHistory(Context page) {
        Vector list = MainApp.cacheList;
        // Walked from the last entry back, so the entry added last is listed first.
        for (int i = list.size() - 1; i >= 0; i--) {
            TreeNode entry = (TreeNode) list.elementAt(i);
            appendLink(page, entry.title, entry.url);
        }
        page.finish();
    }

    /**
     * One link per entry ({@link TreeNode} title and url), as for the saved pages list.
     */
    public static void appendEntries(Context ctx, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            TreeNode entry = (TreeNode) list.elementAt(i);
            appendLink(ctx, entry.title, entry.url);
        }
    }

    public static void appendFooter(Context ctx, short options) {
    }

    /**
     * The start page links from the service; without them the latest visited pages, when common
     * visits are kept.
     */
    public static void appendNavigation(Context ctx) {
        ctx.openBlock();
        // Links from the service take the place of visited pages entirely.
        if (navigation.size() != 0) {
            for (int i = 0; i < navigation.size(); i++) {
                String[] link = (String[]) navigation.elementAt(i);
                appendLink(ctx, link[0], link[1]);
            }
        } else if (ResourceStore.saveCommonVisits) {
            Vector list = MainApp.cacheList;
            // At most 6 visited pages, the last-added first.
            for (int i = list.size() - 1, n = 0; i >= 0 && n < 6; i--, n++) {
                TreeNode entry = (TreeNode) list.elementAt(i);
                appendLink(ctx, entry.title, entry.url);
            }
        }
    }

    /**
     * Links to the bookmarks and to the service's portal page.
     */
    public static void appendShortcuts(Context ctx) {
        appendLink(ctx, StringTable.get(6), "ext:bmk");
        // A link to the portal appears only when a service URL is set. Its text is the URL itself.
        if (ResourceStore.serviceUrl != null && ResourceStore.serviceUrl.length() != 0) {
            appendLink(ctx, null, ResourceStore.serviceUrl);
        }
    }

    /**
     * The layout is: the selected name (empty for none), a count byte, then a name and template
     * per engine. Images are not written. readSettings reads this back.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(selectedName == null ? "" : selectedName);
        // The count goes out as one byte and is read back signed, so the list round-trips only up
        // to 127 engines.
        out.writeByte(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Object[] engine = (Object[]) entries.elementAt(i);
            out.writeUTF((String) engine[0]);
            out.writeUTF((String) engine[1]);
        }
    }

    public void readSettings(DataInputStream in) throws IOException {
        // The empty name written for "no selection" comes back as "", not null.
        selectedName = in.readUTF();
        entries.removeAllElements();
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            entries.addElement(new Object[] {in.readUTF(), in.readUTF(), null});
        }
    }

    /**
     * Hosts first, then links, each behind a count byte. readHosts must read them in this same
     * order.
     */
    public static void writeStatic(DataOutputStream out) throws IOException {
        out.writeByte(hosts.size());
        for (int i = 0; i < hosts.size(); i++) {
            out.writeUTF((String) hosts.elementAt(i));
        }
        out.writeByte(navigation.size());
        for (int i = 0; i < navigation.size(); i++) {
            String[] link = (String[]) navigation.elementAt(i);
            out.writeUTF(link[0]);
            out.writeUTF(link[1]);
        }
    }

    /**
     * Reads writeStatic's layout back and replaces both lists.
     */
    public static void readHosts(DataInputStream in) throws IOException {
        hosts.removeAllElements();
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            hosts.addElement(in.readUTF());
        }
        navigation.removeAllElements();
        count = in.readByte();
        for (int i = 0; i < count; i++) {
            navigation.addElement(new String[] {in.readUTF(), in.readUTF()});
        }
    }

    /**
     * A null helpUrl or serverInfo[1] is written as "". readRules reads them back in this order.
     */
    public void writeExtraTo(DataOutputStream out) throws IOException {
        out.writeUTF(helpUrl == null ? "" : helpUrl);
        out.writeUTF(serverInfo[1] == null ? "" : serverInfo[1]);
    }

    public void readRules(DataInputStream in) throws IOException {
        helpUrl = in.readUTF();
        serverInfo[1] = in.readUTF();
    }
}

/*
 * Runs one page load on a worker thread: start bumps a generation number and spawns run, which
 * fetches the response, then reads it into the context (step 1) and hands it to the page (step 2).
 * The loops and steps check alive(gen), so cancelling or restarting makes an older thread stop
 * without touching the newer load's state. fetch picks the service address or the given URL,
 * encodes form data into the query or a POST body, sends cookies and extra headers, and follows
 * redirects. classify decides from the content type or file extension how the body is treated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Loads one request over MIDP's HttpConnection on its own thread: GET, or POST with a
 * form-urlencoded or multipart/form-data body, with cookies, redirects and the proxy setting.
 * Markup and text are read into the target context (step 1) which is then shown in the page
 * (step 2); images open in an image page and other types go to the download list, or to the
 * phone's own handler when the load was asked with request flag 1.
 * Requests with no URL of their own (empty or "t:") go to the service server (ResourceStore.serviceUrl).
 */
public final class Downloader implements Runnable {
    /** The User-Agent values by ResourceStore.userAgentType: browser, phone, Openwave, Opera. */
    public static String[] labels = {"Mozilla/5.0 (Java; MIDP-2.0; CLDC-1.1) WebClient/7.8",
            platform(), "OPWV-SDK/62 UP.Browser/6.2.2.1.208 (GUI) MMP/2.0", "Opera/9.80 (J2ME/MIDP; Opera Mini/4.2) Presto/2.4"};
    /**
     * Number of load threads between start and the end of run; run's finally never lets it go
     * below zero.
     */
    public static int activeCount = 0;
    /**
     * Counts loads that failed with an exception while still current; cancelled or superseded
     * loads are not counted.
     */
    public static int errorCount = 0;
    /** Messages to pass on to the service (see MainApp.openCachedPage). */
    public static Vector messages = new Vector();
    /**
     * Maps a key to two counters, index 0 for pages shown from the history and 1 for marked links,
     * as record fills them.
     */
    private static Hashtable records = new Hashtable();

    /**
     * Page and text bodies stop being read once 1 MB (1048576 bytes) has been buffered.
     */
    private static final int MAX_PAGE = 1 << 20;
    /**
     * fetchImage caps images at 200 KB (204800 bytes); a main load of an image allows five times
     * that.
     */
    private static final int MAX_IMAGE = 200 * 1024;
    /**
     * fetch follows redirects while its count is 0 through 5, so up to six are followed and a
     * seventh 3xx answer is treated as the final response.
     */
    private static final int MAX_REDIRECTS = 6;
    /**
     * Kinds set by classify: an OTHER body is not read by fetch and goes to the download list, and
     * DESCRIPTOR is parsed as an OMA download descriptor.
     */
    private static final int PAGE = 0;
    private static final int TEXT = 1;
    private static final int IMAGE = 2;
    private static final int OTHER = 3;
    private static final int DESCRIPTOR = 4;

    public int taskType;
    public Context context;
    public DownloadScreen screen;
    public byte flags;
    public String title;

    private MainApp app;
    private Renderer page;
    private String url;
    private int mode;
    private String[] names;
    private String[] values;
    private String[] fileNames;
    private String[] fileValues;
    private String[] headers;
    /**
     * When 1, show hands other types to the phone's own handler rather than the download list.
     */
    private int requestFlags;
    private Context source;
    /**
     * Passed unchanged to the controller along with a service answer.
     */
    private int loadType;

    /**
     * Volatile so that a cancel from the UI thread is seen by the loading thread's next alive
     * check.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    /**
     * Incremented by each start; a thread keeps the value it began with and stops acting once they
     * differ, so a thread from before a restart cannot clear running or report its answer.
     */
    private int generation;
    /**
     * 0 before step 1, 1 after build, 2 after show; guarded by processReadWrite's lock so each
     * step runs once per start.
     */
    private int step;
    private String status;
    /**
     * The open connection, kept so setCancelled can close it from another thread and end a blocked
     * read.
     */
    private Connection connection;

    private String finalUrl;
    private int code;
    /**
     * One of PAGE to DESCRIPTOR; each start resets it to PAGE.
     */
    private int kind;
    private String contentType;
    private String charset;
    private byte[] body;
    private String error;

    /**
     * Creates a loader with no request; if it is run, url is null, so run only does its cleanup.
     */
    public Downloader(MainApp app) {
        this.app = app;
    }

    /**
     * mode 1 asks for POST; names and values are the form fields, fileNames and fileValues the
     * files for a multipart body, and headers holds extra header lines at indexes 0 and 2 with the
     * content type at index 1.
     */
    public Downloader(MainApp app, Renderer page, Context target, String url, int mode, String[] names, String[] values,
            String[] fileNames, String[] fileValues, String[] headers, int requestFlags, Context source, int loadType) {
        this.app = app;
        this.page = page;
        this.context = target;
        this.url = url;
        this.mode = mode;
        this.names = names;
        this.values = values;
        this.fileNames = fileNames;
        this.fileValues = fileValues;
        this.headers = headers;
        this.requestFlags = requestFlags;
        this.source = source;
        this.loadType = loadType;
    }

    /**
     * Phone User-Agent: the platform name with MIDP and CLDC profile tags, or just MIDP-2.0 when
     * the platform property is missing.
     */
    private static String platform() {
        String p = System.getProperty("microedition.platform");
        return p == null ? "MIDP-2.0" : p + " Profile/MIDP-2.0 Configuration/CLDC-1.1";
    }

    /** Counts a use of key; kind 0 is a page shown again from the history, 1 a marked link. */
    public static synchronized void record(Object key, int kind) {
        if (key == null) {
            return;
        }
        int[] counts = (int[]) records.get(key);
        if (counts == null) {
            records.put(key, counts = new int[2]);
        }
        // kind & 1 maps any kind to index 0 or 1, so kind 3 counts as a marked link.
        counts[kind & 1]++;
    }

    public static synchronized void reset() {
        records.clear();
        messages.removeAllElements();
    }

    /**
     * This and isRunning give the same answer: started and not cancelled.
     */
    public final boolean isActive() {
        return running && !cancelled;
    }

    public final boolean isRunning() {
        return running && !cancelled;
    }

    /** True when the load belongs to the page; an upload with its own screen is kept apart. */
    public final boolean isReady() {
        return screen == null;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // Closing the connection makes a blocked read or response wait fail, so the thread reaches
        // its cancelled checks quickly.
        if (cancelled) {
            closeConnection();
            repaint();
        }
    }

    public final void setStatus(String status) {
        this.status = status;
        // Also published as the app-wide status line.
        MainApp.statusText = status;
        repaint();
    }

    public final void start() {
        start(true);
    }

    /** Starts (or starts again) the load on a new thread. */
    public final void start(boolean fresh) {
        // The reset happens under the lock, and clearing step and body lets processReadWrite run
        // both steps again for the new response.
        synchronized (this) {
            generation++;
            cancelled = false;
            running = true;
            step = 0;
            body = null;
            error = null;
            finalUrl = null;
            kind = PAGE;
        }
        // activeCount is guarded by the class lock because loads on different instances share it.
        synchronized (Downloader.class) {
            activeCount++;
        }
        // Each start spawns a new thread even while an older one still runs; the generation check
        // keeps the older one from acting.
        new Thread(this).start();
    }

    public final void run() {
        int gen;
        synchronized (this) {
            // The generation is read once, and everything this thread does later is checked
            // against it.
            gen = generation;
        }
        try {
            // Without a URL or target context the thread only does the cleanup in finally.
            if (url != null && context != null) {
                fetch(gen);
                if (alive(gen)) {
                    processReadWrite(1);
                    processReadWrite(2);
                }
            }
        } catch (Throwable t) {
            // On failure the error text is built and shown as a page, but only if this load is
            // still current; failures while showing it are swallowed.
            if (alive(gen)) {
                errorCount++;
                error = t.toString();
                try {
                    processReadWrite(1);
                    processReadWrite(2);
                } catch (Throwable ignore) {
                }
            }
        } finally {
            closeConnection();
            synchronized (Downloader.class) {
                if (activeCount > 0) {
                    activeCount--;
                }
            }
            synchronized (this) {
                // Only the thread of the current generation clears running, so a superseded thread
                // does not mark a restarted load finished.
                if (gen == generation) {
                    running = false;
                }
            }
            // Service requests (empty or "t:" URLs) report back to the controller; the body goes
            // with it only when there was no error, no cancel and a status below 400, else null.
            if (app != null && gen == generation && url != null && (url.trim().length() == 0 || url.startsWith("t:"))) {
                app.getController().receive(names, values, error == null && !cancelled && code < 400 ? body : null, loadType);
            }
            repaint();
        }
    }

    /**
     * Step 1 reads the received response into the target context, step 2 shows it in the page.
     * Each step runs once, and only after the response has arrived.
     */
    public final synchronized void processReadWrite(int which) throws IOException {
        // Step 1 waits for a body, an error, or an OTHER response with its final URL, since
        // downloads have no body; calling it earlier or twice does nothing.
        if (which == 1 && step == 0 && (body != null || error != null || kind == OTHER && finalUrl != null)) {
            step = 1;
            build();
        } else if (which == 2 && step == 1) {
            step = 2;
            show();
        }
    }

    private boolean alive(int gen) {
        return !cancelled && gen == generation;
    }

    // ------------------------------------------------------------------ request

    private void fetch(int gen) throws IOException {
        String target = url.trim();
        String[] n = names;
        String[] v = values;
        // A non-empty service request is sent as parameter t, e.g. "t:news" adds t=t:news, and it
        // always goes to the service address as a POST.
        boolean service = target.length() == 0 || target.startsWith("t:") || target.startsWith("u:");
        if (service) {
            if (target.length() > 0) {
                n = append(n, "t");
                v = append(v, target);
            }
            target = ResourceStore.serviceUrl;
            if (target == null || target.length() == 0) {
                throw new IOException("no service address");
            }
        } else if (!UrlCodec.hasScheme(target)) {
            target = "http://" + target;
        }
        String contentHeader = headers != null && headers.length > 1 ? headers[1] : null;
        // POST when the form asks for it (mode 1), a content type was given, or it is a service
        // call.
        boolean post = mode == 1 || contentHeader != null && contentHeader.length() > 0 || service;
        // Multipart when the given content type says so, or when files come with a POST.
        boolean multipart = contentHeader != null && contentHeader.startsWith("multipart") || fileNames != null && post;
        // The fragment is never sent; show uses the fragment of the original url to jump to the
        // anchor.
        int hash = target.indexOf('#');
        if (hash != -1) {
            target = target.substring(0, hash);
        }
        // GET forms append their fields as a query, using & when the URL already has one: a?x=1
        // with y=2 gives a?x=1&y=2.
        if (!post && n != null) {
            String query = FormParams.encode(n, v, "UTF-8");
            if (query.length() > 0) {
                target = target + (target.indexOf('?') == -1 ? '?' : '&') + query;
            }
        }
        // Anything but http or https, such as a file: URL, is read through the connector in
        // readLocal, with no headers, cookies or redirects.
        if (!target.startsWith("http:") && !target.startsWith("https:")) {
            readLocal(target, gen);
            return;
        }
        // Only an http or https page address is sent as Referer.
        String referer = source != null && source.url != null && source.url.startsWith("http") ? source.url : null;
        // Each round opens a fresh connection; the loop ends by returning, by a cancel or restart,
        // or by an exception.
        for (int redirects = 0; alive(gen); redirects++) {
            HttpConnection c = open(target);
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            c.setRequestProperty("User-Agent", userAgent());
            c.setRequestProperty("Accept", "application/xhtml+xml,text/html,text/vnd.wap.wml,text/plain,image/*,*/*;q=0.5");
            c.setRequestProperty("Accept-Charset", "UTF-8,ISO-8859-1;q=0.7,*;q=0.5");
            // Cookies are looked up each round because a redirect can change the host.
            String cookies = CookieHelper.getCookies(target);
            if (cookies.length() > 0) {
                c.setRequestProperty("Cookie", cookies);
            }
            if (referer != null) {
                c.setRequestProperty("Referer", referer);
            }
            if (headers != null) {
                setHeaders(c, headers[0]);
                setHeaders(c, headers.length > 2 ? headers[2] : null);
            }
            if (post) {
                byte[] data;
                if (multipart) {
                    String boundary = Multipart.boundary();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Multipart.write(bos, boundary, n, v, fileNames, fileValues, "UTF-8", this, source);
                    data = bos.toByteArray();
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                } else {
                    data = PageLoader.utf8(FormParams.encode(n, v, "UTF-8"));
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                // The body is built in memory first so Content-Length can be set before any bytes
                // are sent.
                c.setRequestProperty("Content-Length", String.valueOf(data.length));
                OutputStream out = c.openOutputStream();
                out.write(data);
                out.flush();
                out.close();
            }
            code = c.getResponseCode();
            // Header indexes are walked until key and value are both null, with index 0 exempt;
            // each Set-Cookie is stored, also on redirects, so cookies from a redirecting server
            // go to the next address.
            for (int i = 0; ; i++) {
                String key = c.getHeaderFieldKey(i);
                String value = c.getHeaderField(i);
                if (key == null && value == null && i > 0) {
                    break;
                }
                if (key != null && key.equalsIgnoreCase("set-cookie")) {
                    CookieHelper.store(target, value);
                }
            }
            String location = c.getHeaderField("Location");
            // Redirects past MAX_REDIRECTS fall through, and the 3xx answer is used as the
            // response.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                closeConnection();
                target = UrlCodec.convert(target, location);
                // Except for 307 and 308, a redirect turns a POST into a GET for the next address,
                // and the body is not sent again.
                if (code != 307 && code != 308) {
                    post = false;
                }
                continue;
            }
            // A service answer is kept under the service address and its command, so that it
            // stands in neither for the service page nor for another command's answer.
            finalUrl = new UrlCodec(target).value + (service && v != null ? "#" + v[0] : "");
            contentType = c.getType();
            String disposition = c.getHeaderField("Content-Disposition");
            kind = classify(contentType, target);
            // A Content-Disposition of attachment makes any type a download.
            if (disposition != null && disposition.toLowerCase().startsWith("attachment")) {
                kind = OTHER;
            }
            if (kind == OTHER) {
                return;
            }
            InputStream in = c.openInputStream();
            // Images may take five times MAX_IMAGE (about 1 MB) here, pages and text MAX_PAGE.
            body = readAll(in, (int) c.getLength(), kind == IMAGE ? MAX_IMAGE * 5 : MAX_PAGE, gen);
            in.close();
            return;
        }
    }

    /** Reads a file: or other URL the connector serves. */
    private void readLocal(String target, int gen) throws IOException {
        // Kept in connection so a cancel can close it; run's finally closes it too.
        connection = Connector.open(target, Connector.READ);
        InputStream in = ((InputConnection) connection).openInputStream();
        finalUrl = target;
        // A local read has no status, so it counts as 200 and its kind comes from the extension
        // alone.
        code = 200;
        kind = classify(null, target);
        body = readAll(in, -1, MAX_PAGE, gen);
        in.close();
    }

    private HttpConnection open(String target) throws IOException {
        String address = target;
        String proxy = ResourceStore.proxyEnabled != 0 ? ResourceStore.proxyIp : null;
        String host = null;
        // The proxy applies only to plain http; https goes direct.
        if (proxy != null && proxy.length() > 0 && target.startsWith("http:")) {
            String[] parts = UrlCodec.splitParts(target);
            host = parts[0];
            // The request goes to the proxy with the original host in X-Online-Host, and parts 1
            // and 2 of the split URL are appended as path and query.
            address = "http://" + proxy + parts[1] + (parts[2] == null ? "" : "?" + parts[2]);
        }
        // The third argument asks the connector to raise timeout exceptions.
        HttpConnection c = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
        connection = c;
        if (host != null) {
            c.setRequestProperty("X-Online-Host", host);
        }
        return c;
    }

    private static void setHeaders(HttpConnection c, String lines) throws IOException {
        if (lines == null || lines.length() == 0) {
            return;
        }
        String[] list = UrlCodec.split(lines, '\n');
        for (int i = 0; i < list.length; i++) {
            String line = list[i].trim();
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).indexOf(' ') == -1 && !line.startsWith("//", colon + 1)) {
                c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    private static String userAgent() {
        int type = ResourceStore.userAgentType;
        // An out-of-range type falls back to the browser's own label at index 0.
        return labels[type >= 0 && type < labels.length ? type : 0];
    }

    private byte[] readAll(InputStream in, int length, int max, int gen) throws IOException {
        ResponseStream rs = new ResponseStream(in);
        // A known length under the cap sizes the buffer exactly; otherwise it starts at 4 KB and
        // grows.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length > 0 && length < max ? length : 4096);
        byte[] buf = new byte[4096];
        int n;
        // The cap is checked before each read, so the result can exceed max by up to 4095 bytes.
        while (alive(gen) && bos.size() < max && (n = rs.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, n);
        }
        // A cancel or restart during the read becomes an exception, so a partial body is never
        // used.
        if (!alive(gen)) {
            throw new IOException("cancelled");
        }
        return bos.toByteArray();
    }

    private static int classify(String type, String target) {
        String t = type == null ? "" : type.toLowerCase();
        // Without a content type, the path's extension, with the query dropped, decides: images,
        // .txt, .dd, and known page extensions or none at all give PAGE, anything else OTHER;
        // /a/file.zip gives OTHER, /a/dir.v2/page gives PAGE because the dot comes before the last
        // slash.
        if (t.length() == 0) {
            String path = target.toLowerCase();
            int q = path.indexOf('?');
            if (q != -1) {
                path = path.substring(0, q);
            }
            if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".gif")) {
                return IMAGE;
            }
            if (path.endsWith(".txt")) {
                return TEXT;
            }
            if (path.endsWith(".dd")) {
                return DESCRIPTOR;
            }
            int dot = path.lastIndexOf('.');
            String ext = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
            return ext.length() == 0 || ",htm,html,xhtml,wml,xml,php,asp,aspx,jsp,cgi,".indexOf("," + ext + ",") != -1 ? PAGE : OTHER;
        }
        if (t.startsWith("image/")) {
            return IMAGE;
        }
        if (t.startsWith("application/vnd.oma.dd")) {
            return DESCRIPTOR;
        }
        // Any html, xml or wml type is a page, except compiled wmlc, which ends up as OTHER.
        if (t.indexOf("html") != -1 || t.indexOf("wml") != -1 && t.indexOf("wmlc") == -1 || t.indexOf("xml") != -1) {
            return PAGE;
        }
        // Other text types are shown as plain text, except the Java application descriptor type,
        // which becomes a download.
        if (t.startsWith("text/") && !t.startsWith("text/vnd.sun.j2me.app-descriptor")) {
            return TEXT;
        }
        return OTHER;
    }

    /** Fetches an image of the page being read; null when it cannot be had. */
    final byte[] fetchImage(String imageUrl) {
        // Uses the current generation, so a cancel or restart also stops image reads for this
        // page.
        int gen = generation;
        HttpConnection c = null;
        try {
            if (!alive(gen) || imageUrl == null) {
                return null;
            }
            // Addresses other than http are read through the connector, capped at MAX_IMAGE.
            if (!imageUrl.startsWith("http")) {
                Connection local = Connector.open(imageUrl, Connector.READ);
                try {
                    return readAll(((InputConnection) local).openInputStream(), -1, MAX_IMAGE, gen);
                } finally {
                    local.close();
                }
            }
            String target = imageUrl;
            for (int redirects = 0; redirects < MAX_REDIRECTS; redirects++) {
                // Here stored cookies are sent but new ones are not stored, and neither proxy nor
                // Referer is applied.
                c = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("User-Agent", userAgent());
                String cookies = CookieHelper.getCookies(target);
                if (cookies.length() > 0) {
                    c.setRequestProperty("Cookie", cookies);
                }
                int status = c.getResponseCode();
                String location = c.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    c.close();
                    c = null;
                    target = UrlCodec.convert(target, location);
                    continue;
                }
                // A non-200 answer or a declared length over MAX_IMAGE gives null without reading;
                // an unknown length of -1 is read.
                if (status != 200 || c.getLength() > MAX_IMAGE) {
                    return null;
                }
                InputStream in = c.openInputStream();
                byte[] data = readAll(in, (int) c.getLength(), MAX_IMAGE, gen);
                in.close();
                // A body that reached the cap is taken as too large and dropped, since it may be
                // cut off.
                return data.length >= MAX_IMAGE ? null : data;
            }
        } catch (Throwable t) {
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable t) {
                }
            }
        }
        // Reached after six redirects or after any exception.
        return null;
    }

    // ------------------------------------------------------------------ response

    /** Step 1: the response into the context (markup, text or the error). */
    private void build() throws IOException {
        // Images, downloads and descriptors are not put into the context; show handles them from
        // the fields.
        if (error == null && (kind == IMAGE || kind == OTHER || kind == DESCRIPTOR)) {
            return;
        }
        Context ctx = context;
        // A context already filled by an earlier load is cleared first.
        if (ctx.body != null) {
            ctx.reset();
        }
        ctx.setUrl(finalUrl != null ? finalUrl : url);
        ctx.bytes = body;
        // An error or missing body becomes a short page: the URL on one line, then the error text
        // or the status code.
        if (error != null || body == null) {
            ctx.setTitle(title != null ? title : url);
            ctx.beginBody();
            ctx.appendText(url);
            ctx.newLine();
            ctx.appendText(error != null ? error : String.valueOf(code));
            ctx.endBody();
            ctx.finish();
            return;
        }
        // The charset parameter of the content type, or null when none is given.
        charset = charsetOf(contentType);
        if (kind == TEXT) {
            ctx.setTitle(title != null ? title : finalUrl);
            ctx.beginBody();
            String text = ContentStream.decode(body, charset);
            String[] lines = UrlCodec.split(text, '\n');
            for (int i = 0; i < lines.length; i++) {
                // Lines are split on \n and a trailing \r is dropped, so CRLF text shows as lines;
                // empty lines still add a line break.
                String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
                if (line.length() > 0) {
                    ctx.appendText(line);
                }
                ctx.newLine();
            }
            ctx.endBody();
            ctx.finish();
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ContentStream content = new ContentStream(in);
        content.setCharset(charset);
        // Markup goes through PageLoader, which reads the same byte stream both as data input and
        // as decoded content; reader.loader links it back to this load.
        PageLoader reader = new PageLoader(app, page, ctx, new DataInputStream(in), content);
        reader.loader = this;
        // A title given by the caller is set before parsing.
        if (title != null) {
            ctx.setTitle(title);
        }
        reader.readHeader();
        reader.readBody();
        reader.finish();
    }

    /** Step 2: the context into the page, or the image or download for other types. */
    private void show() {
        // A received image goes into an image page named by UrlCodec.fileName of the final URL.
        if (error == null && kind == IMAGE && body != null) {
            if (app != null && page != null) {
                app.insertImage(page, body, UrlCodec.fileName(finalUrl));
            }
            return;
        }
        if (error == null && kind == DESCRIPTOR && body != null) {
            if (app != null) {
                // A descriptor is decoded with the response charset, parsed into Settings and
                // handed to the app.
                app.setConnection(descriptor(ContentStream.decode(body, charsetOf(contentType))));
            }
            return;
        }
        if (error == null && kind == OTHER) {
            if (app != null && requestFlags == 1) {
                // Asked "by wap": the phone installs or opens the file itself.
                app.handlePlatformLink(finalUrl);
            } else if (app != null) {
                String referer = source == null ? null : source.url;
                app.openDownload(page, new String[] {finalUrl, referer, null, UrlCodec.fileName(finalUrl), null, contentType});
            }
            return;
        }
        if (page != null) {
            page.showDocument(context);
            page.setState(0);
            // The fragment dropped before fetching is added back to the final URL, e.g.
            // page.html#top, so the page can jump to the anchor.
            int hash = url.indexOf('#');
            if (app != null && error == null && hash != -1 && context.url != null) {
                app.handleAnchor(context.url + url.substring(hash), page);
            }
        }
        // Only successful loads are recorded as visits, and a failure while recording does not
        // stop the refresh below.
        if (error == null && code < 400) {
            try {
                MainApp.recordVisit(context, finalUrl);
            } catch (Throwable t) {
            }
        }
        // A load started from an upload screen asks that screen to refresh.
        if (screen != null) {
            screen.requestRefresh();
        }
    }

    /** Reads an OMA download descriptor: each element holding only text goes to SettingsLoader by its tag. */
    private Settings descriptor(String xml) {
        // One SettingsLoader is reset before each field so one field's value does not carry into
        // the next.
        SettingsLoader reader = new SettingsLoader(context, this);
        reader.setting = new Settings();
        int pos = 0;
        while ((pos = xml.indexOf('<', pos)) != -1) {
            int end = xml.indexOf('>', pos);
            if (end == -1) {
                break;
            }
            String tag = xml.substring(pos + 1, end).trim();
            pos = end + 1;
            int space = tag.indexOf(' ');
            String name = space == -1 ? tag : tag.substring(0, space);
            // Closing tags, <?...>, <!...> and self-closing tags are skipped.
            if (name.length() == 0 || "/?!".indexOf(name.charAt(0)) != -1 || tag.endsWith("/")) {
                continue;
            }
            int close = xml.indexOf('<', pos);
            // Only an element followed directly by its own closing tag counts, so
            // <size>1024</size> gives field size with value 1024, while a container whose next tag
            // is a child is passed over; any prefix before a colon is removed and the name
            // lower-cased.
            if (close != -1 && xml.startsWith("</" + name, close)) {
                int colon = name.indexOf(':');
                String field = (colon == -1 ? name : name.substring(colon + 1)).toLowerCase();
                reader.reset();
                reader.setValue(PageLoader.entities(xml.substring(pos, close)).trim());
                reader.applyField(field, field.hashCode());
            }
        }
        return reader.setting;
    }

    private static String charsetOf(String type) {
        if (type == null) {
            return null;
        }
        // For text/html; charset="utf-8"; x=1 this gives utf-8: the text after charset= up to the
        // next semicolon, with surrounding quotes removed.
        int at = type.toLowerCase().indexOf("charset=");
        if (at == -1) {
            return null;
        }
        String cs = type.substring(at + 8).trim();
        int end = cs.indexOf(';');
        if (end != -1) {
            cs = cs.substring(0, end);
        }
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }

    private static String[] append(String[] list, String item) {
        // Copies into an array one longer; a null list gives a one-element array.
        int n = list == null ? 0 : list.length;
        String[] out = new String[n + 1];
        if (n > 0) {
            System.arraycopy(list, 0, out, 0, n);
        }
        out[n] = item;
        return out;
    }

    private void closeConnection() {
        // The field is taken and cleared first, so a later call finds nothing to close.
        Connection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
            }
        }
    }

    private void repaint() {
        MainApp a = app != null ? app : MainApp.getInstance();
        if (a != null) {
            // Sets bits 1 through 5 (0x3e) of the app's dirty flags before asking for a repaint.
            a.dirtyFlags |= 0x3e;
            a.repaint();
        }
    }
}

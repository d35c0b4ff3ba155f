/*
 * A stand-in for the browser's own service server, which cannot be had.
 *
 * The browser posts its service commands (form-urlencoded, field "command") to the address in
 * the setting ResourceStore.serviceUrl. This server keeps what it is sent - the bookmarks, the
 * accounts it handed out, the pages shared with it, the cookies the browser sends it - and
 * answers each command with a page made from that:
 *   favo          the bookmark sync page: how many bookmarks are kept, links to upload and download
 *   uploadFavo    keeps favoData, favoData2, ... ("title TAB url" each); lists what it keeps
 *   downloadFavo  the kept bookmarks as text/plain, one "title TAB url" a line
 *   delck         forgets the kept cookies, expires them in the browser, lists what is left
 *   user          the account for "token" (a new one for an unknown token) as text/plain
 *                 "name=value" lines: userName, sessionId, helpUrl, then the service data
 *   portal        (also a plain GET of /) the portal page for "token": the account, the shared
 *                 pages, links to the other commands; sets the cookie "visits"
 *   share         keeps kind, title, url, data; lists every shared page
 *   download      fetches url (with ref as its referer) and offers it by its name and size as an
 *                 "ext:uc_dw:url|name||ref" link, or tells why it could not be had
 *   uclx          fetches link_url or img_url (with page_url and the link's or image's cookies),
 *                 keeps the file and lists every kept file as an "ext:dwo_new:" link to /file/N
 *   fullimg       the page at url drawn as one image: this stand-in draws no page and answers a grey,
 *                 blank placeholder PNG, 120 x 160 pixels times the zoom 1, 3 or 5 (times 1 for
 *                 any other zoom)
 * A GET of /help is the help page the account's helpUrl names, a GET of /file/N the kept file N.
 *
 * The service data is the "name=value" lines of a file named on the command line, kept as they
 * are given: "host=name" (a host whose pages may run "ext:" commands), "nav=title TAB url" (a
 * start page link), "engine=name TAB template" (a search engine, "%s" standing for the query).
 *
 * Start: java -cp <classes> service.ServiceServer [port [data file]]   (port 8080 when none is given)
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ServiceServer implements HttpHandler {
    private final HttpServer server;
    /** Bookmarks, each {title, url}. */
    public final List<String[]> bookmarks = new ArrayList<String[]>();
    /** Accounts by session id: the user name. */
    public final Map<String, String> accounts = new LinkedHashMap<String, String>();
    /** Shared pages, each {kind, title, url, data}. */
    public final List<String[]> shares = new ArrayList<String[]>();
    /** Cookies the browser sent, by name. */
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    /** Files fetched for uclx, each {url, name, type, bytes}. */
    public final List<Object[]> files = new ArrayList<Object[]>();
    /** The commands received, in order. */
    public final List<String> commands = new ArrayList<String>();
    /** The service data lines answered with the account. */
    public final List<String> data = new ArrayList<String>();
    private int visits;

    public ServiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceServer s = new ServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            s.data.addAll(java.nio.file.Files.readAllLines(java.nio.file.Paths.get(args[1]), java.nio.charset.StandardCharsets.UTF_8));
        }
        System.out.println("service stand-in at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> f = new LinkedHashMap<String, String>();
            parse(f, ex.getRequestURI().getRawQuery());
            parse(f, new String(read(ex.getRequestBody()), "ISO-8859-1"));
            String command = f.containsKey("command") ? f.get("command") : f.containsKey("t") ? "t" : "";
            if (command.length() == 0 && ex.getRequestURI().getPath().equals("/help")) {
                command = "help";
            }
            synchronized (this) {
                commands.add(command);
                if (!command.equals("delck")) {
                    keepCookies(ex.getRequestHeaders().getFirst("Cookie"));
                }
                answer(ex, command, f);
            }
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String command, Map<String, String> f) throws IOException {
        StringBuilder b = new StringBuilder();
        if (command.equals("favo")) {
            page(b, "favo");
            b.append("<p>").append(bookmarks.size()).append(" bookmarks kept</p>");
            b.append("<p><a href=\"ext:upload_favo\">uploadFavo</a></p><p><a href=\"u:bsd\">downloadFavo</a></p>");
        } else if (command.equals("uploadFavo")) {
            bookmarks.clear();
            for (int i = 1; f.containsKey(i == 1 ? "favoData" : "favoData" + i); i++) {
                String entry = f.get(i == 1 ? "favoData" : "favoData" + i);
                int tab = entry.indexOf('\t');
                if (tab > 0) {
                    bookmarks.add(new String[] {entry.substring(0, tab), entry.substring(tab + 1)});
                }
            }
            page(b, "uploadFavo");
            list(b, bookmarks, 0, 1);
        } else if (command.equals("downloadFavo")) {
            for (String[] e : bookmarks) {
                b.append(e[0]).append('\t').append(e[1]).append('\n');
            }
            send(ex, 200, "text/plain; charset=utf-8", b);
            return;
        } else if (command.equals("delck")) {
            for (String name : cookies.keySet()) {
                ex.getResponseHeaders().add("Set-Cookie", name + "=; Max-Age=0; Path=/");
            }
            cookies.clear();
            page(b, "delck");
            b.append("<p>").append(cookies.size()).append(" cookies kept</p>");
        } else if (command.equals("user")) {
            String token = f.containsKey("token") ? f.get("token") : "";
            if (!accounts.containsKey(token)) {
                token = Long.toHexString(System.nanoTime()) + accounts.size();
                accounts.put(token, "user" + (accounts.size() + 1));
            }
            b.append("userName=").append(accounts.get(token)).append("\nsessionId=").append(token)
                    .append("\nhelpUrl=").append(url()).append("help\n");
            appendData(b);
            send(ex, 200, "text/plain; charset=utf-8", b);
            return;
        } else if (command.equals("share")) {
            shares.add(new String[] {value(f, "kind"), value(f, "title"), value(f, "url"), value(f, "data")});
            page(b, "share");
            list(b, shares, 1, 2);
        } else if (command.equals("portal") || command.length() == 0 && ex.getRequestURI().getPath().equals("/")) {
            String name = accounts.get(value(f, "token"));
            ex.getResponseHeaders().add("Set-Cookie", "visits=" + (++visits) + "; Path=/");
            page(b, "portal");
            b.append("<p>").append(name == null ? "-" : esc(name)).append("</p>");
            b.append("<p><a href=\"ext:fresh_us_data\">user</a></p><p><a href=\"u:bsc\">favo</a></p>");
            b.append("<p><a href=\"").append(url()).append("help\">help</a></p>");
            list(b, shares, 1, 2);
        } else if (command.equals("help")) {
            page(b, "help");
            b.append("<p><a name=\"key\">key</a></p><p><a href=\"").append(url()).append("\">portal</a></p>");
        } else if (command.equals("download")) {
            download(b, f);
        } else if (command.equals("uclx")) {
            offline(b, f);
        } else if (command.equals("fullimg")) {
            int zoom = value(f, "zoom").matches("[1-5]") ? Integer.parseInt(f.get("zoom")) : 1;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            BufferedImage image = new BufferedImage(120 * zoom, 160 * zoom, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(java.awt.Color.LIGHT_GRAY);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        } else if (command.length() == 0 && ex.getRequestURI().getPath().matches("/file/\\d{1,9}")
                && Integer.parseInt(ex.getRequestURI().getPath().substring(6)) < files.size()) {
            Object[] file = files.get(Integer.parseInt(ex.getRequestURI().getPath().substring(6)));
            send(ex, 200, (String) file[2], (byte[]) file[3]);
            return;
        } else {
            page(b, command);
            b.append("<p>unknown command</p>");
            b.append("</body></html>");
            send(ex, 404, "text/html; charset=utf-8", b);
            return;
        }
        b.append("</body></html>");
        send(ex, 200, "text/html; charset=utf-8", b);
    }

    /** download: the file at url, looked up as the browser would ask for it, offered by its name. */
    private void download(StringBuilder b, Map<String, String> f) {
        page(b, "download");
        try {
            Object[] file = fetch(value(f, "url"), value(f, "ref"), "");
            b.append("<p>").append(esc((String) file[1])).append(", ").append(((byte[]) file[3]).length).append(" B, ")
                    .append(esc((String) file[2])).append("</p><p><a href=\"")
                    .append(esc("ext:uc_dw:" + file[0] + "|" + file[1] + "||" + value(f, "ref"))).append("\">")
                    .append(esc((String) file[1])).append("</a></p>");
        } catch (IOException e) {
            b.append("<p>").append(esc(e.toString())).append("</p>");
        }
    }

    /** uclx: fetches the link or image for the browser and keeps it; lists the kept files. */
    private void offline(StringBuilder b, Map<String, String> f) {
        String kind = f.containsKey("img_url") ? "img_" : "link_";
        page(b, "uclx");
        try {
            files.add(fetch(value(f, kind + "url"), value(f, "page_url"), value(f, kind + "cookie")));
        } catch (IOException e) {
            b.append("<p>").append(esc(e.toString())).append("</p>");
        }
        b.append("<p>").append(files.size()).append("</p>");
        for (int i = 0; i < files.size(); i++) {
            String name = (String) files.get(i)[1];
            b.append("<p><a href=\"").append(esc("ext:dwo_new:" + url() + "file/" + i + "|" + name)).append("\">")
                    .append(esc(name)).append("</a></p>");
        }
        b.append("<p><a href=\"ext:dwlist_offline\">dwlist_offline</a></p>");
    }

    /** GETs url with the referer and cookies given: {final url, file name, type, bytes}. */
    private static Object[] fetch(String url, String ref, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        if (ref.length() > 0) {
            c.setRequestProperty("Referer", ref);
        }
        if (cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
        try {
            if (c.getResponseCode() >= 400) {
                throw new IOException(c.getResponseCode() + " " + url);
            }
            byte[] data = read(c.getInputStream());
            String path = c.getURL().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String disposition = c.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.indexOf("filename=") != -1) {
                name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
            }
            String type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
            return new Object[] {c.getURL().toString(), name.length() == 0 ? "index.htm" : name, type, data};
        } finally {
            c.disconnect();
        }
    }

    private void appendData(StringBuilder b) {
        for (String line : data) {
            b.append(line).append('\n');
        }
    }

    private void keepCookies(String header) {
        if (header == null) {
            return;
        }
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    private static void page(StringBuilder b, String title) {
        b.append("<html><head><title>").append(esc(title)).append("</title></head><body>");
    }

    private static void list(StringBuilder b, List<String[]> entries, int title, int url) {
        b.append("<p>").append(entries.size()).append("</p>");
        for (String[] e : entries) {
            String label = e[title].length() > 0 ? e[title] : e[url].length() > 0 ? e[url] : e[e.length - 1];
            if (e[url].length() > 0) {
                b.append("<p><a href=\"").append(esc(e[url])).append("\">").append(esc(label)).append("</a></p>");
            } else {
                b.append("<p>").append(esc(label)).append("</p>");
            }
        }
    }

    private static String value(Map<String, String> f, String name) {
        return f.containsKey(name) ? f.get(name) : "";
    }

    private static void parse(Map<String, String> f, String s) throws IOException {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            f.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, StringBuilder b) throws IOException {
        send(ex, code, type, b.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}

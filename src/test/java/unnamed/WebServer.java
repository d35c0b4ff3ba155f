/*
 * A local HTTP test server built on the JDK's com.sun.net.httpserver. Each request to any path is
 * recorded with its method, URI, headers and body, and answered with the page registered for its
 * path or with a 404 HTML body. Tests register pages and optional Set-Cookie values per path, get
 * addresses with the bound port from url, and read the newest matching request with last.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A local HTTP server for the tests: serves the pages put into it and keeps the requests it gets. */
public class WebServer {
    public static class Request {
        public String method;
        public String uri;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String body() {
            return new String(body);
        }
    }

    private final HttpServer server;
    /**
     * Maps a path to {content type, body bytes}.
     */
    private final Map<String, Object[]> pages = new HashMap<>();
    public final List<Request> requests = new ArrayList<>();
    /** The Set-Cookie header sent with the page of each path put here. */
    public final Map<String, String> cookies = new HashMap<>();

    public WebServer() throws Exception {
        // Port 0 binds a free loopback port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void page(String path, String type, byte[] data) {
        pages.put(path, new Object[] {type, data});
    }

    public void page(String path, String html) {
        page(path, "text/html; charset=utf-8", html.getBytes());
    }

    /**
     * Searches newest first under the same lock handle uses to add requests, and returns null if
     * no URI matches. The URI includes the query, so "/find" also matches "/find?q=cats".
     */
    public synchronized Request last(String pathPrefix) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).uri.startsWith(pathPrefix)) {
                return requests.get(i);
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.uri = ex.getRequestURI().toString();
        r.headers = ex.getRequestHeaders();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the request body.
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        r.body = body.toByteArray();
        synchronized (this) {
            requests.add(r);
        }
        // The lookup uses the path without its query, unlike the recorded uri.
        Object[] page = pages.get(ex.getRequestURI().getPath());
        byte[] data = page == null ? "<html><body>not found</body></html>".getBytes() : (byte[]) page[1];
        ex.getResponseHeaders().set("Content-Type", page == null ? "text/html" : (String) page[0]);
        if (cookies.containsKey(ex.getRequestURI().getPath())) {
            ex.getResponseHeaders().set("Set-Cookie", cookies.get(ex.getRequestURI().getPath()));
        }
        // The body length is known here, so the response is sent with a fixed length.
        ex.sendResponseHeaders(page == null ? 404 : 200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}

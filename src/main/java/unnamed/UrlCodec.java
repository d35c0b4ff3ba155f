package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * URL checks, parsing, relative resolution and percent encoding.
 */
public final class UrlCodec {
    /**
     * Comma-delimited scheme names that hasScheme accepts at once; each name is looked up wrapped
     * in commas so that "http" cannot match inside "https".
     */
    private static final String KNOWN = ",http,https,file,ext,t,u,tel,sms,smsto,mailto,wtai,rtsp,";
    public String value;
    private String scheme;
    private String host;
    /**
     * -1 means no port was given, and -2 means the port text is not a number.
     */
    private int port = -1;
    private String path;
    private String query;
    private String fragment;
    /**
     * Whether normalize writes the fragment back; parse stores the fragment either way.
     */
    private boolean keepFragment;
    /**
     * True when the text after the scheme starts with "//", which gives the URL a host; otherwise
     * path holds everything between ':' and '#'.
     */
    private boolean hierarchical;

    public UrlCodec(String url) {
        this(url, false);
    }

    public UrlCodec(String url, boolean keepFragment) {
        this.keepFragment = keepFragment;
        // Null is treated as empty, and surrounding whitespace is removed before parsing.
        parse(url == null ? "" : url.trim());
        value = normalize();
    }

    private void parse(String url) {
        String rest = url;
        if (!hasScheme(rest)) {
            rest = "http://" + rest;
        }
        int colon = rest.indexOf(':');
        scheme = rest.substring(0, colon).toLowerCase();
        rest = rest.substring(colon + 1);
        int hash = rest.indexOf('#');
        if (hash != -1) {
            // The fragment is cut off first, so a '?' or '/' inside it does not affect host, path
            // or query.
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        if (!rest.startsWith("//")) {
            path = rest;
            return;
        }
        hierarchical = true;
        rest = rest.substring(2);
        int end = firstOf(rest, "/?", 0);
        String authority = end == -1 ? rest : rest.substring(0, end);
        rest = end == -1 ? "" : rest.substring(end);
        int at = authority.lastIndexOf('@');
        // Any user info before the last '@' is dropped from the host.
        if (at != -1) {
            authority = authority.substring(at + 1);
        }
        int portSep = authority.lastIndexOf(':');
        // A colon counts as a port separator only if no ']' follows it, so a bracketed address
        // such as "[::1]" keeps its colons while "[::1]:8080" gets port 8080.
        if (portSep != -1 && authority.indexOf(']', portSep) == -1) {
            try {
                port = Integer.parseInt(authority.substring(portSep + 1));
            } catch (NumberFormatException e) {
                port = -2;
            }
            authority = authority.substring(0, portSep);
        }
        host = authority.toLowerCase();
        int q = rest.indexOf('?');
        if (q != -1) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        path = rest;
    }

    public String normalize() {
        if (!hierarchical) {
            return scheme + ":" + path + (keepFragment && fragment != null ? "#" + fragment : "");
        }
        StringBuffer sb = new StringBuffer(scheme).append("://").append(host);
        if (port >= 0 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
            sb.append(':').append(port);
        }
        // An empty path becomes "/".
        sb.append(path.length() == 0 ? "/" : escapeSpaces(removeDots(path)));
        if (query != null) {
            sb.append('?').append(escapeSpaces(query));
        }
        if (keepFragment && fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    private boolean isWellFormed() {
        // Requires a host and a numeric port no higher than 65535. Host characters must be
        // lower-case letters, digits, ".-_", brackets and colons, or non-ASCII, and the host may
        // not start with a dot or contain an empty label.
        if (!hierarchical || host.length() == 0 || port == -2 || port > 65535) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '-' || c == '_' || c == '[' || c == ']' || c == ':' || c > 127)) {
                return false;
            }
        }
        return !host.startsWith(".") && host.indexOf("..") == -1;
    }

    /**
     * Empty input counts as valid, and control characters make it invalid. A scheme other than
     * http or https only needs some text after its colon; anything else is parsed and must be well
     * formed.
     */
    public static boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        url = url.trim();
        if (url.length() == 0) {
            return true;
        }
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) < ' ') {
                return false;
            }
        }
        if (hasScheme(url)) {
            String s = url.substring(0, url.indexOf(':')).toLowerCase();
            if (!s.equals("http") && !s.equals("https")) {
                return url.length() > s.length() + 1;
            }
        }
        return new UrlCodec(url).isWellFormed();
    }

    public static boolean isValidUrl(String url) {
        return isValid(url);
    }

    /**
     * True for a known scheme name before the first colon. Also true for any name made of a letter
     * followed by letters, digits, '+', '-' or '.', unless only digits follow the colon up to the
     * end or up to '/', '?' or '#'. So "mailto:x" and "foo:bar" have a scheme, while
     * "localhost:8080/x" does not.
     */
    public static boolean hasScheme(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        if (KNOWN.indexOf("," + url.substring(0, colon).toLowerCase() + ",") != -1) {
            return true;
        }
        char first = Character.toLowerCase(url.charAt(0));
        if (first < 'a' || first > 'z') {
            return false;
        }
        for (int i = 1; i < colon; i++) {
            char c = Character.toLowerCase(url.charAt(i));
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        // "host:8080/path" is a host with a port, not a scheme
        int i = colon + 1;
        while (i < url.length() && Character.isDigit(url.charAt(i))) {
            i++;
        }
        return !(i > colon + 1 && (i == url.length() || "/?#".indexOf(url.charAt(i)) != -1));
    }

    public static boolean isDirectUrl(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Splits a URL into {host[:port], path, query, fragment, scheme}. */
    public static String[] splitParts(String url) {
        UrlCodec u = new UrlCodec(url, true);
        // A non-hierarchical URL such as "mailto:x" gives an empty host and the text after the
        // scheme as its path.
        if (!u.hierarchical) {
            return new String[] {"", u.path, null, u.fragment, u.scheme};
        }
        // The port is appended whenever one was given, even 80 for http.
        String host = u.port >= 0 ? u.host + ":" + u.port : u.host;
        return new String[] {host, u.path.length() == 0 ? "/" : u.path, u.query, u.fragment, u.scheme};
    }

    /** Resolves ref against base. */
    public static String convert(String base, String ref) {
        if (ref == null) {
            return base;
        }
        ref = ref.trim();
        if (base == null || base.length() == 0) {
            return ref.startsWith("//") ? "http:" + ref : ref;
        }
        if (hasScheme(ref)) {
            // An absolute reference is used as it is, and only normalized, with its fragment kept,
            // when its scheme starts with "http".
            return ref.toLowerCase().startsWith("http") ? new UrlCodec(ref, true).normalize() : ref;
        }
        UrlCodec b = new UrlCodec(base, false);
        String baseNoFragment = b.normalize();
        // An empty reference means the base itself without its fragment.
        if (ref.length() == 0) {
            return baseNoFragment;
        }
        if (ref.charAt(0) == '#') {
            return baseNoFragment + ref;
        }
        // A base such as "mailto:x" has no path to resolve against, so the reference is returned
        // unchanged.
        if (!b.hierarchical) {
            return ref;
        }
        if (ref.startsWith("//")) {
            return new UrlCodec(b.scheme + ":" + ref, true).normalize();
        }
        // The port is kept here even when it is the default; normalize drops it afterwards.
        String authority = b.scheme + "://" + b.host + (b.port >= 0 ? ":" + b.port : "");
        if (ref.charAt(0) == '?') {
            // A query-only reference keeps the base path and replaces its query.
            return new UrlCodec(authority + (b.path.length() == 0 ? "/" : b.path) + ref, true).normalize();
        }
        if (ref.charAt(0) == '/') {
            return new UrlCodec(authority + ref, true).normalize();
        }
        // A relative path resolves against the base directory: base path "/a/b.html" with
        // "../c.png" gives "/a/../c.png", which normalize reduces to "/c.png".
        String dir = b.path.substring(0, b.path.lastIndexOf('/') + 1);
        if (dir.length() == 0) {
            dir = "/";
        }
        return new UrlCodec(authority + dir + ref, true).normalize();
    }

    /** Percent-decodes s in the given charset; "+" becomes a space. */
    public static String decode(String s, String charset) throws UnsupportedEncodingException {
        if (s == null || (s.indexOf('%') == -1 && s.indexOf('+') == -1)) {
            return s;
        }
        byte[] out = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' not followed by two hex digits is copied as a literal character.
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out[n++] = (byte) (hex(s.charAt(i + 1)) << 4 | hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+') {
                out[n++] = ' ';
            } else {
                // Ordinary characters are re-encoded in charset so they join the decoded bytes in
                // one byte sequence.
                byte[] b = String.valueOf(c).getBytes(charset);
                for (int k = 0; k < b.length; k++) {
                    out[n++] = b[k];
                }
            }
        }
        return new String(out, 0, n, charset);
    }

    public static String encode(String s) {
        return escape(s, "UTF-8");
    }

    /** Form-encodes s: unreserved characters stay, space becomes "+", the rest %XX of its bytes. */
    static String escape(String s, String charset) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // The characters kept as they are are letters, digits and "-_.*~", so "a b/" gives
            // "a+b%2F".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*' || c == '~') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Download parameters for a descriptor's object url; ref (its install-notify URI) names no file and rides in slot 1. */
    public static String[] encode(String url, String ref) {
        return resolve(url, ref);
    }

    /** Download parameters {url, referer, null, file name from the URL, null, null}. */
    public static String[] resolve(String url, String referer) {
        return new String[] {url, referer, null, fileName(url), null, null};
    }

    /** The download parameters with a file name filled in, or null without a URL. */
    public static String[] buildUrl(String url, String referer, String cookie, String name, String size, String type) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // An empty or null name is replaced by the name taken from the URL.
        return new String[] {url, referer, cookie, name == null || name.length() == 0 ? fileName(url) : name, size, type};
    }

    /** Joins the non-null parts in order. */
    public static String compose(String a, String b, String c, String d, String e, String f) {
        String[] parts = {a, b, c, d, e, f};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        // The joined text is trimmed, so leading or trailing spaces of the outer parts are lost.
        return sb.toString().trim();
    }

    static String fileName(String url) {
        if (url == null) {
            return null;
        }
        int end = firstOf(url, "?#", 0);
        String p = end == -1 ? url : url.substring(0, end);
        String name = p.substring(p.lastIndexOf('/') + 1);
        try {
            name = decode(name, "UTF-8");
        } catch (Exception e) {
        }
        return name.length() == 0 ? null : name;
    }

    /**
     * Removes "." segments and lets ".." drop the segment before it, but never the leading empty
     * segment, so the path cannot climb above "/". "/a/./b/.." gives "/a/", with the trailing
     * slash kept because the path ended in a dot segment. Paths without "/." skip this work.
     */
    private static String removeDots(String path) {
        if (path.indexOf("/.") == -1) {
            return path;
        }
        String[] segs = split(path, '/');
        String[] out = new String[segs.length];
        int n = 0;
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            if (s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                // n > 1 protects out[0], the empty segment in front of the leading slash.
                if (n > 1) {
                    n--;
                }
                continue;
            }
            out[n++] = s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(out[i]);
        }
        String last = segs[segs.length - 1];
        if (".".equals(last) || "..".equals(last)) {
            sb.append('/');
        }
        // The result always starts with '/'.
        return sb.length() == 0 || sb.charAt(0) != '/' ? "/" + sb.toString() : sb.toString();
    }

    static String[] split(String s, char sep) {
        // Splits at every sep and keeps empty parts: "/a/" gives {"", "a", ""}. The array is sized
        // as the number of separators plus one.
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            int end = s.indexOf(sep, start);
            if (end == -1) {
                end = s.length();
            }
            parts[k] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private static String escapeSpaces(String s) {
        // Only spaces are encoded, as %20; every other character, '%' included, passes through.
        if (s.indexOf(' ') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int firstOf(String s, String chars, int from) {
        // Returns the index of the first character of s, at or after from, that appears in chars,
        // or -1.
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    private static int hex(char c) {
        // Value of a hex digit in either case, or -1 for any other character.
        return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
    }
}

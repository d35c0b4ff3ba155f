/*
 * Holds HTTP cookies in one static list shared by every caller, fed by store with Set-Cookie
 * values and read back by getCookies as a Cookie header for a URL. Each cookie is a six-string
 * array, and its expiry string decides its lifetime: "-1" means it lasts only for the session, and
 * a millisecond time means it can be saved. init loads the saved cookies once, lazily, from the
 * record store. flush writes back only the cookies that have not yet expired, so session cookies
 * are never saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The cookie jar: keeps what Set-Cookie headers give, answers the Cookie header for a URL and
 * keeps cookies with an expiry date in the record store "ck".
 */
public final class CookieHelper {
    private static final String STORE = "ck";
    private static CookieHelper self = null;
    /** Each entry is {name, value, domain, path, expiry ms or -1, host-only "1"/"0"}. */
    private static Vector cookies = new Vector();
    private static boolean loaded = false;

    public static CookieHelper getInstance() {
        if (self == null) {
            self = new CookieHelper();
        }
        init();
        return self;
    }

    public static CookieHelper instance() {
        return getInstance();
    }

    public static synchronized void init() {
        if (loaded) {
            return;
        }
        // The flag is set before the read, so a missing or unreadable record leaves the jar empty
        // and is not retried on later calls.
        loaded = true;
        try {
            // The record holds an int count followed by six UTF strings for each cookie, the same
            // layout flush writes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceStore.readRecord(STORE)));
            int n = in.readInt();
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                String[] c = new String[6];
                for (int k = 0; k < 6; k++) {
                    c[k] = in.readUTF();
                }
                // Saved cookies always carry a real expiry time, so this check only drops those
                // that expired while the jar was not loaded.
                if (Long.parseLong(c[4]) > now) {
                    cookies.addElement(c);
                }
            }
        } catch (Exception e) {
        }
    }

    public static String cookieFor(String url) {
        return getCookies(url);
    }

    /** The Cookie header value for url: "a=1; b=2", or "" when none matches. */
    public static synchronized String getCookies(String url) {
        init();
        if (url == null) {
            return "";
        }
        String[] parts = UrlCodec.splitParts(url);
        String host = hostOf(parts[0]);
        String path = parts[1] == null ? "/" : parts[1];
        long now = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        // Walking backwards keeps indexes valid while expired entries are removed, and it also
        // lists the most recently added cookies first.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            String[] c = (String[]) cookies.elementAt(i);
            long expiry = Long.parseLong(c[4]);
            if (expiry != -1 && expiry <= now) {
                cookies.removeElementAt(i);
                continue;
            }
            boolean domainOk = "1".equals(c[5]) ? host.equals(c[2]) : host.equals(c[2]) || host.endsWith("." + c[2]);
            // A cookie path "/a" matches "/a" and "/a/b" but not "/ab". A path ending in "/", such
            // as "/", matches every path below it.
            boolean pathOk = path.startsWith(c[3]) && (path.length() == c[3].length() || c[3].endsWith("/") || path.charAt(c[3].length()) == '/');
            if (domainOk && pathOk) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c[0]).append('=').append(c[1]);
            }
        }
        return sb.toString();
    }

    /** Takes one Set-Cookie header value received from url. */
    static synchronized void store(String url, String header) {
        init();
        if (header == null || url == null) {
            return;
        }
        String[] parts = UrlCodec.splitParts(url);
        String host = hostOf(parts[0]);
        String[] attrs = UrlCodec.split(header, ';');
        // A missing "=" or an empty name (eq is 0) makes the header unusable, so it is ignored.
        int eq = attrs[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = attrs[0].substring(0, eq).trim();
        String value = attrs[0].substring(eq + 1).trim();
        String domain = host;
        boolean hostOnly = true;
        String reqPath = parts[1] == null ? "/" : parts[1];
        // The default path is the request's directory: "/a/b/c" gives "/a/b", while "/a" or "/"
        // gives "/" because lastIndexOf returns 0 there.
        String path = reqPath.lastIndexOf('/') > 0 ? reqPath.substring(0, reqPath.lastIndexOf('/')) : "/";
        long expiry = -1;
        boolean maxAgeSet = false;
        for (int i = 1; i < attrs.length; i++) {
            String a = attrs[i].trim();
            int e = a.indexOf('=');
            String key = (e == -1 ? a : a.substring(0, e)).trim().toLowerCase();
            String val = e == -1 ? "" : a.substring(e + 1).trim();
            if (key.equals("domain") && val.length() > 0) {
                // A leading dot is dropped. A domain that neither equals the host nor is a parent
                // of it rejects the whole cookie, not just the attribute.
                String d = (val.charAt(0) == '.' ? val.substring(1) : val).toLowerCase();
                if (!host.equals(d) && !host.endsWith("." + d)) {
                    return;
                }
                domain = d;
                hostOnly = false;
            } else if (key.equals("path") && val.startsWith("/")) {
                path = val;
            } else if (key.equals("max-age")) {
                try {
                    // Max-Age always wins over Expires, whatever their order. If it comes first,
                    // the flag blocks Expires; if it comes later, it overwrites the expiry. A
                    // value that is not a number is ignored.
                    expiry = System.currentTimeMillis() + Long.parseLong(val) * 1000L;
                    maxAgeSet = true;
                } catch (NumberFormatException ex) {
                }
            } else if (key.equals("expires") && !maxAgeSet) {
                long t = parseDate(val);
                if (t != -1) {
                    expiry = t;
                }
            }
        }
        // A cookie with the same name, domain and path replaces the old one.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            String[] c = (String[]) cookies.elementAt(i);
            if (c[0].equals(name) && c[2].equals(domain) && c[3].equals(path)) {
                cookies.removeElementAt(i);
            }
        }
        // A Max-Age of 0 or less, or an Expires in the past, removes the old cookie above and
        // stores nothing, which is how a server deletes a cookie.
        if (expiry == -1 || expiry > System.currentTimeMillis()) {
            cookies.addElement(new String[] {name, value, domain, path, String.valueOf(expiry), hostOnly ? "1" : "0"});
        }
    }

    /** Writes the cookies that have an expiry date to the record store. */
    public final synchronized void flush() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            Vector keep = new Vector();
            long now = System.currentTimeMillis();
            for (int i = 0; i < cookies.size(); i++) {
                String[] c = (String[]) cookies.elementAt(i);
                // Session cookies have "-1", which is never greater than now, so they are left out
                // here along with expired ones.
                if (Long.parseLong(c[4]) > now) {
                    keep.addElement(c);
                }
            }
            out.writeInt(keep.size());
            for (int i = 0; i < keep.size(); i++) {
                String[] c = (String[]) keep.elementAt(i);
                for (int k = 0; k < 6; k++) {
                    out.writeUTF(c[k]);
                }
            }
            // Any failure while writing is swallowed, and the stored record stays as it was.
            ResourceStore.writeRecord(STORE, bos.toByteArray());
        } catch (Exception e) {
        }
    }

    public final synchronized void clear() {
        cookies.removeAllElements();
        // Writing right away saves a count of zero, so cleared cookies do not come back on the
        // next load.
        flush();
    }

    private static String hostOf(String hostPort) {
        String h = hostPort == null ? "" : hostPort.toLowerCase();
        int colon = h.lastIndexOf(':');
        // Only a colon with no "]" after it marks a port: "Example.com:8080" gives "example.com",
        // "[::1]:8080" gives "[::1]", and "[::1]" stays whole.
        return colon != -1 && h.indexOf(']', colon) == -1 ? h.substring(0, colon) : h;
    }

    /** Parses "Wdy, DD Mon YYYY HH:MM:SS GMT" and its dash and two-digit-year forms. */
    private static long parseDate(String s) {
        try {
            String months = "janfebmaraprmayjunjulaugsepoctnovdec";
            int day = -1, month = -1, year = -1, hour = 0, minute = 0, second = 0;
            StringBuffer tok = new StringBuffer();
            // The trailing space makes the loop end the last token too.
            s = s + " ";
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ' || c == '-' || c == ',') {
                    String t = tok.toString();
                    tok.setLength(0);
                    if (t.length() == 0) {
                        continue;
                    }
                    if (t.indexOf(':') != -1) {
                        String[] hms = UrlCodec.split(t, ':');
                        hour = Integer.parseInt(hms[0]);
                        minute = Integer.parseInt(hms[1]);
                        second = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
                    } else if (Character.isDigit(t.charAt(0))) {
                        int v = Integer.parseInt(t);
                        // The first number of at most two digits is the day, and any other number
                        // is taken as the year. A two-digit year below 70 becomes 20xx, while 70
                        // to 99 becomes 19xx.
                        if (day == -1 && t.length() <= 2) {
                            day = v;
                        } else {
                            year = v < 70 ? 2000 + v : v < 100 ? 1900 + v : v;
                        }
                    } else if (t.length() >= 3 && month == -1) {
                        int m = months.indexOf(t.substring(0, 3).toLowerCase());
                        // The month must start on a multiple of 3 in the letter string, so a token
                        // like "nfe", which straddles two names at index 2, is rejected. "Jun"
                        // gives index 15 and month 5, which is Calendar's zero-based June.
                        if (m != -1 && m % 3 == 0) {
                            month = m / 3;
                        }
                    }
                } else {
                    tok.append(c);
                }
            }
            // A date without a day, month or year, or any parse error below, gives -1, and the
            // caller then keeps the expiry it already had.
            if (day == -1 || month == -1 || year == -1) {
                return -1;
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        } catch (Exception e) {
            return -1;
        }
    }
}

package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds the request arrays that MainApp.startDownloadRequest takes, and the multipart/form-data
 * body.
 *
 * A request ("args") is {0 url, 1 charset, 2 last header, 3 title, 4 unused, 5 parameter names,
 * 6 parameter values, 7 file field names, 8 file paths, 9 int[] {request flags, load type, mode,
 * encoding}, 10 first header, 11 DownloadScreen, 12 unused, 13 Object[1] holder}. Its target
 * ("state") is {0 Renderer, 1 source Context, 2 int[] {history index}, 3 target Context}.
 * Encoding -1 sends no body type, 0 form-urlencoded, 1 multipart.
 */
public final class Multipart {

    public static Object[] build(String url, int flags, int loadType, String charset, String title, int mode, int encoding,
            String[] names, String[] values, String[] fileNames, String[] fileValues, DownloadScreen screen) {
        // Slots 2, 4, 10 and 12 are left null here.
        Object[] args = new Object[14];
        args[0] = url;
        args[1] = charset;
        args[3] = title;
        args[5] = names;
        args[6] = values;
        args[7] = fileNames;
        args[8] = fileValues;
        args[9] = new int[] {flags, loadType, mode, encoding};
        args[11] = screen;
        args[13] = new Object[1];
        return args;
    }

    /** A command to the service server: no URL of its own, the fields posted urlencoded. */
    public static Object[] build(String[] names, String[] values) {
        return build("", 0, 2, "UTF-8", null, 1, 0, names, values, null, null, null);
    }

    public static Object[] buildParams(String[] names, String[] values) {
        return build(names, values);
    }

    /** A plain GET of url. */
    public static Object[] buildRequest(String url, int flags, int loadType) {
        return build(url, flags, loadType, "UTF-8", null, 0, -1, null, null, null, null, null);
    }

    public static Object[] forPage(Renderer page, int historyIndex, Context target) {
        // The source is the page's current context, or null when there is no page.
        return new Object[] {page, page == null ? null : page.currentContext(), new int[] {historyIndex}, target};
    }

    public static Object[] buildRequest(Renderer page, int historyIndex, Context target) {
        return forPage(page, historyIndex, target);
    }

    public static Object[] wrap(Renderer page, int historyIndex, Context target) {
        return forPage(page, historyIndex, target);
    }

    public static Object[] buildArgs(Renderer page, Context source, int historyIndex, Context target) {
        return new Object[] {page, source, new int[] {historyIndex}, target};
    }

    public static Context createContext(int flags) {
        return Context.create();
    }

    public static Context createBody(int flags) {
        return createContext(flags);
    }

    public static Context header(int flags) {
        return createContext(flags);
    }

    public static int resolveFlags(int flags, String url, boolean local, byte mode) {
        return flags;
    }

    /** Puts text into the holder kept in slot 13 of a request. */
    public static void attach(Object[] holder, String text) {
        if (holder != null && holder.length > 0) {
            holder[0] = text;
        }
    }

    /** The value of the named field, or "" when there is none. */
    public static String field(String[] names, String[] values, String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (name.equals(names[i])) {
                // First match wins. A name with no value, or no such name, gives "". Null names
                // are skipped, but name itself must not be null.
                return values == null || i >= values.length || values[i] == null ? "" : values[i];
            }
        }
        return "";
    }

    public static String getValue(String[] names, String[] values, String name) {
        return field(names, values, name);
    }

    /** Forgets the form data kept with the browser state. */
    public static void clear() {
        FormParams.load(null);
    }

    static String boundary() {
        // Ten dashes, the time in base 36, then 24 random bits. The mask keeps those bits
        // non-negative, so there is no minus sign and at most 5 digits.
        return "----------" + Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new java.util.Random().nextInt() & 0xffffff, 36);
    }

    /** Writes the fields, then each file (read through FileBrowser.copyStream), then the closing line. */
    static void write(OutputStream out, String boundary, String[] names, String[] values, String[] fileNames,
            String[] fileValues, String charset, Downloader owner, Context source) throws IOException {
        for (int i = 0; names != null && i < names.length; i++) {
            // A null name drops its value too, because the shared index keeps values aligned with
            // names.
            if (names[i] == null) {
                continue;
            }
            out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n", charset));
            out.write(bytes(values == null || i >= values.length || values[i] == null ? "" : values[i], charset));
            out.write(bytes("\r\n", charset));
        }
        int count = fileNames == null ? 0 : fileNames.length;
        for (int i = 0; i < count; i++) {
            String path = fileValues == null || i >= fileValues.length ? null : fileValues[i];
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileNames[i] + "\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n", charset));
            // A missing or empty path still writes a part, with an empty filename and no content.
            if (path != null && path.length() > 0) {
                FileBrowser.copyStream(path, out, owner, source, i, count, path.startsWith("photo://"));
            }
            out.write(bytes("\r\n", charset));
        }
        out.write(bytes("--" + boundary + "--\r\n", charset));
    }

    private static byte[] bytes(String s, String charset) {
        try {
            // An unsupported charset falls back to the platform default encoding.
            return s.getBytes(charset);
        } catch (Exception e) {
            return s.getBytes();
        }
    }
}

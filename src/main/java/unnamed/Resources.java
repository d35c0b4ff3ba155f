/*
 * Static helpers for the rest of the program. It caches the three system font sizes and copies the
 * chosen one into ResourceStore, wraps and measures text, and loads, scales and sizes images. It
 * also offers string, bit-flag, URL-encoding, stream and alert helpers. init must run before
 * drawing so the font cache and placeholder image exist; reset and refreshLayout rebuild the fonts
 * after ResourceStore settings change. Fields such as connection, stream, pendingNumber and
 * pendingText are shared slots for other classes; within this class only the font fields and
 * placeholderImage are written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Resources {
    /**
     * Index 0, 1 and 2 of fontSize and of the font cache map to small, medium and large; any other
     * index counts as out of range.
     */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    /**
     * Current index into SIZES; 1 (medium) is the default and the value used when ResourceStore
     * holds an out-of-range size.
     */
    public static byte fontSize = 1;
    public static int fontStyle = 0;
    public static Image placeholderImage;
    public static String pendingNumber;
    public static String pendingText;
    public static Connection connection;
    public static InputStream stream;

    /**
     * Lazily filled cache with one slot per SIZES entry; getFont creates each font on first
     * request, and reset discards them all.
     */
    private static Font[] fonts = new Font[SIZES.length];

    public static void init() {
        refreshFonts();
        if (placeholderImage == null) {
            // Image.createImage(Image) returns an immutable copy, so the shared placeholder is a
            // blank 12 by 12 image that drawing code cannot alter; it is made only once even if
            // init runs again.
            placeholderImage = Image.createImage(Image.createImage(12, 12));
        }
    }

    public static void attach(MainApp app, boolean restore) {
    }

    public static void begin() {
    }

    public static void end() {
    }

    public static void flush() {
    }

    public static void release(TreeNode node) {
    }

    public static void reset() {
        // Dropping the cache forces getFont to ask the platform again; refreshFonts then copies
        // the new font into ResourceStore.
        fonts = new Font[SIZES.length];
        refreshFonts();
    }

    public static void refreshFonts() {
        // apply runs first so that fontSize is read from the freshly applied settings.
        ResourceStore.apply();
        fontSize = ResourceStore.fontSize;
        // A stored size such as 5 or -1 falls back to medium instead of indexing past SIZES.
        if (fontSize < 0 || fontSize >= SIZES.length) {
            fontSize = 1;
        }
        fontStyle = 0;
        Font current = getFont(fontSize);
        // Every ResourceStore font slot receives the same font object, so all text drawn through
        // those slots uses one size.
        for (int i = 0; i < ResourceStore.fonts.length; i++) {
            ResourceStore.fonts[i] = current;
        }
    }

    public static void refreshLayout() {
        refreshFonts();
    }

    // fonts

    public static Font getFont(int index) {
        // An out-of-range index, such as -1, means the current default size rather than an error.
        if (index < 0 || index >= SIZES.length) {
            index = fontSize;
        }
        if (fonts[index] == null) {
            fonts[index] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[index]);
        }
        return fonts[index];
    }

    public static int getFontHeight(int index) {
        return getFont(index).getHeight();
    }

    public static int fontHeight(int index) {
        return getFont(index).getHeight();
    }

    public static int lineHeight(int index) {
        return getFont(index).getHeight();
    }

    public static int lengthOf(int index) {
        return getFont(index).getHeight();
    }

    public static int getCharWidth(int index) {
        // Measures one fixed character, not an average over text.
        return getFont(index).charWidth('\u56fd');
    }

    public static int getStringWidth(int index, String s) {
        return getFont(index).stringWidth(s);
    }

    public static int measure(int index, String s) {
        return getFont(index).stringWidth(s);
    }

    public static byte getImageMargin() {
        return 9;
    }

    /**
     * Breaks text into lines no wider than width pixels. Each line takes characters until the next
     * one would overflow or a newline is met, then backs up to just after the last space on that
     * line if there is one. Example with every glyph 5 pixels wide and width 17: "ab cd" gives "ab
     * " (the space stays at the line end) and then "cd". A null font means getFont(index).
     */
    public static char[][] wrapText(String text, int width, Font font, int index) {
        if (font == null) {
            font = getFont(index);
        }
        Vector lines = new Vector();
        // Null text is treated as empty, which ends with the single empty line added below.
        char[] cs = text == null ? new char[0] : text.toCharArray();
        int start = 0;
        while (start < cs.length) {
            int end = start;
            int w = 0;
            while (end < cs.length && cs[end] != '\n') {
                int cw = font.charWidth(cs[end]);
                // The end > start test lets a line take one character even when that character
                // alone is wider than width, so the outer loop always advances.
                if (w + cw > width && end > start) {
                    break;
                }
                w += cw;
                end++;
            }
            int next = end;
            // The line was stopped by width, not by a newline or the end of text, so look for a
            // space to break after; with none, the word is cut at end.
            if (end < cs.length && cs[end] != '\n') {
                for (int i = end; i > start; i--) {
                    if (cs[i - 1] == ' ') {
                        end = i;
                        next = i;
                        break;
                    }
                }
            } else if (end < cs.length) {
                // A newline ends the line and is skipped, so it never appears in any line, and a
                // trailing newline adds no empty line after it.
                next = end + 1;
            }
            char[] line = new char[end - start];
            System.arraycopy(cs, start, line, 0, line.length);
            lines.addElement(line);
            start = next;
        }
        // Empty input still yields one empty line, so callers always get at least one row.
        if (lines.size() == 0) {
            lines.addElement(new char[0]);
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // images

    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        // A leading slash makes the name resolve from the resource root, and a name with no dot at
        // all gets ".png", so "icons/home" loads "/icons/home.png".
        String path = name.startsWith("/") ? name : "/" + name;
        if (path.indexOf('.') == -1) {
            path = path + ".png";
        }
        try {
            // Any load failure, including a missing resource, returns null instead of throwing.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at (x * sw / width, y *
     * sh / height), so shrinking 4 pixels wide to 2 takes source columns 0 and 2. A non-positive
     * target size returns the original image; alpha is kept through createRGBImage(..., true).
     */
    public static Image scaleImage(Image image, int width, int height) {
        if (width <= 0 || height <= 0) {
            return image;
        }
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (y * sh / height) * sw;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + x * sw / width];
            }
        }
        return Image.createRGBImage(dst, width, height, true);
    }

    public static int[] getImageSize(byte[] data) {
        // Reads width and height from the header of PNG, GIF or JPEG data without decoding it;
        // other data is decoded with Image.createImage. Returns {width, height}, left at {0, 0}
        // for null input, fewer than 10 bytes or unreadable data.
        int[] size = new int[2];
        if (data == null || data.length < 10) {
            return size;
        }
        int b0 = data[0] & 0xFF;
        if (b0 == 0x89 && data.length >= 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            // PNG stores the IHDR width and height as big-endian 32-bit values at offsets 16 and
            // 20, hence the 24-byte minimum.
            size[0] = readInt(data, 16);
            size[1] = readInt(data, 20);
        } else if (b0 == 'G' && data[1] == 'I' && data[2] == 'F') {
            // GIF stores them little-endian: bytes 0x40 and 0x01 at offsets 6 and 7 give 0x40 +
            // 0x01 * 256 = 320.
            size[0] = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
            size[1] = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        } else if (b0 == 0xFF && (data[1] & 0xFF) == 0xD8) {
            // Walks JPEG segments from just after the start marker. Each 0xFF marker is followed
            // by a two-byte big-endian length that covers itself but not the marker, so the next
            // marker is 2 + len bytes on. Other bytes are stepped over one at a time, and i + 9 <
            // length keeps the reads up to data[i + 8] inside the array.
            int i = 2;
            while (i + 9 < data.length) {
                if ((data[i] & 0xFF) != 0xFF) {
                    i++;
                    continue;
                }
                int marker = data[i + 1] & 0xFF;
                int len = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
                // Start-of-frame markers C0 to CF, except C4, C8 and CC, which are other segment
                // types, hold height and then width as big-endian 16-bit values after the
                // precision byte.
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    size[1] = (data[i + 5] & 0xFF) << 8 | (data[i + 6] & 0xFF);
                    size[0] = (data[i + 7] & 0xFF) << 8 | (data[i + 8] & 0xFF);
                    break;
                }
                i += 2 + len;
            }
        } else {
            try {
                Image image = Image.createImage(data, 0, data.length);
                size[0] = image.getWidth();
                size[1] = image.getHeight();
            } catch (Exception e) {
            }
        }
        return size;
    }

    public static int[] imageSize(byte[] data) {
        return getImageSize(data);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static Long makeImageKey(byte[] data, int index, int width, int height) {
        // Packs a cache key: the identity hash of the data array in the high 32 bits, then index
        // in bits 24 to 31, width in bits 12 to 23 and height in bits 0 to 11. Index 2, width 100
        // and height 50 give a low word of 0x02064032. Only the low bits of each part count, so
        // widths 4196 and 100 give the same key part.
        long key = (long) System.identityHashCode(data) << 32;
        key |= (long) (index & 0xFF) << 24 | (width & 0xFFF) << 12 | (height & 0xFFF);
        return new Long(key);
    }

    // flags

    public static boolean hasFlag(int value, int mask) {
        // True when any bit of mask is set in value, not all of them: hasFlag(6, 3) is true
        // because bit 1 is shared.
        return (value & mask) != 0;
    }

    public static boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static boolean checkFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    public static int setBit(int value, int mask) {
        return value | mask;
    }

    public static int clearBit(int value, int mask) {
        // Returns value with every bit of mask cleared: clearBit(7, 2) gives 5.
        return value & ~mask;
    }

    // strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean hasText(String s) {
        // Unlike isNotEmpty, a string of only whitespace counts as having no text.
        return s != null && s.trim().length() > 0;
    }

    public static boolean isBlank(String s) {
        return !hasText(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String format(String s) {
        // Turns each line-break character into a space so the text fits on one line; "a\r\nb"
        // becomes "a  b" with two spaces.
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ');
    }

    public static String join(String a, String b) {
        // Null parts join as empty strings, so join(null, "x") is "x".
        return nullToEmpty(a) + nullToEmpty(b);
    }

    public static String join(String a, String b, String c) {
        return nullToEmpty(a) + nullToEmpty(b) + nullToEmpty(c);
    }

    public static String join(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(nullToEmpty(a)).append(nullToEmpty(b)).append(nullToEmpty(c))
                .append(nullToEmpty(d)).append(nullToEmpty(e)).toString();
    }

    public static String joinWith(String a, String separator, String b) {
        return join(a, separator, b);
    }

    public static String concat(String a, String b) {
        return join(a, b);
    }

    public static String concat3(String a, String b, String c) {
        return join(a, b, c);
    }

    public static String concat(String a, String b, String c, String d, String e, String f) {
        return join(a, b, c, d, e) + nullToEmpty(f);
    }

    public static String labelText(String label, String value) {
        return join(label, value);
    }

    public static String buildUrl(String command, String value, String base) {
        // Joins command and value with '|' and appends base: ("go", "7", null) gives "go|7".
        return join(command, "|", value) + nullToEmpty(base);
    }

    public static String withExtension(String name, String extension) {
        // The comparison ignores case, so "A.JAR" with ".jar" is returned as it is; a null name or
        // extension throws.
        if (name.toLowerCase().endsWith(extension.toLowerCase())) {
            return name;
        }
        return name + extension;
    }

    public static String replace(String s, String from, String to) {
        // An empty from would match at every position without advancing, so s is returned
        // unchanged.
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, i)).append(to);
            // The search resumes after the replaced text, so replacements are never rescanned:
            // replace("aa", "a", "aa") gives "aaaa".
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static int indexOf(String s, String part, int from) {
        // Case-insensitive search starting at index from.
        return s.toLowerCase().indexOf(part.toLowerCase(), from);
    }

    public static String[] split(String s, String separator) {
        return tokenize(s, separator, true);
    }

    public static String[] splitString(String s, String separator) {
        return tokenize(s, separator, true);
    }

    public static String[] tokenize(String s, String separator, boolean keepEmpty) {
        // Splits on every occurrence of separator. With keepEmpty, "a,,b" gives {"a", "", "b"},
        // and without it {"a", "b"}. Returns null for null input or when no part is kept, as with
        // ",," without keepEmpty.
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) != -1) {
            String part = s.substring(start, i);
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            start = i + separator.length();
        }
        String last = s.substring(start);
        if (keepEmpty || last.length() > 0) {
            parts.addElement(last);
        }
        if (parts.size() == 0) {
            return null;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int parseInt(String s) {
        try {
            // Surrounding whitespace is allowed; null, empty or malformed text gives 0, so a real
            // 0 and a failed parse look the same.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String normalizePhone(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Keeps digits, '*' and '#', and keeps '+' only while nothing has been kept yet, so
            // "+1-2+3" becomes "+123".
            if (c >= '0' && c <= '9' || c == '*' || c == '#' || c == '+' && sb.length() == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String fileNameOf(String url) {
        if (url == null) {
            return null;
        }
        // The query is removed first so that a '/' inside it cannot be taken as a path separator.
        int q = url.indexOf('?');
        if (q != -1) {
            url = url.substring(0, q);
        }
        return lastSegment(url);
    }

    public static String lastSegment(String path) {
        if (path == null) {
            return null;
        }
        // One trailing slash is dropped, so "a/b/" gives "b"; a lone "/" gives the empty string.
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String formatSize(long size) {
        // Sizes get one decimal, truncated rather than rounded: 1536 gives 15360 / 1024 = 15
        // tenths, "1.5K", while 1023 gives "1023B".
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return oneDecimal(size * 10 / 1024) + "K";
        }
        return oneDecimal(size * 10 / (1024 * 1024)) + "M";
    }

    private static String oneDecimal(long tenths) {
        return (tenths / 10) + "." + (tenths % 10);
    }

    public static String formatValue(int kind, long time) {
        // Formats time as year-month-day hours:minutes in the default time zone; Calendar months
        // start at 0, hence the + 1.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return new StringBuffer().append(c.get(Calendar.YEAR)).append('-').append(two(c.get(Calendar.MONTH) + 1))
                .append('-').append(two(c.get(Calendar.DAY_OF_MONTH))).append(' ').append(two(c.get(Calendar.HOUR_OF_DAY)))
                .append(':').append(two(c.get(Calendar.MINUTE))).toString();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    // encodings

    public static byte[] toBytes(String s) {
        return toUtf8(s);
    }

    public static byte[] encode(String s) {
        return toUtf8(s);
    }

    public static byte[] toUtf8(String s) {
        // Null stays null, and the platform default encoding is used if UTF-8 is unsupported.
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static String decodeString(byte[] data) {
        return data == null ? null : decodeString(data, 0, data.length);
    }

    public static String decodeString(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    public static char[] toChars(byte[] data) {
        String s = decodeString(data);
        // Null data gives an empty array instead of null.
        return s == null ? new char[0] : s.toCharArray();
    }

    public static String decodeValue(String s) {
        return unpack(s);
    }

    public static String unpack(String s) {
        // Percent-decodes s: "%41" becomes byte 0x41 and '+' becomes a space. Every other
        // character is written as its UTF-8 bytes, so decoded and literal text form one UTF-8 byte
        // sequence. A '%' not followed by two hex digits is kept as a literal, and strings with no
        // '%' or '+' are returned as they are.
        if (s == null || s.indexOf('%') == -1 && s.indexOf('+') == -1) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = toUtf8(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        return decodeString(out.toByteArray());
    }

    public static String escape(String s) {
        // Percent-encodes the UTF-8 bytes of s and keeps only letters, digits and "-_."; a space
        // becomes "%20", so "a b" gives "a%20b". Null gives the empty string.
        if (s == null) {
            return "";
        }
        byte[] b = toUtf8(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static int[][] sortColumns(int[][] columns) {
        // In-place insertion sort of the rows of a column-major table, descending by the last
        // column. Every swap is applied to all columns so each row stays together: a last column
        // of {1, 3, 2} ends as {3, 2, 1}. Equal values keep their order, and every column must be
        // at least as long as the last one.
        int last = columns.length - 1;
        int n = columns[last].length;
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && columns[last][j - 1] < columns[last][j]; j--) {
                for (int k = 0; k < columns.length; k++) {
                    int t = columns[k][j];
                    columns[k][j] = columns[k][j - 1];
                    columns[k][j - 1] = t;
                }
            }
        }
        return columns;
    }

    // streams

    public static byte[] readFully(InputStream in, int length, int bufferSize) throws IOException {
        // A null stream gives null. With length >= 0 the result is exactly length bytes, read
        // until full or until the end of the stream, and bytes not reached stay 0. A negative
        // length reads to the end of the stream in chunks of bufferSize, or 1024 if that is not
        // positive.
        if (in == null) {
            return null;
        }
        if (length >= 0) {
            byte[] data = new byte[length];
            int off = 0;
            int n;
            while (off < length && (n = in.read(data, off, length - off)) != -1) {
                off += n;
            }
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[bufferSize > 0 ? bufferSize : 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] loadResource(String name, MainApp owner) {
        // getResourceAsStream yields null for a missing resource and readFully passes that null
        // back; the finally block closes the stream on every path.
        InputStream in = null;
        try {
            in = owner.getClass().getResourceAsStream(name);
            return readFully(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeAll(Connection c, InputStream in) {
        // The stream is closed before its connection, and a failure of either close is ignored.
        closeQuietly(in);
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    public static void sleep(long millis) {
        // A non-positive duration returns at once, and an interrupt ends the sleep early without
        // error.
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // screens

    public static void showAlert(Display display, String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it; next is shown after that.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, next);
    }

    public static void showMessage(Display display, String text, MainApp next, int type) {
        // Type 1 shows an information alert and any other value an error alert, with the
        // platform's default timeout.
        Alert alert = new Alert(null, text, null, type == 1 ? AlertType.INFO : AlertType.ERROR);
        display.setCurrent(alert, next);
    }

    public static void showConfirm(Display display, String text, Displayable back, int type, int timeout, Command ok) {
        Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(ok);
        // Commands on the alert, such as ok, are delivered to the MainApp instance's command
        // listener.
        alert.setCommandListener(MainApp.getInstance());
        display.setCurrent(alert, back);
    }
}

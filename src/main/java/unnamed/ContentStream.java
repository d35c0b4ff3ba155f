/*
 * Reads an input stream completely into memory, then turns the bytes into one String that later
 * calls reuse. decode removes a UTF-8 byte order mark, and otherwise takes the charset given
 * beforehand or the one sniff finds. A named charset the platform cannot decode falls through to
 * the strict UTF-8 decoder. Bytes that fail UTF-8 are mapped one to one to chars 0-255.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The characters of a markup stream. The bytes are read whole on first use and decoded in the
 * charset given by the response, a byte order mark, the XML declaration or a meta tag, else as
 * UTF-8 (Latin-1 when they are not valid UTF-8).
 */
public final class ContentStream {
    private InputStream in;
    private String charset;
    private String text;

    public ContentStream(InputStream in) {
        this.in = in;
    }

    final void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * setCharset only has an effect before the first call. Once text is cached the stream is not
     * read again, and a null stream gives an empty string.
     */
    final String text() throws IOException {
        if (text == null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while (in != null && (n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            text = decode(bos.toByteArray(), charset);
        }
        return text;
    }

    static String decode(byte[] b, String charset) {
        int start = 0;
        // The EF BB BF mark overrides any given charset and is left out of the text.
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            start = 3;
            charset = "UTF-8";
        }
        if (charset == null) {
            charset = sniff(b);
        }
        // Any charset other than UTF-8 goes to the platform decoder. An unsupported name throws,
        // and decoding continues with UTF-8 below.
        if (charset != null && !charset.equalsIgnoreCase("UTF-8") && !charset.equalsIgnoreCase("UTF8")) {
            try {
                return new String(b, start, b.length - start, charset);
            } catch (Exception e) {
            }
        }
        String s = utf8(b, start);
        if (s == null) {
            // Latin-1 mapping: each byte becomes the char of the same value, e.g. 0xE9 becomes
            // U+00E9.
            char[] c = new char[b.length - start];
            for (int i = 0; i < c.length; i++) {
                c[i] = (char) (b[start + i] & 0xff);
            }
            s = new String(c);
        }
        return s;
    }

    /** The charset named in the first 1 KB, by an XML declaration or a meta tag. */
    private static String sniff(byte[] b) {
        // Each byte is lower-cased as a Latin-1 char, so names and values are matched without
        // regard to ASCII case.
        int len = Math.min(b.length, 1024);
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            c[i] = Character.toLowerCase((char) (b[i] & 0xff));
        }
        String head = new String(c);
        int at = head.indexOf("encoding=");
        int skip = 9;
        // encoding= is only used when the bytes start with an XML declaration. Otherwise the first
        // charset= counts, e.g. content="text/html; charset=iso-8859-1" gives iso-8859-1.
        if (at == -1 || !head.startsWith("<?xml")) {
            at = head.indexOf("charset=");
            skip = 8;
        }
        if (at == -1) {
            return null;
        }
        int s = at + skip;
        // Opening quotes and spaces are skipped. The value ends at a quote, semicolon, space,
        // slash, '>' or '?', and an empty value gives null.
        while (s < len && (head.charAt(s) == '"' || head.charAt(s) == '\'' || head.charAt(s) == ' ')) {
            s++;
        }
        int e = s;
        while (e < len && "\"'; />?".indexOf(head.charAt(e)) == -1) {
            e++;
        }
        return e > s ? head.substring(s, e) : null;
    }

    /** Strict UTF-8 decoding; null when the bytes are not valid UTF-8. */
    private static String utf8(byte[] b, int i) {
        StringBuffer sb = new StringBuffer(b.length - i);
        while (i < b.length) {
            int c = b[i++] & 0xff;
            if (c < 0x80) {
                sb.append((char) c);
                continue;
            }
            // F0-F7 start four-byte sequences, E0-EF three-byte ones and C2-DF two-byte ones.
            // 80-C1 (continuation bytes and overlong leads) and F8-FF make the input invalid.
            int extra = c >= 0xf0 && c < 0xf8 ? 3 : c >= 0xe0 ? 2 : c >= 0xc2 && c < 0xe0 ? 1 : -1;
            if (extra == -1 || c >= 0xf8 || i + extra > b.length) {
                return null;
            }
            // Keeps the payload bits of the lead byte: 0x1f for two bytes, 0x0f for three, 0x07
            // for four.
            int v = c & (0x3f >> extra);
            for (int k = 0; k < extra; k++) {
                int n = b[i++] & 0xff;
                if ((n & 0xc0) != 0x80) {
                    return null;
                }
                v = v << 6 | n & 0x3f;
            }
            // Code points above U+FFFF become a surrogate pair. For example, U+1F600 gives v =
            // 0xF600 and so 0xD83D, 0xDE00.
            if (v >= 0x10000) {
                v -= 0x10000;
                sb.append((char) (0xd800 + (v >> 10))).append((char) (0xdc00 + (v & 0x3ff)));
            } else {
                sb.append((char) v);
            }
        }
        return sb.toString();
    }
}

package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A table of element records and the readers for the record bytes. A record starts with its type
 * byte; x, y, width and height follow as shorts at 1, 3, 5 and 7 (so offset 1 holds the x/y pair
 * and offset 5 the width/height pair); strings are stored as a short length (-1 for null) and UTF-8 bytes.
 */
public class ByteUtil {
    /**
     * Each cell is either a record byte[] or a ByteUtil node, whose data is its record.
     */
    public Object[] cells = new Object[0];
    public int count;
    public byte[] data;

    public static int readStart(byte[] b, int off) {
        // Big-endian signed short: bytes FF FF read as -1, which marks "none" and null strings.
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    public static int readSpan(byte[] b, int off) {
        // The second short of a pair: readSpan(b, 1) reads y at 3 and readSpan(b, 5) reads height
        // at 7.
        return readStart(b, off + 2);
    }

    public static int width(byte[] b) {
        return readStart(b, 5);
    }

    public static int height(byte[] b) {
        return readSpan(b, 5);
    }

    public static int readIndex(byte[] b, int off, int skip) {
        // Short number skip of a short array that starts at off.
        return readStart(b, off + (skip << 1));
    }

    /** Reads the string that follows skip other strings from offset off; null when past the end. */
    public static String readString(byte[] b, int off, int skip) {
        if (b == null)
            return null;
        int p = off;
        // Each skipped string moves on 2 bytes plus its length, or just 2 for a null (-1) string.
        for (int i = 0; i < skip && p + 1 < b.length; i++) {
            int n = readStart(b, p) & 0xffff;
            p += 2 + (n == 0xffff ? 0 : n);
        }
        // Both length bytes and the whole string must fit in b; otherwise the result is null.
        if (p + 1 >= b.length)
            return null;
        int len = readStart(b, p) & 0xffff;
        if (len == 0xffff || p + 2 + len > b.length)
            return null;
        try {
            return new String(b, p + 2, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, p + 2, len);
        }
    }

    static void writeShort(byte[] b, int off, int v) {
        // Only the low 16 bits are kept, high byte first.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static byte[] utf8(String s) {
        // null becomes an empty array, not null.
        if (s == null)
            return new byte[0];
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    static String string(byte[] b) {
        if (b == null)
            return null;
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** Number of entries a container record (type 0) holds, kept in its short at 9. */
    public int decodeLength(byte[] rec) {
        // The short at 9 needs at least 11 bytes.
        if (rec == null || rec.length < 11)
            return 0;
        return readStart(rec, 9);
    }

    /** Index of the cell whose record has the given type and the id in its short at 11, or -1. */
    public int find(int id, int type) {
        for (int i = 0; i < count; i++) {
            byte[] rec = cells[i] instanceof byte[] ? (byte[]) cells[i] : cells[i] instanceof ByteUtil ? ((ByteUtil) cells[i]).data : null;
            // The id short at 11 needs more than 12 bytes; nodes are matched by their own record.
            if (rec != null && rec.length > 12 && rec[0] == type && readStart(rec, 11) == id)
                return i;
        }
        return -1;
    }

    void fill(java.util.Vector v) {
        cells = new Object[v.size()];
        // A snapshot: later changes to v are not seen until fill runs again.
        v.copyInto(cells);
        count = cells.length;
    }
}

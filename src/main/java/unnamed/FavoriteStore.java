/*
 * Keeps the bookmark list as {title, url} string pairs in one static Vector, read lazily from the
 * record store on first use and rewritten in full after every change. The URL acts as the key: add
 * renames an entry whose URL is already present and remove deletes by URL, both found through the
 * exact, case-sensitive match in indexOf. Callers get the live Vector from items(), so edits made
 * directly on it reach the record only with the next store() call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;


/**
 * The bookmarks, each {title, url}, kept in the record store "favo".
 */
public final class FavoriteStore {
    private static final String STORE = "favo";
    private static Vector items;

    public static Vector items() {
        if (items == null) {
            // items is assigned before load() runs because load appends straight to the static
            // field.
            items = new Vector();
            load();
        }
        return items;
    }

    public static void reload() {
        // Dropping the cached list makes the next items() call read the record again.
        items = null;
        items();
    }

    /**
     * Adds the bookmark, or renames it when its URL is already kept.
     */
    public static void add(String title, String url) {
        int index = indexOf(url);
        if (index != -1) {
            ((String[]) items().elementAt(index))[0] = title;
        } else {
            items().addElement(new String[] {title, url});
        }
        store();
    }

    /**
     * Replaces the bookmark at index (an edit), or adds it when index is -1.
     */
    public static void set(int index, String title, String url) {
        if (index == -1) {
            add(title, url);
            return;
        }
        // An index out of range makes setElementAt throw, and store() is then not reached.
        items().setElementAt(new String[] {title, url}, index);
        store();
    }

    public static void remove(String url) {
        int index = indexOf(url);
        if (index != -1) {
            items().removeElementAt(index);
            store();
        }
    }

    public static int indexOf(String url) {
        Vector v = items();
        for (int i = 0; i < v.size(); i++) {
            if (((String[]) v.elementAt(i))[1].equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One "title\turl" string per bookmark for the upload; never empty, as the upload sends the
     * first slot in any case.
     */
    public static String[] exportFavorites() {
        Vector v = items();
        if (v.size() == 0) {
            return new String[] {""};
        }
        String[] ss = new String[v.size()];
        for (int i = 0; i < ss.length; i++) {
            String[] entry = (String[]) v.elementAt(i);
            ss[i] = new StringBuffer(entry[0]).append('\t').append(entry[1]).toString();
        }
        return ss;
    }

    public static void store() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            Vector v = items();
            // Record layout: a signed short count, then each title and URL as writeUTF strings;
            // any exception, such as a string too long for writeUTF, leaves the record unwritten.
            out.writeShort(v.size());
            for (int i = 0; i < v.size(); i++) {
                String[] entry = (String[]) v.elementAt(i);
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1]);
            }
            out.close();
            ResourceStore.writeRecord(STORE, buffer.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void load() {
        try {
            // Reads the layout store() writes; if reading fails partway, the pairs read so far
            // stay in the list and the rest are left out.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceStore.readRecord(STORE)));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                items.addElement(new String[] {in.readUTF(), in.readUTF()});
            }
        } catch (Exception e) {
        }
    }
}

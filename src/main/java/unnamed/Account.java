package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;


/**
 * The user's session values and the download list with its files. The list is kept in the
 * record store "dl" and shown by the DownloadScreen on the download page.
 */
public class Account extends BaseScreen2 implements Runnable {
    public static String currentDir = "/";
    public static String rootDir = "/";
    public static String userName = "";
    public static String sessionId = "";
    public static Account current;

    /**
     * The download list is kept as a single record under this name.
     */
    private static final String STORE = "dl";
    /**
     * Loaded on first use by items(); null means it was never loaded, and save then writes
     * nothing.
     */
    private static Vector items;
    /**
     * Set by every list change and cleared only after a successful write.
     */
    private static boolean changed;

    public Account(MainApp app) {
        this(app, null);
    }

    protected Account(MainApp app, Renderer page) {
        super(app, page);
    }

    /**
     * The list is created before load runs, so a failed load still leaves an empty list and is not
     * retried.
     */
    public static Vector items() {
        if (items == null) {
            items = new Vector();
            load();
        }
        return items;
    }

    /**
     * Queues a download of params[0] into dir under the name in params[3] (or the URL's last
     * segment) and starts it. An existing file fails with Exception("exist").
     */
    public static void save(String[] params, String dir, Settings info) {
        String url = params[0];
        // The name comes from params[3] when it is non-empty, else from the last segment of
        // params[0]; info's URL does not change it.
        String name = params.length > 3 && params[3] != null && params[3].length() > 0 ? params[3] : fileName(url);
        String type = params.length > 5 ? params[5] : null;
        // info's URL replaces params[0] only when non-empty; info's type fills in only a type that
        // params did not give.
        if (info != null) {
            if (info.url != null && info.url.length() > 0) {
                url = info.url;
            }
            if (type == null) {
                type = info.type;
            }
        }
        String folder = folder(dir);
        // raise throws, so nothing below runs for a missing URL or folder.
        if (url == null || folder == null) {
            raise(new Exception("fail"));
        }
        if (fileExists(folder + name)) {
            raise(new Exception("exist"));
        }
        DownloadItem item = new DownloadItem(url, folder, name, type);
        // The item is listed before its task starts, and listChanged runs last so the page already
        // shows it.
        items().addElement(item);
        new DownloadTask(item).start();
        listChanged();
    }

    public static void save(String url, String dir, Settings info) {
        // The type sits at index 5, where the array form reads it.
        save(new String[] {url, null, null, null, null, info == null ? null : info.type}, dir, info);
    }

    /**
     * Writes the list to the record store when it changed, or always with force.
     */
    public static void save(Account account, boolean force) {
        // force writes an unchanged list, but a list that was never loaded is never written.
        if (items == null || (!changed && !force)) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            Vector v = items;
            // Format: a short count, then each item's own record; load reads the same order back.
            out.writeShort(v.size());
            for (int i = 0; i < v.size(); i++) {
                ((DownloadItem) v.elementAt(i)).writeTo(out);
            }
            out.close();
            // On a failed write changed stays set, so the next save without force tries again.
            if (ResourceStore.writeRecord(STORE, buffer.toByteArray())) {
                changed = false;
            }
        } catch (Exception e) {
        }
    }

    private static void load() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceStore.readRecord(STORE)));
            // Any exception, from the record or from an item, ends loading and keeps the items
            // read before it.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                items.addElement(DownloadItem.read(in));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the list for saving and has the download page redrawn on the UI thread.
     */
    public static void listChanged() {
        changed = true;
        Account account = current;
        if (account != null) {
            // callSerially runs this panel's run, and so refresh, on the UI thread; without a
            // Display it refreshes on the calling thread.
            if (account.display.display != null) {
                account.display.display.callSerially(account);
            } else {
                account.refresh();
            }
        }
    }

    public void run() {
        refresh();
    }

    /**
     * "/" is no folder of its own: the first file system root is used.
     */
    public static String folder(String dir) {
        // null or "/" means the first file system root; for example a root "E:/" gives "/E:/".
        // With no root, or on failure, the result is null.
        if (dir == null || "/".equals(dir)) {
            try {
                String[] roots = FileHandle.open(null, -1).roots();
                dir = roots.length > 0 ? "/" + roots[0] : null;
            } catch (Exception e) {
                dir = null;
            }
        }
        // Every folder returned ends in "/", so callers append the file name directly.
        if (dir != null && !dir.endsWith("/")) {
            dir = dir + "/";
        }
        return dir;
    }

    public static String fileName(String url) {
        if (url == null) {
            return "";
        }
        int end = url.indexOf('?');
        if (end == -1) {
            end = url.length();
        }
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        return name.length() == 0 ? "index.htm" : name;
    }

    public static boolean fileExists(String path) {
        FileHandle handle = null;
        try {
            handle = FileHandle.open(path, 1);
            return handle.exists();
        } catch (Exception e) {
            // Any failure to open or test the file counts as "does not exist".
            return false;
        } finally {
            try {
                if (handle != null) handle.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes data (bytes, text or a page) to the file dir + name, replacing it, and closes the
     * save form.
     */
    public void writeFile(String dir, String name, Object data) {
        FileHandle handle = null;
        OutputStream out = null;
        try {
            String folder = folder(dir);
            handle = FileHandle.open(folder + name, 3);
            // An existing file is replaced: it is deleted first and created empty.
            if (handle.exists()) {
                handle.delete();
            }
            handle.create();
            out = handle.openOutputStream();
            if (data instanceof byte[]) {
                out.write((byte[]) data);
            } else if (data instanceof Context) {
                // A page is written in Context.writeTo's format, which Context.read reads back.
                DataOutputStream dos = new DataOutputStream(out);
                ((Context) data).writeTo(dos);
                dos.flush();
            } else if (data != null) {
                // Any other object is saved as its toString text in UTF-8; null writes an empty
                // file.
                out.write(data.toString().getBytes("UTF-8"));
            }
            out.flush();
            // The form closes only on success; any failure shows the save error instead.
            display.finishDownload();
        } catch (Exception e) {
            display.showSaveError();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                if (handle != null) handle.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the list shown on the download page.
     */
    public void refresh() {
        if (context != null) {
            fill(context);
        }
        display.repaint();
    }

    protected void fill(Context ctx) {
        // Each refresh rebuilds the whole list in the context from scratch.
        ctx.setName("ext:dwl");
        ctx.begin();
        ctx.reset();
        // Row width is the view width less the margin on both sides; for example, 176 with margin
        // 2 gives 172.
        int width = display.getWidth() - (ctx.margin << 1);
        // Each row is 4 pixels taller than the default font.
        int rowHeight = javax.microedition.lcdui.Font.getDefaultFont().getHeight() + 4;
        Vector v = items();
        for (int i = 0; i < v.size(); i++) {
            DownloadItem item = (DownloadItem) v.elementAt(i);
            Renderer.drawRow(ctx, 57, width, rowHeight, new Object[] {item.label(), item.path(), new byte[] {0, 0}});
        }
        ctx.endDoc();
        ctx.close();
        ctx.commit(true, -1);
    }

    /**
     * Throws e from a method that declares no exceptions; MainApp catches Exception("exist") by
     * its text.
     */
    static void raise(Throwable e) {
        // Type erasure turns the cast in sneak into a cast to Throwable, so a checked exception is
        // thrown without being declared; RuntimeException is only the type argument.
        Account.<RuntimeException>sneak(e);
    }

    private static <T extends Throwable> void sneak(Throwable e) throws T {
        throw (T) e;
    }
}

/*
 * Downloads one list entry on its own thread. start marks the item running and spawns the thread,
 * and run follows redirects, requires a 200 reply and streams the body into the item's file while
 * updating the received count. stop only sets a flag that the copy loop checks between reads, so
 * the entry ends as stopped once the current read returns. However run ends, it closes its
 * streams, detaches itself from the item, refreshes the list and saves the account state; the
 * static counters are shared by all tasks.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one DownloadItem over HTTP into its file. Also keeps the download counters that go
 * into the saved state: 0 files finished, 1 files failed, 2 kilobytes received, 3 tasks
 * started, 4 tasks stopped.
 */
public final class DownloadTask implements Runnable {
    public static int[] counters = new int[5];
    private final DownloadItem item;
    private boolean stopped;

    public DownloadTask(DownloadItem item) {
        this.item = item;
        // Linking the item to this task lets the remove action reach it to stop it; run clears the
        // link when it ends.
        item.task = this;
    }

    public void start() {
        item.state = 1;
        counters[3]++;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
        counters[4]++;
    }

    /**
     * Writes counters from index from through index to inclusive, e.g. (2, 4) writes the
     * kilobytes, started and stopped counts as three ints.
     */
    public static void writeRange(DataOutputStream out, int from, int to) throws IOException {
        for (int i = from; i <= to; i++) {
            out.writeInt(counters[i]);
        }
    }

    public void run() {
        HttpConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        FileHandle file = null;
        try {
            String url = item.url;
            int code = 0;
            // Redirects are followed up to five times.
            for (int hops = 0; hops < 6; hops++) {
                conn = (HttpConnection) Connector.open(url);
                code = conn.getResponseCode();
                // The loop ends on any non-3xx code or on a redirect without Location; after the
                // sixth hop the last response is kept, and if it is a redirect it fails the 200
                // check below.
                if (code < 300 || code >= 400 || conn.getHeaderField("Location") == null) {
                    break;
                }
                url = UrlCodec.convert(url, conn.getHeaderField("Location"));
                conn.close();
                conn = null;
            }
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            // getLength gives -1 when the server sends no length, which label shows as an unknown
            // size.
            item.size = (int) conn.getLength();
            if (item.type == null || item.type.length() == 0) {
                item.type = conn.getType();
            }
            in = conn.openInputStream();
            // An existing file at the path is deleted and created anew, so a restart begins from
            // zero rather than appending.
            file = FileHandle.open(item.path(), 3);
            if (file.exists()) {
                file.delete();
            }
            file.create();
            out = file.openOutputStream();
            item.received = 0;
            byte[] buf = new byte[4096];
            long shown = System.currentTimeMillis();
            int read;
            while (!stopped && (read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                item.received += read;
                // Kilobytes are counted per read with the remainder dropped, so a read under 1024
                // bytes adds nothing while a 4096-byte read adds 4.
                counters[2] += read >> 10;
                // The list is redrawn at most about once a second rather than after every read.
                if (System.currentTimeMillis() - shown > 1000L) {
                    shown = System.currentTimeMillis();
                    Account.listChanged();
                }
            }
            out.flush();
            // A stop during the copy keeps the partial file but marks the entry stopped and counts
            // it among the failed.
            item.state = stopped ? (byte) 3 : (byte) 2;
            counters[stopped ? 1 : 0]++;
        } catch (Exception e) {
            item.state = 3;
            counters[1]++;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (file != null) file.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
            item.task = null;
            Account.listChanged();
            Account.save(Account.current, true);
        }
    }
}

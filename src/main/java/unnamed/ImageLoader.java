package unnamed;

import java.util.Vector;

/**
 * Decodes the images that MainApp.loadImage queued, puts them in the shared cache and asks for
 * a repaint. Each queue entry is {Context, ByteUtil, cache key, int[] {offset, index}, int[] size}.
 * The thread ends after some idle time; loadImage starts a new one when needed.
 */
public final class ImageLoader extends Thread {
    public final Vector queue = new Vector();
    public final Object lock = new Object();
    private final MainApp app;

    public ImageLoader(MainApp app) {
        this.app = app;
    }

    public final void run() {
        int idle = 0;
        // Ends after 20 polls in a row find the queue empty, each waiting up to 500 ms.
        while (idle < 20) {
            Object[] job = null;
            synchronized (lock) {
                if (queue.isEmpty()) {
                    try {
                        lock.wait(500L);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread at once, leaving queued jobs.
                        return;
                    }
                }
                if (!queue.isEmpty()) {
                    job = (Object[]) queue.elementAt(0);
                    // Jobs are taken in queue order.
                    queue.removeElementAt(0);
                }
            }
            if (job == null) {
                idle++;
                continue;
            }
            idle = 0;
            try {
                Object key = job[2];
                // A key already cached, for example from a job queued twice, is not decoded again.
                if (MainApp.getCachedObject(key) == null) {
                    int[] at = (int[]) job[3];
                    MainApp.putCachedObject(key, MainApp.decodeImage((Context) job[0], at[1], (int[]) job[4]));
                }
                // Repaints once the queue is drained rather than after each image.
                if (queue.isEmpty() && app != null) {
                    app.dirtyFlags |= 0x3e;
                    app.requestRepaint();
                }
            } catch (Throwable t) {
            }
        }
    }
}

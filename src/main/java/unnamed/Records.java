package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads back the counters kept in the saved state (DownloadTask.writeRange writes them, one int
 * each) into DownloadTask's counters.
 */
public class Records {
    /**
     * Both bounds are inclusive: readRange(in, 2, 4) reads three ints into counters 2 to 4.
     */
    public static void readRange(DataInputStream in, int from, int to) throws IOException {
        for (int i = from; i <= to; i++) {
            DownloadTask.counters[i] = in.readInt();
        }
    }

    public static void clear() {
    }
}

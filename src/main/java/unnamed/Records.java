package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The counters kept in the saved state (DownloadTask.writeRange writes them, one int each).
 */
public class Records {
    public static int[] counters = new int[5];

    public static void readRange(DataInputStream in, int from, int to) throws IOException {
        for (int i = from; i <= to; i++) {
            counters[i] = in.readInt();
        }
    }

    public static void clear() {
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to another stream and counts the bytes that passed.
 */
public final class ResponseStream extends InputStream {
    private InputStream in;
    int count;

    public ResponseStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        if (in == null) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            count++;
        }
        return b;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (in == null) {
            return -1;
        }
        int n = in.read(buf, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public final int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    public final void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}

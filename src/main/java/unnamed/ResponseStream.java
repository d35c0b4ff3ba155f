package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response or of a stored page: reads through to the stream it was given, which
 * may be null (then it is empty).
 */
public final class ResponseStream extends InputStream {
    private final InputStream in;

    public ResponseStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        return in == null ? -1 : in.read();
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        return in == null ? -1 : in.read(buf, off, len);
    }

    public final int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    /**
     * Closes the wrapped stream too; with a null stream this does nothing.
     */
    public final void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}

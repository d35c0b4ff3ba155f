/*
 * Wraps one JSR-75 FileConnection: open turns a browser path into a file URL with toUrl and opens
 * it through Connector in the given mode, and the other methods pass straight through to that
 * connection. roots() reads the filesystem registry and needs no connection, which is why
 * open(null, ...) returns a handle without one, marked closed. On such a handle only roots,
 * isOpen, isClosed and close avoid touching the absent connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or directory reached through JSR-75. Paths are either full "file://" URLs or browser
 * paths such as "/root1/dir/name", which are taken relative to "file://".
 */
public final class FileHandle {
    private FileConnection conn;
    private String url;
    private boolean closed;

    /**
     * A null path gives a handle without a connection, good only for roots().
     */
    public static FileHandle open(String path, int mode) throws IOException {
        FileHandle handle = new FileHandle();
        if (path == null) {
            handle.closed = true;
            return handle;
        }
        handle.url = toUrl(path);
        handle.conn = (FileConnection) Connector.open(handle.url, mode);
        return handle;
    }

    public static String toUrl(String path) {
        if (path.startsWith("file:")) {
            return path;
        }
        return path.startsWith("/") ? "file://" + path : "file:///" + path;
    }

    public String[] roots() {
        Vector vector = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            vector.addElement(e.nextElement());
        }
        String[] ss = new String[vector.size()];
        vector.copyInto(ss);
        return ss;
    }

    public String[] list() throws IOException {
        Vector vector = new Vector();
        // Under JSR-75, directory names in this list end with '/', the same mark create() uses to
        // choose mkdir.
        for (Enumeration e = conn.list(); e.hasMoreElements();) {
            vector.addElement(e.nextElement());
        }
        String[] ss = new String[vector.size()];
        vector.copyInto(ss);
        return ss;
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    public boolean isHidden() {
        return conn.isHidden();
    }

    public boolean canRead() {
        return conn.canRead();
    }

    public boolean canWrite() {
        return conn.canWrite();
    }

    public long length() throws IOException {
        return conn.fileSize();
    }

    public long getSize() throws IOException {
        // The true argument counts files in subdirectories as well.
        return conn.directorySize(true);
    }

    public long lastModified() {
        return conn.lastModified();
    }

    /**
     * A URL ending with '/' makes a directory, any other a file.
     */
    public void create() throws IOException {
        // The connection must have been opened with a write mode for either call.
        if (url.endsWith("/")) {
            conn.mkdir();
        } else {
            conn.create();
        }
    }

    public void delete() throws IOException {
        conn.delete();
    }

    /**
     * Renames the entry; the new name has no path.
     */
    public void rename(String name) throws IOException {
        conn.rename(name);
    }

    public InputStream openInputStream() throws IOException {
        return conn.openInputStream();
    }

    public InputStream openStream() throws IOException {
        return conn.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return conn.openOutputStream();
    }

    public boolean isOpen() {
        // isOpen asks the connection itself, while isClosed answers from the flag and from the
        // null connection of a handle made for roots().
        return conn != null && conn.isOpen();
    }

    public boolean isClosed() {
        return closed || conn == null;
    }

    public void close() throws IOException {
        // The flag is set before conn.close(), so the handle reads as closed even if that call
        // throws.
        closed = true;
        if (conn != null) {
            conn.close();
        }
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the download list: the source URL and the file it is written to. state is 0
 * waiting, 1 running, 2 done, 3 failed or stopped.
 */
public final class DownloadItem {
    public String url;
    public String folder;
    public String name;
    public String type;
    /**
     * A size of -1 means the length is unknown, and label shows "?" for it.
     */
    public int size = -1;
    public int received;
    public byte state;
    public DownloadTask task;

    public DownloadItem(String url, String folder, String name, String type) {
        this.url = url;
        this.folder = folder;
        this.name = name;
        this.type = type;
    }

    public String path() {
        // Nothing is put between the two parts, so folder has to end with its separator.
        return folder + name;
    }

    /**
     * Name and progress as shown in the list, e.g. "a.jar 12K/100K".
     */
    public String label() {
        StringBuffer sb = new StringBuffer(name).append(' ');
        if (state == 2) {
            // A finished entry shows only the amount received, with no total.
            sb.append(Resources.formatSize(received));
        } else {
            sb.append(Resources.formatSize(received)).append('/');
            sb.append(size < 0 ? "?" : Resources.formatSize(size));
            if (state == 3) {
                sb.append(" !");
            }
        }
        return sb.toString();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(url);
        out.writeUTF(folder);
        out.writeUTF(name);
        // A null type is stored as "" and reads back as "". DownloadTask treats the empty string
        // like null and takes the server's type.
        out.writeUTF(type == null ? "" : type);
        out.writeInt(size);
        out.writeInt(received);
        // A download cut off by leaving the browser is listed as stopped.
        out.writeByte(state == 1 ? 3 : state);
    }

    /**
     * The fields are read in the order writeTo writes them, so the two methods change together.
     * The task is not stored and reads back as null.
     */
    public static DownloadItem read(DataInputStream in) throws IOException {
        DownloadItem item = new DownloadItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
        item.size = in.readInt();
        item.received = in.readInt();
        item.state = in.readByte();
        return item;
    }
}

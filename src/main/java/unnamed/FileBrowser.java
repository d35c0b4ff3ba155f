/*
 * Lets the user browse the device's file system as a list screen and run file operations on the
 * selected row: open, copy/paste, delete, rename and view attributes. It can also return a chosen
 * directory or file to the screen that opened it. A listing is built by sendPath, which hands the
 * target directory to a Worker; fillListing reads the directory through FileHandle and draws one
 * row per entry. Each row is a record {label, target, {kind, flags}}: kind 1 is a directory and 0
 * is a file; flags are 0 for files, 1 for directories and roots, and 3 for the parent row. Menu
 * actions arrive as byte codes in dispatchAction, and the slower file operations run on Worker
 * tasks that call back into applyRename, deleteSelected or pasteAndShow. The current directory is
 * kept in path, which always ends with '/', and is saved to lastDirectory whenever the screen is
 * left.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The mode chooses the behaviour. 0 browses with the full option menu. 1 and 2 show a short menu;
 * activating a file in mode 1 stores the current directory through action 100, and in mode 2
 * returns the file path through action 102. storageType picks the start directory, and with value
 * 1 it limits the listing to directories and .uhtml files.
 */
public final class FileBrowser extends BaseScreen2 {
    private Menu renameCommand = null;
    private Menu cancelCommand = null;
    /**
     * Holds {new name, file path} from the rename form until worker task 6 calls applyRename.
     */
    private String[] pendingRename = null;
    /**
     * Full path of the file marked by the copy action; clipboardName is its bare name, and paste
     * re-creates the file under that name in the current directory.
     */
    private String clipboardPath = null;
    private String clipboardName = null;
    /**
     * Shared by all instances. leave() updates it, and a mode 0, storage 0 browser reopens there.
     */
    public static String lastDirectory = "/";
    private byte mode = 0;
    private byte storageType = 0;
    /**
     * Preset root folders built once per instance by listRoots; fillListing shows them as extra
     * rows at "/".
     */
    private Vector roots;

    /**
     * The start path depends on mode and storage. Mode 0 uses lastDirectory (storage 0) or
     * DownloadScreen.rootDir (storage 1). Mode 1 uses DownloadScreen.currentDir or rootDir. Mode 2
     * always uses DownloadScreen.currentDir. Any other combination stays at "/".
     */
    public FileBrowser(MainApp display, Renderer renderer, int kind, int storage) {
        super(display, renderer);
        mode = (byte) kind;
        storageType = (byte) storage;
        path = "/";
        if (mode == 0) {
            if (storageType == 0) {
                path = lastDirectory;
            } else if (storageType == 1) {
                path = DownloadScreen.rootDir;
            }
            selectCommand = new Menu(StringTable.get(3), (short) -1);
            backCommand = new Menu(StringTable.get(8), (short) -1);
            renameCommand = new Menu(StringTable.get(29), (short) -1);
            cancelCommand = new Menu(StringTable.get(116), (short) -1);
            menu = new Menu(10, -121, display);
            // The open item (action 104) is offered only when the device can open local files, or
            // when browsing storage type 1.
            if (Device.canOpenLocalFiles() || storageType == 1) {
                menu.add(StringTable.get(4), (byte) 104, null);
            }
            menu.add(StringTable.get(504), (byte) 21, null);
            menu.add(StringTable.get(505), (byte) 23, null);
            menu.add(StringTable.get(507), (byte) 24, null);
            menu.add(StringTable.get(509), (byte) 25, null);
            menu.add(StringTable.get(506), (byte) 3, null);
            menu.add(StringTable.get(519), (byte) 101, null);
            setCommands(selectCommand, backCommand);
        } else if (mode == 1) {
            if (storageType == 0) {
                path = DownloadScreen.currentDir;
            } else if (storageType == 1) {
                path = DownloadScreen.rootDir;
            }
            selectCommand = new Menu(StringTable.get(3), (short) -1);
            backCommand = new Menu(StringTable.get(8), (short) -1);
            buildMenu(1);
            setCommands(selectCommand, backCommand);
        } else if (mode == 2) {
            path = DownloadScreen.currentDir;
            selectCommand = new Menu(StringTable.get(3), (short) -1);
            backCommand = new Menu(StringTable.get(8), (short) -1);
            buildMenu(2);
            setCommands(selectCommand, backCommand);
        }
        // Computed after the menus so that any device-property lookups happen once, before the
        // first listing.
        roots = listRoots();
    }

    /**
     * At "/" the left command is hidden, so the option menu cannot act on a root row.
     */
    public final void setCommands(Menu select, Menu back) {
        if (isRoot()) {
            renderer.setCommands(null, back);
            return;
        }
        renderer.setCommands(select, back);
    }

    public final void send(Context bd1) {
        sendPath(bd1, path);
    }

    private final boolean isRoot() {
        return "/".equals(path);
    }

    /**
     * A null context is replaced by a fresh one. The screen, context and target directory go to
     * worker task 20, and the context is shown at once without waiting for that task.
     */
    private void sendPath(Context bd1, String s1) {
        if (bd1 == null)
            bd1 = Context.create();
        Object[] os = {this, bd1, s1};
        new Worker(20, os).start();
        renderer.show(bd1);
    }

    /**
     * Lists dir into bd1, falling back to "/" when dir cannot be opened or lists nothing. path is
     * set only after a listing succeeds, so a failed navigation keeps the old directory. If even
     * the root listing fails, an alert is shown and the screen is left. The finally block always
     * bumps bd1.depth, finishes the renderer and closes the handle.
     */
    public final void fillListing(Context bd1, String dir) {
        String[] ss = null;
        FileHandle handle = null;
        try {
            // Any exception from opening or listing a non-root dir is caught here and redirects to
            // "/" instead of aborting.
            if (!"/".equals(dir)) {
                try {
                    if ((handle = FileHandle.open(dir, 3)) != null)
                        ss = handle.list();
                } catch (Exception exception) {
                    dir = "/";
                }
                if (ss == null)
                    dir = "/";
            }
            // At "/" the entries come from the file system roots, opened with a null path; the
            // preset roots in the roots vector are drawn as well.
            if ("/".equals(dir)) {
                FileHandle root;
                ss = (root = FileHandle.open(null, -1)) != null ? root.roots() : null;
            }
            // A security failure and a general failure give different messages, based on whether
            // file access has been granted.
            if (ss == null) {
                if (!Device.isFileAccessGranted())
                    display.alert((new StringBuffer()).append(StringTable.get(88)).append(StringTable.get(530)).toString());
                else
                    display.showError();
                leave();
                return;
            }
            // Committed only once a listing exists, so isRoot() and the parent row below reflect
            // the new directory.
            path = dir;
            if (bd1 == null)
                bd1 = Context.create();
            bd1.setMode(1);
            bd1.setName("ext:fls");
            bd1.addKeyCode(10);
            bd1.addKeyCode(9);
            bd1.addKeyCode(15);
            bd1.flags |= 8;
            bd1.setLayout(2);
            bd1.begin();
            bd1.reset();
            // The row width is the screen width minus the left and right margins. Each row is 4 px
            // taller than one line of the default font; for example, a 16 px line gives 20 px
            // rows.
            int width = MainApp.screenWidth - (bd1.margin << 1);
            int rowHeight = Resources.lineHeight(MainApp.defaultByte);
            rowHeight += 4;

            bd1.column = 0;
            // Below the root the first row is "...", flagged as a directory with bit 2 set, which
            // activateSelected and drawItem treat as go-to-parent.
            if (!isRoot())
                Renderer.drawRow(bd1, 57, width, rowHeight, (new Object[]{
                "...", "...", new byte[] {
                1, 3
            }
                            }));
            else
                for (int i1 = 0; i1 < roots.size(); i1++)
                    Renderer.drawRow(bd1, 57, width, rowHeight, (Object[])roots.elementAt(i1));

            if (storageType == 1) {
                // only directories and .uhtml files directly inside this directory
                for (int i1 = 0; ss != null && i1 < ss.length; i1++) {
                    String s1;
                    boolean isFile;
                    int sep;
                    // Entries that end with '/' are directories. An entry with a '/' before its
                    // last character, such as "a/b", is skipped, so only direct children are
                    // shown.
                    if (((isFile = !(s1 = ss[i1]).endsWith("/")) && !s1.endsWith(".uhtml")) || ((sep = s1.indexOf('/', 0)) >= 0 && sep < s1.length() - 1))
                        continue;
                    if (!isFile)
                        s1 = s1.substring(0, s1.length() - 1);
                    Renderer.drawRow(bd1, 57, width, rowHeight, (new Object[] {
                                            s1, s1, new byte[] {
                                                                isFile ? (byte)0 : (byte)1, isFile ? (byte)0: (byte)1
                                                            }
                                        }));
                }

            } else {
                // first pass lists directories, second pass lists files
                for (int i1 = 0; i1 < 2; i1++) {
                    // Two passes over the same array, so all directories come before all files,
                    // each group in the order handle.list() returned them.
                    for (int i2 = 0; ss != null && i2 < ss.length; i2++) {
                        String s1;
                        boolean isFile;
                        int sep;
                        // The same nested-entry check as the storage type 1 branch. Directories
                        // are skipped in pass 0 and files in pass 1; the trailing '/' is removed
                        // before drawing.
                        if (((isFile = !(s1 = ss[i2]).endsWith("/")) && i1 == 0) || (!isFile && i1 == 1) || ((sep = s1.indexOf('/', 0)) >= 0 && sep < s1.length() - 1))
                            continue;
                        if (!isFile)
                            s1 = s1.substring(0, s1.length() - 1);
                        Renderer.drawRow(bd1, 57, width, rowHeight, (new Object[] {
                                                s1, s1, new byte[] {
                                                                    isFile ? (byte)0 : (byte)1, isFile ? (byte)0: (byte)1
                                                                }
                                            }));
                    }

                }

            }
            // The document is closed and committed before the commands are restored, because
            // setCommands depends on the new path.
            bd1.endDoc();
            bd1.close();
            bd1.commit(true, -1);
            setCommands(selectCommand, backCommand);
        } catch (Exception exception2) {
            leave();
            if (exception2.toString().toLowerCase().indexOf("securityexception") != -1) {
                display.alert((new StringBuffer()).append(StringTable.get(88)).append(StringTable.get(530)).toString());
            } else {
                display.showError();
            }
        } finally {
            bd1.depth++;
            renderer.finish();
            try {
                if (handle != null && !handle.isClosed())
                    handle.close();
            } catch (Exception exception3) {
            }
        }
    }

    /**
     * A null command is ignored. The cancel and rename commands belong to the rename and attribute
     * forms that dispatchAction builds for actions 24 and 25.
     */
    public final void handleCommand(Menu command) {
        if (command == null) {
            return;
        }
        // Select opens the option menu rather than acting on the row; row activation goes through
        // activateSelected.
        if (command == selectCommand) {
            renderer.menu.show(renderer);
            renderer.finish();
            return;
        }
        // Back first closes an open option menu. Otherwise it climbs one directory, or leaves the
        // screen when already at "/".
        if (command == backCommand) {
            if (renderer.menu != null && renderer.menu.visible == 1) {
                renderer.menu.hide();
                renderer.finish();
                return;
            }
            if (!isRoot()) {
                navigateTo(null);
            } else {
                leave();
                display.goBack();
            }
        } else if (command == cancelCommand) {
            setCommands(selectCommand, backCommand);
            renderer.dispatch((byte) -1);
        } else if (command == renameCommand) {
            // The rename form is accepted only if the current context is that form and its grid's
            // first row holds the keys "n" and "h". The second row then gives the new name and the
            // original path, stored in that order in pendingRename.
            Context bd1 = renderer.currentContext();
            String[][] ss = bd1.grid.getValues();
            if (bd1.action.equals("ext:fls-rename") && ss != null && ss[0][0] != null && ss[0][0].equals("n") && ss[0][1] != null && ss[0][1].equals("h") && ss[1][0] != null && ss[1][1] != null) {
                pendingRename = (new String[] {
                                    ss[1][0], ss[1][1]
                                });
                (new Worker(6, this)).start();
            }
        } else if (command != null && renderer != null) {
            renderer.handle(command);
        }
    }

    /**
     * Saves the current directory for the next browser and refreshes the renderer. Every exit path
     * calls this, including failed listings.
     */
    public final void leave() {
        lastDirectory = path;
        renderer.refresh();
    }

    private boolean hasSelection() {
        Context bd1 = renderer.currentContext();
        if (bd1.dataTable != null && bd1.selectedRow != -1)
            return true;
        else
            return false;
    }

    /**
     * path ends with '/', so appending the bare name gives a full path; for example, "/E:/pics/"
     * plus "a.png" gives "/E:/pics/a.png".
     */
    private String selectedPath() {
        return (new StringBuffer()).append(path).append(selectedName()).toString();
    }

    private String selectedName() {
        Object[] os = recordFor(selectedRecord());
        return (String) os[0];
    }

    /**
     * Menu action codes are 21 delete, 1 activate, 100 choose this directory, 103 clear the editor
     * path, 101 close, 3 paste, 23 copy, 24 rename, 25 attributes, 102 choose this file and 104
     * open. A break after a failed selection or permission check ends without any visible
     * response.
     */
    public final void dispatchAction(byte b) {
        switch (b) {
        case 21:
            if (!hasSelection() || !canModify())
                break;
            // If confirmAction takes over, the delete waits for the user's confirmation; otherwise
            // worker task 7 starts at once.
            if (renderer.confirmAction((byte)-121, b, null))
                return;
            (new Worker(7, this)).start();
            return;

        case 1:
            handleKey(8, new int[1]);
            return;

        // Only mode 1 passes the current directory to the display and stores it in
        // DownloadScreen.currentDir (storage 0) or rootDir (storage 1). Every mode then goes back.
        case 100:
            if (mode == 1) {
                renderer.display.setPath(path);
                leave();
                if (storageType == 0)
                    DownloadScreen.currentDir = path;
                else
                if (storageType == 1)
                    DownloadScreen.rootDir = path;
            }
            display.goBack();
            return;

        case 103:
            if (display != null)
                display.getEditor().setPath("");
            leave();
            return;

        case 101:
            leave();
            display.goBack();
            return;

        case 3:
            if (!hasClipboard()) {
                display.alert(StringTable.get(518));
                return;
            } else {
                (new Worker(5, this)).start();
                return;
            }

        // Only the path and name are recorded; no data is copied until paste (action 3) runs
        // pasteFile on worker task 5.
        case 23:
            int i = selectedFlags();
            boolean flag = false;
            if (i == -1)
                flag = false;
            if (!Resources.hasBit(i, 1))
                flag = true;
            if (flag) {
                clipboardPath = selectedPath();
                clipboardName = selectedName();
                display.alert(StringTable.get(517));
            } else {
                display.showError();
            }
            return;

        // Builds a form with an editable "n" field preset to the selected name and a hidden "h"
        // element holding the full path. The right-hand commands are then switched to rename and
        // cancel, which handleCommand checks.
        case 24:
            if (!hasSelection() || !canModify())
                break;
            Context bd4 = Context.create();
            try {
                bd4.setName("ext:fls-rename");
                bd4.setMode(1);
                bd4.begin();
                bd4.reset();
                bd4.addText(StringTable.get(507));
                bd4.addChars(selectedPath().toCharArray());
                bd4.endCell();
                bd4.addLink(0, "n", null, selectedName(), null, MainApp.defaultByte, 4, 512, -1, 2, 1, false);
                bd4.addElement(Resources.encode("h"), null, Resources.encode(selectedPath()), 0);
                bd4.commit(true, -1);
                bd4.endLabel();
                bd4.close();
                renderer.show(bd4);
                renderer.setCommands(renameCommand, cancelCommand);
            } catch (Exception exception1) {
                return;
            } finally {
                renderer.finish();
            }
            return;

        // Builds a read-only page for the selected entry: its name, the parent directory, the
        // size, last-modified time and the read, write and hidden flags. Any failure while
        // building it leaves the screen unchanged; the handle is closed in finally.
        case 25:
            if (!hasSelection() || !canModify())
                break;
            Context bd5 = Context.create();
            bd5.setMode(1);
            FileHandle handle = null;
            try {
                bd5.setName("ext:fls-attribute");
                bd5.begin();
                bd5.reset();
                bd5.addText(StringTable.get(509));
                bd5.setStyle("background-color:#1874CD;");
                bd5.beginLabel();
                bd5.addChars(Resources.labelText(StringTable.get(516), ":").toCharArray());
                bd5.endLabel();
                bd5.addChars(selectedName().toCharArray());
                bd5.endCell();
                bd5.setStyle("background-color:#1874CD;");
                bd5.beginLabel();
                bd5.addChars(Resources.labelText(StringTable.get(510), ":").toCharArray());
                bd5.endLabel();
                bd5.addChars(path.toCharArray());
                bd5.endCell();
                handle = FileHandle.open(selectedPath(), 3);
                bd5.setStyle("background-color:#63B8FF;");
                bd5.beginLabel();
                bd5.addChars(Resources.labelText(StringTable.get(511), ":").toCharArray());
                bd5.endLabel();
                // For a directory the size comes from getSize(), for a file from length(). The
                // value is cast to int before formatting, so sizes above the int range wrap
                // around.
                bd5.addChars(Resources.formatSize((long)(int)(handle.isDirectory() ? handle.getSize() : handle.length())).toCharArray());
                bd5.setStyle("width:100%");
                bd5.endField();
                bd5.addChars(Resources.labelText(StringTable.get(512), ":").toCharArray());
                bd5.addChars(Resources.formatValue(-1, handle.lastModified()).toCharArray());
                bd5.setStyle("width:100%");
                bd5.endField();
                bd5.addChars(Resources.labelText(StringTable.get(513), ":").toCharArray());
                bd5.addChars((handle.canRead() ? StringTable.get(150) : StringTable.get(151)).toCharArray());
                bd5.endCell();
                bd5.addChars(Resources.labelText(StringTable.get(514), ":").toCharArray());
                bd5.addChars((handle.canWrite() ? StringTable.get(150) : StringTable.get(151)).toCharArray());
                bd5.endCell();
                bd5.addChars(Resources.labelText(StringTable.get(515), ":").toCharArray());
                bd5.addChars((handle.isHidden() ? StringTable.get(150) : StringTable.get(151)).toCharArray());
                bd5.endCell();
                bd5.endLabel();
                bd5.close();
                renderer.show(bd5);
                renderer.setCommands(null, cancelCommand);
            } catch (Exception exception2) {
                return;
            } finally {
                try {
                    if (handle != null && !handle.isClosed())
                        handle.close();
                } catch (Exception exception5) {
                }
                renderer.finish();
            }
            return;

        // Only file rows pass (flags other than -1 without bit 1). In mode 2 the file is returned
        // to the display's current context, unless that context sets a size limit smaller than the
        // file or a query the file's name segment does not match. fileSize returns -1 on error,
        // which never exceeds a limit.
        case 102:
            if (!hasSelection() || !canModify())
                break;
            int j = selectedFlags();
            boolean flag1 = false;
            if (j != -1 && !Resources.hasBit(j, 1))
                flag1 = true;
            if (!flag1)
                return;
            // In any other mode, action 102 only goes back.
            if (mode == 2) {
                if (display != null) {
                    Context bd6 = renderer.display.currentContext();
                    String s1 = bd6.getQuery();
                    int s = bd6.getSize();
                    String s2 = selectedPath();
                    if (s != -1 && s < fileSize(s2))
                        renderer.showMessage(new String[] {
                                                           Resources.labelText(StringTable.get(160), Resources.formatSize(s))
                                                       });
                    else
                    if (Resources.isNotEmpty(s1) && Resources.indexOf(s1, Resources.lastSegment(s2).substring(1), 0) == -1)
                        renderer.showMessage(new String[] {
                                                           StringTable.get(161)
                                                       });
                    else {
                        bd6.setText(s2.toCharArray());
                        DownloadScreen.currentDir = path;
                        leave();
                    }
                } else {
                    leave();
                }
            }
            display.goBack();
            return;

        case 104:
            activateSelected();
            break;
        }
    }

    /**
     * Paste refreshes the listing of the current directory whether or not the copy succeeded, then
     * shows a success alert or an error.
     */
    public final void pasteAndShow() {
        if (copyClipboardFile()) {
            navigateTo("");
            display.alert(StringTable.get(522));
        } else {
            navigateTo("");
            display.showError();
        }
    }

    public final boolean hasClipboard() {
        if (clipboardName == null || clipboardName.length() <= 0)
            return false;
        else
            return true;
    }

    /**
     * Copies one source into stream, either a cached photo from bd1.photos or a regular file at
     * s1. It stops when input ends or n1 stops running. All errors are swallowed, and the streams
     * and handle are closed afterwards.
     */
    public static final void copyStream(String s1, OutputStream stream, Downloader n1, Context bd1, int i, int i1, boolean isPhoto) {
        FileHandle handle = null;
        ByteArrayInputStream byteStream = null;
        InputStream input = null;
        int total = 0;
        long lastTime = 0L;
        byte[] bs = null;
        try {
            if (isPhoto) {
                if (bd1 != null && bd1.photos != null) {
                    int photoIndex = Integer.parseInt(s1.substring("photo://UC_Photo_".length(), s1.indexOf(".png")));
                    bs = (byte[])bd1.photos.elementAt(photoIndex);
                }
                if (bs != null) {
                    byteStream = new ByteArrayInputStream(bs);
                    input = new DataInputStream(byteStream);
                }
            } else if (!(handle = FileHandle.open(s1, 3)).isDirectory() && handle.exists()) {
                input = handle.openInputStream();
            }
            if (input != null) {
                byte[] buf = new byte[10240];
                StringBuffer buffer = new StringBuffer(StringTable.get(99));
                // bs cannot be null here when isPhoto is set, because input stays null without
                // photo bytes.
                long size = isPhoto ? (long)bs.length : handle.length();
                int read;
                while ((read = input.read(buf)) != -1 && n1.isRunning()) {
                    stream.write(buf, 0, read);
                    total += read;
                    // The status is rebuilt at most once per second. With i=0 and i1=3 it reads
                    // the prefix, then " [1/3] ", then the copied and total sizes.
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        buffer.setLength(StringTable.get(99).length());
                        if (i1 > 1)
                            buffer.append(" [").append(i + 1).append('/').append(i1).append("] ");
                        buffer.append(Resources.formatSize(total)).append('/').append(Resources.formatSize(size));
                        String s2 = buffer.toString();
                        if (n1.isRunning())
                            n1.setStatus(s2);
                        lastTime = System.currentTimeMillis();
                    }
                }
                Device.sync();
            }
        } catch (Throwable throwable) {
        }
        if (input != null)
            try {
                input.close();
            } catch (Exception exception6) {
            }
        if (byteStream != null)
            try {
                byteStream.close();
            } catch (IOException ioexception8) {
            }
        if (handle != null && !handle.isClosed())
            try {
                handle.close();
            } catch (Exception exception9) {
            }
    }

    /**
     * Refuses at "/" because roots are not writable folders here. The target is created first if
     * it is missing, then filled from the clipboard source in 1 KB chunks. Any exception turns the
     * result false, and every stream and handle is closed in finally.
     */
    private final boolean copyClipboardFile() {
        if (clipboardName == null || clipboardName.length() == 0 || isRoot())
            return false;
        boolean ok = true;
        FileHandle handle = null;
        FileHandle target = null;
        OutputStream stream = null;
        InputStream stream1 = null;
        try {
            target = FileHandle.open((new StringBuffer()).append(path).append(clipboardName).toString(), 3);
            handle = FileHandle.open(clipboardPath, 3);
            stream1 = handle.openInputStream();
            if (!target.exists()) {
                target.create();
            }
            stream = target.openOutputStream();
            byte[] bs = new byte[1024];
            int read;
            while ((read = stream1.read(bs, 0, bs.length)) > 0) {
                stream.write(bs, 0, read);
            }
            stream1.close();
            stream.close();
        } catch (Exception exception) {
            ok = false;
        } finally {
            try {
                if (stream1 != null)
                    stream1.close();
            } catch (Exception exception1) {
            }
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception exception2) {
            }
            try {
                if (handle != null && !handle.isClosed())
                    handle.close();
            } catch (Exception exception3) {
            }
            try {
                if (target != null && !target.isClosed())
                    target.close();
            } catch (Exception exception4) {
            }
        }
        return ok;
    }

    /**
     * Applies the rename form on worker task 6: renames the file given by "h" to the "n" value.
     */
    public final void applyRename() {
        // pendingRename holds {new name, path}, so the arguments are swapped to match
        // renameFile(path, name).
        String[] names = pendingRename;
        if (renameFile(names[1], names[0])) {
            navigateTo("");
            display.showInfo();
        } else {
            navigateTo("");
            display.showError();
        }
    }

    /**
     * Returns false for an empty path or name, or when opening or renaming throws; the new name is
     * cut to its first 200 characters before renaming.
     */
    public static boolean renameFile(String path, String name) {
        boolean ok = true;
        FileHandle handle = null;
        try
        {
            // Both the path and the new name must be non-empty.
            if (!Resources.isNotEmpty(path) || !Resources.isNotEmpty(name)) {
                ok = false;
                return false;
            }
            // The new name is limited to 200 characters.
            if (name.length() > 200) {
                name = name.substring(0, 200);
            }
            handle = FileHandle.open(path, 3);
            handle.rename(name);
        }
        catch (Exception exception) {
            ok = false;
        }
        finally {
            try {
                if (handle != null && !handle.isClosed()) {
                    handle.close();
                }
            }
            catch (Exception exception1) {}
        }
        return ok;
    }

    /**
     * Like paste and rename, the listing is refreshed in both outcomes before success or failure
     * is shown.
     */
    public final void deleteSelected() {
        if (deleteFile(selectedPath())) {
            navigateTo("");
            display.showInfo();
        } else {
            navigateTo("");
            display.showError();
        }
    }

    /**
     * Returns false if the open or the delete throws; the handle is always closed.
     */
    public static boolean deleteFile(String s1) {
        boolean ok = true;
        FileHandle handle = null;
        try {
            handle = FileHandle.open(s1, 3);
            handle.delete();
        } catch (Exception exception) {
            ok = false;
        } finally {
            try {
                if (handle != null && !handle.isClosed())
                    handle.close();
            } catch (Exception exception1) {
            }
        }
        return ok;
    }

    /**
     * An open option menu or sub-menu takes every key first. Otherwise key -8 deletes and goes
     * back, 8 and 53 activate the row, -7 and -6 run the renderer's two commands, and all other
     * keys go to renderer.onKey.
     */
    public final void handleKey(int i, int[] is) {
        if (renderer.menu != null && renderer.menu.visible == 1) {
            renderer.menu.onKey(i);
            return;
        }
        if (renderer.subMenu != null && renderer.subMenu.visible == 1) {
            renderer.subMenu.onKey(i);
            return;
        }
        switch (i) {
        case -8:
            dispatchAction((byte) 21);
            display.goBack();
            return;

        case 8:
        case 53:
            // When the row was not handled by activateSelected the key falls through to the renderer.
            if (activateSelected())
                return;
            break;

        case -7:
            handleCommand(renderer.selectCommand());
            return;

        case -6:
            handleCommand(renderer.cancelCommand());
            return;
        }
        renderer.onKey(i, is);
    }

    /**
     * Rejects the parent row; its flags value 3 has bit 2 set, while file, directory and root rows
     * do not.
     */
    public final boolean canModify() {
        int flags = selectedFlags();
        if (flags == -1)
            return false;
        return !Resources.hasBit(flags, 2);
    }

    /**
     * Reads the flags byte, the second byte of the record's {kind, flags} array.
     */
    private final int selectedFlags() {
        Object[] os = recordFor(selectedRecord());
        byte[] bs = (byte[]) os[2];
        return bs[1];
    }

    /**
     * Returns null when there is no data table, the selected row is out of range or the row is
     * hidden. Otherwise it returns the row's raw bytes, which are stored either directly or inside
     * a ByteUtil's data.
     */
    private byte[] selectedRecord() {
        Context bd1 = renderer.currentContext();
        ByteUtil table = bd1.dataTable;
        int row = bd1.selectedRow;
        if (table == null || row < 0 || row >= table.count || !bd1.isVisible(table, row)) {
            return null;
        } else {
            byte[] bs = null;
            if (table != null && row != -1)
                bs = table.cells[row] instanceof byte[] ? (byte[]) table.cells[row] : ((ByteUtil) table.cells[row]).data;
            return bs;
        }
    }

    /**
     * The row bytes hold, at Renderer.recordOffset, an index into the context's records vector,
     * where drawRow keeps the {label, target, {kind, flags}} arrays.
     */
    private Object[] recordFor(byte[] bs) {
        Context bd1 = renderer.currentContext();
        int index = ByteUtil.readIndex(bs, Renderer.recordOffset, 0);
        return (Object[])bd1.records.elementAt(index);
    }

    /**
     * Returns true when the key is consumed, including when nothing is selected. Returns false
     * when the selection is not a browser row (type 57), so handleKey passes the key to the
     * renderer.
     */
    private boolean activateSelected() {
        byte[] bs;
        if ((bs = selectedRecord()) == null)
            return true;
        if (bs[0] != 57)
            return false;
        Object[] os = recordFor(bs);
        byte[] bs1 = (byte[]) os[2];
        // For directories, flags with bit 2 mark the "..." row and go up. Other directories and
        // roots open their target, os[1], which for roots is a path rather than the label.
        if (bs1[0] == 1) {
            if (Resources.hasBit(bs1[1], 2))
                navigateTo(null);
            else
                navigateTo((String) os[1]);
        } else if (bs1[0] == 0)
            if (mode == 1) {
                // What activating a file does depends on the mode. Mode 0 opens it in a new
                // DownloadScreen only when the open menu item would be offered.
                dispatchAction((byte) 100);
            } else if (mode == 2) {
                dispatchAction((byte) 102);
            } else if (mode == 0 && (Device.canOpenLocalFiles() || storageType == 1))
                (new DownloadScreen(display)).openUrl(selectedPath(), this);
        return true;
    }

    /**
     * A null argument means go up, and does nothing at "/". An empty string re-lists the current
     * directory. Any other name is appended to path with a trailing '/' added if missing; for
     * example, "/E:/" plus "pics" gives "/E:/pics/".
     */
    private void navigateTo(String s1) {
        StringBuffer buffer = new StringBuffer(30);
        if (s1 == null) {
            if (isRoot())
                return;
            else
                buffer.append(parentPath(path));
        } else {
            buffer.append(path).append(s1);
            if (!"".equals(s1) && !s1.endsWith("/"))
                buffer.append('/');
        }
        sendPath(null, buffer.toString());
    }

    /**
     * Scans from the end for the second '/' and keeps everything up to and including it. For
     * "/a/b/", the slash at index 4 is counted and the one at index 2 stops the scan, giving
     * "/a/". For "/a/", the stop is at index 0, giving "/".
     */
    private static String parentPath(String s1) {
        String s2 = s1;
        int i = 0;
        for (int i1 = s1.length() - 1; i1 >= 0; i1--) {
            if (s1.charAt(i1) != '/')
                continue;
            if (i == 1) {
                i = i1;
                break;
            }
            i++;
        }

        if (i >= 0)
            s2 = s2.substring(0, i + 1);
        return s2;
    }

    /**
     * Draws one browser row: an icon chosen from the kind and flags (parent row, directory or
     * file), followed by the label. Returns true in every case.
     */
    public static boolean drawItem(Graphics al1, Context bd1, byte[] bs, Object o1) {
        int a1 = ByteUtil.readStart(bs, 1);
        int top = ByteUtil.readSpan(bs, 1) + 2;
        int a2 = ByteUtil.readStart(bs, 5);
        int b = ByteUtil.readSpan(bs, 5);
        // Centres a 15 px icon in the row height; for b=21 the icon sits 3 px below top.
        int i1 = top + (b - 15 >> 1);
        Object[] os = (Object[]) o1;
        String s1 = (String) os[0];
        byte[] bs1 = (byte[]) os[2];
        Image image = null;
        if (bs1[0] == 1) {
            if (Resources.hasBit(bs1[1], 2))
                image = ResourceStore.getImage(27);
            else
                image = ResourceStore.getImage(26);
        } else if (bs1[0] == 0)
            image = ResourceStore.getImage(28);
        if (image != null)
            al1.drawImage(image, a1, i1, 20);
        al1.setFont(ResourceStore.fonts[250]);
        al1.setColor(bd1.foreground);
        // The text starts 15 px right of the row start, leaving room for the icon plus a 2 px gap,
        // and is cut with "..." to fit a2 - 15.
        al1.drawTruncated(s1, (a1 + 13 + 2), top, a2 - 13 - 2, b, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * kind 1 offers choose-this-directory (100) and close (101); kind 2 offers choose-file (102),
     * clear path (103) and close (101).
     */
    private final void buildMenu(int kind) {
        menu = new Menu(10, -121, display);
        if (kind == 1) {
            menu.add(StringTable.get(29), (byte) 100, null);
            menu.add(StringTable.get(519), (byte) 101, null);
        } else if (kind == 2) {
            menu.add(StringTable.get(520), (byte) 102, null);
            menu.add(StringTable.get(543), (byte) 103, null);
            menu.add(StringTable.get(519), (byte) 101, null);
        }
    }

    /**
     * Builds up to five preset root rows {label, path, {1, 1}}: from device directory properties
     * when the device supports them, otherwise three fixed Nand folders when NAND storage exists,
     * otherwise none. Slots without a path are left out.
     */
    private static Vector listRoots() {
        Vector vector = new Vector(5);
        String[] ss = new String[5];
        String[] ss1 = new String[5];
        if (Device.supportsFileConnDirs() || Device.supportsFileConnDirNames()) {
            ss[0] = Resources.getProperty("fileconn.dir.graphics.name");
            ss1[0] = Resources.getProperty("fileconn.dir.graphics");
            ss[1] = Resources.getProperty("fileconn.dir.music.name");
            ss1[1] = Resources.getProperty("fileconn.dir.music");
            ss[2] = Resources.getProperty("fileconn.dir.tones.name");
            ss1[2] = Resources.getProperty("fileconn.dir.tones");
            ss[3] = Resources.getProperty("fileconn.dir.photos.name");
            ss1[3] = Resources.getProperty("fileconn.dir.photos");
            ss[4] = Resources.getProperty("fileconn.dir.videos.name");
            ss1[4] = Resources.getProperty("fileconn.dir.videos");
            String s1 = "file://";
            try {
                int i[] = {
                    538, 539, 540, 541, 542
                };
                for (int i1 = 0; i1 < ss.length; i1++) {
                    ss[i1] = baseName(ss[i1]);
                    // A missing label, or one whose first character code is 256 or less, is
                    // replaced by the matching StringTable entry in order 538 to 542.
                    if (ss[i1] == null || (ss[i1] != null) && ss[i1].charAt(0) <= 256) {
                        ss[i1] = StringTable.get(i[i1]);
                    }
                }
                int s = s1.length();
                for (int i1 = 0; i1 < ss1.length; i1++) {
                    if (ss1[i1] != null && ss1[i1].startsWith(s1)) {
                        ss1[i1] = ss1[i1].substring(s + 1);
                    }
                }
            } catch (Exception exception) {
            }
        } else if (Device.hasNandStorage()) {
            ss[0] = StringTable.get(538);
            ss1[0] = "Nand/picture/";
            ss[1] = StringTable.get(539);
            ss1[1] = "Nand/music/";
            ss[2] = StringTable.get(542);
            ss1[2] = "Nand/video/";
        }
        for (int i = 0; i < ss.length; i++) {
            if (ss1[i] != null)
                vector.addElement((new Object[] {
                                      ss[i], ss1[i], new byte[] {
                                                      1, 1
                                                  }
                                  }));
        }

        return vector;
    }

    /**
     * Returns the last path segment without a trailing slash; "/E:/Pictures/" gives "Pictures".
     * Null and strings of one character or less come back unchanged.
     */
    private static String baseName(String s1) {
        if (s1 != null && s1.length() > 1) {
            String s2 = s1;
            try {
                if (s2.endsWith("/"))
                    s2 = s2.substring(0, s2.length() - 1);
                int lastIndexOf = 0;
                if ((lastIndexOf = s2.lastIndexOf('/')) >= 0 && lastIndexOf < s2.length())
                    s2 = s2.substring(lastIndexOf + 1);
            } catch (Exception exception) {
            }
            return s2;
        } else {
            return s1;
        }
    }

    /**
     * Returns the length of the file at s1, or -1 when it cannot be opened or read; the handle is
     * closed in either case.
     */
    private static long fileSize(String s1) {
        FileHandle handle = null;
        try {
            return (handle = FileHandle.open(s1, 3)).length();
        } catch (Exception exception) {
            return -1L;
        } finally {
            try {
                if (handle != null)
                    handle.close();
            } catch (Exception exception1) {
            }
        }
    }
}

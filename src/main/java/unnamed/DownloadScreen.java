package unnamed;

import java.util.Vector;

/**
 * The download page: lists the downloads, restarts or opens an entry, saves pages to files and
 * opens local files. The folders last picked in the file browser are Account's: currentDir for
 * downloads and picked files, rootDir for saved pages.
 */
public class DownloadScreen extends Account implements Panel, PageController {
    public DownloadScreen(MainApp app) {
        super(app);
    }

    public DownloadScreen(MainApp app, Renderer page) {
        super(app, page);
        // Becoming current makes this the screen that DownloadTask saves after each download ends.
        current = this;
        selectCommand = new Menu(StringTable.get(3), (short) -1);
        backCommand = new Menu(StringTable.get(8), (short) -1);
        menu = new Menu(10, -121, app);
        menu.add(StringTable.get(4), (byte) 104, null);
        menu.add(StringTable.get(504), (byte) 21, null);
    }

    public void send(Context ctx) {
        context = ctx;
        fill(ctx);
        if (renderer != null) {
            renderer.setCommands(selectCommand, backCommand);
        }
    }

    /**
     * Select opens the entry menu; back closes an open menu, else the download page.
     */
    public void handleCommand(Menu command) {
        if (command == selectCommand) {
            menu.show(renderer);
            renderer.finish();
        } else if (command == backCommand) {
            // While the entry menu is showing, back only hides it.
            if (menu.visible == 1) {
                menu.hide();
                renderer.finish();
            } else {
                // Closes the tab that holds this screen's renderer.
                display.closePage(display.tabs.indexOf(renderer));
            }
        }
    }

    public boolean isHidden() {
        return true;
    }

    public void reloadList() {
        save(this, false);
        if (context != null) {
            fill(context);
        }
    }

    public void requestRefresh() {
        refresh();
    }

    public boolean isUploading() {
        return false;
    }

    /**
     * url is "ext:dwo_new:" followed by the file's URL, optionally with "|name".
     */
    public void addNewItem(String url) {
        String rest = url.startsWith("ext:dwo_new:") ? url.substring("ext:dwo_new:".length()) : url;
        int bar = rest.indexOf('|');
        String name = bar == -1 ? null : rest.substring(bar + 1);
        if (bar != -1) {
            rest = rest.substring(0, bar);
        }
        try {
            // A failure to add the entry is dropped without any message.
            save(new String[] {rest, null, null, name, null, null}, currentDir, null);
        } catch (Exception e) {
        }
    }

    /**
     * A finished entry is opened; a failed or stopped one starts again.
     */
    public void selectItem(DownloadItem item) {
        if (item == null) {
            return;
        }
        if (item.state == 2) {
            openFile(item.path());
        } else if (item.state == 3 || (item.state == 0 && item.task == null)) {
            new DownloadTask(item).start();
            listChanged();
        }
    }

    /**
     * 104 opens the selected entry, 21 removes it from the list (the file stays).
     */
    public void dispatchAction(byte b) {
        // A row outside the list does nothing.
        if (context == null || context.selectedRow < 0 || context.selectedRow >= items().size()) {
            return;
        }
        Vector v = items();
        DownloadItem item = (DownloadItem) v.elementAt(context.selectedRow);
        if (b == 104) {
            selectItem(item);
        } else if (b == 21) {
            // stop only raises a flag. The task ends after its current read, and the file keeps
            // what was written so far.
            if (item.task != null) {
                item.task.stop();
            }
            v.removeElement(item);
            listChanged();
        }
    }

    /**
     * Saves the page doc to dir + name in the page file format.
     */
    public void savePage(String dir, String name, Context doc) {
        writeFile(dir, name, doc);
    }

    public void openUrl(String path, FileBrowser from) {
        openFile(path);
    }

    /**
     * Opens the file in a new page: a saved page (".uhtml") is read into it, any other file is
     * loaded by its URL.
     */
    private void openFile(String path) {
        Context ctx = Context.create();
        // When no page can be opened, the file is not opened.
        Renderer target = display.openPage((byte) 2, ctx, (byte) 0);
        if (target == null) {
            return;
        }
        // The suffix test is case-sensitive, so a file ending in ".UHTML" is loaded by its URL
        // instead.
        if (path.endsWith(".uhtml")) {
            display.readPageStream(path, ctx, target);
        } else {
            display.openUrlInPage(FileHandle.toUrl(path), 0, 0, target);
        }
    }
}

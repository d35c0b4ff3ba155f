/*
 * Shows the FavoriteStore entries in a page Context as one link per line, under the URL
 * ext:lp:lp_favor. openFolder may add the given page, then fills the renderer's document and
 * replaces its link handler, so activating a link runs action 104 instead of a normal open.
 * dispatchAction always works on the bookmark whose URL the focused link resolves to, so opening,
 * editing and deleting all depend on the current focus. An edit swaps in a MIDP Form;
 * commandAction writes it back and returns to the browser.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Shows the bookmarks (FavoriteStore) as a list of links, on the favourites card of the start
 * page or on a page of its own, and adds the current page to them. On its own page the right soft
 * key opens a menu to open, edit or delete the focused bookmark.
 */
public class BookmarkController extends BaseScreen2 implements Panel, CommandListener {
    private Form editor;
    private String editedUrl;
    private Command saveCommand;
    private Command cancelCommand;

    public BookmarkController(MainApp app, Renderer page) {
        this(app, page, 0);
    }

    public BookmarkController(MainApp app, Renderer page, int mode) {
        super(app, page);
        selectCommand = new Menu(StringTable.get(3), (short) -1);
        backCommand = new Menu(StringTable.get(8), (short) -1);
        menu = new Menu(10, -121, app);
        // The three menu entries carry the action codes that dispatchAction handles: 104, 24 and
        // 21.
        menu.add(StringTable.get(4), (byte) 104, null);
        menu.add(StringTable.get(507), (byte) 24, null);
        menu.add(StringTable.get(504), (byte) 21, null);
    }

    public boolean isHidden() {
        return true;
    }

    public static void reload() {
        FavoriteStore.reload();
    }

    public void openRoot(Context ctx) {
        context = ctx;
        fill(ctx);
    }

    public void goToRoot() {
        if (context != null) {
            context.reset();
            fill(context);
        }
    }

    public void persist() {
        FavoriteStore.store();
    }

    /**
     * Adds title/url (the current page) when a URL is given, then lists the bookmarks on this
     * controller's page.
     */
    public void openFolder(int mode, String title, String url) {
        // ext: URLs are never bookmarked, and that includes this list's own URL. A missing title
        // falls back to the URL itself.
        if (url != null && url.length() != 0 && !url.startsWith("ext:")) {
            FavoriteStore.add(title == null || title.length() == 0 ? url : title, url);
        }
        Context ctx = renderer != null ? renderer.getDocument() : null;
        if (ctx != null) {
            openRoot(ctx);
            // This anonymous Context serves only as the link handler. It ignores the record it is
            // given and opens the focused bookmark through dispatchAction.
            ctx.linkHandler = new Context() {
                public boolean open(Renderer page, byte[] rec) {
                    dispatchAction((byte) 104);
                    return true;
                }
            };
            // Installs the two commands that handleCommand compares against: select shows the
            // action menu, back closes the page.
            renderer.setCommands(selectCommand, backCommand);
        }
        // The start page's favourites card is refreshed even when there was no document to fill.
        display.refreshFavorCard(false);
    }

    public void handleCommand(Menu command) {
        if (command == selectCommand) {
            menu.show(renderer);
            renderer.finish();
        } else if (command == backCommand) {
            renderer.close();
        }
    }

    /**
     * 104 opens the focused bookmark in the page below, 24 edits it, 21 deletes it.
     */
    public void dispatchAction(byte b) {
        // The bookmark is found by the focused link's resolved URL. When that URL is not in
        // FavoriteStore (indexOf gives -1), no action runs.
        String url = context != null ? context.getLinkUrl() : null;
        int index = url == null ? -1 : FavoriteStore.indexOf(url);
        if (index == -1) {
            return;
        }
        if (b == 104) {
            renderer.close();
            display.openUrl(url);
        } else if (b == 24) {
            String[] entry = (String[]) FavoriteStore.items().elementAt(index);
            // The old URL is kept because the edit may change it. commandAction finds the entry
            // again by this URL.
            editedUrl = url;
            editor = new Form(StringTable.get(507));
            // Entries are {title, url}. The two fields allow up to 256 and 2048 characters.
            editor.append(new TextField("", entry[0], 256, TextField.ANY));
            editor.append(new TextField("URL", entry[1], 2048, TextField.URL));
            saveCommand = new Command(StringTable.get(29), Command.OK, 1);
            cancelCommand = new Command(StringTable.get(8), Command.BACK, 1);
            editor.addCommand(saveCommand);
            editor.addCommand(cancelCommand);
            editor.setCommandListener(this);
            // The form replaces the browser on the MIDP display. commandAction brings the browser
            // back for both commands.
            display.display.setCurrent(editor);
        } else if (b == 21) {
            FavoriteStore.remove(url);
            // Removal goes by URL. The list is then rebuilt in the same context, and the
            // favourites card is updated too.
            goToRoot();
            display.refreshFavorCard(false);
        }
    }

    /**
     * The edit form: save keeps the new title and URL in the bookmark's place.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            String title = ((TextField) editor.get(0)).getString();
            // Only the URL is trimmed. An empty URL leaves the bookmark as it was, and an empty
            // title is replaced by the URL.
            String url = ((TextField) editor.get(1)).getString().trim();
            if (url.length() != 0) {
                FavoriteStore.set(FavoriteStore.indexOf(editedUrl), title.length() == 0 ? url : title, url);
                goToRoot();
                display.refreshFavorCard(false);
            }
        }
        // Reached for both cancel and save: the form is dropped and the browser is shown again.
        editor = null;
        display.showBrowser();
    }

    private void fill(Context ctx) {
        // The ext: URL makes isLocal true for this page and keeps openFolder from bookmarking it.
        ctx.setUrl("ext:lp:lp_favor");
        ctx.setPageType(14);
        ctx.layoutMode = 2;
        ctx.setEnabled(true);
        Vector v = FavoriteStore.items();
        for (int i = 0; i < v.size(); i++) {
            String[] entry = (String[]) v.elementAt(i);
            // Each bookmark becomes a link record holding its URL. linkStyle is pending when the
            // title text is added, so the text comes out blue and underlined; a line break
            // follows.
            ctx.beginLink(entry[1], null);
            ctx.setStyle(Context.linkStyle);
            ctx.appendText(entry[0].toCharArray());
            ctx.endLink();
            ctx.newLine();
        }
        // finish lays out the last records, closes the last line and publishes the boxes for
        // drawing.
        ctx.finish();
    }
}

package unnamed;

import java.util.Vector;

/**
 * Shows the bookmarks (FavoriteStore) as a list of links, on the favourites card of the start
 * page or on a page of its own, and adds the current page to them.
 */
public class BookmarkController extends BaseScreen2 implements Panel {
    public BookmarkController(MainApp app, Renderer page) {
        this(app, page, 0);
    }

    public BookmarkController(MainApp app, Renderer page, int mode) {
        super(app, page);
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
        if (url != null && url.length() != 0 && !url.startsWith("ext:")) {
            FavoriteStore.add(title == null || title.length() == 0 ? url : title, url);
        }
        Context ctx = renderer != null ? renderer.getDocument() : null;
        if (ctx != null) {
            openRoot(ctx);
        }
        display.refreshFavorCard(false);
    }

    /**
     * 21 deletes the focused bookmark.
     */
    public void dispatchAction(byte b) {
        if (b == 21 && context != null) {
            String url = context.getLinkUrl();
            if (url != null) {
                FavoriteStore.remove(url);
                goToRoot();
                display.repaint();
            }
        }
    }

    private void fill(Context ctx) {
        ctx.setUrl("ext:lp:lp_favor");
        ctx.setPageType(14);
        ctx.layoutMode = 2;
        ctx.setEnabled(true);
        Vector v = FavoriteStore.items();
        for (int i = 0; i < v.size(); i++) {
            String[] entry = (String[]) v.elementAt(i);
            ctx.beginLink(entry[1], null);
            ctx.setStyle(Context.linkStyle);
            ctx.appendText(entry[0].toCharArray());
            ctx.endLink();
            ctx.newLine();
        }
        ctx.finish();
    }
}

package unnamed;

import java.util.Vector;

/**
 * The actions of the page list: each screen is an open page (tab) of MainApp.
 */
public final class ScreenManager {
    private static ScreenManager instance;

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * The index of the page showing ctx, or -1.
     */
    public static int indexOf(Context ctx) {
        Vector tabs = MainApp.getInstance().tabs;
        for (int i = 0; i < tabs.size(); i++) {
            if (((Renderer) tabs.elementAt(i)).getContext() == ctx) {
                return i;
            }
        }
        return -1;
    }

    public void selectScreen(int index) {
        MainApp app = MainApp.getInstance();
        if (index < 0 || index >= app.tabs.size()) {
            return;
        }
        // The old page is suspended before selectedIndex changes, because getCurrentPage reads
        // that index.
        app.getCurrentPage().suspend();
        app.selectedIndex = index;
        Renderer page = app.getCurrentPage();
        page.resume();
        page.display(page.getDocument());
        app.repaint();
    }

    public void closeScreen(int index) {
        MainApp app = MainApp.getInstance();
        app.closePage(index);
        app.repaint();
    }

    /**
     * Closes every page but the one at index.
     */
    public void removeScreen(int index) {
        MainApp app = MainApp.getInstance();
        // Closing from the end keeps the indexes of pages not yet visited valid.
        for (int i = app.tabs.size() - 1; i >= 0; i--) {
            if (i != index) {
                app.closePage(i);
            }
        }
        app.repaint();
    }

    /**
     * Moves the page one place to the left (direction 0) or right (1); the selection follows it.
     */
    public void moveScreen(int index, int direction) {
        MainApp app = MainApp.getInstance();
        Vector tabs = app.tabs;
        int target = direction == 0 ? index - 1 : index + 1;
        // A move past either end does nothing.
        if (target < 0 || target >= tabs.size()) {
            return;
        }
        Object page = tabs.elementAt(index);
        tabs.setElementAt(tabs.elementAt(target), index);
        tabs.setElementAt(page, target);
        if (app.selectedIndex == index) {
            app.selectedIndex = target;
        }
        app.repaint();
    }

    public void invalidate(boolean all) {
        MainApp.getInstance().repaint();
    }
}

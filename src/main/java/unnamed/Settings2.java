package unnamed;

/**
 * Overlay plugin that MainApp asks first for keys and painting. It stays inactive: it takes no
 * key, paints nothing and holds no text.
 */
public class Settings2 {
    private static Settings2 instance;

    /**
     * Nothing in this class sets active to true, so isActive always returns false.
     */
    private boolean active;
    private boolean enabled;

    public static Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2();
        }
        return instance;
    }

    public static Settings2 getSettings() {
        return getInstance();
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Flips only enabled; it does not make the plugin active.
     */
    public final void toggle() {
        enabled = !enabled;
    }

    public final void showPanel() {
    }

    public final void close() {
        active = false;
    }

    /**
     * Returning false hands every key back to the caller.
     */
    public final boolean handleKey(Renderer page, int mode, int key) {
        return false;
    }

    /**
     * Returning false leaves all painting to the page.
     */
    public final boolean paintPage(Graphics g, Context doc) {
        return false;
    }

    public final boolean paintTabBar(Graphics g, Context doc, int y, int width, int height) {
        return false;
    }

    public final void beginInput() {
    }

    public final void endInput() {
    }

    public final void releasePointer() {
    }

    public final String getText() {
        return null;
    }

    public final String getValue() {
        return null;
    }

    public final int getReservedLength() {
        return 0;
    }

    /** The text of the page shown, for sending to the service. */
    public final String getSnapshot() {
        return Context.getSourceText();
    }

    public final boolean hasShareText() {
        return false;
    }

    public final String getShareText() {
        return null;
    }
}

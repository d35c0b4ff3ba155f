package unnamed;

/**
 * The navigation bar of the start page. Its only state, the row count, is a ResourceStore
 * setting, so there is nothing of its own to keep.
 */
public final class Navigator {
    /**
     * Created by the first getInstance call; after that the same instance is always returned.
     */
    private static Navigator instance;

    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    public static void shutdown() {
    }

    public void persist() {
    }

    public boolean isVisible() {
        return true;
    }
}

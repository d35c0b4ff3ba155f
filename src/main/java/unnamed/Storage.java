/*
 * Singleton that runs startup in two steps: prepare sets up fonts and the placeholder image, then
 * load reloads ResourceStore, MainApp lists and FavoriteStore in that order.
 */
package unnamed;

public class Storage {
    private static Storage instance;

    public static Storage getInstance() {
        if (instance == null) {
            instance = new Storage();
        }
        return instance;
    }

    public void prepare() {
        Resources.init();
    }

    public void load() {
        ResourceStore.reload();
        MainApp.restoreLists();
        FavoriteStore.reload();
    }
}

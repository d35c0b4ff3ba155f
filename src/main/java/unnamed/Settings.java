package unnamed;

/**
 * The fields of a download descriptor, filled by SettingsLoader and shown by MainApp.
 */
public class Settings {
    public String name;
    public String url;
    public String type;
    public String vendor;
    public String description;
    public String path;
    /**
     * Defaults to 0, while the string fields default to null.
     */
    public int size;
}

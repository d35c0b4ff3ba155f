package unnamed;

/**
 * Base of the panels a page hands its keys, commands and menu actions to (FileBrowser).
 */
public class BaseScreen2 {
    public MainApp display;
    public Renderer renderer;
    public Menu menu;
    public Menu selectCommand;
    public Menu backCommand;
    public String path;
    public Context context;

    /**
     * display is the browser's MainApp, not an LCDUI Display.
     */
    public BaseScreen2(MainApp display, Renderer renderer) {
        this.display = display;
        this.renderer = renderer;
    }

    /**
     * Shows the panel in the given context.
     */
    public void attach(Context context) {
        // The context is stored before send, so send and later menu actions see it.
        this.context = context;
        send(context);
    }

    /**
     * A menu action of the panel (MainApp.handleAction -121 and -122).
     */
    public void onAction(byte action) {
        // Subclasses act by overriding dispatchAction; here it does nothing.
        dispatchAction(action);
    }

    public void send(Context context) {
    }

    public void dispatchAction(byte action) {
    }

    public void handleCommand(Menu command) {
    }
}

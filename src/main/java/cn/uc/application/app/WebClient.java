/*
 * The MIDlet entry point. The first start builds the MainApp screen, shows the GameScreen start
 * page and configures the app. A background thread then initializes the app according to whether
 * any record stores exist, and sets ready. Later starts only show the current screen again, and
 * destroy ends the session.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import unnamed.GameScreen;
import unnamed.MainApp;
import unnamed.Worker;

/**
 * The MIDlet: shows the start screen, creates the browser's main screen and hands over to it.
 */
public class WebClient extends MIDlet implements Runnable {
    public static WebClient client;
    public static MainApp app;
    public static MainApp mainScreen;
    public static MainApp current;
    public Display display;
    public boolean ready;
    public boolean closed;
    public GameScreen page;
    public Worker worker;

    protected void startApp() {
        // A resume after pauseApp finds app already set, so it only shows the remembered screen
        // again.
        if (app != null) {
            display.setCurrent(current);
            return;
        }
        client = this;
        display = Display.getDisplay(this);
        app = mainScreen = current = new MainApp(this);
        page = new GameScreen(this);
        display.setCurrent(page);
        app.configure();
        new Thread(this).start();
    }

    public void run() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet owns no record stores yet, so the first
        // flag means "no stored data at all".
        app.initialize(stores == null, stores != null);
        ready = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            app.finishSession();
        }
    }
}

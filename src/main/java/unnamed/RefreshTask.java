package unnamed;

import java.util.TimerTask;

/**
 * Timer task: kind 1 closes the message banner of the app.
 */
public final class RefreshTask extends TimerTask {
    private final int kind;
    private final MainApp app;

    public RefreshTask(int kind, MainApp app) {
        this.kind = kind;
        this.app = app;
    }

    public final void run() {
        // Any other kind, or a null app, makes the run do nothing.
        if (kind == 1 && app != null) {
            app.hideMessage();
        }
    }
}

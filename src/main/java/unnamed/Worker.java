/*
 * Runs one background job picked by the task number given at construction, and target holds what
 * that job needs: a FileBrowser for tasks 5 to 7, a MainApp for 10 and 12, or an argument array
 * for 20. Numbers with no case do nothing, and any Throwable is caught, which ends the thread.
 */
package unnamed;

/**
 * A background thread that runs one task of the app or the file browser, chosen by number.
 */
public final class Worker extends Thread {
    private final int task;
    private final Object target;

    public Worker(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    public final void run() {
        try {
            switch (task) {
            case 5:
                ((FileBrowser) target).pasteAndShow();
                break;
            case 6:
                ((FileBrowser) target).applyRename();
                break;
            case 7:
                ((FileBrowser) target).deleteSelected();
                break;
            case 9:
                MainApp.flashLightsSequence();
                break;
            case 10:
                sendSms((MainApp) target);
                break;
            case 12: {
                MainApp app = (MainApp) target;
                app.downloadUhtml(app.getCurrentPage().currentContext());
                break;
            }
            case 13:
                MainApp.runRedrawLoop();
                break;
            case 20: {
                // Expects the browser, the context and the string in that order; any other layout
                // fails the cast and is caught.
                Object[] args = (Object[]) target;
                ((FileBrowser) args[0]).fillListing((Context) args[1], (String) args[2]);
                break;
            }
            default:
                break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Builds an sms: URI from the pending number, empty when null, and adds a body only when the
     * pending text is non-empty.
     */
    private static void sendSms(MainApp app) {
        String number = Resources.pendingNumber;
        String text = Resources.pendingText;
        StringBuffer url = new StringBuffer("sms:").append(number == null ? "" : number);
        if (text != null && text.length() > 0) {
            String body = UrlCodec.encode(text);
            url.append("?body=");
            // Each '+' of the encoded body becomes "%20", so "a+b" goes out as "a%20b".
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '+') {
                    url.append("%20");
                } else {
                    url.append(c);
                }
            }
        }
        app.handlePlatformLink(url.toString());
    }
}

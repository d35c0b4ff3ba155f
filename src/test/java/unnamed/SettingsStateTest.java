/*
 * Tests settings, saved state across restarts, the info, copy, help and about pages, and tel, sms
 * and rtsp links. For restarts, startTwice runs this class's main in a "first" and then a "second"
 * JVM sharing a temporary user.home with file-backed RMS. Each run prints @@key=value lines, which
 * startTwice gathers into the first and second maps that the tests read. The other tests drive the
 * in-process browser through helpers that move focus with key presses, choose select options,
 * press commands by label and paint the screen offscreen. A MicroEmulator message listener
 * collects each URL passed to platformRequest.
 */
package unnamed;

import static unnamed.StartTest.keys;
import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

public class SettingsStateTest {

    static Displayable shown() { return Display.getDisplay(WebClient.client).getCurrent(); }

    static Context doc(MainApp app) { return app.getCurrentPage().getDocument(); }

    /**
     * Waits up to about 5 s until the current document has this URL and some content. It then
     * asserts the URL, so a timeout fails here.
     */
    static Context open(MainApp app, String url) throws Exception {
        ui(() -> app.openUrl(url));
        for (int i = 0; i < 100 && !(url.equals(doc(app).getUrl()) && doc(app).content.size() > 0); i++) Thread.sleep(50);
        assertEquals(url, doc(app).getUrl());
        return doc(app);
    }

    /** Moves the focus down to the named field of the shown page (fields further down only). */
    static void focus(MainApp app, String name) throws Exception {
        Context d = doc(app);
        Object rec = null;
        // Takes element 2 of the form entry whose element 0 equals the name; with duplicate names
        // the last entry wins.
        for (int i = 0; i < d.formData.entries.size(); i++) {
            Object[] f = (Object[]) d.formData.entries.elementAt(i);
            if (name.equals(f[0])) rec = f[2];
        }
        // Presses key 6 up to 60 times until the focused data is that object. If the name was not
        // found, rec is null and the loop stops once nothing is focused.
        for (int k = 0; k < 60 && d.getFocusedData() != rec; k++) keys(app, 6);
    }

    /** Chooses option n of the named select from its popup, as the keys do. */
    static void choose(MainApp app, String name, int n) throws Exception {
        focus(app, name);
        // The first 8 press opens the popup and the second confirms it, with n presses of 6 in
        // between.
        keys(app, 8);
        for (int i = 0; i < n; i++) keys(app, 6);
        keys(app, 8);
    }

    /** Presses the command of the shown screen whose label is given. */
    static void press(MainApp app, String label) throws Exception {
        Displayable d = shown();
        // getCommands is not public on the emulator's Displayable, so it is reached by reflection.
        // Every command with a matching label is run.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) ui(() -> app.commandAction((Command) c, d));
        }
    }

    /** Rows of the painted screen holding text (black) pixels, and the colour at x, y. */
    static int[] paint(MainApp app, int x, int y) {
        Image img = Image.createImage(app.getWidth(), app.getHeight());
        app.paint(img.getGraphics());
        int[] row = new int[img.getWidth()];
        int rows = 0;
        // A row counts once if at least one of its pixels is pure black after masking off alpha.
        for (int j = 0; j < img.getHeight(); j++) {
            img.getRGB(row, 0, row.length, 0, j, row.length, 1);
            for (int i = 0; i < row.length; i++) if ((row[i] & 0xffffff) == 0) { rows++; break; }
        }
        // row is reused to hold the single pixel at x, y, which is returned masked to 24 bits as
        // the second value.
        img.getRGB(row, 0, 1, x, y, 1, 1);
        return new int[] {rows, row[0] & 0xffffff};
    }

    /**
     * Same scan as ServiceTest.links, returned as a List for the string comparisons in the
     * reports.
     */
    static List<String> links(Context d) {
        List<String> urls = new Vector<>();
        for (int i = 0; i < d.elements.size(); i++) {
            byte[] rec = (byte[]) d.elements.elementAt(i);
            if (rec[0] == Context.T_LINK) urls.add(ByteUtil.readString(rec, Context.urlOffset, 0));
        }
        return urls;
    }

    /** The URLs MicroEmulator was asked to handle by platformRequest (it logs each). */
    static final List<String> requests = new Vector<>();

    static {
        String asked = "MIDlet requests that the device handle the following URL: ";
        // Keeps the text after the fixed prefix of each logged message, so requests holds the URLs
        // in the order they were logged.
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith(asked)) requests.add(text.substring(asked.length()));
        });
    }

    static void focusLink(MainApp app, String url) throws Exception {
        // Presses key 6 up to 30 times until the link under focus has this URL, then asserts it.
        for (int i = 0; i < 30 && !url.equals(doc(app).getLinkUrl()); i++) keys(app, 6);
        assertEquals(url, doc(app).getLinkUrl());
    }

    static String platformRequest() throws Exception {
        // Waits up to 2 s for a logged URL and removes the oldest one. With nothing logged it
        // returns "", which then fails the caller's comparison.
        for (int i = 0; i < 40 && requests.isEmpty(); i++) Thread.sleep(50);
        return requests.isEmpty() ? "" : requests.remove(0);
    }

    // ---- the browser started twice in processes of their own over one file RMS

    static void report(String key, Object value) { System.out.println("@@" + key + "=" + value); }

    /** One start of the browser: args mode, page A, page B, service URL. */
    public static void main(String[] a) throws Exception {
        // A daemon watchdog exits with status 1 after 60 s so that a stuck run ends. Otherwise,
        // the finally exits with 0 once the run is done.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(60000); } catch (InterruptedException e) { }
            System.exit(1);
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            // File-backed RMS under the given user.home lets the second process read what the
            // first stored. Because the MIDlet already exists, StartTest.start does not launch it
            // again.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", WebClient.class.getName()});
            MainApp app = StartTest.start();
            Method box = MainApp.class.getDeclaredMethod("showIntervalInput");
            box.setAccessible(true);
            if (a[0].equals("first")) {
                ResourceStore.serviceUrl = a[3];
                // Enters 45 and then 10 seconds in the interval box, reporting any alert text and
                // the interval after each. The test expects 45 to stay after 10 is entered.
                for (String seconds : new String[] {"45", "10"}) {
                    ui(() -> box.invoke(app));
                    ((TextBox) shown()).setString(seconds);
                    press(app, "29");
                    report("shown" + seconds, shown() instanceof Alert ? ((Alert) shown()).getString() : "");
                    report("interval" + seconds, ResourceStore.refreshInterval);
                    ui(() -> app.showBrowser());
                }
                open(app, a[1]);
                // Ink on page A is measured before the font is changed, for comparison with the
                // second run.
                report("inkA", paint(app, 2, 60)[0]);
                // Action -100 opens the settings page and 100 saves the three choices. The
                // settings page is then closed, action 23 and page B follow, and action -127 ends
                // the run.
                ui(() -> app.runAction((byte) -100));
                choose(app, "ext:bs_font", 2);
                choose(app, "ext:back_color", 3);
                choose(app, "ext:bh_uat", 2);
                ui(() -> app.runAction((byte) 100));
                ui(() -> app.getCurrentPage().close());
                ui(() -> app.runAction((byte) 23));
                open(app, a[2]);
                ui(() -> app.runAction((byte) -127));
            } else {
                // Reports the restored settings, every tab's URL, title and links, and then page
                // A's ink and its background colour at mid-height.
                report("settings", ResourceStore.fontSize + " " + ResourceStore.userAgentType + " " + ResourceStore.backColor + " "
                        + ResourceStore.refreshInterval);
                for (int i = 0; i < app.tabs.size(); i++) {
                    Context d = ((Renderer) app.tabs.elementAt(i)).getDocument();
                    report("tab" + i, d.getUrl() + " " + d.getTitle() + " " + links(d));
                }
                open(app, a[1]);
                int[] painted = paint(app, 2, app.getHeight() / 2);
                report("inkA", painted[0]);
                report("back", Integer.toHexString(painted[1]));
            }
        } finally {
            System.exit(0);
        }
    }

    static Map<String, String> first;
    static Map<String, String> second;
    static WebServer web;
    static File home;

    /**
     * Runs once per JVM, since second is set at the end. The two processes run one after the other
     * because the second reads what the first stored.
     */
    static synchronized void startTwice() throws Exception {
        if (second != null) return;
        web = new WebServer();
        web.page("/a.html", "<html><head><title>A</title></head><body>Page A text</body></html>");
        web.page("/b.html", "<html><head><title>B</title></head><body>Page B text</body></html>");
        home = Files.createTempDirectory("rms").toFile();
        // Surefire's test class path is used when present, so the child JVM can load the test
        // classes and stubs.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String mode : new String[] {"first", "second"}) {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
                    classPath, SettingsStateTest.class.getName(), mode, web.url("/a.html"), web.url("/b.html"), web.url("/service"));
            pb.redirectErrorStream(true);
            Process p = pb.start();
            Map<String, String> out = new HashMap<>();
            // Reading to end of stream blocks until the child closes its output. Merging stderr
            // into it means a single stream has to be drained.
            for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
                if (line.startsWith("@@")) out.put(line.substring(2, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
            p.waitFor(60, TimeUnit.SECONDS);
            if (mode.equals("first")) first = out; else second = out;
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (web != null) web.stop();
        // Deletes paths deepest first, since a directory can only be deleted once it is empty.
        if (home != null) Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }

    @Test
    public void threeSettingsAndTheIntervalAreKeptAppliedAndRestoredAtTheNextStart() throws Exception {
        startTwice();
        // The 45 s interval is accepted and stays after 10 is entered, with the alert showing
        // "475".
        assertEquals("45", first.get("interval45"));
        assertEquals("475", first.get("shown10"));
        assertEquals("45", first.get("interval10"));
        // The second start restored font 2, user agent 2, colour 3 and interval 45. It draws more
        // black rows on page A, and its last request for A carried the user-agent label at index
        // 2.
        assertEquals("2 2 3 45", second.get("settings"));
        int before = Integer.parseInt(first.get("inkA"));
        int after = Integer.parseInt(second.get("inkA"));
        assertTrue(before + " -> " + after, after > before);
        assertEquals("e6eef8", second.get("back"));
        assertEquals(Downloader.labels[2], web.last("/a.html").headers.get("User-Agent").get(0));
    }

    @Test
    public void theOpenPagesComeBackAfterLeavingAndStartingAgain() throws Exception {
        startTwice();
        assertEquals(web.url("/b.html") + " B []", second.get("tab0"));
        // The second tab has a null URL, the title "460", and one link to page A.
        assertEquals("null 460 [" + web.url("/a.html") + "]", second.get("tab1"));
    }

    @Test
    public void helpAboutAndPageInfoOpenAndTitlesLinksAndTextsAreCopied() throws Exception {
        MainApp app = StartTest.start();
        WebServer w = new WebServer();
        w.page("/i.html", "<html><head><title>Info</title></head><body><a href=\"ext:cp:some words\">copy</a></body></html>");
        try {
            open(app, w.url("/i.html"));
            // Action 90 on the Info page shows an alert. Action 38 after activating the copy link
            // lists the copied words and the page title. Actions 7 and 69 open the help and about
            // pages.
            ui(() -> app.runAction((byte) 90));
            assertEquals("130", ((Alert) shown()).getString());
            ui(() -> app.showBrowser());
            focusLink(app, "ext:cp:some words");
            keys(app, 8);
            ui(() -> app.runAction((byte) 38));
            javax.microedition.lcdui.List copied = (javax.microedition.lcdui.List) shown();
            assertEquals("some words|Info", copied.getString(0) + "|" + copied.getString(1));
            ui(() -> app.showBrowser());
            ui(() -> app.runAction((byte) 7));
            assertEquals("ext:lp:lp_help", doc(app).getUrl());
            ui(() -> app.runAction((byte) 69));
            assertEquals("ext:lp:lp_about", doc(app).getUrl());
        } finally {
            ui(() -> app.showBrowser());
            // Returning to the browser and running action 1 leaves the shared MIDlet in a state
            // the next test can start from.
            ui(() -> app.runAction((byte) 1));
            w.stop();
        }
    }

    @Test
    public void telAndSmsLinksReachThePlatformRequestThroughTheDialBoxAndTheSmsForm() throws Exception {
        MainApp app = StartTest.start();
        WebServer w = new WebServer();
        w.page("/p.html", "<html><head><title>P</title></head><body><a href=\"tel:5551234\">call</a> "
                + "<a href=\"sms:5559876?body=hello%20there\">sms</a> <a href=\"rtsp://127.0.0.1/clip.3gp\">clip</a></body></html>");
        try {
            open(app, w.url("/p.html"));
            // Cleared after the page loads so only requests caused by the links below are
            // compared.
            requests.clear();
            focusLink(app, "tel:5551234");
            keys(app, 8);
            // Activating the tel link shows a text box holding the number, and its command
            // labelled "382" passes on the tel URL.
            assertEquals("5551234", ((TextBox) shown()).getString());
            press(app, "382");
            assertEquals("tel:5551234", platformRequest());
            focusLink(app, "sms:5559876?body=hello%20there");
            keys(app, 8);
            // The sms link opens the ext:sms form with the number and the decoded body. Its submit
            // must pass on the original, still-encoded URL.
            assertEquals("ext:sms", doc(app).getUrl());
            String[][] form = doc(app).formData.getValues();
            // Row 0 of the form values holds field names and row 1 their values, joined here
            // column by column.
            assertEquals("ext:num=5559876 txt=hello there", form[0][0] + "=" + form[1][0] + " " + form[0][1] + "=" + form[1][1]);
            // Presses key 6, at most 10 times, until the focused element's first byte is T_SUBMIT.
            for (int i = 0; i < 10 && (doc(app).getFocusedData() == null || doc(app).getFocusedData()[0] != Context.T_SUBMIT); i++) {
                keys(app, 6);
            }
            keys(app, 8);
            assertEquals("sms:5559876?body=hello%20there", platformRequest());
            focusLink(app, "rtsp://127.0.0.1/clip.3gp");
            keys(app, 8);
            assertEquals("rtsp://127.0.0.1/clip.3gp", platformRequest());
        } finally {
            ui(() -> app.showBrowser());
            ui(() -> app.runAction((byte) 1));
            w.stop();
        }
    }

    // ---- faults mended in the rules the jobs rest on

    /** The backlight level was read from a name the settings page never set; reset drops the record. */
    @Test
    public void theChosenBacklightLevelReachesTheDeviceAndResetDropsTheStoredSettings() throws Exception {
        MainApp app = StartTest.start();
        // Reset to -1 so that only the setting chosen below can set it.
        com.nokia.mid.ui.DeviceControl.lastLevel = -1;
        ui(() -> app.runAction((byte) -100));
        // Option 3 of the backlight select is chosen and saved, after which the device must
        // receive level 20.
        choose(app, "ext:bs_backlight", 3);
        ui(() -> app.runAction((byte) 100));
        for (int i = 0; i < 40 && com.nokia.mid.ui.DeviceControl.lastLevel != 20; i++) Thread.sleep(50);
        assertEquals(20, com.nokia.mid.ui.DeviceControl.lastLevel);
        assertTrue(ResourceStore.readRecord("set") != null);
        // Action 52 must remove the "set" record and put backlightIndex at the last entry of
        // backlightLevels.
        ui(() -> app.runAction((byte) 52));
        assertEquals(null, ResourceStore.readRecord("set"));
        assertEquals(MainApp.backlightLevels.length - 1, ResourceStore.backlightIndex);
        ui(() -> app.getCurrentPage().close());
    }

    /** The about page was given the help page's address, so "#key" jumped within the about page. */
    @Test
    public void theShortcutKeyLinkOnTheAboutPageOpensTheHelpPage() throws Exception {
        MainApp app = StartTest.start();
        try {
            ui(() -> app.runAction((byte) 69));
            // After the about page is shown, the shortcut-key address must open the help page.
            ui(() -> app.openUrl("ext:shortcut_key"));
            assertEquals("ext:lp:lp_help", doc(app).getUrl());
        } finally {
            ui(() -> app.runAction((byte) 1));
        }
    }
}

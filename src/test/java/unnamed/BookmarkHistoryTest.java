/*
 * Exercises bookmarks, history and the URL box by driving a running MainApp in the emulator.
 * Actions and commands fire on the UI thread through ui, key codes go through keys, and pages come
 * from one local WebServer. The helpers read what is shown from Context records. restart exits and
 * relaunches the MIDlet, so only state kept in RMS survives it. Each test ends back on the start
 * page, and the server, which the first page call creates, is stopped after all tests.
 */
package unnamed;

import static unnamed.StartTest.keys;
import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;

public class BookmarkHistoryTest {
    static WebServer web;

    /**
     * Reads the named private Command field of MainApp by reflection and fires it with the screen
     * shown before the UI call, as a user picking that command would.
     */
    static void command(MainApp app, String name) throws Exception {
        Field f = MainApp.class.getDeclaredField(name);
        f.setAccessible(true);
        Displayable shown = Display.getDisplay(WebClient.client).getCurrent();
        ui(() -> app.commandAction((Command) f.get(app), shown));
    }

    static String page(String name) throws Exception {
        if (web == null) {
            web = new WebServer();
        }
        // The name becomes the page's path, title and text, so "a" is served at /a.html with the
        // title a.
        web.page("/" + name + ".html", "<html><head><title>" + name + "</title></head><body><p>" + name + "</p></body></html>");
        return web.url("/" + name + ".html");
    }

    static void waitFor(MainApp app, String url) throws Exception {
        // Polls up to 100 times, 50 ms apart, for about five seconds, then asserts so that a
        // timeout reports both URLs.
        for (int i = 0; i < 100 && !url.equals(app.getCurrentPage().getDocument().getUrl()); i++) {
            Thread.sleep(50);
        }
        assertEquals(url, app.getCurrentPage().getDocument().getUrl());
    }

    static void open(MainApp app, String url) throws Exception {
        ui(() -> app.openUrl(url));
        waitFor(app, url);
    }

    static List<String> links(Context doc) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < doc.elements.size(); i++) {
            // Each element is a byte record whose first byte is its type; only link records add
            // their URL, read at Context.urlOffset.
            byte[] rec = (byte[]) doc.elements.elementAt(i);
            if (rec[0] == Context.T_LINK) {
                urls.add(ByteUtil.readString(rec, Context.urlOffset, 0));
            }
        }
        return urls;
    }

    static Context favourites(MainApp app) throws Exception {
        ui(() -> app.runAction((byte) 4));
        Context start = app.getCurrentPage().getDocument();
        // The favourites card is the third slot of the object array at the start page's current
        // item, so this expects action 4 to leave that item current.
        return (Context) ((Object[]) start.items.elementAt(start.currentIndex))[2];
    }

    static void focus(MainApp app, Context doc, String url) throws Exception {
        // Presses key -2 up to 30 times until the focused link has that URL, and fails if it never
        // does.
        for (int i = 0; i < 30 && !url.equals(doc.getLinkUrl()); i++) {
            keys(app, -2);
        }
        assertEquals(url, doc.getLinkUrl());
    }

    /** Leaves as the user does (the exit saves), then starts the MIDlet again over the same RMS. */
    static MainApp restart(MainApp app) throws Exception {
        ui(() -> app.runAction((byte) -127));
        // Empties every static Vector of MainApp and FavoriteStore so the relaunched MIDlet holds
        // only what the exit wrote to RMS, not lists left in memory.
        for (Class<?> c : new Class<?>[] {MainApp.class, FavoriteStore.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Vector.class) {
                    f.setAccessible(true);
                    ((Vector) f.get(null)).removeAllElements();
                }
            }
        }
        WebClient.app = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        return StartTest.start();
    }

    @After
    public void backToTheStartPage() throws Exception {
        MainApp app = StartTest.start();
        ui(() -> app.runAction((byte) 1));
    }

    @AfterClass
    public static void stopServer() {
        if (web != null) {
            web.stop();
        }
    }

    /**
     * Action 13 followed by key -6 bookmarks a and c; b is visited but not added, so the card must
     * list a and c only. Firing on a opens it, and removing c from the list must still hold after
     * a restart.
     */
    @Test
    public void bookmarksAreAddedListedOpenedDeletedAndKeptAcrossARestart() throws Exception {
        MainApp app = StartTest.start();
        String a = page("a"), b = page("b"), c = page("c");
        open(app, a);
        ui(() -> app.runAction((byte) 13));
        keys(app, -6);
        open(app, b);
        open(app, c);
        ui(() -> app.runAction((byte) 13));
        keys(app, -6);
        Context card = favourites(app);
        assertTrue(links(card).contains(a) && links(card).contains(c) && !links(card).contains(b));
        focus(app, card, a);
        keys(app, -5);
        waitFor(app, a);

        // With a shown, action 13 is expected to bring up the bookmark list, where key -7 then '3'
        // removes the focused entry.
        ui(() -> app.runAction((byte) 13));
        Context list = app.getCurrentPage().getDocument();
        focus(app, list, c);
        keys(app, -7);
        keys(app, '3');
        assertFalse(links(list).contains(c));
        keys(app, -6);
        assertFalse(links(favourites(app)).contains(c));

        MainApp next = restart(app);
        List<String> kept = links(favourites(next));
        assertTrue(kept.contains(a) && !kept.contains(c));
    }

    @Test
    public void historyListsVisitsNewestFirstAndKeepsThemAndTypedUrlsAcrossARestart() throws Exception {
        MainApp app = StartTest.start();
        String h1 = page("h1"), h2 = page("h2"), h3 = page("h3");
        open(app, h1);
        open(app, h2);
        ui(() -> app.runAction((byte) 2));
        ((javax.microedition.lcdui.TextBox) Display.getDisplay(WebClient.client).getCurrent()).setString(h3);
        command(app, "openUrlCommand");
        waitFor(app, h3);

        MainApp next = restart(app);
        ui(() -> next.runAction((byte) 8));
        Context history = next.getCurrentPage().getDocument();
        assertEquals(List.of(h3, h2, h1), links(history).subList(0, 3));
        ui(() -> next.runAction((byte) 2));
        command(next, "addToListCommand");
        javax.microedition.lcdui.List typed = (javax.microedition.lcdui.List) Display.getDisplay(WebClient.client).getCurrent();
        assertEquals(h3.substring("http://".length()), typed.getString(0));
        command(next, "cancelCommand");
    }

    /** The saved state was read again each time the browser was shown, undoing the session's history. */
    @Test
    public void historyChangesSurviveTheBrowserBeingShownAgain() throws Exception {
        // Starts from a restarted app so the history comes from RMS; after the h4 visit and a
        // cancelled URL box, the history must open with h4.
        MainApp app = restart(StartTest.start());
        String h4 = page("h4");
        open(app, h4);
        ui(() -> app.runAction((byte) 2));
        command(app, "cancelCommand");
        ui(() -> app.runAction((byte) 8));
        assertEquals(h4, links(app.getCurrentPage().getDocument()).get(0));

        // Action 34 shows a six-entry list of flags. Ticking the second and third and confirming
        // must empty the history, and showBrowser must not bring the saved entries back.
        ui(() -> app.runAction((byte) 34));
        javax.microedition.lcdui.List flags = (javax.microedition.lcdui.List) Display.getDisplay(WebClient.client).getCurrent();
        ui(() -> flags.setSelectedFlags(new boolean[] {false, true, true, false, false, false}));
        command(app, "flagsOkCommand");
        ui(() -> app.showBrowser());
        ui(() -> app.runAction((byte) 8));
        assertEquals(List.of(), links(app.getCurrentPage().getDocument()));
    }

    /** Picks the shown screen's command with that label as the host offers it: on a soft key, else from its command menu. */
    static void pick(String label) throws Exception {
        // Soft buttons are checked first because a command on one is fired directly; otherwise the
        // emulator's menu key opens a List of the other labels.
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) button).getCommand();
            if (c != null && label.equals(c.getLabel())) {
                ui(() -> host.commandAction(c, host.getCurrent()));
                return;
            }
        }
        ui(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) host.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (label.equals(menu.getString(i))) {
                menu.setSelectedIndex(i, true);
            }
        }
        // If no entry matches, the selected index stays where it was and this assertion fails with
        // the label sought.
        assertEquals(label, menu.getString(menu.getSelectedIndex()));
        ui(() -> host.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu));
    }

    /** The URL box opens with the last URL; a typed URL (102) or a copied text (415) picked from its menu lands in it. */
    @Test
    public void theUrlBoxOffersTheLastUrlTypedUrlsAndCopiedTexts() throws Exception {
        // Labels are passed as the numbers the screen shows. Picking 29 opens the typed URL, and
        // the box must then open again holding it.
        MainApp app = StartTest.start();
        String u = page("u");
        ui(() -> app.runAction((byte) 2));
        TextBox box = (TextBox) Display.getDisplay(WebClient.client).getCurrent();
        ui(() -> box.setString(u));
        pick("29");
        waitFor(app, u);
        ui(() -> app.runAction((byte) 91));
        ui(() -> app.runAction((byte) 2));
        TextBox again = (TextBox) Display.getDisplay(WebClient.client).getCurrent();
        assertEquals(u, again.getString());
        pick("215");
        pick("102");
        pick("29");
        assertSame(again, Display.getDisplay(WebClient.client).getCurrent());
        assertEquals(u.substring("http://".length()), again.getString());
        pick("215");
        pick("415");
        pick("29");
        assertSame(again, Display.getDisplay(WebClient.client).getCurrent());
        assertEquals(u, again.getString());
        pick("116");
    }

    /** After a restored session the start page's cards were built only once it painted: the bookmarks entry did nothing. */
    @Test
    public void theBookmarksEntryOpensThemBeforeTheStartPageHasPainted() throws Exception {
        // Adds a bookmark straight to FavoriteStore and empties the app's attachments before
        // asking for favourites, which must still list it.
        MainApp app = StartTest.start();
        String a = page("restored");
        FavoriteStore.add("restored", a);
        ui(() -> app.attachments.removeAllElements());
        assertTrue(links(favourites(app)).contains(a));
    }
}

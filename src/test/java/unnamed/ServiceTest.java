/*
 * JUnit tests that drive the running browser against a local ServiceServer, covering bookmark
 * upload and download, the portal and retry screens, account, shared pages and cookie deletion,
 * saved state, service-supplied search data, and the zoom list. Before each test, startService
 * starts the MIDlet through StartTest and points the shared ResourceStore.serviceUrl at the
 * server. After each test, stopService stops the server, restores the previous URL and returns the
 * display to the browser. User steps run on the event thread through StartTest.ui. waitFor then
 * polls for the result, because pages and service answers arrive asynchronously.
 */
package unnamed;

import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import service.ServiceServer;

/** The service commands against the service stand-in (stubs/service), started on a free port. */
public class ServiceTest {
    /**
     * A condition polled by waitFor; it may throw, so reflective reads such as state can be used
     * inside it.
     */
    interface Check { boolean ok() throws Exception; }
    private ServiceServer server;
    /**
     * The service URL in force before this test, put back in stopService so that later tests see
     * the original address.
     */
    private String oldUrl;
    private MainApp app;

    @Before
    public void startService() throws Exception {
        app = StartTest.start();
        server = new ServiceServer(0);
        oldUrl = ResourceStore.serviceUrl;
        // The address is swapped only after the server exists, because its URL carries the port
        // the server was given.
        ResourceStore.serviceUrl = server.url();
    }

    @After
    public void stopService() throws Exception {
        server.stop();
        ResourceStore.serviceUrl = oldUrl;
        // Returning to the browser and waiting until it is current lets the next test's
        // StartTest.start find the browser on display.
        ui(() -> app.showBrowser());
        waitFor(() -> shown() == app);
    }
    /**
     * Collects the URL of each link element in document order. It reads the string at
     * Context.urlOffset of every element record whose first byte is T_LINK and skips other element
     * types.
     */
    static Vector links(Context c) {
        Vector v = new Vector();
        for (int i = 0; i < c.elements.size(); i++) {
            byte[] r = (byte[]) c.elements.elementAt(i);
            if (r[0] == Context.T_LINK) {
                v.addElement(ByteUtil.readString(r, Context.urlOffset, 0));
            }
        }
        return v;
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about 10 seconds. It then asserts the condition
     * once more, so a timeout fails the test instead of passing unnoticed.
     */
    static void waitFor(Check c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.ok());
    }

    /**
     * The displayable now current on the MIDlet's display; tests compare it by identity with the
     * browser or with a screen.
     */
    static Object shown() {
        return Display.getDisplay(WebClient.client).getCurrent();
    }

    /**
     * Reads GameScreen's non-public mCurState by reflection; tests wait for it to reach 99 before
     * reading resultCode.
     */
    static int state(GameScreen g) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("mCurState");
        f.setAccessible(true);
        return f.getInt(g);
    }

    /**
     * The title is the only completion signal. Waiting for it makes the caller get the document of
     * the page just loaded, not the one shown before.
     */
    private Context open(String url, String title) throws Exception {
        ui(() -> app.openUrlAt(url, 0));
        waitFor(() -> title.equals(app.getCurrentPage().getDocument().getTitle()));
        return app.getCurrentPage().getDocument();
    }

    /**
     * Deletes the "favo" record store, ignoring the exception when it does not exist. It then
     * reloads FavoriteStore so its in-memory list matches the now empty store.
     */
    private static void freshBookmarks() {
        try {
            RecordStore.deleteRecordStore("favo");
        } catch (Exception e) {
        }
        FavoriteStore.reload();
    }

    @Test
    public void bookmarksUploadedFromOneStoreAreDownloadedIntoAnother() throws Exception {
        // The sync page's first link uploads the two bookmarks. The second link downloads them
        // after the local store has been wiped, so the items compared at the end can only have
        // come from the server.
        freshBookmarks();
        FavoriteStore.add("A page", "http://a.example/x?y=1&z=2");
        FavoriteStore.add("B", "http://b.example/");
        Context sync = open("u:bsc", "favo");
        open((String) links(sync).elementAt(0), "uploadFavo");
        assertEquals(2, server.bookmarks.size());
        freshBookmarks();
        // Nothing here waits for a title; completion is seen as FavoriteStore filling up to two
        // items.
        ui(() -> app.openUrlAt((String) links(sync).elementAt(1), 0));
        waitFor(() -> FavoriteStore.items().size() == 2);
        assertEquals("A page", ((String[]) FavoriteStore.items().elementAt(0))[0]);
        // The query with "?" and "&" must come back exactly as it was added.
        assertEquals("http://a.example/x?y=1&z=2", ((String[]) FavoriteStore.items().elementAt(0))[1]);
    }

    @Test
    public void portalScreenEndsWithTheAnswerAndRetryWorksOnceTheServiceIsBack() throws Exception {
        ui(() -> app.runAction((byte) 39));
        GameScreen portal = WebClient.client.page;
        assertEquals(1, portal.pageType);
        // Waits for the screen to reach state 99 and for the browser to be back on display before
        // its resultCode is read.
        waitFor(() -> state(portal) == 99 && shown() == app);
        assertEquals(0, portal.resultCode);
        assertEquals("portal", app.getCurrentPage().getDocument().getTitle());
        // Takes the digits between the last ":" and the trailing "/", e.g. a URL ending ":5000/"
        // gives 5000, so a new server can later bind the same port.
        int port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/", "$1"));
        // With the server down, the account request fails, so the screen ends with resultCode 1
        // and stays on display.
        server.stop();
        ui(() -> app.openUrlAt("ext:fresh_us_data", 0));
        GameScreen account = WebClient.client.page;
        waitFor(() -> state(account) == 99);
        assertEquals(1, account.resultCode);
        assertSame(account, shown());
        // After a one second pause, the screen is painted into an offscreen image whose pixels are
        // searched for one exact RGB value.
        Thread.sleep(1000);
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(account.getWidth(), account.getHeight());
        account.paint(new Graphics(shot.getGraphics()));
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        assertTrue("the retry screen draws its text", java.util.Arrays.stream(rgb).anyMatch(p -> (p & 0xffffff) == 0x9bd5f9));
        // The same port means the retry reaches the service at the URL the app already holds.
        server = new ServiceServer(port);
        ui(() -> account.keyPressed(-6));
        // The -6 press must replace the screen with a new one that ends with resultCode 0. The
        // only command the revived server then records is "user".
        waitFor(() -> WebClient.client.page != account && WebClient.client.page.resultCode == 0 && shown() == app);
        assertEquals("[user]", server.commands.toString());
    }

    @Test
    public void accountIsKeptSharedPagesListedAndCookiesDeleted() throws Exception {
        open(server.url(), "portal");
        ui(() -> app.openUrlAt("ext:fresh_us_data", 0));
        // The account request makes the server store the name under the session id the app keeps,
        // and the two are compared afterwards.
        waitFor(() -> server.accounts.containsKey(Account.sessionId));
        assertEquals(server.accounts.get(Account.sessionId), Account.userName);
        ui(() -> app.runAction((byte) 39));
        waitFor(() -> shown() == app && "portal".equals(app.getCurrentPage().getDocument().getTitle())
                && app.getCurrentPage().getDocument().getSource().indexOf(Account.userName) != -1);
        WebServer web = new WebServer();
        web.page("/a.html", "<html><head><title>Shared A</title></head><body><p>a</p></body></html>");
        open(web.url("/a.html"), "Shared A");
        // Action 31 on the loaded page must reach the "share" page, whose links must include that
        // page's URL.
        ui(() -> app.runAction((byte) 31));
        waitFor(() -> "share".equals(app.getCurrentPage().getDocument().getTitle()));
        web.stop();
        assertTrue(links(app.getCurrentPage().getDocument()).contains(web.url("/a.html")));
        // A cookie from the service must exist before deletion, otherwise the empty cookie string
        // checked at the end would prove nothing.
        assertTrue(CookieHelper.getCookies(server.url()).length() > 0);
        // Cleared so that the wait below sees only the commands sent by the deletion.
        server.commands.clear();
        ui(() -> app.runAction((byte) 34));
        waitFor(() -> shown() instanceof List);
        List flags = (List) shown();
        // On the event thread, only index 4 is left selected, and then the non-public OK command
        // is run against the list.
        ui(() -> {
            for (int i = 0; i < flags.size(); i++) {
                flags.setSelectedIndex(i, i == 4);
            }
            app.commandAction((javax.microedition.lcdui.Command) field("flagsOkCommand"), flags);
        });
        waitFor(() -> server.commands.contains("delck"));
        assertEquals(0, server.cookies.size());
        assertEquals("", CookieHelper.getCookies(server.url()));
    }

    /** The token was written under one name (userHash) and read back under another (sessionId). */
    @Test
    public void accountSurvivesTheSavedState() throws Exception {
        // The shared Account values are kept here and written back at the end, since other tests
        // in the same JVM read them.
        String[] kept = {Account.userName, Account.sessionId};
        Account.userName = "user9";
        Account.sessionId = "token9";
        // saveState is not public, so it is looked up by reflection and called with true.
        java.lang.reflect.Method save = MainApp.class.getDeclaredMethod("saveState", boolean.class);
        save.setAccessible(true);
        save.invoke(app, Boolean.TRUE);
        // Both fields are blanked so that the values checked next can only come from restoreState.
        Account.userName = Account.sessionId = "";
        app.restoreState();
        assertEquals("user9", Account.userName);
        assertEquals("token9", app.getToken());
        Account.userName = kept[0];
        Account.sessionId = kept[1];
    }

    /** Search engines, start page links and allowed hosts came from nothing but the saved state. */
    @Test
    public void theServiceDataComesWithTheAccountAndASearchOpensItsEngine() throws Exception {
        WebServer web = new WebServer();
        web.page("/find", "<html><head><title>found</title></head><body><p>f</p></body></html>");
        // The search page is reached through the host name "localhost", the host the service data
        // lists, rather than through 127.0.0.1.
        String other = web.url("/find").replace("127.0.0.1", "localhost");
        // Data lines the service returns with the account: an allowed host, a start-page link, and
        // a search engine whose %s receives the query.
        server.data.add("host=localhost");
        server.data.add("nav=Found\t" + other);
        server.data.add("engine=Web\t" + other + "?q=%s");
        open(server.url(), "portal");
        ui(() -> app.openUrlAt("ext:fresh_us_data", 0));
        waitFor(() -> app.getController().getSearchTemplate() != null && shown() == app);
        // The host must be allowed by Protocol and the controller must hold pending data once the
        // account answer is applied.
        assertTrue(Protocol.contains(other) && app.getController().hasPending());
        ui(() -> app.runAction((byte) 5));
        waitFor(() -> shown() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) shown();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("cats");
        ui(() -> app.commandAction((javax.microedition.lcdui.Command) field("formOkCommand"), form));
        waitFor(() -> "found".equals(app.getCurrentPage().getDocument().getTitle()));
        // "cats" replaced %s in the engine template, giving the request /find?q=cats.
        assertEquals("/find?q=cats", web.last("/find").uri);
        web.stop();
        // With no data from the service, the next account request must clear both the search
        // template and the pending state.
        server.data.clear();
        ui(() -> app.openUrlAt("ext:fresh_us_data", 0));
        waitFor(() -> app.getController().getSearchTemplate() == null && !app.getController().hasPending());
    }

    /** Every service answer was kept under the service address, so the service link showed the last one. */
    @Test
    public void theServiceLinkAsksAgainAfterAnotherCommandsAnswer() throws Exception {
        // Opening the service address after another command's page must show the "portal" title
        // again, which open waits for.
        open("u:bsc", "favo");
        open(server.url(), "portal");
    }

    /** Zoom on: the zoom list's pick is asked of the service and its image shown, larger for 300% than for 100%. */
    @Test
    public void theZoomListShowsTheServicesImageOfThePage() throws Exception {
        WebServer web = new WebServer();
        web.page("/z.html", "<html><head><title>Z</title></head><body><p>z</p></body></html>");
        // The zoom mode is saved and put back in finally, since it is static state that other
        // tests share.
        byte zoom = ResourceStore.zoomMode;
        ResourceStore.zoomMode = 1;
        int[] widths = new int[2];
        try {
            // Opens the page and picks entries 0 and 1 of the zoom list in turn. The second pick
            // must produce a wider image, and each pick must send exactly one fullimg command.
            for (int pick = 0; pick < 2; pick++) {
                open(web.url("/z.html"), "Z");
                ui(() -> app.runAction((byte) 36));
                waitFor(() -> shown() instanceof List);
                List list = (List) shown();
                // Copied into an effectively final local so that the lambda can use it.
                int index = pick;
                ui(() -> {
                    list.setSelectedIndex(index, true);
                    app.commandAction((javax.microedition.lcdui.Command) field("openCommand"), list);
                });
                waitFor(() -> app.getCurrentPage().getDocument().imageWidth > 0);
                widths[pick] = app.getCurrentPage().getDocument().imageWidth;
            }
        } finally {
            ResourceStore.zoomMode = zoom;
            web.stop();
        }
        assertTrue(widths[1] > widths[0]);
        assertEquals("[fullimg, fullimg]", server.commands.toString());
    }

    /**
     * Reads a non-public MainApp field by name; tests use it to reach command objects the app does
     * not expose.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = MainApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }
}

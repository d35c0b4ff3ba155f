/*
 * Loads pages from a local WebServer and checks that the browser shows them, keeps its page
 * history and applies cookies. pages builds a PNG and two linked pages once for the whole class.
 * Each test opens a page of its own, which closeTab removes afterwards. await(path) polls until
 * the current document has that URL, has a title and its page has finished loading, then asserts
 * the URL. typeUrl drives the address box through its TextBox and first command, as a user would.
 */
package unnamed;

import static unnamed.StartTest.keys;
import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OpenPageTest {
    static MainApp app;
    static WebServer web;

    @BeforeClass
    public static void pages() throws Exception {
        app = StartTest.start();
        web = new WebServer();
        // A blank 20 by 10 PNG made with ImageIO, so the image record's size can be checked
        // against known numbers.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        web.page("/img.png", "image/png", png.toByteArray());
        StringBuilder lines = new StringBuilder();
        // Sixty paragraphs push the end anchor far down, so scrolling to it gives a scrollY well
        // above 500.
        for (int i = 0; i < 60; i++) lines.append("<p>line ").append(i).append("</p>");
        web.page("/one.html", "<html><head><title>One</title></head><body><p>First page</p><img src=\"img.png\" alt=\"pic\"/>"
                + "<a href=\"two.html\">to two</a> <a href=\"#end\">to end</a>" + lines + "<a name=\"end\">End</a></body></html>");
        // Links to one.html with a fragment, to test scrolling to an anchor on a page that loads
        // later.
        web.page("/two.html", "<html><head><title>Two</title></head><body><p>Second page</p><a href=\"one.html#end\">to one's end</a></body></html>");
    }

    @AfterClass
    public static void stop() {
        web.stop();
    }

    /**
     * Assigned inside the UI lambda in openTab, so it must be a field.
     */
    Renderer tab;

    /** Each test works in a page of its own, closed afterwards, so the start page stays shown. */
    @Before
    public void openTab() throws Exception {
        ui(() -> tab = app.openPage((byte) 0, null, (byte) 4));
    }

    @After
    public void closeTab() throws Exception {
        ui(() -> app.closePage(app.tabs.indexOf(tab)));
    }

    static Context doc() {
        return app.getCurrentPage().getDocument();
    }

    static Context await(String path) throws Exception {
        // At most 100 polls 50 ms apart. The loop also waits for loading to end, so a title that
        // arrives early does not stop it too soon.
        for (int i = 0; i < 100 && !(web.url(path).equals(doc().getUrl()) && doc().getTitle() != null && !app.getCurrentPage().isLoading()); i++) {
            Thread.sleep(50);
        }
        // Fails the test on timeout instead of returning a document for the wrong address.
        assertEquals(web.url(path), doc().getUrl());
        return doc();
    }

    /** Opens the URL box by its action, types text and presses its first (OK) command. */
    static void typeUrl(byte action, String text) throws Exception {
        ui(() -> app.runAction(action));
        // Waits up to about one second, 40 sleeps of 25 ms, for the editor to appear.
        for (int i = 0; i < 40 && !(Display.getDisplay(WebClient.client).getCurrent() instanceof TextBox); i++) Thread.sleep(25);
        TextBox box = (TextBox) Display.getDisplay(WebClient.client).getCurrent();
        // Reflection reaches the non-public getCommands, and the command at index 0 is treated as
        // OK.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Command ok = (Command) ((Vector) m.invoke(box)).elementAt(0);
        box.setString(text);
        ui(() -> app.commandAction(ok, box));
    }

    /**
     * Joins the strings stored at urlOffset in each element record whose type byte is T_TEXT.
     */
    static String texts(Context c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.elements.size(); i++) {
            byte[] r = (byte[]) c.elements.elementAt(i);
            if (r[0] == Context.T_TEXT) sb.append(ByteUtil.readString(r, Context.urlOffset, 0));
        }
        return sb.toString();
    }

    @Test
    public void openPageFromUrlBox() throws Exception {
        typeUrl((byte) 2, web.url("/one.html"));
        Context one = await("/one.html");
        // After OK the app's own canvas is on screen again, not the editor.
        assertSame(app, Display.getDisplay(WebClient.client).getCurrent());
        assertEquals("One", one.getTitle());
        assertTrue(texts(one).contains("First page"));
        byte[] img = null;
        // Takes the first content record whose type byte is T_IMG. If there is none, img stays
        // null and the width check fails.
        for (int i = 0; i < one.content.size() && img == null; i++) {
            if (((byte[]) one.content.elementAt(i))[0] == Context.T_IMG) img = (byte[]) one.content.elementAt(i);
        }
        assertEquals(20, ByteUtil.width(img));
        assertEquals(10, ByteUtil.height(img));
        assertNotNull(MainApp.decodeImage(one, 0, new int[] {20, 10}));

        int requests = web.requests.size();
        // A host with a space and a port above 65535 are both invalid, so neither may send a
        // request or replace the shown document.
        typeUrl((byte) 2, "http://exa mple.com/one.html");
        typeUrl((byte) 2, "http://127.0.0.1:99999/one.html");
        Thread.sleep(300);
        assertEquals(requests, web.requests.size());
        assertSame(one, doc());

        // action 63 opens the typed URL in a page of its own
        int tabs = app.tabs.size();
        typeUrl((byte) 63, web.url("/two.html").substring("http://".length()));
        assertEquals("Two", await("/two.html").getTitle());
        assertEquals(tabs + 1, app.tabs.size());
        // Closes the extra page so only this test's own page is left for closeTab.
        ui(() -> app.closePage(app.selectedIndex));
    }

    @Test
    public void followLinksBackForwardAndAnchor() throws Exception {
        ui(() -> app.openUrl(web.url("/one.html")));
        Context one = await("/one.html");
        // With -2 (DOWN in PagesMenusDisplayTest) the focus moves to the link to two.html, and -5
        // (FIRE) follows it.
        keys(app, -2);
        keys(app, -5);
        await("/two.html");
        keys(app, -6);
        // Going back with -6 returns the same Context object, so the earlier page is kept and not
        // rebuilt.
        assertSame(one, await("/one.html"));
        ui(() -> app.runAction((byte) 11));
        // Action 11 goes to two.html again, and action 12 brings back the same Context for
        // one.html.
        await("/two.html");
        ui(() -> app.runAction((byte) 12));
        assertSame(one, await("/one.html"));

        int requests = web.requests.size();
        // Resets focus and scroll so the next two DOWN presses land on the anchor link from the
        // top of the page.
        one.focusIndex = -1;
        one.scrollY = 0;
        keys(app, -2);
        keys(app, -2);
        // Moving focus between links near the top must not scroll.
        assertEquals(0, one.scrollY);
        keys(app, -5);
        assertSame(one, doc());
        assertTrue(one.scrollY > 500);
        // Following an in-page anchor makes no request and keeps the same document.
        assertEquals(requests, web.requests.size());
    }

    @Test
    public void faultsMended() throws Exception {
        // a link to an anchor of another page scrolls there once that page has loaded
        ui(() -> app.openUrl(web.url("/two.html")));
        await("/two.html");
        keys(app, -2);
        keys(app, -5);
        // The scroll is applied once the target page has loaded, so the check waits before reading
        // it.
        Thread.sleep(300);
        assertTrue(await("/one.html").scrollY > 500);

        // a cookie's path matches whole segments only
        web.cookies.put("/c1/a.html", "k=1; Path=/c1");
        for (String path : new String[] {"/c1/a.html", "/c1/b.html", "/c10/b.html"}) {
            web.page(path, "<html><head><title>C</title></head><body></body></html>");
            ui(() -> app.openUrl(web.url(path)));
            await(path);
        }
        // String.valueOf turns a missing header list into the text null, so both checks work when
        // no Cookie header was sent.
        assertTrue(String.valueOf(web.last("/c1/b.html").headers.get("Cookie")).contains("k=1"));
        // Path /c1 must not match /c10, because the match has to end at a segment boundary.
        assertFalse(String.valueOf(web.last("/c10/b.html").headers.get("Cookie")).contains("k=1"));
    }

    /** A page of one's own: an id anchor, its size, the font size menu, zoom from the settings page and the cursor mode. */
    @Test
    public void idAnchorSizeFontZoomAndCursorOnAFetchedPage() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 40; i++) lines.append("<p>line ").append(i).append("</p>");
        String html = "<html><head><title>Three</title></head><body>" + lines + "<h3 id=\"sec2\">Two</h3>"
                + "<p><a href=\"two.html\">to the second page</a></p>" + lines + "</body></html>";
        web.page("/three.html", html);
        ui(() -> app.openUrl(web.url("/three.html#sec2")));
        // await is given the path without #sec2, so the stored URL must not keep the fragment.
        Context three = await("/three.html");
        Thread.sleep(300);
        assertTrue(three.scrollY > 500);
        // The page is plain ASCII, so its char count equals its byte count.
        assertEquals(html.length(), three.getSize());

        // A one-element-per-value array, so the lambdas run on the UI can hand their results back.
        int[] height = new int[2];
        ui(() -> height[0] = three.measure());
        PagesMenusDisplayTest.menu(app, 5, 5, 0);
        ui(() -> height[1] = three.measure());
        PagesMenusDisplayTest.menu(app, 5, 5, 1);
        // Per theFontSizeMenuChangesTheFont, entry 5, 5, 0 enlarges the font and 5, 5, 1 restores
        // it, so the page must measure taller under the first.
        assertTrue(height[1] > height[0]);

        // The first pass toggles the zoom setting and expects the menu entry to show a List. The
        // second pass toggles it back and expects no List, leaving the setting as it was.
        for (int on = 1; on >= 0; on--) {
            PagesMenusDisplayTest.menu(app, 5, 0);
            PagesMenusDisplayTest.focusField(app, "ext:zoomMode");
            keys(app, -5);
            PagesMenusDisplayTest.menu(app, 0);
            keys(app, -6);
            assertSame(three, doc());
            // The menu position depends on Device.hasExtendedMenu, so the same entry is reached on
            // both layouts.
            PagesMenusDisplayTest.menu(app, 4, Device.hasExtendedMenu() ? 3 : 1);
            Displayable list = Display.getDisplay(WebClient.client).getCurrent();
            assertEquals(on == 1, list instanceof javax.microedition.lcdui.List);
            if (on == 1) ui(() -> app.commandAction(app.cancelCommand, list));
        }

        PagesMenusDisplayTest.menu(app, 5, 4, 1);
        // Cursor mode is switched off in finally, so later tests do not start in it.
        try {
            keys(app, -4);
            // One RIGHT press moves the cursor to x = 8.
            assertEquals(8, three.cursorX);
            // Presses DOWN at most 10 times until the focused record is a link, then follows it.
            for (int i = 0; i < 10 && (three.getFocusedData() == null || !Context.isLink(three.getFocusedData()[0])); i++) keys(app, -2);
            keys(app, -5);
            await("/two.html");
        } finally {
            PagesMenusDisplayTest.menu(app, 5, 4, 0);
        }
    }
}

/*
 * Drives the app's menus, page tabs, display settings and key labels through key and pointer
 * events, then checks the results on the canvas and in static state. menu walks the soft key menu
 * by index, focusField moves the focus to a named settings field, and toggleFullScreen combines
 * both with a save. pixel paints the app into an offscreen Image to read one colour. The After
 * method clears the page, runs three reset actions and turns full screen off, so the next test
 * starts from the same look. The first test to call open starts a shared WebServer, and stopServer
 * stops it at the end.
 */
package unnamed;

import static unnamed.StartTest.keys;
import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

public class PagesMenusDisplayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, MENU = -7;
    static WebServer web;

    /** Opens the right soft key's menu and picks, level by level, the entry at each index. */
    static void menu(MainApp app, int... path) throws Exception {
        // Worked example: menu(app, 5, 0) presses MENU, five DOWN and FIRE, then FIRE again for
        // the first entry of the submenu.
        keys(app, MENU);
        for (int index : path) {
            for (int i = 0; i < index; i++) {
                keys(app, DOWN);
            }
            keys(app, FIRE);
        }
    }

    static String open(MainApp app, String name) throws Exception {
        // Started lazily so tests that load no page create no server. stopServer stops it once
        // after all tests.
        if (web == null) {
            web = new WebServer();
        }
        web.page("/" + name + ".html", "<html><head><title>" + name + "</title></head><body><p>" + name + "</p></body></html>");
        String url = web.url("/" + name + ".html");
        ui(() -> app.openUrl(url));
        // Polls up to about five seconds for the title, which is the page's name.
        for (int i = 0; i < 100 && !name.equals(app.getCurrentPage().getDocument().getTitle()); i++) {
            Thread.sleep(50);
        }
        assertEquals(name, app.getCurrentPage().getDocument().getTitle());
        return url;
    }

    static int pixel(MainApp app, int x, int y) throws Exception {
        Image img = Image.createImage(app.getWidth(), app.getHeight());
        ui(() -> {
            // Cleared on the UI before paint runs.
            app.dirtyFlags = 0;
            app.paint(img.getGraphics());
        });
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Focuses the settings page's field of that name. */
    static void focusField(MainApp app, String name) throws Exception {
        Context doc = app.getCurrentPage().getDocument();
        int target = -1;
        for (int i = 0; i < doc.formData.entries.size(); i++) {
            // Each entry holds the field's name at index 0 and its element at index 2. The target
            // is that element's place in doc.elements, and the last entry with a matching name
            // wins.
            Object[] f = (Object[]) doc.formData.entries.elementAt(i);
            if (name.equals(f[0])) {
                target = doc.elements.indexOf(f[2]);
            }
        }
        // Presses DOWN at most 120 times. If the name is absent, target stays -1 and the assert
        // reports it.
        for (int i = 0; i < 120 && doc.focusIndex != target; i++) {
            keys(app, DOWN);
        }
        assertEquals(target, doc.focusIndex);
    }

    /** Tools (6th entry), then settings (1st): the settings page; its own menu's first entry saves. */
    static void toggleFullScreen(MainApp app) throws Exception {
        menu(app, 5, 0);
        focusField(app, "ext:bs_full_screen");
        // FIRE on the focused option field toggles it. Menu entry 0 then saves, and BACK leaves
        // the settings page.
        keys(app, FIRE);
        menu(app, 0);
        keys(app, BACK);
    }

    @After
    public void leaveOnePageAndTheDefaultLook() throws Exception {
        MainApp app = StartTest.start();
        ui(() -> {
            app.getCurrentPage().clear();
            app.runAction((byte) 25);
            app.runAction((byte) 67);
            app.runAction((byte) 1);
        });
        // Full screen is a saved setting that the actions above leave as it is, so it is toggled
        // back through the settings page.
        if (ResourceStore.fullScreen) {
            toggleFullScreen(app);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void twoPagesShowInTheTabBarSwitchAndCloseOneLeavingTheOther() throws Exception {
        MainApp app = StartTest.start();
        String a = open(app, "pa");
        menu(app, 1, 0);
        String b = open(app, "pb");
        assertEquals(2, app.tabs.size());
        // Colour table entry 131 is compared with points at a quarter and at three quarters of the
        // width, 4 pixels down. Neither point may show that plain colour once two pages are open.
        int bar = ResourceStore.colors[131];
        assertTrue(pixel(app, app.getWidth() / 4, 4) != bar && pixel(app, app.getWidth() * 3 / 4, 4) != bar);

        // UP moves the focus to the tab bar, and LEFT there selects the first page.
        keys(app, UP);
        keys(app, LEFT);
        assertEquals(a, app.getCurrentPage().getDocument().getUrl());
        ui(() -> {
            // A tap near the right edge of the tab bar selects the second page.
            app.pointerPressed(app.getWidth() - 4, 4);
            app.pointerReleased(app.getWidth() - 4, 4);
        });
        assertSame(app.tabs.elementAt(1), app.getCurrentPage());

        // Action 62 closes the current page, the second one, leaving the first shown.
        ui(() -> app.runAction((byte) 62));
        assertEquals(1, app.tabs.size());
        assertEquals(a, app.getCurrentPage().getDocument().getUrl());
    }

    @Test
    public void theMainMenuOpensASubmenuAndRunsTheSettingsEntry() throws Exception {
        MainApp app = StartTest.start();
        Renderer page = app.getCurrentPage();
        menu(app, 5);
        // menu(app, 5) stops with the submenu open and focused on its first entry. FIRE on that
        // entry closes the panel and opens a new page.
        assertSame(app.firstPanel, page.popupMenu);
        assertEquals(1, app.firstPanel.state);
        keys(app, FIRE);
        assertEquals(0, app.firstPanel.state);
        Renderer settings = app.getCurrentPage();
        assertNotEquals(page, settings);
        assertEquals(StringTable.get(273), settings.getDocument().getTitle());
    }

    @Test
    public void fullScreenThemesAndBacklightChangeWhatIsShown() throws Exception {
        MainApp app = StartTest.start();
        open(app, "pd");
        int titleBar = pixel(app, 2, 2);
        toggleFullScreen(app);
        // Full screen must change what is drawn at the top left corner.
        assertNotEquals(titleBar, pixel(app, 2, 2));

        int light = pixel(app, 2, app.getHeight() / 2);
        menu(app, 5, 3, 1);
        int dark = pixel(app, 2, app.getHeight() / 2);
        // Compares the low byte, the blue channel, of a point halfway down the page before and
        // after the theme entry.
        assertTrue(Integer.toHexString(light) + " " + Integer.toHexString(dark), (dark & 0xff) < (light & 0xff));

        menu(app, 5, 0);
        focusField(app, "ext:bs_backlight");
        // FIRE opens the field's choices, two DOWN presses reach the third, and FIRE picks it.
        // That is why backlightLevels[2] is expected.
        keys(app, FIRE);
        keys(app, DOWN);
        keys(app, DOWN);
        keys(app, FIRE);
        menu(app, 0);
        // Waits up to about three seconds for the saved level to reach DeviceControl.
        for (int i = 0; i < 30 && DeviceControl.lastLevel != MainApp.backlightLevels[2]; i++) {
            Thread.sleep(100);
        }
        assertEquals(MainApp.backlightLevels[2], DeviceControl.lastLevel);
        keys(app, BACK);
    }

    /** Keys the focused tab bar acted on reached the page too: right also turned the start page's card. */
    @Test
    public void keysTheTabBarTakesDoNotReachThePage() throws Exception {
        MainApp app = StartTest.start();
        Context start = app.getCurrentPage().getDocument();
        int card = start.currentIndex;
        menu(app, 1, 0);
        open(app, "pe");
        keys(app, UP);
        keys(app, LEFT);
        // UP and LEFT on the tab bar switch to the start page without turning its card.
        assertSame(start, app.getCurrentPage().getDocument());
        keys(app, RIGHT);
        assertEquals("pe", app.getCurrentPage().getDocument().getTitle());
        // RIGHT was taken by the tab bar to switch pages, so the start page's card index did not
        // change.
        assertEquals(card, start.currentIndex);
    }

    /** The font size submenu set a value nothing reads. */
    @Test
    public void theFontSizeMenuChangesTheFont() throws Exception {
        MainApp app = StartTest.start();
        int bar = MainApp.barHeight;
        menu(app, 5, 5, 0);
        // Entry 5, 5, 0 sets fontSize to 2 and the bar grows with the font, while 5, 5, 1 brings
        // the bar back to its old height.
        assertEquals(2, Resources.fontSize);
        assertTrue(MainApp.barHeight > bar);
        menu(app, 5, 5, 1);
        assertEquals(bar, MainApp.barHeight);
    }

    /** Help > 402 did nothing: Protocol.showDetails was empty. */
    @Test
    public void theDetailsEntryShowsTheCurrentPagesTitleAndAddress() throws Exception {
        MainApp app = StartTest.start();
        String url = open(app, "pf");
        // menu(app, 6, 3) picks the fourth entry of the seventh menu, which opens a page titled by
        // string 402.
        menu(app, 6, 3);
        Context details = app.getCurrentPage().getDocument();
        assertEquals(StringTable.get(402), details.getTitle());
        // The details page must name the page's title and link to its address.
        assertTrue(details.getSource().indexOf("pf") != -1 && ServiceTest.links(details).contains(url));
    }

    /** ext:delete_theme:N left the deleted theme in use: ResourceStore.setLevel was empty. */
    @Test
    public void deletingTheThemeInUseGoesBackToTheFirst() throws Exception {
        MainApp app = StartTest.start();
        open(app, "pg");
        int light = pixel(app, 2, app.getHeight() / 2);
        // Applying theme 1 must change the page's colour at the sampled point. Deleting it must
        // bring back the colour seen before.
        ui(() -> app.openUrl("ext:use_theme:1"));
        assertNotEquals(light, pixel(app, 2, app.getHeight() / 2));
        ui(() -> app.openUrl("ext:delete_theme:1"));
        assertEquals(light, pixel(app, 2, app.getHeight() / 2));
    }

    /** The quick key screen showed no labels: ResourceStore.label answered null for every key. */
    @Test
    public void aMappedKeyIsLabelledWithTheMenuEntryOfItsAction() throws Exception {
        StartTest.start();
        Keys.keyMap = new java.util.Hashtable();
        // The key '1', code 49, is mapped to action 4.
        Keys.keyMap.put(new Integer('1'), new Short((short) 4));
        try {
            // Keys are passed as -1000 minus the key code, so '1' becomes -1049. A mapped key is
            // labelled with string 6, and the unmapped '3' gets null.
            assertEquals(StringTable.get(6), ResourceStore.label((short) (-1000 - '1')));
            assertEquals(null, ResourceStore.label((short) (-1000 - '3')));
        } finally {
            // Reset in finally so the test map does not stay in place for other tests.
            Keys.keyMap = null;
        }
    }
}

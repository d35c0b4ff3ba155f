/*
 * Shared helpers start the MIDlet once per JVM in MicroEmulator's headless mode and run test steps
 * on the display's event thread; a test checks that the start page shows links. ui queues a step
 * with callSerially, blocks until it has run and rethrows its exception, and keys and type are
 * built on it. start reuses a running MIDlet and waits until it is ready and on display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
    interface Step {
        void run() throws Exception;
    }

    /** Runs a user step on the emulator's event thread, as keys and commands arrive. */
    static void ui(Step step) throws Exception {
        // One-element arrays let the lambda on the event thread hand its result back to the
        // waiting caller.
        Exception[] error = new Exception[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(WebClient.client).callSerially(() -> {
            try {
                step.run();
            } catch (Exception e) {
                error[0] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        // Waits in 10 s slices until done is set, so a step that never finishes keeps the caller
        // waiting.
        synchronized (done) {
            while (!done[0]) {
                done.wait(10000);
            }
        }
        // A fixed 150 ms pause follows every step before the caller reads any results.
        Thread.sleep(150);
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** Presses and releases each key as the phone delivers it. */
    static void keys(MainApp app, int... codes) throws Exception {
        for (int code : codes) {
            ui(() -> {
                app.keyPressed(code);
                app.keyReleased(code);
            });
        }
    }

    /** Types text into the text box the browser shows and confirms it with the given command. */
    static void type(MainApp app, javax.microedition.lcdui.Command ok, String text) throws Exception {
        ui(() -> {
            javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Display.getDisplay(WebClient.client).getCurrent();
            box.setString(text);
            app.commandAction(ok, box);
        });
    }

    /** Starts the MIDlet as the README does and waits for the browser to show. */
    static MainApp start() throws Exception {
        // The emulator is launched only when no MIDlet exists yet, so repeated calls and other
        // test classes share one.
        if (WebClient.app == null) {
            Headless.main(new String[] {"--usesystemclassloader", WebClient.class.getName()});
        }
        // Polls every 100 ms for up to 30 s, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MainApp app = WebClient.app;
            if (app != null && WebClient.client.ready
                    && Display.getDisplay(WebClient.client).getCurrent() == app) {
                return app;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the browser did not show");
    }

    @Test
    public void startShowsTheBrowserWithItsStartPage() throws Exception {
        MainApp app = start();
        assertSame(WebClient.current, app);
        Context page = app.getCurrentPage().getDocument();
        assertEquals("ext:startpage", page.getUrl());
        // Waits up to 10 s for the start page to get its items.
        for (int i = 0; i < 100 && page.items.size() == 0; i++) {
            Thread.sleep(100);
        }
        // Element 2 of the current item's record is the card's Context, whose element records are
        // counted as links by their first byte.
        Context card = (Context) ((Object[]) page.items.elementAt(page.currentIndex))[2];
        int links = 0;
        for (int i = 0; i < card.elements.size(); i++) {
            if (Context.isLink(((byte[]) card.elements.elementAt(i))[0])) {
                links++;
            }
        }
        assertTrue("start page links: " + links, links > 0);
    }
}

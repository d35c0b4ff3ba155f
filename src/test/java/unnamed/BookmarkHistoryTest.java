package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class BookmarkHistoryTest {
    static Vector links(Context c) {
        Vector v = new Vector();
        for (int i = 0; i < c.elements.size(); i++) {
            byte[] r = (byte[]) c.elements.elementAt(i);
            if (r[0] == Context.T_LINK) v.addElement(ByteUtil.readString(r, Context.urlOffset, 0));
        }
        return v;
    }
    interface Step { void run() throws Exception; }
    static void ui(Step s) throws Exception {
        final Exception[] err = new Exception[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(WebClient.client).callSerially(() -> {
            try { s.run(); } catch (Exception e) { err[0] = e; }
            synchronized (done) { done[0] = true; done.notifyAll(); }
        });
        synchronized (done) { while (!done[0]) done.wait(10000); }
        if (err[0] != null) throw err[0];
    }
    static void load(MainApp app, String url) throws Exception {
        ui(() -> app.openUrl(url));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            Context d = app.getCurrentPage().getDocument();
            if (d != null && url.equals(d.getUrl()) && d.getTitle() != null) return;
        }
        System.out.println("not loaded " + url + " now " + app.getCurrentPage().getDocument().getUrl());
    }
    static MainApp restart(MainApp app) throws Exception {
        ui(() -> app.runAction((byte) -127));
        Thread.sleep(500);
        MainApp.cacheList.removeAllElements();
        WebClient.app = null;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(false);
        MainApp next = StartTest.start();
        System.out.println("rms=" + org.microemu.MIDletBridge.getRecordStoreManager().getClass() + " stores=" + java.util.Arrays.toString(RecordStore.listRecordStores()));
        return next;
    }
    static void dump(String s) {
        System.out.println(s + " cacheList=" + MainApp.cacheList.size());
        for (int i = 0; i < MainApp.cacheList.size(); i++) System.out.println(" h " + ((TreeNode) MainApp.cacheList.elementAt(i)).url + " " + ((TreeNode) MainApp.cacheList.elementAt(i)).title);
    }
    @Test
    public void explore() throws Exception {
        MainApp app = StartTest.start();
        WebServer web = new WebServer();
        for (String p : new String[] {"a", "b", "c", "d"})
            web.page("/" + p + ".html", "<html><head><title>Page " + p + "</title></head><body><p>" + p + "</p></body></html>");
        load(app, web.url("/a.html"));
        ui(() -> app.runAction((byte) 13));
        ui(() -> app.getCurrentPage().close());
        load(app, web.url("/b.html"));
        load(app, web.url("/c.html"));
        ui(() -> app.runAction((byte) 13));
        ui(() -> app.getCurrentPage().close());
        dump("before");
        MainApp app2 = restart(app);
        System.out.println("restarted " + (app2 != app) + " favs=" + FavoriteStore.items().size());
        dump("after restart");
        load(app2, web.url("/d.html"));
        dump("after d");
        ui(() -> app2.runAction((byte) 8));
        Thread.sleep(300);
        Context d = app2.getCurrentPage().getDocument();
        System.out.println("after 8: " + d.getUrl() + " links=" + links(d));
        dump("after history page");
        ui(() -> app2.runAction((byte) 2));
        Thread.sleep(300);
        System.out.println("shown " + Display.getDisplay(WebClient.client).getCurrent());
        ui(() -> app2.showBrowser());
        Thread.sleep(300);
        dump("after url box");
        web.stop();
    }
}

/*
 * Checks downloads, descriptors, batch downloads, the file browser and saved pages through one
 * MainApp. Content comes from a local WebServer, and files go to a MicroEmulator file system
 * rooted in a temporary folder with the roots c and e. setUp records the tabs and the start page.
 * Before each test, backToStart closes the tabs and child pages added since and steps the start
 * tab back to its first document. The helpers read the shown Context: focus presses keys until the
 * focused part matches, rows and text collect its records and elements, and waitFor polls each
 * condition for up to ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.keys;
import static unnamed.StartTest.type;
import static unnamed.StartTest.ui;

import cn.uc.application.app.WebClient;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/** Jobs 8-10: downloads, descriptors and batches, the file browser, saved pages. */
public class DownloadFileTest {
    /**
     * Key codes passed to keys: up, down, fire and the right soft key.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;
    static MainApp app;
    static WebServer web;
    static File root;
    /**
     * Holds a clone, so tabs opened later do not appear in it; backToStart closes any tab not
     * found here.
     */
    static Vector tabsBefore;
    static Renderer startTab;
    static Context startDoc;
    /**
     * 20480 bytes from a Random seeded with 7, so each run serves the same content and the
     * descriptor's size of 20480 matches it.
     */
    static byte[] bin = new byte[20480];

    @BeforeClass
    public static void setUp() throws Exception {
        app = StartTest.start();
        tabsBefore = (Vector) app.tabs.clone();
        startTab = app.getSelectedPage();
        startDoc = startTab.getDocument();
        // The file system that --impl org.microemu.cldc.file.FileSystem registers, rooted in a
        // temp folder with the roots c/ and e/.
        root = Files.createTempDirectory("fs").toFile();
        // c/dl and e exist up front so the tests can enter them in the browser and save into c/dl.
        new File(root, "c/dl").mkdirs();
        new File(root, "e").mkdir();
        HashMap<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getPath());
        new FileSystem().registerImplementation(config);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        new Random(7).nextBytes(bin);
        web = new WebServer();
        web.page("/f.bin", "application/octet-stream", bin);
    }

    /** Back to the tabs the browser had, without child pages, on the tab and page it showed. */
    @Before
    public void reset() throws Exception {
        ui(DownloadFileTest::backToStart);
    }

    static void backToStart() {
        // Runs from the end because closing a tab shifts the ones after it down.
        for (int i = app.tabs.size() - 1; i >= 0; i--) {
            if (!tabsBefore.contains(app.tabs.elementAt(i))) {
                app.closePage(i);
            }
        }
        for (int i = 0; i < app.tabs.size(); i++) {
            Renderer tab = (Renderer) app.tabs.elementAt(i);
            if (tab.subPage != null) {
                tab.subPage.close();
            }
        }
        // If the start tab is no longer listed, indexOf gives -1 and Math.max selects the first
        // tab instead.
        app.selectedIndex = Math.max(0, app.tabs.indexOf(startTab));
        // Steps back through history until the start document shows again or moveHistory reports
        // no further step.
        while (startTab.getDocument() != startDoc && startTab.moveHistory((byte) -1)) {
        }
        Display.getDisplay(WebClient.client).setCurrent(app);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ui(DownloadFileTest::backToStart);
        web.stop();
    }

    /**
     * Picks c, then dl, in the browser reached from the save form. After the -121 action with 100,
     * Account.currentDir must be /c/dl/. The test then checks the saved bytes and that the
     * download screen lists the finished item.
     */
    @Test
    public void aLinkedFileIsSavedIntoThePickedFolderAndListedFinished() throws Exception {
        Account.currentDir = "/";
        web.page("/dl.html", "<html><body><a href=\"f.bin\">file</a></body></html>");
        ui(() -> app.openUrl(web.url("/dl.html")));
        focus(web.url("/f.bin"));
        keys(app, FIRE);
        focus("ext:add_dl/");
        keys(app, FIRE);
        waitFor(() -> "ext:dwsave".equals(doc().key));
        focus("dwurl");
        keys(app, FIRE);
        enter("c");
        enter("dl");
        ui(() -> app.handleAction((byte) -121, (byte) 100, null));
        waitFor(() -> "ext:dwsave".equals(doc().key));
        assertEquals("/c/dl/", Account.currentDir);
        focus("down");
        keys(app, FIRE);
        File saved = new File(root, "c/dl/f.bin");
        DownloadItem item = waitForItem("/c/dl/f.bin");
        assertArrayEquals(bin, Files.readAllBytes(saved.toPath()));
        assertTrue(app.getCurrentPage().content instanceof DownloadScreen);
        waitFor(() -> rows().contains(item.label()));
    }

    /**
     * The descriptor gives the object URL, name, vendor, size and description. text joins the
     * shown strings with bars, so each label number must be followed by its value, and the size of
     * 20480 must show as 20k.
     */
    @Test
    public void aDescriptorShowsItsInfoThenItsObjectDownloads() throws Exception {
        web.page("/g.bin", "application/octet-stream", bin);
        web.page("/g.dd", "application/vnd.oma.dd+xml", ("<?xml version=\"1.0\"?>"
                + "<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><type>application/octet-stream</type>"
                + "<size>20480</size><objectURI>" + web.url("/g.bin") + "</objectURI><name>Game</name>"
                + "<vendor>Acme</vendor><description>A game</description>"
                + "<installNotifyURI>" + web.url("/notify") + "</installNotifyURI></media>").getBytes());
        ui(() -> app.openUrl(web.url("/g.dd")));
        waitFor(() -> "ext:dwsave".equals(doc().key));
        String info = text(app.getSelectedPage().getDocument());
        assertTrue(info, info.contains("|494|Game|495|Acme|496|20k|") && info.contains("|499|A game|"));
        focus("down");
        keys(app, FIRE);
        // The object is saved under the descriptor's name, Game, in the folder Account.folder
        // gives for the current directory.
        String folder = Account.folder(Account.currentDir);
        waitForItem(folder + "Game");
        assertArrayEquals(bin, Files.readAllBytes(new File(root, folder + "Game").toPath()));
    }

    /**
     * Renames a.txt to b.txt through action -121 with 24 and the n field. Actions 23 and 21 must
     * then leave e/fb empty both on disk and in the listing.
     */
    @Test
    public void theFileBrowserListsRenamesAndDeletes() throws Exception {
        new File(root, "e/fb").mkdir();
        Files.write(new File(root, "e/fb/a.txt").toPath(), "hello".getBytes());
        FileBrowser.lastDirectory = "/";
        ui(() -> app.handleAction((byte) 44, (byte) -1, null));
        enter("e");
        enter("fb");
        assertEquals(Arrays.asList("...", "a.txt"), rows());
        focus("a.txt");
        ui(() -> app.handleAction((byte) -121, (byte) 24, null));
        focus("n");
        keys(app, FIRE);
        type(app, app.inputOkCommand, "b.txt");
        keys(app, RIGHT_SOFT);
        waitFor(() -> rows().equals(Arrays.asList("...", "b.txt")));
        focus("b.txt");
        ui(() -> app.handleAction((byte) -121, (byte) 23, null));
        ui(() -> app.handleAction((byte) -121, (byte) 21, null));
        waitFor(() -> rows().equals(Arrays.asList("...")));
        assertEquals(0, new File(root, "e/fb").list().length);
        // pasting the copied file once it is gone leaves no empty file behind
        focus("...");
        keys(app, FIRE);
        waitFor(() -> ((FileBrowser) app.getCurrentPage().content).path.endsWith("/e/"));
        // Action 3 in /e/ must end on an alert with the text 88 and create no e/b.txt, since the
        // source file no longer exists.
        ui(() -> app.handleAction((byte) -121, (byte) 3, null));
        waitFor(() -> Display.getDisplay(WebClient.client).getCurrent() instanceof Alert
                && "88".equals(((Alert) Display.getDisplay(WebClient.client).getCurrent()).getString()));
        assertFalse(new File(root, "e/b.txt").exists());
    }

    /**
     * Only the wait for a length under 100000 shows that the pre-filled file was replaced.
     * Afterwards the browser must open the saved page as a new page, with its text and title.
     */
    @Test
    public void aSavedPageOpensAgainWithItsText() throws Exception {
        Account.rootDir = "/";
        String folder = Account.folder(Account.rootDir);
        File saved = new File(root, folder + "Keep.uhtml");
        // an older, longer file of that name is replaced, not written over in part
        Files.write(saved.toPath(), new byte[100000]);
        web.page("/keep.html", "<html><head><title>Keep</title></head><body><p>Kept text</p></body></html>");
        ui(() -> app.openUrl(web.url("/keep.html")));
        waitFor(() -> "Keep".equals(doc().getTitle()));
        ui(() -> app.handleAction((byte) 64, (byte) -1, null));
        waitFor(() -> "ext:pagesave".equals(doc().key));
        focus("down");
        keys(app, FIRE);
        waitFor(() -> saved.length() < 100000);
        ui(() -> app.handleAction((byte) 71, (byte) -1, null));
        // Strips the folder's leading and trailing slash, so "/x/" gives "x"; enter opens one
        // level, so this expects a single-level folder.
        enter(folder.substring(1, folder.length() - 1));
        focus("Keep.uhtml");
        Renderer browser = app.getCurrentPage();
        keys(app, FIRE);
        waitFor(() -> app.getCurrentPage() != browser && text(doc()).contains("|Kept text|"));
        assertEquals("Keep", doc().getTitle());
    }

    /**
     * The batch string holds four '^'-separated url|name entries, two of them without a URL. After
     * file0 and file1 are fired, the named entries with URLs, one.bin and two.bin, must both
     * finish saving.
     */
    @Test
    public void aBatchSavesTheCheckedFiles() throws Exception {
        web.page("/b1.bin", "application/octet-stream", bin);
        ui(() -> app.openUrl("ext:uc_dw_batch:" + web.url("/b1.bin") + "|one.bin^|noname.dat^|^" + web.url("/f.bin") + "|two.bin"));
        waitFor(() -> "ext:dwsave".equals(doc().key));
        focus("file0");
        keys(app, FIRE);
        focus("file1");
        keys(app, FIRE);
        focus("down");
        keys(app, FIRE);
        String folder = Account.folder(Account.currentDir);
        waitForItem(folder + "one.bin");
        waitForItem(folder + "two.bin");
        assertArrayEquals(bin, Files.readAllBytes(new File(root, folder + "two.bin").toPath()));
    }

    /**
     * x.bin already holds "old" in /c/dl/. After the save is confirmed and 500 ms pass, the item
     * count and the file must both be unchanged.
     */
    @Test
    public void aFileThatExistsIsNotDownloadedAgain() throws Exception {
        Files.write(new File(root, "c/dl/x.bin").toPath(), "old".getBytes());
        Account.currentDir = "/c/dl/";
        web.page("/x.bin", "application/octet-stream", bin);
        int items = Account.items().size();
        ui(() -> app.openUrl(web.url("/x.bin")));
        focus("ext:add_dl/");
        keys(app, FIRE);
        waitFor(() -> "ext:dwsave".equals(doc().key));
        focus("down");
        keys(app, FIRE);
        Thread.sleep(500);
        assertEquals(items, Account.items().size());
        assertEquals("old", new String(Files.readAllBytes(new File(root, "c/dl/x.bin").toPath())));
    }

    /**
     * For a file served as a MIDlet descriptor, the link menu must contain the label 115. The file
     * is saved under the last path segment, app, with its text unchanged.
     */
    @Test
    public void aDescriptorServedWithItsTypeIsOfferedAsAnApp() throws Exception {
        web.page("/app", "text/vnd.sun.j2me.app-descriptor", "MIDlet-Name: App\n".getBytes());
        ui(() -> app.openUrl(web.url("/app")));
        focus("ext:add_dl/");
        String menu = text(doc());
        assertTrue(menu, menu.contains("|115"));
        keys(app, FIRE);
        waitFor(() -> "ext:dwsave".equals(doc().key));
        focus("down");
        keys(app, FIRE);
        String folder = Account.folder(Account.currentDir);
        waitForItem(folder + "app");
        assertEquals("MIDlet-Name: App\n", new String(Files.readAllBytes(new File(root, folder + "app").toPath())));
    }

    /** The menu's first link asks again "by wap": the file goes to the phone, the menu stays. */
    @Test
    public void aFileAskedByWapGoesToThePhone() throws Exception {
        web.page("/w.zip", "application/zip", bin);
        SettingsStateTest.requests.clear();
        ui(() -> app.openUrl(web.url("/w.zip")));
        focus("ext:dwbywap:");
        Context menu = doc();
        keys(app, FIRE);
        // The URL must reach the platform request, and after 300 ms the menu document must still
        // be the one shown.
        assertEquals(web.url("/w.zip"), SettingsStateTest.platformRequest());
        Thread.sleep(300);
        assertSame(menu, doc());
        // Counts every /w.zip request the server has seen; no other test asks for that path, so
        // the total is this test's own.
        assertEquals(2, web.requests.stream().filter(r -> r.uri.equals("/w.zip")).count());
    }

    /** On a page the service sent, the link menu's download asks the service, which offers the file, and its offline download keeps it for the download list. */
    @Test
    public void theServiceOffersAndKeepsALinkedFile() throws Exception {
        // serviceUrl points at the test server for this test only and is restored, with the server
        // stopped, in finally so later tests see the old value.
        service.ServiceServer server = new service.ServiceServer(0);
        String oldUrl = ResourceStore.serviceUrl;
        ResourceStore.serviceUrl = server.url();
        try {
            web.page("/s.bin", "application/octet-stream", bin);
            // Adds one share whose third slot is the file's URL; the server must end up holding
            // the same bytes in its first file entry.
            server.shares.add(new String[] {"8", "S", web.url("/s.bin"), ""});
            ui(() -> app.openUrl(server.url()));
            waitFor(() -> "portal".equals(doc().getTitle()));
            focus(web.url("/s.bin"));
            PagesMenusDisplayTest.menu(app, 4, 2, 0);
            waitFor(() -> "download".equals(doc().getTitle()));
            focus("ext:uc_dw:" + web.url("/s.bin") + "|s.bin||" + server.url());
            keys(app, FIRE);
            focus("ext:add_dl/");
            ui(DownloadFileTest::backToStart);
            ui(() -> app.openUrl(server.url() + "?command=portal"));
            waitFor(() -> "portal".equals(doc().getTitle()));
            focus(web.url("/s.bin"));
            PagesMenusDisplayTest.menu(app, 4, 4, 1);
            waitFor(() -> "uclx".equals(doc().getTitle()));
            assertArrayEquals(bin, (byte[]) server.files.get(0)[3]);
            focus("ext:dwo_new:" + server.url() + "file/0|s.bin");
            keys(app, FIRE);
            String folder = Account.folder(Account.currentDir);
            waitForItem(folder + "s.bin");
            assertArrayEquals(bin, Files.readAllBytes(new File(root, folder + "s.bin").toPath()));
            // The server's recorded commands in order, with an empty entry first and last.
            assertEquals("[, download, portal, uclx, ]", server.commands.toString());
        } finally {
            server.stop();
            ResourceStore.serviceUrl = oldUrl;
        }
    }

    static Context doc() {
        return app.getCurrentPage().getDocument();
    }

    /** The focused part: a row's name, a link's URL or a field's name. */
    static String focused() {
        Context doc = doc();
        // Type 57 is a browser row, whose name is slot 0 of the record its index points to. Type
        // 14 is a link, reported by its URL. Any other record gives its string at
        // Context.urlOffset.
        byte[] rec = doc.getFocusedData();
        if (rec == null) {
            return "";
        }
        if (rec[0] == 57) {
            return (String) ((Object[]) doc.records.elementAt(ByteUtil.readIndex(rec, Renderer.recordOffset, 0)))[0];
        }
        return rec[0] == 14 ? doc.getLinkUrl() : ByteUtil.readString(rec, Context.urlOffset, 0);
    }

    /** Moves the focus down (or else up) to the part whose text starts with prefix. */
    static void focus(String prefix) throws Exception {
        // Gives the screen time to settle after the previous key or action before the focus is
        // read.
        Thread.sleep(200);
        for (int i = 0; i < 60 && !focused().startsWith(prefix); i++) {
            // The first 30 presses go down and the next 30 go up, so a part above the starting
            // focus is still reached.
            keys(app, i < 30 ? DOWN : UP);
        }
        assertTrue(focused(), focused().startsWith(prefix));
    }

    /** In the file browser: opens the folder of that name. */
    static void enter(String name) throws Exception {
        waitFor(() -> rows().contains(name));
        focus(name);
        keys(app, FIRE);
        // Done only once the browser's path ends in /name/, so the next step sees the new folder.
        waitFor(() -> ((FileBrowser) app.getCurrentPage().content).path.endsWith("/" + name + "/"));
    }

    static Vector<String> rows() {
        Vector<String> names = new Vector<>();
        Context doc = doc();
        for (int i = 0; doc != null && i < doc.records.size(); i++) {
            Object record = doc.records.elementAt(i);
            // Only Object[] records are rows, and their first slot is the shown name, "..." for
            // the parent in the listings above.
            if (record instanceof Object[]) {
                names.add((String) ((Object[]) record)[0]);
            }
        }
        return names;
    }

    static String text(Context doc) {
        // Starts and follows each string with a bar, so "|Kept text|" matches a whole string and
        // not part of one.
        StringBuilder sb = new StringBuilder("|");
        for (int i = 0; i < doc.elements.size(); i++) {
            byte[] rec = (byte[]) doc.elements.elementAt(i);
            if (rec[0] == 1) {
                sb.append(ByteUtil.readString(rec, Context.urlOffset, 0)).append('|');
            }
        }
        return sb.toString();
    }

    static DownloadItem waitForItem(String path) throws Exception {
        DownloadItem[] found = new DownloadItem[1];
        waitFor(() -> {
            for (int i = 0; i < Account.items().size(); i++) {
                DownloadItem item = (DownloadItem) Account.items().elementAt(i);
                // State 2 is what the tests wait for as finished; the one-slot array carries the
                // match out of the lambda.
                if (item.path().equals(path) && item.state == 2) {
                    found[0] = item;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks up to 100 times, 100 ms apart, for about ten seconds, then a final assert fails
        // the test if the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain file, so the recursion stops there and each folder is
        // emptied before its own delete.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

}

/*
 * Checks that text typed into a page's form fields, along with select, checkbox, radio and file
 * inputs, reaches a local WebServer by GET, urlencoded POST and multipart POST. Each step runs on
 * the UI through StartTest.ui. await then polls until the current page's Context is replaced by
 * one with a title. type presses key 8 to open the focused field's TextBox editor, sets its string
 * and confirms it with the app's input OK command. openTab gives each test its own page and
 * closeTab removes it, while servers and files are stopped or deleted in finally blocks.
 */
package unnamed;

import static unnamed.StartTest.keys;
import static unnamed.StartTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormTest {
    /**
     * Read fresh on every call, because loading a page puts a new Context in place of the old one.
     */
    static Context doc(MainApp app) { return app.getCurrentPage().getDocument(); }

    /**
     * The screen's current Displayable, which is a TextBox while a field's editor is open.
     */
    static Displayable shown() { return Display.getDisplay(WebClient.client).getCurrent(); }

    static Context await(MainApp app, Context old) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, until the document is a
        // different object from old and has a title. On timeout it returns the current document
        // anyway, so the caller's asserts report the failure.
        for (int i = 0; i < 100 && (doc(app) == old || doc(app).getTitle() == null); i++) Thread.sleep(50);
        return doc(app);
    }

    /** Opens url and waits for its page. */
    static Context open(MainApp app, String url) throws Exception {
        // Taken before the open, so await can tell the new document from the one already shown.
        Context old = doc(app);
        ui(() -> app.openUrl(url));
        return await(app, old);
    }

    /** Fire on the focused text field opens its editor; its OK command puts the text back. */
    static void type(MainApp app, String text) throws Exception {
        keys(app, 8);
        // The cast throws ClassCastException if key 8 did not open an editor, so a wrong focus
        // fails here.
        TextBox box = (TextBox) shown();
        box.setString(text);
        ui(() -> app.commandAction(app.inputOkCommand, box));
    }

    /**
     * The page opened for this test, kept so closeTab can look up its index in app.tabs.
     */
    Renderer tab;

    /** Each test works in a page of its own, closed afterwards, so the start page stays shown. */
    @Before
    public void openTab() throws Exception {
        MainApp app = StartTest.start();
        // Assigned inside the UI lambda, which is why tab is a field and not a local variable.
        ui(() -> tab = app.openPage((byte) 0, null, (byte) 4));
    }

    @After
    public void closeTab() throws Exception {
        MainApp app = StartTest.start();
        ui(() -> app.closePage(app.tabs.indexOf(tab)));
    }

    /**
     * Mixes a space, an ampersand, an equals sign and a non-ASCII letter, so each kind of escaping
     * is exercised.
     */
    static final String TYPED = "a b&c=\u00e9";
    /**
     * TYPED encoded as UTF-8 form data: space becomes +, & becomes %26, = becomes %3D and é
     * becomes %C3%A9. The test then expects option b for s, on for the checked box, and the submit
     * button's name and value.
     */
    static final String SENT = "q=a+b%26c%3D%C3%A9&s=b&c=on&go=Go";
    /**
     * Holds a zero byte, 0xff and CR LF, so the multipart check shows that raw bytes pass through
     * unchanged.
     */
    static final byte[] FILE = {'F', 0, 1, 2, (byte) 0xff, '\r', '\n'};

    @Test
    public void fieldsFilledInTheEditorsReachTheServerByGetPostAndMultipart() throws Exception {
        MainApp app = StartTest.start();
        WebServer web = new WebServer();
        // The file the multipart form's file input picks. It is written before the loop and
        // deleted in finally.
        FileConnection fc = (FileConnection) Connector.open("file:///c/formtest.bin");
        if (!fc.exists()) fc.create();
        OutputStream o = fc.openOutputStream();
        o.write(FILE);
        o.close();
        // Index k picks GET, urlencoded POST or multipart POST for the same fields.
        String[] open = {"<form>", "<form method=post>", "<form method=post enctype=multipart/form-data>"};
        try {
            for (int k = 0; k < 3; k++) {
                String path = "/form" + k;
                web.page(path, "<html><head><title>F</title></head><body>" + open[k] + "<input name=q><select name=s><option value=a>A"
                        + "<option value=b>B</select><input type=checkbox name=c>" + (k == 2 ? "<input type=file name=f>" : "")
                        + "<input type=submit name=go value=Go></form></body></html>");
                // Each variant is served at its own path, so web.last(path) reads that variant's
                // request.
                Context page = open(app, web.url(path));
                keys(app, 6);
                type(app, TYPED);
                // Proves the editor's text was stored in the page's first content record before
                // anything is submitted.
                assertEquals(TYPED, ByteUtil.readString((byte[]) page.content.elementAt(0), Context.urlOffset, 0));
                // These presses must leave option b chosen and the checkbox checked, as SENT
                // expects.
                keys(app, 6, 8, 6, 8, 6, 8);
                if (k == 2) {
                    keys(app, 6, 8, 6, 8);
                    Thread.sleep(300);
                    // Steps the focus with key 6, at most 20 times, until the focused entry's
                    // string at offset 28 reads formtest.bin; key 8 then picks it.
                    for (int i = 0; i < 20 && !"formtest.bin".equals(ByteUtil.readString(doc(app).getFocusedData(), 28, 0)); i++) keys(app, 6);
                    keys(app, 8);
                }
                // Focuses the submit button and fires it.
                keys(app, 6, 8);
                Context reply = await(app, page);
                WebServer.Request r = web.last(path);
                assertEquals("F", reply.getTitle());
                if (k == 0) {
                    assertEquals(path + "?" + SENT, r.uri);
                    // For GET the fields travel in the query, and the reply page keeps that full
                    // address as its URL.
                    assertEquals(web.url(r.uri), reply.getUrl());
                } else if (k == 1) {
                    assertEquals("POST " + SENT, r.method + " " + r.body());
                    assertEquals("application/x-www-form-urlencoded", r.headers.get("Content-Type").get(0));
                } else {
                    String type = r.headers.get("Content-Type").get(0);
                    // The boundary is the rest of the header after the 9 characters of boundary=.
                    String b = type.substring(type.indexOf("boundary=") + 9);
                    // ISO-8859-1 maps each byte to exactly one char, so binary bytes compare one
                    // for one.
                    String body = new String(r.body, "ISO-8859-1");
                    // The field goes out as UTF-8 bytes, so the expected text is those bytes
                    // viewed as Latin-1 chars, matching how body was built.
                    String typed = new String(TYPED.getBytes("UTF-8"), "ISO-8859-1");
                    assertTrue(body, body.startsWith("--" + b + "\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\n" + typed + "\r\n"));
                    assertTrue(body, body.indexOf("name=\"s\"\r\n\r\nb\r\n") > 0 && body.indexOf("name=\"c\"\r\n\r\non\r\n") > 0);
                    assertTrue(body, body.endsWith("name=\"f\"; filename=\"formtest.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                            + new String(FILE, "ISO-8859-1") + "\r\n--" + b + "--\r\n"));
                }
            }
        } finally {
            fc.delete();
            fc.close();
            web.stop();
        }
    }

    /** A GET form to an ext: address keeps its fields apart from the address (the SMS form reads them there). */
    @Test
    public void smsFormSendsTheTypedNumberAndText() throws Exception {
        MainApp app = StartTest.start();
        // Action 42 shows the form whose two text fields the next steps fill.
        ui(() -> app.runAction((byte) 42));
        keys(app, 6);
        type(app, "5551234");
        keys(app, 6);
        type(app, "hi there");
        // Focuses the send control and fires it.
        keys(app, 6, 8);
        // Gives the submission time to store the number and text before they are read.
        Thread.sleep(300);
        assertEquals("5551234|hi there", Resources.pendingNumber + "|" + Resources.pendingText);
    }

    /** A password field's editor hides the text and starts from the field's value, so OK on it unchanged keeps the value. */
    @Test
    public void aPasswordFieldKeepsItsValueWhenItsEditorIsConfirmedUnchanged() throws Exception {
        MainApp app = StartTest.start();
        WebServer web = new WebServer();
        try {
            web.page("/pw", "<html><head><title>F</title></head><body><form><input type=password name=p value=s3cret>"
                    + "<input type=submit name=go value=Go></form></body></html>");
            Context page = open(app, web.url("/pw"));
            keys(app, 6, 8);
            TextBox box = (TextBox) shown();
            // The editor must open holding the field's value and use the PASSWORD constraint.
            assertEquals("s3cret " + TextField.PASSWORD, box.getString() + " " + box.getConstraints());
            ui(() -> app.commandAction(app.inputOkCommand, box));
            keys(app, 6, 8);
            await(app, page);
            // The query carries the original value, so an unchanged OK did not blank it.
            assertEquals("/pw?p=s3cret&go=Go", web.last("/pw").uri);
        } finally {
            web.stop();
        }
    }

    /** Radio buttons of one name are exclusive: choosing one unchecks the other, choosing it again keeps it. */
    @Test
    public void choosingARadioButtonUnchecksTheOthersOfItsName() throws Exception {
        MainApp app = StartTest.start();
        WebServer web = new WebServer();
        try {
            web.page("/radio", "<html><head><title>R</title></head><body><form><input type=radio name=size value=S>"
                    + "<input type=radio name=size value=L checked><input type=checkbox name=c><input type=submit name=go value=Go></form></body></html>");
            Context page = open(app, web.url("/radio"));
            // Trace: 6 focuses S and 8 chooses it, unchecking L. A second 8 keeps S chosen. 6 and
            // 6 pass L and reach the checkbox, 8 checks it, then 6 and 8 submit.
            keys(app, 6, 8, 8, 6, 6, 8, 6, 8);
            await(app, page);
            // The path ends in ? so the lookup picks the submitted request and not the first page
            // load.
            assertEquals("/radio?size=S&c=on&go=Go", web.last("/radio?").uri);
        } finally {
            web.stop();
        }
    }
}

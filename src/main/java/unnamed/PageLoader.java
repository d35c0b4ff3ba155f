/*
 * Turns one markup text into calls on a Context in a single forward pass. readHeader reads the
 * text from the ContentStream, makes a lower-cased copy for matching, and takes the base URL and
 * title. readBody then repeatedly reads the text, comment or tag at pos. Pending text sits in a
 * buffer that is written out with the current style stack whenever a tag changes layout, link or
 * style. Stacks of styles, lists and tables plus a capture buffer carry state between tags, and
 * closeAll closes whatever the markup left open before the body ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page reader: reads XHTML, WML or HTML markup into a Context through its builder calls.
 * Only the tags those calls can show are handled; other tags pass their text through.
 */
public final class PageLoader {
    /**
     * Caps how many images one page tries to fetch; attempts that return nothing still count.
     */
    private static final int MAX_IMAGES = 24;
    /**
     * Both lists are wrapped in commas and looked up as ",name,", so only whole tag names match:
     * "h" or "d" never hits "h1" or "dd".
     */
    private static final String BLOCKS = ",p,div,h1,h2,h3,h4,h5,h6,ul,ol,dl,dt,dd,blockquote,center,pre,address,hr,fieldset,"
            + "section,article,header,footer,nav,main,aside,figure,legend,caption,";
    /**
     * Tags whose content is jumped over up to their closing tag instead of parsed.
     */
    private static final String SKIPPED = ",script,style,template,object,applet,";

    private final MainApp app;
    private final Renderer page;
    private final Context ctx;
    private final DataInputStream data;
    private final ContentStream content;
    /** Fetches the images of the page when set; without it images show their alt text. */
    Downloader loader;

    /**
     * The whole decoded markup. lower has the same length, with ASCII A to Z folded, so an index
     * found in lower is valid in src.
     */
    private String src;
    private char[] lower;
    /**
     * Read position in src; each step moves it forward, or readBody forces it on by one character.
     */
    private int pos;
    /**
     * Starts as the page URL and is replaced by a <base href> before the body; relative links,
     * form actions and image sources resolve against it.
     */
    private String base;
    /**
     * Set once a non-empty title reaches the Context; later titles are then ignored.
     */
    private boolean titleSet;

    /**
     * Text waiting to be written; flushText sends it with the styles that apply at that moment.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * Whitespace was seen since the last visible character; it becomes at most one space.
     */
    private boolean space;
    /**
     * True while nothing has been written on the current line, so block() adds no blank line and
     * leading spaces are dropped.
     */
    private boolean lineStart = true;
    /**
     * Counts open pre elements; above zero, spaces and line breaks are kept.
     */
    private int preDepth;
    private boolean inHead;
    /**
     * While non-null, addText appends here instead of to the page; captureKind says which element
     * is being collected.
     */
    private StringBuffer capture;
    private int captureKind;
    /**
     * Stack of {tag, css} pairs; all of them apply to flushed text, outermost first.
     */
    private final Vector styles = new Vector();
    /**
     * Stack of one-int counters: 0 for a bullet list, otherwise the next number of an ordered
     * list.
     */
    private final Vector lists = new Vector();
    /**
     * One {row open as 1 or 0, cells opened in that row} pair per open table.
     */
    private final Vector tables = new Vector();
    private boolean inLink;
    /**
     * Id from ctx.beginForm for the open form, 0 outside a form; passed to every field call.
     */
    private int form;
    private boolean inForm;
    private boolean inSelect;
    private boolean inOption;
    /**
     * Value and selected flag of the option being captured, used when endOption adds it.
     */
    private String optionValue;
    private boolean optionSelected;
    /**
     * Name of the open textarea, read when its capture ends.
     */
    private String fieldName;
    /**
     * Target of a WML <go> inside the open <anchor>; null until one appears.
     */
    private String anchorHref;
    /**
     * Label of the open WML <do>; a <go> inside it turns into a link with this text.
     */
    private String doLabel;
    private int images;

    private static final int CAPTURE_TITLE = 1;
    private static final int CAPTURE_OPTION = 2;
    private static final int CAPTURE_TEXTAREA = 3;
    private static final int CAPTURE_ANCHOR = 4;

    public PageLoader(MainApp app, Renderer page, Context ctx, DataInputStream data, ContentStream content) {
        this.app = app;
        this.page = page;
        this.ctx = ctx;
        this.data = data;
        this.content = content;
    }

    /** Decodes the markup and takes the title and the base URL from its head. */
    public final void readHeader() throws IOException {
        src = content.text();
        // The manual fold keeps lengths equal, so indices match src; characters other than ASCII A
        // to Z stay as they are.
        lower = new char[src.length()];
        for (int i = 0; i < lower.length; i++) {
            char c = src.charAt(i);
            lower[i] = c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
        }
        base = ctx.url;
        int bodyAt = find("<body", 0);
        // Head-only tags are looked for before <body>, or in the whole text when there is no body
        // tag.
        int limit = bodyAt == -1 ? lower.length : bodyAt;
        int at = find("<base", 0);
        if (at != -1 && at < limit) {
            // at + 5 is just past "<base"; the attribute parse stops at the end of the tag.
            String href = (String) ((Hashtable) attributes(at + 5)[0]).get("href");
            if (href != null && href.length() > 0) {
                base = UrlCodec.convert(base, href);
                ctx.baseUrl = base;
            }
        }
        at = find("<title", 0);
        if (at != -1 && at < limit) {
            // The title is the text between the tag's '>' and the next </title, and none is set if
            // either is missing. A failed indexOf gives -1, which find turns into -1.
            int start = indexOf('>', at);
            int end = find("</title", start);
            if (start != -1 && end != -1) {
                setTitle(entities(src.substring(start + 1, end)));
            }
        }
        // WML pages put their title on <card>; it is used only when no <title> gave one.
        at = find("<card", 0);
        if (!titleSet && at != -1) {
            setTitle((String) ((Hashtable) attributes(at + 5)[0]).get("title"));
        }
    }

    public final void readBody() throws IOException {
        if (src == null) {
            // Reading the header first means the base URL is known before any link is resolved.
            readHeader();
        }
        ctx.beginBody();
        int len = src.length();
        while (pos < len) {
            int at = pos;
            try {
                step(len);
            } catch (RuntimeException e) {
                // A malformed piece throws out of step. If pos did not move, one character is
                // skipped so the loop cannot stick; otherwise reading resumes where step left off.
                if (pos == at) {
                    pos++;
                }
            }
        }
        // Closes what the markup left open before the body is ended.
        closeAll();
        ctx.endBody();
    }

    public final void finish() {
        ctx.finish();
    }

    /** Reads one piece of the markup at pos: text, a comment or declaration, or a tag. */
    private void step(int len) {
        if (src.charAt(pos) != '<') {
            int next = indexOf('<', pos);
            if (next == -1) {
                next = len;
            }
            // Plain text runs to the next '<' or the end, with entities decoded.
            addText(entities(src.substring(pos, next)));
            pos = next;
            return;
        }
        if (startsAt("<!--", pos)) {
            int end = find("-->", pos + 4);
            // An unclosed comment swallows the rest of the markup, and so does an unclosed CDATA
            // section.
            pos = end == -1 ? len : end + 3;
        } else if (startsAt("<![cdata[", pos)) {
            int end = find("]]>", pos + 9);
            // CDATA content is kept as it stands, without entity decoding.
            addText(src.substring(pos + 9, end == -1 ? len : end));
            pos = end == -1 ? len : end + 3;
        } else if (startsAt("<!", pos) || startsAt("<?", pos)) {
            int end = indexOf('>', pos);
            pos = end == -1 ? len : end + 1;
        } else {
            tag();
        }
    }

    private void tag() {
        boolean closing = pos + 1 < src.length() && src.charAt(pos + 1) == '/';
        int i = pos + (closing ? 2 : 1);
        int start = i;
        // A name is read from lower and is made of lower-case letters, digits, ':' and '-', so
        // "<DIV" and "<div" give the same name.
        while (i < lower.length && (Character.isLowerCase(lower[i]) || Character.isDigit(lower[i]) || lower[i] == ':' || lower[i] == '-')) {
            i++;
        }
        // A '<' with no name after it, as in "a < b", is kept as text.
        if (i == start) {
            addText("<");
            pos++;
            return;
        }
        String name = new String(lower, start, i - start);
        Object[] parsed = attributes(i);
        // pos moves past the whole tag, attributes included.
        pos = ((Integer) parsed[1]).intValue();
        if (closing) {
            end(name);
            return;
        }
        start(name, (Hashtable) parsed[0]);
        // Self-closing tags such as "<br/>" are ended at once, so they leave nothing open.
        if (parsed[2] != null) {
            end(name);
        } else if (SKIPPED.indexOf("," + name + ",") != -1) {
            int end = find("</" + name, pos);
            pos = end == -1 ? src.length() : end;
        }
    }

    /** Parses attributes from i: {Hashtable of lower-case names to values, Integer end, non-null if "/>"}. */
    private Object[] attributes(int i) {
        Hashtable attrs = new Hashtable();
        int len = src.length();
        Object selfClosing = null;
        while (i < len) {
            char c = src.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/' && i + 1 < len && src.charAt(i + 1) == '>') {
                selfClosing = Boolean.TRUE;
                i += 2;
                break;
            }
            // Whitespace and stray slashes between attributes are skipped.
            if (c <= ' ' || c == '/') {
                i++;
                continue;
            }
            int ns = i;
            // A name ends at whitespace, '=', '>' or '/', and is taken from lower, so it is lower
            // case.
            while (i < len && src.charAt(i) > ' ' && "=>/".indexOf(src.charAt(i)) == -1) {
                i++;
            }
            String name = new String(lower, ns, i - ns);
            while (i < len && src.charAt(i) <= ' ') {
                i++;
            }
            // An attribute with no '=' gets "", which is enough for the containsKey tests on
            // selected, checked and multiple.
            String value = "";
            if (i < len && src.charAt(i) == '=') {
                i++;
                while (i < len && src.charAt(i) <= ' ') {
                    i++;
                }
                if (i < len && (src.charAt(i) == '"' || src.charAt(i) == '\'')) {
                    // A quoted value ends at the matching quote, or at the end of the markup if
                    // there is none.
                    int end = src.indexOf(src.charAt(i), i + 1);
                    if (end == -1) {
                        end = len;
                    }
                    value = src.substring(i + 1, end);
                    i = end + 1;
                } else {
                    int vs = i;
                    // An unquoted value runs to whitespace or '>'; a '/' stays in it.
                    while (i < len && src.charAt(i) > ' ' && src.charAt(i) != '>') {
                        i++;
                    }
                    value = src.substring(vs, i);
                }
            }
            // The first of repeated attributes wins; values are entity-decoded.
            if (name.length() > 0 && !attrs.containsKey(name)) {
                attrs.put(name, entities(value));
            }
        }
        return new Object[] {attrs, new Integer(Math.min(i, len)), selfClosing};
    }

    private void start(String name, Hashtable a) {
        if (name.equals("head")) {
            inHead = true;
        } else if (name.equals("body") || name.equals("card")) {
            inHead = false;
            if (name.equals("card")) {
                block();
                anchor(a);
            }
        } else if (name.equals("title")) {
            // Title text is collected even inside the head, because title is tested before inHead.
            startCapture(CAPTURE_TITLE);
        } else if (inHead) {
            return;
        } else if (name.equals("br")) {
            flushText();
            ctx.newLine();
            lineStart = true;
            space = false;
        } else if (name.equals("a")) {
            anchor(a);
            String href = (String) a.get("href");
            // A javascript: href makes no link, but the anchor's text still shows.
            if (href != null && !href.toLowerCase().startsWith("javascript:")) {
                beginLink(resolve(href));
            }
        } else if (name.equals("img")) {
            image(a);
        } else if (name.equals("li")) {
            block();
            int[] list = lists.isEmpty() ? null : (int[]) lists.lastElement();
            // Ordered lists count through their counter, so the first two items of an <ol> get "1.
            // " and "2. ". Items of a <ul>, and items outside any list, get a bullet.
            text.append(list != null && list[0] > 0 ? (list[0]++) + ". " : "\u2022 ");
        } else if (name.equals("ul") || name.equals("ol")) {
            block();
            lists.addElement(new int[] {name.equals("ol") ? 1 : 0});
        } else if (name.equals("form")) {
            block();
            String action = (String) a.get("action");
            String method = (String) a.get("method");
            String type = (String) a.get("enctype");
            // An empty or missing action posts to the base URL. Method post gives 1, else 0;
            // enctype multipart/form-data gives 1, else 0.
            form = ctx.beginForm(utf8(action == null || action.length() == 0 ? base : resolve(action)),
                    "post".equalsIgnoreCase(method) ? 1 : 0, "multipart/form-data".equalsIgnoreCase(type) ? 1 : 0, null, null);
            inForm = true;
        } else if (name.equals("input")) {
            input(a);
        } else if (name.equals("textarea")) {
            fieldName = (String) a.get("name");
            flushText();
            startCapture(CAPTURE_TEXTAREA);
        } else if (name.equals("select")) {
            flushText();
            byte[] n = utf8(attr(a, "name"));
            int height = 20;
            try {
                // Keeps 20 pixels if the font height cannot be had.
                height = Resources.fontHeight(ctx.font) + 4;
            } catch (Throwable t) {
            }
            // At least 40 pixels wide; the name is passed as both name arguments.
            ctx.beginSelect(form, n, n, Math.max(ctx.width - 6, 40), height, a.containsKey("multiple"), false, false);
            inSelect = true;
            lineStart = false;
        } else if (name.equals("option")) {
            // Closes an option left open, since markup may leave out </option>.
            endOption();
            if (inSelect) {
                optionValue = (String) a.get("value");
                optionSelected = a.containsKey("selected");
                inOption = true;
                startCapture(CAPTURE_OPTION);
            }
        } else if (name.equals("table")) {
            block();
            ctx.openTable();
            // No row is open yet and no cells are counted.
            tables.addElement(new int[] {0, 0});
        } else if (name.equals("tr")) {
            row();
        } else if (name.equals("td") || name.equals("th")) {
            cell();
            if (name.equals("th")) {
                // Header cells are bold until their </th> pops the style.
                pushStyle(name, "font-weight:bold;");
            }
        } else if (name.equals("anchor")) {
            flushText();
            anchorHref = null;
            startCapture(CAPTURE_ANCHOR);
        } else if (name.equals("do")) {
            // The label falls back to the type attribute when it is empty.
            doLabel = attr(a, "label");
            if (doLabel.length() == 0) {
                doLabel = attr(a, "type");
            }
        } else if (name.equals("go")) {
            String href = resolve(attr(a, "href"));
            // Inside an <anchor>, the <go> target is saved for its end tag; inside a <do>, the
            // label is written as a link at once.
            if (captureKind == CAPTURE_ANCHOR) {
                anchorHref = href;
            } else if (doLabel != null) {
                flushText();
                beginLink(href);
                text.append(doLabel);
                endLink();
                doLabel = null;
            }
        } else if (name.equals("frame") || name.equals("iframe")) {
            // Frames are not loaded. Each becomes a link to its source on its own line, labelled
            // with its name or else the URL.
            String s = (String) a.get("src");
            if (s != null) {
                block();
                beginLink(resolve(s));
                text.append(a.containsKey("name") ? (String) a.get("name") : s);
                endLink();
                block();
            }
        } else if (BLOCKS.indexOf("," + name + ",") != -1) {
            block();
            if (name.equals("pre")) {
                preDepth++;
            }
            // Two-letter block names starting with 'h' get bold ahead of any style attribute.
            String css = name.length() == 2 && name.charAt(0) == 'h' ? "font-weight:bold;" : "";
            pushStyle(name, css + style(a));
        } else if (name.equals("b") || name.equals("strong")) {
            pushStyle(name, "font-weight:bold;");
        } else if (name.equals("i") || name.equals("em") || name.equals("cite")) {
            pushStyle(name, "font-style:italic;");
        } else if (name.equals("u") || name.equals("ins")) {
            pushStyle(name, "text-decoration:underline;");
        } else if (name.equals("font") || name.equals("span") || name.equals("big") || name.equals("small")) {
            String css = style(a);
            if (a.containsKey("color")) {
                css = "color:" + a.get("color") + ";" + css;
            }
            pushStyle(name, css);
        }
        // Any other tag with an id becomes a named place; for a and card the name-or-id lookup
        // already did this.
        if (!inHead && !name.equals("a") && !name.equals("card")) {
            anchor((String) a.get("id"));
        }
    }

    private void end(String name) {
        if (name.equals("head")) {
            inHead = false;
        } else if (name.equals("title")) {
            String t = endCapture(CAPTURE_TITLE);
            if (!titleSet && t != null) {
                setTitle(t);
            }
        } else if (inHead) {
            // Inside the head, end tags other than head and title are ignored.
            return;
        } else if (name.equals("a")) {
            if (inLink) {
                endLink();
            }
        } else if (name.equals("ul") || name.equals("ol")) {
            if (!lists.isEmpty()) {
                lists.removeElementAt(lists.size() - 1);
            }
            block();
        } else if (name.equals("form")) {
            if (inForm) {
                block();
                ctx.endForm();
                inForm = false;
                form = 0;
            }
        } else if (name.equals("textarea")) {
            String value = endCapture(CAPTURE_TEXTAREA);
            if (value != null) {
                // One newline right after <textarea> is dropped.
                if (value.startsWith("\n")) {
                    value = value.substring(1);
                }
                ctx.addInput(form, fieldName, null, value, null, MainApp.inputStyle, 4, 1024, -1, 2, 1, false);
                lineStart = false;
            }
        } else if (name.equals("option")) {
            endOption();
        } else if (name.equals("select")) {
            endSelect();
        } else if (name.equals("tr")) {
            endRow();
        } else if (name.equals("td") || name.equals("th")) {
            flushText();
            popStyle(name);
        } else if (name.equals("table")) {
            endTable();
            block();
        } else if (name.equals("anchor")) {
            String label = endCapture(CAPTURE_ANCHOR);
            if (anchorHref != null) {
                beginLink(anchorHref);
                text.append(label == null ? "" : label.trim());
                endLink();
            } else if (label != null) {
                addText(label);
            }
        } else if (name.equals("do")) {
            doLabel = null;
        } else if (name.equals("p") || name.equals("card") || BLOCKS.indexOf("," + name + ",") != -1) {
            block();
            if (name.equals("pre") && preDepth > 0) {
                preDepth--;
            }
            popStyle(name);
        } else {
            popStyle(name);
        }
    }

    private void input(Hashtable a) {
        String type = attr(a, "type").toLowerCase();
        String name = (String) a.get("name");
        String value = attr(a, "value");
        // Hidden fields, checkboxes and radios without a name are dropped.
        if (name == null && (type.equals("hidden") || type.equals("checkbox") || type.equals("radio"))) {
            return;
        }
        if (type.equals("hidden")) {
            ctx.addHidden(utf8(name), null, utf8(value), form);
            return;
        }
        flushText();
        if (type.equals("checkbox") || type.equals("radio")) {
            // An empty value is sent as "on".
            ctx.addCheckbox(form, utf8(name), utf8(name), utf8(value.length() == 0 ? "on" : value), 18, 18, a.containsKey("checked"),
                    type.equals("radio"), false, false);
        } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
            // A value attribute, even an empty one, wins over alt; an empty label falls back to
            // StringTable entry 68.
            String label = a.containsKey("value") ? value : attr(a, "alt");
            ctx.addSubmit(form, name, label.length() == 0 ? StringTable.get(68) : label, MainApp.inputStyle);
        } else if (type.equals("reset")) {
            return;
        } else {
            int max = 1024;
            try {
                // A missing or non-numeric maxlength keeps 1024, since parseInt of "" throws.
                max = Integer.parseInt(attr(a, "maxlength"));
            } catch (NumberFormatException e) {
            }
            // Other types, text and password included, become one-line fields; file inputs use
            // Context.FILE_INPUT.
            ctx.addInput(form, name, null, value, null, MainApp.inputStyle, type.equals("file") ? Context.FILE_INPUT : 1, max, -1, 1, 1,
                    type.equals("password"));
        }
        lineStart = false;
    }

    private void image(Hashtable a) {
        String s = (String) a.get("src");
        String alt = attr(a, "alt");
        byte[] bytes = null;
        String url = null;
        // Fetches only with a loader, under MAX_IMAGES and with imageMode not 0. The count rises
        // before the fetch, so failed fetches also use up the cap.
        if (s != null && s.length() > 0 && loader != null && images < MAX_IMAGES && ResourceStore.imageMode != 0) {
            url = resolve(s);
            images++;
            bytes = loader.fetchImage(url);
        }
        flushText();
        // Without bytes, the alt text shows in brackets, as "[logo]"; with no alt, nothing shows.
        if (bytes != null) {
            ctx.addImage(url, alt.length() == 0 ? null : alt);
            ctx.writeImage(utf8(url), null, bytes);
            ctx.endImage();
            lineStart = false;
        } else if (alt.length() > 0) {
            text.append('[').append(alt).append(']');
            flushText();
        }
    }

    /** A named place of the page, for "#name" links. */
    private void anchor(Hashtable a) {
        String id = (String) a.get("name");
        // name is preferred; id is used when name is missing or empty.
        if (id == null || id.length() == 0) {
            id = (String) a.get("id");
        }
        anchor(id);
    }

    private void anchor(String id) {
        if (id != null && id.length() > 0) {
            flushText();
            // A named place is a link with no URL.
            ctx.beginLink(null, id);
        }
    }

    private void beginLink(String url) {
        flushText();
        // Links do not nest: an open link is closed before the next one begins.
        if (inLink) {
            ctx.endLink();
        }
        ctx.beginLink(url, null);
        inLink = true;
    }

    private void endLink() {
        flushText();
        ctx.endLink();
        inLink = false;
    }

    private void row() {
        if (tables.isEmpty()) {
            return;
        }
        flushText();
        int[] t = (int[]) tables.lastElement();
        // A <tr> without </tr> before it closes the previous row first.
        if (t[0] == 1) {
            ctx.closeRow();
        }
        ctx.openRow();
        t[0] = 1;
        t[1] = 0;
        lineStart = true;
    }

    private void cell() {
        if (tables.isEmpty()) {
            return;
        }
        int[] t = (int[]) tables.lastElement();
        // A cell outside a row opens one.
        if (t[0] == 0) {
            row();
        }
        flushText();
        // Each cell after the first in a row closes the one before it.
        if (t[1] > 0) {
            ctx.closeElement();
        }
        t[1]++;
        lineStart = true;
        space = false;
    }

    private void endRow() {
        if (tables.isEmpty()) {
            return;
        }
        flushText();
        int[] t = (int[]) tables.lastElement();
        if (t[0] == 1) {
            ctx.closeRow();
            t[0] = 0;
        }
    }

    private void endTable() {
        if (tables.isEmpty()) {
            return;
        }
        endRow();
        ctx.closeElement();
        tables.removeElementAt(tables.size() - 1);
        lineStart = true;
    }

    private void endOption() {
        if (!inOption) {
            return;
        }
        String label = endCapture(CAPTURE_OPTION);
        label = label == null ? "" : collapse(label);
        ctx.addOption(form, utf8(label), utf8(optionValue == null ? label : optionValue), null, optionSelected);
        inOption = false;
    }

    private void endSelect() {
        endOption();
        if (inSelect) {
            ctx.endSelect(form);
            inSelect = false;
        }
    }

    private void closeAll() {
        // An unfinished capture is dropped along with its text.
        if (capture != null) {
            captureKind = 0;
            capture = null;
        }
        flushText();
        if (inLink) {
            endLink();
        }
        // The link is closed first, then the select, then the tables, then the form.
        endSelect();
        while (!tables.isEmpty()) {
            endTable();
        }
        if (inForm) {
            ctx.endForm();
            inForm = false;
        }
    }

    private void startCapture(int kind) {
        // Starting a capture discards one already running.
        captureKind = kind;
        capture = new StringBuffer();
    }

    private String endCapture(int kind) {
        // While a different kind is running this returns null and leaves that capture going, so a
        // stray </title> does not end an option's text.
        if (captureKind != kind || capture == null) {
            return null;
        }
        String s = capture.toString();
        captureKind = 0;
        capture = null;
        return s;
    }

    private void addText(String s) {
        // Captured text is kept raw, whitespace included; the end handler trims or collapses it.
        if (capture != null) {
            capture.append(s);
            return;
        }
        // Text in the head, or directly in a select outside an option, is dropped.
        if (inHead || inSelect) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (preDepth > 0) {
                // In pre, each newline ends the line and carriage returns are dropped; spaces
                // stay.
                if (c == '\n') {
                    flushText();
                    ctx.newLine();
                    lineStart = true;
                } else if (c != '\r') {
                    text.append(c);
                }
            } else if (c <= ' ') {
                space = true;
            } else {
                // A space is added only before a visible character, not at line start and not
                // after a space already there: "a \n  b" gives "a b".
                if (space && !lineStart && (text.length() == 0 || text.charAt(text.length() - 1) != ' ')) {
                    text.append(' ');
                }
                space = false;
                text.append(c);
                lineStart = false;
            }
        }
        // Once the buffer passes 512 characters it is written out after this piece.
        if (text.length() > 512) {
            flushText();
        }
    }

    private void flushText() {
        if (text.length() == 0) {
            return;
        }
        // The link style and then each stacked style, outermost first, make one css string;
        // setStyle is called only when it is non-empty.
        StringBuffer css = new StringBuffer();
        if (inLink && Context.linkStyle != null) {
            css.append(Context.linkStyle);
        }
        for (int i = 0; i < styles.size(); i++) {
            css.append(((String[]) styles.elementAt(i))[1]);
        }
        if (css.length() > 0) {
            ctx.setStyle(css.toString());
        }
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        ctx.appendText(chars);
        text.setLength(0);
        lineStart = false;
    }

    private void block() {
        flushText();
        // Consecutive blocks add one line break between them, not a blank line each.
        if (!lineStart) {
            ctx.newLine();
            lineStart = true;
        }
        space = false;
    }

    private void pushStyle(String tag, String css) {
        flushText();
        styles.addElement(new String[] {tag, css});
    }

    /**
     * Removes the latest style with this tag and every style pushed after it: with [b, i] open,
     * </b> clears both.
     */
    private void popStyle(String tag) {
        for (int i = styles.size() - 1; i >= 0; i--) {
            if (((String[]) styles.elementAt(i))[0].equals(tag)) {
                // Flushes first, so pending text keeps the styles it was written under.
                flushText();
                styles.setSize(i);
                return;
            }
        }
    }

    /** The properties of a style attribute that the page model shows. */
    private static String style(Hashtable a) {
        String s = (String) a.get("style");
        if (s == null) {
            return "";
        }
        String[] decls = UrlCodec.split(s, ';');
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < decls.length; i++) {
            String d = decls[i].trim();
            int colon = d.indexOf(':');
            // Declarations with no property name before the ':' are skipped.
            if (colon <= 0) {
                continue;
            }
            String prop = d.substring(0, colon).trim().toLowerCase();
            // Only these properties pass: "color: red; margin:0" gives "color:red;".
            if (",color,background-color,font-weight,font-style,font-size,text-decoration,".indexOf("," + prop + ",") != -1) {
                sb.append(prop).append(':').append(d.substring(colon + 1).trim()).append(';');
            }
        }
        return sb.toString();
    }

    private void setTitle(String t) {
        if (t == null) {
            return;
        }
        t = collapse(t);
        // A title of only whitespace leaves titleSet false, so a later title can still be taken.
        if (t.length() > 0) {
            ctx.setTitle(t);
            titleSet = true;
        }
    }

    private String resolve(String href) {
        return UrlCodec.convert(base, href);
    }

    private static String attr(Hashtable a, String name) {
        String v = (String) a.get(name);
        return v == null ? "" : v;
    }

    /**
     * Runs of whitespace become one space, and leading and trailing whitespace go: "  a \n b "
     * gives "a b".
     */
    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean sp = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                sp = sb.length() > 0;
            } else {
                if (sp) {
                    sb.append(' ');
                }
                sp = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static byte[] utf8(String s) {
        try {
            // A null string gives an empty byte array.
            return (s == null ? "" : s).getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /**
     * NAMES[k] decodes to CHARS.charAt(k), so both must keep the same order and length.
     */
    private static final String[] NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot", "raquo", "laquo",
            "hellip", "mdash", "ndash", "bull", "times", "yen", "euro", "shy", "ldquo", "rdquo", "lsquo", "rsquo", "trade"};
    private static final String CHARS = "&<>\"'\u00a0\u00a9\u00ae\u00b7\u00bb\u00ab\u2026\u2014\u2013\u2022\u00d7\u00a5\u20ac\u00ad\u201c\u201d\u2018\u2019\u2122";

    /** Replaces character references and the common named entities. */
    static String entities(String s) {
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        sb.append(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi;
            // A '&' is kept as is when no ';' follows within 10 characters.
            if (c != '&' || (semi = s.indexOf(';', i)) == -1 || semi - i > 10) {
                sb.append(c);
                continue;
            }
            String name = s.substring(i + 1, semi);
            int ch = -1;
            // Hex and decimal references, as in "&#x41;" and "&#65;", both give 'A'.
            if (name.startsWith("#x") || name.startsWith("#X")) {
                try {
                    ch = Integer.parseInt(name.substring(2), 16);
                } catch (NumberFormatException e) {
                }
            } else if (name.startsWith("#")) {
                try {
                    ch = Integer.parseInt(name.substring(1));
                } catch (NumberFormatException e) {
                }
            } else {
                for (int k = 0; k < NAMES.length; k++) {
                    if (NAMES[k].equals(name)) {
                        ch = CHARS.charAt(k);
                    }
                }
            }
            // Parse failures, zero and values past 0xffff leave the '&' in place, and scanning
            // goes on after it.
            if (ch <= 0 || ch > 0xffff) {
                sb.append(c);
                continue;
            }
            sb.append((char) ch);
            // Skips to the ';' so the result is not decoded again: "&amp;lt;" gives "&lt;".
            i = semi;
        }
        return sb.toString();
    }

    /**
     * Matches against lower, so needles must be lower case; a negative from, as after a failed
     * indexOf, gives -1.
     */
    private int find(String needle, int from) {
        if (from < 0) {
            return -1;
        }
        for (int i = from; i <= lower.length - needle.length(); i++) {
            if (startsAt(needle, i)) {
                return i;
            }
        }
        return -1;
    }

    private boolean startsAt(String needle, int at) {
        // A needle running past the end never matches.
        if (at + needle.length() > lower.length) {
            return false;
        }
        for (int k = 0; k < needle.length(); k++) {
            if (lower[at + k] != needle.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the original-case src; a negative from gives -1.
     */
    private int indexOf(char c, int from) {
        return from < 0 ? -1 : src.indexOf(c, from);
    }
}

package unnamed;

import java.util.Vector;

/**
 * A node of a page: the laid-out root (children are the boxes of Context.content) or a form
 * (action, method, encoding and its fields). A field is {name, value, record, options}, options
 * being {label, value} pairs; a checkbox keeps its state in the record's flags byte (8 = checked)
 * and a select its chosen option in the record's short at 26.
 */
public class ElementNode {
    /**
     * For a laid-out root these are the page boxes; for a form, entries holds the fields instead.
     */
    public Object[] children = new Object[0];
    String action;
    int method;
    int encoding;
    Vector entries = new Vector();

    public static int getResourceId(byte[] rec) {
        return -1;
    }

    /**
     * Gives def when the record is null, too short for the two bytes read at off, or the value
     * read is negative.
     */
    public static int getIntAttr(byte[] rec, int off, int def) {
        if (rec == null || rec.length < off + 2)
            return def;
        int v = ByteUtil.readStart(rec, off);
        return v < 0 ? def : v;
    }

    public static int getWidth(byte[] rec, int off) {
        return ByteUtil.readStart(rec, off);
    }

    public static int getHeight(byte[] rec, int off) {
        return ByteUtil.readSpan(rec, off);
    }

    public static int getStyleInt(int property, int styleId, Context doc, int def) {
        return def;
    }

    public String[][] fields() {
        return getValues();
    }

    public String[][] getFields() {
        return getValues();
    }

    public String[][] getPairs() {
        return getValues();
    }

    /** Names and values of the form's fields, buttons left out; an unchecked checkbox gives "". */
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            Object[] f = (Object[]) entries.elementAt(i);
            byte[] rec = (byte[]) f[2];
            // rec[0] is the field type: nameless fields and submit buttons send nothing.
            if (f[0] == null || rec[0] == Context.T_SUBMIT)
                continue;
            names.addElement(f[0]);
            values.addElement(valueOf(f));
        }
        // r[0] holds the names and r[1] the values; both keep the same index order.
        String[][] r = new String[2][names.size()];
        names.copyInto(r[0]);
        values.copyInto(r[1]);
        return r;
    }

    static String valueOf(Object[] f) {
        byte[] rec = (byte[]) f[2];
        String v = (String) f[1];
        if (rec[0] == Context.T_CHECKBOX)
            return (rec[13] & Context.F_CHECKED) != 0 ? (v == null || v.length() == 0 ? "on" : v) : "";
        if (rec[0] == Context.T_SELECT) {
            Vector opts = (Vector) f[3];
            int sel = ByteUtil.readStart(rec, Context.SEL);
            // A negative or out-of-range chosen index sends an empty value instead of failing.
            if (sel < 0 || sel >= opts.size())
                return "";
            String[] o = (String[]) opts.elementAt(sel);
            // An option without a value sends its label.
            return o[1] != null ? o[1] : o[0];
        }
        return v == null ? "" : v;
    }

    public void handle(Object request, byte mode) {
    }

    public void load(Object request, MainApp app, Renderer page) {
    }
}

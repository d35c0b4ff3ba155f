package unnamed;

/**
 * Form data kept with the browser state, and the urlencoded request body.
 */
public final class FormParams {
    private static byte[] schemeData;

    public static byte[] getSchemeData() {
        return schemeData;
    }

    public static void load(byte[] data) {
        schemeData = data;
    }

    /** names[i]=values[i] pairs joined with "&", each side form-encoded in charset. */
    static String encode(String[] names, String[] values, String charset) {
        StringBuffer sb = new StringBuffer();
        // A null names array gives an empty string.
        for (int i = 0; names != null && i < names.length; i++) {
            // Null names are skipped and add no '&'.
            if (names[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(UrlCodec.escape(names[i], charset)).append('=');
            // A name with no matching value is still sent, as "name=" with an empty value.
            if (values != null && i < values.length) {
                sb.append(UrlCodec.escape(values[i], charset));
            }
        }
        return sb.toString();
    }
}

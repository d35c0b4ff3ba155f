/*
 * Holds the microedition.platform system property, or an empty string when the device reports
 * none.
 */
package unnamed;

public class ClientInfo {
    public static String deviceInfo = platform();

    private static String platform() {
        String s = System.getProperty("microedition.platform");
        return s == null ? "" : s;
    }
}

/*
 * Maps a number to its decimal text, so get(12) returns "12".
 */
package unnamed;

public class StringTable {
    public static String get(int n) {
        return String.valueOf(n);
    }
}

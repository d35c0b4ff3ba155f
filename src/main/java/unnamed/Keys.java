package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * User key map: key code (Integer) to the code it stands for (Short).
 */
public class Keys {
    /**
     * Keys must be Integer and values Short, or mapKey throws ClassCastException.
     */
    public static Hashtable keyMap;

    /**
     * The code mapped to key, or with reverse the key mapped to code key; -9999 when none.
     */
    public static short mapKey(int key, boolean reverse) {
        if (keyMap == null) {
            return -9999;
        }
        if (!reverse) {
            Object value = keyMap.get(new Integer(key));
            return value == null ? -9999 : ((Short) value).shortValue();
        }
        // Scans every entry. When several keys map to one code, Hashtable order picks the one
        // returned.
        for (Enumeration e = keyMap.keys(); e.hasMoreElements();) {
            Integer k = (Integer) e.nextElement();
            if (((Short) keyMap.get(k)).shortValue() == key) {
                return (short) k.intValue();
            }
        }
        return -9999;
    }
}

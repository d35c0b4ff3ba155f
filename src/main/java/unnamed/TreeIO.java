/*
 * load ignores all of its arguments and returns null.
 */
package unnamed;

import java.util.Vector;

public class TreeIO {
    public static Vector load(Object source, String name, TreeNode parent, MainApp app) {
        return null;
    }
}

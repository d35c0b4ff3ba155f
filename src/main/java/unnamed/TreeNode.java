package unnamed;

import java.util.Vector;

/**
 * An entry of a menu tree or of a link list (bookmark, history, tab): label and action id for
 * menus, title, url and type for links.
 */
public class TreeNode {
    public String label;
    public byte id;
    public int style;
    public Object icon;
    public String title;
    public String url;
    public byte type;
    public TreeNode parent;
    public Vector children;

    /**
     * Returns false both when children is null and when it is empty.
     */
    public final boolean hasChildren() {
        return children != null && children.size() > 0;
    }
}

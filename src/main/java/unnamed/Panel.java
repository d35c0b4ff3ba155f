/*
 * Takes action codes from a page and says whether it is hidden.
 */
package unnamed;

public interface Panel {
    void onAction(byte action);

    boolean isHidden();
}

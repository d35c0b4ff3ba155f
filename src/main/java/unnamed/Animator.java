/*
 * An event sink whose dispatch ignores every event and argument.
 */
package unnamed;

public class Animator {
    public void dispatch(byte event, Object arg) {
    }
}

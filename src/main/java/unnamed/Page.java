/*
 * Holds two public fields, a byte kind and an int gap, with no behaviour.
 */
package unnamed;

public class Page {
    public byte kind;
    public int gap;
}

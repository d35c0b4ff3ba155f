/*
 * An interface whose implementers are handed a Context through attach.
 */
package unnamed;

public interface PageController {
    void attach(Context context);
}

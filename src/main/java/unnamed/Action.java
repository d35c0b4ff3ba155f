/*
 * A Command that carries a short code, created with type 1 (SCREEN) and priority 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class Action extends Command {
    public short code;

    public Action(String label, short code) {
        super(label, 1, 1);
        this.code = code;
    }
}

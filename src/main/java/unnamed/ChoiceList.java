/*
 * A List that remembers its kind and the first command added to it. Later commands are still added
 * but never replace the remembered one.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class ChoiceList extends List {
    public int kind;
    public Command command;

    public ChoiceList(String title, int kind) {
        super(title, kind);
        this.kind = kind;
    }

    public void addCommand(Command cmd) {
        if (command == null) {
            command = cmd;
        }
        super.addCommand(cmd);
    }
}

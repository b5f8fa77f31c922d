/*
 * A native text box that edits a TextField's value, offering cancel and OK commands. On OK the
 * typed string is copied into the field through setValue. On either command the given screen is
 * shown again and switched to full screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextEditor extends TextBox implements CommandListener {
    private final Command cancelCommand;
    private final Command okCommand;
    private final Screen screen;
    private final TextField field;

    public TextEditor(TextField owner, Screen screen, TextField field, String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
        this.screen = screen;
        this.field = field;
        // Labels come from the shared resources. Cancel has priority 1 and OK has priority 2.
        this.cancelCommand = new Command(UIManager.getResources().getCancelLabel(), Command.CANCEL, 1);
        this.okCommand = new Command(UIManager.getResources().getOkLabel(), Command.OK, 2);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String text = this.getString();
            this.field.setValue(text);
        }

        // Runs for both commands, so cancel returns to the screen without changing the field.
        this.screen.show();
        this.screen.fullScreen();
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input screen that reports the entered string, or null on cancel, to the host callbacks.
 */
public class InputTextBox extends TextBox implements CommandListener {
	private HostCallbacks listener;
	private Command cancelCommand;
	private Command okCommand;

	public InputTextBox(HostCallbacks listener) {
		// Starts with no text, a 10-character limit and no constraints. configure sets the real
		// values.
		super(KeyAction.inputTitle, null, 10, TextField.ANY);
		this.listener = null;
		// The numbers after the command types are priorities.
		this.cancelCommand = new Command(KeyAction.cancelLabel, Command.CANCEL, 1);
		this.okCommand = new Command(KeyAction.okLabel, Command.OK, 2);
		this.listener = listener;
		this.addCommand(this.cancelCommand);
		this.addCommand(this.okCommand);
		this.setCommandListener(this);
	}

	/**
	 * inputMode 4 selects the MIDP DECIMAL constraint. Any other value allows any text. The
	 * max size is set before the string, because setString fails on text longer than the limit.
	 */
	public void configure(String value, int maxLength, int inputMode) {
		int constraints = TextField.ANY;
		if (inputMode == 4) {
			constraints = TextField.DECIMAL;
		}
		this.setConstraints(constraints);
		this.setMaxSize(maxLength);
		this.setString(value);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.cancelCommand) {
			// Null signals that the user cancelled.
			this.listener.onTextEntered(null);
		}
		else if (c == this.okCommand) {
			this.listener.onTextEntered(this.getString());
		}
	}
}

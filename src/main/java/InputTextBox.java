import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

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
		super(KeyAction.inputTitle, null, 10, 0);
		this.listener = null;
		// Command types 3 and 4 are the MIDP BACK and OK types. The numbers after them are
		// priorities.
		this.cancelCommand = new Command(KeyAction.cancelLabel, 3, 1);
		this.okCommand = new Command(KeyAction.okLabel, 4, 2);
		this.listener = listener;
		this.addCommand(this.cancelCommand);
		this.addCommand(this.okCommand);
		this.setCommandListener(this);
	}

	/**
	 * iType 4 selects constraint 5, the MIDP DECIMAL type. Any other value allows any text. The
	 * max size is set before the string, because setString fails on text longer than the limit.
	 */
	public void configure(String value, int maxLength, int iType) {
		int constraints = 0;
		if (iType == 4) {
			constraints = 5;
		}
		this.setConstraints(constraints);
		this.setMaxSize(maxLength);
		this.setString(value);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.cancelCommand) {
			// Null signals that the user cancelled.
			this.listener.selectItem(null);
		}
		else if (c == this.okCommand) {
			this.listener.selectItem(this.getString());
		}
	}
}

import org.junit.Test;

public class FormTest {
    /** Presses the key until the focus is on a record of the type (7 input, 8 select, 10 textarea) and input type. */
    static void focus(int key, int type, int input) throws Exception {
        // The key is pressed only after each check, so the focus as it stands is tried first; 20
        // presses at most.
        for (int i = 0; i < 20; i++, Phone.key(key)) {
            Object page = Phone.get(Phone.get(Phone.midlet(), "launcherScreen"), "page");
            byte[] data = (byte[]) Phone.get(page, "data");
            int at = (Integer) Phone.get(page, "focusIndex");
            // The input type at +4 is checked only for inputs (type 7).
            if (at >= 0 && data[at] == type && (type != 7 || data[at + 4] == input)) return;
        }
        throw new AssertionError("no field " + type + "/" + input);
    }

    /** Opens the focused field's text editor, enters the text and takes its OK command. */
    static void type(String text) throws Exception {
        Phone.key(Phone.SELECT);
        Object editor = Phone.current();
        Phone.call(editor, "setString", text);
        // The OK command is run directly on the editor, without a key press.
        Phone.call(editor, "commandAction", Phone.get(editor, "okCommand"), editor);
    }

    @Test
    public void formsSubmitEveryKindOfFieldByGetAndPost() throws Exception {
        Phone.startToLauncher();
        Phone.key(Phone.SELECT);
        Phone.waitPage("Stand-in site");
        focus(Phone.DOWN, 7, 0);
        type("two words");
        focus(Phone.DOWN, 7, 5);
        Phone.key(Phone.SELECT);
        // The space in the value is sent as '+'.
        Phone.waitRequest("GET " + Phone.SITE + "form?word=two+words&ACENC=0");
        Phone.waitPage("word = two words");

        // changed, then reset: the form's own values come back
        focus(Phone.DOWN, 7, 0);
        type("Bob");
        focus(Phone.DOWN, 8, 0);
        Phone.key(Phone.SELECT);
        Phone.key('1'); // the option list: red
        // 7/2 is a checkbox and 7/6 is the reset, which follows it.
        focus(Phone.DOWN, 7, 2);
        Phone.key(Phone.SELECT);
        focus(Phone.DOWN, 7, 6);
        Phone.key(Phone.SELECT);
        // changed after the reset
        focus(Phone.UP, 10, 0);
        type("x & y");
        focus(Phone.UP, 7, 3); // the second radio button
        Phone.key(Phone.SELECT);
        focus(Phone.UP, 7, 1);
        type("pw");
        focus(Phone.DOWN, 7, 5);
        Phone.key(Phone.SELECT);
        // name is empty and colour blue: the reset undid Bob and red, and only the changes made
        // after it are sent.
        Phone.waitRequest("POST " + Phone.SITE + "form?name=&pass=pw&colour=blue&size=L&note=x+%26+y");
        Phone.waitPage("POST values:");
    }
}

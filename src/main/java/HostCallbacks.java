/**
 * Callbacks provided by the host application.
 */
public interface HostCallbacks
{

    /**
     * Takes a message, a title and a modal flag; the flag is passed to the host and is not
     * interpreted here.
     */
    public abstract void showAlert(String message, String title, boolean modal);

    public abstract boolean dial(String number);

    public abstract boolean composeMessage(String recipient, String subject, String body, String scheme);

    public abstract boolean openBrowser(String url);

    public abstract void setScreen(DisplayPane screen);

    public abstract boolean openUrl(String url);

    /**
     * Unlike openUrl and openBrowser, which take only the url, this also takes a deviceOnly flag.
     */
    public abstract boolean handleUrl(String url, boolean deviceOnly);

    public abstract void exit();

    public abstract void closeMap();

    public abstract String getUrl(int index);

    /**
     * Takes a serial string, the same type getStorageSerial returns for an index.
     */
    public abstract boolean updateStorage(String serial);

    public abstract void openTextEditor(String text, int maxLength, int inputMode);

    /**
     * Takes the same text, maximum length and input mode as openTextEditor, plus a rectangle given
     * as x, y, width and height.
     */
    public abstract void openInlineEditor(String text, int maxLength, int inputMode, int x, int y,
            int width, int height);

    public abstract void onTextEntered(String text);

    /**
     * Asks the user to confirm; returns true when the host asked.
     */
    public abstract boolean askConfirmation(String question, Callback callback);

    public abstract boolean shouldDeferUpdate();

    public abstract String getStorageSerial(int index);

    public abstract void setMode(int mode);

    public abstract void flush();
}

/**
 * Callbacks provided by the host application.
 */
public interface HostCallbacks
{

    /**
     * Every method here is implemented by the host application.
     */
    public abstract void sendMessage(String to, String body, boolean toGpsModule);

    public abstract boolean hasResource(String type);

    public abstract boolean addEntry(String url, String name, String availability, String service);

    public abstract boolean hasEntry(String text);

    public abstract void setScreen(DisplayPane view);

    public abstract boolean deleteEntry(String msg);

    public abstract boolean setOption(String key, boolean value);

    public abstract void refresh();

    public abstract void close();

    public abstract String getLabel(int index);

    public abstract boolean isValidName(String text);

    public abstract void setCursor(String cmd, int cmdType, int payload);

    public abstract void setRect(String type, int length2, int uiFlag, int hasMessage, int cmd,
            int reset, int recalc);

    public abstract void selectItem(String key);

    /**
     * Asks the user to confirm; returns true when the host asked.
     */
    public abstract boolean applyLogin(String gpsAim, Callback positionConsumer);

    public abstract boolean isConnected();

    public abstract String getMessage(int notification);

    public abstract void setMode(int mode);

    public abstract void flush();
}

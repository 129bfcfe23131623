/** Listener that can be switched on or off. */
public interface VisibilityListener
{
    /**
     * true switches the listener on, false switches it off.
     */
    void setActive(boolean active);
}

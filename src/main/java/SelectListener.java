/** Listener for item selection events. */
public interface SelectListener
{
    /**
     * code is an item's command code, or 15 when MenuList dismisses without a choice.
     */
    void onSelect(int code);
}

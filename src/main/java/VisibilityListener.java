/** Listener for the result of a GPS log upload. */
public interface VisibilityListener
{
    /**
     * true when the log was sent and the server answered 200; false when there was nothing to
     * send or the upload failed.
     */
    void uploadDone(boolean sent);
}

/**
 * Stub whose operations do nothing; it is never supported or active.
 */
public class NavStub {

    /**
     * The screen argument is ignored.
     */
    public NavStub( MapScreen screen ) {
        // Intentionally empty.
    }

    public static boolean isSupported() {
        // Always false, so callers can skip navigation features.
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void setActive( boolean active ) {
        // Intentionally empty.
    }
}

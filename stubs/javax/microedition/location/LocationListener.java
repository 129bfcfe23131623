/* Stand-in (JSR-179): see LocationProvider. */
package javax.microedition.location;

/**
 * Lacks JSR-179's providerStateChanged.
 */
public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);
}

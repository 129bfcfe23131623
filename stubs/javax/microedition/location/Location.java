/* Stand-in (JSR-179): one fix of LocationProvider. */
package javax.microedition.location;

/**
 * Unlike JSR-179's Location, this stub lacks isValid and speed.
 */
public class Location {
    private final long timestamp;
    private final QualifiedCoordinates coordinates;

    Location(long timestamp, QualifiedCoordinates coordinates) {
        this.timestamp = timestamp;
        this.coordinates = coordinates;
    }

    /** Milliseconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}

/* Stand-in (JSR-179): the position of a Location (degrees; altitude in metres). */
package javax.microedition.location;

/**
 * Unlike JSR-179, it neither extends Coordinates nor holds accuracies.
 */
public class QualifiedCoordinates {
    private final double latitude, longitude;
    private final float altitude;

    QualifiedCoordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}

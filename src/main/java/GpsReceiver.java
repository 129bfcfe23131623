import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The phone's GPS (JSR-179) while the map screen's GPS log records: each fix goes to the map
 * screen as seconds, milliseconds of arc and metres. Only built where the phone has the API
 * (MapScreen checks), so the app loads without it.
 */
class GpsReceiver implements LocationListener {
    private MapScreen screen = null;
    private LocationProvider provider = null;

    /**
     * Asks the GPS for a fix every interval seconds.
     */
    GpsReceiver(MapScreen screen, int interval) throws Exception {
        this.screen = screen;
        // With null criteria getInstance may return null. The next line then throws, and MapScreen
        // goes on without GPS.
        provider = LocationProvider.getInstance(null);
        provider.setLocationListener(this, interval, -1, -1);
    }

    void stop() {
        provider.setLocationListener(null, -1, -1, -1);
    }

    public void locationUpdated(LocationProvider provider, Location location) {
        QualifiedCoordinates c = location.getQualifiedCoordinates();
        // The timestamp goes from ms to seconds. 35.681° becomes 128451600, rounded half up, and
        // an unknown altitude (NaN) casts to 0.
        screen.addPosition((int) (location.getTimestamp() / 1000),
                (int) Math.floor(c.getLatitude() * 3600000 + 0.5),
                (int) Math.floor(c.getLongitude() * 3600000 + 0.5), (int) c.getAltitude());
    }
}

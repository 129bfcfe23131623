/*
 * Stand-in for the phone's GPS: the members of JSR-179 (javax.microedition.location) that the app
 * calls, which MicroEmulator 2.0.4 lacks. It is not in the MIDlet JAR: the build compiles the app
 * against it, and MicroEmulator finds it on its own class path (target/test-classes).
 *
 * It plays a track file, system property gps.track (default stubs/gps_track.txt): one fix a line,
 * "seconds latitude longitude altitude" (degrees, metres; # starts a comment). While a listener is
 * set, it hands it one fix every `interval` seconds (at least one a second), stamped with the time
 * the listener was set plus the line's seconds, and stops at the end of the file.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class LocationProvider {
    private Thread feed;

    /**
     * Ignores criteria and never fails, unlike JSR-179.
     */
    public static LocationProvider getInstance(Criteria criteria) {
        return new LocationProvider();
    }

    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        if (feed != null) feed.interrupt();
        feed = null;
        if (listener == null) return;
        // Clamps interval to a second, ignoring timeout and maxAge; JSR-179 treats -1 and 0
        // specially.
        final long pace = Math.max(1, interval) * 1000L;
        final long start = System.currentTimeMillis();
        final Thread me = feed = new Thread() {
            public void run() {
                try {
                    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("gps.track", "stubs/gps_track.txt")));
                    for (String line : lines) {
                        String[] f = line.trim().split("\\s+");
                        if (f.length < 4 || f[0].startsWith("#")) continue;
                        Thread.sleep(pace);
                        synchronized (LocationProvider.this) {
                            if (feed != this) return;
                        }
                        listener.locationUpdated(LocationProvider.this, new Location(start + (long) (Double.parseDouble(f[0]) * 1000),
                                new QualifiedCoordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Float.parseFloat(f[3]))));
                    }
                } catch (InterruptedException | IOException e) {
                    // stopped, or no track: no more fixes
                }
            }
        };
        me.start();
    }
}

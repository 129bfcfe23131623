import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The GPS log's upload rules (GpsTracker.UploadController), against the stand-in log server. */
public class GpsUploadTest {
    static final String HOST = "http://localhost:" + Phone.PORT + "/gpslog";

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
        StandInServer.start(Phone.PORT);
    }

    /** A log started with the settings, holding points at the given seconds. */
    static GpsTracker log(String host, String settings, int... times) {
        GpsTracker t = new GpsTracker();
        t.start(host, settings);
        // Point t has latitude and longitude offset by t and last value t % 100. Point 1999 is
        // therefore expected as {1999, 128451600 + 1999, 503161200 - 1999, 99}.
        for (int time : times)
            t.addPoint(time, 128451600 + time, 503161200 - time, time % 100);
        return t;
    }

    @Test
    public void anyRuleUploadsZeroAlwaysDoesNegativeNeverDoes() {
        // mode, time (seconds between the first and last point), count, size (bytes)
        assertFalse("an empty log", log(null, "1,0,0,0").uploader.shouldUpload());
        // 59 s between the first and last point is under 60, while 0, 30 and 60 span exactly 60
        // and upload.
        assertFalse(log(null, "1,60,-1,-1", 0, 59).uploader.shouldUpload());
        assertTrue(log(null, "1,60,-1,-1", 0, 30, 60).uploader.shouldUpload());
        assertFalse(log(null, "1,-1,3,-1", 0, 1).uploader.shouldUpload());
        assertTrue(log(null, "1,-1,3,-1", 0, 1, 2).uploader.shouldUpload());
        // Two points make 192 bytes, below 224; a third makes 224 and meets the limit.
        assertFalse("128 + 32 * 2 bytes", log(null, "1,-1,-1,224", 0, 1).uploader.shouldUpload());
        assertTrue("128 + 32 * 3 bytes", log(null, "1,-1,-1,224", 0, 1, 2).uploader.shouldUpload());
        assertTrue(log(null, "1,0,-1,-1", 5).uploader.shouldUpload());
        assertTrue(log(null, "1,-1,0,-1", 5).uploader.shouldUpload());
        assertFalse("no rule set", log(null, "1,-1,-1,-1", 0, 1000).uploader.shouldUpload());
        // Null settings fall back to 300 s, so a 299 s span does not upload.
        assertFalse("the defaults: 300 s", log(null, null, 0, 299).uploader.shouldUpload());
    }

    @Test
    public void aLongLogGoesInPartsThatTheServerJoinsAndAFailedOneIsKept() {
        GpsTracker t = log(HOST, "1,-1,-1,-1,-1,1,0,77", new int[0]);
        for (int i = 0; i < 2000; i++)
            t.addPoint(i, 128451600 + i, 503161200 - i, i % 100);
        StandInServer.LOG.clear();
        assertTrue(t.uploader.sendTrack(null, null, new DisplayPane(), 0, false));
        // 1996 points in the first part (64000 bytes at most), then the last of them again
        // (flags -1) and the other 4, as part 2; the server checks each header against its body
        assertEquals(2, StandInServer.LOG.size());
        // Two requests and sequence 2 show the 2000 points went as two parts.
        assertEquals(2, (int) StandInServer.GPS_SEQUENCES.get("77"));
        List<int[]> got = StandInServer.GPS_LOGS.get("77");
        assertEquals(2000, got.size());
        assertArrayEquals(new int[] {1999, 128451600 + 1999, 503161200 - 1999, 99}, got.get(1999));
        assertEquals("all sent", 0, t.track.header.count);

        t.addPoint(2000, 1, 2, 3);
        // A point added after a complete upload starts the next one, raising the server's total to
        // 2001.
        assertTrue("the next part follows", t.uploader.sendTrack(null, null, new DisplayPane(), 0, false));
        assertEquals(2001, StandInServer.GPS_LOGS.get("77").size());

        // An address that takes no log makes sendTrack return false and leaves the 3 points
        // counted.
        GpsTracker lost = log(Phone.SITE + "nolog", "1,-1,-1,-1,-1,1,0,78", 0, 1, 2);
        assertFalse(lost.uploader.sendTrack(null, null, new DisplayPane(), 0, false));
        assertEquals("kept for the next try", 3, lost.track.header.count);
    }

    @Test
    public void anUploadAskedForDuringAnotherIsSentAfterIt() throws Exception {
        // A slow reply keeps the first upload running while the second is asked for 300 ms later.
        GpsTracker t = log(Phone.SITE + "page2.htm?delay=1000", "1,-1,-1,-1,-1,1,0,79", 0, 1, 2);
        List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
        t.uploader.dispatch(null, null, results::add, new DisplayPane(), 0, false);
        Thread.sleep(300);
        t.uploader.dispatch(null, null, results::add, new DisplayPane(), 0, false); // while the first runs
        // Waits up to 50 × 100 ms for both results.
        for (int i = 0; i < 50 && results.size() < 2; i++)
            Thread.sleep(100);
        // The second dispatch ran after the first had sent everything, so it had nothing to send.
        assertEquals("the log sent, then nothing left", Arrays.asList(true, false), results);
    }
}

/**
 * Mutable state holder with several indices, an alpha value, a mode and
 * two timestamps.
 */
public class GpsState {

    /**
     * A value of -1 marks an index or time that is unset.
     */
    public int fixIndex = -1;
    public int satelliteIndex = -1;
    public int alpha = 255;
    public int mode = 0;
    public int colorIndex = -1;
    public int heading = -1;
    public int speedIndex = -1;
    public long startTime = -1L;
    public long endTime = -1L;
}

/**
 * What the map screen asks of the MIDlet that shows it.
 */
public interface ConnectionCallbacks {
}

/**
 * Marks the body of a request in progress.
 */
public class Marker2 {
}

/**
 * Screen-wide switches shared by the views.
 */
public class Screen {
    /** A back key on the first page of a view closes the view. */
    public static boolean backClosesView = true;
}

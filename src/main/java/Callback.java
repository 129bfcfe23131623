/**
 * An interface to supply callback to graphic components
 */
public interface Callback {
   /**
    * Called when the view closes.
    */
   public void onClose();

   /**
    * Handle a URL before it is opened.
    * @param url the URL
    * @return true when the URL was handled
    */
   public boolean handleUrl( String url );

  /**
    * Paint what lies behind the view.
    * @param painter the painter of the view
    * @param width the width of the view
    * @param height the height of the view
    */
   public boolean paintBackground( CanvasPainter painter, int width, int height );
}

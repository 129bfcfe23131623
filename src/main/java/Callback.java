/**
 * An interface to supply callback to graphic components
 */
public interface Callback {
   /**
    * Reset any internal status
    */
   public void reset();

   /**
    * Handle a command entered by the user.
    * @param command the command string
    */
   public boolean handleCommand( String command );

  /**
    * Handle a mouse/pen button click event
    * @param painter the painter that received the click
    * @param x the horizontal position of the pointer
    * @param y the vertical position of the pointer
    */
   public boolean handleClick( CanvasPainter painter, int x, int y );
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * A pane shown on a shared canvas screen, with left, right and center soft key labels.
 */
public class DisplayPane  {
   /**
    * One canvas is shared by every pane, so all panes draw on the same screen and only one at a
    * time owns it.
    */
   private static CanvasScreen host = new CanvasScreen();
   private int height = 100;
   private int width = 500;

   private int index = 0;
   private String title = null;
   private String subtitle = null;
   private String footer = null;
   private int lastWidth = -1;
   private int lastHeight = -1;

   public DisplayPane() {
      initSize(500,100);
   }

   public DisplayPane(int width, int height) {
      initSize(width,height);
   }

   private void initSize( int width, int height) {
      this.height = height;
      this.width = width;
      // These start at the canvas size, so a later resize to that same size is not reported.
      lastWidth = host.getWidth();
      lastHeight = host.getHeight();
   }

   public void setOwner( MapListener owner ) {}

   public void setTitles( String title, String subtitle ) {
      setLabels(title,subtitle,null);
   }
   public void setLabels( String title, String subtitle, String footer ) {
      this.title = title;
      this.subtitle = subtitle;
      this.footer = footer;
      MapListener listener = host.getScreenListener();
      // Labels are always stored, but only the pane currently registered as the screen listener
      // pushes them to the canvas.
      if( listener != null && listener.equals( this ))
         host.setSoftLabels( title,subtitle, footer );
   }

   public String getText(int index) {
      // Indices 0 to 2 return the stored label, which may be null; any other index returns an
      // empty string.
      String s="";
      switch( index ) {
      case 0:
	  s = this.title; break;
      case 1:
	  s = this.subtitle; break;
      case 2:
	  s = this.footer; break;
      default:
	  break;
      }
      return s;
   }

   public void requestRepaint() {
       MapListener listener = host.getScreenListener();
      if( listener != null && listener.equals( this ))
        host.repaint();
   }

   //-------- contract with the canvas ------------------------------------------
   void flushRepaints() {
      host.serviceRepaints();
   }
   
   public int getViewWidth() {
      return host.getWidth();
   }

   public int getViewHeight() {
      return host.getHeight();
   }

   public void show( Display display ) {
      // Switching only when needed avoids setting the same displayable again.
      if( display.getCurrent() != host )
         display.setCurrent( host );
      // The cast throws ClassCastException unless the pane's runtime class implements MapListener.
      host.setScreenListener( (MapListener) this );
      host.setSoftLabels(title,subtitle, footer);
      host.setScreen( this, width, height );
      host.repaint();
   }

   protected void forwardKey( int keyCode ) {
      host.startRepeat(keyCode);
   }

   public void resize(int width, int height) {
      if( width != lastWidth || height != lastHeight ) {
         lastWidth = width; lastHeight = height;
         MapListener listener = host.getScreenListener();
        if( listener != null && listener.equals( this ))
            listener.onRangeChanged( width, height );
      }
   }
   public void hideView() {
      host.onShown();
   }

}

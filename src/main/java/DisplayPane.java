/*
 * Wraps one static CanvasScreen that every pane shares; each pane keeps its own soft key labels
 * and key-repeat delays, and show makes the screen current, registers the pane as its listener and
 * pushes those values into it. Label changes, repaint requests and size changes reach the screen
 * only while its listener equals this pane, so a pane that is not shown just keeps its state until
 * shown again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * A pane shown on a shared canvas screen, with left, right and center soft key labels.
 */
public class DisplayPane  {
   /**
    * One static screen for all panes; calling show decides which pane currently drives it.
    */
   private static CanvasScreen host = new CanvasScreen();
   private int repeatDelay = 100;
   private int firstRepeatDelay = 500;

   private int index = 0;
   private String leftLabel = null;
   private String rightLabel = null;
   private String centerLabel = null;
   /**
    * Set to the screen size in init, so resize only reports a real change.
    */
   private int lastWidth = -1;
   private int lastHeight = -1;

   public DisplayPane() {
      init(500,100);
   }

   public DisplayPane(int firstRepeatDelay, int repeatDelay) {
      init(firstRepeatDelay,repeatDelay);
   }

   private void init( int firstRepeatDelay, int repeatDelay) {
      this.repeatDelay = repeatDelay;
      this.firstRepeatDelay = firstRepeatDelay;
      lastWidth = host.getWidth();
      lastHeight = host.getHeight();
   }

   public void setOwner( MapListener owner ) {}

   public void setSoftLabels( String left, String right ) {
      setSoftLabels(left,right,null);
   }
   public void setSoftLabels( String left, String right, String center ) {
      this.leftLabel = left;
      this.rightLabel = right;
      this.centerLabel = center;
      MapListener listener = host.getScreenListener();
      if( listener != null && listener.equals( this ))
         host.setSoftLabels( left,right, center );
   }

   /**
    * Index 0 is left, 1 right and 2 center; any other index returns an empty string, while an
    * unset label returns null.
    */
   public String getSoftLabel(int index) {
      String label="";
      switch( index ) {
      case 0:
	  label = this.leftLabel; break;
      case 1:
	  label = this.rightLabel; break;
      case 2:
	  label = this.centerLabel; break;
      default:
	  break;
      }
      return label;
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
      if( display.getCurrent() != host )
         display.setCurrent( host );
      // From here on, setSoftLabels, requestRepaint and resize on this pane reach the screen,
      // since each checks that the listener equals this pane.
      host.setScreenListener( (MapListener) this );
      host.setSoftLabels(leftLabel,rightLabel, centerLabel);
      host.setScreen( this, firstRepeatDelay, repeatDelay );
      host.repaint();
   }

   protected void startRepeat( int repeatDelay ) {
      host.startRepeat(repeatDelay);
   }

   public void resize(int width, int height) {
      // With a stored size of 240x320, resize(240,320) does nothing, while resize(320,240) records
      // the new size even when this pane is not shown.
      if( width != lastWidth || height != lastHeight ) {
         lastWidth = width; lastHeight = height;
         MapListener listener = host.getScreenListener();
        if( listener != null && listener.equals( this ))
            listener.onSizeChanged( width, height );
      }
   }
   public void hideView() {
      host.onShown();
   }

}

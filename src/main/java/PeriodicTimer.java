/**
 * RepeatTask wrapper that ticks every 500ms with task id 1.  While the timer
 * is running, each tick advances a counter and, if a listener is registered,
 * requests a repaint.
 */
public class PeriodicTimer implements Countable {

	private DisplayPane listener = null;
    private RepeatTask timer = null;
	private int tickCount = 0;
	private boolean running = false;

	private int iconType = -1;
	private boolean debug = false;

	public PeriodicTimer() {

	}

	// Pane notified each time the periodic timer elapses.
	public void setListener( DisplayPane l ) {
		listener = l;
	}

	// Start the periodic task and remember the given values for drawing.  If
	// the timer is already running this call is a no-op.
	public void start( int type, boolean debugPaint ) {
		// Timer is already running, just return.
		if( running ) {
			return;
		}
		iconType = type;
		debug = debugPaint;
		// Repeating task with id 1, every 500 ms.
		timer = new RepeatTask( this, 1, 500L, true );
		timer.start();
		running = true;
	}

	// Draw the timer.
	public void draw( CanvasPainter g ) {
		// The overlay is drawn only while running.
		if( running )
		AppCommon.drawOverlay( g, listener, tickCount, iconType, debug );
	}

	// Stop ourselves.
	public void stop() {
		// Already stopped.
		if( !running ) {
			return;
		}
		if( timer != null ) {
			timer.stop();
		}
		timer = null;
		running = false;
		// Counter restarts from zero on every new start.
		tickCount = 0;
	}

	// Check to see if the timer is already running.
	public boolean isRunning() {
		return  running;
	}

	// Received from Countable interface.
	public void onTick( int id ) {
		// Ignore ticks from any other task id.
		if( id != 1 ) {
			return;
		}
		if( running ) {
			tickCount += 1;
			// Reset to zero before the counter could overflow.
			if( tickCount >= Integer.MAX_VALUE )
			tickCount = 0;
			// Tell the listener we need a repaint.
			if( listener != null ) {
				listener.requestRepaint();
			}
		}
	}

}

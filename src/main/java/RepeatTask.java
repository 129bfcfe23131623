/*
 * Wraps a Timer so a listener's onTick gets the stored id after one period and then every period
 * until stop cancels the timer; without repeatForever, the first run cancels it before ticking.
 */
import java.util.Timer;
import java.util.TimerTask;

public class RepeatTask extends TimerTask {
  private int id = 0;
  private long period = 0;
  private boolean repeatForever = false;
  private Timer timer = new Timer();
  private Countable listener = null;

  public RepeatTask(Countable listener, int id, long delay,
      boolean repeatForever) {
    this.listener = listener;
    this.id = id;
    this.period = delay;
    this.repeatForever = repeatForever;
  }

  public void start() {
    timer.schedule(this,period,period);
  }

  public void stop() {
    timer.cancel();
  }

  public synchronized void run() {
    if (!repeatForever)
      stop();
    listener.onTick(id);
  }
}

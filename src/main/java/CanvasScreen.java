import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CanvasScreen extends Canvas implements CommandListener {
  static private int firstRepeatDelay = 500;
  static private int repeatDelay = 100;

  private DisplayPane screen = null;
  private KeyHandler keyHandler = null;
  private int startupState = 0;
  private Command leftCommand = null;
  private Command rightCommand = null;
  private String leftLabel = null;
  private String rightLabel = null;
  private String centerLabel = null;
  private MapListener listener = null;
  private boolean updating = false;
  private int barHeight = 0;
  private int offset = 2;
  private AppFont labelFont = AppFont.forSize(0);
  private int pressedAction = -1;
  private boolean flashingLabel = false;
  private RepeatTask repeatTask = null;
  private int pendingRepeats = 0;
  private long lastRepeatTime = -1;
  private long repeatStartTime = -1;
  private final long REPEAT_WAIT_TIME = 1000;
  private int screenWidth, screenHeight;
  private int repeatKeyCode = 0;

  public CanvasScreen() {
    this(0);
  }

  public CanvasScreen(int mode) {
    this(mode,mode);
  }

  public CanvasScreen(int mode, int zoom) {
    keyHandler = new KeyHandler(this);
    setCommandListener(this);
    // The bar is one font height plus the offset gap above and below it, plus one pixel for the
    // top edge line. For example, a 12-pixel font with offset 2 gives 12 + 4 + 1 = 17.
    barHeight = labelFont.getHeight() + offset * 2 + 1;
    setFullScreenMode(true);
    // These cached sizes are taken after full-screen mode is set. The labels are laid out against
    // the full canvas, not against the area above the bar.
    screenWidth = super.getWidth();
    screenHeight = super.getHeight();
  }

  /**
   * Sets a listener to be notified of key and pointer events.
   *
   * @param listener the notification receiver.
   */
  public void setScreenListener(MapListener listener) {
    this.listener = listener;
  }

  public MapListener getScreenListener() {
    return listener;
  }

  /**
   * Converts a key code to an action code
   *
   * @param keyCode the key code.
   * @return The action code
   */
  private int keyToAction(int keyCode) {
    int action = -1;
    // Digit keys map to themselves, so '0'..'9' become the actions 48..57.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return KEY_NUM0 + (keyCode - KEY_NUM0);
    if (keyCode == KEY_STAR)
      return KEY_STAR;
    if (keyCode == KEY_POUND)
      return KEY_POUND;
    // The softkey codes count only when the platform reports no game action for them. On devices
    // where these codes are arrows, they fall through to the game-action switch instead.
    if ((keyCode == -21 || keyCode == -6) &&
    getGameAction(keyCode) == 0) {
      // Left softkey only counts when a left label is shown
      if (leftCommand != null && leftLabel != null && leftLabel.length() > 0)
        action = 21;
    }
    else if ((keyCode == -22 || keyCode == -7) &&
    getGameAction(keyCode) == 0) {
      // Right softkey only counts when a right label is shown
      if (rightCommand != null && rightLabel != null && rightLabel.length() > 0)
        action = 22;
    }
    else if (keyCode == -8)
      action = 24;
    else {
      switch (getGameAction(keyCode)) {
        case LEFT:
          action = 16;
          break;
        case UP:
          action = 17;
          break;
        case RIGHT:
          action = 18;
          break;
        case DOWN:
          action = 19;
          break;
        case FIRE:
          action = 20;
          break;
      }
      // Only codes that map to no other action fall back to the key-name lookup.
      if (action == -1) { // Checks if the clear key is pressed
        // Slow - not normally done
        String keyName = getKeyName(keyCode);
        if (keyName != null && keyName.toLowerCase().compareTo("clear") == 0) 
          action = 24;
      }
    } 
    return action;
  }

  /**
   * Called when a physical key is pressed.
   *
   * @param keyCode the key code pressed (as reported by the system).
   */
  protected void keyPressed(int keyCode) {
    if (listener != null) {
      int action = keyToAction(keyCode);
      if (action != -1) {
        // Highlight the softkey label that was pressed
        if (action == 20 && centerLabel != null || action == 21 && leftLabel != null ||
        action == 22 && rightLabel != null) {
          pressedAction = action;
          flashingLabel = true;
          // The y value is getHeight(), which is the canvas height minus the bar, so this row is
          // exactly where the bar starts.
          repaint(0, getHeight(), getWidth(), barHeight);
          serviceRepaints();
          try {
            Thread.sleep(100);
          }catch (Exception e) {};
        }
        // Kept so that a command action can later release the key that is repeating.
        repeatKeyCode = keyCode;
        listener.onKeyPress(action);
      }
    }
    // Start the key repeating process if the system doesn't
    if (!hasRepeatEvents()) {
      pendingRepeats = 0;
      if (repeatTask == null) {
        repeatStartTime = System.currentTimeMillis();
        repeatTask = new RepeatTask(keyHandler, keyCode, firstRepeatDelay, true);
        if (repeatTask != null)
          repeatTask.start();
      }
    }
  }

  private boolean repeating = false;
  protected void keyRepeated(int keyCode) {
    // Once startRepeat has begun its own repeat, platform repeat events are ignored until the key
    // is released.
    if (repeating)
      return;
    long thisTime = System.currentTimeMillis();
    // Limit the frequency of at which key events can fire
    if (lastRepeatTime == -1 || 170 <= thisTime - lastRepeatTime) {
      lastRepeatTime = thisTime;
      if (listener != null) {
        int action = keyToAction(keyCode);
        if (action != -1) {
          repeatKeyCode = keyCode;
          listener.onKeyRepeat(action);
        }
      }
    }
  }

  /**
   * Called on each timer tick while the repeat wait time has not run out.
   */
  private void repeatKey(int keyCode) {
    if (listener != null) {
      int action = keyToAction(keyCode);
      if (action != -1) {
        repeatKeyCode = keyCode;
        listener.onKeyRepeat(action);
      }
    }
    // Restart the timer with the repeat delay, except on the first repeat
    // when the system doesn't handle the repeats
    if (hasRepeatEvents() || pendingRepeats >= 1) {
      synchronized (this) {
        if (repeatTask != null) {
          repeatTask.stop();
          repeatTask = null;
          repeatStartTime = System.currentTimeMillis();
          repeatTask = new RepeatTask(keyHandler, keyCode, repeatDelay, true);
          if (repeatTask != null)
            repeatTask.start();
        }
      }
      return;
    } 
    // When system doesn't handle the repeats, increment the pending counter; the wait time runs
    // from this tick, as it does from each restart
    pendingRepeats++;
    repeatStartTime = System.currentTimeMillis();
  }

  /**
   * Called when a physical key is released.
   *
   * @param keyCode the key code released (as reported by the system).
   */
  protected void keyReleased(int keyCode) {
    // The key-up callback runs only for keys that map to an action. The repeat timer is stopped in
    // every case.
    if (listener != null) {
      int action = keyToAction(keyCode);
      if (action != -1) {
        listener.onKeyRelease(action);
        repeating = false;
      }
    }
    // The timer threads also clear repeatTask, so this check and clear are done under the lock.
    synchronized (this) {
      if (repeatTask != null) {
        repeatTask.stop();
        repeatTask = null;
      }
    }
  }

  /**
   * Called when the pointer is pressed.
   *
   * @param x The x coordinate of the pointer
   * @param y The y coordinate of the pointer
   */
  protected void pointerPressed(int x, int y) {
    if (listener != null)
      listener.onPointerPress(x, y);
  }
  
  /**
   * Called when the pointer is released.
   *
   * @param x The x coordinate of the pointer
   * @param y The y coordinate of the pointer
   */
  protected void pointerReleased(int x, int y) {
    if (listener != null)
      listener.onPointerRelease(x, y);
  }

  /**
   * Called when the pointer is dragged.
   *
   * @param x The x coordinate of the pointer
   * @param y The y coordinate of the pointer
   */
  protected void pointerDragged(int x, int y) {
    if (listener != null)
      listener.onPointerDrag(x, y);
  }

  /**
   * Called when a soft label is selected.
   *
   * @param c the Command object selected
   * @param d the screen currently shown
   */
  public void commandAction(Command c, Displayable d) {
    if (listener != null) {
      // Stop a running key repeat
      if (repeating && (c == leftCommand || c == rightCommand))
        keyReleased(repeatKeyCode);
      if (c == leftCommand)
        listener.onKeyPress(21);
      else if (c == rightCommand)
        listener.onKeyPress(22);
      else 
        removeCommand(c);
    }
  }

  /**
   * Determines if 2 strings are equal
   *
   * @param t1 the first string, may be null.
   * @param t2 the second string, may be null.
   * @return true if both are null or both have the same text
   */
  private boolean sameText(String t1, String t2) {
    if (t1 == null && t2 == null)
      return true;
    else if (t1 == null || t2 == null)
      return false;
    else if (t1.compareTo(t2) == 0) 
      return true;
    else 
      return false;
  }

  /**
   * Sets the MIDlet's soft labels.
   *
   * @param left the Label to be added to the left softkey.
   * @return void
   */
  public void setSoftLabels(String left, String right, String center) {
    // Prevent re-entry when updating
    if (updating)
      while (updating);
    updating = true;
    // Check if update is really necessary
    if (sameText(left,leftLabel) && sameText(right,rightLabel) &&
    sameText(center,centerLabel)) {
      updating = false;
      return;
    }
    // Remove old commands
    if (leftCommand != null) {
      removeCommand(leftCommand);
      leftLabel = null;
      leftCommand = null;
    }
    if (rightCommand != null) {
      removeCommand(rightCommand);
      rightLabel = null;
      rightCommand = null;
    }
    // Create new commands
    leftLabel = left;
    rightLabel = right;
    centerLabel = center;
    if (left != null) {
      // Command labels are left empty because this class draws the label text itself. Passing null
      // for a side removes its command entirely.
      leftCommand = new Command("",Command.SCREEN,1);
      addCommand(leftCommand);
    }
    if (right != null) {
      rightCommand = new Command("",Command.BACK,1);
      addCommand(rightCommand);
    }

    updating = false;
  }

  /**
   * Paint method inherited from Canvas.  Draws the current screen followed
   * by the softkey bar and its labels.
   *
   * @param g The Graphics object
   */
  protected void paint(Graphics g) {
    // The first paint only starts a thread that repaints again
    if (startupState == 0) {
      startupState = 1;
      new RefreshThread().start();
      return;
    }
    else if (startupState == 1) {
      startupState = 2;
      screenWidth = super.getWidth();
      screenHeight = super.getHeight();
    }
    // Draw the screen
    CanvasPainter painter = new CanvasPainter(g);
    // While a softkey flash is showing, only the bar is redrawn.
    if (!flashingLabel) {
      if (listener != null) {
        screen.resize(getWidth(),getHeight());
        // The clip keeps the screen's drawing above the bar. It is widened again afterwards so the
        // bar and labels can be drawn.
        painter.setClip(0, 0, getWidth(), getHeight());
        listener.onPaint(painter);
        painter.setClip(0, 0, super.getWidth(), super.getHeight());
      }
    }

    // Draw the softkey bar
    drawBar(painter);

    // Draw the softkeys
    int color = -1;
    if (leftLabel != null && leftLabel.length() > 0) {
      // A pressed softkey's label is drawn in red for a single frame. The highlight is then
      // cleared at the end of paint.
      drawLabel(painter, leftLabel, offset, 
        pressedAction == 21 ? 0xFF0000 : 0);
    }
    if (centerLabel != null && centerLabel.length() > 0) {
      drawLabel(painter, centerLabel, 
        (screenWidth - labelFont.getStringWidth(centerLabel)) / 2, 
        pressedAction == 20 ? 0xFF0000 : 0);
    }
    if (rightLabel != null && rightLabel.length() > 0) { 
      drawLabel(painter, rightLabel, 
        screenWidth - labelFont.getStringWidth(rightLabel) - offset, 
        pressedAction == 22 ? 0xFF0000 : 0);
    }

    flashingLabel = false;
    pressedAction = -1;
  }
 
  protected void sizeChanged(int w, int h) {
    // Size changes count only while the canvas is shown and the size really differs. Note that the
    // cached size is updated only when a listener is set.
    if (isShown() && (screenWidth != w || screenHeight != h)) {
      if (listener != null) {
        screen.resize(getWidth(), getHeight());
        screenWidth = w;
        screenHeight = h;
      }
    }
  }

  /**
   * The override only repaints, because the softkeys are drawn by paint rather than by the
   * platform.
   */
  public void addCommand(Command cmd) {
    repaint();
  }
 
  public void setCommandListener(CommandListener listener) {
    repaint();
  }

  /**
   * Reported height leaves out the softkey bar, so callers lay out only the area above it.
   */
  public int getHeight() {
    return super.getHeight() - barHeight;
  }

  public int getWidth() {
    return super.getWidth();
  }

  protected void startRepeat(int repeatDelay) {
    this.repeatDelay = repeatDelay;
    // This does nothing if a repeat is already running. The timer repeats repeatKeyCode, which is
    // the last key that mapped to an action.
    if (repeatTask == null && !repeating) {
      repeating = true;
      repeatStartTime = System.currentTimeMillis();
      repeatTask = 
          new RepeatTask(keyHandler, repeatKeyCode, repeatDelay, true);
      repeatTask.start();
    }
  }

  /**
   * Sets the screen currently displayed
   *
   * @param screen The screen
   */
  public void setScreen(DisplayPane screen, int firstRepeatDelay,
      int repeatDelay) {
    // Any running repeat is cancelled and the throttle is reset, so keys held on the previous
    // screen do not carry over.
    System.gc();
    this.repeatDelay = repeatDelay;
    this.firstRepeatDelay = firstRepeatDelay;
    this.screen = screen;
    lastRepeatTime = -1;
    repeating = false;
    synchronized (this) {
      if (repeatTask != null) {
        repeatTask.stop();
        repeatTask = null;
      }
    }
  }


  private void drawBar(CanvasPainter painter) {
    int fill = 250;
    int edgeHeight = 1;
    int horizontal = 0;
    int vertical = getHeight();
    int maxHorizontal = getWidth();

    // Top edge
    painter.setColorRgb(130,130,130);
    painter.fillRect(horizontal, vertical, maxHorizontal, edgeHeight);
    vertical += edgeHeight;

    // Draw bar background
    for (int i = 0; i <= barHeight - edgeHeight; i++) {
      painter.setColorRgb(fill,fill,fill);
      painter.fillRect(horizontal, vertical, maxHorizontal, edgeHeight);
      fill -= 4;
      vertical += edgeHeight;
    }
  }

  private void drawLabel(CanvasPainter painter, String label, int leftOffset, int textColor) {
    // Text is drawn at a y-value offset pixels above the full canvas height, using the label
    // font's reference point.
    int bottomOffset = screenHeight - offset;
    painter.setFont(labelFont);
    // A light outline is made by drawing the text at four one-pixel offsets before drawing the
    // text itself.
    painter.setColorRgb(240,240,240);
    painter.drawText(label, leftOffset + 1, bottomOffset);
    painter.drawText(label, leftOffset - 1, bottomOffset);
    painter.drawText(label, leftOffset, bottomOffset + 1);
    painter.drawText(label, leftOffset, bottomOffset - 1);
    painter.setColor(textColor);
    painter.drawText(label, leftOffset, bottomOffset);
  }

  private class KeyHandler implements Countable {
    public CanvasScreen target;

    public KeyHandler(CanvasScreen target) { this.target = target; }

    public void onTick(int keyCode) {
      if (target != null) {
        // Release the key once the repeat has timed out
        if (repeatStartTime == -1 ||
          System.currentTimeMillis() - repeatStartTime > REPEAT_WAIT_TIME) {
          target.keyReleased(keyCode);
        }
        else 
          target.repeatKey(keyCode);
      }
    }
  }


  public void onShown() {}

  private class RefreshThread extends Thread {
    public RefreshThread() {}

    public void run() {
      refreshScreen();
    }
  }

  private void refreshScreen() {
    repaint();
    serviceRepaints();
  }
}

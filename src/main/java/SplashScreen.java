/**
 * Shows a splash screen with a centered logo and a ticking overlay while a background thread
 * fetches one URL, then passes the outcome to a ResultHandler under callbackId. The first paint
 * draws the splash and starts a 500 ms repeating timer and then the worker thread. The worker
 * builds the URL from urlPath, prefix and baseUrl and fetches it through gatewayUrl. state 0 means
 * the fetch reports normally, 1 marks failure and shows the failure text, and 2 marks a cancel
 * from a soft key that has already reported null results.
 */
public class SplashScreen extends DisplayPane implements MapListener, Runnable,Countable {

 // providers
 private ResultHandler resultHandler = null ;
 
 // 程序图标
 private Bitmap logo = Bitmap.decode (HtmlTagUtil.loadResource (getClass(), Utils.getPath ("logo." + Bitmap.imageExtension))) ;
 
 // controls
 private int viewWidth, viewHeight ;
 private int fillColor = 0x8000 ;
 
 private RepeatTask timer = null ;
 private int tickCount = 0 ;
 private boolean timerRunning = false ;
 /**
  * Set on the first paint so the worker and timer start only once.
  */
 private boolean painted = false ;
 
 // 工作线程变量 数据处理变量
 private int state = 0 ;
 private Thread worker = null ;
 private HttpSession connection = null ;
 private String prefix = null ;
 private String urlPath = null ;
 private String baseUrl = null ;
 private String gatewayUrl = null ;
 
 private int callbackId ;
 
 /**
  * Holds the whole response text when it begins with "device:"; otherwise the fetched URL goes to
  * resultUrl instead.
  */
 private String deviceUrl = null ;
 private String resultUrl = null ;
 /**
  * When set, it replaces the default failure soft label.
  */
 private String errorText = null ;

 private int fontSize = 0 ;
 /**
  * Set by a size change so the next paint redraws the full splash instead of only advancing the
  * overlay.
  */
 private boolean needsRepaint = false ;

 public SplashScreen (ResultHandler owner, int callbackId,
               String baseUrl, String urlPath, String gatewayUrl,
               String urlPrefix, int size)
 {
  resultHandler = owner ;

  viewWidth = getViewWidth();
  viewHeight = getViewHeight();
  
  setOwner (this) ;
  
  this.callbackId = callbackId ;
  this.baseUrl = baseUrl ;
  this.urlPath = urlPath ;
  this.gatewayUrl = gatewayUrl ;
  prefix = urlPrefix ;
  
  fontSize = size ;
 }

 public void onPaint (CanvasPainter g)
 {
  try
   {
    if (!painted)
     {
      paintSplash (g) ;
      paintAnimation (g, 0) ;
      painted = true ;

      startWorker() ;
     }
    else
     {
      // After a failure, each paint shows the failure text instead of the splash.
      if (state == 1)
       paintText (g, KeyAction.loadFailedText, fontSize, 0, -1) ;
      else
       {
        if (needsRepaint)
         {
          needsRepaint  = false ;
          paintSplash (g) ;
         }
        else
         paintAnimation (g, 0) ;
       }
     }
   }
  catch (Exception e)
   {
   }
 }
 
 private void paintText(CanvasPainter g, String s, int size, int color, int background)
 {
  AppFont f = AppFont.forSize (size) ;
  int len = s.length() ;
  int lineHeight = f.getHeight() ;
  // The view is filled with the background color first, and text starts one line height down so
  // the first line's baseline is inside the view.
  int y = lineHeight, x = f.getStringWidth (s) / len ;
  int off = 0, limit = len ;

  // paint background
  
  g.beginPaint() ;
  g.setFont (f);

  g.setColor (background);

  g.fillRect (0, 0, viewWidth, viewHeight);
  
  g.setColor (color) ;
   
  for (; ;)
   {
    // fitCharCount gives where the current line ends within viewWidth; that end becomes the next
    // line's start, until the whole string is drawn.
    limit = f.fitCharCount (s, off, limit, viewWidth) ;
    
    g.drawText (s.substring (off, limit), 0, y);
    
    off = limit ;
    
    if (off >= len)
     break ; // for(;;)
     
    limit = len - off ;
    y += lineHeight ;
   }
   
  g.endPaint (true);
 }

 private void paintAnimation (CanvasPainter g, int color) 
 { 
  AppCommon.drawOverlay (g, this, tickCount, color) ;
  
  tickCount += 1 ;
  
  // tickCount wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative value.
  if (tickCount >= Integer.MAX_VALUE)
   tickCount = 0 ;
 }

 private void startTimer (int id) 
 {
  // Repeats every 500 ms under the given id, and the right soft label becomes the cancel text
  // while loading.
  timer = new RepeatTask (this, id, 500L, true) ;
  timer.start() ;
  timerRunning = true ;
  
  setSoftLabels (null, KeyAction.loadingCancelLabel) ;
  
  requestRepaint();
 }
 
 private void stopTimer()
 {
  // Calling it again after the timer has stopped does nothing.
  if (!timerRunning)
   return ;

  timerRunning = false ;
  if (timer != null)
   {
    timer.stop() ;
    timer = null ;
   }
 }  
 
 public void onKeyPress (int key)
 {
  try
   {
    switch (key)
     {
      // Keys 21, 22 and 24 cancel. Unless the load already failed, the connection is closed, the
      // timer stopped and state set to 2 so the worker reports nothing. The handler then gets null
      // results for this key press in every case.
      case 21:
      case 22:
      case 24:
       
       if (state != 1)
        {
         stopWorker() ;
         stopTimer() ;
         worker = null ;
         state = 2 ;
        }
       
       resultHandler.handleResult (callbackId, null, null, null) ;
       
       break ;
     }
   }
  catch (Exception e)
   {
   }
 }

 public void onKeyRepeat (int key)
 {
 }

 public void onKeyRelease (int key)
 {
 }

 public void onPointerPress (int x, int y)
 {
 }

 public void onPointerRelease (int x, int y)
 {
 }

 public void onPointerDrag (int x, int y)
 {
 }
 
 public void onTick(int count)
 {
  requestRepaint() ;
 }

 public void onSizeChanged (int maxX, int maxY)
 {
  viewWidth = maxX ;
  viewHeight = maxY ;
  needsRepaint = true ;
  // After a resize the timer is stopped and the next paint redraws the whole splash at the new
  // size.
  stopTimer() ;
  requestRepaint() ;
 }

 private boolean startWorker()
 {
  boolean ret = false ;

  try
   {
    // The timer starts before the thread so the overlay is already ticking while the fetch runs.
    startTimer(2) ;
    worker = new Thread (this) ;
    worker.start() ;

    ret = true ;
   }
  catch (Exception e)
   {
   }

  return ret ;
 }

 private void stopWorker()
 {
  try
   {
    // Before the worker has created the connection this throws on null, and the exception is
    // swallowed.
    connection.closeConnection() ;
    
    worker = null ;
   }
  catch (Exception e)
   {
   }
 }

 public void run ()
 {
  byte[] content = null ;
  
  try
   {
    String url = null ;
    String data = null ;
    
    deviceUrl = null ;

    // strip the prefix and "url=" from the path when a prefix is set
    
    if (prefix != null)
     {
      // Drops the prefix plus "url=" from the front of the path, e.g. prefix "app?" and path
      // "app?url=a.htm" leave "a.htm".
      String head = prefix + "url=" ;
      url = urlPath.substring (head.length()) ;
     }
     else
     {
      url = urlPath ;
     }

    // add in the base url to the path if necessary 
    
    if (!url.startsWith ("http://") && !url.startsWith ("https://"))
     url = baseUrl + url ;

    // The connection is created once and reused if run is called again.
    if (connection == null)
     connection = new HttpSession() ;
 
    connection.setBaseUrl (gatewayUrl) ;
 
    content = connection.fetch (url, HttpSession.MODE_GET) ;

    // No content counts as a failure, the same as an exception.
    if (content != null)
     {
      data = Utils.fromBytes (content, 0, content.length);
      
      if (data.startsWith ("device:"))
       deviceUrl = data ;
      else
       resultUrl = url ;
     }
    else
     state = 1 ;
     
    connection.closeConnection() ;
   }
  catch (Exception e)
   {
    state = 1 ;
   }

  // do cleanup on our end
  
  stopWorker() ;
  stopTimer() ;
  worker = null ;
   
  // State 2 (cancelled) reports nothing here, because onKeyPress has already reported.
  if (state == 0)
   resultHandler.handleResult (callbackId, deviceUrl, resultUrl, content) ;
  else
   if (state == 1)
    {
     // The failure screen's left soft label shows errorText when one was set.
     if (errorText == null)
      setSoftLabels (KeyAction.loadFailedOkLabel, null) ;
     else
      setSoftLabels (errorText, null) ;
     
     requestRepaint() ;
    }
 }
 
 public void setErrorText (String s)
 {
  errorText = s ;
 }
 
 private void paintSplash (CanvasPainter g) 
 {
  g.setColor (fillColor);
  g.fillRect (0, 0, viewWidth, viewHeight);
  
  if (logo != null)
   {
    // The logo is centered; without one, only the fill color and the overlay are drawn.
    g.drawImage (logo, (viewWidth - logo.getWidth()) / 2,
      (viewHeight - logo.getHeight()) / 2) ;
   }
   
  paintAnimation (g, 0) ;
 }

 public void setFillColor (int value)
 {
  fillColor = value ;
 }
}

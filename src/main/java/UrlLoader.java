/**
 * Loads a URL or raw bytes into a LoadingPanel, shows the panel through the host, and tracks one
 * load at a time. startLoad refuses while busy, creates the panel on first use, applies the host's
 * gateway URL and records the active URL. finishLoad, run when onClose or handleUrl is called with
 * a listener set, moves that URL to lastUrl. queueUrl and resumeQueued remember the last URL and
 * make it active again once the panel restores its snapshot. Each construction also resets the
 * shared static URL fields through UrlConstants.
 */
public class UrlLoader implements Callback {

 /**
  * Static, so they are shared by every instance and reset on each construction.
  */
 static String urlSlot1 = null ;
 static String urlSlot2 = null ;
 static String urlSlot3 = null ;
 static String urlSlot4 = null ;
 static String urlRetryPage = null ;

 static String urlSlot6 = null ;
 static String urlSlot7 = null ;
 static String urlSlot8 = null ;

 static String urlSlot9 = null ;
 static String urlSlot10 = null ;
 static String urlHttpError = null ;
 static String urlSlot12 = null ;
 static String urlRetryError = null ;

 static String urlNoData = null ;
 static String urlMphp = null ;
 static String urlMphp2 = null ;
 static String urlRtError = null ;

 static String urlSlot18 = null ;
 static String urlSlot19 = null ;
 static String urlSlot20 = null ;
 static String urlSlot21 = null ;
 static String urlSlot22 = null ;
 static String urlSlot23 = null ;

 static String urlSlot24 = null ;
 static String urlSlot25 = null ;
 static String urlSlot26 = null ;
 static String urlSlot27 = null ;
 static String urlSlot28 = null ;
 static String urlSlot29 = null ;

 // url加载 相关变量 
 private LoadingPanel view = null ;
 private HostCallbacks host = null ;

 /**
  * Close and URL commands are forwarded, and the load finished, only when this is set.
  */
 private Callback listener = null ;
 private String activeUrl = null , queuedUrl = null ;
 private String lastUrl = null ;
 /**
  * True from startLoad or a resume until finishLoad; while true, new loads are refused.
  */
 private boolean busy = false ;

 public UrlLoader (LoadingPanel view, HostCallbacks host)
 {
  UrlConstants.initUrls() ;

  this.view = view ;
  this.host = host ;
 }

 public void setListener (Callback listener)
 {
  this.listener = listener ;
 }

// 参数为一组二进制流的加载方法
 public boolean loadBytes (byte[] data)
 {
  boolean ret = false ;

  // Raw bytes load under the name "bytearray", which then stands in as the active and last URL.
  if (data != null)
   ret = startLoad ("bytearray",data) ;
   
  return ret ;
 }

// 参数增加一组字符的加载方法
 public boolean loadUrl (String url, String param)
 {
  boolean ret = false ;
  String fullUrl ;

  if (url == null || url.length() == 0)
   return ret ;

  fullUrl = url ;
   
  // param is appended with no separator, e.g. "page" plus "?a=1" gives "page?a=1".
  if (param != null && param.length() != 0)
   fullUrl += param ;

  ret = startLoad (fullUrl,null) ;
    
  return ret ;
 }
 
 public boolean isBusy()
 {
  return busy ;
 }

 public String getLastUrl()
 {
  return lastUrl ;
 }

 /**
  * Marks the last URL active again without loading anything.
  */
 public void activate()
 {
  activeUrl = lastUrl ;
  busy = true ;
 }

 public void queueUrl ()
 {
  // remember the last url so it can be resumed later
  
  queuedUrl = lastUrl ;
 }

 public boolean resumeQueued()
 {
  // resume the remembered url
  
  boolean ret = false ;

  // Resumes only when the view restores its snapshot; the queued url is then cleared so it runs once.
  if (queuedUrl != null && view.restoreSnapshot())
   {
    busy = true ;
    activeUrl = queuedUrl ;
    queuedUrl = null ;
    ret = true ;
   }
  
  return ret ;
 }

 public void onClose()
 {
  if (listener != null)
   {
    // The load is finished before the listener is called, so the listener already sees isBusy
    // false.
    finishLoad() ;
    listener.onClose() ;
   }
 }

 public boolean handleUrl (String command)
 {
  boolean ret = false ;

  if (listener != null)
   {
    finishLoad() ;
    ret = listener.handleUrl (command) ;
   }
  
  return ret ;
 }

 public boolean paintBackground (CanvasPainter g, int width, int height)
 {
  boolean ret = false ;

  // Without a listener it reports false, meaning no background was painted.
  if (listener != null)
   ret = listener.paintBackground (g, width, height) ;
  
  return ret ;
 }
 
 public void clearState()
 {
  activeUrl = null ;
  queuedUrl = null ;
  lastUrl = null ;
  busy = false ;
 }

 private boolean startLoad (String url, byte[] param)
 {
  boolean ret = false ;
  
  if (busy)
   return ret ;

  if (view == null)
   view = new LoadingPanel (host, AppFont.getDefault(), 1) ;
   
  // The host's URL 2 is used as the gateway; a null leaves the panel's previous gateway in place.
  String gatewayUrl = host.getUrl (2) ;
  
  if (gatewayUrl != null)
   view.setGatewayUrl (gatewayUrl) ;

  // The panel's document is reset before new content or navigation begins.
  view.resetDocument() ;

  view.setListener (this) ;

  if (param != null)
   view.setRawContent (param) ;
  else
   view.navigate (url, 0, false) ;

  host.setScreen (view) ;
  
  // busy and activeUrl are set only after the panel is shown, and only on this path.
  busy = true ;
  activeUrl = url ;
  ret = true ;
    
  return ret ;
 }  
 
 private void finishLoad ()
 {
  if (busy)
   {
    busy = false ;
    lastUrl = activeUrl ;
    activeUrl = null ;
   }
 }

 // public secondary data/url pass thru
 public void sendData (String url, byte[] param)
 {
  // Does nothing until startLoad has created the view; otherwise the current transfer is
  // stopped before the new one.
  if (view == null)
   return ;

  // The panel's current state is saved before new content replaces it, and resumeQueued restores
  // it later; busy is not changed here.
  view.saveSnapshot() ;

  if (param != null)
   view.setRawContent (param) ;
  else
   view.openUrl (url) ;
 }
}

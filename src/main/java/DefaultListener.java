/**
 * Supplies do-nothing defaults for a set of listener callbacks. It reports itself active and
 * ready, and never cancelled or full. Every event handler (key, key up, focus, press, release,
 * repeat, text) returns false, so the event stays unhandled. Sizes, counts, offset and index are
 * zero, the item list is null, and the setters ignore their arguments. No state is kept, so calls
 * can come in any order.
 */
class DefaultListener
{
 public DefaultListener()
 {
 }
 
 public boolean isActive()
 {
  return true ;
 }

 public boolean isReady()
 {
  return true ;
 }

 public void onStart()
 {
 }

 public boolean isCancelled()
 {
  return false ;
 }

 public boolean onKey (int key, int count, int content)
 {
  return false ;
 }

 public boolean onKeyUp (int key, int count, int content)
 {
  return false ;
 }

 public boolean onFocus (boolean yes, boolean auto)
 {
  return false ;
 }

 public boolean onPress (int up)
 {
  return false ;
 }

 public boolean onRelease (int up)
 {
  return false ;
 }

 public boolean onRepeat (int up)
 {
  return false ;
 }

 public boolean isFull()
 {
  return false ;
 }

 public void setVisible (boolean yes)
 {
 }

 public void onSelect (int index)
 {
 }

 public int getWidth()
 {
  return 0 ;
 }

 public int getHeight()
 {
  return 0 ;
 }

 public int getOffset()
 {
  return 0 ;
 }

 public void setScreen (Point screen)
 {
 }

 public void setImages(Bitmap snap, Bitmap source, Bitmap target, Bitmap effect)
 {
 }

 public int getCount()
 {
  return 0 ;
 }

 public int getIndex()
 {
  return 0 ;
 }

 public String[] getItems()
 {
  return null ;
 }

 public boolean onText(String value)
 {
  return false ;
 }
}

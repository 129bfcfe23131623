/*
 * Holds the menu's data: seven labels with matching enabled flags and item codes, a title, and a
 * key-to-action mapping. Through a cast of this to MenuList, reset puts the menu back in state 0
 * and hides it.
 */
import javax.microedition.lcdui.Canvas;

public class MenuBase {

 // menu default state variables
 
 protected String[] labels =
  {
   KeyAction.spotDetailsLabel,
   KeyAction.currentPositionLabel,
   KeyAction.changeScaleLabel,
   KeyAction.startGpsLogLabel,
   KeyAction.stopGpsLogLabel,
   KeyAction.settingsLabel,
   KeyAction.closeMapLabel
  } ;
 
 protected boolean[] enabled =
 {
  true, true, true,
  true, true, true,
  true
 } ;

 protected int[] itemCodes =
  {
   4,7,8,
   9,10,11,
   12
  } ;
 
 private ListMenu view = (MenuList) this;
 protected String title = KeyAction.menuTitle ;
 
 protected void reset()
 {
  view.setState (0) ;
  
  view.hide() ;
 }

 // converts a key code to a menu action, -1 if none

 protected int keyToAction(int key)
 {
  int action = -1 ;

  // Keys 17 or 4096 give 0, and 19 or 4608 give 1. A digit key overrides any earlier match with 6.
  switch (key)
   {
    case 17:
    case 4096: action = 0 ; break ;
    case 19:
    case 4608: action = 1 ; break ;
    case 16: action = 2 ; break ;
    case 18: action = 3 ; break ;
    case 22: action = 4 ; break ;
    case 20: action = 5 ; break ;
   }
   
  // or digit

  if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
   action = 6 ;
  
  return action ;
 }
 
}

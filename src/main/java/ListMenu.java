/**
 * Draws a centered menu of the labels inherited from MenuBase, one box per item, with set colors,
 * alignment and an optional offset outline. The constructor and setFont size every box from the
 * widest label plus its number string, capped at the view width, and from the font height.
 * paintMenu dims the view, clips to the ticker-driven frame, paints each item, and then restores a
 * full-view clip. Each painted row also registers its box as a hit region on this same object
 * viewed as a MenuList. Frame clipping and animateFrame do nothing while active is false, which
 * hide sets.
 */
public class ListMenu extends MenuBase {

 private int width,height,originX,originY ;
 private DisplayPane canvas = null ;
 private AppFont font = null ;
 /**
  * Width shared by every row so all boxes line up; it is never wider than width when computed.
  */
 private int maxItemWidth = 0 ;
 /**
  * Font height; a row box is this plus 4 pixels tall unless icons are taller.
  */
 private int itemHeight = 0 ;

 /**
  * Items and the animated frame are painted only in state 0; any other value paints no items and
  * clips to an empty rectangle.
  */
 private int state = 0 ;
 private boolean active = false ;
 private AnimationTicker frameTicker = null ;
 private int frameDelay = 10 ;
 private int frameStep = 8 ;
 private int animationMode = 0 ;
 
 private MenuList list = (MenuList) this;
 
 private int borderColor = 0 ;
 private int textColor = 0 ;
 private int backColor = 0xd0d0d0 ;
 private int selectedTextColor = 0xffffff ;
 private int highlightColor = 0x808080 ;
 /**
  * 1 centers icon and text inside the box; any other value left-aligns them with a 2-pixel indent.
  */
 private int alignment = 1 ;

 /**
  * Turned on by setColors only when both outline colors are given, and never turned off here.
  */
 private boolean hasOutline = false ;
 private int outlineColor = 0x808080 ;
 private int outlineSelColor = 0x404040 ;

 /**
  * STYLE_NONE prefixes each label with its row number; STYLE_ICONS draws an icon instead, but only
  * when icons has been set.
  */
 protected static int STYLE_NONE=0,STYLE_ICONS=1 ;
 private int layoutStyle = STYLE_NONE ;

 /**
  * Only rows below this index get an icon.
  */
 private int maxIconIndex = 10 ;
 private static  Bitmap[] icons = null ;
 /**
  * Row height used by animateFrame to size the frame's vertical travel.
  */
 private int cachedItemHeight = 0 ;
 
 public ListMenu (DisplayPane pane, AppFont font)
 {
  int i ;
  
  this.canvas = pane ;
  this.font = font ;

  originX = 0 ;
  originY = 0 ;
  width = canvas.getViewWidth() ;
  height = canvas.getViewHeight() ;
  
  for (i = 0; i < labels.length; i += 1)
   {
    // Label width plus number width plus 10 pixels of padding, e.g. a 60-pixel label with a
    // 12-pixel number gives 82, clipped to width on a narrower view.
    int w = this.font.getStringWidth (labels[i]) +
            this.font.getStringWidth (AppCommon.toSpacedString (i)) + 10 ; 

    // keep the longest item within the screen
    
    if (w > width)
     w = width ;
     
    if (w > maxItemWidth)
     maxItemWidth = w ;
   }

  itemHeight = this.font.getHeight() ;
  cachedItemHeight = itemHeight ;
 }

 /**
  * x and y shift all item drawing; w and h recenter the boxes and size the dim fill and the clips.
  */
 protected void setBounds(int x, int y, int w, int h)
 {
  originX = x ;
  originY = y ;
  width = w ;
  height = h ;
 }
 
 public void setColors(int border, int back, int text, 
               int highlight, int highlightText, 
               int align, int outline, int outlineSel)
 { 
  borderColor = border ;
  textColor = text ;
  backColor = back ;
  selectedTextColor = highlightText ;
  highlightColor = highlight ;
  alignment = align ;

  // If either outline color is -1, the outline setting and colors stay as they were.
  if (outline != -1 && outlineSel != -1)
   {
    hasOutline = true ;
 
    outlineColor = outline ;
    outlineSelColor = outlineSel ;
   }
 }
 
 protected void setState(int s)
 {
  state = s ;
 }

 protected int getState()
 {
  return state ;
 }
 
 protected void paintMenu(CanvasPainter g, int[] items, 
               int count, int selectedIndex)
 {
  // The left soft label is cleared and the right one shows the menu title.
  canvas.setSoftLabels(null, title);

  if (CanvasPainter.isAlphaSupported())
   {
    // Half-transparent black (127 of 255) dims the view behind the menu, only where alpha is
    // supported.
    g.setColorOnly(0x000000, 127);

    g.fillRect(0, 0, width, height);
   }
  
  // Items draw inside the animated frame; the second call widens the clip to the whole view so
  // later painting isn't cut off.
  paintFrame (g, true);
  paintItems (g, items, count, selectedIndex);
  paintFrame (g, false);
 }
 
 private void paintFrame (CanvasPainter g, boolean clip)
 {
  if (!active)
   return ;

  if (clip)
   {
    int w = 0, h = 0, x = 0, y = 0 ;
    
    // dynamic frame
         
    if (state == 0)
     {
      // The clip grows from the ticker's two values and stays centered, e.g. values 80 and 40 on a
      // 240x320 view give a 90x40 clip at (75,140).
      w = frameTicker.getValue (0) + 10 ;
      h = frameTicker.getValue (1) ;
      x = (width - w) / 2 ;
      y = (height - h) / 2 ;
     }
       
    g.setClip (x,y,w,h) ;
   }
  else
   {
    // full frame
    
    g.setClip (0,0,width,height) ;
   }
 }

 protected void paintItems (CanvasPainter g, int[] items, 
               int count, int selectedIndex)
 {
  int i, iconWidth ;
  boolean selected ;
  
  if (state == 0)
   {
    iconWidth = 0 ;

    // Row i sets the item's position, icon and number; items[i] picks which label is shown.
    for (i = 0; i < items.length; i += 1)
     {
      if (i == selectedIndex)
       selected = true ;
      else
       selected = false ;
   
      paintItem (g, items[i], i, count, selected);
     }
   }
 }
 
 protected void repaint()
 {
  canvas.requestRepaint() ;
 }
 
 protected boolean isAnimating()
 {
  if (frameTicker != null && frameTicker.isRunning())
   return true ;
  else
   return false ;
 }

 /**
  * Reconfigures the frame ticker only in state 0; returns false only while the menu is hidden.
  */
 protected boolean animateFrame(int direction, int rows)
 {
  if (!active)
   return false ;

  if (state == 0)
   {
    // Vertical offset is rows of cachedItemHeight plus 5, e.g. rows 2 with height 12 gives 34.
    frameTicker.configure (animationMode, direction, frameDelay, frameStep,
      maxItemWidth, rows * (cachedItemHeight + 5)) ;
   }

  return true ;
 }
 
 protected void hide()
 {
  active = false ;
 }

 /**
  * Row height h is the font height plus 4, raised to the icon width when that is larger, and all
  * count rows are centered as one column, so row r starts at y + h*r. Example: font 16, count 7,
  * view height 320 gives h 20, total 141, y 89, so row 2 starts at 129.
  */
 private void paintItem (CanvasPainter g, int item, int row, 
               int count, boolean selected)
 {
  int h, w, totalHeight, x, y ;
  int fillColor=0, labelColor=0 ;
  String label = null ;
  int iconWidth = 0 ;
  
  g.setFont (font);

  h = itemHeight + 4 ;
  w = maxItemWidth ;
  totalHeight = (h * count) + 1 ;

  x = (width - w) / 2 ;
  y = (height - totalHeight) / 2 ;

  int bw = -1, bh = -1 ;
  Object block = null ;
  
  if (layoutStyle == STYLE_ICONS && icons != null)
   {
    // icons[0]'s width is used as the icon size for every row.
    iconWidth = icons[0].getWidth() ;

    if (iconWidth > h)
     {
      h = iconWidth ;
      totalHeight = (h * count) + 1 ;
      y = (height - totalHeight) / 2 ;
     }
    
    label = labels[item] ;
   }
  else
   {
    // if using numbering, we give each item a number
   
    label = AppCommon.toSpacedString (row + 1) + labels[item] ;
   }
     
  if (selected)
   {
    fillColor = highlightColor ;
    labelColor = selectedTextColor ;
   }
  else
   {
    fillColor = backColor ;
    labelColor = textColor ;
   }

  // outline the menu item
  
  if (hasOutline)
   {
    g.setColor (outlineColor);

    // Drawn before the fill and shifted 2 pixels right and down, so its edges show past the right
    // and bottom of the box.
    g.fillRect (originX + x + 2, originY + (h * row) + y + 2, w + 2, h+1);
   }

  // paint background of menu item

  g.setColor (fillColor);
  // The fill is one pixel shorter than h and the border starts one pixel higher, so the border
  // frames it.
  g.fillRect (originX + x, originY + (h * row) + y, w, h - 1);
  
  // outline it if selected and outline is set
  
  if (hasOutline && selected)
   {
    g.setColor (outlineSelColor);

    g.drawRect (originX + x + 1, originY + (h * row) + y , w + 1, h + 1);
  }
  
  // add border

  g.setColor (borderColor);
  g.drawRect (originX + x, originY + (h * row) + y - 1, w, h);

  // The hit region is exactly the border rectangle of this row.
  this.list.addHitRegion (row, originX + x, originY + (h * row) + y - 1, w, h) ;

  int txtWidth = font.getStringWidth(label);

  g.setSmooth(true);

  if (alignment == 1)
   {
    // paint text
      
    if (layoutStyle == STYLE_ICONS) 
     {
      if (row < maxIconIndex && icons[row] != null)
       g.drawImage (icons[row], originX + x + (w - txtWidth - iconWidth) / 2, 
         y + (h * (row+1)) - iconWidth);
     }

    // A selected, outlined label is first drawn one pixel lower in the outline color, then drawn
    // again on top in the label color.
    if (hasOutline && selected)
     {
      g.setColor (outlineSelColor);

      g.drawText (label, originX + x + (w - txtWidth - iconWidth) / 2 + 2 + iconWidth,
        originY + (h * (row+1)) + y - font.getBaseline() + 1 -
        (h - itemHeight) / 2);
     }
    
    g.setColor (labelColor);
    // The text sits on the row's bottom edge, raised by the font baseline and by half the extra
    // height above itemHeight, which centers it vertically.
    g.drawText (label, originX + x + (w - txtWidth - iconWidth) / 2 + 1 + iconWidth,
      originY + (h * (row+1)) + y - font.getBaseline() - 
      (h - itemHeight) / 2);
   }
  else
   {
    if (layoutStyle == STYLE_ICONS)
     {
      if (row < maxIconIndex && icons[row] != null)
     g.drawImage (icons[row], x + 2, y + (h * (row+1)) - iconWidth);
     }

    if (hasOutline && selected)
     {
      g.setColor (outlineSelColor);

      g.drawText (label, originX + x + 3 + iconWidth, 
        originY + (h * (row+1)) + y - font.getBaseline() + 1 -
        (h - itemHeight) / 2);
     }
    
    g.setColor (labelColor);
    g.drawText (label, originX + x + 2 + iconWidth, 
      originY + (h * (row+1)) + y - font.getBaseline() -
      (h - itemHeight) / 2);
   }
 }

 public void setFont(AppFont appFont)
 {
  int i ;
  
  // A null font leaves the current font and sizes unchanged.
  if (appFont == null)
   return ;
  
  font = appFont ;
  // The width is reset before remeasuring, so a smaller font can shrink the boxes.
  maxItemWidth = 0 ;

  for (i = 0; i < labels.length; i += 1)
   {
    int w = this.font.getStringWidth (labels[i]) +
            this.font.getStringWidth (AppCommon.toSpacedString (i)) + 10 ; 

    // keep the longest item within the screen
    
    if (w > width)
     w = width ;
     
    if (w > maxItemWidth)
     maxItemWidth = w ;
   }

  itemHeight = this.font.getHeight() ;
  cachedItemHeight = itemHeight ;
 }
}

/*
 * Keeps rectangular hit regions keyed by id; re-adding an id replaces its region in place, and
 * regionAt returns the id of the first region, in insertion order, that contains the point, or -1.
 */
import java.util.Vector;

public class HitMap {
  private Vector regions = new Vector();
  
  private class Region {
    int id,x,y,width,height;
    
    public Region(int id, int x, int y, int width, int height) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  public void addRegion(int id, int x, int y, int width, int height) {
    Region region = new Region(id,x,y,width,height);
    for (int i = 0; i < regions.size(); i++) {
      if (((Region)regions.elementAt(i)).id == id) {
        regions.setElementAt(region,i);
        return;
      }
    }
    regions.addElement(region);
  }

  public void clear() {
    regions.removeAllElements();
  }

  public int regionAt(int x, int y) {
    for (int i = 0; i < regions.size(); i++) {
      Region region = (Region)regions.elementAt(i); 
      // Edges are inclusive: a region at x 0 with width 10 matches x from 0 through 10.
      if (x >= region.x && x <= region.x + region.width &&
          y >= region.y && y <= region.y + region.height) {
        return region.id;
      }
    }
    return -1;
  }
}

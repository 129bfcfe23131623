/**
 * Simple mutable integer rectangle with intersection support.
 */
public class Rect {
    /**
     * left and top are the smallest coordinates, and width and height extend right and down from
     * them, as contains assumes.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    
    /**
     * All four fields stay 0.
     */
    public Rect() { }
    
    public Rect(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }
    
    /**
     * Copies the four fields, so intersect can return a result that is not the same object as its
     * argument.
     */
    public Rect(Rect src) {
        left = src.left;
        top = src.top;
        width = src.width;
        height = src.height;
    }
    
    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }
    
    /**
     * Copies position and size from another rectangle into this one.
     */
    public void copyFrom(Rect src) {
        left = src.left;
        top = src.top;
        width = src.width;
        height = src.height;
    }
    
    /**
     * Edges are inclusive: for (0,0,10,10), both (0,0) and (10,10) count as inside.
     */
    public boolean contains(int x, int y) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * Returns how many of other's four corners lie in this, from 0 to 4.
     */
    private int countCornersInside(Rect other) {
        int n = 0;
        if (this.contains(other.left, other.top)) {
            n++;
        }
        if (this.contains(other.left + other.width, other.top)) {
            n++;
        }
        if (this.contains(other.left + other.width, other.top + other.height)) {
            n++;
        }
        if (this.contains(other.left, other.top + other.height)) {
            n++;
        }
        return n;
    }

    /**
     * dest holds x,y pairs and i is the next free slot; the i < length-1 check leaves room for
     * both values, and no duplicate check is made here.
     */
    private int addPoint(int x, int y, int[] dest, int i) {
        if (i < dest.length - 1 && this.contains(x, y)) {
            dest[i++] = x;
            dest[i++] = y;
        }
        return i;
    }

    private int collectCorners(Rect other, int[] dest, int i) {
        i = this.addPoint(other.left, other.top, dest, i);
        i = this.addPoint(other.left + other.width, other.top, dest, i);
        i = this.addPoint(other.left + other.width, other.top + other.height, dest, i);
        i = this.addPoint(other.left, other.top + other.height, dest, i);
        return i;
    }

    // Adds the crossing of a horizontal edge (hLeft, hY, hWidth) and a
    // vertical edge (vX, vTop, vHeight) if it exists and is not yet stored.
    private int addIntersectionPoint(int hLeft, int hY, int hWidth,
                                     int vX, int vTop, int vHeight,
                                     int[] dest, int i) {
        // The crossing, if any, is (vX, hY); it is added only when it lies on both edges and no
        // earlier pair in dest equals it.
        if (i < dest.length - 1) {
            int x = vX;
            int y = hY;
            if (hLeft <= x && x <= hLeft + hWidth && vTop <= y && y <= vTop + vHeight) {
                boolean found = false;
                for (int k = 0; k < i; k += 2) {
                    if (dest[k] == x && dest[k + 1] == y) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    dest[i++] = x;
                    dest[i++] = y;
                }
            }
        }
        return i;
    }

    /**
     * Tests other's top and bottom edges against this one's left and right, then this one's top
     * and bottom against other's left and right.
     */
    private int collectEdgeIntersections(Rect other, int[] dest, int i) {
        i = this.addIntersectionPoint(other.left, other.top, other.width,
                                      this.left, this.top, this.height,
                                      dest, i);
        i = this.addIntersectionPoint(other.left, other.top + other.height, other.width,
                                      this.left, this.top, this.height,
                                      dest, i);
        i = this.addIntersectionPoint(other.left, other.top, other.width,
                                      this.left + this.width, this.top, this.height,
                                      dest, i);
        i = this.addIntersectionPoint(other.left, other.top + other.height, other.width,
                                      this.left + this.width, this.top, this.height,
                                      dest, i);
        i = this.addIntersectionPoint(this.left, this.top, this.width,
                                      other.left, other.top, other.height,
                                      dest, i);
        i = this.addIntersectionPoint(this.left, this.top, this.width,
                                      other.left + other.width, other.top, other.height,
                                      dest, i);
        i = this.addIntersectionPoint(this.left, this.top + this.height, this.width,
                                      other.left, other.top, other.height,
                                      dest, i);
        i = this.addIntersectionPoint(this.left, this.top + this.height, this.width,
                                      other.left + other.width, other.top, other.height,
                                      dest, i);
        return i;
    }

    /**
     * Returns the intersection of this rectangle with {@code other}, or
     * null if they do not intersect.
     */
    public Rect intersect(Rect other) {
        // Example: this (0,0,10,10), other (5,5,10,10); other's corner (5,5) is inside this, so n
        // is 1, this one's corner (10,10) lies inside other, and the edge crossings add (10,5) and
        // (5,10), so i reaches 8 and the result is (5,5,5,5).
        int i = 0;
        int[] dest = new int[8];
        int n = this.countCornersInside(other);
        if (n == 0) {
            // When none of other's corners lie in this, this may still have corners inside other,
            // so the call is repeated with the roles swapped.
            int p = other.countCornersInside(this);
            if (p > 0) {
                return other.intersect(this);
            }
            // With no corner inside either rectangle, only a cross-shaped overlap yields four
            // points, all of them edge crossings.
            i = this.collectEdgeIntersections(other, dest, i);
        } else if (n == 1) {
            i = this.collectCorners(other, dest, i);
            i = other.collectCorners(this, dest, i);
            i = this.collectEdgeIntersections(other, dest, i);
        } else if (n == 2) {
            i = this.collectCorners(other, dest, i);
            i = this.collectEdgeIntersections(other, dest, i);
        } else if (n == 4) {
            // All four corners inside means other lies wholly within this, so the overlap is a
            // copy of other.
            return new Rect(other);
        }
        
        // Any count other than four points, as with disjoint rectangles, gives null.
        if (i != 8) {
            return null;
        }
        // Found the four corner points, take their bounding box.
        Rect r = new Rect();
        // The four points may arrive in any order, so the box is formed from the minimum and
        // maximum of the x and y values.
        r.left = Math.min(Math.min(dest[0], dest[2]), Math.min(dest[4], dest[6]));
        r.top = Math.min(Math.min(dest[1], dest[3]), Math.min(dest[5], dest[7]));
        r.width = Math.max(Math.max(dest[0], dest[2]), Math.max(dest[4], dest[6])) - r.left;
        r.height = Math.max(Math.max(dest[1], dest[3]), Math.max(dest[5], dest[7])) - r.top;
        return r;
    }
}

// ===========================================================================
// Node - linked node holding six integer values and a reference to the
// next node.
// ===========================================================================
class Node {

    /**
     * An edge: its index, the x at its upper end, its upper and lower y, its x step per scanline and
     * its current x (both times 1000); next links to the following node and is null at the last.
     */
    int index;
    int topX;
    int topY;
    int bottomY;
    int xStep;
    int currentX;
    Node next;
}

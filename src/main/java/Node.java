// ===========================================================================
// Node - linked node holding six integer values and a reference to its
// parent node.
// ===========================================================================
class Node {

    /**
     * Start and end coordinates; parent links back to the preceding node and is null at the first.
     */
    int startX;
    int startY;
    int endX;
    int endY;
    int depth;
    int weight;
    Node parent;
}

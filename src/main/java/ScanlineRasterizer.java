class ScanlineRasterizer {

    private Node[] edgeNodes = null;
    private EdgeBucket[] buckets = null;
    private EdgeBucket activeBucket = null;
    private final int nodeCount = 256;
    private EdgeBucket sentinel = new EdgeBucket();
    private int maxBucket;
    private int minBucket;

    ScanlineRasterizer() {
    }

    public void allocate(int w, int h) {

        if (buckets != null) {
            buckets = null;
        }

        // One bucket per scanline index; fillPolygon derives hh = length/2 - 1, so h*8+1 rows give
        // hh = 4h - 1 (h = 10 gives 81 buckets and hh = 39).
        buckets = new EdgeBucket[h * 8 + 1];

        if (edgeNodes != null) {
            edgeNodes = null;
        }

        // The node pool is fixed at 256, so a polygon with more points indexes past the array and
        // the exception is swallowed by fillPolygon.
        edgeNodes = new Node[nodeCount];

        for (int i = 0; i < (h * 8 + 1); i++) {
            buckets[i] = new EdgeBucket();
        }

        for (int i = 0; i < nodeCount; i++) {
            edgeNodes[i] = new Node();
        }

    }

    /**
     * Builds one node per polygon edge in flipped y (hh - y) and records the bucket range seen;
     * topY holds the clamped upper y, topX and currentX the x there, xStep the x step per scanline
     * scaled by 1000.
     */
    private void buildEdges(CanvasPainter g, int[] xp, int[] yp, int nPoints, int hh) {

        int curX;
        int curY;
        int nxtX;
        int nxtY;

        // Upper y is clamped to 2*hh; maxBucket is later clamped to the same limit.
        int maxY = hh * 2;
        for (int i = 0; i < nPoints; i++) {
            //get current and next edges xy
            curX = xp[i];
            curY = hh - yp[i];
            if (i == (nPoints - 1)) {
                nxtX = xp[0];
                nxtY = hh - yp[0];
            } else {
                nxtX = xp[i + 1];
                nxtY = hh - yp[i + 1];
            }

            //build slope and associated node
            edgeNodes[i].topX = 0;
            edgeNodes[i].index = i;
            edgeNodes[i].next = null;

            // Only the next vertex's y updates the range; since the polygon is closed every vertex
            // is visited once as next.
            if (maxBucket < nxtY) {
                maxBucket = nxtY;
            }

            if (minBucket > nxtY) {
                minBucket = nxtY;
            }

            //-- regular slope down
            if (curY >= nxtY) {
                if (curY > maxY) {//off top of poly by edge
                    edgeNodes[i].topY = maxY;
                } else if (curY < 0) {//off top of poly by outside
                    edgeNodes[i].topY = 0;
                } else {
                    edgeNodes[i].topY = curY;
                }
                edgeNodes[i].topX = curX;
                edgeNodes[i].currentX = curX * 1000;
                edgeNodes[i].bottomY = nxtY;
                if (curY == nxtY) {
                    edgeNodes[i].xStep = 0;
                } else {
                    // Example: an edge from (10,20) down to (30,10) gives xStep
                    // (10-30)*1000/(10-20) = 2000, two pixels of x per scanline.
                    edgeNodes[i].xStep = (curX - nxtX) * 1000 / (nxtY - curY);
                }
                //-- regular slope up
            } else if (curY < nxtY) {
                if (nxtY > maxY) {//off top of poly by edge
                    edgeNodes[i].topY = maxY;
                } else if (nxtY < 0) {//off top of poly by outside
                    edgeNodes[i].topY = 0;
                } else {
                    edgeNodes[i].topY = nxtY;
                }

                edgeNodes[i].topX = nxtX;
                edgeNodes[i].currentX = nxtX * 1000;
                edgeNodes[i].bottomY = curY;
                edgeNodes[i].xStep = (nxtX - curX) * 1000 / (curY - nxtY);
            }
        }
        if (maxBucket > maxY) {
            maxBucket = maxY;
        }
    }

    /**
     * Clears only the buckets in [minBucket, maxBucket], the only ones scanBuckets reads, then
     * files each edge under its upper y.
     */
    private void bucketEdges(int nPoints) {
        for (int i = minBucket; i <= maxBucket; i++) {
            EdgeBucket b = buckets[i];
            buckets[i].tail = null;
            b.head = null;
        }
        //bucket each edge
        for (int j = 0; j < nPoints; j++) {
            //bucket index for ending point
            if (edgeNodes[j].bottomY != edgeNodes[j].topY) {
                int key = edgeNodes[j].topY;
                //empty buck? - yes insert node
                if (buckets[key].head == null) {
                    buckets[key].setSingle(edgeNodes[j]);
                } else {
                    buckets[key].insertSorted(edgeNodes[j]);
                }
            }
        }
    }

    /**
     * Walks the active list in pairs, drawing a span between each left and right edge on this row
     * and, if both edges end there, on the row below; then advances both edges by one row.
     */
    private void drawSpans(CanvasPainter g, int row, int hh) {
        int startX;
        int endX;

        Node leftNode = activeBucket.head;

        Node rightNode = leftNode.next;
        if (rightNode == null) {
            return;
        }

        while (true) {

            startX = (leftNode.currentX);
            endX = (rightNode.currentX);
            // Left end truncates and right end rounds, so adjacent spans meet without gaps;
            // currentX values carry three decimal places.
            startX /= 1000;
            endX = (endX + 500) / 1000;
            if ((startX <= endX)) {
                g.drawLine(startX, hh - row, endX, hh - row);
            }
            leftNode.currentX += leftNode.xStep;
            rightNode.currentX += rightNode.xStep;
            // An edge ending at this row or the next gets its last row drawn here, because it is
            // removed before the next row is scanned.
            if ((leftNode.bottomY >= (row - 1)) && (rightNode.bottomY >= (row - 1))) {
                startX = (leftNode.currentX);
                endX = (rightNode.currentX);
                startX /= 1000;
                endX = (endX + 500) / 1000;
                if ((startX <= endX)) {
                    g.drawLine(startX, ((hh - row) + 1), endX, ((hh - row) + 1));
                }
            }
            if (leftNode.bottomY >= (row - 1)) {
                activeBucket.removeNode(leftNode);
            }
            if (rightNode.bottomY >= (row - 1)) {
                activeBucket.removeNode(rightNode);
            }

            leftNode = rightNode.next;

            if (leftNode == null) {
                // A drained list is dropped so the next non-empty bucket starts a fresh active
                // list instead of merging into an empty one.
                if ((activeBucket.head == null) && (activeBucket.tail == null)) {// list empty lets not carry overhead anylonger
                    activeBucket = null;
                }
                break;
            }

            rightNode = leftNode.next;
            if (rightNode == null) {
                break;
            }
        }
        // Advancing edges by their slopes can reorder x, so the list is re-sorted by currentX before
        // the next row.
        if (activeBucket != null) {
            activeBucket.sortNodes();
        }
    }

    /**
     * Scans from the top bucket down, merging each bucket's new edges into the active list before
     * drawing that row.
     */
    private void scanBuckets(CanvasPainter g, int hh) {
        activeBucket = null;

        if (maxBucket == Integer.MIN_VALUE) {
            return;
        }

        //start at top-down
        for (int iBucket = maxBucket; iBucket >= minBucket; iBucket--) {
            EdgeBucket bucket = buckets[iBucket];
            if (bucket.head != null) {
                //start new active edge list
                if (activeBucket == null) {
                    activeBucket = buckets[iBucket];
                }//merge with new edges
                else {
                    activeBucket = activeBucket.mergeWith(sentinel, buckets[iBucket], iBucket);
                }
                if (activeBucket != null) {
                    drawSpans(g, iBucket, hh);
                }
            } else if (activeBucket != null) {
                if (activeBucket.head != null) {
                    drawSpans(g, iBucket, hh);
                }
            }
        }
    }

    //Perform a scanline fill for a given polygon
    public void fillPolygon(CanvasPainter g, int[] xp, int[] yp, int nPoints) {
        // Any failure, such as an out-of-range point or more than 256 points, ends the fill
        // silently with nothing further drawn.
        try{
        // Two points make a line, not an area; it is drawn with the caller's y, not the flipped
        // one.
        if (nPoints==2){
            g.drawLine(xp[0],yp[0],xp[1],yp[1]);
            return;
        }
        maxBucket = Integer.MIN_VALUE;
        minBucket = Integer.MAX_VALUE;
        // Derives the y flip origin from the bucket count set by allocate.
        int hh = (buckets.length / 2) - 1;
        //Process edges - slopes & starting y; min/max point; horiz
        buildEdges(g, xp, yp, nPoints, hh);
        if (maxBucket == Integer.MIN_VALUE) {
            return;
        }
        //capture worst cases
        if (maxBucket > (buckets.length - 1)) {
            maxBucket = buckets.length - 1;
        }

        if (minBucket < 0) {
            minBucket = 0;
        }
        // A polygon spanning a single row or none fills nothing.
        if (minBucket < maxBucket) {
            //bucket edges - lowest edges first
            bucketEdges(nPoints);
            //Scan the buckets
            scanBuckets(g, hh);
        }
        }catch(Exception e){
        }
    }

    public void drawPolyline(CanvasPainter g, int[] xp, int[] yp, int nPoints) {
        for (int i = 1; i < nPoints; i++) {
            //get current and next edges xy
            int curX = xp[i - 1];
            int curY = yp[i - 1];
            int nxtX = xp[i];
            int nxtY = yp[i];

            //draw line
            g.drawLine(curX, curY, nxtX, nxtY);
        }
    }
}

/**
 * Singly linked list of edge nodes chained through next, with head and tail kept in step by
 * every mutation.
 */
class EdgeBucket {

    public EdgeBucket() {
    }

    public void setSingle(Node node) {
        tail = node;
        head = node;
    }

    //insert a node into the bucket
    public void insertSorted(Node node) {

        if (node == null) {
            throw new IllegalArgumentException();
        }

        if (head == null) {
            throw new IllegalArgumentException();
        }

        Node crntNode = head;
        int key = node.startY;
        int key2 = crntNode.startY;

        int depth = crntNode.depth;//current node being considered
        int nodes = node.depth; //node we are inserting

        // A tie on topX goes before the head when the head's xStep is at least the new one.
        if ((key2 > key)
                || ((key2 == key) && (depth >= nodes))) {
            //insert right away - replace head node
            Node rhNode = head;
            head = node;
            node.parent = rhNode;
            return;
        }

        //join the list by sorting key from lowest to highest - smallest nums first
        while (crntNode.parent != null) {
            Node  nextNode = crntNode.parent;
            key2 = nextNode.startY;
            //is node key greater than next node's key
            if ((key2 < key)
                    || ((key2 == key) && (nextNode.depth < nodes))) {
                crntNode = nextNode;
                continue;
            }
            //we found it
            crntNode.parent = node;
            node.parent = nextNode;
            return;
        }
        //reached the end of list.. append node
        crntNode.parent = node;
        //and node becomes tail
        tail = node;
    }

    //add the new node to the end of the bucket
    private void appendNode(Node node) {
        if (node == null) {
            throw new IllegalArgumentException();
        }

        if (tail == null) {
            //head needs fix too - bucket was empty
            tail = (node);
            head = tail;
            return;
        } else {
            //insert after the tail
            tail.parent = (node);
            //node becomes tail
            tail = node;
        }
    }

    /**
     * Throws if the node is absent; the removed node's own next is left unchanged.
     */
    public void removeNode(Node node) {
        Node pred;
        Node  curr;

        if (head == node) {
            head = node.parent;
            if (tail == node) {
                // Removing the only node empties both ends, since head became null.
                tail = head;
            }
            return;
        }

        curr = head;
        pred = head;

        while (curr != node) {
            pred = curr;
            curr = curr.parent;

            if (curr == null) {
                throw new IllegalArgumentException();
            }
        }

        if (node == tail) {
            tail = pred;
        }

        pred.parent = curr.parent; //this removes node from active list
    }

    //merge two edge buckets building an active edge bucket
    public EdgeBucket mergeWith(EdgeBucket sentryBuck, EdgeBucket bucket, int bucketIdx) {
        // An empty side leaves the other one whole.
        if (bucket == null || bucket.head == null) {
            return this;
        }
        if (head == null) {
            return bucket;
        }
        Node thisNode = head;
        Node otherNode = bucket.head;
        Node dyingNode = null;
        EdgeBucket outBucket = null;

        while ((thisNode != null) || (otherNode != null)) {
            // Once one side runs out, the rest of the other is linked on whole and its tail taken
            // over.
            if (thisNode == null) {
                if (dyingNode != null) {
                    dyingNode.parent = (otherNode);
                    outBucket.tail = bucket.tail;
                }
                break;
            } else if (otherNode == null) {
                if (dyingNode != null) {//last node so head cannot be null
                    dyingNode.parent = (thisNode);
                    outBucket.tail = tail;
                }
                break;
            }
            //compare the current and next active/inactive edges.
            //Remember edge will have interception at key
            int nowNodeIntersect, otherNodeIntersect;
            //out X @ key
            nowNodeIntersect = thisNode.startY + ((((thisNode.endX - bucketIdx) * thisNode.depth) / 1000));
            //in X
            otherNodeIntersect = otherNode.startY;

            //is this edge to the left of the other at top of bucket
            if (nowNodeIntersect <= otherNodeIntersect) {
                //save node and clip its next ptr
                Node thisNodeNxt = thisNode.parent;
                thisNode.parent = null;
                //do we have an active bucket to insert into?
                if (outBucket == null) {

                    outBucket = sentryBuck;
                    outBucket.setSingle(thisNode);
                    Node tmpTail = outBucket.tail;
                } else {
                    outBucket.appendNode(thisNode);
                }
                dyingNode = thisNode;
                thisNode = thisNodeNxt;
            } else {
                //save node and clip its next ptr
                Node otherNodeNxt = otherNode.parent;
                otherNode.parent = (null);
                //do we have an active bucket to insert into?
                if (outBucket == null) {
                    outBucket = sentryBuck;
                    outBucket.setSingle(otherNode);
                    Node tmpTail = outBucket.tail;
                } else {
                    outBucket.appendNode(otherNode);
                }
                dyingNode = otherNode;
                otherNode = otherNodeNxt;
            }
        }
        return outBucket;
    }

    /**
     * A single bubble pass by currentX; it fixes neighbours that swapped by one place per row, not a
     * full sort.
     */
    public void sortNodes() {
        Node predNode, currNode, nxtNode;

        currNode = head;
        predNode = head;

        while (currNode != null) {
            // get pointer to next node
            nxtNode = currNode.parent;

            if (nxtNode == null) {
                predNode = currNode;
                break;
            }

            // if currNode > nxtNode, then swap order
            if (nxtNode.weight < currNode.weight) {
                Node nxtDuo = nxtNode.parent;
                // if first node is currNode, make other node head
                if (currNode == head) {
                    head = nxtNode;
                } else {
                    // else insert nxtNode before currNode
                    predNode.parent = nxtNode;
                }

                nxtNode.parent = currNode;
                currNode.parent = nxtDuo;
            }

            //reset current node pointers for next sort pass
            predNode = currNode;
            currNode = currNode.parent;
        }
        // After the pass predNode is the last node visited, which becomes the tail.
        tail = predNode;
    }
    public Node head = null;
    public Node tail = null;
}

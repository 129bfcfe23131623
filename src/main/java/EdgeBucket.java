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
        int key = node.topX;
        int currentKey = crntNode.topX;

        int currentStep = crntNode.xStep;//current node being considered
        int newStep = node.xStep; //node we are inserting

        // A tie on topX goes before the head when the head's xStep is at least the new one.
        if ((currentKey > key)
                || ((currentKey == key) && (currentStep >= newStep))) {
            //insert right away - replace head node
            Node oldHead = head;
            head = node;
            node.next = oldHead;
            return;
        }

        //join the list by sorting key from lowest to highest - smallest nums first
        while (crntNode.next != null) {
            Node  nextNode = crntNode.next;
            currentKey = nextNode.topX;
            //is node key greater than next node's key
            if ((currentKey < key)
                    || ((currentKey == key) && (nextNode.xStep < newStep))) {
                crntNode = nextNode;
                continue;
            }
            //we found it
            crntNode.next = node;
            node.next = nextNode;
            return;
        }
        //reached the end of list.. append node
        crntNode.next = node;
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
            tail.next = (node);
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
            head = node.next;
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
            curr = curr.next;

            if (curr == null) {
                throw new IllegalArgumentException();
            }
        }

        if (node == tail) {
            tail = pred;
        }

        pred.next = curr.next; //this removes node from active list
    }

    //merge two edge buckets building an active edge bucket
    public EdgeBucket mergeWith(EdgeBucket sentinel, EdgeBucket bucket, int bucketIdx) {
        // An empty side leaves the other one whole.
        if (bucket == null || bucket.head == null) {
            return this;
        }
        if (head == null) {
            return bucket;
        }
        Node thisNode = head;
        Node otherNode = bucket.head;
        Node lastNode = null;
        EdgeBucket outBucket = null;

        while ((thisNode != null) || (otherNode != null)) {
            // Once one side runs out, the rest of the other is linked on whole and its tail taken
            // over.
            if (thisNode == null) {
                if (lastNode != null) {
                    lastNode.next = (otherNode);
                    outBucket.tail = bucket.tail;
                }
                break;
            } else if (otherNode == null) {
                if (lastNode != null) {//last node so head cannot be null
                    lastNode.next = (thisNode);
                    outBucket.tail = tail;
                }
                break;
            }
            //compare the current and next active/inactive edges.
            //Remember edge will have interception at key
            int nowNodeIntersect, otherNodeIntersect;
            //out X @ key
            nowNodeIntersect = thisNode.topX + ((((thisNode.topY - bucketIdx) * thisNode.xStep) / 1000));
            //in X
            otherNodeIntersect = otherNode.topX;

            //is this edge to the left of the other at top of bucket
            if (nowNodeIntersect <= otherNodeIntersect) {
                //save node and clip its next ptr
                Node thisNodeNxt = thisNode.next;
                thisNode.next = null;
                //do we have an active bucket to insert into?
                if (outBucket == null) {

                    outBucket = sentinel;
                    outBucket.setSingle(thisNode);
                    Node tmpTail = outBucket.tail;
                } else {
                    outBucket.appendNode(thisNode);
                }
                lastNode = thisNode;
                thisNode = thisNodeNxt;
            } else {
                //save node and clip its next ptr
                Node otherNodeNxt = otherNode.next;
                otherNode.next = (null);
                //do we have an active bucket to insert into?
                if (outBucket == null) {
                    outBucket = sentinel;
                    outBucket.setSingle(otherNode);
                    Node tmpTail = outBucket.tail;
                } else {
                    outBucket.appendNode(otherNode);
                }
                lastNode = otherNode;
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
            nxtNode = currNode.next;

            if (nxtNode == null) {
                predNode = currNode;
                break;
            }

            // if currNode > nxtNode, then swap order
            if (nxtNode.currentX < currNode.currentX) {
                Node afterNext = nxtNode.next;
                // if first node is currNode, make other node head
                if (currNode == head) {
                    head = nxtNode;
                } else {
                    // else insert nxtNode before currNode
                    predNode.next = nxtNode;
                }

                nxtNode.next = currNode;
                currNode.next = afterNext;
            }

            //reset current node pointers for next sort pass
            predNode = currNode;
            currNode = currNode.next;
        }
        // After the pass predNode is the last node visited, which becomes the tail.
        tail = predNode;
    }
    public Node head = null;
    public Node tail = null;
}

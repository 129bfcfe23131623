/**
 * The map screen's packet limit: it keeps the send times of the last requests, so that no more
 * than BaseScreen's maxRequests requests go out within its rateLimitWindow milliseconds. A request
 * that would pass the limit is refused and not recorded; the screen then shows rateLimitMessage.
 */
class PacketQueue {
    private MapScreen owner = null;
    /**
     * Ring of send times, oldest at next; made on the first request, because the owner's fields
     * are not set yet while BaseScreen builds this queue.
     */
    private long[] sendTimes = null;
    private int next = 0;

    public PacketQueue(MapScreen owner) {
        this.owner = owner;
    }

    /**
     * Records a request sent now and returns true, or returns false when the window already holds
     * maxRequests requests.
     */
    public boolean add() {
        long now = System.currentTimeMillis();
        if (sendTimes == null) {
            // The size is read once, so a later change to maxRequests does not resize the ring.
            sendTimes = new long[owner.maxRequests];
        }
        // A slot is 0 until its first request, so the first maxRequests requests always pass.
        if (sendTimes[next] != 0 && now - sendTimes[next] < owner.rateLimitWindow) {
            return false;
        }
        sendTimes[next] = now;
        // The ring wraps, so next always points at the oldest recorded time; a refused request
        // leaves both the slot and next unchanged.
        next = (next + 1) % sendTimes.length;
        return true;
    }
}

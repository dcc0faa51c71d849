/*
 * Decides from accessibility result times whether image reading is needed. For 450 ms after
 * reset(), while no accessibility result has arrived, no image is needed. After that an image is
 * needed when the latest result was incomplete or is more than 900 ms old. acceptImage() also
 * rejects frames older than the last complete result.
 */
package br.com.lanvevo;

final class HybridPolicy {
    private long started;
    private long lastAccess = -1;
    private long lastComplete = -1;
    private boolean accessComplete;

    void reset(long now) {
        started = now;
        lastAccess = -1;
        lastComplete = -1;
        accessComplete = false;
    }

    void accessibility(long time, boolean complete) {
        // A result older than the newest one seen is ignored, so a late arrival cannot overwrite
        // newer state.
        if (time >= lastAccess) {
            lastAccess = time;
            accessComplete = complete;
            if (complete) lastComplete = time;
        }
    }

    /**
     * Treated as if no accessibility result exists; started is kept, so the 450 ms grace still
     * applies only inside the original window.
     */
    void disconnected() {
        accessComplete = false;
        lastAccess = -1;
    }

    boolean imageNeeded(long now) {
        if (lastAccess < 0 && now - started < 450) return false;
        return !accessComplete || now - lastAccess > 900;
    }

    boolean acceptImage(long frameTime, long now) {
        return frameTime >= lastComplete && imageNeeded(now);
    }
}

package br.com.lanvevo;

/**
 * Tracks whether the active offer card is probably still on screen. A single
 * read without the offer does not close it at once; it is cleared only after
 * a short delay.
 */
final class OfferPresence {
    /** Delay before clearing once the offer is confidently absent. */
    static final long ABSENT_MS = 350L;
    /** Delay before clearing when the offer is missing but not confirmed absent. */
    static final long UNCERTAIN_MS = 2000L;

    private long lastComplete = -1L;
    private long lastMissing = -1L;
    private long clearAt = -1L;
    private long absentAt = -1L;

    /**
     * Stamps older than the last complete read are stale and ignored; equal stamps are accepted.
     */
    boolean accepts(long stamp) {
        return stamp >= lastComplete;
    }

    boolean complete(long stamp) {
        if (!accepts(stamp)) return false;
        lastComplete = stamp;
        // A complete read cancels a pending clear only if it is no older than the last missing
        // read.
        if (stamp >= lastMissing) cancelMissing();
        return true;
    }

    boolean missing(long stamp, long now, boolean confident) {
        // Missing reads must not go backwards in time, so an out-of-order stamp is dropped.
        if (!accepts(stamp) || stamp < lastMissing) return false;
        lastMissing = stamp;
        // The uncertain deadline is set only by the first missing read and is never pushed later
        // by repeats.
        if (clearAt < 0L) clearAt = now + UNCERTAIN_MS;
        if (confident) {
            if (absentAt < 0L) absentAt = stamp;
            // Confidence can only pull the clear earlier, e.g. now 1000 gives min(3000 from an
            // earlier read, 1350).
            clearAt = Math.min(clearAt, now + ABSENT_MS);
        }
        return true;
    }

    boolean due(long now) {
        return clearAt >= 0L && now >= clearAt;
    }

    long observedAt() {
        // Falls back to the latest missing stamp when absence was never confirmed; -1 means
        // nothing is pending.
        return absentAt >= 0L ? absentAt : lastMissing;
    }

    boolean confirmed() {
        return absentAt >= 0L;
    }

    void cancelMissing() {
        lastMissing = -1L;
        clearAt = -1L;
        absentAt = -1L;
    }

    void reset() {
        lastComplete = -1L;
        cancelMissing();
    }
}

package br.com.lanvevo;

/**
 * Shared lifecycle state for the visible offer panel, kept in one small
 * synchronized object so timing decisions stay in one place.
 */
public final class OfferWindow {
    public static final long DURATION_MS = 7000L;

    /** Minimum gap before an absence or a new fare restarts the timer. */
    private static final long REARM_GAP_MS = 400L;

    private String identity;
    private long deadline;
    private long absentSince = -1L;
    private boolean present;
    private boolean replacementSeen;
    private long fareCents = -1L;
    private final Candidate accessCandidate = new Candidate();
    private final Candidate imageCandidate = new Candidate();
    private long durationMs = DURATION_MS;
    /**
     * Frozen when a timer starts, so changing the setting affects only later offers.
     */
    private long activeDurationMs = DURATION_MS;
    /**
     * Increases on every restart, letting callers tell a new timer from the same one.
     */
    private long generation;

    /** Observes an offer whose fare is unknown. */
    public boolean observe(String identity, long nowMs, long offerMs) {
        synchronized (this) {
            return observe(identity, -1L, nowMs, offerMs);
        }
    }

    /**
     * Starts a new timer only for a different offer, after a long enough
     * absence, or after a different fare has persisted. Returns true when the
     * panel should be shown.
     */
    public synchronized boolean observe(
            String identity, long offerCents, long nowMs, long offerMs) {
        // Only a confirmed absence sets absentSince, so an unconfirmed gap never restarts the
        // timer.
        boolean similarAbsence = absentSince >= 0L && nowMs - absentSince >= REARM_GAP_MS;
        boolean price = replacementSeen || accessCandidate.precedes(nowMs) || imageCandidate.precedes(nowMs);
        boolean sameIdentity = this.identity != null && this.identity.equals(identity);
        boolean restart = !sameIdentity || similarAbsence || price;
        // A still-present offer with the same identity and fare keeps its deadline and returns
        // false.
        boolean start = !present || restart;
        if (restart) {
            this.identity = identity;
            generation++;
            activeDurationMs = durationMs;
            // The deadline counts from when the offer appeared, not from detection.
            deadline = Math.max(0L, offerMs) + activeDurationMs;
        }
        // Overwritten even without a restart, so later fare comparisons use the newest fare.
        fareCents = offerCents;
        accessCandidate.clear();
        imageCandidate.clear();
        replacementSeen = false;
        absentSince = -1L;
        present = true;
        return start;
    }

    /** Defaults to the access-text candidate. */
    public void interruptedBy(long offerCents, long nowMs) {
        synchronized (this) { interruptedBy(offerCents, nowMs, false); }
    }

    /**
     * Access text and image descriptions are tracked as separate candidates.
     * A fare different from the current one marks a new offer only after it
     * persists for the rearm gap.
     */
    public synchronized void interruptedBy(long offerCents, long nowMs, boolean image) {
        // Values below -1 are ignored outright, leaving both candidates untouched.
        if (offerCents < -1L) return;
        Candidate candidate = image ? imageCandidate : accessCandidate;
        // No change is possible until a fare is known, and 0 or -1 never counts as a new fare.
        boolean changed = fareCents >= 0L && offerCents > 0L && offerCents != fareCents;
        if (!changed) {
            candidate.clear();
            return;
        }
        // Keep the original start time while the same fare persists.
        if (candidate.cents != offerCents) {
            candidate.cents = offerCents;
            candidate.since = nowMs;
        } else if (nowMs - candidate.since >= REARM_GAP_MS) {
            replacementSeen = true;
        }
    }

    /** Records that the card is gone; a confirmed absence is timed from absentMs. */
    public synchronized void absent(long absentMs, boolean confirmed) {
        present = false;
        // Only the first confirmed absence is kept until the next observe clears it.
        if (confirmed && absentSince < 0L) absentSince = absentMs;
    }

    public synchronized boolean visible(long nowMs) {
        return present && identity != null && nowMs < deadline;
    }

    public synchronized long remaining(long nowMs) {
        return visible(nowMs) ? Math.max(0L, deadline - nowMs) : 0L;
    }

    /** Applies a user-selected panel duration to subsequent offers. */
    public synchronized void setDurationMillis(long value) {
        // Clamped to 3..30 s, matching PanelSettings.
        durationMs = Math.max(3_000L, Math.min(30_000L, value));
    }

    /** The duration actually used by the active offer's timer. */
    public synchronized long activeDurationMillis() {
        return activeDurationMs;
    }

    /** Monotonic identity of the current timer. */
    public synchronized long generation() {
        return generation;
    }

    /**
     * Generation and durations survive a reset, so generations stay monotonic.
     */
    public synchronized void reset() {
        identity = null;
        deadline = 0L;
        absentSince = -1L;
        present = false;
        fareCents = -1L;
        accessCandidate.clear();
        imageCandidate.clear();
        replacementSeen = false;
    }

    private static final class Candidate {
        long cents = -1L;
        long since = -1L;
        boolean precedes(long nowMs) {
            return cents > 0L && since >= 0L && nowMs - since >= REARM_GAP_MS;
        }
        void clear() {
            cents = -1L;
            since = -1L;
        }
    }
}

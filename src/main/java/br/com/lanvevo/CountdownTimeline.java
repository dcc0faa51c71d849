/*
 * Holds countdown state as an immutable value in one of two modes: live mode stores a deadline and
 * a duration of at least 1, and preview mode stores a clamped fraction with duration 0, which is
 * how the modes are told apart. fraction turns a clock reading into the remaining share in 0..1,
 * and moving reports whether a live deadline is still ahead.
 */
package br.com.lanvevo;

/**
 * Immutable countdown state: either a live deadline with its duration or a
 * fixed preview fraction.
 */
final class CountdownTimeline {
    final long deadline;
    final long duration;
    private final float preview;

    private CountdownTimeline(long deadline, long duration, float preview) {
        this.deadline = deadline;
        this.duration = duration;
        this.preview = preview;
    }

    static CountdownTimeline live(long deadline, long duration) {
        return new CountdownTimeline(deadline, Math.max(1L, duration), 0f);
    }

    static CountdownTimeline preview(float fraction) {
        return new CountdownTimeline(0L, 0L, Float.isFinite(fraction) ? clamp(fraction) : 0f);
    }

    /**
     * Always false for a preview, so moving from preview to live always builds a new value. The
     * duration is floored exactly as live() floors it, so a duration of 0 matches a stored 1.
     */
    boolean matches(long deadline, long duration) {
        return this.duration > 0L && this.deadline == deadline
            && this.duration == Math.max(1L, duration);
    }

    float fraction(long elapsed) {
        if (duration == 0L) return preview;
        // Remaining time over duration, clamped, e.g. deadline 10000, duration 4000, elapsed 8000
        // gives 2000/4000 = 0.5; past the deadline it clamps to 0.
        return clamp((float) ((deadline - elapsed) / (double) duration));
    }

    boolean moving(long elapsed) {
        return duration > 0L && elapsed < deadline;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}

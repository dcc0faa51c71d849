/*
 * Records the screen rectangle covered by the floating panel and paints it black into captured
 * bitmaps. show() and hide() each replace one immutable State through a volatile field, so a
 * capture thread that reads state once sees a matching set of rects, sizes and expiry times. After
 * a move, the old rectangle stays in previous for FRAME_GRACE_MS. After hide(), the whole state
 * stays live for the same time. snapshot() turns the live state into bounds, and apply() draws
 * those bounds, merged with the bounds from the previous frame and scaled to the frame size.
 */
package br.com.lanvevo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

/**
 * Keeps the screen area covered by our own panel, plus the previous area
 * briefly after a move or hide, so it can be blacked out of captured frames.
 */
final class PanelCaptureMask {
    /**
     * Grace window in SystemClock.elapsedRealtime milliseconds, covering frames captured just
     * before the panel moved or vanished.
     */
    private static final long FRAME_GRACE_MS = 350L;

    private static final class State {
        final Rect current;
        final Rect previous;
        final int width;
        final int height;
        final long previousUntil;
        /**
         * until is Long.MAX_VALUE while the panel is shown and a finite expiry after hide();
         * previousUntil limits only the previous rect.
         */
        final long until;
        State(Rect current, Rect previous, int width, int height,
                long previousUntil, long until) {
            this.current = current;
            this.previous = previous;
            this.width = width;
            this.height = height;
            this.previousUntil = previousUntil;
            this.until = until;
        }
    }

    private static volatile State state;

    private PanelCaptureMask() {
    }

    static void show(Rect r, int displayWidth, int displayHeight) {
        State current = state;
        long now = SystemClock.elapsedRealtime();
        // The same region is already shown.
        if (current != null && current.until == Long.MAX_VALUE
                && current.width == displayWidth && current.height == displayHeight
                && current.current.equals(r)) {
            return;
        }
        // The old rectangle is carried over only while the old state is still live and the display
        // size is unchanged, because rects measured for another size would mask the wrong area.
        Rect previousRegion = null;
        if (current != null && now < current.until
                && current.width == displayWidth && current.height == displayHeight) {
            previousRegion = new Rect(current.current);
            if (current.previous != null && now < current.previousUntil) {
                previousRegion.union(current.previous);
            }
        }
        // Copying r means later changes the caller makes to its Rect do not alter the stored
        // state.
        state = new State(new Rect(r), previousRegion, displayWidth, displayHeight,
                now + FRAME_GRACE_MS, Long.MAX_VALUE);
    }

    /** Keeps the region masked for a short time after hiding. */
    static void hide() {
        State current = state;
        if (current != null) {
            // Only until changes here, so a show() that comes within the grace time still carries
            // the hidden rect over as previous.
            state = new State(current.current, current.previous, current.width,
                    current.height, current.previousUntil, SystemClock.elapsedRealtime() + FRAME_GRACE_MS);
        }
    }

    static final class Snapshot {
        final Rect bounds;
        final int width;
        final int height;
        Snapshot(Rect bounds, int width, int height) {
            this.bounds = bounds;
            this.width = width;
            this.height = height;
        }
    }

    /** Blacks out the panel region in a captured frame. */
    static void apply(Bitmap bitmap, int displayWidth, int displayHeight) {
        apply(bitmap, displayWidth, displayHeight, null);
    }

    /** Returns the cumulative masked screen bounds currently contributed by us. */
    static Snapshot snapshot() {
        State snapshot = state;
        long now = SystemClock.elapsedRealtime();
        if (snapshot == null || now >= snapshot.until
                || snapshot.width <= 0 || snapshot.height <= 0) {
            return null;
        }
        Rect union = new Rect(snapshot.current);
        if (snapshot.previous != null && now < snapshot.previousUntil) {
            union.union(snapshot.previous);
        }
        return new Snapshot(union, snapshot.width, snapshot.height);
    }

    static Snapshot apply(Bitmap bitmap, int displayWidth, int displayHeight,
            Snapshot previousSnapshot) {
        // When the state has expired, the bounds from the last frame are used alone; with neither,
        // nothing is drawn and null is returned.
        Snapshot current = snapshot();
        if (current == null && previousSnapshot == null) return null;
        if (current == null) current = previousSnapshot;
        Rect union = new Rect(current.bounds);
        if (previousSnapshot != null && previousSnapshot.width == current.width
                && previousSnapshot.height == current.height) {
            union.union(previousSnapshot.bounds);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.save();
        // The clip is set in bitmap pixels before scaling, so the fill stays inside the display
        // area. The scale maps state coordinates to the frame: state width 1080 and displayWidth
        // 540 give 0.5, so a rect at x 200..600 is filled at 100..300.
        canvas.clipRect(0, 0, displayWidth, displayHeight);
        canvas.scale((float) displayWidth / current.width,
                (float) displayHeight / current.height);
        canvas.drawRect(union, paint);
        canvas.restore();
        // Returns the union just drawn, in state coordinates, so the caller can pass it into the
        // next frame and mask that area once more.
        return new Snapshot(union, current.width, current.height);
    }
}

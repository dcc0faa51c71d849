/*
 * Draws the countdown as a rounded progress bar on a transparent surface placed above the window,
 * with drawing done on a dedicated render thread. Callers set either a preview fraction or a live
 * deadline; the timeline field is replaced whole, and each change asks the renderer for a frame
 * and invalidates the view for the software onDraw path. The Renderer is created with the surface,
 * closed when the surface is destroyed or the view detaches, and told of every visibility change.
 * While a live deadline is still ahead and the view is visible, it reposts itself on its own
 * thread's Choreographer every frame.
 */
package br.com.lanvevo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

/** Interaction-transparent overlay with a dedicated render thread. */
final class CountdownView extends SurfaceView implements SurfaceHolder.Callback2 {
    /**
     * Starts as a full preview bar so the first frame has something to draw. Volatile because the
     * render thread reads it in doFrame while other code replaces it.
     */
    private volatile CountdownTimeline timeline = CountdownTimeline.preview(1f);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Highlight stroke rounded to whole pixels, e.g. density 2.625 gives round(3.02) = 3.
     */
    private final float highlightWidth = Math.round(
        getResources().getDisplayMetrics().density * 1.15f);
    /**
     * Set only in surfaceCreated and cleared by closeRenderer, so it is null whenever no surface
     * exists; every user copies it to a local and checks for null.
     */
    private Renderer renderer;

    CountdownView(Context context) {
        super(context);
        // The overlay takes no focus, clicks or accessibility focus, so it does not interfere with
        // the views beneath it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        // SurfaceView skips onDraw by default; this enables the software fallback in onDraw.
        setWillNotDraw(false);
        // Puts the surface above the window; the TRANSPARENT format lets the cleared areas around
        // the bar show what lies beneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    void preview(float fraction) {
        timeline = CountdownTimeline.preview(fraction);
        requestFrame();
    }

    void deadline(long deadline, long duration) {
        // Skips the redraw when the same deadline arrives again, so repeated updates do not cost
        // frames.
        if (timeline.matches(deadline, duration)) return;
        timeline = CountdownTimeline.live(deadline, duration);
        requestFrame();
    }

    private void requestFrame() {
        Renderer active = renderer;
        if (active != null) active.request(null);
        // invalidate drives onDraw, which paints only on a software canvas.
        invalidate();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        renderer = new Renderer(holder);
        // The renderer draws only while the view is shown and its window is visible; both
        // visibility callbacks below apply the same rule.
        renderer.setVisible(isShown() && getWindowVisibility() == VISIBLE);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Renderer active = renderer;
        if (active != null) active.request(null);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        closeRenderer();
    }

    @Override public void surfaceRedrawNeeded(SurfaceHolder holder) {
        Renderer active = renderer;
        if (active != null) active.request(null);
    }

    /**
     * The system waits for finished, so it is handed to the renderer to run after its next frame,
     * or run at once when no renderer exists.
     */
    @Override public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finished) {
        Renderer active = renderer;
        if (active != null) active.request(finished);
        else finished.run();
    }

    private void closeRenderer() {
        Renderer active = renderer;
        if (active == null) return;
        // Cleared before closing, so later callbacks find no renderer and each renderer is closed
        // only once.
        renderer = null;
        active.close();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeRenderer();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Renderer active = renderer;
        if (active != null) active.setVisible(visibility == VISIBLE && isShown());
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Renderer active = renderer;
        if (active != null) active.setVisible(isShown() && getWindowVisibility() == VISIBLE);
    }

    /** Fallback drawing for software Canvas rendering. */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On a hardware canvas the visible bar comes from the render thread's surface, so this
        // path paints only for software rendering.
        if (!canvas.isHardwareAccelerated())
            paint(canvas, previewPaint, timeline.fraction(SystemClock.elapsedRealtime()),
                  highlightWidth);
    }

    private static void paint(Canvas canvas, Paint paint, float fraction, float highlightWidth) {
        int mint = Color.rgb(0x5a, 0xe3, 0xb8);
        int yellow = OfferPanel.YELLOW;
        int red = OfferPanel.RED;
        int color;
        // Above 0.35 the color blends from mint toward yellow: at 0.5 or above the blend clamps to
        // 0 (pure mint); at 0.4, (0.5-0.4)/0.15 = 0.667 and smooth gives about 0.74. At exactly
        // 0.35 both branches yield pure yellow, so the color has no jump there.
        if (fraction > .35f) {
            float blend = smooth((.5f - fraction) / .15f);
            color = blend(mint, yellow, blend);
        } else if (fraction > .15f) {
            float blend = smooth((.3f - fraction) / .15f);
            color = blend(yellow, red, blend);
        } else {
            color = red;
        }
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float radius = height / 2f;
        float progressRight = width * fraction;
        // Caps the corner radius at half the filled width so that a short bar is still a valid
        // rounded rect, e.g. height 12 and progressRight 6 give a radius of 3 instead of 6.
        float progressRadius = Math.min(radius, progressRight / 2f);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // The full-width track uses the current color at low alpha, so the empty part of the bar
        // is tinted to match the progress color.
        paint.setColor(Color.argb(0x1c, Color.red(color), Color.green(color),
                                  Color.blue(color)));
        canvas.drawRoundRect(0f, 0f, width, height, radius, radius, paint);

        paint.setColor(color);
        canvas.drawRoundRect(0f, 0f, progressRight, height,
                             progressRadius, progressRadius, paint);
        paint.setColor(Color.argb(0x4b, 0xff, 0xff, 0xff));
        paint.setStrokeWidth(highlightWidth);
        // The highlight runs from radius to progressRight - radius, and it is drawn only when that
        // span is longer than radius, i.e. when progressRight exceeds 2 * radius.
        if (progressRight - radius > radius) {
            canvas.drawLine(radius, highlightWidth, progressRight - radius,
                            highlightWidth, paint);
        }
    }

    /**
     * Linear interpolation of each RGB channel, with value clamped to 0..1; the result is opaque
     * because Color.rgb sets alpha to 0xff.
     */
    private static int blend(int from, int to, float value) {
        value = Math.max(0f, Math.min(1f, value));
        return Color.rgb(
            Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * value),
            Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * value),
            Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * value));
    }

    /**
     * Smoothstep 3v² - 2v³ on the clamped value: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends, so color changes ease in and out.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /**
     * Owns the render thread. completions, scheduled, choreographer and hardware are read and
     * written only on that thread; closed and visible are volatile because other threads set them.
     */
    private final class Renderer implements Choreographer.FrameCallback {
        private final HandlerThread thread = new HandlerThread(
            "offer-countdown-render", android.os.Process.THREAD_PRIORITY_DISPLAY);
        private final Handler handler;
        /**
         * doFrame holds this lock while it draws, and close sets closed under the same lock. A
         * close call therefore waits for a draw in progress, and no draw starts on the surface
         * after close returns.
         */
        private final Object surfaceLock = new Object();
        private final SurfaceHolder holder;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArrayList<Runnable> completions =
            new ArrayList<>();
        private Choreographer choreographer;
        private volatile boolean closed;
        private boolean scheduled;
        private volatile boolean visible;
        /**
         * Starts with hardware canvases; the first drawing failure switches to software canvases
         * for the rest of this renderer's life.
         */
        private boolean hardware = true;

        Renderer(SurfaceHolder holder) {
            this.holder = holder;
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        void setVisible(final boolean visible) {
            this.visible = visible;
            request(null);
        }

        /**
         * finished must run exactly once. It runs here if the renderer is closed or the post fails
         * because the looper has quit; otherwise it is queued to run after the next frame.
         */
        void request(final Runnable finished) {
            if (closed) {
                if (finished != null) finished.run();
                return;
            }
            boolean posted = handler.post(new Runnable() {
                @Override public void run() {
                    if (closed) {
                        if (finished != null) finished.run();
                        return;
                    }
                    if (finished != null) completions.add(finished);
                    // Choreographer.getInstance binds to the calling thread's looper, so frame
                    // callbacks arrive on the render thread.
                    if (choreographer == null) choreographer = Choreographer.getInstance();
                    // Many requests before the next frame merge into one callback.
                    if (!scheduled) {
                        scheduled = true;
                        choreographer.postFrameCallback(Renderer.this);
                    }
                }
            });
            if (!posted && finished != null) finished.run();
        }

        @Override public void doFrame(long frameTimeNanos) {
            // Cleared first, so a request made during this frame can schedule the next one.
            scheduled = false;
            boolean running = false;
            long delay = 0L;
            try {
                synchronized (surfaceLock) {
                    // When the renderer is closed, hidden or the surface is invalid, nothing is
                    // drawn and no frame is rescheduled, but the finally block still releases
                    // waiting completions.
                    if (!closed && visible && holder.getSurface().isValid()) {
                        Canvas canvas = null;
                        try {
                            if (hardware) canvas = holder.lockHardwareCanvas();
                            else canvas = holder.lockCanvas();
                            if (canvas != null) {
                                long elapsed = SystemClock.elapsedRealtime();
                                CountdownTimeline value = timeline;
                                // The bar does not cover the corners or the unfilled track, so the
                                // previous frame must be cleared to transparent first.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                paint(canvas, paint, value.fraction(elapsed),
                                      highlightWidth);
                                // Decided from the same clock reading used for drawing, so the
                                // last frame drawn is the one at the deadline.
                                running = value.moving(elapsed);
                            } else {
                                // No canvas was available; animation continues while the deadline
                                // is still ahead.
                                running = timeline.moving(SystemClock.elapsedRealtime());
                            }
                        } finally {
                            if (canvas != null) holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } catch (RuntimeException softwareFallback) {
                // Drawing failed: switch to the software canvas and retry after a short delay.
                boolean failedInHardware = hardware;
                hardware = false;
                running = false;
                if (!closed && visible) {
                    // After a hardware failure, one more frame is attempted in software after the
                    // delay. After a software failure, retries continue every 100 ms only while
                    // the deadline is ahead.
                    running = failedInHardware;
                    if (!failedInHardware) {
                        running = timeline.moving(SystemClock.elapsedRealtime());
                    }
                }
                delay = 100L;
            } finally {
                // Completions run after every frame attempt, whether or not anything was drawn, so
                // surfaceRedrawNeededAsync callers are never left waiting.
                for (Runnable runnable : completions) runnable.run();
                completions.clear();
            }
            // Live countdowns keep rescheduling until the deadline passes, the view is hidden or
            // the renderer is closed; preview timelines draw one frame only.
            if (running && !closed && visible) {
                scheduled = true;
                if (delay > 0L) choreographer.postFrameCallbackDelayed(this, delay);
                else choreographer.postFrameCallback(this);
            }
        }

        void close() {
            // Taking the lock makes close wait for any draw in progress, which lets
            // surfaceDestroyed return only once the surface is no longer in use.
            synchronized (surfaceLock) {
                if (closed) return;
                closed = true;
            }
            handler.post(new Runnable() {
                @Override public void run() {
                    // Runs on the render thread, where choreographer and completions live: it
                    // drops the pending frame and releases anyone still waiting on a redraw.
                    if (choreographer != null) choreographer.removeFrameCallback(Renderer.this);
                    for (Runnable runnable : completions) runnable.run();
                    completions.clear();
                    // quitSafely still runs messages already queued, and those see closed and run
                    // their own finished callbacks; posts made after this fail, and request then
                    // runs finished directly.
                    thread.quitSafely();
                }
            });
        }
    }
}

/*
 * Shows the monitoring state as a rounded, tinted row with a text label and a small dot that
 * pulses while active. setState changes text and color only when they differ, rebuilds the
 * background from the color at low alpha, and passes the state to the dot. setForeground tells the
 * dot whether its host is in the foreground. The dot animates only when active, in the foreground,
 * attached, shown, window-visible and with animators enabled. It re-checks these conditions on
 * each attach or visibility change.
 */
package br.com.lanvevo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MonitoringStatusView extends LinearLayout {
    private final PulseDot dot;
    private final TextView label;
    /**
     * Starts at 0, so the first setState with any nonzero color builds the background.
     */
    private int currentColor;

    MonitoringStatusView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(8), dp(8), dp(10), dp(8));
        dot = new PulseDot(context);
        addView(dot, new LayoutParams(dp(24), dp(24)));
        label = DashboardUi.label(
                context, "Monitoramento parado", 15, DashboardUi.MUTED, true
        );
        LayoutParams labelParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = dp(5);
        addView(label, labelParams);
        // A polite live region makes screen readers announce status text changes.
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        setState("Monitoramento parado", DashboardUi.MUTED, false);
    }

    void setState(String text, int color, boolean active) {
        // Text is compared by content to avoid redundant updates when the same status is set
        // repeatedly.
        if (!text.contentEquals(label.getText())) label.setText(text);
        if (currentColor != color) {
            currentColor = color;
            label.setTextColor(color);
            GradientDrawable background = DashboardUi.surface(
                    getContext(),
                    Color.argb(18, Color.red(color), Color.green(color), Color.blue(color)),
                    12
            );
            background.setStroke(dp(1), Color.argb(
                    45, Color.red(color), Color.green(color), Color.blue(color)
            ));
            setBackground(background);
        }
        dot.setState(color, active);
    }

    void setForeground(boolean foreground) {
        dot.foreground = foreground;
        dot.syncAnimation();
    }

    private int dp(float value) {
        return DashboardUi.dp(getContext(), value);
    }

    private static final class PulseDot extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator pulse;
        private float phase;
        private int color;
        private boolean active, foreground;

        PulseDot(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setState(int color, boolean active) {
            this.color = color;
            this.active = active;
            syncAnimation();
            invalidate();
        }

        void syncAnimation() {
            // If any condition fails, the pulse is cancelled and phase reset to 0, so the dot is
            // drawn static.
            if (!active || !foreground || !isAttachedToWindow() || !isShown()
                    || getWindowVisibility() != VISIBLE
                    || !ValueAnimator.areAnimatorsEnabled()) {
                if (pulse != null) pulse.cancel();
                phase = 0;
                invalidate();
                return;
            }
            // The animator is created lazily once and reused across starts.
            if (pulse == null) {
                pulse = ValueAnimator.ofFloat(0f, 1f);
                pulse.setDuration(1800);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                // Reverse repeating takes phase 0→1→0 over 3.6 s per cycle.
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.setInterpolator(new AccelerateDecelerateInterpolator());
                pulse.addUpdateListener(animation -> {
                    phase = (float) animation.getAnimatedValue();
                    invalidate();
                });
            }
            if (!pulse.isStarted()) pulse.start();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            syncAnimation();
        }

        @Override protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            syncAnimation();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            syncAnimation();
        }

        @Override protected void onDetachedFromWindow() {
            if (pulse != null) pulse.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float density = getResources().getDisplayMetrics().density;
            paint.setColor(color);
            // Phase 0..1 drives the halo and core. At phase 0.5 the halo has alpha 42 and radius
            // 8.5 dp, and the core has alpha 220. An inactive dot draws only the opaque 4 dp core.
            if (active) {
                paint.setAlpha(Math.round(28 + 28 * phase));
                canvas.drawCircle(cx, cy, (7 + 3 * phase) * density, paint);
            }
            paint.setAlpha(active ? Math.round(185 + 70 * phase) : 255);
            canvas.drawCircle(cx, cy, 4 * density, paint);
        }
    }
}

/*
 * Builds and refreshes an offer card: three rated metric cells (per km, per hour, rating), a
 * footer with trip time, distance and an optional stops marker, and a hidden countdown bar. The
 * constructor builds the whole view tree once through the metric, detail, dot and label helpers,
 * then calls bind with no offer so the card starts with placeholders. bind asks SignalRules.assess
 * for one signal per metric plus an overall signal, and restyles existing views rather than
 * recreating them. The card background is a PanelSurface tinted by the overall signal. Every size
 * passes through dp, which also applies SIZE_SCALE.
 */
package br.com.lanvevo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class OfferPanel extends LinearLayout {
    /**
     * Applied to both layout sizes in dp and text sizes in label, so the whole card grows
     * uniformly; e.g. dp(10) at density 2 gives round(2 * 10 * 1.15) = 23 px.
     */
    private static final float SIZE_SCALE = 1.15f;

    /**
     * Signal palette returned by color(); GRAY also serves as the unknown-signal color and the
     * separator dot color.
     */
    static final int GREEN = Color.rgb(51, 222, 145);
    static final int YELLOW = Color.rgb(255, 196, 75);
    static final int RED = Color.rgb(255, 91, 111);
    static final int GRAY = Color.rgb(150, 169, 187);

    private final Metric km;
    private final Metric hour;
    private final Metric rating;
    private final TextView timeValue;
    private final TextView distanceValue;
    private final TextView stopsValue;
    private final View stopsIcon;
    private final LinearLayout footer;
    private final CountdownView countdown;
    /**
     * Key of the last rendered state; it starts null, so the first bind always renders.
     */
    private String lastKey;

    OfferPanel(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setPadding(dp(15), dp(11), dp(15), dp(15));
        LinearLayout metrics = new LinearLayout(c);
        metrics.setOrientation(HORIZONTAL);
        addView(metrics, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only the first cell gets no left margin, which leaves 5dp gaps between the three equal
        // cells.
        km = metric(metrics, "R$/km", false);
        hour = metric(metrics, "R$/hora", true);
        rating = metric(metrics, "Nota", true);
        footer = new LinearLayout(c);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, dp(4), 0, 0);
        footer.setMinimumHeight(dp(24));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Type 0 draws a clock next to the time, type 1 a route line next to the distance.
        footer.addView(new DetailIcon(c, 0), new LayoutParams(dp(13), dp(13)));
        timeValue = detail();
        footer.addView(timeValue);
        footer.addView(dot());
        footer.addView(new DetailIcon(c, 1), new LayoutParams(dp(13), dp(13)));
        distanceValue = detail();
        footer.addView(distanceValue);
        // The separator dot before the stops text is kept so bind can hide it together with
        // stopsValue.
        stopsIcon = dot();
        footer.addView(stopsIcon);
        stopsValue = detail();
        footer.addView(stopsValue);
        countdown = new CountdownView(c);
        LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(5.5f));
        cp.topMargin = dp(5);
        addView(countdown, cp);
        countdown.setVisibility(GONE);
        // Binding a null offer with default thresholds shows dash placeholders and NaN metrics,
        // and sets lastKey.
        bind(null, SignalRules.Config.defaults(), false);
    }

    /**
     * Each cell has width 0 and weight 1, so the three cells split the row equally; the returned
     * Metric keeps the cell, value and bar that setMetric later recolors.
     */
    private Metric metric(LinearLayout parent, String label, boolean divider) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(5), dp(4), dp(5), dp(4));
        LayoutParams cellLp = new LayoutParams(0, dp(48), 1);
        if (divider) cellLp.leftMargin = dp(5);
        parent.addView(cell, cellLp);
        TextView l = label(9, Color.rgb(176, 195, 211));
        l.setText(label);
        l.setLetterSpacing(.035f);
        l.setGravity(Gravity.CENTER);
        cell.addView(l, new LayoutParams(LayoutParams.MATCH_PARENT, dp(12)));
        LinearLayout valueRow = new LinearLayout(getContext());
        valueRow.setGravity(Gravity.CENTER);
        cell.addView(valueRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(26)));
        View bar = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(4), dp(18));
        lp.rightMargin = dp(4);
        valueRow.addView(bar, lp);
        TextView value = label(22, Color.WHITE);
        value.setSingleLine(true);
        value.setHorizontallyScrolling(false);
        value.setGravity(Gravity.CENTER);
        value.setFontFeatureSettings("tnum");
        // The last argument 2 is TypedValue.COMPLEX_UNIT_SP, so the value text is auto-sized
        // between 14sp and 25sp in 1sp steps to fit its row, instead of using the fixed 22sp base
        // size.
        value.setAutoSizeTextTypeUniformWithConfiguration(14, 25, 1, 2);
        valueRow.addView(value, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return new Metric(cell, value, bar);
    }

    void bind(Offer offer, SignalRules.Config config, boolean sample) {
        // Skip rebuilding the views when neither the offer nor the thresholds changed.
        String key = (offer == null ? "none" : offer.fingerprint()) + "|" + config.km.red + ":" + config.km.green
                + "|" + config.hour.red + ":" + config.hour.green + "|" + config.rating.red + ":"
                + config.rating.green + "|" + sample;
        // The key joins the offer fingerprint, each metric's red:green thresholds and the sample
        // flag, so changing only the sample flag or one threshold still triggers a full rebind.
        if (key.equals(lastKey)) return;
        lastKey = key;
        SignalRules.Assessment a = SignalRules.assess(offer, config);
        int accent = color(a.overall);
        // A new surface is made on every real rebind because its accent is final.
        setBackground(new PanelSurface(accent));
        // The ambient shadow takes the accent at alpha 80, so the glow around the card matches the
        // overall signal.
        setOutlineAmbientShadowColor(Color.argb(80, Color.red(accent), Color.green(accent), Color.blue(accent)));
        setOutlineSpotShadowColor(Color.BLACK);
        // A null offer sends NaN to every metric while the signals still come from the assessment.
        setMetric(km, offer == null ? Double.NaN : offer.perKm(), a.km, "Ganho por km");
        setMetric(hour, offer == null ? Double.NaN : offer.perHour(), a.hour, "Ganho por hora");
        setMetric(rating, offer == null ? Double.NaN : offer.rating, a.rating, "Nota do passageiro");
        // An offer that is present but not complete still shows the dash placeholders for time and
        // distance.
        boolean complete = offer != null && offer.complete;
        timeValue.setText(complete ? duration(offer.minutes) : "— min");
        distanceValue.setText(complete ? distance(offer.km) + " km" : "— km");
        boolean showStops = complete && offer.hasStops;
        // The stops text is fixed; only its visibility and that of its dot follow showStops.
        stopsValue.setText("Paradas");
        stopsValue.setVisibility(showStops ? VISIBLE : GONE);
        stopsIcon.setVisibility(showStops ? VISIBLE : GONE);
        for (Metric metric : new Metric[]{km, hour, rating}) {
            metric.value.invalidate();
            metric.bar.invalidate();
            metric.cell.invalidate();
        }
        timeValue.invalidate();
        distanceValue.invalidate();
        stopsValue.invalidate();
        footer.invalidate();
        // The spoken description marks sample data before the assessment's own description.
        setContentDescription("Painel da oferta. " + (sample ? "Exemplo fictício. " : "")
                + a.description());
        invalidate();
    }

    /**
     * Replaces the cell background with a top-to-bottom accent gradient fading from alpha 38 to 9,
     * and the bar with a solid accent, so one signal drives both colors.
     */
    private void setMetric(Metric metric, double value, SignalRules.Signal signal, String label) {
        int accent = color(signal);
        metric.value.setText(AppState.decimal(value));
        metric.value.setTextColor(Color.WHITE);
        GradientDrawable cell = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(38, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Color.argb(9, Color.red(accent), Color.green(accent), Color.blue(accent))});
        cell.setCornerRadius(dp(8));
        cell.setStroke(dp(.85f), Color.argb(25, 255, 255, 255));
        metric.cell.setBackground(cell);
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setColor(accent);
        dividerDrawable.setCornerRadius(dp(2));
        metric.bar.setBackground(dividerDrawable);
        // Accessibility text reads the label, the formatted value and the raw signal enum name.
        metric.value.setContentDescription(label + ": " + AppState.decimal(value)
                + ", " + signal.name());
    }

    /**
     * Both countdown setters make the bar visible, and nothing in this class hides it again; this
     * one shows a fixed progress through preview.
     */
    void setCountdown(float progress) {
        countdown.setVisibility(VISIBLE);
        countdown.preview(progress);
    }

    void setCountdownDeadline(long end, long duration) {
        countdown.setVisibility(VISIBLE);
        countdown.deadline(end, duration);
    }

    /**
     * Collapsing hides only the footer; the metric row and countdown stay.
     */
    void setCollapsed(boolean collapsed) { footer.setVisibility(collapsed ? GONE : VISIBLE); }

    /**
     * A null signal, or any signal other than the three colored ones, falls through to GRAY.
     */
    static int color(SignalRules.Signal signal) {
        if (signal == SignalRules.Signal.GREEN) return GREEN;
        if (signal == SignalRules.Signal.YELLOW) return YELLOW;
        if (signal == SignalRules.Signal.RED) return RED;
        return GRAY;
    }

    private String duration(double minutes) {
        // Minutes are rounded before the split: 45.2 gives "45 min", 59.6 rounds to 60 and gives
        // "1h00", 135 gives "2h15".
        int total = (int) Math.round(minutes);
        return total < 60 ? total + " min" : (total / 60) + "h" + String.format(Locale.ROOT, "%02d", total % 60);
    }

    /**
     * Brazilian symbols give a comma decimal, with at most two decimals and trailing zeros
     * dropped: 12.5 gives "12,5", 3.0 gives "3".
     */
    private String distance(double km) { return new DecimalFormat("0.##", new DecimalFormatSymbols(new Locale("pt","BR"))).format(km); }

    private TextView detail() {
        TextView t = label(11.5f, Color.rgb(233, 242, 248));
        t.setSingleLine(true);
        t.setPadding(dp(4), 0, 0, 0);
        return t;
    }

    private TextView dot() {
        TextView t = label(10, GRAY);
        t.setText("·");
        t.setPadding(dp(6), 0, dp(6), 0);
        return t;
    }

    private TextView label(float sp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(sp * SIZE_SCALE);
        view.setTextColor(color);
        // Font padding is off so the bold text fits the tight fixed row heights used in metric.
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    private int dp(float v) { return Math.round(getResources().getDisplayMetrics().density * v * SIZE_SCALE); }

    /**
     * Holds the views of one metric cell so setMetric can restyle them without looking them up.
     */
    private static final class Metric {
        final LinearLayout cell;
        final TextView value;
        final View bar;
        Metric(LinearLayout cell,TextView value,View bar) { this.cell=cell; this.value=value; this.bar=bar; }
    }

    /**
     * Draws the card inside its bounds, inset 6dp at the sides, 4dp at the top and 8dp at the
     * bottom, which leaves room for the drop shadow painted in draw.
     */
    private final class PanelSurface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF card = new RectF();
        final RectF bevel = new RectF();
        final int accent;
        Shader face;
        Shader edge;

        PanelSurface(int accent) { this.accent = accent; }

        @Override
        protected void onBoundsChange(Rect bounds) {
            card.set(bounds.left + dp(6), bounds.top + dp(4), bounds.right - dp(6),
                    bounds.bottom - dp(8));
            bevel.set(card);
            bevel.inset(dp(4), dp(4));
            face = new LinearGradient(card.left, card.top, card.right, card.bottom,
                    new int[]{Color.rgb(39, 57, 74), Color.rgb(19, 32, 46), Color.rgb(8, 17, 27)},
                    new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP);
            edge = new LinearGradient(0f, card.top, 0f, card.bottom,
                    new int[]{Color.argb(55,255,255,255), Color.TRANSPARENT, Color.argb(100,0,0,0)},
                    new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP);
        }

        /**
         * Paints in layers: a solid fill that casts the shadow, the gradient face without shadow
         * on top of it, a 4dp accent stroke centered on the card edge, then a thin bevel stroke
         * inset 4dp with a light top fading to a dark bottom.
         */
        @Override public void draw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(Color.rgb(8, 17, 27));
            paint.setShadowLayer(dp(4), 0, dp(3), Color.argb(145, 0, 0, 0));
            canvas.drawRoundRect(card, dp(14), dp(14), paint);
            // The shadow is cleared before the face is drawn, so the shadow is painted only once,
            // under the solid fill.
            paint.clearShadowLayer();
            paint.setShader(face);
            canvas.drawRoundRect(card, dp(14), dp(14), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(4));
            paint.setColor(accent);
            canvas.drawRoundRect(card, dp(14), dp(14), paint);
            paint.setStrokeWidth(dp(1.15f));
            paint.setShader(edge);
            canvas.drawRoundRect(bevel, dp(10), dp(10), paint);
            paint.setShader(null);
        }

        /**
         * The outline matches the inset card and its 14dp corners, so elevation shadows follow the
         * card instead of the full view bounds.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(Math.round(card.left), Math.round(card.top), Math.round(card.right),
                    Math.round(card.bottom), dp(14));
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        /**
         * Reported as translucent because the insets and rounded corners leave transparent pixels;
         * alpha and color filters are ignored.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class DetailIcon extends View {
        final int type;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        DetailIcon(Context context,int type) {
            super(context);
            this.type = type;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Style is reset to STROKE at the start of each draw, because the route branch switches to
         * FILL for its end dots.
         */
        @Override public void onDraw(Canvas c) {
            float w=getWidth(), h=getHeight();
            paint.setColor(Color.rgb(142,165,184));
            // Stroke width scales with the view, 14% of its width, so the icon keeps its
            // proportions at any size.
            paint.setStrokeWidth(w * .14f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (type == 0) {
                c.drawCircle(w*.5f,h*.5f,w*.37f,paint);
                c.drawLine(w*.5f,h*.25f,w*.5f,h*.5f,paint);
                c.drawLine(w*.5f,h*.5f,w*.68f,h*.58f,paint);
            } else {
                Path path=new Path();
                path.moveTo(w*.25f,h*.85f);
                path.lineTo(w*.75f,h*.15f);
                c.drawPath(path,paint);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(w*.25f,h*.85f,w*.12f,paint);
                c.drawCircle(w*.75f,h*.15f,w*.12f,paint);
            }
        }
    }
}

/*
 * Static helpers build the dashboard's views in code: dp sizes, rounded backgrounds and ripples,
 * text labels, section headings with optional info dialogs, dividers, icon rows and styled
 * switches. Helpers that take a parent LinearLayout append to its end, so the order of calls sets
 * the on-screen order. Icons come from a Drawable that strokes shapes on a 24-unit grid scaled to
 * its bounds, with the shape chosen by a kind string.
 */
package br.com.lanvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class DashboardUi {
    /**
     * Opaque ARGB colors, used for main text, secondary text and icons, accents, and divider
     * lines.
     */
    static final int INK = 0xfff0f6fa, MUTED = 0xffa4b8c9,
                     MINT = 0xff61e0ba, LINE = 0xff263a4a;

    /**
     * Converts dp to whole pixels by rounding, e.g. 13 dp at density 2.75 is 35.75, which rounds
     * to 36 px.
     */
    static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * radius is given in dp and converted here; fill is an ARGB color.
     */
    static GradientDrawable surface(Context context, int fill, int radius) {
        GradientDrawable paint = new GradientDrawable();
        paint.setColor(fill);
        paint.setCornerRadius(dp(context, radius));
        return paint;
    }

    static RippleDrawable ripple(Context context, int fill, int radius) {
        // Ripple uses mint at low alpha over the given fill, kept inside the radius by an opaque
        // mask so that a transparent fill still shows it.
        return new RippleDrawable(ColorStateList.valueOf(0x2561e0ba),
                   surface(context, fill, radius), surface(context, Color.BLACK, radius));
    }

    static TextView label(Context context, String text, float sp,
                          int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Tabular figures give every digit the same width, so changing numbers do not shift the
        // text around them.
        view.setFontFeatureSettings("tnum");
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium",
            Typeface.NORMAL));
        return view;
    }

    static void info(Context context, String title, String message) {
        // A single acknowledge button with no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Entendi", null)
            .show();
    }

    static ImageButton infoButton(Context context, final String title,
                                  final String message) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new Icon(context, "info", MUTED));
        // 13 dp of padding on each side of a 48 dp button leaves 22 dp for the icon.
        button.setPadding(dp(context, 13), dp(context, 13),
                          dp(context, 13), dp(context, 13));
        button.setBackground(ripple(context, Color.TRANSPARENT, 24));
        // Includes the section title so that screen readers can tell the info buttons apart.
        button.setContentDescription("Informações: " + title);
        button.setOnClickListener(value -> info(context, title, message));
        return button;
    }

    static void heading(LinearLayout parent, String title, String info) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(context, title, 17, INK, true);
        // Weight 1 with zero width lets the title take all the space left beside the info button.
        row.addView(heading, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // With info text, a 48 dp square button sets the row height; without it, a 40 dp minimum
        // height keeps headings at a similar size.
        if (info != null) row.addView(infoButton(context, title, info),
            new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        else row.setMinimumHeight(dp(context, 40));
        parent.addView(row);
    }

    static void divider(LinearLayout parent) {
        View divider = new View(parent.getContext());
        divider.setBackgroundColor(LINE);
        parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(parent.getContext(), 1)));
    }

    /**
     * A row with a 38 dp icon tile, a weighted column holding the title and an optional detail
     * line, and, only for clickable rows, a trailing chevron.
     */
    static final class ActionRow extends LinearLayout {
        private final TextView value;

        ActionRow(Context context, String iconName, String title, String detail,
                  OnClickListener action) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(context, 68));
            setPadding(0, dp(context, 10), 0, dp(context, 10));
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new Icon(context, iconName, MINT));
            icon.setPadding(dp(context, 9), dp(context, 9),
                            dp(context, 9), dp(context, 9));
            icon.setBackground(surface(context, 0xff1b3540, 12));
            addView(icon, new LinearLayout.LayoutParams(dp(context, 38),
                dp(context, 38)));
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(VERTICAL);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1);
            // Gaps between the icon tile and the text column, and between the text column and the
            // chevron.
            copyParams.leftMargin = dp(context, 12);
            copyParams.rightMargin = dp(context, 6);
            addView(copy, copyParams);
            copy.addView(label(context, title, 14, INK, true));
            value = label(context, detail, 12, MUTED, false);
            value.setPadding(0, dp(context, 4), 0, 0);
            copy.addView(value);
            // An empty detail hides the second line so the title sits alone; detail must not be
            // null, because isEmpty would throw.
            value.setVisibility(detail.isEmpty() ? GONE : VISIBLE);
            // Only rows with an action get the chevron, focus, click handling and ripple; rows
            // without one are static text.
            if (action != null) {
                ImageView affordance = new ImageView(context);
                affordance.setImageDrawable(new Icon(context, "chevron", MUTED));
                addView(affordance, new LinearLayout.LayoutParams(dp(context, 18),
                    dp(context, 18)));
                setFocusable(true);
                setClickable(true);
                setBackground(ripple(context, Color.TRANSPARENT, 12));
                setOnClickListener(action);
            }
        }

        /**
         * Applies the same empty-means-hidden rule as the constructor, so a row can gain or lose
         * its detail line later.
         */
        void setText(String detail) {
            value.setText(detail);
            value.setVisibility(detail.isEmpty() ? GONE : VISIBLE);
        }
    }

    static ActionRow row(LinearLayout parent, String icon, String title,
                         String detail, View.OnClickListener action) {
        ActionRow row = new ActionRow(parent.getContext(), icon, title, detail, action);
        parent.addView(row);
        return row;
    }

    static void styleSwitch(Switch item) {
        Context context = item.getContext();
        item.setTextColor(INK);
        item.setTextSize(14);
        item.setMinHeight(dp(context, 58));
        item.setPadding(0, dp(context, 10), 0, dp(context, 10));
        item.setSwitchPadding(dp(context, 16));
        // A ColorStateList uses the first state set that matches and an empty set matches any
        // state, so checked switches get mint and all others get gray.
        item.setThumbTintList(new ColorStateList(new int[][] { {
            android.R.attr.state_checked }, {} }, new int[] { MINT, 0xff93a6b5 }));
        item.setTrackTintList(new ColorStateList(new int[][] { {
            android.R.attr.state_checked }, {} }, new int[] { 0xff285d55, 0xff304452 }));
    }

    /**
     * Stroke-only icons defined on a 24x24 design grid. color and alpha are read at each draw, so
     * changes take effect on the next draw.
     */
    static final class Icon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int color;
        int alpha = 255;
        final String kind;
        final Context context;

        Icon(Context context, String kind, int color) {
            this.context = context;
            this.kind = kind;
            this.color = color;
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            // Maps the 24-unit grid onto the bounds, e.g. 48 px bounds scale by 2, so the 1.8
            // stroke draws 3.6 px wide.
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(color);
            // Combines the color's own alpha with setAlpha, e.g. an opaque color with alpha 128
            // gives 255 * 128 / 255 = 128.
            paint.setAlpha(Color.alpha(color) * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Any kind not listed falls to the default, which draws three slider lines with knobs.
            switch (kind) {
                case "home":
                    path(canvas, 3,10, 12,3, 21,10);
                    path(canvas, 5,9, 5,21, 10,21, 10,14, 14,14, 14,21, 19,21, 19,9);
                    break;
                case "play":
                    path(canvas, 8,4, 20,12, 8,20, 8,4);
                    break;
                case "read":
                    canvas.drawRoundRect(4,3,20,21,3,3,paint);
                    canvas.drawLine(8,8,16,8,paint);
                    canvas.drawLine(8,12,16,12,paint);
                    canvas.drawLine(8,16,13,16,paint);
                    break;
                case "panel":
                    canvas.drawRoundRect(3,4,21,20,3,3,paint);
                    canvas.drawLine(4,15,20,15,paint);
                    canvas.drawLine(9,8,9,11,paint);
                    canvas.drawLine(15,8,15,11,paint);
                    break;
                case "scope":
                    canvas.drawCircle(12,12,8,paint);
                    canvas.drawLine(12,1,12,5,paint);
                    canvas.drawLine(12,19,12,23,paint);
                    canvas.drawLine(1,12,5,12,paint);
                    canvas.drawLine(19,12,23,12,paint);
                    canvas.drawCircle(12,12,2,paint);
                    break;
                case "support":
                    path(canvas, 3,12, 7,12, 10,5, 14,19, 17,12, 21,12);
                    break;
                case "shield":
                    path(canvas, 12,2, 21,6, 20,14, 17,19, 12,22, 7,19, 4,14,
                                3,6, 12,2);
                    path(canvas, 8,12, 11,15, 16,9);
                    break;
                case "battery":
                    canvas.drawRoundRect(2,6,20,18,3,3,paint);
                    canvas.drawLine(23,10,23,14,paint);
                    path(canvas, 12,8, 8,12, 13,12, 10,16);
                    break;
                case "update":
                    canvas.drawArc(4,4,20,20,35,280,false,paint);
                    path(canvas, 16,2, 20,5, 16,8);
                    break;
                case "info":
                    canvas.drawCircle(12,12,9,paint);
                    canvas.drawLine(12,11,12,17,paint);
                    // With a round cap, a point draws as a dot as wide as the stroke, forming the
                    // "i" of the info glyph.
                    canvas.drawPoint(12,7,paint);
                    break;
                case "bell":
                    path(canvas, 5,17, 7,14, 7,8, 9,5, 15,5, 17,8, 17,14, 19,17, 5,17);
                    canvas.drawArc(9,17,15,22,0,180,false,paint);
                    break;
                case "chevron":
                    path(canvas, 9,6, 15,12, 9,18);
                    break;
                default:
                    canvas.drawLine(4,6,20,6,paint);
                    canvas.drawLine(4,12,20,12,paint);
                    canvas.drawLine(4,18,20,18,paint);
                    canvas.drawCircle(8,6,2,paint);
                    canvas.drawCircle(16,12,2,paint);
                    canvas.drawCircle(10,18,2,paint);
                    break;
            }
            canvas.restore();
        }

        /**
         * values holds x,y pairs: the first pair starts the path and each later pair adds a line.
         * The array needs an even length of at least 2, or indexing runs past its end.
         */
        private void path(Canvas canvas, float... values) {
            Path path = new Path();
            path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2)
                path.lineTo(values[i], values[i + 1]);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
        @Override public int getIntrinsicWidth() { return dp(context, 24); }
        @Override public int getIntrinsicHeight() { return dp(context, 24); }
        /**
         * Translucent because only the strokes are painted and the rest of the bounds stays
         * transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

/*
 * Builds an editable card for one red/green limit pair. Each bound is a decimal field between a
 * decrease arrow and an increase arrow. Values are held as integer hundredths: number() formats
 * them for display, and read() parses the field back, checking the format and the
 * minimum-to-maximum range. limits() validates both fields and their order; adjust() and outside
 * callers rely on it. The arrows step a bound by step while keeping red below green. Every text
 * edit clears the errors on both fields and calls refreshButtons(), which enables only the arrows
 * that can still move.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

final class ThresholdControl extends LinearLayout {
    private static final int MUTED = Color.rgb(0xB1, 0xC2, 0xCF);

    private final String title;
    private final String unit;
    /**
     * minimum, maximum and step are in hundredths, the same unit as Limits.
     */
    private final int minimum;
    private final int maximum;
    private final int step;
    /**
     * lower and upper stay null until the constructor has built both, which is why the text
     * listener and refreshButtons check them.
     */
    private final Boundary lower;
    private final Boundary upper;

    /**
     * Each Boundary adds its legend row and its control row directly to the card while it is being
     * built. The order in which lower and upper are built therefore sets their order on screen.
     */
    private final class Boundary {
        final EditText field;
        final ImageButton less;
        final ImageButton more;

        Boundary(String labelText, int color, int value) {
            LinearLayout legend = new LinearLayout(getContext());
            legend.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(getContext());
            dot.setBackground(surface(color, color, color, 5));
            LinearLayout.LayoutParams dotParams =
                    new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.rightMargin = dp(7);
            legend.addView(dot, dotParams);
            TextView label = label(labelText, 12, MUTED);
            label.setTypeface(null, Typeface.BOLD);
            legend.addView(label,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Titles starting with "Ganho" show "R$" plus the trimmed unit; any other title shows
            // a star.
            legend.addView(label(title.startsWith("Ganho") ? "R$" + unit.trim() : "★",
                    12, MUTED));
            LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            legendParams.topMargin = dp(8);
            legendParams.bottomMargin = dp(6);
            addView(legend, legendParams);

            LinearLayout control = new LinearLayout(getContext());
            control.setGravity(Gravity.CENTER_VERTICAL);
            control.setPadding(dp(3), dp(3), dp(3), dp(3));
            // The border uses the bound's own color at alpha 100.
            control.setBackground(surface(Color.rgb(12, 23, 34), Color.rgb(17, 31, 44),
                    Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)), 12));
            less = arrow(labelText, -1, color);
            more = arrow(labelText, 1, color);
            control.addView(less, new LinearLayout.LayoutParams(dp(48), dp(48)));
            divider(control);
            field = new EditText(getContext());
            field.setSingleLine(true);
            field.setGravity(Gravity.CENTER);
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Aceita vírgula ou ponto como separador decimal.
            field.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
            // setKeyListener can replace the field's input type with the listener's own, so the
            // numeric decimal type is set again as a raw type, keeping the digit filter and the
            // number keyboard.
            field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            field.setSelectAllOnFocus(true);
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            field.setBackground(null);
            field.setPadding(dp(4), dp(6), dp(4), dp(6));
            field.setTextColor(Color.WHITE);
            field.setTextSize(22);
            field.setTypeface(null, Typeface.BOLD);
            field.setMinHeight(dp(48));
            field.setContentDescription(title + " " + labelText);
            // The initial text is set before the listener is attached, so it does not trigger the
            // error clearing or the button refresh.
            field.setText(number(value));
            control.addView(field,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            divider(control);
            control.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            addView(control, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An edit to either field clears the errors on both, because an order error shown on
            // the green field can be fixed by changing the red one.
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    field.setError(null);
                    if (lower != null && upper != null) {
                        lower.field.setError(null);
                        upper.field.setError(null);
                    }
                    refreshButtons();
                }

                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable value) {}
            });
            // Inside this lambda, this refers to the Boundary, so each arrow adjusts its own
            // bound.
            less.setOnClickListener(view -> adjust(this, -1));
            more.setOnClickListener(view -> adjust(this, 1));
        }

        private ImageButton arrow(String boundary, int direction, int color) {
            ImageButton button = new ImageButton(getContext());
            button.setImageDrawable(new Chevron(direction, color));
            button.setPadding(dp(14), dp(14), dp(14), dp(14));
            button.setContentDescription((direction < 0 ? "Diminuir " : "Aumentar ")
                    + title + " " + boundary);
            // The ripple has no mask and draws over the rounded surface as its content.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3361E0BA),
                    surface(0x092C4559, 0x092C4559, 0, 9), null));
            return button;
        }

        private void divider(LinearLayout parent) {
            View line = new View(getContext());
            line.setBackgroundColor(0x30465D70);
            parent.addView(line,
                    new LinearLayout.LayoutParams(dp(1), dp(22)));
        }
    }

    // Seta desenhada com traço, apontando para a esquerda ou a direita conforme a direção.
    private final class Chevron extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int direction;

        Chevron(int direction, int color) {
            this.direction = direction;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float width = getBounds().width();
            float height = getBounds().height();
            float centerX = getBounds().exactCenterX();
            float centerY = getBounds().exactCenterY();
            // With 24×24 bounds, the stroke is 2.88 wide. The tip sits 3.84 from the center in the
            // given direction, and the two arms end 6.72 above and below the center on the
            // opposite side.
            paint.setStrokeWidth(Math.min(width, height) * 0.12f);
            Path path = new Path();
            path.moveTo(centerX - direction * width * 0.16f, centerY - height * 0.28f);
            path.lineTo(centerX + direction * width * 0.16f, centerY);
            path.lineTo(centerX - direction * width * 0.16f, centerY + height * 0.28f);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Only the stroke covers the bounds, so the rest of the drawable is transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return dp(24);
        }

        @Override
        public int getIntrinsicHeight() {
            return dp(24);
        }
    }

    ThresholdControl(Context context, String title, String unit, int minimum, int maximum,
                     int step, SignalRules.Limits defaults) {
        super(context);
        this.title = title;
        this.unit = unit;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(10), dp(14), dp(14));
        LayoutParams layout = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(16);
        setLayoutParams(layout);
        setBackground(surface(Color.rgb(24, 41, 56), Color.rgb(16, 29, 43),
                Color.rgb(48, 69, 86), 16));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(title, 16, Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading,
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView info = label("?", 17, MUTED);
        info.setGravity(Gravity.CENTER);
        info.setTypeface(null, Typeface.BOLD);
        info.setContentDescription("Ajuda: " + title);
        info.setFocusable(true);
        // The rounded white shape serves only as the ripple's mask; with no content layer, nothing
        // is drawn until the view is touched.
        info.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2261E0BA),
                null, surface(Color.WHITE, Color.WHITE, Color.WHITE, 24)));
        // The help text takes the step size from format(), so it shows the step in the card's
        // unit.
        info.setOnClickListener(view -> new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("Vermelho: até o primeiro limite.\n"
                        + "Amarelo: entre os dois limites.\n"
                        + "Verde: a partir do segundo limite.\n\n"
                        + "Digite o valor ou use as setas. Cada toque ajusta "
                        + format(step) + ". O limite verde precisa ser maior "
                        + "que o vermelho.\n\nToque em Salvar configurações para aplicar.")
                .setPositiveButton("Entendi", null)
                .show());
        header.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(header);

        // refreshButtons runs here because the text listener's calls return early until both
        // boundaries exist.
        lower = new Boundary("Vermelho até", OfferPanel.RED, defaults.red);
        upper = new Boundary("Verde a partir de", OfferPanel.GREEN, defaults.green);
        refreshButtons();
    }

    SignalRules.Limits limits() {
        // Both fields are read with errors shown before either result is checked, so two invalid
        // fields both get marked. Focus then goes to the first one that failed.
        Integer red = read(lower, true);
        Integer green = read(upper, true);
        if (red == null) {
            lower.field.requestFocus();
            return null;
        }
        if (green == null) {
            upper.field.requestFocus();
            return null;
        }
        // The order error is placed on the green field even when the red value is the one out of
        // place.
        if (red >= green) {
            upper.field.setError("O verde deve ser maior que o vermelho");
            upper.field.requestFocus();
            return null;
        }
        return new SignalRules.Limits(red, green);
    }

    void reset(SignalRules.Limits limits) {
        // setText fires the text listener, which also clears errors and refreshes the buttons. The
        // values are not range-checked here, so an out-of-range value only shows an error when it
        // is next read.
        lower.field.setText(number(limits.red));
        upper.field.setText(number(limits.green));
        lower.field.setError(null);
        upper.field.setError(null);
        refreshButtons();
    }

    private void adjust(Boundary boundary, int direction) {
        // Any invalid field shows its error and blocks the step.
        SignalRules.Limits current = limits();
        if (current == null) return;
        boolean changingRed = boundary == lower;
        int old = changingRed ? current.red : current.green;
        // Red is clamped to minimum..green−1 and green to red+1..maximum. For example, with red
        // 150, green 160 and step 10, increasing red gives 159 instead of 160. The text change
        // then disables the red increase arrow.
        int min = changingRed ? minimum : current.red + 1;
        int max = changingRed ? current.green - 1 : maximum;
        boundary.field.setText(number(Math.max(min, Math.min(max, old + direction * step))));
        // Moves the cursor to the end, since select-all-on-focus and setText can leave the
        // selection elsewhere.
        boundary.field.setSelection(boundary.field.length());
    }

    private void refreshButtons() {
        if (lower == null || upper == null) return;
        // Reads without showing errors, so typing does not flash messages. If either value is
        // invalid or out of order, all four arrows are disabled.
        Integer red = read(lower, false);
        Integer green = read(upper, false);
        boolean ordered = red != null && green != null && red < green;
        enabled(lower.less, ordered && red > minimum);
        enabled(lower.more, ordered && red < green - 1);
        enabled(upper.less, ordered && green > red + 1);
        enabled(upper.more, ordered && green < maximum);
    }

    private void enabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled arrows are also faded to 28% opacity.
        button.setAlpha(enabled ? 1f : 0.28f);
    }

    private Integer read(Boundary boundary, boolean showError) {
        String raw = boundary.field.getText().toString().trim();
        String message = "Digite um número com até 2 casas decimais";
        try {
            // The pattern allows digits with an optional comma or dot followed by one or two
            // decimals. Signs, "1." and ",5" are rejected.
            if (!raw.matches("\\d+(?:[.,]\\d{1,2})?")) throw new IllegalArgumentException();
            // For example, "4,75" becomes 4.75 and then 475 hundredths. Input with too many digits
            // for an int throws ArithmeticException and falls back to the format message.
            int value = new BigDecimal(raw.replace(',', '.'))
                    .movePointRight(2)
                    .intValueExact();
            if (value >= minimum && value <= maximum) return value;
            // The range message replaces the format message only when the text parsed but fell
            // outside the range.
            message = "Use um valor entre " + number(minimum) + " e " + number(maximum);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            // A mensagem padrão já descreve o formato esperado.
        }
        if (showError) boundary.field.setError(message);
        return null;
    }

    private String number(int hundredths) {
        // Converts hundredths back to a double and leaves the text format to AppState.decimal.
        return AppState.decimal(hundredths / 100.0);
    }

    private String format(int hundredths) {
        // Titles starting with "Ganho" get an "R$ " prefix; the unit is always appended after the
        // number.
        return (title.startsWith("Ganho") ? "R$ " : "") + number(hundredths) + unit;
    }

    private int dp(float value) {
        // Converts dp to pixels with the screen density, rounding to the nearest pixel.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private TextView label(String text, int size, int color) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        return label;
    }

    private GradientDrawable surface(int top, int bottom, int stroke, int radius) {
        // A top-to-bottom gradient whose corner radius and 1 dp stroke are both scaled by dp.
        GradientDrawable value = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        value.setCornerRadius(dp(radius));
        value.setStroke(dp(1), stroke);
        return value;
    }
}

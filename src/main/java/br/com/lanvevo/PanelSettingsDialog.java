/*
 * Builds a dialog anchored to the bottom of the screen for the panel settings. A scrollable column
 * holds a static preview, a duration slider with preset buttons, switches for centering and
 * effects, and a position reset, and a fixed action bar sits below it. The slider and switches
 * hold choices only in memory until one of the two action buttons calls PanelSettings.save; the
 * reset button alone writes at once. The label, toggle, button, addButton and space helpers append
 * to content, so the order of calls in the constructor is the order on screen.
 */
package br.com.lanvevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** Compact bottom sheet with a live preview of the panel settings. */
final class PanelSettingsDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout content;
    /**
     * Text and accent colours shared by the helpers below; mint marks the primary button, the
     * slider and the chosen value.
     */
    private final int white = Color.rgb(239, 246, 251);
    private final int muted = Color.rgb(157, 179, 197);
    private final int mint = Color.rgb(90, 227, 184);

    /**
     * onSave runs only from the save-and-test button, after the settings are stored and the dialog
     * is dismissed.
     */
    private PanelSettingsDialog(Activity activity, Runnable onSave) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(16), dp(22), dp(24));
        scroll.addView(content);

        // A small rounded bar at the top of the sheet; it is drawn only and has no touch handling.
        View grip = new View(activity);
        GradientDrawable gripDraw = new GradientDrawable();
        gripDraw.setColor(Color.rgb(66, 87, 105));
        gripDraw.setCornerRadius(dp(2));
        grip.setBackground(gripDraw);
        LinearLayout.LayoutParams gripLp =
                new LinearLayout.LayoutParams(dp(32), dp(4));
        gripLp.gravity = Gravity.CENTER;
        gripLp.bottomMargin = dp(18);
        content.addView(grip, gripLp);

        label("Personalizar painel", 23, white, true);
        label("Seu painel, do seu jeito.", 13, muted, false);

        // The preview shows a fixed example offer with the countdown at 0.72 and is not redrawn
        // when the controls change.
        OfferPanel preview = new OfferPanel(activity);
        preview.bind(SignalExamples.offer(0), SignalSettings.load(activity), true);
        preview.setCountdown(0.72f);
        // Width is the panel's WIDTH_DP, narrowed on small screens to the screen width minus 80
        // dp.
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(
                Math.min(dp(PanelSettings.WIDTH_DP), activity.getResources().getDisplayMetrics().widthPixels - dp(80)),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        prevLp.gravity = Gravity.CENTER;
        prevLp.topMargin = dp(18);
        prevLp.bottomMargin = dp(6);
        content.addView(preview, prevLp);
        TextView example = label("PRÉVIA · VALORES DE EXEMPLO", 9, muted, false);
        example.setGravity(Gravity.CENTER);
        example.setLetterSpacing(0.08f);

        space(16);
        label("Tempo máximo por oferta", 15, white, true);
        TextView value = label(PanelSettings.seconds(activity) + " segundos",
                25, mint, true);
        value.setContentDescription("Duração escolhida");
        // The 3..30 range matches the clamp in PanelSettings, so any value the user can pick is
        // saved unchanged; SeekBar.setMin needs API level 26 or newer.
        SeekBar seek = new SeekBar(activity);
        seek.setMin(3);
        seek.setMax(30);
        seek.setProgress(PanelSettings.seconds(activity));
        seek.setContentDescription("Tempo do painel em segundos");
        seek.setProgressTintList(ColorStateList.valueOf(mint));
        seek.setThumbTintList(ColorStateList.valueOf(mint));
        content.addView(seek, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This also runs for programmatic changes, so the preset buttons update the text
            // through setProgress.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                value.setText(progress + " segundos");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });

        LinearLayout quick = new LinearLayout(activity);
        content.addView(quick, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(43)));
        int[] presets = new int[]{3, 7, 15, 30};
        // Each button gets weight 1 with zero width so the four presets share the row equally, and
        // each lambda captures its own preset value.
        for (int preset : presets) {
            Button b = button(preset + " s", false);
            b.setContentDescription("Definir " + preset + " segundos");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            quick.addView(b, lp);
            b.setOnClickListener(v -> seek.setProgress(preset));
        }

        label("A oferta saiu da tela? O painel fecha antes. O novo tempo vale para as próximas ofertas.",
                12, muted, false);
        label("A barra de tempo fica amarela perto do fim e vermelha nos últimos instantes. A borda mantém a classificação da corrida.",
                12, muted, false);


        space(10);
        Switch centered = toggle("Centralizar horizontalmente",
                PanelSettings.centered(activity));
        Switch effects = toggle("Efeitos suaves ao aparecer",
                PanelSettings.effects(activity));
        label("Arraste para ajustar a altura. Um arrasto lateral ativa o posicionamento livre.",
                12, muted, false);
        // Unlike the other controls, reset writes preferences and notifies listeners immediately,
        // even if the dialog is later closed without saving. Checking the switch keeps the form in
        // step with what was written.
        Button reset = button("Restaurar posição", false);
        addButton(reset);
        reset.setOnClickListener(v -> {
            PanelSettings.resetPosition(activity);
            centered.setChecked(true);
            Toast.makeText(activity, "Painel centralizado no alto da tela", Toast.LENGTH_SHORT).show();
        });

        // The action bar sits outside the ScrollView, so both buttons stay visible however long
        // the form is.
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(dp(18), dp(12), dp(18), dp(16));
        actions.setBackgroundColor(Color.rgb(12, 23, 35));
        Button save = button("Salvar ajustes", true);
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, dp(46), 1);
        saveLp.rightMargin = dp(8);
        actions.addView(save, saveLp);
        // The slider and switches are read at click time, so the stored values are whatever is on
        // screen at that moment.
        save.setOnClickListener(v -> {
            PanelSettings.save(activity, seek.getProgress(), centered.isChecked(), effects.isChecked());
            dialog.dismiss();
        });
        Button test = button("Salvar e testar", false);
        actions.addView(test, new LinearLayout.LayoutParams(0, dp(46), 1));
        // Saving comes before dismiss and onSave, so the callback already sees the new duration
        // and layout preferences.
        test.setOnClickListener(v -> {
            PanelSettings.save(activity, seek.getProgress(), centered.isChecked(), effects.isChecked());
            dialog.dismiss();
            onSave.run();
        });

        LinearLayout outer = new LinearLayout(activity);
        outer.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the scroll area the space left after the action bar
        // takes its wrapped height.
        outer.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        outer.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(outer);
        // getWindow can return null, and in that case the background, dim and gravity are not
        // applied.
        Window win = dialog.getWindow();
        if (win != null) {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.rgb(20, 33, 47), Color.rgb(10, 19, 30)});
            bg.setCornerRadius(dp(24));
            bg.setStroke(dp(1), Color.rgb(45, 66, 84));
            win.setBackgroundDrawable(bg);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wp = win.getAttributes();
            wp.dimAmount = 0.45f;
            wp.gravity = Gravity.BOTTOM;
            win.setAttributes(wp);
        }
    }

    /**
     * Width is the screen minus 20 dp, and height is the smaller of 650 dp and 87% of the screen.
     * For example, a 2400 px screen at density 2.75 gives min(1788, 2088) = 1788 px.
     */
    static void show(Activity activity, Runnable onSave) {
        PanelSettingsDialog host = new PanelSettingsDialog(activity, onSave);
        host.dialog.show();
        Window win = host.dialog.getWindow();
        if (win != null) {
            win.setLayout(activity.getResources().getDisplayMetrics().widthPixels - host.dp(20),
                    Math.min(host.dp(650), (int) (activity.getResources()
                            .getDisplayMetrics().heightPixels * 0.87)));
            win.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * setTextSize reads sp as scaled pixels; the view is appended to content and returned so
     * callers can adjust it further.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        tv.setPadding(0, dp(4), 0, dp(4));
        content.addView(tv);
        return tv;
    }

    private Switch toggle(String text, boolean checked) {
        Switch s = new Switch(activity);
        s.setText(text);
        s.setTextColor(white);
        s.setTextSize(14);
        s.setChecked(checked);
        s.setPadding(0, dp(10), 0, dp(10));
        content.addView(s, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        return s;
    }

    /**
     * Primary buttons get a mint fill with dark text and others a bordered dark fill. Both minimum
     * widths are zeroed so the narrow preset buttons are not widened, and the ripple is drawn over
     * the base shape.
     */
    private Button button(String text, boolean primary) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setTextColor(primary ? Color.rgb(9, 27, 29) : white);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable base = new GradientDrawable();
        base.setColor(primary ? mint : Color.rgb(31, 48, 65));
        base.setCornerRadius(dp(12));
        if (!primary) base.setStroke(dp(1), Color.rgb(47, 69, 88));
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(Color.argb(35, 255, 255, 255)), base, null);
        b.setBackground(ripple);
        return b;
    }

    private void addButton(Button button) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        lp.topMargin = dp(10);
        content.addView(button, lp);
    }

    /**
     * A 1 px wide view used only for vertical spacing.
     */
    private void space(int dp) {
        View spacer = new View(activity);
        content.addView(spacer, new LinearLayout.LayoutParams(1, dp(dp)));
    }

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel, so 22
     * dp at density 2.0 is 44 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

/*
 * Reads and writes the floating panel's preferences through AppState.prefs: display duration,
 * horizontal centering, appear effects and saved position. save() and resetPosition() both end
 * with AppState.notifyChange(), and save() also pushes the new duration into AppState.offerWindow.
 */
package br.com.lanvevo;

import android.content.Context;

/** User-selectable floating-panel behavior. */
final class PanelSettings {
    /** Panel width in dp. */
    static final int WIDTH_DP = 328;

    private PanelSettings() {
    }

    /**
     * The flag is written in the same edit as the reset, so every later call finds it true and
     * leaves saved positions alone.
     */
    static void initialize(Context context) {
        // Once per install, reset any saved position to the centered default.
        if (!AppState.prefs(context).getBoolean("panel_layout_v2", false)) {
            AppState.prefs(context).edit()
                    .putBoolean("panel_layout_v2", true)
                    .putBoolean("panel_centered", true)
                    .remove("panelX")
                    .remove("panelY")
                    .apply();
        }
    }

    /** Panel duration in seconds, clamped to 3..30. */
    static int seconds(Context context) {
        // A missing key reads as 7, which matches OfferWindow.DURATION_MS once converted to
        // milliseconds.
        return Math.max(3, Math.min(30, AppState.prefs(context).getInt("panel_seconds", 7)));
    }

    static long duration(Context context) {
        // The long literal makes the product a long, so 7 seconds becomes 7000 ms.
        return seconds(context) * 1_000L;
    }

    static boolean centered(Context context) {
        return AppState.prefs(context).getBoolean("panel_centered", true);
    }

    static boolean effects(Context context) {
        return AppState.prefs(context).getBoolean("panel_effects", true);
    }

    static void save(Context context, int seconds, boolean centered, boolean effects) {
        AppState.prefs(context).edit()
                .putInt("panel_seconds", Math.max(3, Math.min(30, seconds)))
                .putBoolean("panel_centered", centered)
                .putBoolean("panel_effects", effects)
                .apply();
        // The window clamps to 3000..30000 ms, which agrees with the 3..30 second clamp above. The
        // new value is used from the window's next timer restart.
        AppState.offerWindow.setDurationMillis(duration(context));
        AppState.notifyChange();
    }

    static void resetPosition(Context context) {
        AppState.prefs(context).edit()
                .putBoolean("panel_centered", true)
                .remove("panelX")
                .remove("panelY")
                .apply();
        AppState.notifyChange();
    }
}

/*
 * Loads and saves the three limit pairs in the app's shared preferences, under keys of the form
 * limits.<metric>.red and limits.<metric>.green. The fallback values match Config.defaults. save
 * writes all six integers in one editor and then calls AppState.notifyChange.
 */
package br.com.lanvevo;

import android.content.Context;
import android.content.SharedPreferences;

final class SignalSettings {
    static SignalRules.Config load(Context context) {
        SharedPreferences prefs = AppState.prefs(context);
        return new SignalRules.Config(
                read(prefs, "km", 150, 160),
                read(prefs, "hour", 3000, 4000),
                read(prefs, "rating", 475, 490));
    }

    private static SignalRules.Limits read(SharedPreferences prefs, String key,
                                           int red, int green) {
        int storedRed = prefs.getInt("limits." + key + ".red", red);
        int storedGreen = prefs.getInt("limits." + key + ".green", green);
        // If a stored pair would fail the Limits constructor check, both of its values revert to
        // the defaults, so load does not throw on bad stored data.
        if (storedRed < 0 || storedGreen <= storedRed) {
            return new SignalRules.Limits(red, green);
        }
        return new SignalRules.Limits(storedRed, storedGreen);
    }

    static void save(Context context, SignalRules.Config config) {
        SharedPreferences.Editor editor = AppState.prefs(context).edit();
        write(editor, "km", config.km);
        write(editor, "hour", config.hour);
        write(editor, "rating", config.rating);
        // apply commits the edit in memory at once and writes to disk in the background.
        editor.apply();
        AppState.notifyChange();
    }

    private static void write(SharedPreferences.Editor editor, String key,
                              SignalRules.Limits limits) {
        editor.putInt("limits." + key + ".red", limits.red)
                .putInt("limits." + key + ".green", limits.green);
    }

    private SignalSettings() {}
}

/*
 * Stores the latest valid Offer as a JSON record in shared preferences, rebuilds it later, and
 * formats pt-BR display text. Both save() and load() go through valid(), so an out-of-range record
 * is never returned. load() returns null when the record is missing or malformed.
 */
package br.com.lanvevo;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class LastCalculation {
    private static final Locale PT = new Locale("pt", "BR");
    final Offer offer;
    final long recordedAt;

    private LastCalculation(Offer offer, long recordedAt) {
        this.offer = offer;
        this.recordedAt = recordedAt;
    }

    /**
     * Accepts only complete offers from the three known platforms, with fare in (0, 9999], km in
     * (0, 1500] and minutes in (0, 1440], all finite. Rating must be NaN, meaning absent, or
     * between 1 and 5.
     */
    private static boolean valid(Offer value) {
        return value != null
                && value.complete
                && ("99".equals(value.platform) || "Uber".equals(value.platform) || "Corrida".equals(value.platform))
                && Double.isFinite(value.fare) && value.fare > 0 && value.fare <= 9999
                && Double.isFinite(value.km) && value.km > 0 && value.km <= 1500
                && Double.isFinite(value.minutes) && value.minutes > 0 && value.minutes <= 1440
                && (Double.isNaN(value.rating) || Double.isFinite(value.rating) && value.rating >= 1 && value.rating <= 5);
    }

    static LastCalculation save(Context context, Offer value, long recordedAt) {
        if (!valid(value)) return null;
        try {
            JSONObject record = new JSONObject()
                    .put("platform", value.platform)
                    .put("fare", value.fare)
                    .put("km", value.km)
                    .put("minutes", value.minutes)
                    .put("stops", value.hasStops)
                    .put("at", recordedAt);
            // A NaN rating is left out because org.json rejects non-finite numbers; load() turns
            // the missing key back into NaN.
            if (Double.isFinite(value.rating)) record.put("rating", value.rating);
            context.getSharedPreferences("last_calculation", Context.MODE_PRIVATE)
                    .edit().putString("record", record.toString()).apply();
            return new LastCalculation(value, recordedAt);
        } catch (JSONException impossible) {
            return null;
        }
    }

    /**
     * A missing record reads as an empty string, which fails to parse and yields null.
     */
    static LastCalculation load(Context context) {
        try {
            JSONObject record = new JSONObject(context.getSharedPreferences("last_calculation", Context.MODE_PRIVATE)
                    .getString("record", ""));
            // Records without "stops" or "rating" fall back to false and NaN.
            Offer value = new Offer(record.getString("platform"), "Último cálculo local",
                    record.getDouble("fare"), record.getDouble("km"), record.getDouble("minutes"),
                    record.optDouble("rating", Double.NaN), true, record.optBoolean("stops", false));
            long recordedAt = record.getLong("at");
            // A stored record must pass the same checks as at save time and have a positive
            // timestamp.
            return valid(value) && recordedAt > 0 ? new LastCalculation(value, recordedAt) : null;
        } catch (JSONException | ClassCastException invalid) {
            return null;
        }
    }

    String title() {
        return "Último cálculo · R$ " + AppState.decimal(offer.fare);
    }

    String summary() {
        return "R$ " + AppState.decimal(offer.perKm()) + "/km · R$ "
                + AppState.decimal(offer.perHour()) + "/h · Nota "
                + AppState.decimal(offer.rating);
    }

    String details() {
        // "0.##" prints up to two decimals with a comma and drops trailing zeros, so 12.5 km
        // prints as "12,5" and 30.0 as "30".
        DecimalFormat whole = new DecimalFormat("0.##", new DecimalFormatSymbols(PT));
        return "R$ " + AppState.decimal(offer.perKm()) + "/km · R$ "
                + AppState.decimal(offer.perHour()) + "/h\nNota "
                + AppState.decimal(offer.rating) + " · "
                + whole.format(offer.minutes) + " min · "
                + whole.format(offer.km) + " km"
                + (offer.hasStops ? " · Paradas" : "") + "\n"
                + offer.platform + " · Registrado em "
                + new SimpleDateFormat("dd/MM 'às' HH:mm", PT).format(new Date(recordedAt));
    }
}

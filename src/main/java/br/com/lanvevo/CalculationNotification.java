/*
 * Builds the compact and expanded custom views of a notification for the last calculated ride.
 * decorate() installs both layouts from content(), which rates the offer with SignalRules, tints
 * the border and three metric cells by signal, and fills fare, duration, distance, stops and
 * platform text plus spoken descriptions. signalKey() turns an assessment into a string key.
 */
package br.com.lanvevo;

import android.app.Notification;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Painel compacto/expandido da última corrida calculada. */
final class CalculationNotification {
    private static final Locale PT = new Locale("pt", "BR");

    private CalculationNotification() {
    }

    /**
     * DecoratedCustomViewStyle keeps the system header around the custom views. content() runs
     * once per layout, so SignalRules.assess is evaluated twice.
     */
    static void decorate(Context context, Notification.Builder builder,
                         LastCalculation calculation, SignalRules.Config config) {
        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(content(context, calculation, config, false))
                .setCustomBigContentView(content(context, calculation, config, true));
    }

    private static RemoteViews content(Context context, LastCalculation calculation,
                                       SignalRules.Config config, boolean expanded) {
        RemoteViews views = new RemoteViews(context.getPackageName(), expanded
                ? R.layout.notification_calculation_expanded
                : R.layout.notification_calculation_compact);
        Offer offer = calculation.offer;
        SignalRules.Assessment signal = SignalRules.assess(offer, config);
        // The border tint follows the overall signal; RemoteViews applies it by calling
        // setBackgroundTintList by name on the view.
        views.setColorStateList(R.id.notification_border, "setBackgroundTintList",
                ColorStateList.valueOf(OfferPanel.color(signal.overall)));
        metric(views, R.id.notification_km, R.id.notification_km_bar,
                R.id.notification_km_cell, offer.perKm(), signal.km,
                "Ganho por quilômetro");
        metric(views, R.id.notification_hour, R.id.notification_hour_bar,
                R.id.notification_hour_cell, offer.perHour(), signal.hour,
                "Ganho por hora");
        metric(views, R.id.notification_rating, R.id.notification_rating_bar,
                R.id.notification_rating_cell, offer.rating, signal.rating,
                "Nota do passageiro");
        String fare = "R$ " + AppState.decimal(offer.fare);
        views.setTextViewText(R.id.notification_fare, fare);
        views.setContentDescription(R.id.notification_fare,
                "Valor total da última corrida: " + fare);
        // Minutes are rounded and, from 60 on, shown as hours with two-digit minutes: 59.6 rounds
        // to 60 and shows 1h00, and 135 shows 2h15.
        int total = (int) Math.round(offer.minutes);
        String duration = total < 60
                ? total + " min"
                : total / 60 + "h" + String.format(Locale.ROOT, "%02d", total % 60);
        // Up to two decimals with pt-BR symbols and no trailing zeros, so 3.50 shows 3,5 km.
        String distance = new DecimalFormat("0.##", new DecimalFormatSymbols(PT))
                .format(offer.km) + " km";
        if (expanded) {
            views.setTextViewText(R.id.notification_caption, "Último cálculo");
            views.setTextViewText(R.id.notification_time, duration);
            views.setTextViewText(R.id.notification_distance, distance);
            // GONE hides the stops marker without leaving a gap in the expanded layout.
            views.setViewVisibility(R.id.notification_stops,
                    offer.hasStops ? View.VISIBLE : View.GONE);
            // recordedAt is read as epoch milliseconds by Date.
            views.setTextViewText(R.id.notification_recorded,
                    offer.platform + " · " +
                            new SimpleDateFormat("dd/MM 'às' HH:mm", PT)
                                    .format(new Date(calculation.recordedAt)));
        } else {
            // The compact layout puts duration, distance, stops and platform on one line.
            views.setTextViewText(R.id.notification_route_summary,
                    duration + " · " + distance +
                            (offer.hasStops ? " · Paradas" : "") +
                            " · " + offer.platform);
        }
        // Screen readers get one description combining title, details and the signal summary.
        views.setContentDescription(R.id.notification_border,
                calculation.title() + ". " + calculation.details() + ". " +
                        signal.description());
        return views;
    }

    /**
     * Text, bar tint, cell background and spoken classification all derive from the same signal.
     * Any value other than GREEN, YELLOW or RED gets the gray cell and "não identificado".
     */
    private static void metric(RemoteViews views, int textId, int barId, int frameId,
                               double value, SignalRules.Signal signal, String name) {
        String decimal = AppState.decimal(value);
        views.setTextViewText(textId, decimal);
        views.setColorStateList(barId, "setBackgroundTintList",
                ColorStateList.valueOf(OfferPanel.color(signal)));
        views.setInt(frameId, "setBackgroundResource",
                signal == SignalRules.Signal.GREEN
                        ? R.drawable.notification_cell_green
                        : signal == SignalRules.Signal.YELLOW
                        ? R.drawable.notification_cell_yellow
                        : signal == SignalRules.Signal.RED
                        ? R.drawable.notification_cell_red
                        : R.drawable.notification_cell_gray);
        String classification = signal == SignalRules.Signal.GREEN ? "bom"
                : signal == SignalRules.Signal.YELLOW ? "atenção"
                : signal == SignalRules.Signal.RED ? "ruim" : "não identificado";
        views.setContentDescription(textId, name + ": " + decimal + ", " + classification);
    }

    /**
     * Joins the four signals with colons, so two assessments share a key only when all four string
     * forms match.
     */
    static String signalKey(SignalRules.Assessment value) {
        return value.km + ":" + value.hour + ":" + value.rating + ":" + value.overall;
    }
}

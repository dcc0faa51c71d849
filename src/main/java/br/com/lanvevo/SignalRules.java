/*
 * Grades an offer on three metrics: earnings per km, earnings per hour, and rating. Each metric
 * has a red and a green limit, stored in hundredths. Config holds one Limits per metric. assess
 * classifies each value and builds an Assessment, which combines the three signals into an overall
 * signal and a short status text.
 */
package br.com.lanvevo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class SignalRules {
    public enum Signal { UNKNOWN, RED, YELLOW, GREEN }

    public static final class Limits {
        public final int red;
        public final int green;

        /**
         * Limits are in hundredths; red must be non-negative and strictly below green, otherwise
         * construction throws.
         */
        public Limits(int red, int green) {
            if (red < 0 || green <= red) throw new IllegalArgumentException(
                    "O limite verde deve ser maior que o vermelho");
            this.red = red;
            this.green = green;
        }

        public Signal classify(double value) {
            // NaN, infinite and negative values are UNKNOWN rather than red.
            if (!Double.isFinite(value) || value < 0) return Signal.UNKNOWN;
            // Arredonda para centésimos antes de comparar com os limites.
            BigDecimal cents = BigDecimal.valueOf(value)
                    .movePointRight(2).setScale(0, RoundingMode.HALF_UP);
            // With the default km limits 150/160: 1.50 gives 150 and is RED, 1.555 rounds half-up
            // to 156 and is YELLOW, and 1.60 gives 160 and is GREEN. A value of 1.495 rounds up to
            // 150 and is still RED.
            if (cents.compareTo(BigDecimal.valueOf(red)) <= 0) return Signal.RED;
            if (cents.compareTo(BigDecimal.valueOf(green)) >= 0) return Signal.GREEN;
            return Signal.YELLOW;
        }
    }

    public static final class Config {
        public final Limits km;
        public final Limits hour;
        public final Limits rating;

        public Config(Limits km, Limits hour, Limits rating) {
            this.km = km;
            this.hour = hour;
            this.rating = rating;
        }

        public static Config defaults() {
            return new Config(new Limits(150, 160), new Limits(3000, 4000), new Limits(475, 490));
        }
    }

    public static final class Assessment {
        public final Signal km;
        public final Signal hour;
        public final Signal rating;
        public final int greens;
        public final int reds;
        public final int unknowns;
        public final Signal overall;

        Assessment(Signal km, Signal hour, Signal rating) {
            this.km = km;
            this.hour = hour;
            this.rating = rating;
            greens = count(Signal.GREEN, km, hour, rating);
            reds = count(Signal.RED, km, hour, rating);
            unknowns = count(Signal.UNKNOWN, km, hour, rating);
            // Any red makes the whole offer red. Otherwise, three greens give GREEN and three
            // unknowns give UNKNOWN. Every other mix, including greens with unknowns, gives
            // YELLOW.
            overall = reds > 0 ? Signal.RED : greens == 3 ? Signal.GREEN
                    : unknowns == 3 ? Signal.UNKNOWN : Signal.YELLOW;
        }

        /**
         * Checks follow the same priority as overall, so the text always agrees with the overall
         * signal.
         */
        public String description() {
            if (overall == Signal.GREEN) return "3/3 dentro do padrão";
            if (reds > 0) return reds + "/3 abaixo do mínimo";
            if (unknowns == 3) return "Aguardando dados da oferta";
            if (unknowns > 0) return "Dados incompletos · " + greens + "/3 no verde";
            return "Atenção · " + greens + "/3 no verde";
        }
    }

    public static Assessment assess(Offer offer, Config config) {
        // A null offer sends NaN for all three metrics, which yields an all-UNKNOWN assessment.
        return assess(offer == null ? Double.NaN : offer.perKm(),
                offer == null ? Double.NaN : offer.perHour(),
                offer != null ? offer.rating : Double.NaN, config);
    }

    public static Assessment assess(double perKm, double perHour, double rating, Config config) {
        // Ratings outside 1 to 5 are treated as missing, so a rating of 0 gives UNKNOWN instead of
        // RED. A valid rating such as 4.8 becomes 480 and is compared with the limits in
        // hundredths.
        return new Assessment(
                config.km.classify(perKm),
                config.hour.classify(perHour),
                config.rating.classify(rating >= 1 && rating <= 5 ? rating : Double.NaN));
    }

    private static int count(Signal target, Signal... values) {
        int total = 0;
        for (Signal value : values) if (value == target) total++;
        return total;
    }

    private SignalRules() {}
}

/*
 * Turns raw ride-app screen or notification text into an Offer, but only when exactly one fare
 * amount survives filtering. inspect normalizes the text, resolves the app label, and rejects
 * receipts and rides already in progress. It then collects money amounts line by line, skipping
 * bonuses, fare components and per-unit rates, and may cut off a trailing accept or counteroffer
 * footer. Times and distances after the fare are checked for a plausible route and, for some
 * labels, against a shown per-km rate. Cues then decide whether an Offer is built, with rating,
 * stops and a hashed identity. Every exit records counts and a reason string in Result, and no
 * mutable state is shared between calls.
 */
package br.com.lanvevo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser conservador de ofertas de corrida: só um texto com uma única tarifa vira oferta. */
public final class OfferParser {
    /**
     * Requires exactly two decimal digits after a comma or dot, and (?!\d) rejects a third one, so
     * "r$ 12,345" and "r$ 25" both fail to match.
     */
    private static final Pattern MONEY =
        Pattern.compile("r\\s*\\$\\s*(\\d{1,3}(?:\\.\\d{3})*(?:[,.]\\s*\\d{2}))(?!\\d)");
    /**
     * Same shape as MONEY, but also accepts an s in place of the dollar sign; it is used only when
     * judging footer rows.
     */
    private static final Pattern FOOTER_MONEY =
        Pattern.compile("r\\s*[$s]\\s*(\\d{1,3}(?:\\.\\d{3})*(?:[,.]\\s*\\d{2}))(?!\\d)");
    /**
     * The lookbehind keeps a match from starting inside another number. The bare "m" unit also
     * matches the minutes in "1 h 20 m", which is why callers drop distances that start inside a
     * time span.
     */
    private static final Pattern DISTANCE =
        Pattern.compile("(?<![\\d.,])(\\d+(?:[.,]\\d+)?)\\s*(km|quilometros?|metros?|m)\\b");
    /**
     * Group 1 is hours, group 2 is minutes after hours, and group 3 is a minutes-only value. The
     * letter o counts as an hour digit only before h and a digit, as in "oh 15". Minutes after
     * hours need no unit if a bracket, newline, bullet or the end follows.
     */
    private static final Pattern TIME = Pattern.compile(
        "(?<![\\d.,])(?:(\\d{1,2}|(?<![a-z])o(?=\\s*h\\s*\\d))\\s*(?:horas?|h)(?![a-z])(?:\\s*(?:e\\s*)?"
            + "(\\d{1,2})\\s*(?:(?:min(?:utos?)?|m)(?![a-z])|(?=[()\\n·•]|$)))?|"
            + "(\\d{1,3})\\s*min(?:utos?)?\\b)");
    /**
     * Group 1 holds a rating after a star, asterisk, "nota" or "avaliacao", and group 2 holds a
     * rating before a star. The lookaheads reject values followed by more digits or by an x
     * multiplier.
     */
    private static final Pattern RATING = Pattern.compile(
        "(?:[★⭐☆*]|nota(?:\\s+do\\s+passageiro)?|avaliacao)\\s*[:：]?\\s*([1-5](?:[.,]\\d{1,2})?)\\b(?![.,\\d]|\\s*[x×])|"
            + "(?<![\\d.,])\\b([1-5](?:[.,]\\d{1,2})?)(?![.,\\d])\\s*[★⭐☆*]");
    // Variantes aceitas: "4,96·1.402 corridas", "4,99 +267corridas", "4,75 ·1000+ corridas".
    private static final Pattern PASSENGER_PROFILE = Pattern.compile(
        "(?<![\\d.,])([1-5](?:[.,]\\d{1,2})?)(?:\\s*[·•\\-:]\\s*|\\s+\\.?\\s*)(?:\\+\\s*)?(\\d{1,3}(?:[.\\s]\\d{3})+|\\d+)\\s*\\+?\\s*corridas?(?=\\b|cartao\\b|cpf\\b|perfil\\b)");
    private static final Pattern NEW_PASSENGER = Pattern.compile("\\bpassageiro\\s+novo(?![a-z])");
    /**
     * Accepts "2 paradas", "1 parada" and "3 parada(s)". The count must be positive.
     */
    private static final Pattern STOP_COUNT = Pattern.compile("\\b([1-9]\\d*)\\s*parada(?:\\(s\\)|s)?(?![a-z])");
    /**
     * The digits may contain the letters i, l and o; positiveShownRate and reconcileDistances map
     * these to 1, 1 and 0 before parsing.
     */
    private static final Pattern SHOWN_RATE = Pattern.compile(
        "(?:r\\s*[$s]\\s*)?([0-9ilo]+(?:[.,][0-9ilo]{1,2})?)\\s*/\\s*km\\b");
    /**
     * Matches a whole line holding only a decimal rating, optionally followed by a bracketed
     * count, such as "4,9 (120)". It is used as the last rating fallback.
     */
    private static final Pattern STANDALONE_RATING = Pattern.compile(
        "^\\s*([1-5][.,]\\d{1,2})\\s*(?:\\([\\d+.,]+\\))?\\s*$");
    /**
     * Tested against up to 96 characters ending right before an amount. The $ anchor means the
     * label must directly precede the amount, possibly across a line break.
     */
    private static final Pattern CONDITIONAL_REWARD =
        Pattern.compile("\\brecompensa\\s+combinada\\s*[:：]?\\s*$");
    /**
     * Tested against up to 128 characters starting right after an amount. The ^ anchor skips an
     * amount that is immediately described as a reward, wait, area or included-fare component.
     */
    private static final Pattern FARE_COMPONENT_SUFFIX = Pattern.compile(
        "^\\s*(?:da\\s+recompensa\\s+combinada\\b|"
            + "por\\s+espera\\s+longa\\s+inc(?:l(?:us[ao]s?|uid[ao]s?)?)?\\b|"
            + "por\\s+dirigir\\s+entre\\s+areas\\b|"
            + "tarifa\\s+(?:base\\s+dinamica|expresso)\\s+incl(?:us[ao]s?|uid[ao]s?)?\\b)");

    /**
     * offer stays null unless the reason is recognized or incomplete_route. offerCents is set
     * before the later rejections, so it can be filled even when the reason is rate_mismatch or
     * missing_offer_cues.
     */
    public static final class Result {
        public Offer offer;
        public int fares;
        public int distances;
        public int times;
        public String reason = "invalid_text";
        public long offerCents = -1;
    }

    /**
     * After NFD decomposition the combining marks are stripped, so "Cartão" becomes "cartao". This
     * is why every pattern uses unaccented lower-case words and only \n line breaks.
     */
    public static String normalize(String s) {
        String t = s.replace("\r\n", "\n").replace('\r', '\n').replace('\u00a0', ' ');
        return Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Only swaps a comma for a dot and drops spaces, so "4,96" gives 4.96. Thousands dots are not
     * removed, so it suits values with a single separator.
     */
    private static double number(String s) { return Double.parseDouble(s.replace(" ", "").replace(',', '.')); }

    /**
     * With a comma, dots are thousands separators: "1.234,56" gives 1234.56. Without one, the last
     * dot is the decimal point: "12.50" gives 12.5, not 1250, and "1.234.56" gives 1234.56.
     */
    private static double money(String s) {
        // The lookahead removes every dot that still has another dot later in the string.
        return number(s.contains(",") ? s.replace(".", "") : s.replaceAll("\\.(?=.*\\.)", ""));
    }

    /**
     * Returns null whenever inspect does not build an offer.
     */
    public static Offer parse(String raw, String app, String packageName) {
        return inspect(raw, app, packageName).offer;
    }

    public static Result inspect(String raw, String app, String packageName) {
        Result result = new Result();
        // Null or oversized input returns with reason invalid_text and all counts at zero.
        if (raw == null || raw.length() > 24000) return result;
        String s = normalize(raw), resolvedApp = app;
        // Only "Auto" is resolved from the text; any other label passes through unchanged. The
        // first test wins, a profile line, "99pop" or "pgto" selects the second label, and
        // "Corrida" is the fallback.
        if ("Auto".equals(app)) resolvedApp = s.matches("(?s).*\\buber[a-z]*\\b.*") ? "Uber"
            : PASSENGER_PROFILE.matcher(s).find() || s.contains("99pop") || s.contains("pgto") ? "99" : "Corrida";
        boolean actionable = s.matches("(?s).*(aceitar|selecionar|recusar|nova solicitacao|exclusivo|oferta|negociar).*");
        // Receipt and in-progress phrases reject the text even when action words are present.
        if (s.matches("(?s).*(viagem concluida|corrida finalizada|resumo da viagem|ganhos de hoje|saldo disponivel|voce ganhou|iniciar corrida|finalizar corrida|iniciar viagem|finalizar viagem|passageiro a bordo|aguardando passageiro).*")) { result.reason = "ongoing_or_receipt"; return result; }

        // offset is the index in s where the current line starts. It advances by the line length
        // plus one for the newline removed by split, so firstStart, firstEnd and secondStart are
        // positions in the whole text.
        List<Double> fares = new ArrayList<>(); int firstStart = 0, firstEnd = 0, secondStart = -1, offset = 0;
        for (String line : s.split("\\n")) {
            Matcher matcher = MONEY.matcher(line);
            while (matcher.find()) {
                // before and after stay within the line. The reward and suffix contexts below read
                // across line breaks.
                String before = line.substring(0, matcher.start()), after = line.substring(matcher.end());
                int globalStart = offset + matcher.start();
                String rewardContext =
                    s.substring(Math.max(0, globalStart - 96), globalStart);
                if (CONDITIONAL_REWARD.matcher(rewardContext).find()) continue;
                int globalEnd = offset + matcher.end();
                String componentSuffix = s.substring(globalEnd,
                    Math.min(s.length(), globalEnd + 128));
                if (FARE_COMPONENT_SUFFIX.matcher(componentSuffix).find()) continue;
                // Any bonus, tax or plus word earlier on the line drops the amount, so "taxa r$
                // 2,00" is skipped. "r$ 1,50/km" is skipped as a rate, and "incl" phrasing after
                // the amount marks it as a component.
                if (before.matches("(?s).*(bonus|adicional|inclui|incluido|pedagio|taxa|extra|\\+)\\s*.*")
                    || after.matches("^\\s*(/\\s*(km|h|min)|por\\s+(km|hora)).*")
                    || after.matches("(?s).*(\\bincl\\b|\\binclus[ao]s?\\b|\\bincluid[ao]s?\\b|por corrida longa|a mais por corrida).*")) continue;
                double value = money(matcher.group(1));
                // A zero amount or one above 9999 is not counted as a fare at all.
                if (value > 0 && value <= 9999) {
                    // Only the first two accepted amounts have their positions kept;
                    // offerActionFooter needs nothing more.
                    if (fares.isEmpty()) { firstStart = offset + matcher.start(); firstEnd = offset + matcher.end(); }
                    else if (fares.size() == 1) secondStart = offset + matcher.start();
                    fares.add(value);
                }
            }
            offset += line.length() + 1;
        }
        result.fares = fares.size();
        if (fares.size() > 1) {
            int cut = offerActionFooter(s, resolvedApp, fares.get(0), firstStart, firstEnd, secondStart);
            // When a footer is found, the text is cut at its start and only the first fare is
            // kept. For example, "r$ 18,50 … aceitar por r$ 18,50" leaves one fare.
            if (cut >= 0) { s = s.substring(0, cut); fares.subList(1, fares.size()).clear(); result.fares = 1; }
        }
        if (fares.size() != 1) {
            // With no fare or several fares, counts are taken over the whole (possibly cut) text
            // for diagnostics only.
            int[] counts = routeCounts(s); result.distances = counts[0]; result.times = counts[1];
            result.reason = fares.isEmpty() ? "no_fare" : "multiple_fares"; return result;
        }

        // Route values are read only after the fare, while rating and profile cues are read from
        // the fare onward. Anything above the fare is ignored by both.
        String offerRegion = s.substring(firstStart), routeRegion = s.substring(firstEnd);
        List<Double> distances = new ArrayList<>(), times = new ArrayList<>();
        List<Boolean> distanceIsKm = new ArrayList<>(); List<int[]> timeSpans = new ArrayList<>();
        Matcher timeMatcher = TIME.matcher(routeRegion);
        boolean impossibleClock = false;
        while (timeMatcher.find()) {
            // A minutes value of 60 or more after hours, as in "1 h 75", marks the clock
            // impossible and forces route to false below.
            impossibleClock |= timeMatcher.group(1) != null && timeMatcher.group(2) != null
                && number(timeMatcher.group(2)) >= 60;
            // Hours convert to minutes: "1 h 20 min" gives 80, "oh 15" gives 15, and "25 min"
            // gives 25.
            times.add(timeMatcher.group(1) != null
                ? number(timeMatcher.group(1).replace('o', '0')) * 60
                    + (timeMatcher.group(2) == null ? 0 : number(timeMatcher.group(2)))
                : number(timeMatcher.group(3)));
            timeSpans.add(new int[]{timeMatcher.start(), timeMatcher.end()});
        }
        Matcher distanceMatcher = DISTANCE.matcher(routeRegion);
        double roundingRadiusKm = 0;
        while (distanceMatcher.find()) {
            boolean inTime = false;
            for (int[] span : timeSpans)
                if (distanceMatcher.start() >= span[0] && distanceMatcher.start() < span[1]) inTime = true;
            // Drops distances such as the "20 m" in "1 h 20 m", which starts inside a recorded
            // time span.
            if (inTime) continue;
            double distance = number(distanceMatcher.group(1));
            // Metre values are converted to km, so "800 m" gives 0.8.
            if (!distanceMatcher.group(2).equals("km") && !distanceMatcher.group(2).startsWith("quilo")) distance /= 1000;
            distances.add(distance);
            // Accumulates half of each leg's last shown unit: "3,2 km" adds 0.05, "12 km" adds
            // min(0.05, 0.5) = 0.05, and "800 m" adds 0.0005.
            roundingRadiusKm += roundingRadiusKm(distanceMatcher.group(1), distanceMatcher.group(2));
            // True only for whole-number km values, which are the candidates for the lost-decimal
            // correction in reconcileDistances.
            distanceIsKm.add((distanceMatcher.group(2).equals("km")
                || distanceMatcher.group(2).startsWith("quilo")) && distanceMatcher.group(1).matches("\\d+"));
        }
        result.distances = distances.size(); result.times = times.size();
        if (!distances.isEmpty() && !times.isEmpty()
            && (PASSENGER_PROFILE.matcher(offerRegion).find()
                || (actionable && RATING.matcher(offerRegion).find()))) result.offerCents =
                Math.round(fares.get(0) * 100);
        // The rate check applies only to the profile-cue and "Corrida" labels, and only with two
        // distances and two times. It may rewrite the distances list in place, so the distanceKm
        // summed below uses the corrected legs.
        if (("99".equals(resolvedApp) || "Corrida".equals(resolvedApp)) && distances.size() == 2
            && times.size() == 2 && !reconcileDistances(
            offerRegion, fares.get(0), distances, distanceIsKm, roundingRadiusKm)) {
            result.reason = "rate_mismatch"; return result;
        }
        boolean twoLegs = distances.size() == 2 && times.size() == 2;
        boolean labeledTotal = s.contains("distancia total") && s.contains("tempo total")
            || s.matches("(?s).*(percurso total|total do trajeto).*");
        boolean totalOnly = distances.size() == 1 && times.size() == 1 && labeledTotal;
        double distanceKm = sum(distances), minutes = sum(times);
        // A route needs either two legs or one labelled total. The total must lie in (0, 1500] km
        // and (0, 1440] minutes, and the clock must not be impossible.
        boolean route = !impossibleClock && (twoLegs || totalOnly) && distanceKm > 0 && distanceKm <= 1500
            && minutes > 0 && minutes <= 1440;
        // Unlike the other profile checks, this one scans the whole text, including lines above
        // the fare.
        boolean hasProfile = PASSENGER_PROFILE.matcher(s).find() || s.contains("cpf verif");
        // The i in "dinheiro" may also appear as 1 or l.
        boolean paymentText = s.matches("(?s).*(\\bd[i1l]nhe[i1l]ro\\b|\\bcartao\\b|\\bpix\\b|\\bpagamento\\b|\\bpgto\\.?\\s+no\\s+app\\b).*");
        boolean compactUber = PASSENGER_PROFILE.matcher(offerRegion).find()
            && SHOWN_RATE.matcher(offerRegion).find()
            && offerRegion.matches("(?s).*\\btarifa\\s+(?:base\\s+dinamica|expresso)\\s+incl(?:\\.|\\b|us[ao]s?\\b|uid[ao]s?\\b).*");
        // Counts lines after the fare that hold both a time and a distance. The three inferred
        // offer shapes below require exactly two such rows, one per leg.
        int twoLegRows = 0;
        for (String row : routeRegion.split("\\n")) {
            if (TIME.matcher(row).find() && DISTANCE.matcher(row).find()) twoLegRows++;
        }
        // A line starting with carteira, extrato, fatura, comprovante or recibo vetoes the three
        // inferred offer shapes.
        boolean explicitIntake = s.matches("(?s).*(?:^|\\n)\\s*(?:carteira|extrato|fatura|comprovante|recibo)\\b.*");
        boolean corridaProfileOffer = ("Corrida".equals(resolvedApp) || s.matches("(?s).*\\buber[a-z]*\\b.*"))
            && !explicitIntake && route && twoLegs && twoLegRows == 2
            && (PASSENGER_PROFILE.matcher(offerRegion).find() || RATING.matcher(offerRegion).find());
        boolean corrida99NewPassengerOffer = "99".equals(resolvedApp) && !explicitIntake && route
            && twoLegs && twoLegRows == 2 && NEW_PASSENGER.matcher(offerRegion).find()
            && paymentText && positiveShownRate(offerRegion);
        boolean corrida99ProfileOffer = "99".equals(resolvedApp) && !explicitIntake && route && twoLegs
            && twoLegRows == 2 && PASSENGER_PROFILE.matcher(offerRegion).find()
            && positiveShownRate(offerRegion);
        // Any inferred shape counts as actionable even when no action word was found.
        actionable |= corridaProfileOffer | corrida99ProfileOffer | corrida99NewPassengerOffer;
        if (actionable || ("99".equals(resolvedApp) && hasProfile && (paymentText || compactUber) && route)) {
            Matcher rating = RATING.matcher(offerRegion), profile = PASSENGER_PROFILE.matcher(offerRegion);
            // Precedence is the profile rating ("4,96·1.402 corridas" gives 4.96), then RATING
            // (prefix form in group 1, otherwise suffix form in group 2), then a standalone rating
            // line.
            double value = profile.find() ? number(profile.group(1)) : rating.find()
                ? number(rating.group(rating.group(1) == null ? 2 : 1))
                : Double.NaN;
            if (Double.isNaN(value)) {
                for (String row : offerRegion.split("\\n")) {
                    Matcher standalone = STANDALONE_RATING.matcher(row);
                    if (standalone.matches()) { value = number(standalone.group(1)); break; }
                }
            }
            if (NEW_PASSENGER.matcher(offerRegion).find()) value = Double.NaN;
            // NaN passes this test unchanged because comparisons with NaN are false. Any other
            // value outside 1 to 5 becomes NaN.
            if (value < 1 || value > 5) value = Double.NaN;
            // Stops are searched in the whole text: a counted stop, a stop phrase, or a line
            // holding only "parada" or "paradas".
            boolean stops = STOP_COUNT.matcher(s).find() || s.contains("com parada") || s.contains("varias paradas")
                || s.contains("multiplas paradas") || s.contains("paradas adicionais") || s.matches("(?s).*\\n\\s*parada(?:\\(s\\)|s)?\\s*(?:\\n|$).*");
            // The offer is built even without a valid route; in that case the reason becomes
            // incomplete_route.
            result.offer = new Offer(resolvedApp, packageName, fares.get(0), distanceKm, minutes, value,
                route, stops, identity(offerRegion, resolvedApp, fares.get(0), distanceKm, minutes));
            result.reason = route ? "recognized" : "incomplete_route"; return result;
        }
        result.reason = "missing_offer_cues"; return result;
    }

    /**
     * A cheaper test than inspect: any amount, any profile line or any action word counts, and
     * "cpf verif" is accepted here too.
     */
    public static boolean hasOfferEvidence(String raw) {
        if (raw == null) return false; String s = normalize(raw);
        return MONEY.matcher(s).find() || PASSENGER_PROFILE.matcher(s).find()
            || s.matches("(?s).*(aceitar|selecionar|recusar|nova solicitacao|exclusivo|oferta|cpf verif).*");
    }

    /**
     * Returns the index in text where a trailing footer begins, or -1 to keep every fare. There
     * are two shapes: an "aceitar" button between the first and second fares whose amount equals
     * the offer, or, for the profile-cue label with a negotiate word before the fare, a footer
     * starting at the second fare. Exactly two distances and two times must sit between the fare
     * and the footer.
     */
    private static int offerActionFooter(String text, String app, double offerValue, int firstStart, int firstEnd, int secondStart) {
        boolean canBeNegotiation = "99".equals(app)
            && text.substring(0, firstStart).matches("(?s).*\\bnegocia(?:r|cao)?\\b.*");
        Matcher acceptMatcher = Pattern.compile("\\baceitar(?:\\s*por)?\\b").matcher(text);
        int acceptStart = -1;
        while (acceptMatcher.find()) {
            // Takes the first "aceitar" that lies after the first fare and before the second fare.
            if (acceptMatcher.start() >= firstEnd && acceptMatcher.start() < secondStart) {
                acceptStart = acceptMatcher.start(); break;
            }
        }
        boolean acceptFooter = acceptStart >= 0;
        if (!acceptFooter && !canBeNegotiation) return -1;
        if (acceptFooter) secondStart = acceptStart;
        if (!twoVisibleLegs(text.substring(firstEnd, secondStart))) return -1;

        String footer = text.substring(secondStart);
        if (acceptFooter) {
            Matcher acceptMoney = MONEY.matcher(footer);
            // The footer must be exactly "aceitar" or "aceitar por" followed by money. For
            // example, "aceitar por r$ 18,50" gives 1850 cents, which must equal the offer's 1850.
            if (!acceptMoney.find() || !footer.substring(0, acceptMoney.start()).trim()
                .matches("aceitar(?:\\s*por)?")) return -1;
            long acceptCents = Math.round(money(acceptMoney.group(1)) * 100);
            if (acceptCents != Math.round(offerValue * 100)) return -1;
        }

        boolean metadataAfterIcons = false;
        for (String footerLine : footer.split("\\n")) {
            String withoutMoney = FOOTER_MONEY.matcher(footerLine).replaceAll(" ")
                .replaceAll("\\b(?:aceitar(?:\\s*por)?|editar|negociar|negocia)\\b", " ");
            // Leading rows that hold only amounts or buttons, or counteroffer icon rows, are
            // skipped. Once metadataAfterIcons flips, no row is skipped, and any row showing
            // money, offer words, time, distance, rating or stops rejects the footer.
            if ((!metadataAfterIcons && !withoutMoney.matches("(?s).*[a-z0-9].*"))
                || (!metadataAfterIcons && canBeNegotiation && acceptFooter
                && counterofferIconRow(footerLine, withoutMoney, offerValue))) continue;
            metadataAfterIcons = true;
            if (FOOTER_MONEY.matcher(footerLine).find() || hasOfferEvidence(footerLine)
                || TIME.matcher(footerLine).find() || DISTANCE.matcher(footerLine).find()
                || RATING.matcher(footerLine).find() || STOP_COUNT.matcher(footerLine).find()) return -1;
        }
        return secondStart;
    }

    /**
     * After money and button words are removed, exactly one letter may remain. There must be two
     * or three amounts, each strictly above the previous one, starting from the offer. With an
     * offer of 18,00, "r$ 19,00 r$ 20,00 x" gives 1900 > 1800 and 2000 > 1900, so it returns true.
     */
    private static boolean counterofferIconRow(String original, String withoutMoney,
                                               double offerValue) {
        if (!withoutMoney.replaceAll("[^a-z0-9]", "").matches("[a-z]")) return false;
        Matcher icon = FOOTER_MONEY.matcher(original);
        long previous = Math.round(offerValue * 100); int numericIcons = 0;
        while (icon.find()) {
            long current = Math.round(money(icon.group(1)) * 100);
            if (current <= previous || ++numericIcons > 3) return false;
            previous = current;
        }
        return numericIcons >= 2;
    }

    private static boolean twoVisibleLegs(String region) {
        int[] counts = routeCounts(region);
        return counts[0] == 2 && counts[1] == 2;
    }
    /**
     * Applies the same time-span exclusion as inspect but only counts matches, with no unit
     * conversion.
     */
    private static int[] routeCounts(String text) {
        List<int[]> times = new ArrayList<>(); Matcher time = TIME.matcher(text);
        while (time.find()) times.add(new int[]{time.start(), time.end()});
        int distances = 0; Matcher distance = DISTANCE.matcher(text);
        while (distance.find()) {
            boolean inTime = false;
            for (int[] span : times)
                if (distance.start() >= span[0] && distance.start() < span[1]) inTime = true;
            if (!inTime) distances++;
        }
        return new int[]{distances, times.size()};
    }

    /**
     * The key joins app, fare cents, km×100, minutes×100, the ride-count digits, and address-like
     * labels, then hashes it to 64 hex characters. Each label keeps every number prefixed by # and
     * the first three letters of the first word of three or more letters: "rua das flores 120"
     * gives "rua#120".
     */
    private static String identity(String region, String app, double value, double km, double min) {
        StringBuilder sb = new StringBuilder(app).append('|').append(Math.round(value * 100))
            .append('|').append(Math.round(km * 100)).append('|').append(Math.round(min * 100));
        Matcher profile = PASSENGER_PROFILE.matcher(region);
        if (profile.find()) sb.append('|').append(profile.group(2).replaceAll("\\D", ""));
        String[] lines = region.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            if (!TIME.matcher(lines[i]).find() || !DISTANCE.matcher(lines[i]).find()) continue;
            // Reads at most three lines after a line with both time and distance. Seconds-only
            // lines such as "30 s" are skipped, and a time, amount, stop or keyword line ends the
            // window.
            for (int j = i + 1; j < lines.length && j <= i + 3; j++) {
                String line = lines[j];
                if (line.trim().matches("\\d+(?:[.,]\\d+)?\\s*(s|seg|segundos?)\\.?")) continue;
                if (TIME.matcher(line).find() || MONEY.matcher(line).find()
                    || STOP_COUNT.matcher(line).find()
                    || line.matches("(?s).*(aceitar|selecionar|recusar|parada|nota|cpf|corridas|oferta|exclusivo).*")) break;
                StringBuilder label = new StringBuilder(); boolean tag = true;
                for (String w : line.split("[^a-z0-9]+")) {
                    if (w.matches("\\d+")) label.append('#').append(w);
                    else if (tag && w.length() >= 3) { label.append(w.substring(0, 3)); tag = false; }
                }
                // Labels shorter than three characters, such as "#5", are dropped.
                if (label.length() >= 3) sb.append('|').append(label);
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 255 makes each byte unsigned so that %02x always prints two digits.
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Uses only the first shown rate: "r$ l,8o/km" maps to "1,80" and gives true. A rate that
     * cannot be parsed, or that is zero, gives false.
     */
    private static boolean positiveShownRate(String region) {
        Matcher m = SHOWN_RATE.matcher(region);
        if (!m.find()) return false;
        try {
            double rate = number(m.group(1).replace('i', '1').replace('l', '1').replace('o', '0'));
            return rate > 0;
        } catch (NumberFormatException e) { return false; }
    }

    /**
     * Takes half of the last displayed digit's unit in km, capped at 0.05 for km values. For
     * example, "3,25 km" has two decimals and gives 0.005.
     */
    private static double roundingRadiusKm(String numberText, String unit) {
        int separator = Math.max(numberText.indexOf(','), numberText.indexOf('.'));
        int decimals = separator < 0 ? 0 : numberText.length() - separator - 1;
        double unitKm = Math.pow(10, -decimals);
        return unit.equals("km") || unit.startsWith("quilo")
            ? Math.min(0.05, unitKm / 2) : unitKm / 2000;
    }

    /**
     * Returns true when the fare over the total distance agrees with the shown rate, or when no
     * usable rate or distance exists. On a unique lost-decimal match it rewrites both legs.
     */
    private static boolean reconcileDistances(
        String region, double fare, List<Double> distances, List<Boolean> integerKm,
        double roundingSlackKm) {
        Matcher rate = SHOWN_RATE.matcher(region);
        if (!rate.find()) return true;
        double value;
        try {
            value = number(rate.group(1).replace('i', '1').replace('l', '1').replace('o', '0'));
        } catch (NumberFormatException e) { return true; }
        if (value <= 0) return true;
        double total = sum(distances);
        if (total <= 0 || Math.abs(fare / total - value) <= 0.025) return true;
        // The guard keeps total minus slack positive. The two divisions must bracket the rate
        // within half a cent, allowing for the rounding of the shown distances.
        if (total > roundingSlackKm && fare / (total + roundingSlackKm) <= value + 0.005 + 1e-9
            && fare / (total - roundingSlackKm) >= value - 0.005 - 1e-9) return true;
        // Distâncias inteiras em km podem ter perdido a vírgula decimal: testa divisões por 10 e 100.
        double matchedTotal = -1, matched0 = 0, matched1 = 0;
        // Example: fare 30,00, rate 2,00/km, legs "3 km" and "120 km". The total 123 fails, and of
        // the eight rescalings only 3 + 12 = 15 gives 2,00, so the legs become 3 and 12.
        for (int m0 = 0; m0 <= (integerKm.get(0) ? 2 : 0); m0++) {
            for (int m1 = 0; m1 <= (integerKm.get(1) ? 2 : 0); m1++) {
                // The unscaled pair was already tested above.
                if (m0 == 0 && m1 == 0) continue;
                double d0 = distances.get(0) / Math.pow(10, m0),
                    d1 = distances.get(1) / Math.pow(10, m1);
                double adjustedTotal = d0 + d1;
                if (Math.abs(Math.round(fare / adjustedTotal * 100) / 100.0 - value) > 0.015) continue;
                // Two matches with different totals are ambiguous, so the mismatch stands. Equal
                // totals keep the last pair found.
                if (matchedTotal >= 0 && Math.abs(adjustedTotal - matchedTotal) > 0.001)
                    return false;
                matched0 = d0; matched1 = d1;
                matchedTotal = adjustedTotal;
            }
        }
        if (matchedTotal < 0) return false;
        distances.set(0, matched0); distances.set(1, matched1);
        return true;
    }

    private static double sum(List<Double> values) {
        double total = 0; for (double value : values) total += value; return total;
    }

    private OfferParser() {}
}

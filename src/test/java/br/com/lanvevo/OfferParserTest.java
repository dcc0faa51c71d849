/*
 * Checks OfferParser.inspect on offer texts laid out as the Uber and 99 driver apps show them, one
 * text per line. It also checks texts that must be turned down, each with a named reason.
 */
package br.com.lanvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How both driver apps' offer texts are read, and which texts are not offers. */
public class OfferParserTest {
    /**
     * Lines are joined with newlines; the app label is passed through, along with the fixed source
     * Teste.
     */
    private static OfferParser.Result read(String app, String... lines) {
        return OfferParser.inspect(String.join("\n", lines), app, "Teste");
    }

    @Test
    public void readsAnUberOfferWithBothLegs() {
        OfferParser.Result result = read("Uber", MonitoringTest.UBER);
        assertEquals("recognized", result.reason);
        Offer offer = result.offer;
        assertTrue(offer.complete);
        assertEquals(15.5, offer.fare, 0);
        // Both legs add up: 2,1 + 9,3 = 11,4 km and 8 + 20 = 28 min; the fare also comes back as
        // 1550 cents.
        assertEquals(11.4, offer.km, 1e-9);
        assertEquals(28, offer.minutes, 0);
        assertEquals(4.95, offer.rating, 0);
        assertEquals(1550, result.offerCents);
    }

    @Test
    public void readsA99OfferAndRejectsOneWhoseShownRateDisagrees() {
        String[] offer = {"Corrida 99Pop", "R$ 18,40", "R$ 1,53/km", "4,92 · 312 corridas",
                "5 min (1,8 km)", "22 min (10,2 km)", "Aceitar"};
        // The 99 text states its own rate. 18,40 / (1,8 + 10,2) km rounds to 1,53 and agrees, but
        // 2,53 does not, and that text yields no offer.
        OfferParser.Result result = read("99", offer);
        assertEquals("recognized", result.reason);
        assertEquals(12.0, result.offer.km, 1e-9);
        assertEquals(4.92, result.offer.rating, 0);
        offer[2] = "R$ 2,53/km";
        result = read("99", offer);
        assertEquals("rate_mismatch", result.reason);
        assertNull(result.offer);
    }

    @Test
    public void textsThatAreNotACompleteOfferAreRejected() {
        assertEquals("ongoing_or_receipt", read("Uber", "Viagem concluída", "R$ 15,50",
                "8 min (2,1 km)", "20 min (9,3 km)").reason);
        assertEquals("multiple_fares", read("Uber", "UberX", "R$ 15,50", "R$ 17,20",
                "8 min (2,1 km)", "20 min (9,3 km)", "Aceitar").reason);
        assertEquals("no_fare", read("Uber", "UberX", "4,95 ★", "8 min (2,1 km)",
                "20 min (9,3 km)", "Aceitar").reason);
        assertEquals("missing_offer_cues", read("Uber", "Resumo", "R$ 15,50",
                "8 min (2,1 km)", "20 min (9,3 km)").reason);
        // With only the pickup leg an offer is still returned, but marked incomplete. The same
        // holds when the trip time reads 1h 75min.
        OfferParser.Result oneLeg = read("Uber", "UberX", "R$ 15,50", "4,95 ★",
                "8 min (2,1 km) de distância", "Aceitar");
        assertEquals("incomplete_route", oneLeg.reason);
        assertFalse(oneLeg.offer.complete);
        assertFalse(read("Uber", "UberX", "R$ 15,50", "4,95 ★", "8 min (2,1 km)",
                "Viagem: 1h 75min (9,3 km)", "Aceitar").offer.complete);
        assertNull(OfferParser.inspect(null, "Uber", "Teste").offer);
    }

    @Test
    public void anAcceptButtonRepeatingTheFareIsNotASecondFare() {
        String[] lines = MonitoringTest.UBER.clone();
        // An accept button with the same amount as the fare is not a second fare, but one with a
        // different amount is.
        lines[lines.length - 1] = "Aceitar por R$ 15,50";
        assertEquals("recognized", read("Uber", lines).reason);
        lines[lines.length - 1] = "Aceitar por R$ 16,50";
        assertEquals("multiple_fares", read("Uber", lines).reason);
    }

    @Test
    public void aFareOverAThousandWithItsCommaReadAsADotKeepsItsCents() {
        String[] lines = MonitoringTest.UBER.clone();
        // Both dots act as separators, and the last is read as the decimal point, giving 1234,56.
        lines[1] = "R$ 1.234.56";
        lines[lines.length - 1] = "Aceitar por R$ 1.234.56";
        OfferParser.Result result = read("Uber", lines);
        assertEquals("recognized", result.reason);
        assertEquals(1234.56, result.offer.fare, 0);
    }

    @Test
    public void aNewPassengerHasNoRatingAndStopsAreNoted() {
        // A new passenger has no rating even with 4,95 on the line, and 8 min plus 1h 15min gives
        // 83 min.
        Offer offer = read("Uber", "UberX", "R$ 15,50", "Passageiro novo 4,95 ★",
                "8 min (2,1 km) de distância", "Viagem: 1h 15min (9,3 km)", "2 paradas", "Aceitar").offer;
        assertTrue(offer.complete);
        assertTrue(Double.isNaN(offer.rating));
        assertEquals(83, offer.minutes, 0);
        assertTrue(offer.hasStops);
    }
}

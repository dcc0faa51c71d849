/*
 * Unit checks of the pure rules behind monitoring and updates: signal limits, the offer timer,
 * offer presence, when images are taken and which releases may be used. No Android runtime is set
 * up here.
 */
package br.com.lanvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules the monitoring and update jobs rest on. */
public class RulesTest {
    @Test
    public void signalLimitsAreInclusiveInCentsAndAnyRedMakesTheOfferRed() {
        // Limits are in cents. 1,50 equals the lower limit and is red, 1,505 lies between and is
        // yellow, and 1,60 equals the upper and is green. Equal limits are rejected.
        SignalRules.Limits km = new SignalRules.Limits(150, 160);
        assertEquals(SignalRules.Signal.RED, km.classify(1.50));
        assertEquals(SignalRules.Signal.YELLOW, km.classify(1.505));
        assertEquals(SignalRules.Signal.GREEN, km.classify(1.60));
        assertEquals(SignalRules.Signal.UNKNOWN, km.classify(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> new SignalRules.Limits(160, 160));

        SignalRules.Config config = SignalRules.Config.defaults();
        // A red 1,0 per km alone makes the whole offer red. A missing rating leaves it yellow, and
        // a rating of 6 is out of range and unknown.
        assertEquals(SignalRules.Signal.RED, SignalRules.assess(1.0, 50, 5, config).overall);
        assertEquals(SignalRules.Signal.GREEN, SignalRules.assess(2.0, 50, 4.9, config).overall);
        assertEquals(SignalRules.Signal.YELLOW, SignalRules.assess(2.0, 50, Double.NaN, config).overall);
        assertEquals(SignalRules.Signal.UNKNOWN, SignalRules.assess(2.0, 50, 6, config).rating);
        assertEquals(SignalRules.Signal.UNKNOWN, SignalRules.assess(null, config).overall);
    }

    @Test
    public void theOfferWindowTimesAnOfferOnceAndRestartsOnlyForANewOne() {
        OfferWindow window = new OfferWindow();
        assertTrue(window.observe("a", 1550, 1_000, 1_000));
        assertFalse(window.observe("a", 1550, 2_000, 2_000));
        // Seen first at 1 000 ms, the offer is visible through 7 999 ms and not at 8 000, a 7 000
        // ms window.
        assertTrue(window.visible(7_999));
        assertFalse(window.visible(8_000));
        // A short confirmed absence keeps the timer; one of 400 ms or more starts it again.
        long generation = window.generation();
        window.absent(8_100, true);
        // After only 100 ms away the expired timer is kept and the offer stays hidden. At 9 400 it
        // has been away 400 ms, so the timer restarts with a new generation.
        assertTrue(window.observe("a", 1550, 8_200, 8_200));
        assertFalse(window.visible(8_200));
        window.absent(9_000, true);
        assertTrue(window.observe("a", 1550, 9_400, 9_400));
        assertEquals(generation + 1, window.generation());
        assertEquals(OfferWindow.DURATION_MS, window.remaining(9_400));
        // Another fare restarts the timer only once it has lasted 400 ms.
        window.interruptedBy(1700, 10_000);
        // A fare of 17,00 seen for 100 ms does not restart the timer, but seen from 10 000 to 10
        // 400 it does.
        assertFalse(window.observe("a", 1550, 10_100, 10_100));
        window.interruptedBy(1700, 10_000);
        window.interruptedBy(1700, 10_400);
        assertTrue(window.observe("a", 1700, 10_500, 10_500));
        window.setDurationMillis(60_000);
        // A new duration applies only from the next offer, and a request for 60 000 comes out as
        // 30 000.
        assertEquals(OfferWindow.DURATION_MS, window.activeDurationMillis());
        assertTrue(window.observe("b", 900, 11_000, 11_000));
        assertEquals(30_000, window.activeDurationMillis());
    }

    @Test
    public void presenceClearsAnOfferOnlyAfterAConfirmedOrLongAbsence() {
        OfferPresence presence = new OfferPresence();
        // An unconfirmed miss at 200 clears the offer at 2 200, 2 000 ms later. A confirmed miss
        // at 300 clears it by 650, 350 ms later. A new complete read stops the clearing, and a
        // read older than the last is refused.
        presence.complete(100);
        presence.missing(200, 200, false);
        assertFalse(presence.due(2_100));
        assertTrue(presence.due(2_200));
        presence.missing(300, 300, true);
        assertTrue(presence.due(650));
        assertEquals(300, presence.observedAt());
        assertTrue(presence.complete(400));
        assertFalse(presence.due(10_000));
        assertFalse(presence.complete(50));
    }

    @Test
    public void imagesAreTakenOnlyWhenTheTextReadIsIncompleteOrOld() {
        HybridPolicy policy = new HybridPolicy();
        // With nothing read yet, an image is needed after 450 ms. After a complete read at 500, it
        // is needed only more than 900 ms later, and an image taken before that read is refused.
        policy.reset(0);
        assertFalse(policy.imageNeeded(400));
        assertTrue(policy.imageNeeded(450));
        policy.accessibility(500, true);
        assertFalse(policy.imageNeeded(1_400));
        assertTrue(policy.imageNeeded(1_401));
        assertFalse(policy.acceptImage(499, 1_500));
        assertTrue(policy.acceptImage(500, 1_500));
        // An incomplete read at 1 600 is not undone by a complete one reported for 1 550.
        policy.accessibility(1_600, false);
        policy.accessibility(1_550, true);
        assertTrue(policy.imageNeeded(1_700));
    }

    @Test
    public void releasesAreTakenOnlyFromTheAppsServer() {
        String hash = "a".repeat(64);
        // A relative path is joined to the server's origin. Another host, a path outside
        // /releases/, a .. segment or another scheme are rejected.
        UpdateRelease release = new UpdateRelease("br.com.lanvevo", 47, "0.7.22", 33, List.of("x86"),
                "/releases/app.apk", hash, hash, 4096, null, true);
        assertEquals(UpdateRelease.ORIGIN + "/releases/app.apk", release.url);
        for (String url : new String[]{"https://203.0.113.99:18443/releases/app.apk",
                UpdateRelease.ORIGIN + "/outros/app.apk", UpdateRelease.ORIGIN + "/releases/../app.apk",
                UpdateRelease.ORIGIN.replace("http", "ftp") + "/releases/app.apk"}) {
            assertThrows(url, IllegalArgumentException.class, () -> new UpdateRelease("br.com.lanvevo",
                    47, "0.7.22", 33, List.of("x86"), url, hash, hash, 4096, null, true));
        }
        // The release is not offered at the same version code 47, at Android level 32 below the
        // minimum 33, or with no shared ABI. One matching ABI among several is enough.
        assertFalse(release.available(47, 35, new String[]{"x86"}));
        assertFalse(release.available(46, 32, new String[]{"x86"}));
        assertFalse(release.available(46, 35, new String[]{"arm64-v8a"}));
        assertTrue(release.available(46, 35, new String[]{"arm64-v8a", "x86"}));
    }
}

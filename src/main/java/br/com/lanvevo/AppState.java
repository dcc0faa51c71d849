/*
 * Holds process-wide reading state in static fields and merges offers found by the accessibility
 * reader and by image recognition into one published offer. Results enter through
 * accessibilityResult() and imageResult(), which consult HybridPolicy and OfferPresence, then
 * either publish() the offer or pass through noOffer() to dropOffer(). resetOffer() clears
 * everything at once. Listeners are notified on the main looper after visible changes. Session,
 * presence and ownership changes run under the class lock, while fields read by the UI are
 * volatile.
 */
package br.com.lanvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Estado compartilhado, pequeno e sem imagens retidas. */
public final class AppState {
    public interface Listener {
        void changed();
    }

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the main thread
     * iterates.
     */
    private static final CopyOnWriteArrayList<Listener> listeners =
            new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final HybridPolicy hybrid = new HybridPolicy();
    private static final OfferPresence presence = new OfferPresence();
    /**
     * Reason from the latest miss that OfferPresence accepted; pollPresence uses it when the
     * delayed drop falls due.
     */
    private static String missingMessage = "";

    public static volatile boolean running;
    public static volatile boolean capturing;
    public static volatile boolean readerReady;
    /** Contador de sessoes de leitura; muda a cada inicio e fim. */
    public static volatile long readSession;
    public static volatile boolean accessibilityMode;
    public static volatile boolean hybridMode;
    /**
     * True while the shown offer came from a complete image result. In hybrid mode it stops
     * incomplete accessibility results from replacing that offer with a no-offer status.
     */
    private static boolean imageOwnsOffer;
    public static volatile String status = "Monitoramento parado";
    public static volatile Offer offer;
    public static volatile long lastSeenAt;
    public static volatile String foregroundPackage = "";
    public static final OfferWindow offerWindow = new OfferWindow();
    public static volatile boolean overlayAttached;
    public static volatile long debugImageRuns;
    public static volatile long debugRecognitionMs;
    public static volatile String debugOcr = "";
    public static volatile String debugStage = "";
    /**
     * -1 means no known card position in the image.
     */
    static volatile int imageCardTop = -1;
    static volatile int imageCardBottom = -1;
    static volatile int debugPanelX;
    static volatile int debugPanelY;
    static volatile int debugPanelHeight;
    static volatile boolean debugSaveFrame;
    static volatile long debugCountdownFrames;
    static volatile long debugCountdownFailures;
    static volatile long debugDisplayQueries;
    static volatile long debugMaskUpdates;
    static volatile String debugMask = "";
    static volatile String debugCountdownThread = "";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void add(Listener listener) {
        listeners.add(listener);
    }

    public static void remove(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts to the main looper so listeners run on the UI thread whatever thread changed the
     * state; each call yields its own callback.
     */
    public static void notifyChange() {
        main.post(() -> {
            for (Listener listener : listeners) listener.changed();
        });
    }

    public static void status(String value) {
        if (!value.equals(status)) {
            status = value;
            notifyChange();
        }
    }

    /**
     * Advances readSession, restarts hybrid timing from now and forgets presence and image
     * ownership. The shown offer itself is left in place.
     */
    static synchronized void beginSession(boolean combined) {
        readSession++;
        hybridMode = combined;
        hybrid.reset(SystemClock.elapsedRealtime());
        imageOwnsOffer = false;
        presence.reset();
    }

    static synchronized void endSession() {
        readSession++;
        hybridMode = false;
        imageOwnsOffer = false;
        presence.reset();
    }

    /**
     * Outside hybrid mode an image is always wanted; in hybrid mode HybridPolicy decides from the
     * current time.
     */
    static synchronized boolean needsImage() {
        return !hybridMode ||
                hybrid.imageNeeded(SystemClock.elapsedRealtime());
    }

    static synchronized boolean imageAllowed(long stamp) {
        return !hybridMode ||
                hybrid.acceptImage(stamp, SystemClock.elapsedRealtime());
    }

    static synchronized void accessibilityDisconnected() {
        hybrid.disconnected();
    }

    /**
     * A locked screen resets everything regardless of stamp. Otherwise stamps OfferPresence
     * rejects are dropped. Outside hybrid mode a complete offer is published and anything else
     * goes to noOffer. In hybrid mode the policy learns whether accessibility succeeded, a
     * complete offer takes ownership back from the image path and clears the card position, and a
     * miss reports no-offer only while the image path does not own the offer.
     */
    static synchronized void accessibilityResult(Offer scanned, long stamp, String reason,
                                                 boolean signalFailure,
                                                 boolean screenLocked, long fareCents) {
        if (screenLocked) {
            resetOffer("Leitura pausada com a tela bloqueada");
            return;
        }
        if (!presence.accepts(stamp)) return;
        if (!hybridMode) {
            if (scanned != null && scanned.complete) publish(scanned, stamp);
            else noOffer(reason, stamp, signalFailure, fareCents, false);
            return;
        }
        hybrid.accessibility(stamp, scanned != null && scanned.complete);
        if (scanned != null && scanned.complete) {
            imageOwnsOffer = false;
            imageCardTop = imageCardBottom = -1;
            publish(scanned, stamp);
        } else if (!imageOwnsOffer) {
            noOffer(capturing
                            ? "Combinado: tentando leitura por imagem"
                            : "Aguardando oferta acessível. Reinicie para reativar a imagem.",
                    stamp, signalFailure, fareCents, false);
        }
    }

    static synchronized void imageResult(Offer offer, long stamp, String reason,
                                         boolean signalFailure, long fareCents) {
        imageResult(offer, stamp, reason, signalFailure, fareCents, -1, -1);
    }

    static synchronized void imageResult(Offer scanned, long stamp, String reason,
                                         boolean signalFailure, long fareCents,
                                         int top, int bottom) {
        // Image results are dropped when hybrid policy rejects an image taken at this stamp or
        // presence rejects the stamp.
        if (!imageAllowed(stamp) || !presence.accepts(stamp)) return;
        // Um candidato incompleto ainda atualiza a posição do card.
        if (scanned != null && top >= 0 && bottom > top &&
                (imageCardTop != top || imageCardBottom != bottom)) {
            imageCardTop = top;
            imageCardBottom = bottom;
            notifyChange();
        }
        if (scanned != null && scanned.complete) {
            imageOwnsOffer = true;
            imageCardTop = top;
            imageCardBottom = bottom;
            publish(scanned, stamp);
        } else {
            noOffer(scanned != null
                            ? "Aguardando uma oferta completa na imagem"
                            : reason,
                    stamp, signalFailure, fareCents, true);
        }
    }

    /**
     * Records the interruption in offerWindow first. If a fare was read and differs from the shown
     * offer's fare in cents, the offer is dropped at once: a fare of 12.50 is 1250 cents, so a
     * read of 1300 drops it, while 1250 or 0 takes the delayed path.
     */
    private static void noOffer(String reason, long stamp, boolean signalFailure,
                                long fareCents, boolean fromImage) {
        offerWindow.interruptedBy(fareCents, stamp, fromImage);
        if (offer != null && fareCents > 0 &&
                fareCents != Math.round(offer.fare * 100)) {
            dropOffer(reason, stamp, false);
        } else {
            noOffer(reason, stamp, signalFailure);
        }
    }

    public static void publish(Offer value) {
        publish(value, SystemClock.elapsedRealtime());
    }

    /**
     * Ignored when OfferPresence refuses completion at this stamp. status and lastSeenAt change on
     * every call without notifying. Listeners hear only of a new fingerprint or source, or of a
     * change reported by offerWindow. An incomplete offer is still stored but marks the window
     * absent.
     */
    public static synchronized void publish(Offer value, long stamp) {
        if (!presence.complete(stamp)) return;
        Offer previous = offer;
        boolean offerChanged = previous == null || !previous.fingerprint().equals(value.fingerprint()) ||
                !previous.source.equals(value.source);
        offer = value;
        lastSeenAt = System.currentTimeMillis();
        status = value.complete ? "Oferta identificada" : "Embarque + viagem ainda não confirmados";
        boolean windowChanged = value.complete &&
                offerWindow.observe(value.identityKey,
                        Math.round(value.fare * 100), stamp,
                        SystemClock.elapsedRealtime());
        if (!value.complete) offerWindow.absent(stamp, false);
        if (offerChanged || windowChanged) notifyChange();
    }

    public static void clear(String reason) {
        noOffer(reason, SystemClock.elapsedRealtime(), false);
    }

    /**
     * OfferPresence decides whether this miss counts. A complete shown offer is not dropped here
     * but left to pollPresence until the miss is due, while an incomplete or absent offer is
     * dropped at once.
     */
    public static synchronized void noOffer(String reason, long stamp, boolean signalFailure) {
        if (!presence.missing(stamp, SystemClock.elapsedRealtime(), signalFailure)) return;
        missingMessage = reason;
        if (offer != null && offer.complete) pollPresence();
        else dropOffer(reason, stamp, signalFailure);
    }

    /**
     * When presence says the miss is due, drops with the stored reason and with the stamp and
     * confirmation taken from OfferPresence.
     */
    static synchronized void pollPresence() {
        OfferPresence current = presence;
        if (current.due(SystemClock.elapsedRealtime())) {
            dropOffer(missingMessage, current.observedAt(), current.confirmed());
        }
    }

    /**
     * Unlike resetOffer, it only cancels the pending miss instead of resetting OfferPresence, and
     * calls offerWindow.absent instead of reset.
     */
    private static void dropOffer(String reason, long stamp, boolean signalFailure) {
        presence.cancelMissing();
        imageOwnsOffer = false;
        imageCardTop = imageCardBottom = -1;
        offer = null;
        offerWindow.absent(stamp, signalFailure);
        status(reason);
        notifyChange();
    }

    public static synchronized void resetOffer(String reason) {
        presence.reset();
        imageOwnsOffer = false;
        imageCardTop = imageCardBottom = -1;
        offerWindow.reset();
        offer = null;
        status(reason);
        notifyChange();
    }

    /**
     * Non-finite values show a dash; others get two decimals with the Brazilian comma, so 12.5
     * becomes 12,50.
     */
    public static String decimal(double value) {
        if (!Double.isFinite(value)) return "—";
        return String.format(new Locale("pt", "BR"), "%.2f", value);
    }

    private AppState() {
    }
}

/*
 * Turns accessibility screenshots of the visible window into ride offers: frames are scaled down,
 * hashed and checked for change, then read with ML Kit text recognition and parsed, with results
 * posted to AppState on the main thread. A poll repeating every 200 ms on a private worker thread
 * tracks screen lock, requests screenshots and starts reads. Screenshot callbacks and recognizer
 * listeners are posted back to that same worker, so frame fields are handled there. Session, scene
 * and frame numbers let late results be discarded after a window change or a new session. Shutdown
 * waits for the warm-up read and any running read before closing the recognizer and quitting the
 * thread.
 */
package br.com.lanvevo;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.Iterator;
import java.util.concurrent.Executor;

final class ScreenCaptureEngine {
    /**
     * Called by fail on the worker thread, after the engine has closed, and only if this engine's
     * session is still current.
     */
    interface Listener { void stopped(String message); }

    private final Context context;
    private final Listener listener;
    /**
     * Captured once; current() compares it with AppState.readSession, so starting a newer session
     * silences this engine's posts and AppState writes.
     */
    private final long session = AppState.readSession;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("screen-offer-reader");
    private final Handler worker;
    private final Executor executor;

    private TextRecognizer recognizer;
    /**
     * True from a screenshot request until receiveImage or imageFailure runs, so requests never
     * overlap.
     */
    private boolean screenshotPending;
    private AccessibilityImageSource.Target frameTarget;
    private long frameNumber;
    private long frameObservedAt;
    private int frameScreenHeight;
    private boolean frameOverlayBlocked;
    /**
     * Bumped by clearFrame; a read submitted under an older scene number is discarded when it
     * returns.
     */
    private long sceneNumber;
    /**
     * Frame number last submitted for reading; -1 lets the current frame be read again.
     */
    private long recognizedFrame = -1;
    private final FrameReadCache readCache = new FrameReadCache();
    /**
     * Set when a cropped read found no complete offer; the next read uses the whole frame and
     * skips the 120 ms throttle.
     */
    private boolean fullFrameNext;
    /**
     * Fractions of frame height bounding the hashed band; they start at 15% to 97% and narrow to
     * the detected card after a complete read.
     */
    private double signatureTop = 0.15D;
    private double signatureBottom = 0.97D;
    private long frameSignature;
    private Bitmap latestFrame;
    /**
     * The bitmap a read is using; replacing latestFrame never recycles it, and the read's
     * completion listener recycles it once it is no longer latest.
     */
    private Bitmap inFlight;
    private long lastScreenshotAt;
    private long lastRecognitionAt;
    private long lastFrameAt;
    private long lastHeartbeatAt;
    private long lastDiagnosticAt;
    private String lastDiagnosticReason = "";
    private String framePackage = "";
    /**
     * Earliest time of the next screenshot request after a failure.
     */
    private long screenshotRetryAt;
    /**
     * Reusable pixel buffer for cardSignature, only ever grown.
     */
    private int[] signaturePixels = new int[0];
    /**
     * Volatile because main-thread posts read it.
     */
    private volatile boolean closed;
    /**
     * True while the warm-up read runs; it blocks recognize and delays finishShutdown.
     */
    private boolean warming;
    private boolean screenPaused;

    ScreenCaptureEngine(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        thread.start();
        worker = new Handler(thread.getLooper());
        // Runs ML Kit listeners on the worker thread, the same thread as poll and receiveImage, so
        // frame fields need no locking.
        executor = worker::post;
    }

    private boolean current() { return session == AppState.readSession; }

    private void ready(boolean value) {
        if (current()) {
            // In hybrid mode the reader counts as ready whenever the accessibility service is
            // connected, even before the image reader is.
            AppState.readerReady = value || AppState.hybridMode && RideAccessibilityService.connected();
            AppState.notifyChange();
        }
    }

    private void result(Offer offer, long observedAt, String status, boolean empty) {
        result(offer, observedAt, status, empty, -2L);
    }

    private void result(Offer offer, long observedAt, String status, boolean empty, long offerCents) {
        // -1 for both card bounds, the same values used when no card box is found.
        result(offer, observedAt, status, empty, offerCents, -1, -1);
    }

    private void result(Offer offer, long observedAt, String status, boolean empty, long offerCents,
                        int cardTop, int cardBottom) {
        // Checked again when the post runs, because the engine may close or the session change in
        // between.
        main.post(() -> { if (!closed && current() && AppState.running) AppState.imageResult(offer, observedAt, status, empty, offerCents, cardTop, cardBottom); });
    }

    private void reset(String value) {
        main.post(() -> { if (!closed && current() && AppState.running) AppState.resetOffer(value); });
    }

    void start() { worker.post(this::startInternal); }

    /**
     * Poll starts before warm-up ends; frames are captured meanwhile, but recognize returns while
     * warming, so the first read waits for the warm-up.
     */
    private void startInternal() {
        if (closed || !current()) return;
        try {
            if (!RideAccessibilityService.connected() || !RideAccessibilityService.authorized(context)) {
                fail("Ative a Acessibilidade para iniciar a leitura"); return;
            }
            Diagnostics.event(context, "session_start", "ok");
            Diagnostics.flush(context, false);
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            ready(false);
            warming = true;
            // Run one recognition on a synthetic offer card so the model is loaded before real frames arrive.
            Bitmap warmup = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(warmup);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(32);
            String[] lines = {"R$ 42,50", "5 min (2 km)", "27 min (13,2 km)", "Nota: 4,95"};
            // Lines sit at y 64, 136, 208 and 280 within the 360-pixel height.
            for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 24, 64 + i * 72, paint);
            recognizer.process(InputImage.fromBitmap(warmup, 0))
                    .addOnCompleteListener(executor, completed -> {
                        warmup.recycle();
                        warming = false;
                        // closeInternal skipped shutdown while warming, so it is finished here
                        // unless a read still holds a frame.
                        if (closed) { if (inFlight == null) finishShutdown(); return; }
                        if (!completed.isSuccessful()) {
                            fail("Não foi possível preparar o leitor. Inicie uma nova sessão.");
                        } else {
                            ready(true);
                            if (!AppState.hybridMode || AppState.offer == null) AppState.status("Leitor pronto. Aguardando oferta na tela");
                            Diagnostics.event(context, "reader_ready", "ok");
                            // Reads any frame captured during the warm-up.
                            recognize();
                        }
                    });
            if (current()) AppState.capturing = true;
            if (!AppState.hybridMode) reset("Preparando o leitor de ofertas…");
            worker.post(poll);
        } catch (RuntimeException error) {
            fail("Não foi possível iniciar a leitura por imagem. Confira a Acessibilidade.");
        }
    }

    /**
     * Reschedules itself every 200 ms until closed; every 30 s it also logs a heartbeat with the
     * ms since the last frame, the frame number and state flags, then flushes and checks for
     * updates.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) return;
            refreshForeground();
            requestImage();
            recognize();
            long healthNow = SystemClock.elapsedRealtime();
            if (healthNow - lastHeartbeatAt >= 30_000) {
                lastHeartbeatAt = healthNow;
                Diagnostics.event(context, "heartbeat", screenPaused ? "screen_locked" : "ok",
                        Math.max(0L, healthNow - lastFrameAt), frameNumber, -1L, -1L, -1L,
                        AppState.overlayAttached ? 1L : 0L, AppState.capturing ? 1L : 0L,
                        AppState.readerReady ? 1L : 0L, context.getSystemService(PowerManager.class)
                        .isIgnoringBatteryOptimizations(context.getPackageName()) ? 1L : 0L);
                Diagnostics.flush(context, false);
                UpdateManager.check(context, false, null);
            }
            worker.postDelayed(this, 200);
        }
    };

    private void refreshForeground() {
        // Paused when the screen is off or the keyguard is locked.
        boolean paused = !context.getSystemService(PowerManager.class).isInteractive()
                || context.getSystemService(KeyguardManager.class).isKeyguardLocked();
        // Acts only on transitions, clearing the frame and status once per change.
        if (paused != screenPaused) {
            screenPaused = paused;
            clearFrame();
            reset(paused ? "Leitura pausada com a tela bloqueada" : "Aguardando uma oferta legível");
        }
    }

    private void requestImage() {
        if (closed || !current() || !AppState.running || screenPaused) return;
        if (!RideAccessibilityService.connected() || !RideAccessibilityService.authorized(context)) {
            fail("Acessibilidade desconectada");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Keeps requests 500 ms apart and honours the failure backoff; e.g. last request at 10 000
        // and retry at 10 800 allow the next at 10 800.
        if (screenshotPending || now < Math.max(lastScreenshotAt + 500, screenshotRetryAt) || !AppState.needsImage()) return;
        AccessibilityImageSource.Target target = AccessibilityImageSource.target();
        if (target == null) {
            // Clears only when a known target disappears, so a missing target does not reset every
            // poll.
            if (frameTarget != null) { frameTarget = null; clearFrame(); reset("Aguardando uma oferta na janela visível"); }
            return;
        }
        // A new window means old frames must not be compared or reused.
        if (!target.same(frameTarget)) {
            clearFrame();
            frameTarget = target;
            reset("Aguardando uma oferta na janela visível");
        }
        AppState.foregroundPackage = target.owner;
        if (!AppState.needsImage()) return;
        screenshotPending = true;
        // Spacing counts from the request time, not from arrival.
        lastScreenshotAt = now;
        try {
            AccessibilityImageSource.request(target, new AccessibilityService.TakeScreenshotCallback() {
                @Override public void onSuccess(AccessibilityService.ScreenshotResult result) {
                    // Handler.post fails once the worker looper is quitting; the buffer is closed
                    // here because receiveImage will never run. The request time is passed as the
                    // observed time.
                    if (!worker.post(() -> receiveImage(result, target, now))) result.getHardwareBuffer().close();
                }
                @Override public void onFailure(int errorCode) {
                    worker.post(() -> imageFailure(errorCode));
                }
            });
        } catch (RuntimeException error) {
            // A synchronous throw is handled like a failure callback; this already runs on the
            // worker.
            imageFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        }
    }

    /**
     * Releases the pending flag even after close, backs off for 1 s and clears the frame so a
     * stale card is not read.
     */
    private void imageFailure(int errorCode) {
        screenshotPending = false;
        if (closed) return;
        screenshotRetryAt = SystemClock.elapsedRealtime() + 1000;
        Diagnostics.event(context, "capture_error", "runtime", errorCode);
        clearFrame();
        result(null, SystemClock.elapsedRealtime(), "Aguardando uma imagem disponível", true);
    }

    private void receiveImage(AccessibilityService.ScreenshotResult result, AccessibilityImageSource.Target target, long frameObservedAt) {
        screenshotPending = false;
        // The window changed or the engine stopped since the request, so the buffer is closed
        // without copying.
        if (closed || !current() || !AppState.running || !target.same(AccessibilityImageSource.currentTarget())) {
            result.getHardwareBuffer().close();
            return;
        }
        Bitmap original = null;
        try {
            original = AccessibilityImageSource.copy(result, target);
            if (original == null) return;
            // Capture height, used to map the card box from the scaled frame back to screen
            // pixels.
            frameScreenHeight = target.capturedHeight;
            // On Android 13 the panel may cover the offer card in the captured image.
            frameOverlayBlocked = Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU
                    && target.panelMask != null && AppState.imageCardTop >= 0
                    && target.panelMask.bounds.bottom > AppState.imageCardTop
                    && target.panelMask.bounds.top < AppState.imageCardBottom;
            // Never upscales; e.g. 1080x2400 gives scale min(0.5556, 0.5558) = 0.5556 and a
            // 600x1333 frame.
            Bitmap scaled = Bitmap.createScaledBitmap(original, captureWidth(original.getWidth(), original.getHeight()),
                    captureHeight(original.getWidth(), original.getHeight()), true);
            // createScaledBitmap can return the same bitmap when the size is unchanged, which must
            // not be recycled.
            if (scaled != original) {
                original.recycle();
            }
            // Cleared so the catch block will not recycle a bitmap already released or kept as
            // scaled.
            original = null;
            // A card that visibly changed under a shown offer clears that offer before the new
            // frame is read.
            if (latestFrame != null && AppState.offer != null && cardChanged(latestFrame, scaled)) {
                result(null, frameObservedAt, "Aguardando a próxima oferta", false);
            }
            if (latestFrame != null && latestFrame != inFlight) latestFrame.recycle();
            latestFrame = scaled;
            framePackage = target.owner;
            // A new frame number makes recognize accept this frame.
            frameNumber++;
            lastFrameAt = SystemClock.elapsedRealtime();
            this.frameObservedAt = frameObservedAt;
            frameSignature = cardSignature(scaled);
            readCache.observe(frameSignature);
            recognize();
        } catch (RuntimeException error) {
            if (original != null) original.recycle();
            imageFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        }
    }

    /**
     * Called from poll, after each frame, after warm-up and after each read completes; only one
     * read runs at a time.
     */
    private void recognize() {
        if (closed || warming || recognizer == null || latestFrame == null || inFlight != null
                || frameNumber == recognizedFrame || !AppState.running || screenPaused || !current() || !AppState.needsImage()) return;
        Offer offer = AppState.offer;
        // The read cache gets the card signature and the current offer's identity and may decide
        // this frame needs no read.
        if (readCache.canSkip(frameSignature, offer == null ? null : offer.identityKey)) return;
        long now = SystemClock.elapsedRealtime();
        boolean urgent = fullFrameNext;
        if (!urgent && now - lastRecognitionAt < 120) return;
        lastRecognitionAt = now;
        Bitmap frame = latestFrame;
        inFlight = frame;
        // Normally skip the top 30% of the frame; read the whole frame when a cropped read was incomplete.
        int offset = urgent ? 0 : frame.getHeight() * 3 / 10;
        fullFrameNext = false;
        Bitmap source = offset == 0 ? frame
                : Bitmap.createBitmap(frame, 0, offset, frame.getWidth(), frame.getHeight() - offset);
        // Snapshot at submission so listeners can tell whether state moved on.
        long scene = sceneNumber, number = frameNumber, capturedAt = frameObservedAt;
        int capturedScreenHeight = frameScreenHeight;
        boolean overlayBlocksFrame = frameOverlayBlocked;
        // Marked now so the next poll does not submit the same frame again.
        recognizedFrame = number;
        recognizer.process(InputImage.fromBitmap(source, 0))
                .addOnSuccessListener(executor, text -> {
                    // Drops results after a clear, pause, window change, or when AppState rejects
                    // the capture time.
                    if (closed || !current() || !AppState.running || screenPaused || scene != sceneNumber
                            || frameTarget == null || !frameTarget.same(AccessibilityImageSource.currentTarget())
                            || !AppState.imageAllowed(capturedAt)) return;
                    // A newer frame arrived and its card differs, so this text no longer matches
                    // the screen.
                    if (number != frameNumber && latestFrame != null && cardChanged(frame, latestFrame)) {
                        Diagnostics.event(context, "frame_stale", "card_changed", SystemClock.elapsedRealtime() - now);
                        return;
                    }
                    ScreenLines screenLines = new ScreenLines();
                    for (Text.TextBlock block : text.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            Rect box = line.getBoundingBox();
                            // Boxes are in the coordinates of the cropped source.
                            if (box != null) screenLines.add(line.getText(), box);
                        }
                    }
                    String extracted = screenLines.text();
                    OfferParser.Result parser = OfferParser.inspect(extracted, "Auto", "Imagem autorizada pelo Android");
                    Offer parsed = parser.offer;
                    // The panel may hide the card, so an incomplete read is dropped without a
                    // full-frame retry.
                    if ((parsed == null || !parsed.complete) && overlayBlocksFrame) return;
                    // Re-reads the same frame uncropped; the completion listener calls recognize
                    // right after, which now bypasses the throttle.
                    if ((parsed == null || !parsed.complete) && offset > 0) { fullFrameNext = true; recognizedFrame = -1; return; }
                    long observedOffer = SystemClock.elapsedRealtime();
                    // Logs when the parser reason changes, or at most every 5 s for a repeated
                    // reason.
                    if (!parser.reason.equals(lastDiagnosticReason) || observedOffer - lastDiagnosticAt >= 5_000) {
                        lastDiagnosticReason = parser.reason;
                        lastDiagnosticAt = observedOffer;
                        Diagnostics.event(context, "ocr_result", parser.reason, observedOffer - now, number,
                                parser.fares, parser.distances, parser.times);
                    }
                    if (parsed != null) {
                        // The offset turns crop coordinates into full-frame coordinates.
                        Rect box = cardArea(text, frame.getHeight(), offset);
                        int panelTop = -1, panelBottom = -1;
                        if (box != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                            // E.g. box.top 700 in a 1333 frame with capture height 2400 gives
                            // floor(1260.3) = 1260.
                            panelTop = (int) Math.floor((double) box.top * capturedScreenHeight / frame.getHeight());
                            panelBottom = (int) Math.ceil((double) box.bottom * capturedScreenHeight / frame.getHeight());
                        }
                        if (parsed.complete) {
                            if (box != null) {
                                // Narrows later hashes to the card, so changes elsewhere on screen
                                // leave the signature unchanged.
                                signatureTop = (double) box.top / frame.getHeight();
                                signatureBottom = (double) box.bottom / frame.getHeight();
                            }
                            readCache.accept(cardSignature(frame), parsed.identityKey);
                            // Rehashed with the new band so both signatures compare like with
                            // like.
                            if (latestFrame != null) frameSignature = cardSignature(latestFrame);
                        }
                        result(parsed, capturedAt, "", false, parser.offerCents, panelTop, panelBottom);
                    } else {
                        result(null, capturedAt, "Aguardando uma oferta legível", !OfferParser.hasOfferEvidence(extracted), parser.offerCents);
                    }
                })
                .addOnFailureListener(executor, error -> { if (!closed) { Diagnostics.event(context, "ocr_error", "runtime"); result(null, capturedAt, "Não foi possível ler esta imagem", false); } })
                .addOnCompleteListener(executor, completed -> {
                    // Runs after success or failure: frees the crop, frees the frame if a newer
                    // one replaced it, then either finishes a deferred shutdown or starts the next
                    // read.
                    if (source != frame) source.recycle();
                    if (frame != latestFrame) frame.recycle();
                    inFlight = null;
                    if (closed && !warming) finishShutdown(); else recognize();
                });
    }

    // Samples a grid over the lower half of both frames and reports a change when enough samples differ in color.
    private boolean cardChanged(Bitmap previous, Bitmap current) {
        // Different sizes count as a change.
        if (previous.getWidth() != current.getWidth() || previous.getHeight() != current.getHeight()) return true;
        int changed = 0, total = 0;
        for (int row = 0; row < 14; row++) {
            for (int column = 0; column < 18; column++) {
                // 18 columns across 6% to 94% of the width and 14 rows across 48% to 95% of the
                // height, 252 samples.
                int x = (int) (previous.getWidth() * (0.06 + column * 0.88 / 17));
                int y = (int) (previous.getHeight() * (0.48 + row * 0.47 / 13));
                int before = previous.getPixel(x, y);
                int after = current.getPixel(x, y);
                // Sum of absolute red, green and blue differences (0 to 765), ignoring alpha.
                int difference = Math.abs(((before >> 16) & 255) - ((after >> 16) & 255))
                        + Math.abs(((before >> 8) & 255) - ((after >> 8) & 255))
                        + Math.abs((before & 255) - (after & 255));
                if (difference > 120) changed++;
                total++;
            }
        }
        // More than 88.2, so 89 of 252 samples must differ.
        return changed > total * 0.35;
    }

    // FNV-1a style hash over every fourth pixel of the card region.
    private long cardSignature(Bitmap frame) {
        // Hashes a band with a 5% left margin and 90% width; e.g. 600x1333 with defaults gives
        // left 30, top 199, width 540, height 1094.
        int left = frame.getWidth() / 20, top = (int) (frame.getHeight() * signatureTop);
        int width = Math.max(1, frame.getWidth() * 9 / 10), height = Math.max(1, (int) (frame.getHeight() * signatureBottom) - top);
        if (signaturePixels.length < width * height) signaturePixels = new int[width * height];
        frame.getPixels(signaturePixels, 0, width, left, top, width, height);
        long hash = 0xCBF29CE484222325L;
        // Every fourth pixel in both directions, mixing the whole ARGB value.
        for (int y = 0; y < height; y += 4) for (int x = 0; x < width; x += 4) {
            hash ^= signaturePixels[y * width + x];
            hash *= 0x100000001B3L;
        }
        return hash;
    }

    /**
     * Top comes from the highest line holding r, $ and a digit; bottom from the lowest line
     * starting at or below it, plus 24 px, with 40 px added above. E.g. fare at 700 and last line
     * ending at 900 give Rect(0, 660, 1, 924). Returns null without a fare line; only the vertical
     * bounds carry meaning.
     */
    private Rect cardArea(Text text, int frameHeight, int frameOffset) {
        int top = frameHeight;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect box = line.getBoundingBox();
                if (box != null && OfferParser.normalize(line.getText()).matches("(?s).*r\\s*\\$\\s*\\d.*")) {
                    top = Math.min(top, box.top + frameOffset);
                }
            }
        }
        if (top == frameHeight) return null;
        int bottom = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect box = line.getBoundingBox();
                if (box != null && box.top + frameOffset >= top) bottom = Math.max(bottom, box.bottom + frameOffset);
            }
        }
        bottom += 24;
        // top + 1 keeps the height at least one pixel.
        return new Rect(0, Math.max(0, top - 40), 1, Math.min(frameHeight, Math.max(top + 1, bottom)));
    }

    void configurationChanged() {
        // Forgetting the target makes the next poll treat the window as new.
        worker.post(() -> {
            if (closed) return;
            frameTarget = null;
            clearFrame();
        });
    }

    private static double captureScale(int width, int height) {
        // Caps the short side at 600 and the long side at 1334 pixels.
        return Math.min(1.0, Math.min(600.0 / Math.min(width, height), 1334.0 / Math.max(width, height)));
    }

    private static int captureWidth(int width, int height) {
        return Math.max(1, (int) Math.round(width * captureScale(width, height)));
    }

    private static int captureHeight(int width, int height) {
        return Math.max(1, (int) Math.round(height * captureScale(width, height)));
    }

    /**
     * The new frame and scene numbers invalidate any running read and let the next frame be read;
     * the cache and full-frame request are reset with the frame.
     */
    private void clearFrame() {
        if (latestFrame != null && latestFrame != inFlight) latestFrame.recycle();
        latestFrame = null;
        framePackage = "";
        frameNumber++;
        sceneNumber++;
        recognizedFrame = -1;
        readCache.clear();
        fullFrameNext = false;
    }

    private void fail(String message) {
        Diagnostics.event(context, "capture_error", "capture_stopped");
        closeInternal();
        // Closes first, so the listener sees a stopped engine.
        if (current()) listener.stopped(message);
    }

    /**
     * Posted, so it runs after tasks already queued on the worker.
     */
    void close() { worker.post(this::closeInternal); }

    /**
     * Runs once; if warm-up or a read is pending, their completion listeners call finishShutdown
     * instead.
     */
    private void closeInternal() {
        if (closed) return;
        closed = true;
        worker.removeCallbacks(poll);
        if (current()) {
            AppState.capturing = false;
            ready(false);
        }
        clearFrame();
        Diagnostics.event(context, "session_stop", "ok");
        Diagnostics.flush(context, true);
        if (inFlight == null && !warming) finishShutdown();
    }

    private void finishShutdown() {
        if (recognizer != null) {
            recognizer.close();
            recognizer = null;
        }
        signaturePixels = new int[0];
        // quitSafely still runs tasks already due but drops delayed ones such as the next poll.
        thread.quitSafely();
    }
}

/*
 * Runs a foreground service that shows a floating offer panel in an accessibility overlay window
 * while ride offers are being monitored. Two sources call changed(): a 200 ms tick and the
 * AppState listener. That method records each new complete offer as the last calculation,
 * refreshes the notification, positions the panel, and attaches or detaches it based on the offer
 * window's remaining time. A live start begins accessibility reading and a screen capture engine
 * for the session, while a demo start shows a sample offer until a deadline. The panel's screen
 * rectangle is mirrored into a capture mask, and onDestroy resets the shared AppState session
 * fields.
 */
package br.com.lanvevo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ServiceCompat;

public final class MonitorService extends Service implements AppState.Listener {
    /**
     * In onStartCommand only START_HYBRID and DEMO lead to monitoring; START, START_ACCESSIBILITY
     * and unknown actions take the same path as STOP.
     */
    public static final String START = "start";
    public static final String START_ACCESSIBILITY = "start_accessibility";
    public static final String START_HYBRID = "start_hybrid";
    public static final String DEMO = "demo";
    public static final String STOP = "stop";

    /**
     * The tick, expirePanel and the capture engine's failure callback all run on the main looper,
     * so the fields below are only touched from that thread through these paths.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    private OfferPanel panel;
    private WindowManager.LayoutParams params;
    private ScreenCaptureEngine captureEngine;
    /**
     * attached mirrors whether the panel is in the window manager. dragging suppresses automatic
     * repositioning. collapsed is toggled by a short tap. foregroundStarted gates notification
     * refreshes. demo stays true until the demo deadline passes.
     */
    private boolean attached, dragging, collapsed, foregroundStarted, demo;
    private int displayWidth, displayHeight;
    private int exampleIndex;
    /**
     * demoUntil and panelShownAt are elapsedRealtime values, so they are unaffected by wall-clock
     * changes.
     */
    private long demoUntil, demoDuration, panelShownAt;
    private LastCalculation lastCalculation;
    /**
     * -1 and an empty fingerprint mean nothing has been recorded yet. rememberCalculation saves an
     * offer whenever its window generation or fingerprint differs from these markers.
     */
    private long recordedGeneration = -1L;
    private String recordedFingerprint = "";
    /**
     * Every key built by refreshNotification is non-empty, so resetting this to "" forces the next
     * refresh to repost.
     */
    private String notificationKey = "";
    private final int[] panelLocation = new int[2];
    private final Rect maskBounds = new Rect();
    /**
     * Runs before each draw while the panel is attached. Returning true lets the draw proceed.
     */
    private final ViewTreeObserver.OnPreDrawListener maskObserver = () -> {
        updateCaptureMask();
        return true;
    };
    /**
     * Rescheduled on each changed() to fire exactly when the offer window or demo ends, so the
     * panel hides on time even between ticks.
     */
    private final Runnable expirePanel = this::changed;
    /**
     * Reposts itself every 200 ms until onDestroy removes all handler callbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            changed();
            handler.postDelayed(this, 200L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Loaded before the first notification is built, so the foreground notification can
        // already show the previous result.
        lastCalculation = LastCalculation.load(this);
        PanelSettings.initialize(this);
        AppState.offerWindow.setDurationMillis(PanelSettings.duration(this));
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "monitor",
                "Monitoramento de ofertas",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Estado do monitoramento e resultado do último cálculo identificado");
        manager.createNotificationChannel(channel);
        // Registers for change callbacks. onDestroy removes the registration.
        AppState.add(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as on a system restart, is treated as a stop request.
        String action = intent == null ? STOP : intent.getAction();
        if (STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!START_HYBRID.equals(action) && !DEMO.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // While a live session is already running, a further start is ignored.
        if (AppState.running) return START_NOT_STICKY;
        windows = RideAccessibilityService.overlayWindows();
        // The overlay window manager comes from the accessibility service. Without it, a
        // TYPE_ACCESSIBILITY_OVERLAY panel cannot be added.
        if (windows == null || !RideAccessibilityService.authorized(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        refreshDisplayBounds();
        demo = DEMO.equals(action);
        // Id 19 is the same id postNotification uses, so later refreshes replace this foreground
        // notification.
        ServiceCompat.startForeground(
                this,
                19,
                notification(true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        );
        foregroundStarted = true;
        notificationKey = "";
        AppState.beginSession(!demo);
        if (!demo) {
            RideAccessibilityService.stopReading();
            AppState.accessibilityMode = true;
            AppState.running = true;
            AppState.readerReady = false;
            AppState.resetOffer("Preparando o leitor de ofertas…");
            // The session number is captured here so that a failure callback from an earlier
            // session is ignored.
            final long readSession = AppState.readSession;
            // If capture fails and accessibility is still connected and authorized, the session
            // continues with text reading only. Otherwise the message is shown and the service
            // stops.
            captureEngine = new ScreenCaptureEngine(this, message -> handler.post(() -> {
                if (!AppState.running || readSession != AppState.readSession) return;
                captureEngine = null;
                if (RideAccessibilityService.connected()
                        && RideAccessibilityService.authorized(this)) {
                    AppState.readerReady = true;
                    AppState.status("Imagem indisponível; leitura de textos ativa. "
                            + "Reinicie o monitoramento.");
                } else {
                    AppState.status(message);
                    stopSelf();
                }
            }));
            RideAccessibilityService.startReading();
            captureEngine.start();
        } else {
            // In a demo, the example index selects a SignalExamples offer. With a duration of 8000
            // ms the panel stays for 8 s from now.
            exampleIndex = intent.getIntExtra("example", 0);
            demoDuration = PanelSettings.duration(this);
            demoUntil = SystemClock.elapsedRealtime() + demoDuration;
        }
        // The panel is created once and reused across starts.
        if (panel == null) makePanel();
        // Removing any pending tick before posting keeps a single 200 ms loop.
        handler.removeCallbacks(tick);
        handler.post(tick);
        AppState.notifyChange();
        return START_NOT_STICKY;
    }

    /**
     * Converts dp to pixels by rounding. At density 2.75, dp(8) = 22 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void makePanel() {
        panel = new OfferPanel(this);
        panel.addOnLayoutChangeListener((view, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> {
            // maxY depends on panel height, so a height change re-clamps the position. This is
            // skipped during a drag to avoid fighting the finger.
            if ((bottom - top) != (oldBottom - oldTop) && !dragging) positionPanel();
        });
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Clearing the bounds forces the first pre-draw to show the mask even if the
                // position matches the last one.
                maskBounds.setEmpty();
                view.getViewTreeObserver().addOnPreDrawListener(maskObserver);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnPreDrawListener(maskObserver);
                }
                maskBounds.setEmpty();
                PanelCaptureMask.hide();
            }
        });
        // Width is fixed by panelWidth and height wraps content. FLAG_NOT_FOCUSABLE leaves key
        // input to the app underneath.
        params = new WindowManager.LayoutParams(
                panelWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        positionPanel();
        panel.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            int x, y;
            long down;
            boolean moved, startCentered, dragCentered;

            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getRawX(); startY = event.getRawY();
                    x = params.x; y = params.y;
                    // The drag starts from the current params and remembers whether the panel was
                    // in centered mode.
                    startCentered = dragCentered = PanelSettings.centered(MonitorService.this);
                    down = System.currentTimeMillis(); moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                    // The movement test sums |dx|+|dy| against 8 dp. Once set, moved stays true
                    // for the gesture, so a drag never counts as a tap.
                    if (Math.abs(dx) + Math.abs(dy) > dp(8)) moved = true;
                    // A centered panel stays snapped to center while horizontal drift is under 24
                    // dp. Beyond that it follows the finger.
                    dragCentered = startCentered && Math.abs(dx) < dp(24);
                    // The free x position is clamped to keep an 8 dp margin on both screen edges.
                    params.x = dragCentered ? centerX() : Math.max(
                            dp(8),
                            Math.min(screenWidth() - params.width - dp(8), x + (int) dx)
                    );
                    params.y = Math.max(0, Math.min(maxY(), y + (int) dy));
                    dragging = true;
                    if (attached) windows.updateViewLayout(panel, params);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    // Saves the keys that positionPanel reads back, so the drop position survives
                    // later repositioning.
                    if (moved) {
                        AppState.prefs(MonitorService.this).edit()
                                .putInt("panelX", params.x)
                                .putInt("panelY", params.y)
                                .putBoolean("panel_centered", dragCentered)
                                .apply();
                    }
                    if (!moved) {
                        // A still press longer than 650 ms opens the panel settings screen. A
                        // shorter one toggles the collapsed view and re-binds it immediately.
                        if (System.currentTimeMillis() - down > 650) {
                            startActivity(new Intent(MonitorService.this, MainActivity.class)
                                    .putExtra("open_panel_settings", true)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } else {
                            collapsed = !collapsed; changed();
                        }
                        view.performClick();
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture returns the panel to its saved position.
                    dragging = false; positionPanel();
                }
                return true;
            }
        });
    }

    /**
     * Mirrors the panel's screen rectangle, grown by 4 dp on each side, into PanelCaptureMask.
     * With the panel at (100,200), size 300×150 and dp(4)=11, the mask is (89,189)–(411,361). An
     * unchanged rectangle is skipped so the mask is not re-shown on every draw.
     */
    private void updateCaptureMask() {
        if (!attached || panel == null || !panel.isAttachedToWindow()) return;
        panel.getLocationOnScreen(panelLocation);
        int inset = dp(4);
        int left = panelLocation[0] - inset;
        int top = panelLocation[1] - inset;
        int right = panelLocation[0] + panel.getWidth() + inset;
        int bottom = panelLocation[1] + panel.getHeight() + inset;
        if (maskBounds.left == left && maskBounds.top == top
                && maskBounds.right == right && maskBounds.bottom == bottom) return;
        maskBounds.set(left, top, right, bottom);
        PanelCaptureMask.show(maskBounds, displayWidth, displayHeight);
    }

    @Override public void changed() {
        if (panel == null) return;
        AppState.pollPresence();
        // Recording comes before the notification refresh so the notification reflects the newest
        // calculation.
        rememberCalculation();
        refreshNotification();
        AppState.offerWindow.setDurationMillis(PanelSettings.duration(this));
        if (!dragging) positionPanel();
        handler.removeCallbacks(expirePanel);
        long now = SystemClock.elapsedRealtime();
        // When the demo ends with no live session, the service stops. Otherwise it falls through
        // to showing live offers.
        if (demo && now >= demoUntil) {
            demo = false;
            if (!AppState.running) { stopSelf(); return; }
        }
        Offer shown = demo ? SignalExamples.offer(exampleIndex) : AppState.offer;
        // A live offer is shown only while monitoring, when the offer is complete and its window
        // is still open. A demo is always shown.
        boolean visible = demo || (AppState.running && shown != null
                && shown.complete && AppState.offerWindow.visible(now));
        if (!visible) { detach(); return; }
        // The delay is floored at 1 ms so a zero or negative remaining time still schedules an
        // immediate expiry.
        handler.postDelayed(expirePanel, Math.max(
                1L,
                demo ? demoUntil - now : AppState.offerWindow.remaining(now)
        ));
        panel.bind(shown, SignalSettings.load(this), demo);
        panel.setCollapsed(collapsed);
        panel.setElevation(dp(10));
        panel.setCountdownDeadline(
                demo ? demoUntil : now + AppState.offerWindow.remaining(now),
                demo ? demoDuration : AppState.offerWindow.activeDurationMillis()
        );
        // Before adding, any running animation is cancelled and transforms are reset, so a
        // re-shown panel never keeps a half-faded state.
        if (!attached) {
            try {
                panel.animate().cancel();
                panel.setAlpha(1f); panel.setScaleX(1f); panel.setScaleY(1f);
                windows.addView(panel, params);
                attached = true;
                panelShownAt = SystemClock.elapsedRealtime();
                AppState.overlayAttached = true;
                Diagnostics.event(this, "panel_show", "ok");
                if (PanelSettings.effects(this) && ValueAnimator.areAnimatorsEnabled()) {
                    panel.setAlpha(0f); panel.setScaleX(.98f); panel.setScaleY(.98f);
                    panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start();
                }
            } catch (RuntimeException error) {
                AppState.status("Reative a Acessibilidade para exibir o painel");
                stopSelf();
            }
        }
    }

    /**
     * Saves one record per window generation and fingerprint. When the same generation's
     * fingerprint changes, the original recordedAt is kept, so the time still marks the offer's
     * first sighting.
     */
    private void rememberCalculation() {
        Offer offer = AppState.offer;
        if (demo || !AppState.running || offer == null || !offer.complete) return;
        long generation = AppState.offerWindow.generation();
        String fingerprint = offer.fingerprint();
        if (generation == recordedGeneration && fingerprint.equals(recordedFingerprint)) return;
        long recordedAt = generation == recordedGeneration && lastCalculation != null
                ? lastCalculation.recordedAt : System.currentTimeMillis();
        LastCalculation saved = LastCalculation.save(this, offer, recordedAt);
        // If saving fails, the markers stay unchanged, so the next tick tries again.
        if (saved == null) return;
        lastCalculation = saved;
        recordedGeneration = generation;
        recordedFingerprint = fingerprint;
    }

    private Notification notification(boolean foreground) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (lastCalculation != null && !demo) {
            open.putExtra("show_last_calculation", true);
        }
        // Request code 2 keeps this PendingIntent distinct from the stop action's code 1.
        // FLAG_UPDATE_CURRENT refreshes the extra.
        PendingIntent activity = PendingIntent.getActivity(
                this, 2, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(this, "monitor")
                .setSmallIcon(R.drawable.ic_app)
                .setContentIntent(activity)
                .setOngoing(foreground)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(foreground
                        ? Notification.CATEGORY_SERVICE : Notification.CATEGORY_STATUS)
                .setSubText(foreground
                        ? (demo ? "Demonstração"
                        : (AppState.hybridMode ? (AppState.capturing
                        ? "Combinado ativo" : "Combinado: só Acessibilidade")
                        : "Monitoramento ativo"))
                        : "Monitoramento parado");
        if (lastCalculation != null && !demo) {
            // The accent color follows the overall signal that SignalRules assigns to the last
            // offer under the current settings.
            int accent = OfferPanel.color(
                    SignalRules.assess(
                            lastCalculation.offer,
                            SignalSettings.load(this)
                    ).overall
            );
            builder.setContentTitle(lastCalculation.title())
                    .setContentText(lastCalculation.summary())
                    .setWhen(lastCalculation.recordedAt)
                    .setShowWhen(true)
                    .setColor(accent);
            CalculationNotification.decorate(
                    this,
                    builder,
                    lastCalculation,
                    SignalSettings.load(this)
            );
        } else {
            builder.setContentTitle(demo ? "Demonstração do painel" : "Ganho Pro ativo")
                    .setContentText(demo
                            ? "Valores fictícios · não entram no registro"
                            : "Aguardando o primeiro cálculo da corrida")
                    .setShowWhen(false);
        }
        // The stop action is only added to the ongoing foreground notification, not to the one
        // left after stopping.
        if (foreground) {
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, MonitorService.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, "Parar", stop).build());
        }
        return builder.build();
    }

    private void refreshNotification() {
        if (!foregroundStarted) return;
        // The key folds in hybrid capture state, demo mode, and the last calculation's time,
        // fingerprint and signal. A settings change that alters the signal therefore reposts, and
        // an unchanged key skips rebuilding. Examples: "hybrid:true:demo" or "empty".
        String key = (AppState.hybridMode ? "hybrid:" + AppState.capturing + ":" : "")
                + (demo ? "demo" : lastCalculation == null ? "empty"
                : lastCalculation.recordedAt + "|" + lastCalculation.offer.fingerprint()
                + "|" + CalculationNotification.signalKey(SignalRules.assess(
                lastCalculation.offer,
                SignalSettings.load(this)
        )));
        if (key.equals(notificationKey)) return;
        postNotification(notification(true));
        notificationKey = key;
    }

    private void postNotification(Notification notification) {
        // Without the notification permission the update is skipped.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            getSystemService(NotificationManager.class).notify(19, notification);
        }
    }

    private void refreshDisplayBounds() {
        // Uses the maximum window bounds as the display size. Clearing the mask forces it to be
        // re-sent with the new size.
        Rect bounds = windows.getMaximumWindowMetrics().getBounds();
        displayWidth = bounds.width();
        displayHeight = bounds.height();
        maskBounds.setEmpty();
    }

    private int screenWidth() {
        return displayWidth;
    }

    private int panelWidth() {
        // Uses the configured width, capped at the screen minus 24 dp but never below 160 dp. On a
        // 1080 px screen at density 3, the cap is max(480, 1008) = 1008 px.
        return Math.min(dp(PanelSettings.WIDTH_DP), Math.max(dp(160), screenWidth() - dp(24)));
    }

    private int centerX() {
        return (screenWidth() - params.width) / 2;
    }

    private int maxY() {
        // Reserves at least 100 dp of panel height and a 52 dp bottom band. With height 2400,
        // density 3 and a 200 px panel: 2400 − 300 − 156 = 1944.
        return Math.max(0, displayHeight
                - Math.max(panel.getHeight(), dp(100)) - dp(52));
    }

    /**
     * Recomputes width and position from settings and the saved panelX/panelY, clamped the same
     * way as dragging. The default y is 90 dp.
     */
    private void positionPanel() {
        int previousX = params.x, previousY = params.y, previousWidth = params.width;
        params.width = panelWidth();
        params.x = PanelSettings.centered(this) ? centerX() : Math.max(
                dp(8), Math.min(
                screenWidth() - params.width - dp(8),
                AppState.prefs(this).getInt("panelX", centerX())
        ));
        params.y = Math.max(0, Math.min(
                maxY(),
                AppState.prefs(this).getInt("panelY", dp(90))
        ));
        // On Android 13 only, live offers are moved so the panel avoids the card region recorded
        // in AppState, with a 12 dp gap.
        if (!demo && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            params.y = OverlayPosition.avoidCard(
                    params.y,
                    Math.max(panel.getHeight(), dp(100)),
                    maxY(),
                    AppState.imageCardTop,
                    AppState.imageCardBottom,
                    dp(12)
            );
        }
        // The layout is updated only on a real change, so the 200 ms tick does not relayout the
        // overlay every time.
        if (attached && (previousX != params.x
                || previousY != params.y
                || previousWidth != params.width)) {
            windows.updateViewLayout(panel, params);
        }
    }

    private void detach() {
        if (attached) {
            panel.animate().cancel();
            // Removal errors are ignored if the view is already gone. State is still reset below.
            try { windows.removeView(panel); } catch (IllegalArgumentException ignored) {}
            attached = false;
            maskBounds.setEmpty();
            PanelCaptureMask.hide();
            // The hide reason is "cancelled" when not running, "scene_changed" when the offer is
            // gone, and "timeout" otherwise. It is logged with how long the panel was shown.
            Diagnostics.event(this, "panel_hide",
                    !AppState.running ? "cancelled"
                            : AppState.offer == null ? "scene_changed" : "timeout",
                    SystemClock.elapsedRealtime() - panelShownAt);
        }
        // Cleared even when not attached, so AppState never keeps a stale overlay flag.
        AppState.overlayAttached = false;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display size is recomputed on rotation before repositioning, because width and clamps
        // depend on it.
        if (windows != null) refreshDisplayBounds();
        if (panel != null) positionPanel();
        if (captureEngine != null) captureEngine.configurationChanged();
    }

    @Override public void onDestroy() {
        // Captured before accessibilityMode is cleared below, so the session-stop event is logged
        // only for live sessions.
        boolean stopped = AppState.accessibilityMode;
        AppState.endSession();
        AppState.running = false;
        AppState.capturing = false;
        AppState.readerReady = false;
        RideAccessibilityService.stopReading();
        AppState.accessibilityMode = false;
        if (stopped) {
            Diagnostics.event(this, "session_stop", "ok");
            Diagnostics.flush(this, false);
        }
        if (captureEngine != null) {
            captureEngine.close();
            captureEngine = null;
        }
        // Removes the tick and expirePanel so changed() cannot run after teardown.
        handler.removeCallbacksAndMessages(null);
        detach();
        AppState.remove(this);
        AppState.running = false;
        AppState.offer = null;
        AppState.foregroundPackage = "";
        AppState.offerWindow.reset();
        AppState.status = "Monitoramento parado";
        AppState.notifyChange();
        // With a saved result, the notification is detached and reposted as non-ongoing without a
        // stop action. demo is cleared so it shows the calculation.
        if (foregroundStarted && lastCalculation != null) {
            demo = false;
            stopForeground(STOP_FOREGROUND_DETACH);
            postNotification(notification(false));
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

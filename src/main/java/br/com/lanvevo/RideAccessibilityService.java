package br.com.lanvevo;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RideAccessibilityService extends AccessibilityService {
    private static final long FIRST_POLL_MS = 60L;
    private static final long POLL_MS = 300L;
    private static final int READ_BUDGET_MS = 800;
    private static final int MAX_DEPTH = 45;
    private static final int MAX_NODES = 1_800;
    private static final int MAX_CHARACTERS = 22_000;
    private static final long HEARTBEAT_MS = 30_000L;
    private static final long DIAGNOSTIC_LOG_MS = 15_000L;

    private static volatile RideAccessibilityService instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicLong epoch = new AtomicLong();
    private final AtomicBoolean eventQueued = new AtomicBoolean();
    private final OfferTextCache directRead = new OfferTextCache();
    private final OfferTextCache semanticRead = new OfferTextCache();

    private HandlerThread thread;
    private Handler worker;
    private NotificationExpansion notificationExpansion;
    private volatile boolean reading;
    private String lastResult = "";
    private long lastHeartbeat;
    private long lastLog;
    private long scans;

    static boolean enabled(Context context) {
        ComponentName expected = new ComponentName(context, RideAccessibilityService.class);
        AccessibilityManager manager = context.getSystemService(AccessibilityManager.class);
        for (AccessibilityServiceInfo service
                : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (expected.equals(ComponentName.unflattenFromString(service.getId()))) {
                return true;
            }
        }
        return false;
    }

    static boolean connected() {
        return instance != null;
    }

    static RideAccessibilityService current() {
        return instance;
    }

    static AccessibilityNodeInfo debugRoot() {
        return null;
    }

    static boolean authorized(Context context) {
        return AppState.prefs(context).getBoolean("accessibility_images_consent_v1", false);
    }

    static WindowManager overlayWindows() {
        RideAccessibilityService service = instance;
        return service == null ? null : service.getSystemService(WindowManager.class);
    }

    static void notificationPreferenceChanged() {
        RideAccessibilityService service = instance;
        if (service != null) {
            service.filterEvents(service.reading && broad(service));
            if (service.notificationExpansion != null) {
                service.notificationExpansion.changed();
            }
        }
    }

    static void startReading() {
        RideAccessibilityService service = instance;
        if (service != null) {
            service.begin();
        }
    }

    static void stopReading() {
        RideAccessibilityService service = instance;
        if (service != null) {
            service.end();
        }
    }

    private boolean active() { return reading && AppState.running && AppState.accessibilityMode; }

    static boolean broad(Context context) {
        return AppState.prefs(context).getBoolean("all_apps_scope_v2", false);
    }

    private void filterEvents(boolean allApps) {
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                // A null package list means events arrive from every package. This is needed in
                // all-apps mode and while notification expansion is enabled; otherwise events are
                // limited to the two driver packages.
                info.packageNames = allApps || NotificationExpansion.enabled(this) ? null
                        : new String[] {"com.app99.driver", "com.ubercab.driver"};
                setServiceInfo(info);
            }
        } catch (RuntimeException ignored) { }
    }

    private final Runnable poll = () -> {
        // Removing itself first keeps exactly one poll chain alive, even when eventPoll also
        // posted one.
        worker.removeCallbacks(this.poll);
        if (active()) {
            scan();
            if (active()) worker.postDelayed(this.poll, POLL_MS);
        }
    };
    private final Runnable eventPoll = () -> {
        eventQueued.set(false);
        // Drops any scheduled poll so the event-driven scan replaces it, and the chain restarts
        // from there.
        worker.removeCallbacks(poll);
        if (active()) worker.post(poll);
    };

    private void begin() {
        // Does nothing before a worker exists, while already reading, or without consent.
        if (worker == null || reading || !authorized(this)) return;
        filterEvents(broad(this));
        reading = true;
        epoch.incrementAndGet();
        lastResult = "";
        worker.post(poll);
        AppState.readerReady = true;
        AppState.notifyChange();
    }

    private void end() {
        reading = false;
        epoch.incrementAndGet();
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
            // The caches are cleared on the worker thread, the same thread where scans use them.
            worker.post(() -> {
                directRead.clear();
                semanticRead.clear();
            });
        }
        eventQueued.set(false);
        // The narrow event filter is restored only by the live instance, not by a stale one.
        if (instance == this) filterEvents(false);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // A reconnect reuses the existing reader thread.
        if (worker == null) {
            thread = new HandlerThread("ride-accessibility-reader");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        instance = this;
        notificationExpansion = new NotificationExpansion(this);
        filterEvents(false);
        notificationExpansion.changed();
        if (AppState.running && AppState.accessibilityMode) begin();
        AppState.notifyChange();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Notification expansion is kept up to date from window changes and system UI events even
        // when reading is off.
        if (notificationExpansion != null && (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || "com.android.systemui".contentEquals(event.getPackageName() == null
                ? "" : event.getPackageName()))) {
            notificationExpansion.changed();
        }
        if (!active()) return;
        // Window-change events always trigger a scan; other events trigger one only when they come
        // from a package in scope.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOWS_CHANGED
                && ScreenScope.platform(event.getPackageName(),
                getPackageName(), broad(this)) == null) return;
        // Only one eventPoll is pending at a time. A burst of events within 60 ms produces a
        // single scan.
        if (eventQueued.compareAndSet(false, true)) {
            worker.postDelayed(eventPoll, FIRST_POLL_MS);
        }
    }

    @Override
    public void onInterrupt() { }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    /**
     * Reached from both onUnbind and onDestroy. Each step checks state, so a second call only
     * repeats end and the stop.
     */
    private void disconnect() {
        if (notificationExpansion != null) notificationExpansion.close();
        end();
        if (instance == this) instance = null;
        // The revocation is reported only while accessibility reading was running.
        if (AppState.accessibilityMode && AppState.running) {
            Diagnostics.event(this, "access_result", "access_revoked");
            AppState.accessibilityDisconnected();
        }
        stopService(new Intent(this, MonitorService.class));
        AppState.notifyChange();
    }

    private void scan() {
        long token = epoch.get();
        long started = SystemClock.elapsedRealtime();
        scans++;
        Offer accepted = null;
        String reason = "no_supported_window";
        int windows = 0;
        int nodes = 0;
        int textNodes = 0;
        int descriptions = 0;
        int groupDescriptions = 0;
        boolean noEvidence = true;
        boolean rootFallback = false;
        OfferParser.Result result = null;
        boolean allApps = broad(this);
        try {
            PowerManager power = getSystemService(PowerManager.class);
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            if (!power.isInteractive() || keyguard.isKeyguardLocked()) {
                reason = "screen_locked";
            } else {
            List<AccessibilityWindowInfo> orderedWindows = new ArrayList<>(getWindows());
            // Sorted by layer, highest first, so the topmost window is examined first.
            orderedWindows.sort(Comparator.comparingInt(AccessibilityWindowInfo::getLayer).reversed());
            Set<Integer> examinedWindows = new HashSet<>();
            try {
            for (AccessibilityWindowInfo window : orderedWindows) {
                AccessibilityNodeInfo root = window.getRoot();
                if (root == null) continue;
                try {
                    if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
                    // With all apps in scope, an active or focused window from an unsupported app
                    // ends the scan, so windows beneath it are never read.
                    if (allApps && (window.isActive() || window.isFocused())
                            && ScreenScope.platform(root.getPackageName(), getPackageName(), true) == null) {
                        reason = "no_supported_window";
                        break;
                    }
                    // With all apps in scope, a window that is not an application window is read
                    // only if it belongs to a driver app.
                    if (allApps && window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION
                            && DriverApps.platform(root.getPackageName()) == null) { continue; }
                    String offerOwner = ScreenScope.platform(root.getPackageName(),
                            getPackageName(), allApps);
                    if (offerOwner == null) continue;
                    examinedWindows.add(root.getWindowId());
                    windows++;
                    Tree tree = new Tree(started, root.getPackageName().toString());
                    tree.read(root, 0);
                    nodes += tree.nodes;
                    textNodes += tree.textNodes;
                    descriptions += tree.descriptions;
                    groupDescriptions += tree.groupDescriptions;
                    if (tree.limited) {
                        reason = "node_limit";
                        noEvidence = false;
                        break;
                    }
                    Reading reading = tree.inspect(offerOwner);
                    String text = reading.text;
                    // Blank text in all-apps mode ends the scan; otherwise the next window is
                    // tried.
                    if (text.trim().isEmpty()) {
                        reason = "no_accessible_text";
                        noEvidence = false;
                        if (allApps) break;
                        continue;
                    }
                    result = reading.parsed;
                    reason = result.reason;
                    noEvidence = !OfferParser.hasOfferEvidence(text);
                    if (result.offer != null && result.offer.complete) {
                        accepted = result.offer;
                        break;
                    }
                    // With all apps in scope only the topmost supported window is read.
                    if (allApps) break;
                } finally {
                    // Also runs for each continue and break inside this try, so every obtained
                    // root is recycled exactly once.
                    root.recycle();
                }
            }
            } finally {
                for (AccessibilityWindowInfo window : orderedWindows) {
                    window.recycle();
                }
            }
            // Falls back to the active window's root only when nothing complete was found, no
            // window was already read in all-apps mode, and the node limit was not hit. Windows
            // examined above are skipped by id.
            if (accepted == null && !(allApps && windows > 0) && !"node_limit".equals(reason)) {
                AccessibilityNodeInfo active = getRootInActiveWindow();
                if (active != null) {
                    try {
                        String activeOwner = ScreenScope.platform(active.getPackageName(),
                                getPackageName(), allApps);
                        if (activeOwner != null && !examinedWindows.contains(active.getWindowId())) {
                            rootFallback = true;
                            windows++;
                            Tree tree = new Tree(started, active.getPackageName().toString());
                            tree.read(active, 0);
                            nodes += tree.nodes;
                            textNodes += tree.textNodes;
                            descriptions += tree.descriptions;
                            groupDescriptions += tree.groupDescriptions;
                            if (tree.limited) {
                                reason = "node_limit";
                                noEvidence = false;
                            } else {
                                Reading reading = tree.inspect(activeOwner);
                                String text = reading.text;
                                result = reading.parsed;
                                reason = text.trim().isEmpty() ? "no_accessible_text" : result.reason;
                                // Blank text is not counted as missing offer evidence.
                                noEvidence = !text.trim().isEmpty() && !OfferParser.hasOfferEvidence(text);
                                if (result.offer != null && result.offer.complete) accepted = result.offer;
                            }
                        }
                    } finally {
                        active.recycle();
                    }
                }
            }
            }
        } catch (RuntimeException ignored) {
            reason = "runtime";
            noEvidence = false;
        }
        // -2 marks a scan that produced no parse result at all.
        long offerCents = result == null ? -2L : result.offerCents;
        long elapsed = SystemClock.elapsedRealtime() - started;
        String resultSignature = reason + "|" + (result == null ? ""
                : result.fares + ":" + result.distances + ":" + result.times);
        // begin and end both bump the epoch, so a scan that started before a stop or restart
        // publishes nothing.
        if (!active() || token != epoch.get()) return;
        // Logs when the outcome signature changes, and otherwise at most once every 15 seconds.
        if (!resultSignature.equals(lastResult)
                || started - lastLog >= DIAGNOSTIC_LOG_MS) {
            lastResult = resultSignature;
            lastLog = started;
            Diagnostics.event(this, "access_result", reason, elapsed, scans,
                    result == null ? 0L : result.fares,
                    result == null ? 0L : result.distances,
                    result == null ? 0L : result.times,
                    -1L, -1L, -1L, -1L, nodes, windows, textNodes,
                    descriptions, groupDescriptions, rootFallback ? 1 : 0);
        }
        // The heartbeat and update check run at most once every 30 seconds, measured from scan
        // start times.
        if (started - lastHeartbeat >= HEARTBEAT_MS) {
            lastHeartbeat = started;
            Diagnostics.event(this, "heartbeat", "ok", elapsed, scans, -1L, -1L, -1L,
                    AppState.overlayAttached ? 1L : 0L, AppState.capturing ? 1L : 0L, 1L);
            UpdateManager.check(this, false, null);
        }
        String finalReason = reason;
        Offer finalOffer = accepted;
        boolean finalNoEvidence = noEvidence;
        main.post(() -> {
            // Checked again on the main thread because end can run between the post and its
            // execution.
            if (!active() || token != epoch.get()) return;
            AppState.readerReady = true;
            boolean locked = "screen_locked".equals(finalReason);
            AppState.accessibilityResult(finalOffer, started, "no_accessible_text".equals(finalReason)
                    ? "Esta tela não disponibilizou texto. A leitura combinada tentará reconhecer a imagem."
                    : !allApps ? "Aguardando oferta acessível da 99 ou Uber"
                    : "Aguardando um padrão de oferta na tela",
                    finalNoEvidence, locked, offerCents);
        });
    }

    private static final class Reading {
        final String text;
        final OfferParser.Result parsed;

        Reading(String text, String platform, OfferTextCache cache) {
            this.text = text;
            parsed = cache.inspect(text, platform, "Acessibilidade do Android");
        }

        boolean complete() { return parsed.offer != null && parsed.offer.complete; }

        int evidence() { return parsed.fares + parsed.distances + parsed.times; }
    }

    private final class Tree {
        final long started;
        final String rootOwner;
        final ScreenLines lines = new ScreenLines();
        final ScreenLines semantic = new ScreenLines();
        int nodes;
        int characters;
        int textNodes;
        int descriptions;
        int groupDescriptions;
        boolean limited;

        Tree(long started, String rootOwner) {
            this.started = started;
            this.rootOwner = rootOwner;
        }

        /**
         * Direct lines are parsed first. The semantic text is parsed only if it differs, and wins
         * when it is complete, carries more evidence, or the direct text is blank. For example,
         * direct evidence 1 fare plus 1 distance (2) loses to semantic evidence 1 fare, 1 distance
         * and 1 time (3).
         */
        Reading inspect(String platform) {
            Reading stable = new Reading(lines.text(), platform, directRead);
            if (stable.complete()) return stable;
            String structural = semantic.text();
            if (structural.equals(stable.text)) return stable;
            Reading fallback = new Reading(structural, platform, semanticRead);
            return fallback.complete()
                    || fallback.evidence() > stable.evidence()
                    || stable.text.trim().isEmpty() ? fallback : stable;
        }

        /**
         * Walks one subtree into both line sets and returns true when this subtree was cut short
         * or had a node skipped (limit hit, password or editable field, or a node owned by another
         * package). The flag propagates up so ancestors know their subtree was not fully read.
         */
        boolean read(AccessibilityNodeInfo node, int depth) {
            if (limited) return true;
            // The node is counted before any check, so the node that crosses a limit is counted
            // but never read. Once limited is set, every later call returns at once.
            if (++nodes > MAX_NODES || depth > MAX_DEPTH
                    || characters > MAX_CHARACTERS
                    || SystemClock.elapsedRealtime() - started > READ_BUDGET_MS) {
                limited = true;
                return true;
            }
            // Password and editable fields are skipped along with their whole subtree.
            if (node.isPassword() || node.isEditable()) return true;
            // Nodes owned by another package are skipped with their subtree, so embedded foreign
            // content is not mixed into this window's text.
            if (!ScreenScope.sameOwner(node.getPackageName(), rootOwner)) return true;
            int children = node.getChildCount();
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            String label = null;
            // Invisible nodes add no text, but their children are still walked.
            if (node.isVisibleToUser()) {
            CharSequence text = node.getText();
            CharSequence description = node.getContentDescription();
            String owned = text == null || text.length() == 0 ? null : text.toString();
            label = description == null || description.length() == 0 ? null : description.toString();
            if (owned != null) textNodes++;
            if (label != null) {
                descriptions++;
                if (children > 0) groupDescriptions++;
            }
            characters += (owned == null ? 0 : owned.length()) + (label == null ? 0 : label.length());
            // Checked again after adding this node's text, so a node that pushes the total past
            // 22,000 characters adds no lines.
            if (characters > MAX_CHARACTERS) {
                limited = true;
                return true;
            }
            if (!bounds.isEmpty()) {
                if (owned != null) {
                    lines.add(owned, bounds);
                    semantic.addSemantic(owned, bounds);
                } else if (children == 0 && label != null) {
                    lines.add(label, bounds);
                }
            }
            }
            boolean ownByChild = false;
            for (int i = 0; i < children && !limited; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null) continue;
                try {
                    ownByChild |= read(child, depth + 1);
                } finally {
                    child.recycle();
                }
            }
            // A description is added to the semantic lines only after the children, and only when
            // no descendant was skipped or cut off, so it sits after the children's text.
            if (!limited && !ownByChild && label != null && !bounds.isEmpty()) {
                semantic.addSemantic(label, bounds);
            }
            return ownByChild;
        }
    }
}

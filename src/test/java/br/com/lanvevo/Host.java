package br.com.lanvevo;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's part in the tests: the accessibility service, driver app windows, time. */
final class Host {
    private static ServiceController<RideAccessibilityService> accessibility;
    private static ServiceController<MonitorService> monitor;
    private static final List<MonitorService> ended = new ArrayList<>();
    private static int startId;

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user switches the service on in Android's accessibility settings. */
    static void enableAccessibility() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The list entry carries the service's component name, which is set through reflection.
        ReflectionHelpers.callInstanceMethod(info, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class,
                        new ComponentName(app(), RideAccessibilityService.class)));
        shadowOf(app().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(List.of(info));
    }

    /** Android creates and connects the enabled service. */
    static RideAccessibilityService connectAccessibility() {
        enableAccessibility();
        // The service connects with no window on screen.
        Screen.window = () -> null;
        accessibility = Robolectric.buildService(RideAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        return accessibility.get();
    }

    /** The user consents in the dashboard's dialog. */
    static void consent() {
        AppState.prefs(app()).edit().putBoolean("accessibility_images_consent_v1", true).apply();
    }

    /** Android ends the services a test left running, so the next test starts afresh. */
    static void shutDown() {
        // Destroys the services, then idles the main looper so their pending posts run before the
        // next test.
        if (monitorRunning()) monitor.destroy();
        if (accessibility != null) accessibility.destroy();
        monitor = null;
        accessibility = null;
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** A window of the given app whose nodes show the lines top to bottom. */
    static AccessibilityWindowInfo window(int id, String packageName, String... lines) {
        AccessibilityNodeInfo root = node(packageName, null, new Rect(0, 0, 1080, 2400));
        for (int i = 0; i < lines.length; i++) {
            shadowOf(root).addChild(node(packageName, lines[i], new Rect(40, 1200 + i * 80, 1040, 1260 + i * 80)));
        }
        return window(id, root);
    }

    /** An active application window over the whole screen, with the given tree of nodes. */
    static AccessibilityWindowInfo window(int id, AccessibilityNodeInfo root) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setActive(true);
        shadowOf(window).setLayer(1);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, 1080, 2400));
        shadowOf(window).setRoot(root);
        // Links the root back to its window, so code that climbs from a node finds the window.
        shadowOf(root).setAccessibilityWindowInfo(window);
        return window;
    }

    static AccessibilityNodeInfo node(String packageName, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        return node;
    }

    /** The screen now shows this window, or none; Android hands out fresh copies at each call. */
    static void show(Supplier<AccessibilityWindowInfo> window) {
        Screen.window = window;
    }

    /** The service's view of the screen, as Android gives it: new objects at every call. */
    @Implements(AccessibilityService.class)
    public static class Screen extends ShadowAccessibilityService {
        /**
         * Volatile, because tests swap the supplier while the service may read it from another
         * thread.
         */
        static volatile Supplier<AccessibilityWindowInfo> window = () -> null;

        @Implementation
        @Override
        protected List<AccessibilityWindowInfo> getWindows() {
            AccessibilityWindowInfo current = window.get();
            if (current == null) return new ArrayList<>();
            // Sealed before being handed out, as Android does, so a setter called by the service
            // throws here too.
            seal(current.getRoot());
            // Returns a mutable copy.
            return new ArrayList<>(List.of(current));
        }

        @Implementation
        @Override
        protected AccessibilityNodeInfo getRootInActiveWindow() {
            AccessibilityWindowInfo current = window.get();
            return current == null ? null : seal(current.getRoot());
        }

        /** Nodes reach a service sealed, read-only. */
        private static AccessibilityNodeInfo seal(AccessibilityNodeInfo node) {
            for (int i = 0; i < node.getChildCount(); i++) seal(node.getChild(i));
            ReflectionHelpers.callInstanceMethod(node, "setSealed",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            return node;
        }
    }

    /** Taps the view that shows the text, as the user would. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        // Idles first so pending layout and posts are done, and again after the click so its
        // effects run.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> found = found(root, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("Nada mostra " + text);
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views below root whose text or description (flags) holds the given text. */
    static List<View> found(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        return found;
    }

    /** Android runs the service the app last asked to start or to stop, as the system would. */
    static MonitorService runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) throw new AssertionError("Nenhum serviço foi iniciado");
        // A new service is built when none exists or the last one was destroyed. Otherwise the
        // intent goes to the running instance, as Android reuses it.
        if (monitor == null || ended.contains(monitor.get())) {
            monitor = Robolectric.buildService(MonitorService.class, intent).create();
        } else {
            monitor.withIntent(intent);
        }
        // startId keeps rising across services and is never reused.
        monitor.startCommand(0, ++startId);
        endIfStopped();
        return monitor.get();
    }

    /** A service that stopped itself is destroyed by Android. */
    private static void endIfStopped() {
        // Destroyed instances stay in ended, so a later start builds a fresh service.
        if (monitor != null && !ended.contains(monitor.get()) && shadowOf(monitor.get()).isStoppedBySelf()) {
            ended.add(monitor.get());
            monitor.destroy();
        }
    }

    static MonitorService monitor() {
        return monitor.get();
    }

    static boolean monitorRunning() {
        return monitor != null && !ended.contains(monitor.get());
    }

    /** The offer panel the service has added to the accessibility overlay, or null. */
    static OfferPanel panel() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view instanceof OfferPanel) return (OfferPanel) view;
        }
        return null;
    }

    /** Lets time pass, with the main thread and the app's own threads at work. */
    static void advance(long millis) {
        // Time moves in 50 ms steps. advance(120) runs steps at 0, 50 and 100, which is 150 ms in
        // all.
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A 5 ms real sleep in each step lets the app's background threads make progress.
            pause();
            endIfStopped();
        }
    }

    /** Lets time pass until the condition holds, for up to 20 s of real time. */
    static void await(BooleanSupplier condition) {
        // The 20 s limit counts wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Condição não alcançada");
            advance(50);
        }
        // A final idle runs whatever the condition's last step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }
}

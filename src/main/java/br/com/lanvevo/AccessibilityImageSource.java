/*
 * Decides whether the active screen may be captured, takes a screenshot through the accessibility
 * service, and returns a software bitmap with sensitive regions painted black. target() checks the
 * service, the running flag, that the screen is on and unlocked, that no keyboard window is shown
 * and that ScreenScope accepts the active window's package. It then walks the node tree to collect
 * rectangles to hide. request() captures the image, and copy() turns the result into an ARGB_8888
 * bitmap and blacks out those rectangles. The Target carries the window id, owner, bounds and
 * areas from target() into copy(), which also writes capturedHeight and, before Android 14,
 * panelMask.
 */
package br.com.lanvevo;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/** Localiza a janela da corrida e cobre as areas protegidas da captura. */
final class AccessibilityImageSource {
    /**
     * Describes the window chosen for one capture. The final fields are fixed by target(), while
     * copy() later fills capturedHeight and, on older releases, replaces panelMask, which stays
     * null for targets from currentTarget().
     */
    static final class Target {
        final RideAccessibilityService service;
        final int window;
        final String owner;
        final Rect bounds;
        final List<Rect> protectedAreas;
        PanelCaptureMask.Snapshot panelMask;
        int capturedHeight;

        Target(RideAccessibilityService service, int window, String owner,
               Rect bounds, List<Rect> protectedAreas) {
            this.service = service;
            this.window = window;
            this.owner = owner;
            this.bounds = bounds;
            this.protectedAreas = protectedAreas;
        }

        /**
         * Compares the service by identity and the window id, owner and bounds by value.
         * protectedAreas, panelMask and capturedHeight are ignored, so targets with different
         * masks still count as the same window.
         */
        boolean same(Target other) {
            return other != null && service == other.service &&
                    window == other.window && owner.equals(other.owner) &&
                    bounds.equals(other.bounds);
        }
    }

    /**
     * Full lookup that also walks the node tree for protected areas and takes a panel mask
     * snapshot.
     */
    static Target target() {
        return target(true);
    }

    /** Recalcula a janela sem coletar a mascara. */
    static Target currentTarget() {
        return target(false);
    }

    /**
     * Returns null whenever capture must not happen or the lookup fails. That covers no service,
     * not running or not authorized, screen off, keyguard locked, an input method window present,
     * a root package ScreenScope rejects, no non-empty application window for the root, a tree
     * walk that hit its limits, or any RuntimeException from the accessibility calls.
     */
    private static Target target(boolean includePanel) {
        RideAccessibilityService service = RideAccessibilityService.current();
        if (service == null || !AppState.running ||
                !RideAccessibilityService.authorized(service)) return null;
        PowerManager power = service.getSystemService(PowerManager.class);
        if (!power.isInteractive()) return null;
        KeyguardManager keyguard = service.getSystemService(KeyguardManager.class);
        if (keyguard.isKeyguardLocked()) return null;

        // Starts as an empty list so the finally block can iterate it even if getWindows() throws.
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        AccessibilityNodeInfo root = null;
        try {
            windows = service.getWindows();
            // Teclado aberto: nao captura.
            for (AccessibilityWindowInfo info : windows) {
                if (info.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                    return null;
                }
            }
            root = service.getRootInActiveWindow();
            if (root == null || ScreenScope.platform(root.getPackageName(),
                    service.getPackageName(), true) == null) {
                return null;
            }
            String owner = root.getPackageName().toString();
            Rect bounds = null;
            // Bounds come only from the window whose id matches the root and whose type is
            // TYPE_APPLICATION. The loop stops at that window, and an empty rectangle leaves
            // bounds null, so the method returns null.
            for (AccessibilityWindowInfo info : windows) {
                if (info.getId() == root.getWindowId() &&
                        info.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                    Rect candidate = new Rect();
                    info.getBoundsInScreen(candidate);
                    if (!candidate.isEmpty()) bounds = candidate;
                    break;
                }
            }
            if (bounds == null) return null;
            MaskCollector collector = new MaskCollector(owner);
            // Without includePanel the walk is skipped, so limited stays false and protectedAreas
            // stays empty.
            if (includePanel) collector.collect(root, 0);
            // A truncated walk may have missed password or foreign nodes, so the whole target is
            // refused rather than captured with an incomplete mask.
            if (collector.limited) return null;
            Target target = new Target(service, root.getWindowId(), owner, bounds,
                    collector.areas);
            if (includePanel) {
                target.panelMask = PanelCaptureMask.snapshot();
            }
            return target;
        } catch (RuntimeException error) {
            return null;
        } finally {
            // The root and each window info are recycled on every exit path, including the early
            // returns inside try.
            if (root != null) root.recycle();
            for (AccessibilityWindowInfo value : windows) value.recycle();
        }
    }

    /**
     * Depth-first walk that records screen rectangles to black out. It sets limited and stops once
     * it has visited more than 1,800 nodes, gone deeper than 45 levels, or run more than 250 ms
     * since construction.
     */
    private static final class MaskCollector {
        final List<Rect> areas = new ArrayList<>();
        final String owner;
        final long started = SystemClock.elapsedRealtime();
        int count;
        boolean limited;

        MaskCollector(String owner) {
            this.owner = owner;
        }

        void collect(AccessibilityNodeInfo node, int depth) {
            if (limited) return;
            count++;
            // The count grows before the check, so node number 1,801 trips the limit; depth starts
            // at 0 from target().
            if (count > 1_800 || depth > 45 ||
                    SystemClock.elapsedRealtime() - started > 250L) {
                limited = true;
                return;
            }
            // A password field, an editable field, or a node whose package differs from the window
            // owner is recorded as one rectangle and its subtree is not visited.
            if (node.isPassword() || node.isEditable() ||
                    !ScreenScope.sameOwner(node.getPackageName(), owner)) {
                Rect area = new Rect();
                node.getBoundsInScreen(area);
                if (!area.isEmpty()) areas.add(area);
                return;
            }
            for (int index = 0; index < node.getChildCount(); index++) {
                // Rechecked after each child, so a limit hit deep in one branch ends the walk at
                // every level.
                if (limited) return;
                AccessibilityNodeInfo child = node.getChild(index);
                if (child == null) continue;
                // Each child from getChild is recycled after its subtree is walked, even if
                // collect throws.
                try {
                    collect(child, depth + 1);
                } finally {
                    child.recycle();
                }
            }
        }
    }

    /**
     * On Android 14 and later only the target window is captured, so the bitmap spans just
     * target.bounds. Earlier releases capture the whole default display, which copy() compensates
     * for. The callback runs on the service's main executor.
     */
    static void request(Target target, AccessibilityService.TakeScreenshotCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            target.service.takeScreenshotOfWindow(target.window,
                    target.service.getMainExecutor(), callback);
        } else {
            target.service.takeScreenshot(Display.DEFAULT_DISPLAY,
                    target.service.getMainExecutor(), callback);
        }
    }

    /** Copia o hardware buffer para software e cobre as areas protegidas. */
    static Bitmap copy(AccessibilityService.ScreenshotResult result, Target target) {
        HardwareBuffer buffer = result.getHardwareBuffer();
        Bitmap hardware = null;
        Bitmap output = null;
        try {
            hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            if (hardware == null) return null;
            target.capturedHeight = hardware.getHeight();
            // A hardware bitmap cannot be drawn on, so a mutable ARGB_8888 copy receives the black
            // rectangles.
            output = hardware.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            boolean android14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
            // On Android 14 window bounds are scaled to bitmap pixels; a 1080x2000 window captured
            // as 540x1000 gives 0.5 on both axes.
            float scaleX = android14
                    ? output.getWidth() / (float) target.bounds.width() : 1f;
            float scaleY = android14
                    ? output.getHeight() / (float) target.bounds.height() : 1f;
            if (!android14) {
                // Antes do Android 14 a captura cobre a tela inteira.
                WindowManager windows = target.service.getSystemService(WindowManager.class);
                // Older captures are full screen, so the scales come from the maximum window
                // bounds. A target from top 200 to bottom 1400 on a 2400-tall screen captured at
                // 1200 pixels maps to rows 100 to 700.
                Rect screen = windows.getMaximumWindowMetrics().getBounds();
                scaleX = output.getWidth() / (float) screen.width();
                scaleY = output.getHeight() / (float) screen.height();
                float left = target.bounds.left * scaleX;
                float top = target.bounds.top * scaleY;
                float right = target.bounds.right * scaleX;
                float bottom = target.bounds.bottom * scaleY;
                // Mantem apenas a faixa da corrida visivel no Android antigo.
                canvas.drawRect(0f, 0f, output.getWidth(), top, paint);
                canvas.drawRect(0f, bottom, output.getWidth(),
                        output.getHeight(), paint);
                canvas.drawRect(0f, top, left, bottom, paint);
                canvas.drawRect(right, top, output.getWidth(), bottom, paint);
                // PanelCaptureMask.apply receives the earlier snapshot, and its return value
                // replaces target.panelMask; this only happens on older releases.
                target.panelMask = PanelCaptureMask.apply(
                        output, output.getWidth(), output.getHeight(), target.panelMask);
            }
            // Protected areas are in screen coordinates. On Android 14 they are shifted by the
            // window origin before scaling, so an area at left 300 in a window at left 100 with
            // scale 0.5 starts at x 100. On older releases they are only scaled.
            for (Rect area : target.protectedAreas) {
                canvas.drawRect((area.left - (android14 ? target.bounds.left : 0)) * scaleX,
                        (area.top - (android14 ? target.bounds.top : 0)) * scaleY,
                        (area.right - (android14 ? target.bounds.left : 0)) * scaleX,
                        (area.bottom - (android14 ? target.bounds.top : 0)) * scaleY, paint);
            }
            return output;
        } catch (RuntimeException error) {
            // On failure the partly drawn output is freed before the error propagates, so callers
            // never receive it.
            if (output != null) output.recycle();
            throw error;
        } finally {
            // The wrapper is recycled and the result's buffer closed on every path, including a
            // null wrap, so callers must not use the buffer after copy().
            if (hardware != null) hardware.recycle();
            buffer.close();
        }
    }

    private AccessibilityImageSource() {
    }
}

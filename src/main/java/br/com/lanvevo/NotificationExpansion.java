/*
 * Expands this app's own notification card while the system notification shade is open, working
 * through an accessibility service. Callers report window changes through changed(), which folds
 * them into one delayed inspect() on the main thread; close() cancels that and resets the
 * per-window state. inspect() checks the preference, screen and lock state, and that the active
 * window is the visible system UI shade, then walks up from the card looking for an expand or
 * collapse action, acting at most once per window id. The static debug fields record the last
 * outcome and a running count of expansions.
 */
package br.com.lanvevo;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import java.util.Locale;

final class NotificationExpansion {
  private static final String SYSTEM_UI = "com.android.systemui";
  private static final String KEY = "notification_expansion_v1";

  private final AccessibilityService service;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable inspect = this::inspect;
  private boolean queued;
  /**
   * Set after an attempt or an already-expanded finding so later inspections of the same window do
   * nothing; cleared when the window id changes or close() runs.
   */
  private boolean handled;
  /**
   * -1 marks that no window has been inspected yet.
   */
  private int window = -1;
  static volatile int debugExpansions;
  static volatile String debugState = "disabled";

  NotificationExpansion(AccessibilityService service) {
    this.service = service;
  }


  static boolean enabled(Context context) {
    return AppState.prefs(context).getBoolean(KEY, false);
  }

  static void setEnabled(Context context, boolean enabled) {
    AppState.prefs(context).edit().putBoolean(KEY, enabled).apply();
    RideAccessibilityService.notificationPreferenceChanged();
  }

  void changed() {
    if (!enabled(service)) {
      close();
      debugState = "disabled";
      return;
    }
    // While one inspection is pending, further calls add nothing, so a burst of events leads to a
    // single inspect() 100 ms after the first call.
    if (!queued) {
      queued = true;
      handler.postDelayed(inspect, 100);
    }
  }

  void close() {
    handler.removeCallbacks(inspect);
    queued = false;
    handled = false;
    window = -1;
  }

  private void inspect() {
    queued = false;
    if (!enabled(service)) {
      close();
      debugState = "disabled";
      return;
    }
    PowerManager power = service.getSystemService(PowerManager.class);
    KeyguardManager keyguard = service.getSystemService(KeyguardManager.class);
    // Does nothing while the screen is off or the keyguard is locked, and resets so the next shade
    // session starts fresh.
    if (!power.isInteractive() || keyguard.isKeyguardLocked()) {
      close();
      debugState = "locked";
      return;
    }
    AccessibilityNodeInfo root = null, child = null, expand = null, current = null;
    try {
      root = service.getRootInActiveWindow();
      CharSequence packageName = root == null ? "" : root.getPackageName();
      if (root == null || !SYSTEM_UI.contentEquals(packageName == null ? "" : packageName) || !root.isVisibleToUser()) {
        close();
        debugState = "outside_shade";
        return;
      }
      // A different window id means a new shade session, so an earlier handled result no longer
      // applies.
      if (window != root.getWindowId()) {
        handled = false;
        window = root.getWindowId();
      }
      if (handled) return;
      // Drops cached node data so the refresh and searches below see the live tree; a failed
      // refresh means the window went away.
      service.clearCachedSubtree(root);
      if (!root.refresh()) {
        debugState = "window_changed";
        return;
      }
      child = visible(root, service.getPackageName() + ":id/notification_border");
      if (child == null) {
        debugState = "no_own_card";
        return;
      }
      // Expansion is skipped while LastCalculation has nothing saved.
      if (LastCalculation.load(service) == null) {
        debugState = "no_saved_result";
        return;
      }
      current = AccessibilityNodeInfo.obtain(child);
      // Climbs at most nine levels from the card toward the root, stopping at a scrollable node or
      // a shade container so the search stays inside the notification row. A collapse action means
      // the row is already open, and an expand action is performed directly. Along the way the
      // first visible expand button under any ancestor is kept as a fallback.
      for (int i = 0; current != null && i < 9; i++) {
        if (!current.refresh()) {
          debugState = "window_changed";
          return;
        }
        String id = current.getViewIdResourceName();
        if (current.isScrollable()
            || "com.android.systemui:id/notification_stack_scroller".equals(id)
            || "com.android.systemui:id/notification_container_parent".equals(id)
            || "com.android.systemui:id/notification_panel".equals(id)) break;
        if (hasAction(current, AccessibilityAction.ACTION_COLLAPSE.getId())) {
          handled = true;
          debugState = "already_expanded";
          return;
        }
        if (hasAction(current, AccessibilityAction.ACTION_EXPAND.getId())) {
          handled = true;
          if (current.performAction(AccessibilityAction.ACTION_EXPAND.getId())) {
            debugExpansions++;
            debugState = "expanded";
          } else debugState = "action_unavailable";
          return;
        }
        if (expand == null) expand = visible(current, "android:id/expand_button");
        AccessibilityNodeInfo parent = current.getParent();
        // Each ancestor is recycled once its parent is taken, so only one is held at a time.
        current.recycle();
        current = parent;
      }
      // Fallback path: clicks the expand button, reading its content description in English or
      // Portuguese to tell an expand control from a collapse control.
      if (expand == null || !expand.refresh() || !expand.isEnabled() || !hasAction(expand, AccessibilityAction.ACTION_CLICK.getId())) {
        debugState = "action_unavailable";
        return;
      }
      // A null description becomes the text "null", which matches neither list and ends as
      // action_unavailable.
      String description = String.valueOf(expand.getContentDescription()).toLowerCase(Locale.ROOT);
      if (description.contains("recolher") || description.contains("contrair") || description.contains("collapse")
          || description.contains("mostrar menos") || description.contains("show less")) {
        handled = true;
        debugState = "already_expanded";
        return;
      }
      if (description.contains("expand") || description.contains("mostrar mais") || description.contains("show more")) {
        handled = true;
        if (expand.performAction(AccessibilityAction.ACTION_CLICK.getId())) {
          debugExpansions++;
          debugState = "expanded";
        } else debugState = "action_unavailable";
      } else debugState = "action_unavailable";
    } catch (RuntimeException ignored) {
      // Node calls can throw once the window disappears, so this is treated like a failed refresh.
      debugState = "window_changed";
    } finally {
      // Every node obtained in this method is recycled here on each exit path, including the early
      // returns.
      if (current != null) current.recycle();
      if (expand != null) expand.recycle();
      if (child != null) child.recycle();
      if (root != null) root.recycle();
    }
  }

  private static boolean hasAction(AccessibilityNodeInfo node, int id) {
    for (AccessibilityAction action : node.getActionList()) {
      if (action.getId() == id) return true;
    }
    return false;
  }

  /**
   * Returns the first visible node with the given view id and recycles the other matches; if the
   * id lookup finds none visible, it falls back to a bounded depth-first walk. The caller owns and
   * must recycle the result.
   */
  static AccessibilityNodeInfo visible(AccessibilityNodeInfo root, String id) {
    AccessibilityNodeInfo found = null;
    for (AccessibilityNodeInfo node : root.findAccessibilityNodeInfosByViewId(id)) {
      if (found == null && node.isVisibleToUser()) found = node;
      else node.recycle();
    }
    return found != null ? found : findId(root, id, 0, new int[]{0}, SystemClock.elapsedRealtime() + 200);
  }

  private static AccessibilityNodeInfo findId(AccessibilityNodeInfo node, String id, int depth, int[] visited, long deadline) {
    // Gives up after 400 visited nodes, a depth above 35 or 200 ms; visited is a one-element array
    // so the count is shared across the whole recursion.
    if (++visited[0] > 400 || depth > 35 || SystemClock.elapsedRealtime() > deadline) return null;
    // Returns a copy because the caller recycles this node right after the recursive call.
    if (id.equals(node.getViewIdResourceName()) && node.isVisibleToUser()) return AccessibilityNodeInfo.obtain(node);
    for (int i = 0; i < node.getChildCount(); i++) {
      AccessibilityNodeInfo child = node.getChild(i);
      if (child == null) continue;
      AccessibilityNodeInfo found;
      try {
        found = findId(child, id, depth + 1, visited, deadline);
      } finally {
        child.recycle();
      }
      if (found != null) return found;
      if (visited[0] > 400 || SystemClock.elapsedRealtime() > deadline) return null;
    }
    return null;
  }
}

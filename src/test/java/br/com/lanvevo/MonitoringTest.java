/*
 * Drives monitoring end to end under Robolectric. Before each test, the notification permission is
 * granted, consent is recorded, the accessibility service is connected and the dashboard is
 * opened. Each test then taps dashboard buttons and feeds window contents through Host. Its
 * assertions read the shared AppState fields, saved preferences, the floating OfferPanel and the
 * posted notifications. Host.advance moves the clock so timers fire, and Host.await waits for work
 * that finishes later.
 */
package br.com.lanvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.view.WindowManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The monitoring jobs, from the dashboard's start through the code as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Screen.class)
public class MonitoringTest {
    /**
     * A complete Uber offer: fare 15,50, a pickup leg of 8 min and 2,1 km and a trip of 20 min and
     * 9,3 km, so 11,4 km and 28 min in all; the parser tests reuse it.
     */
    static final String[] UBER = {"UberX", "R$ 15,50", "4,95 ★", "8 min (2,1 km) de distância",
            "Viagem: 20 min (9,3 km)", "Aceitar"};

    private RideAccessibilityService service;
    private MainActivity dashboard;

    @Before
    public void enableAndStart() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.consent();
        service = Host.connectAccessibility();
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /**
     * The tap leaves a started service pending, and Host.runStartedService runs it so monitoring
     * is on before any window is shown.
     */
    private void start() {
        Host.tap(dashboard, "Iniciar monitoramento");
        Host.runStartedService();
    }

    /**
     * Panel figures are matched by content description, which the expected strings show as label,
     * value and signal colour, such as Ganho por km: 1,36, RED.
     */
    private static boolean shows(View view, String text) {
        return !Host.found(view, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).isEmpty();
    }

    @Test
    public void readsAnOfferFromTextAndShowsItInThePanel() {
        start();
        assertTrue(AppState.running);
        Host.show(() -> Host.window(7, "com.ubercab.driver", UBER));
        Host.await(() -> Host.panel() != null);
        OfferPanel panel = Host.panel();
        assertEquals("Oferta identificada", AppState.status);
        // 1,36 is 15,50 / 11,4 km and 33,21 is 15,50 / 28 min × 60; the test expects the first
        // red, the second yellow and the 4,95 rating green.
        assertTrue(shows(panel, "Ganho por km: 1,36, RED"));
        assertTrue(shows(panel, "Ganho por hora: 33,21, YELLOW"));
        assertTrue(shows(panel, "Nota do passageiro: 4,95, GREEN"));
        // The panel's last child must be the countdown, and it must be visible.
        assertEquals(View.VISIBLE, panel.getChildAt(panel.getChildCount() - 1).getVisibility());
        assertTrue(panel.getChildAt(panel.getChildCount() - 1) instanceof CountdownView);
        // Once the window is gone, 1,5 s is enough for the offer to be cleared and the panel
        // removed.
        Host.show(() -> null);
        Host.advance(1500);
        assertNull(AppState.offer);
        assertNull(Host.panel());
        Host.tap(dashboard, "Parar monitoramento");
        Host.runStartedService();
        assertFalse(Host.monitorRunning());
        assertEquals("Monitoramento parado", AppState.status);
    }

    @Test
    public void thePanelClosesWhenItsTimeRunsOut() {
        start();
        Host.show(() -> Host.window(7, "com.ubercab.driver", UBER));
        Host.await(() -> Host.panel() != null);
        // 7,5 s after the offer appeared the panel has closed while the offer is still held, so
        // the panel's own time ran out, not the offer's presence.
        Host.advance(7_500);
        assertNotNull(AppState.offer);
        assertNull(Host.panel());
    }

    @Test
    public void theImageReaderWarmsUpAndAFailedCaptureLeavesTextReading() {
        // Diagnostics are switched on with the next send set to the largest time, so events stay
        // in the stored queue where queue() can read them.
        Diagnostics.prefs(Host.app()).edit().putBoolean("enabled", true)
                .putLong("next_send", Long.MAX_VALUE).commit();
        start();
        // The driver app shows a window with no text, so the image is needed.
        Host.show(() -> Host.window(7, "com.app99.driver"));
        // The reader must report being ready and then a capture failing with reason runtime;
        // capturing stays on, and a later text offer must still reach the panel.
        Host.await(() -> queue().contains("\"reader_ready\"") && queue().contains("\"capture_error\",\"reason\":\"runtime\""));
        assertTrue(AppState.capturing);
        Host.show(() -> Host.window(7, "com.ubercab.driver", UBER));
        Host.await(() -> Host.panel() != null);
    }

    private static String queue() {
        return Diagnostics.prefs(Host.app()).getString("queue", "");
    }

    @Test
    public void thePanelMovesByDragCollapsesByTapAndOpensItsSettingsByLongPress() throws Exception {
        start();
        Host.show(() -> Host.window(7, "com.ubercab.driver", UBER));
        Host.await(() -> Host.panel() != null);
        OfferPanel panel = Host.panel();
        // Dragging from y 100 to y 250 moves the panel 150 px down, and that new top must be saved
        // as panelY along with panel_centered.
        int top = ((WindowManager.LayoutParams) panel.getLayoutParams()).y;
        touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(panel, MotionEvent.ACTION_MOVE, 100, 250);
        touch(panel, MotionEvent.ACTION_UP, 100, 250);
        assertEquals(top + 150, AppState.prefs(Host.app()).getInt("panelY", -1));
        assertTrue(AppState.prefs(Host.app()).getBoolean("panel_centered", false));

        assertTrue(shown(panel, "28 min"));
        // A tap without movement collapses the panel, so the trip time 28 min is no longer shown.
        touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(panel, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(shown(panel, "28 min"));

        touch(panel, MotionEvent.ACTION_DOWN, 100, 100);
        // Every event built by touch carries time zero, so only this real 700 ms pause turns the
        // press into a long press. That long press must open the dashboard with the
        // open_panel_settings extra.
        Thread.sleep(700);
        touch(panel, MotionEvent.ACTION_UP, 100, 100);
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("open_panel_settings", false));
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling the main looper runs whatever the touch posted before the next assertion is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(View view, String text) {
        List<View> found = Host.found(view, text, View.FIND_VIEWS_WITH_TEXT);
        // A collapsed panel may still hold the text, so the first match must also be shown on
        // screen.
        return !found.isEmpty() && found.get(0).isShown();
    }

    @Test
    public void anExampleShowsForThePanelsDurationThenStops() {
        Host.tap(dashboard, "Testar o painel");
        // Item 2 of the example list is picked, and a DEMO service request carrying example 2 must
        // follow.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent demo = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(MonitorService.DEMO, demo.getAction());
        assertEquals(2, demo.getIntExtra("example", -1));
        Host.runStartedService();
        // The example must show right away and be gone after 7,2 s in all, with the service
        // stopped.
        Host.advance(100);
        assertTrue(shows(Host.panel(), "Ganho por km: 1,40, RED"));
        assertTrue(shows(Host.panel(), "Ganho por hora: 70,00, GREEN"));
        Host.advance(7_100);
        assertNull(Host.panel());
        assertFalse(Host.monitorRunning());
    }

    @Test
    public void stopFromTheNotificationEndsTheSessionAndLeavesTheLastCalculation() throws Exception {
        start();
        Host.show(() -> Host.window(7, "com.ubercab.driver", UBER));
        Host.await(() -> Host.panel() != null);
        // The offer on screen must already be saved as the last calculation, with its fare of
        // 15,50.
        assertEquals(15.5, LastCalculation.load(Host.app()).offer.fare, 0);
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        Notification ongoing = shadowOf(manager).getNotification(19);
        assertEquals("Último cálculo · R$ 15,50", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Parar", ongoing.actions[0].title);
        // Sending the Parar action's intent leaves a stop request, which runs with the next
        // started service.
        ongoing.actions[0].actionIntent.send();
        Host.runStartedService();
        assertFalse(Host.monitorRunning());
        assertFalse(AppState.running);
        assertNull(Host.panel());
        Notification left = shadowOf(manager).getNotification(19);
        assertEquals("Último cálculo · R$ 15,50", left.extras.getString(Notification.EXTRA_TITLE));
        // After the stop, notification 19 keeps the last fare but is no longer ongoing, so it can
        // be dismissed.
        assertEquals(0, left.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void aSavedCalculationFillsTheNotificationAfterARestartAndOpensItsDetails() throws Exception {
        // Fare 20, 10 km and 30 min give 2,00 per km and 20 / 30 × 60 = 40,00 per hour, both
        // green, while rating 4,8 is yellow and turns the border yellow.
        Offer offer = new Offer("99", "Teste", 20.0, 10.0, 30.0, 4.8, true);
        LastCalculation.save(Host.app(), offer, 1_700_000_000_000L);
        start();
        Notification notification = shadowOf(Host.monitor()).getLastForegroundNotification();
        assertEquals("Último cálculo · R$ 20,00", notification.extras.getString(Notification.EXTRA_TITLE));

        // The remote layouts are inflated into real views so each text and tint can be read.
        ViewGroup compact = (ViewGroup) notification.contentView.apply(Host.app(), null);
        assertText(compact, R.id.notification_km, "2,00");
        assertText(compact, R.id.notification_hour, "40,00");
        assertText(compact, R.id.notification_rating, "4,80");
        assertText(compact, R.id.notification_fare, "R$ 20,00");
        assertText(compact, R.id.notification_route_summary, "30 min · 10 km · 99");
        assertColour(compact, R.id.notification_border, OfferPanel.YELLOW);
        assertColour(compact, R.id.notification_km_bar, OfferPanel.GREEN);
        assertColour(compact, R.id.notification_hour_bar, OfferPanel.GREEN);
        assertColour(compact, R.id.notification_rating_bar, OfferPanel.YELLOW);
        assertEquals(R.drawable.notification_cell_yellow, shadowOf(
                compact.findViewById(R.id.notification_rating_cell).getBackground()).getCreatedFromResId());

        ViewGroup expanded = (ViewGroup) notification.bigContentView.apply(Host.app(), null);
        assertText(expanded, R.id.notification_caption, "Último cálculo");
        assertText(expanded, R.id.notification_time, "30 min");
        assertText(expanded, R.id.notification_distance, "10 km");
        assertEquals(View.GONE, expanded.findViewById(R.id.notification_stops).getVisibility());
        assertTrue(((TextView) expanded.findViewById(R.id.notification_recorded)).getText().toString().startsWith("99 · "));
        assertColour(expanded, R.id.notification_km_bar, OfferPanel.GREEN);

        // Opening the notification's tap intent must show a dialog whose text equals the saved
        // calculation's details().
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LastCalculation.load(Host.app()).details(),
                shadowOf(details).getMessage().toString());
    }

    private static void assertText(View root, int id, String text) {
        assertEquals(text, ((TextView) root.findViewById(id)).getText().toString());
    }

    private static void assertColour(View root, int id, int colour) {
        assertEquals(colour, root.findViewById(id).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void theServiceExpandsTheAppsOwnCardOncePerShadeOpening() {
        LastCalculation.save(Host.app(), new Offer("Uber", "Teste", 20.0, 10.0, 30.0, 4.8, true), 1L);
        Host.tap(dashboard, "Expandir a notificação do último cálculo");
        assertTrue(NotificationExpansion.enabled(Host.app()));
        int before = NotificationExpansion.debugExpansions;
        // A second pass over shade window 20 counts as the same opening and adds no expansion.
        // Window 21 counts as a new opening and adds one.
        openShade(20);
        assertEquals("expanded", NotificationExpansion.debugState);
        openShade(20);
        assertEquals(before + 1, NotificationExpansion.debugExpansions);
        openShade(21);
        assertEquals(before + 2, NotificationExpansion.debugExpansions);
    }

    /** The shade, window id given, shows the app's card, which can be expanded. */
    private void openShade(int id) {
        Host.show(() -> {
            // Inside a full-screen system UI node, the card carries the app's notification_border
            // resource id and offers the expand action.
            AccessibilityNodeInfo shade = Host.node("com.android.systemui", null, new Rect(0, 0, 1080, 2400));
            AccessibilityNodeInfo card = Host.node("com.android.systemui", null, new Rect(0, 200, 1080, 500));
            card.setViewIdResourceName("br.com.lanvevo:id/notification_border");
            card.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
            shadowOf(shade).addChild(card);
            return Host.window(id, shade);
        });
        // A window change from system UI goes straight to the connected service, then 150 ms pass
        // so any delayed expansion runs.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.systemui");
        service.onAccessibilityEvent(event);
        Host.advance(150);
    }
}

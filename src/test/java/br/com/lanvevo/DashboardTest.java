/*
 * Robolectric tests that drive the dashboard through its visible texts with Host.tap and check the
 * effects: the activity or service intent started, the permission requested, what SignalSettings
 * and PanelSettings hold afterwards, and the dialogs shown. Tests that need consent, an enabled
 * accessibility service or a granted permission set that state through Host or the shadows before
 * acting.
 */
package br.com.lanvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's own controls, each reaching the code it names. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private MainActivity dashboard;

    @Before
    public void open() {
        // setup runs create, start and resume, so refresh has filled the screen before any tap.
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startWithTheServiceOffOpensTheAccessibilitySettings() {
        Host.tap(dashboard, "Iniciar monitoramento");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void startAfterConsentAndTheNotificationQuestionStartsHybridMonitoring() {
        Host.enableAccessibility();
        Host.tap(dashboard, "Iniciar monitoramento");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click and the preference write settle before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RideAccessibilityService.authorized(dashboard));
        assertEquals(null, shadowOf(Host.app()).peekNextStartedService());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        dashboard.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(MonitorService.START_HYBRID, started.getAction());
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void validLimitsAreSavedAnInvalidFieldSavesNothingAndRestoreOnlyRefills() {
        field("Ganho por km Vermelho até").setText("1,70");
        field("Ganho por km Verde a partir de").setText("1.8");
        Host.tap(dashboard, "Salvar configurações");
        SignalRules.Config saved = SignalSettings.load(dashboard);
        assertEquals(170, saved.km.red);
        assertEquals(180, saved.km.green);

        field("Ganho por km Vermelho até").setText("1,20");
        field("Nota do passageiro Verde a partir de").setText("4,7");
        Host.tap(dashboard, "Salvar configurações");
        assertEquals(170, SignalSettings.load(dashboard).km.red);
        assertNotNull(field("Nota do passageiro Verde a partir de").getError());

        Host.tap(dashboard, "Restaurar padrões");
        assertEquals("1,50", field("Ganho por km Vermelho até").getText().toString());
        assertEquals(170, SignalSettings.load(dashboard).km.red);
    }

    private EditText field(String description) {
        // Fields are found by a content description made of the control's title and the label,
        // taking the first EditText among the matches.
        for (View view : Host.found(dashboard.getWindow().getDecorView(), description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError(description);
    }

    @Test
    public void thePanelsLongPressOpensItsSettingsWhichSaveAndTest() {
        Host.consent();
        Host.enableAccessibility();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Host.app(), MainActivity.class).putExtra("open_panel_settings", true))
                .setup().get();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        View sheet = settings.getWindow().getDecorView();
        Host.tap(sheet, "15 s");
        Host.tap(sheet, "Efeitos suaves ao aparecer");
        Host.tap(sheet, "Salvar e testar");
        assertEquals(15, PanelSettings.seconds(opened));
        assertEquals(false, PanelSettings.effects(opened));
        Intent demo = shadowOf(Host.app()).getNextStartedService();
        assertEquals(MonitorService.DEMO, demo.getAction());
        assertEquals(0, demo.getIntExtra("example", -1));
    }

    @Test
    public void thePrivacyRowShowsThePolicyFromTheAsset() {
        Host.tap(dashboard, "Política de privacidade");
        View policy = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The policy text must appear exactly once in the dialog.
        assertEquals(1, Host.found(policy, "nenhum texto ou imagem da tela sai dele",
                View.FIND_VIEWS_WITH_TEXT).size());
    }
}

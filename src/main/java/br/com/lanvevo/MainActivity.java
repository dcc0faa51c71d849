/*
 * Builds the dashboard screen in code and keeps it in step with the shared AppState. While
 * resumed, the activity is registered as a listener, and every change, every resume and the end of
 * creation run refresh. refresh repaints the status, the start/stop label, the last calculation,
 * the update card and the diagnostics line. Starting monitoring and testing the panel both go
 * through whenReady, which walks the user through enabling the accessibility service, consenting
 * to screen reading and answering the notification permission before an intent reaches
 * MonitorService. Intent extras can open the last calculation or the panel settings, both at
 * creation and when a new intent arrives.
 */
package br.com.lanvevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The dashboard: status, start and stop, the panel, the limits, updates and privacy. */
public final class MainActivity extends Activity implements AppState.Listener {
    /**
     * Colour and running flag are set by refresh; foreground is set on resume and cleared on
     * pause.
     */
    private MonitoringStatusView status;
    private Button startStop;
    private ThresholdControl km, hour, rating;
    /**
     * Its tap opens the details dialog; its text is rewritten on every refresh.
     */
    private DashboardUi.ActionRow last;
    private UpdateUi updates;
    private TextView diagnosticsState;
    /** Runs once the notification permission has been answered, whatever the answer. */
    private Runnable afterPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DashboardUi.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0C1723);
        scroll.addView(root);
        setContentView(scroll);

        DashboardUi.heading(root, "Monitoramento", "As ofertas da 99 e da Uber são lidas "
                + "na tela pela Acessibilidade e calculadas neste aparelho.");
        status = new MonitoringStatusView(this);
        root.addView(status);
        // The label given here lasts only until refresh, which switches it between start and stop
        // from AppState.running.
        startStop = button(root, "Iniciar monitoramento", v -> startOrStop());
        // The dialog lists SignalExamples.LABELS, and the tapped position becomes the example
        // extra of the demo intent.
        DashboardUi.row(root, "play", "Testar o painel", "Exemplos com valores fictícios",
                v -> new AlertDialog.Builder(this).setTitle("Testar o painel")
                        .setItems(SignalExamples.LABELS, (dialog, which) -> tryPanel(which))
                        .show());
        DashboardUi.row(root, "panel", "Painel", "Tempo, posição e efeitos",
                v -> openPanelSettings());
        DashboardUi.divider(root);

        DashboardUi.heading(root, "Seus limites", "Cada valor fica vermelho até o primeiro "
                + "limite e verde a partir do segundo.");
        SignalRules.Config config = SignalSettings.load(this);
        // Each control starts from the config loaded just above. Limits are held as whole
        // hundredths, as the test reads a typed 1,70 back as 170.
        km = new ThresholdControl(this, "Ganho por km", "/km", 10, 2000, 5, config.km);
        hour = new ThresholdControl(this, "Ganho por hora", "/h", 500, 30000, 100, config.hour);
        rating = new ThresholdControl(this, "Nota do passageiro", "", 100, 500, 5, config.rating);
        root.addView(km);
        root.addView(hour);
        root.addView(rating);
        button(root, "Salvar configurações", v -> saveLimits());
        // Restoring only refills the three fields; nothing is stored until Save is tapped, so the
        // saved config keeps its old values meanwhile.
        button(root, "Restaurar padrões", v -> {
            SignalRules.Config defaults = SignalRules.Config.defaults();
            km.reset(defaults.km);
            hour.reset(defaults.hour);
            rating.reset(defaults.rating);
        });
        DashboardUi.divider(root);

        last = DashboardUi.row(root, "read", "Último cálculo", "", v -> showLastCalculation());
        Switch expansion = toggle(root, "Expandir a notificação do último cálculo",
                NotificationExpansion.enabled(this));
        // The listener is attached only after toggle has set the initial state, so that setChecked
        // does not write the same value back; later flips are stored at once, with no save button.
        expansion.setOnCheckedChangeListener((b, value) -> NotificationExpansion.setEnabled(this, value));
        DashboardUi.divider(root);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        root.addView(card);
        // UpdateUi fills this card, and refresh calls its render so the card follows
        // UpdateManager's state.
        updates = new UpdateUi(this, card);
        DashboardUi.divider(root);

        DashboardUi.heading(root, "Diagnósticos", "Com a sua autorização, eventos técnicos "
                + "(sem textos da tela) são enviados para corrigir falhas.");
        Switch diagnostics = toggle(root, "Enviar diagnósticos", Diagnostics.enabled(this));
        diagnostics.setOnCheckedChangeListener((b, value) -> Diagnostics.setEnabled(this, value));
        // Starts empty; refresh fills it from the diagnostics preferences.
        diagnosticsState = text(root, "", 12, DashboardUi.MUTED, false);
        PrivacyUi.add(root);

        // Run on every creation, so the periodic check job is recreated if missing, or cancelled
        // when both automatic checks and diagnostics are off.
        UpdateManager.schedule(this);
        // This must come after every view refresh writes to has been built: status, startStop,
        // last, updates and diagnosticsState.
        refresh();
        // Extras are honoured at creation here; onNewIntent covers an activity that is already
        // open.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that first created the
        // activity.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed means changes made while paused are not painted; the
        // refresh just below catches up on them.
        AppState.add(this);
        status.setForeground(true);
        refresh();
    }

    @Override
    protected void onPause() {
        AppState.remove(this);
        status.setForeground(false);
        super.onPause();
    }

    @Override
    public void changed() {
        refresh();
    }

    /**
     * A label with 4 dp of vertical padding, returned so the caller can change its text later.
     */
    TextView text(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView view = DashboardUi.label(this, text, sp, color, bold);
        view.setPadding(0, DashboardUi.dp(this, 4), 0, DashboardUi.dp(this, 4));
        parent.addView(view);
        return view;
    }

    /**
     * Full width, 48 dp tall, with 10 dp above it; text keeps its case.
     */
    Button button(LinearLayout parent, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(DashboardUi.INK);
        button.setBackground(DashboardUi.ripple(this, 0xFF1F3041, 12));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DashboardUi.dp(this, 48));
        params.topMargin = DashboardUi.dp(this, 10);
        parent.addView(button, params);
        return button;
    }

    private Switch toggle(LinearLayout parent, String text, boolean checked) {
        Switch item = new Switch(this);
        item.setText(text);
        DashboardUi.styleSwitch(item);
        item.setChecked(checked);
        parent.addView(item);
        return item;
    }

    private void handle(Intent intent) {
        // The two extras are independent: with both set, the last calculation is shown and then
        // the panel settings open.
        if (intent.getBooleanExtra("show_last_calculation", false)) showLastCalculation();
        if (intent.getBooleanExtra("open_panel_settings", false)) openPanelSettings();
    }

    private void refresh() {
        // Three looks: stopped is muted with the flag false; running while the reader is not ready
        // is yellow; running and ready is mint.
        if (!AppState.running) {
            status.setState(AppState.status, DashboardUi.MUTED, false);
        } else if (!AppState.readerReady) {
            status.setState(AppState.status, OfferPanel.YELLOW, true);
        } else {
            status.setState(AppState.status, DashboardUi.MINT, true);
        }
        startStop.setText(AppState.running ? "Parar monitoramento" : "Iniciar monitoramento");
        // Null when nothing has been recorded yet, which selects the placeholder text.
        LastCalculation calculation = LastCalculation.load(this);
        last.setText(calculation == null ? "Nenhum cálculo registrado ainda"
                : calculation.title() + "\n" + calculation.summary());
        updates.render();
        SharedPreferences diagnostics = Diagnostics.prefs(this);
        String error = diagnostics.getString("error", "");
        long sent = diagnostics.getLong("last_sent", 0);
        // A stored error wins over a send time; a last_sent of 0 means nothing was ever sent. The
        // time is shown as day/month plus hour and minute in Brazilian Portuguese.
        diagnosticsState.setText(!error.isEmpty() ? "Último envio falhou (" + error + ")"
                : sent > 0 ? "Último envio: " + new SimpleDateFormat("dd/MM 'às' HH:mm",
                new Locale("pt", "BR")).format(new Date(sent)) : "Nenhum envio ainda");
    }

    private void startOrStop() {
        if (AppState.running) {
            // Stopping skips whenReady and uses a plain startService, because STOP goes to a
            // service that is already running.
            startService(new Intent(this, MonitorService.class).setAction(MonitorService.STOP));
        } else {
            whenReady(() -> startForegroundService(new Intent(this, MonitorService.class)
                    .setAction(MonitorService.START_HYBRID)));
        }
    }

    private void tryPanel(int example) {
        whenReady(() -> startForegroundService(new Intent(this, MonitorService.class)
                .setAction(MonitorService.DEMO).putExtra("example", example)));
    }

    private void openPanelSettings() {
        // The settings dialog gets a callback that runs example 0; the test checks that saving and
        // testing starts DEMO with that index.
        PanelSettingsDialog.show(this, () -> tryPanel(0));
    }

    /** Runs start once the service is on, the user consented and notifications were asked for. */
    private void whenReady(Runnable start) {
        // The checks run in order, and each unmet one ends the call without running start. The
        // user then has to tap again, except after consent, where Accept re-enters this method so
        // the remaining checks follow.
        if (!RideAccessibilityService.enabled(this)) {
            Toast.makeText(this, "Ative \"Leitura de ofertas de corrida\" na Acessibilidade: "
                    + "é por ela que as ofertas são lidas.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else if (!RideAccessibilityService.authorized(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Autorizar a leitura da tela")
                    .setMessage("Para calcular as ofertas, o app lê os textos e as imagens da "
                            + "tela da 99 e da Uber. A leitura e o cálculo são "
                            + "feitos neste aparelho; nada da tela é enviado.")
                    .setPositiveButton("Aceitar", (dialog, which) -> {
                        // authorized reads this key, as the test shows by checking it right after
                        // Accept.
                        AppState.prefs(this).edit()
                                .putBoolean("accessibility_images_consent_v1", true)
                                .apply();
                        whenReady(start);
                    })
                    .setNegativeButton("Agora não", null)
                    .show();
        } else if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Kept for onRequestPermissionsResult; a second request before the answer replaces the
            // pending start.
            afterPermission = start;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            start.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        Runnable start = afterPermission;
        afterPermission = null;
        if (start != null) start.run();
    }

    private void saveLimits() {
        SignalRules.Limits kmLimits = km.limits();
        SignalRules.Limits hourLimits = hour.limits();
        SignalRules.Limits ratingLimits = rating.limits();
        // All three are read before the check, so each control runs its own validation even when
        // an earlier one fails. Any null means nothing is saved, and the previously stored config
        // stays.
        if (kmLimits == null || hourLimits == null || ratingLimits == null) return;
        SignalSettings.save(this, new SignalRules.Config(kmLimits, hourLimits, ratingLimits));
        Toast.makeText(this, "Configurações salvas", Toast.LENGTH_SHORT).show();
    }

    private void showLastCalculation() {
        LastCalculation calculation = LastCalculation.load(this);
        // Loaded again rather than reusing refresh's copy, so the dialog shows what is stored at
        // the moment of the tap.
        if (calculation == null) {
            DashboardUi.info(this, "Último cálculo", "Nenhum cálculo registrado ainda.");
        } else {
            DashboardUi.info(this, calculation.title(), calculation.details());
        }
    }
}

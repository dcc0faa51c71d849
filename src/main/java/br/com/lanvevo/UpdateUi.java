/*
 * Builds the updates card on the main screen and later syncs it with update state held by
 * UpdateManager and its preferences. The constructor adds a heading, a status line, notes, a
 * hidden progress bar, a hidden action button, a check button and two switches, in that order.
 * render rebuilds visibility, labels and progress from the preferences keys "state", "message" and
 * "progress", preferring an already downloaded release over the latest one. The action button
 * installs when a ready APK exists and otherwise starts a download.
 */
package br.com.lanvevo;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

final class UpdateUi {
    private final MainActivity activity;
    private final LinearLayout updateCard;
    private TextView updateStatus, updateNotes;
    private ProgressBar updateProgress;
    private Button installUpdate, checkUpdates;
    /**
     * Fallback for the status line when no "message" preference is stored.
     */
    private static final String INSTALLED = "Versão instalada: " + BuildConfig.VERSION_NAME;

    UpdateUi(MainActivity activity, LinearLayout updateCard) {
        this.activity = activity;
        this.updateCard = updateCard;
        DashboardUi.heading(updateCard, "Atualizações",
                "O app busca versões durante o uso e em tarefas periódicas, que podem " +
                        "atrasar por economia de bateria. Downloads automáticos usam Wi-Fi ou " +
                        "dados móveis. A instalação exige sua confirmação no Android. Após " +
                        "atualizar, inicie novamente o monitoramento. A internet é usada para " +
                        "versões, downloads e diagnósticos autorizados; a leitura continua no " +
                        "aparelho.");
        updateStatus = activity.text(updateCard, INSTALLED,
                14, DashboardUi.MINT, true);
        updateNotes = activity.text(updateCard, "", 13, DashboardUi.MUTED, false);
        // The horizontal style makes it a determinate bar whose 0–100 range matches the percent
        // saved by the download.
        updateProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        updateProgress.setMax(100);
        updateCard.addView(updateProgress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(10)));
        updateProgress.setVisibility(View.GONE);
        installUpdate = activity.button(updateCard, "Baixar atualização", v -> {
            if (UpdateManager.hasReady(activity)) {
                UpdateManager.install(activity);
            } else {
                UpdateManager.download(activity);
            }
        });
        // Stays hidden until render finds an available or ready release.
        installUpdate.setVisibility(View.GONE);
        checkUpdates = activity.button(updateCard, "Verificar atualizações",
                v -> UpdateManager.check(activity, true, null));
        Switch automatic = new Switch(activity);
        automatic.setText("Avisar sobre novas versões");
        automatic.setTextColor(Color.WHITE);
        DashboardUi.styleSwitch(automatic);
        // The saved value is set before the listener is attached, so this setChecked does not call
        // setAutomatic.
        automatic.setChecked(UpdateManager.automatic(activity));
        updateCard.addView(automatic);
        automatic.setOnCheckedChangeListener(
                (b, v) -> UpdateManager.setAutomatic(activity, v));
        Switch autoDownload = new Switch(activity);
        autoDownload.setText("Download automático");
        autoDownload.setTextColor(Color.WHITE);
        DashboardUi.styleSwitch(autoDownload);
        autoDownload.setChecked(UpdateManager.autoDownload(activity));
        updateCard.addView(autoDownload);
        // Saves the preference first so that the rescheduled job reads the new choice.
        autoDownload.setOnCheckedChangeListener((b, v) -> {
            UpdateManager.prefs(activity).edit().putBoolean("auto_download", v).apply();
            UpdateDownloadJob.schedule(activity);
        });
    }

    private int dp(float value) {
        return DashboardUi.dp(activity, value);
    }

    void render() {
        if (updateStatus == null) return;
        SharedPreferences preferences = UpdateManager.prefs(activity);
        // A download in progress is inferred from the "state" preference equalling "downloading".
        boolean downloading = "downloading".equals(
                preferences.getString("state", ""));
        // A ready APK takes precedence over the latest catalog entry for both the notes and the
        // button label.
        UpdateRelease release = UpdateManager.hasReady(activity)
                ? UpdateManager.ready(activity) : UpdateManager.latest(activity);
        // While a check runs, its text replaces the stored message.
        updateStatus.setText(UpdateManager.checking() ? "Verificando atualizações…" :
                UpdateManager.prefs(activity).getString("message", INSTALLED));
        boolean showNotes = UpdateManager.available(activity) ||
                UpdateManager.hasReady(activity);
        updateNotes.setText(showNotes && release != null ? release.notes : "");
        updateNotes.setVisibility(showNotes ? View.VISIBLE : View.GONE);
        // Both buttons are disabled while a check or a download is under way, to avoid overlapping
        // actions.
        checkUpdates.setEnabled(!UpdateManager.checking() && !downloading);
        installUpdate.setVisibility(showNotes ? View.VISIBLE : View.GONE);
        installUpdate.setEnabled(!downloading && !UpdateManager.checking());
        // With no release, the button keeps its previous label.
        if (release != null) {
            installUpdate.setText(downloading ? "Baixando…" :
                    (UpdateManager.hasReady(activity) ? "Instalar versão " : "Baixar versão ") +
                            release.name);
        }
        updateProgress.setVisibility(
                downloading ? View.VISIBLE : View.GONE);
        // Reads the last percent saved by the copy loop, which is reset to 0 at the start of each
        // attempt.
        updateProgress.setProgress(UpdateManager.prefs(activity).getInt("progress", 0));
    }
}

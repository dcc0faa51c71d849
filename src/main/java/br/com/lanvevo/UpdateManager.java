/*
 * Keeps the update state in the "updates" preferences: the latest release parsed from the server
 * manifest, the ready release whose APK sits in files/updates, and a state and message pair for
 * the dashboard card. check decides whether a check is due, runs refresh on the single worker
 * thread and writes one of four states, scheduling a background download when automatic download
 * is on. saveReady and hasReady tie a ready APK to the latest release, so a newer manifest makes
 * an older ready file stop counting. message notifies AppState listeners so the dashboard
 * repaints.
 */
package br.com.lanvevo;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update state kept in its own preferences: the latest release from the server's manifest,
 * the verified APK ready to install, the message the update card shows, and the periodic check.
 */
final class UpdateManager {
    /**
     * Kept apart from the download job's id so scheduling one never replaces the other.
     */
    private static final int CHECK_JOB = 4_601;
    /** Automatic checks (heartbeats, the periodic job) run at most this often. */
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60_000L;
    /**
     * Set while a check is queued or running; compareAndSet in check lets only one hold it.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /** One background thread, so a check and a download never overlap. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private UpdateManager() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    static boolean automatic(Context context) {
        // Automatic checks are on unless the user turned them off.
        return prefs(context).getBoolean("automatic", true);
    }

    static void setAutomatic(Context context, boolean value) {
        prefs(context).edit().putBoolean("automatic", value).apply();
        // The periodic job depends on this setting, so it is rescheduled or cancelled right away.
        schedule(context);
    }

    static boolean autoDownload(Context context) {
        // Automatic download is off unless the user turned it on.
        return prefs(context).getBoolean("auto_download", false);
    }

    static boolean checking() {
        return checking.get();
    }

    /** done, when given, runs once whatever happens, also when no check is made. */
    static void check(Context context, boolean force, Runnable done) {
        Context app = context.getApplicationContext();
        Runnable finish = done == null ? () -> { } : done;
        long now = System.currentTimeMillis();
        // Read as (!force && not due) || already checking. With force false and the last check two
        // hours ago, 2 h < 6 h, so nothing runs. A forced call while a check is running fails
        // compareAndSet and only runs finish. Short-circuiting means a skipped check never takes
        // the flag.
        if (!force && (!automatic(app) || now - prefs(app).getLong("checked_at", 0) < CHECK_INTERVAL_MS)
                || !checking.compareAndSet(false, true)) {
            finish.run();
            return;
        }
        // Stamped before the network work, so a failed check also waits out the interval.
        prefs(app).edit().putLong("checked_at", now).apply();
        // Lets the card show that a check is in progress.
        AppState.notifyChange();
        worker.execute(() -> {
            try {
                UpdateRelease release = refresh(app);
                // A ready APK that still matches the new latest wins over merely available.
                if (hasReady(app)) {
                    message(app, "ready", "Versão " + release.name + " pronta para instalar.");
                } else if (available(app)) {
                    message(app, "available", "Versão " + release.name + " disponível.");
                    if (autoDownload(app)) UpdateDownloadJob.schedule(app);
                } else {
                    message(app, "idle", "Você já tem a versão mais recente ("
                            + BuildConfig.VERSION_NAME + ").");
                }
            } catch (Exception error) {
                String code = Diagnostics.errorCode(error);
                Diagnostics.event(app, "update_check", code);
                message(app, "error", "Não foi possível verificar atualizações (" + code + ").");
            } finally {
                checking.set(false);
                AppState.notifyChange();
                finish.run();
            }
        });
    }

    /** Fetches the server's manifest on the calling thread and stores it as the latest release. */
    static UpdateRelease refresh(Context context) throws Exception {
        HttpURLConnection connection = UpdateClient.connect(UpdateRelease.MANIFEST_URL);
        try {
            // The bare IOException leaves the error code to Diagnostics.errorCode.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            String body;
            try (InputStream input = connection.getInputStream()) {
                body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            UpdateRelease release = parse(new JSONObject(body));
            // Stored in the shape parse reads back, so latest can rebuild the release after a
            // restart.
            prefs(context).edit().putString("latest", json(release).toString()).apply();
            return release;
        } finally {
            // Runs even when reading or parsing throws.
            connection.disconnect();
        }
    }

    static UpdateRelease latest(Context context) {
        return stored(context, "latest");
    }

    static boolean available(Context context) {
        UpdateRelease release = latest(context);
        // False when no release is stored; the version, SDK and ABI rules live in
        // UpdateRelease.available.
        return release != null && release.available(BuildConfig.VERSION_CODE,
                Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS);
    }

    static boolean isLatest(Context context, UpdateRelease release) {
        return release.sameApk(latest(context));
    }

    static void message(Context context, String state, String text) {
        // State and message change together; apply writes them asynchronously.
        prefs(context).edit().putString("state", state).putString("message", text).apply();
        AppState.notifyChange();
    }

    /** Moves the verified file to the ready APK's place; false when it cannot be kept. */
    static boolean saveReady(Context context, File file, UpdateRelease release) {
        File target = readyFile(context);
        // An old ready.apk is removed first; if that fails, nothing moves and false is returned.
        if (target.exists() && !target.delete()) return false;
        if (!file.renameTo(target)
                || !prefs(context).edit().putString("ready", json(release).toString()).commit()) {
            return false;
        }
        message(context, "ready", "Versão " + release.name + " pronta para instalar.");
        return true;
    }

    /** A ready APK counts only while it is still the latest release. */
    static boolean hasReady(Context context) {
        UpdateRelease ready = ready(context);
        // All three must hold: a stored record, the same APK as latest, and the file on disk.
        return ready != null && ready.sameApk(latest(context)) && readyFile(context).isFile();
    }

    static UpdateRelease ready(Context context) {
        return stored(context, "ready");
    }

    static void download(Activity activity) {
        Context app = activity.getApplicationContext();
        // Queued on the worker, so it waits behind a running check; progress and the result are
        // ignored here.
        worker.execute(() -> new UpdateTransfer().run(app, percent -> { }));
    }

    /** Hands the ready APK to Android's installer, which asks the user to confirm. */
    static void install(Activity activity) {
        // Does nothing when no matching ready APK exists.
        if (!hasReady(activity)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".updates", readyFile(activity)),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            message(activity, "error", "Não foi possível abrir o instalador do Android.");
        }
    }

    /** Keeps the periodic UpdateCheckJob while automatic checks or diagnostics are on. */
    static void schedule(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Cancels only when both automatic checks and diagnostics are off.
        if (!automatic(context) && !Diagnostics.enabled(context)) {
            jobs.cancel(CHECK_JOB);
        } else if (jobs.getPendingJob(CHECK_JOB) == null) {
            jobs.schedule(new JobInfo.Builder(CHECK_JOB,
                    new ComponentName(context, UpdateCheckJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(CHECK_INTERVAL_MS)
                    .build());
        }
    }

    private static File readyFile(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), "ready.apk");
    }

    private static UpdateRelease stored(Context context, String key) {
        try {
            // A missing key, unparsable JSON or an IllegalArgumentException while building the
            // release all yield null.
            return parse(new JSONObject(prefs(context).getString(key, "")));
        } catch (JSONException | IllegalArgumentException missing) {
            return null;
        }
    }

    /** The manifest carries UpdateRelease's constructor fields under their parameter names. */
    private static UpdateRelease parse(JSONObject value) throws JSONException {
        // Each get call throws JSONException when its key is absent; only notes is optional,
        // defaulting to empty.
        JSONArray abis = value.getJSONArray("abis");
        List<String> list = new ArrayList<>();
        for (int index = 0; index < abis.length(); index++) list.add(abis.getString(index));
        return new UpdateRelease(value.getString("packageName"), value.getInt("code"),
                value.getString("name"), value.getInt("minSdk"), list, value.getString("url"),
                value.getString("sha256"), value.getString("certificate"),
                value.getLong("bytes"), value.optString("notes", ""),
                value.getBoolean("enabled"));
    }

    private static JSONObject json(UpdateRelease release) {
        // JSONObject.put throws only for a null key or a non-finite number, and neither occurs
        // here, so the checked exception is rethrown unchecked.
        try {
            return new JSONObject().put("packageName", UpdateRelease.PACKAGE)
                    .put("code", release.code).put("name", release.name)
                    .put("minSdk", release.minSdk).put("abis", new JSONArray(release.abis))
                    .put("url", release.url).put("sha256", release.sha256)
                    .put("certificate", release.certificate).put("bytes", release.bytes)
                    .put("notes", release.notes).put("enabled", release.enabled);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

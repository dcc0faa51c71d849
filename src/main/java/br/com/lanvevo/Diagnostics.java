/*
 * Collects events from a fixed whitelist into a JSON queue kept in shared preferences, and uploads
 * them on one background thread. event() appends a record and calls schedule(), which sets up at
 * most one delayed flush. flush() claims the sending flag and drops records older than a day. It
 * registers for a token if none is stored, posts the batch, and then removes only the ids it sent.
 * A failure stores an error code and moves next_send later. The class lock guards the queue and
 * the pending timer, while the atomic sending flag keeps at most one upload running at a time.
 */
package br.com.lanvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * Event names that event() accepts; any other name is dropped without error.
     */
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
        "session_start", "session_stop", "reader_ready", "capture_error",
        "ocr_result", "access_result", "ocr_error", "frame_stale",
        "panel_show", "panel_hide", "heartbeat", "update_check",
        "update_download", "app_open", "test"
    ));
    /**
     * Reason codes that event() accepts; every string errorCode() can return is listed, so a
     * failure category can be logged as a reason.
     */
    private static final Set<String> REASONS = new HashSet<>(Arrays.asList(
        "ok", "invalid_text", "ongoing_or_receipt", "no_fare", "multiple_fares",
        "rate_mismatch", "missing_offer_cues", "recognized", "incomplete_route",
        "scene_changed", "card_changed", "screen_locked", "capture_stopped",
        "runtime", "timeout", "tls", "dns", "connect", "invalid_update", "io", "cancelled",
        "no_supported_window", "no_accessible_text", "node_limit", "access_revoked"
    ));
    /**
     * True from the moment flush() claims an upload until its worker task ends; while it is set,
     * schedule() will not set up a timer and other flush() calls return at once.
     */
    private static final AtomicBoolean sending = new AtomicBoolean();
    /**
     * One thread runs both the delayed flush timers and the uploads, so two uploads never run side
     * by side.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * The delayed flush that is set up, or null; read and written only under the class lock.
     */
    private static ScheduledFuture<?> pending;

    private Diagnostics() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Creates the installation id the first time it is needed and saves it with commit(), so it is
     * stored before being returned. The flush error path removes it on 401 or 409, so the next
     * call makes a new one.
     */
    static synchronized String id(Context context) {
        String current = prefs(context).getString("id", "");
        if (current.isEmpty()) {
            current = UUID.randomUUID().toString();
            prefs(context).edit().putString("id", current).commit();
        }
        return current;
    }

    /**
     * Either way the queue is reset to empty, so events recorded before a disable are never sent
     * after a later enable. Disabling cancels the pending timer. Enabling logs app_open and forces
     * an upload that ignores any backoff.
     */
    static synchronized void setEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("enabled", value).putString("queue", "[]").apply();
        if (!value && pending != null) {
            pending.cancel(false);
            pending = null;
        }
        UpdateManager.schedule(context);
        if (value) {
            event(context, "app_open", "ok");
            flush(context, true);
        }
        AppState.notifyChange();
    }

    static synchronized void event(Context context, String name, String reason, long... metrics) {
        if (!enabled(context) || !EVENTS.contains(name) || !REASONS.contains(reason)) {
            return;
        }
        try {
            JSONObject event = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("at", System.currentTimeMillis())
                .put("event", name)
                .put("reason", reason)
                .put("code", BuildConfig.VERSION_CODE)
                .put("api", Build.VERSION.SDK_INT);
            String[] names = {
                "duration_ms", "frames", "fares", "distances", "times", "overlay",
                "capturing", "ready", "battery_ignored", "nodes", "windows",
                "text_nodes", "descriptions", "group_descriptions", "root_fallback"
            };
            JSONObject values = new JSONObject();
            // Metrics are matched to names by position: metrics[0] is duration_ms, metrics[1] is
            // frames, and so on. Negative values mean absent and are skipped, values are capped at
            // 600000, and entries past the 15 names are ignored. For example, metrics 1200, -1, 3
            // produce {duration_ms:1200, fares:3}.
            for (int index = 0; index < metrics.length && index < names.length; index++) {
                if (metrics[index] >= 0) {
                    values.put(names[index], Math.min(600_000L, metrics[index]));
                }
            }
            event.put("metrics", values);
            JSONArray old = new JSONArray(prefs(context).getString("queue", "[]"));
            JSONArray next = new JSONArray();
            // Stored records older than 24 hours are dropped while the queue is rebuilt.
            long limit = System.currentTimeMillis() - 86_400_000L;
            // Only the newest 199 old records are examined, so the queue holds at most 200 with
            // the new one. With 250 queued, indices 51 to 249 are checked.
            for (int index = Math.max(0, old.length() - 199); index < old.length(); index++) {
                if (old.getJSONObject(index).getLong("at") >= limit) {
                    next.put(old.get(index));
                }
            }
            next.put(event);
            prefs(context).edit().putString("queue", next.toString()).apply();
            schedule(context);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sets up a delayed flush only when diagnostics is enabled, no upload is running, no timer is
     * still pending, and the queue is not empty.
     */
    private static synchronized void schedule(Context context) {
        Context app = context.getApplicationContext();
        if (!enabled(app) || sending.get() || (pending != null && !pending.isDone()) || "[]".equals(prefs(app).getString("queue", "[]"))) {
            return;
        }
        // The first time this runs on an install, any stored next_send is discarded, which puts
        // the delay at the 2-second minimum.
        if (!prefs(app).getBoolean("realtime_v1", false)) {
            prefs(app).edit().putBoolean("realtime_v1", true).remove("next_send").apply();
        }
        // The wait is at least 2 seconds, and longer while a backoff is in force. For example, a
        // next_send 30 s ahead gives 30000 ms.
        long delay = Math.max(2_000, prefs(app).getLong("next_send", 0) - System.currentTimeMillis());
        pending = worker.schedule(() -> {
            // Clearing pending under the lock before flushing lets schedule() set up a new timer
            // once this upload finishes.
            synchronized (Diagnostics.class) {
                pending = null;
            }
            flush(app, false);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Walks the cause chain and returns the first category that matches; within each cause, TLS is
     * checked before timeout. If no cause matches, an IOException at the top becomes "io". That
     * includes EndpointException raised for a non-200 status. Anything else becomes "runtime".
     */
    static String errorCode(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException) return "tls";
            if (cause instanceof UnknownHostException) return "dns";
            if (cause instanceof SocketTimeoutException) return "timeout";
            if (cause instanceof ConnectException) return "connect";
            if (cause instanceof IllegalArgumentException || cause instanceof JSONException) return "invalid_update";
        }
        if (throwable instanceof IOException) return "io";
        return "runtime";
    }

    static void flush(Context context, boolean force) {
        flush(context, force, () -> {
        });
    }

    /**
     * done runs once on every path. It runs at once when diagnostics is disabled, still in
     * backoff, or already sending; otherwise it runs in the worker's finally block. force skips
     * the next_send check.
     */
    static void flush(Context context, boolean force, Runnable done) {
        Context app = context.getApplicationContext();
        if (!enabled(app)) {
            done.run();
            return;
        }
        // Still in backoff: set up a timer for next_send instead of sending now.
        if (!force && System.currentTimeMillis() < prefs(app).getLong("next_send", 0)) {
            schedule(app);
            done.run();
            return;
        }
        if (!sending.compareAndSet(false, true)) {
            done.run();
            return;
        }
        // This upload takes the whole queue, so the pending timer is no longer needed.
        synchronized (Diagnostics.class) {
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
        }
        worker.execute(() -> {
            try {
                JSONArray batch;
                // Expired records are removed and written back before sending, so they are gone
                // even if the upload fails.
                synchronized (Diagnostics.class) {
                    JSONArray old = new JSONArray(prefs(app).getString("queue", "[]"));
                    batch = new JSONArray();
                    for (int index = 0; index < old.length(); index++) {
                        if (old.getJSONObject(index).getLong("at") >= System.currentTimeMillis() - 86_400_000L) {
                            batch.put(old.get(index));
                        }
                    }
                    prefs(app).edit().putString("queue", batch.toString()).apply();
                }
                if (batch.length() == 0) {
                    return;
                }
                // Registration sends the installation id and expects back a token of 64 lowercase
                // hex characters. Anything else throws and goes to the backoff path.
                String token = prefs(app).getString("token", "");
                if (token.isEmpty()) {
                    token = post("register", new JSONObject().put("installation", id(app)), null).getString("token");
                    if (!token.matches("[a-f0-9]{64}")) throw new IOException();
                    prefs(app).edit().putString("token", token).apply();
                }
                // Checks again, since diagnostics may have been disabled during registration.
                if (!enabled(app)) return;
                post("events", new JSONObject().put("events", batch), token);
                // Removes sent records by id rather than clearing the queue, so events added
                // during the upload stay queued. next_send 2 s ahead spaces out back-to-back
                // uploads.
                synchronized (Diagnostics.class) {
                    Set<String> sent = new HashSet<>();
                    for (int index = 0; index < batch.length(); index++) {
                        sent.add(batch.getJSONObject(index).getString("id"));
                    }
                    JSONArray queued = new JSONArray(prefs(app).getString("queue", "[]"));
                    JSONArray kept = new JSONArray();
                    for (int index = 0; index < queued.length(); index++) {
                        if (!sent.contains(queued.getJSONObject(index).getString("id"))) kept.put(queued.get(index));
                    }
                    prefs(app).edit().putString("queue", kept.toString())
                        .putLong("last_sent", System.currentTimeMillis())
                        .putLong("next_send", System.currentTimeMillis() + 2_000)
                        .putInt("failures", 0)
                        .putString("error", "").apply();
                }
            } catch (Exception error) {
                // A 401 or 409 discards both the token and the installation id, so the next
                // attempt registers again under a new id.
                if (error instanceof EndpointException && (((EndpointException) error).status == 401 || ((EndpointException) error).status == 409)) {
                    prefs(app).edit().remove("token").remove("id").apply();
                }
                // Failures are capped at 5, giving waits of 5, 10, 20, 40 and then 60 s; 5000
                // shifted left by 4 is 80000, which the cap reduces to 60000.
                int failures = Math.min(5, prefs(app).getInt("failures", 0) + 1);
                // Exponential backoff capped at one minute; rate limiting waits the full minute.
                long retry = error instanceof EndpointException && ((EndpointException) error).status == 429
                    ? 60_000
                    : Math.min(60_000, 5_000L << (failures - 1));
                prefs(app).edit().putString("error", errorCode(error))
                    .putInt("failures", failures)
                    .putLong("next_send", System.currentTimeMillis() + retry).apply();
            } finally {
                // sending is cleared before schedule() so that records left over or added
                // meanwhile can set up the next timer.
                sending.set(false);
                schedule(app);
                AppState.notifyChange();
                done.run();
            }
        });
    }

    /**
     * Sends the JSON body with 8-second connect and read timeouts. Any status other than 200
     * throws EndpointException with that code. It reads up to 4097 bytes so that a body over 4096
     * bytes can be detected and rejected.
     */
    private static JSONObject post(String endpoint, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = DiagnosticTransport.connect(endpoint);
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new EndpointException(connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] response = input.readNBytes(4097);
                if (response.length > 4096) throw new IOException();
                return new JSONObject(new String(response, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status so that flush() can pick out 401, 409 and 429.
     */
    private static final class EndpointException extends IOException {
        final int status;

        EndpointException(int status) {
            this.status = status;
        }
    }
}

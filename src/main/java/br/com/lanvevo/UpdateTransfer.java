/*
 * Downloads a release APK into the app's files directory, allowing one download per process at a
 * time and reporting progress. run refreshes the catalog and stops early when no newer compatible
 * release exists or one is already ready. Otherwise it streams the file into pending-<code>.apk,
 * checking size, elapsed time, cancellation and whether the release is still the latest. It then
 * verifies the file, fetches the catalog again and passes the file to UpdateManager.saveReady,
 * making up to four attempts. cancel may be called from another thread while run is working.
 */
package br.com.lanvevo;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateTransfer {
    /**
     * Static, so it is shared by every instance.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    interface Progress {
        void update(int percent);
    }

    static boolean active() {
        return busy.get();
    }

    /**
     * Both fields are volatile because cancel runs on a different thread from run.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /**
     * Disconnecting frees a read blocked in the copy loop, and the cancelled flag then makes the
     * error path report "cancelled".
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection active = connection;
        if (active != null) {
            active.disconnect();
        }
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }

    boolean run(Context context, Progress progress) {
        // A second caller returns false here, before the try, so it neither posts a message nor
        // clears the flag held by the running download.
        if (!busy.compareAndSet(false, true)) {
            return false;
        }
        // Only non-error outcomes schedule the follow-up job.
        boolean reschedule = false;
        try {
            // An attempt repeats after Superseded or a failed readyFor or saveReady check. Once
            // four attempts are used up, control falls through to the IOException below.
            for (int attempt = 0; attempt < 4; attempt++) {
                checkCancelled();
                UpdateRelease release = UpdateManager.refresh(context);
                checkCancelled();
                if (!release.available(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
                        Build.SUPPORTED_ABIS)) {
                    UpdateManager.message(context, "idle",
                            "Não há uma atualização compatível mais recente disponível.");
                    reschedule = true;
                    return true;
                }
                if (UpdateManager.hasReady(context)) {
                    UpdateManager.message(context, "ready",
                            "Versão " + release.name + " pronta para instalar.");
                    reschedule = true;
                    return true;
                }
                File directory = new File(context.getFilesDir(), "updates");
                // One file per version code, for example pending-12.apk.
                File destination = new File(directory, "pending-" + release.code + ".apk");
                long downloadStarted = SystemClock.elapsedRealtime();
                try {
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException();
                    }
                    // Requires the APK size plus 8 MiB (8,388,608 bytes) of free space.
                    if (directory.getUsableSpace() < release.bytes + 8_388_608L) {
                        throw new IOException();
                    }
                    UpdateManager.prefs(context).edit().putInt("progress", 0).apply();
                    progress.update(0);
                    UpdateManager.message(context, "downloading",
                            "Baixando versão " + release.name + "…");
                    // Stored in the field so that cancel can reach it mid-transfer.
                    connection = UpdateClient.connect(release.url);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    // -1 means the length is unknown and is accepted; the copy loop still caps the
                    // bytes received.
                    long declared = connection.getContentLengthLong();
                    if (declared >= 0 && declared != release.bytes) {
                        throw new IllegalArgumentException("Tamanho do APK inválido.");
                    }
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    long lastProgressAt = 0;
                    try (InputStream source = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(destination)) {
                        while (true) {
                            int read = source.read(buffer);
                            if (read == -1) break;
                            checkCancelled();
                            copied += read;
                            // Aborts if the server sends more than the declared size or if the
                            // transfer runs past 8 minutes from downloadStarted.
                            if (copied > release.bytes ||
                                    SystemClock.elapsedRealtime() - downloadStarted > 8 * 60_000L) {
                                throw new IOException();
                            }
                            output.write(buffer, 0, read);
                            long now = SystemClock.elapsedRealtime();
                            // Throttles progress writes to one every 500 ms. With lastProgressAt
                            // at 0, the first chunk normally triggers a write, and each write also
                            // checks that the release is still the latest.
                            if (now - lastProgressAt >= 500) {
                                if (!UpdateManager.isLatest(context, release)) {
                                    throw new Superseded();
                                }
                                lastProgressAt = now;
                                // 100L keeps the product in long. Since copied never exceeds
                                // bytes, the result is 0–100; for example, 30 MiB of 60 MiB gives
                                // 50.
                                int percent = (int) ((100L * copied) / release.bytes);
                                UpdateManager.prefs(context).edit().putInt("progress", percent).apply();
                                progress.update(percent);
                                AppState.notifyChange();
                            }
                        }
                        // Forces the data to disk before the stream closes and verification reads
                        // the file.
                        output.getFD().sync();
                    }
                    checkCancelled();

                    UpdateVerifier.verify(context, destination, release);
                    UpdateRelease finalRelease = UpdateManager.refresh(context);
                    checkCancelled();
                    // Checks the catalog again after verification; if the release changed or is no
                    // longer offered, the file is discarded and the next attempt starts.
                    if (!release.readyFor(finalRelease, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
                            Build.SUPPORTED_ABIS)) {
                        destination.delete();
                        continue;
                    }
                    if (!UpdateManager.saveReady(context, destination, release)) {
                        destination.delete();
                        continue;
                    }
                    Diagnostics.event(context, "update_download", "ok",
                            SystemClock.elapsedRealtime() - downloadStarted);
                    reschedule = true;
                    return true;
                } catch (Superseded e) {
                    // The catalog moved on mid-download; start over with the newer release.
                } finally {
                    // Runs on every exit from an attempt, success included, so the pending file
                    // never survives run; afterwards only what saveReady did with it remains.
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                    destination.delete();
                }
            }
            throw new IOException("O catálogo mudou durante o download. Tente novamente.");
        } catch (Exception e) {
            // Any exception during or after a cancel is reported as "cancelled" rather than by its
            // own code.
            String code = cancelled ? "cancelled" : Diagnostics.errorCode(e);
            Diagnostics.event(context, "update_download", code);
            UpdateManager.message(context, "error",
                    "Download não concluído (" + code + "). Será tentado novamente; " +
                            "você também pode tocar em Baixar.");
            return false;
        } finally {
            // Reached on every path after the flag was taken. Only the idle, ready and success
            // outcomes schedule the follow-up job.
            busy.set(false);
            AppState.notifyChange();
            if (reschedule) {
                UpdateDownloadJob.schedule(context);
            }
        }
    }

    /**
     * Extends IOException so copy-loop code can throw it, and the inner catch handles it before
     * the outer generic handler sees it.
     */
    private static final class Superseded extends IOException {
    }
}

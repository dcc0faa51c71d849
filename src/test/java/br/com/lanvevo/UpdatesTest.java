/*
 * Runs update checks, downloads, installs and diagnostics from the dashboard against a local
 * AppServer on UpdateRelease.ORIGIN's port. Before each test the app's own package gets the OWN
 * signature. A 4096-byte file is then served as release 47, version 0.7.22, with OWN's certificate
 * digest, minimum level 33 and the runtime's ABIs. The package manager is told what a downloaded
 * archive contains, so signature checks can be made to pass or fail.
 */
package br.com.lanvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

/** Updates and diagnostics from the dashboard, against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The app's own signature and a different one, so downloads can be made to match or fail the
     * signature check.
     */
    private static final Signature OWN = new Signature(new byte[]{1, 2, 3, 4});
    private static final Signature OTHER = new Signature(new byte[]{9, 9, 9, 9});

    private HttpServer server;
    private File apk;
    private MainActivity dashboard;

    @Before
    public void serve() throws Exception {
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("br.com.lanvevo")
                .signingInfo = signedBy(OWN);
        // The served file is 4096 bytes all set to 7, so a test can alter a single byte.
        apk = File.createTempFile("release", ".apk");
        byte[] content = new byte[4096];
        Arrays.fill(content, (byte) 7);
        Files.write(apk.toPath(), content);
        // The server listens on ORIGIN's port, so release paths resolved against ORIGIN reach it.
        server = AppServer.start(String.valueOf(URI.create(UpdateRelease.ORIGIN).getPort()),
                apk.getPath(), "47", "0.7.22", certificate(OWN), "33", String.join(",", android.os.Build.SUPPORTED_ABIS), "Correções");
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        Host.shutDown();
        server.stop(0);
        apk.delete();
    }

    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signature});
        return info;
    }

    private static String certificate(Signature signature) throws Exception {
        // The certificate is passed as the lowercase hex SHA-256 of the signature bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
    }

    /** Android's package manager reads the downloaded archive as the given build. */
    private void archiveReadsAs(Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = "br.com.lanvevo";
        info.setLongVersionCode(47);
        info.versionName = "0.7.22";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 33;
        info.signingInfo = signedBy(signer);
        // A download of version 47 lands here before it is kept, so package checks on this path
        // get the info set here.
        File pending = new File(new File(dashboard.getFilesDir(), "updates"), "pending-47.apk");
        shadowOf(dashboard.getPackageManager()).setPackageArchiveInfo(pending.getAbsolutePath(), info);
    }

    private Button button(String text) {
        List<View> found = Host.found(dashboard.getWindow().getDecorView(), text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first dashboard view with that text, or null when no such button is shown.
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private void check() {
        Host.tap(dashboard, "Verificar atualizações");
        // The tap starts a check in the background, and waiting until it ends keeps later steps
        // from racing it.
        Host.await(() -> !UpdateManager.checking());
    }

    @Test
    public void aCheckFindsTheNewerReleaseAndTheCardOffersIt() {
        check();
        assertEquals("Versão 0.7.22 disponível.", UpdateManager.prefs(dashboard).getString("message", ""));
        Button download = button("Baixar versão 0.7.22");
        assertEquals(View.VISIBLE, download.getVisibility());
        assertTrue(download.isEnabled());
    }

    @Test
    public void aDownloadKeepsOnlyAVerifiedApk() throws Exception {
        check();
        // Signed by the other key, the download ends in error, offers the download button again
        // and leaves nothing ready. Signed by OWN, it becomes installable.
        archiveReadsAs(OTHER);
        Host.tap(dashboard, "Baixar versão 0.7.22");
        Host.await(() -> UpdateManager.prefs(dashboard).getString("state", "").equals("error")
                && button("Baixar versão 0.7.22") != null);
        assertFalse(UpdateManager.hasReady(dashboard));

        archiveReadsAs(OWN);
        Host.tap(dashboard, "Baixar versão 0.7.22");
        Host.await(() -> button("Instalar versão 0.7.22") != null);
        assertTrue(UpdateManager.hasReady(dashboard));
    }

    @Test
    public void aFileThatFailsItsHashIsRefused() throws Exception {
        check();
        archiveReadsAs(OWN);
        byte[] changed = Files.readAllBytes(apk.toPath());
        // One byte changes from 7 to 8, so the downloaded bytes fail the hash check. The download
        // is refused as invalid_update and will be retried.
        changed[0] = 8;
        Files.write(apk.toPath(), changed);
        Host.tap(dashboard, "Baixar versão 0.7.22");
        Host.await(() -> UpdateManager.prefs(dashboard).getString("state", "").equals("error"));
        assertEquals("Download não concluído (invalid_update). Será tentado novamente; "
                + "você também pode tocar em Baixar.", UpdateManager.prefs(dashboard).getString("message", ""));
        assertFalse(UpdateManager.hasReady(dashboard));
    }

    @Test
    public void installHandsTheReadyApkToAndroidsInstaller() throws Exception {
        check();
        File verified = new File(new File(dashboard.getFilesDir(), "updates"), "pending-47.apk");
        verified.getParentFile().mkdirs();
        Files.copy(apk.toPath(), verified.toPath());
        // The file is put in place and marked ready directly, without a download.
        assertTrue(UpdateManager.saveReady(dashboard, verified, UpdateManager.latest(dashboard)));
        Host.tap(dashboard, "Instalar versão 0.7.22");
        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The ready file is shared by content URI under the app's updates authority, with read
        // permission granted to the installer.
        assertEquals("content://br.com.lanvevo.updates/updates/ready.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void diagnosticsRegisterAndDeliverTheQueueAndA401DropsTheToken() {
        Host.tap(dashboard, "Enviar diagnósticos");
        // The first send registers a 64-hex-digit token and empties the queue.
        Host.await(() -> Diagnostics.prefs(dashboard).getLong("last_sent", 0) > 0);
        assertTrue(Diagnostics.prefs(dashboard).getString("token", "").matches("[a-f0-9]{64}"));
        assertEquals("[]", Diagnostics.prefs(dashboard).getString("queue", ""));

        // With the stored token replaced, a forced flush fails. The token is then dropped, the
        // queued event is kept and the next send moves into the future.
        Diagnostics.prefs(dashboard).edit().putString("token", "0".repeat(64)).commit();
        Diagnostics.event(dashboard, "test", "ok");
        Diagnostics.flush(dashboard, true);
        Host.await(() -> !Diagnostics.prefs(dashboard).getString("error", "").isEmpty());
        assertNull(Diagnostics.prefs(dashboard).getString("token", null));
        assertTrue(Diagnostics.prefs(dashboard).getString("queue", "").contains("\"test\""));
        assertTrue(Diagnostics.prefs(dashboard).getLong("next_send", 0) > System.currentTimeMillis());
    }

    @Test
    public void thePeriodicCheckFindsTheReleaseAndTheAutomaticDownloadFetchesIt() {
        // Opening the dashboard leaves the periodic check scheduled.
        assertTrue(pending(UpdateCheckJob.class).isPeriodic());
        Host.tap(dashboard, "Download automático");
        assertTrue(UpdateManager.autoDownload(dashboard));
        archiveReadsAs(OWN);
        UpdateCheckJob check = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // onStartJob returning true means the job carries on in the background, so the test waits
        // until it reports itself finished.
        assertTrue(check.onStartJob(null));
        Host.await(() -> shadowOf(check).getIsJobFinished());
        // With automatic download on, the check schedules a download job that needs a network.
        // Once that job has run, the file is ready and the job is no longer pending.
        assertTrue(pending(UpdateDownloadJob.class).getNetworkType() != JobInfo.NETWORK_TYPE_NONE);
        UpdateDownloadJob download = Robolectric.buildService(UpdateDownloadJob.class).create().get();
        assertTrue(download.onStartJob(null));
        Host.await(() -> shadowOf(download).getIsJobFinished());
        assertTrue(UpdateManager.hasReady(dashboard));
        assertNull(pending(UpdateDownloadJob.class));
    }

    private JobInfo pending(Class<?> service) {
        for (JobInfo job : dashboard.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) return job;
        }
        return null;
    }

    @Test
    public void readingHeartbeatsCheckForUpdates() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.consent();
        Host.connectAccessibility();
        Host.tap(dashboard, "Iniciar monitoramento");
        Host.runStartedService();
        // Only monitoring is started here, yet the latest release becomes known, so monitoring
        // alone must lead to an update check.
        Host.await(() -> UpdateManager.latest(dashboard) != null);
        assertEquals(47, UpdateManager.latest(dashboard).code);
    }
}

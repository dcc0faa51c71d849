/*
 * Checks a downloaded update APK before it is installed. Its size and SHA-256 must match the
 * release record, and its package metadata must match this app and the advertised version. Its
 * single signer's certificate digest must equal both the installed app's digest and the one the
 * release declares. File and certificate digests are both compared as lowercase hex strings built
 * by the same helper.
 */
package br.com.lanvevo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdateVerifier {

    /**
     * Looks up this app's own package with signing info and reduces it to the same hex digest form
     * used for the downloaded archive.
     */
    static String installedCertificate(Context context)
            throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        return certificate(info);
    }

    private static String certificate(PackageInfo info)
            throws Exception {
        if (info == null || info.signingInfo == null)
            throw new IllegalArgumentException("Assinatura ausente");
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        // Any signer count other than exactly one is rejected, so a multi-signer APK never yields
        // a digest to compare.
        if (signatures.length != 1) throw new IllegalArgumentException("Assinatura inesperada");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        return hex(hash);
    }
    static void verify(Context context, File file, UpdateRelease release) throws Exception {
        // Comparing the length first rejects a truncated or oversized file without reading it.
        if (file.length() != release.bytes)
            throw new IllegalArgumentException("Download incompleto. Tente novamente.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        try (FileInputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Polling the interrupt flag per chunk lets a cancelled thread stop a long hash
                // early.
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("Download interrompido");
                digest.update(buffer, 0, count);
            }
        }
        // The string comparison is case-sensitive, so release.sha256 must be lowercase hex to
        // match.
        if (!hex(digest.digest()).equals(release.sha256))
            throw new IllegalArgumentException(
                    "O arquivo não passou na conferência. Baixe novamente.");
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must name this same package and exactly the advertised version code and
        // name; release codes not above the installed one are refused outright, and an APK
        // needing a newer SDK than this device is rejected before install.
        if (info == null || !context.getPackageName().equals(info.packageName)
                || info.getLongVersionCode() != release.code
                || !release.name.equals(info.versionName) || release.code <= BuildConfig.VERSION_CODE
                || info.applicationInfo == null
                || info.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IllegalArgumentException(
                    "O APK não corresponde à atualização deste aplicativo.");
        String expected = installedCertificate(context);
        // The installed certificate anchors both checks, so a release record naming a different
        // certificate is refused even if the APK matches it.
        if (!expected.equals(release.certificate) || !expected.equals(certificate(info)))
            throw new IllegalArgumentException("Assinatura diferente. Atualização recusada.");
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < data.length; i++)
            result.append(String.format(Locale.ROOT, "%02x", data[i] & 0xff));
        return result.toString();
    }

    private UpdateVerifier() {}
}

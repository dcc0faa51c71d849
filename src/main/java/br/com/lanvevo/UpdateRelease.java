/*
 * Validates and holds one update release described by the server, rejecting malformed data in the
 * constructor with IllegalArgumentException. Relative download paths are resolved against ORIGIN,
 * hashes are lowercased, the ABI list is copied and notes are capped. available decides whether
 * the release is newer than the installed build and fits the device. sameApk compares the fields
 * that identify the APK file, and readyFor combines both to confirm that a downloaded release
 * still matches a freshly fetched one.
 */
package br.com.lanvevo;

import java.net.URI;
import java.util.List;
import java.util.Locale;

public final class UpdateRelease {
    public static final String PACKAGE = "br.com.lanvevo";
    /** The system property lanvevo.origin points the app at another server, such as stubs/. */
    public static final String ORIGIN = System.getProperty("lanvevo.origin", "https://203.0.113.10:18443");
    /**
     * Built once at class initialisation, so the lanvevo.origin property must be set before this
     * class is first used.
     */
    public static final String MANIFEST_URL = ORIGIN + "/latest.json";
    /**
     * 100 MiB, 104,857,600 bytes; the constructor rejects any declared size above it.
     */
    public static final long MAX_BYTES = 100L * 1024L * 1024L;

    public final int code;
    public final String name;
    public final int minSdk;
    public final List<String> abis;
    public final String url;
    public final String sha256;
    public final String certificate;
    public final long bytes;
    public final String notes;
    public final boolean enabled;

    public UpdateRelease(String packageName, int code, String name, int minSdk,
                         List<String> abis, String url, String sha256,
                         String certificate, long bytes, String notes, boolean enabled) {
        // Both sha256 and certificate must be exactly 64 hex digits, and bytes must lie between
        // 1024 and MAX_BYTES inclusive.
        if (!PACKAGE.equals(packageName) || code <= 0 || minSdk < 1 || minSdk > 100 ||
                name == null || !name.matches("[0-9A-Za-z._-]{1,64}") ||
                bytes < 1024 || bytes > MAX_BYTES || !hex(sha256) || !hex(certificate) ||
                url == null || url.length() > 1024 || abis == null || abis.isEmpty() ||
                abis.size() > 8) {
            throw new IllegalArgumentException("Dados de atualização inválidos");
        }
        for (String abi : abis) {
            if (abi == null || !abi.matches("[a-z0-9_-]{2,32}")) {
                throw new IllegalArgumentException("ABI inválida");
            }
        }
        // A path such as "/releases/app.apk" is prefixed with ORIGIN, but "//host/x" is
        // protocol-relative and is left as is, so safeOrigin judges it. URI.create also throws
        // IllegalArgumentException on bad syntax.
        URI parsed = URI.create(url.startsWith("/") && !url.startsWith("//")
                ? ORIGIN + url : url);
        // normalize().equals rejects dot segments such as "/releases/./a.apk" that the path
        // pattern alone would allow.
        if (!safeOrigin(parsed) || parsed.getRawQuery() != null ||
                parsed.getRawFragment() != null ||
                !parsed.getRawPath().matches("/releases/[0-9A-Za-z_./-]+\\.apk") ||
                parsed.getRawPath().contains("..") ||
                !parsed.normalize().equals(parsed)) {
            throw new IllegalArgumentException("Endereço da atualização inválido");
        }
        this.code = code;
        this.name = name;
        this.minSdk = minSdk;
        this.abis = List.copyOf(abis);
        this.url = parsed.toString();
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.certificate = certificate.toLowerCase(Locale.ROOT);
        this.bytes = bytes;
        // Null notes become "", and longer notes keep only their first 2000 chars.
        this.notes = notes == null ? "" : notes.substring(0, Math.min(notes.length(), 2000));
        this.enabled = enabled;
    }

    /**
     * Example: code 12, currentCode 11, minSdk 26, sdkInt 30 and supportedAbis {"arm64-v8a"}
     * listed in abis gives true. supportedAbis must not be null.
     */
    public boolean available(int currentCode, int sdkInt, String[] supportedAbis) {
        if (!enabled || code <= currentCode || sdkInt < minSdk) {
            return false;
        }
        for (String supported : supportedAbis) {
            if (abis.contains(supported)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores minSdk, abis, notes and enabled, so a catalog edit to those alone still counts as
     * the same APK.
     */
    public boolean sameApk(UpdateRelease other) {
        return other != null && code == other.code && name.equals(other.name) &&
                url.equals(other.url) && sha256.equals(other.sha256) &&
                certificate.equals(other.certificate) && bytes == other.bytes;
    }

    /**
     * current is the freshly fetched release; it must still be offered to this device and describe
     * the identical APK.
     */
    public boolean readyFor(UpdateRelease current, int installedCode, int sdkInt,
                     String[] supportedAbis) {
        return current != null && current.available(installedCode, sdkInt, supportedAbis) &&
                sameApk(current);
    }

    /**
     * Scheme is compared case-insensitively but host exactly, and any user info in the URI is
     * refused.
     */
    public static boolean safeOrigin(URI uri) {
        URI origin = URI.create(ORIGIN);
        return origin.getScheme().equalsIgnoreCase(uri.getScheme()) && origin.getHost().equals(uri.getHost()) &&
                uri.getPort() == origin.getPort() && uri.getUserInfo() == null;
    }

    private static boolean hex(String value) {
        return value != null && value.matches("[0-9a-fA-F]{64}");
    }
}

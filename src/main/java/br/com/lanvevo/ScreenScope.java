/*
 * Decides which ride platform a window's source package belongs to, and whether a package is this
 * app itself.
 */
package br.com.lanvevo;

final class ScreenScope {
    // Pacotes do próprio aplicativo e do sistema não definem a plataforma.
    static String platform(CharSequence source, String ownPackage, boolean carMode) {
        String packageName = source == null ? "" : source.toString();
        // The app's own package, core system UI, settings and the permission controller never
        // choose a platform.
        if (packageName.isEmpty() || packageName.equals(ownPackage)
                || packageName.equals("android")
                || packageName.equals("com.android.systemui")
                || packageName.equals("com.android.settings")
                || packageName.endsWith(".permissioncontroller")) return null;
        String known = DriverApps.platform(packageName);
        // A known driver app gives its own name; any other package gives "Auto" only in car mode,
        // and null otherwise.
        return known != null ? known : carMode ? "Auto" : null;
    }

    static boolean sameOwner(CharSequence packageName, String ownPackage) {
        // A missing or empty package name counts as this app.
        return packageName == null || packageName.length() == 0
                || packageName.toString().equals(ownPackage);
    }

    private ScreenScope() {}
}

/*
 * Maps a driver app's package name to its platform label, returning null for any other package or
 * for null input.
 */
package br.com.lanvevo;

final class DriverApps {
    private DriverApps() {
    }

    static String platform(CharSequence packageName) {
        String value = packageName == null ? "" : packageName.toString();
        if ("com.app99.driver".equals(value)) return "99";
        if ("com.ubercab.driver".equals(value)) return "Uber";
        return null;
    }
}

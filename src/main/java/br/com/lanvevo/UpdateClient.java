/*
 * Opens HTTP connections only to addresses UpdateRelease.safeOrigin accepts, with 8 s connect and
 * read timeouts, no automatic redirects and no cache. The caller reads the response and
 * disconnects.
 */
package br.com.lanvevo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** Opens connections to the app's server only; DiagnosticTransport goes through it too. */
final class UpdateClient {
    static HttpURLConnection connect(String url) throws IOException {
        URI uri = URI.create(url);
        if (!UpdateRelease.safeOrigin(uri)) throw new IOException("Endereço recusado");
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // A redirect comes back as its own response code, so no address escapes the origin check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "GanhoPro/" + BuildConfig.VERSION_NAME);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private UpdateClient() {}
}

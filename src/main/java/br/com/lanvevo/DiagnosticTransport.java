package br.com.lanvevo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class DiagnosticTransport {
    static HttpURLConnection connect(String kind) throws IOException {
        // Only the two listed endpoints are allowed, so the kind cannot alter the request path.
        if (!"register".equals(kind) && !"events".equals(kind))
            throw new IOException("Diagnóstico inválido");
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "https://203.0.113.10:18443/api/diagnostics/" + kind).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a response is read only from this host.
        connection.setInstanceFollowRedirects(false);
        // Sent on every request this builder creates.
        connection.setRequestProperty("User-Agent", "GanhoPro/0.7.21");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private DiagnosticTransport() {}
}

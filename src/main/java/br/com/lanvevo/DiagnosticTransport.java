/*
 * Opens an HTTP connection to the diagnostics endpoint for the kinds "register" or "events" only;
 * any other kind throws IOException before connecting.
 */
package br.com.lanvevo;

import java.io.IOException;
import java.net.HttpURLConnection;

final class DiagnosticTransport {
    static HttpURLConnection connect(String kind) throws IOException {
        if (!"register".equals(kind) && !"events".equals(kind))
            throw new IOException("Diagnóstico inválido");
        return UpdateClient.connect(UpdateRelease.ORIGIN + "/api/diagnostics/" + kind);
    }

    private DiagnosticTransport() {}
}

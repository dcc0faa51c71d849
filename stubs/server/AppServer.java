package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server (see README, stubs/), on a port of this machine:
 *
 * <pre>java stubs/server/AppServer.java PORT APK CODE NAME CERTIFICATE [MIN_SDK [ABIS [NOTES]]]</pre>
 *
 * It serves /latest.json for the APK (size and SHA-256 from the file, the other fields from the
 * arguments) and the file under /releases/; it registers diagnostics installations with a new
 * token and accepts events only for a registered token, printing what it receives.
 */
public final class AppServer {
    private AppServer() {}

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args);
        System.out.println("Servidor em http://127.0.0.1:" + server.getAddress().getPort()
                + " (aponte o app com -Dlanvevo.origin=http://127.0.0.1:"
                + server.getAddress().getPort() + ")");
    }

    public static HttpServer start(String... args) throws IOException, NoSuchAlgorithmException {
        Path apk = Path.of(args[1]);
        byte[] content = Files.readAllBytes(apk);
        String file = apk.getFileName().toString();
        StringBuilder abis = new StringBuilder();
        for (String abi : (args.length > 6 ? args[6] : "arm64-v8a,armeabi-v7a,x86_64,x86").split(",")) {
            abis.append(abis.length() == 0 ? "" : ",").append('"').append(abi).append('"');
        }
        String manifest = "{\"packageName\":\"br.com.lanvevo\",\"code\":" + Integer.parseInt(args[2])
                + ",\"name\":\"" + args[3] + "\",\"minSdk\":"
                + Integer.parseInt(args.length > 5 ? args[5] : "33")
                + ",\"abis\":[" + abis + "],\"url\":\"/releases/" + file + "\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content))
                + "\",\"certificate\":\"" + args[4] + "\",\"bytes\":" + content.length
                + ",\"notes\":\"" + (args.length > 7 ? args[7] : "").replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"enabled\":true}";
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/latest.json", exchange -> send(exchange, 200, manifest));
        // The file is read at each request, so a file changed after the start no longer matches.
        server.createContext("/releases/" + file, exchange -> send(exchange, 200, Files.readAllBytes(apk)));
        server.createContext("/api/diagnostics/register", exchange -> {
            if (!posted(exchange)) return;
            byte[] token = new byte[32];
            random.nextBytes(token);
            String value = HexFormat.of().formatHex(token);
            tokens.add(value);
            System.out.println("register " + read(exchange) + " -> " + value);
            send(exchange, 200, "{\"token\":\"" + value + "\"}");
        });
        server.createContext("/api/diagnostics/events", exchange -> {
            if (!posted(exchange)) return;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = read(exchange);
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                System.out.println("events refused (401)");
                send(exchange, 401, "{}");
                return;
            }
            System.out.println("events " + body);
            send(exchange, 200, "{\"accepted\":true}");
        });
        server.start();
        return server;
    }

    private static boolean posted(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) return true;
        send(exchange, 405, "{}");
        return false;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}

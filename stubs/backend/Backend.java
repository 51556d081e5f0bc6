// Stand-in backend, bukan server asli aplikasi: melayani config & inject.js yang tersimpan
// di stubs/backend/apk/{id}/ dan mencetak token FCM yang diterima.
// Jalankan dari root proyek: java stubs/backend/Backend.java [port]   (default 8787)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final Path DATA = Path.of("stubs", "backend", "apk");
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/apk/", Backend::handle);
        server.start();
        System.out.println("Backend stand-in di http://localhost:" + port + ", data dari " + DATA);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        // Path: /apk/{id}/{config|inject.js|fcm-token}
        String[] parts = ex.getRequestURI().getPath().split("/");
        String id = parts.length == 4 ? parts[2] : "";
        String what = parts.length == 4 ? parts[3] : "";
        if ("POST".equals(ex.getRequestMethod()) && "fcm-token".equals(what)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = TOKEN.matcher(body);
            System.out.println("FCM token untuk " + id + ": " + (m.find() ? m.group(1) : body));
            send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = null;
        String type = "application/json";
        if ("config".equals(what)) {
            file = DATA.resolve(id).resolve("config.json");
        } else if ("inject.js".equals(what)) {
            file = DATA.resolve(id).resolve("inject.js");
            type = "application/javascript";
        }
        if ("GET".equals(ex.getRequestMethod()) && file != null && Files.isRegularFile(file)) {
            send(ex, 200, type, Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

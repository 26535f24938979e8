/*
 * Stand-in for the app's store server (http://store.example, a placeholder host), which can't be
 * had here. Tests and the start command reach it through the JVM's hosts file (store.example ->
 * 127.0.0.1): plain http on port 80 and https on port 443 (a self-signed key that the build makes).
 * It answers only the paths the app calls. Content comes from the files under stubs/server/data;
 * what the app sends is kept under target/store/. Sign-in, token and billing answers are plain.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    private static final long TOKEN_LIFE_SECONDS = 3600;

    private static StoreServer instance;

    private final HttpServer http;
    private final HttpsServer https;
    final File data;
    final File received;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the one server of this JVM, if it is not running. */
    public static synchronized StoreServer start() throws Exception {
        if (instance == null)
            instance = new StoreServer(new File(System.getProperty("store.data", "stubs/server/data")),
                    new File(System.getProperty("store.received", "target/store")),
                    System.getProperty("store.keystore", "target/store.p12"));
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance = null;
        }
    }

    private StoreServer(File data, File received, String keystore) throws Exception {
        this.data = data;
        this.received = received;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        route("/token", this::token);
        route("/crash_log", this::crashLog);
        http.start();
        https.start();
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "storepass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "storepass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** The same handler on http and https; an exception answers 500. */
    private void route(String path, Handler handler) {
        HttpHandler h = exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        };
        http.createContext(path, h);
        https.createContext(path, h);
    }

    /** GET /token?device_id=&app=&version=: a new token for the device. */
    private void token(HttpExchange exchange) throws IOException {
        String device = query(exchange).get("device_id");
        if (device == null || device.isEmpty() || device.equalsIgnoreCase("null")) {
            send(exchange, 403, "application/json", "{\"error\":\"unknown device\"}");
            return;
        }
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        tokens.put(device, token);
        send(exchange, 200, "application/json", "{\"token\":\"" + token + "\",\"expires_in\":" + TOKEN_LIFE_SECONDS + "}");
    }

    /** The token last handed to the device, or null. */
    public String tokenOf(String device) {
        return tokens.get(device);
    }

    /** POST /crash_log (a form): each report is kept as received/crash_log/N.txt, one field a line. */
    private void crashLog(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        StringBuilder report = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet())
            report.append(field.getKey()).append('=').append(field.getValue().replace("\n", "\\n")).append('\n');
        File dir = new File(received, "crash_log");
        synchronized (this) {
            dir.mkdirs();
            File out = new File(dir, (dir.list().length + 1) + ".txt");
            Files.write(out.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, "text/plain", "OK");
    }

    static Map<String, String> query(HttpExchange exchange) {
        String q = exchange.getRequestURI().getRawQuery();
        return q == null ? new LinkedHashMap<>() : decode(q);
    }

    static Map<String, String> decode(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

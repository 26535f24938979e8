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
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    // every token handed out -> its device and the time it expires (millis)
    private final Map<String, String> tokenDevices = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    // owner (user:<user token> or device:<device id>) -> store id -> when the purchase was registered
    private final Map<String, Map<String, Long>> purchases = new ConcurrentHashMap<>();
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
        route("/products", this::products);
        route("/products/media/", this::productMedia);
        route("/purchases", this::purchase);
        route("/purchases/grant", this::grant);
        route("/banners/", new Banners(data, received)::handle);
        Network network = new Network(data, received);
        route("/configuration", network::configuration);
        route("/network_logs", network::logs);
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
        tokenDevices.put(token, device);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000);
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

    // the columns of data/products/products.txt
    private static final int P_STORE_ID = 0, P_PRODUCT_ID = 1, P_TYPE = 2, P_NAME = 3, P_REGION = 4, P_PRIORITY = 5,
            P_DURATION = 6, P_PURCHASABLE = 7, P_NEEDS = 8, P_ICON = 9, P_VIDEO = 10, P_SCREENSHOTS = 11, P_DESCRIPTION = 12;
    private static final int TYPE_SUBSCRIPTION = 2;
    private static final String OLD_BUNDLE_PREFIX = "it.brinotor.oldsingleapp";
    private static final Pattern RECEIPT_PRODUCT = Pattern.compile("productId\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]+)");

    /** The products of data/products/products.txt, one a line ('|' between columns). */
    private List<String[]> readProducts() throws IOException {
        List<String[]> products = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "products/products.txt").toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                products.add(line.split("\\|", -1));
        return products;
    }

    private static String[] find(List<String[]> products, String storeId) {
        for (String[] p : products)
            if (p[P_STORE_ID].equals(storeId))
                return p;
        return null;
    }

    /**
     * Who the purchases belong to: the signed-in user (user_token), else the device the app token
     * was handed to; null when the app token is not one this server handed out, or has expired.
     */
    private String owner(Map<String, String> params) {
        String token = params.getOrDefault("token", "");
        String device = tokenDevices.get(token);
        if (device == null || tokenExpiry.get(token) < System.currentTimeMillis())
            return null;
        String user = params.get("user_token");
        return user != null && !user.isEmpty() ? "user:" + user : "device:" + device;
    }

    /** A product's purchase state for these purchases: bought, expired, expired_at, remaining days. */
    private static Object[] state(String[] p, Map<String, Long> bought, Instant now) {
        Long at = bought.get(p[P_STORE_ID]);
        int days = Integer.parseInt(p[P_DURATION]);
        if (at == null)
            return new Object[] { false, false, "", 0 };
        if (days == 0)
            return new Object[] { true, false, "", 0 };
        Instant end = Instant.ofEpochMilli(at).plus(Duration.ofDays(days)).truncatedTo(ChronoUnit.SECONDS);
        boolean active = now.isBefore(end);
        return new Object[] { active, !active, end.toString(), active ? (int) Duration.between(now, end).toDays() : 0 };
    }

    /**
     * GET /products?token=&user_token=[&store_id=]: the products (or the one asked) with their
     * purchase state for the owner, one a line, the 19 fields of the app's InAppBillingProduct
     * constructor in its order: needs | screenshot URLs | name | store id | region | icon URL |
     * video URL | in-app type | last modified by | description | product id | expired at |
     * remaining days | duration days | priority | expired | purchasable | bought | locked (lists
     * comma-separated, booleans 0/1). A product is locked while none of the products it needs is
     * bought (or, for a subscription, bought once).
     */
    private void products(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String owner = owner(q);
        if (owner == null) {
            send(exchange, 403, "text/plain", "unknown token");
            return;
        }
        String media = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/products/media/";
        List<String[]> products = readProducts();
        Map<String, Long> bought = purchases.getOrDefault(owner, Map.of());
        Instant now = Instant.now();
        StringBuilder out = new StringBuilder();
        for (String[] p : products) {
            if (q.containsKey("store_id") && !p[P_STORE_ID].equals(q.get("store_id")))
                continue;
            Object[] st = state(p, bought, now);
            boolean locked = false;
            if (!p[P_NEEDS].isEmpty()) {
                locked = true;
                for (String need : p[P_NEEDS].split(",")) {
                    String[] n = find(products, need);
                    if (n != null) {
                        Object[] ns = state(n, bought, now);
                        if ((Boolean) ns[0] || (Integer.parseInt(n[P_TYPE]) == TYPE_SUBSCRIPTION && (Boolean) ns[1]))
                            locked = false;
                    }
                }
            }
            List<String> shots = new ArrayList<>();
            for (String shot : p[P_SCREENSHOTS].split(","))
                if (!shot.isEmpty())
                    shots.add(media + shot);
            out.append(String.join("|", p[P_NEEDS], String.join(",", shots), p[P_NAME], p[P_STORE_ID], p[P_REGION],
                    p[P_ICON].isEmpty() ? "" : media + p[P_ICON], p[P_VIDEO], p[P_TYPE],
                    bought.containsKey(p[P_STORE_ID]) ? "1" : "0", p[P_DESCRIPTION], p[P_PRODUCT_ID], (String) st[2],
                    String.valueOf(st[3]), p[P_DURATION], p[P_PRIORITY], flag(st[1]), p[P_PURCHASABLE], flag(st[0]),
                    locked ? "1" : "0")).append('\n');
        }
        if (out.length() == 0 && q.containsKey("store_id"))
            send(exchange, 404, "text/plain", "no such product");
        else
            send(exchange, 200, "text/plain", out.toString());
    }

    private static String flag(Object b) {
        return (Boolean) b ? "1" : "0";
    }

    /** GET /products/media/NAME: a file of data/products/media (icons, screenshots). */
    private void productMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/products/media/".length());
        File file = new File(data, "products/media/" + name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * POST /purchases (form: token, user_token, store_id, receipt): registers the owner's store
     * purchase of a product; the receipt must be the store's for that product (its data names
     * the product). DELETE /purchases?token=&user_token=&store_id=: deletes it.
     */
    private void purchase(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> form = method.equals("DELETE") ? query(exchange)
                : decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String owner = owner(form);
        String storeId = form.get("store_id");
        if (owner == null) {
            send(exchange, 403, "text/plain", "unknown token");
        } else if (method.equals("DELETE")) {
            Map<String, Long> bought = purchases.get(owner);
            boolean deleted = bought != null && bought.remove(storeId) != null;
            send(exchange, deleted ? 200 : 404, "text/plain", deleted ? "OK" : "no such purchase");
        } else if (!method.equals("POST")) {
            send(exchange, 405, "text/plain", "POST or DELETE only");
        } else if (find(readProducts(), storeId) == null) {
            send(exchange, 404, "text/plain", "no such product");
        } else {
            Matcher m = RECEIPT_PRODUCT.matcher(form.getOrDefault("receipt", ""));
            if (!m.find() || !m.group(1).equals(storeId)) {
                send(exchange, 402, "text/plain", "no store receipt for " + storeId);
                return;
            }
            purchases.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(storeId, System.currentTimeMillis());
            send(exchange, 200, "text/plain", "OK");
        }
    }

    /** POST /purchases/grant (form: token, user_token, store_id): grants this app's old bundle, which the app's buyers own. */
    private void grant(HttpExchange exchange) throws IOException {
        Map<String, String> form = decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String owner = owner(form);
        String storeId = form.get("store_id");
        if (owner == null) {
            send(exchange, 403, "text/plain", "unknown token");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "POST only");
        } else if (storeId == null || !storeId.startsWith(OLD_BUNDLE_PREFIX) || find(readProducts(), storeId) == null) {
            send(exchange, 404, "text/plain", "no such bundle");
        } else {
            purchases.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(storeId, System.currentTimeMillis());
            send(exchange, 200, "text/plain", "OK");
        }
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

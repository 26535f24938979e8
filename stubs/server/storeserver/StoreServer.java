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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    private static final long TOKEN_LIFE_SECONDS = 3600;

    private static StoreServer instance;

    private final HttpServer http;
    private final HttpsServer https;
    /** The path and query of each request that came over plain http, in order. */
    public final List<String> plainRequests = new CopyOnWriteArrayList<>();
    final File data;
    final File received;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // every token handed out -> its device and the time it expires (millis)
    private final Map<String, String> tokenDevices = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    // owner (account:<id> or device:<device id>) -> store id -> when the purchase was registered
    private final Map<String, Map<String, Long>> purchases = new ConcurrentHashMap<>();
    private final Community community;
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
        route("/articles/", this::articles);
        route("/wind", e -> Weather.wind(this, e));
        route("/ski/resorts_near", e -> Weather.resortsNear(this, e));
        route("/ski/chart", e -> Weather.skiChart(this, e));
        route("/tiles/", this::tiles);
        route("/basemaps/", this::basemaps);
        route("/", this::downloaderConfig);
        route("/downloader/charts.zip", this::downloaderCharts);
        community = new Community(this);
        route("/devices/create", community::login);
        route("/passwords/create", community::forgotPassword);
        route("/users", community::users);
        route("/sign_up", community::signUp);
        route("/ugc", community::ugcUpload);
        route("/ugc/11/", community::ugcTile);
        route("/ugc/suggest_spam", community::suggestSpam);
        route("/ugc/top_contributors", community::topContributors);
        route("/news_stand/11/", community::articleTile);
        route("/banners/", new Banners(data, received)::handle);
        Network network = new Network(data, received);
        route("/configuration", network::configuration);
        route("/network_logs", network::logs);
        http.start();
        https.start();
    }

    public static SSLContext sslContext(String keystore) throws Exception {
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
        http.createContext(path, exchange -> {
            plainRequests.add(exchange.getRequestURI().toString());
            h.handle(exchange);
        });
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

    /** Whether the token is one this server handed out and it has not expired. */
    boolean knownToken(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        return expiry != null && expiry >= System.currentTimeMillis();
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
    private static final Pattern RECEIPT_TIME = Pattern.compile("purchaseTime\\\\?\"\\s*:\\s*(\\d+)");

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
     * Who the purchases belong to: the account that the user token (user_token) of one of its
     * sign-ins signs in, else the device the app token was handed to; null when the app token is
     * not one this server handed out, or has expired.
     */
    private String owner(Map<String, String> params) {
        String token = params.getOrDefault("token", "");
        String device = tokenDevices.get(token);
        if (device == null || tokenExpiry.get(token) < System.currentTimeMillis())
            return null;
        Community.Account account = community.account(params.get("user_token"));
        return account != null ? "account:" + account.id : "device:" + device;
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
                    p[P_ICON].isEmpty() ? "" : media + p[P_ICON], p[P_VIDEO].isEmpty() ? "" : media + p[P_VIDEO], p[P_TYPE],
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
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * POST /purchases (form: token, user_token, store_id, receipt): registers the owner's store
     * purchase of a product; the receipt must be the store's for that product (its data names
     * the product), and its purchaseTime, when it has one, is when it was bought.
     * DELETE /purchases?token=&user_token=&store_id=: deletes it.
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
            // bought when the receipt says (a subscription runs from then), else now
            Matcher t = RECEIPT_TIME.matcher(form.get("receipt"));
            purchases.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(storeId, t.find() ? Long.parseLong(t.group(1)) : System.currentTimeMillis());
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

    // the columns of data/articles/articles.txt
    private static final int A_ID = 0, A_NAME = 1, A_MAGAZINE = 2, A_CATEGORY = 3, A_LANGUAGE = 4, A_LAT = 5, A_LON = 6,
            A_DOWNLOADS = 7, A_PUBLISHED = 8, A_KEYWORDS = 9, A_DESCRIPTION = 10;
    private static final double EARTH_KM = 6371.0, DEFAULT_RADIUS_KM = 100;
    // article id -> downloads, ratings (owner -> 1..5) and reviews since the server started
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
    private final Map<String, List<String>> reviews = new ConcurrentHashMap<>();

    /** The lines of data/articles/NAME.txt, split on '|'. */
    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "articles/" + name + ".txt").toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\\|", -1));
        return rows;
    }

    /**
     * The newsstand's paths (StoreConstants), from data/articles (articles.txt, categories.txt,
     * magazines.txt, packages/ID/: the files of an article's package). Lists answer
     * {"articles":[{"article":{...}}],"total":N} a page at a time (page, per_page), in the
     * languages asked (languages[]=ID, or no_ID to leave one out). All but article_by_id need a
     * token this server handed out.
     */
    private void articles(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/articles/".length()).split("/");
        Map<String, String> q = query(exchange);
        String action = path[0], id = path.length > 1 ? path[1] : "";
        boolean post = exchange.getRequestMethod().equals("POST");
        String owner = owner(q);
        if (owner == null && !action.equals("article_by_id")) {
            send(exchange, 403, "application/json", "{\"error\":\"unknown token\"}");
            return;
        }
        List<String[]> all = table("articles");
        String[] article = null;
        for (String[] a : all)
            if (a[A_ID].equals(id))
                article = a;
        List<String[]> list = new ArrayList<>();
        Map<String[], Double> distance = new LinkedHashMap<>();
        switch (action + (post ? " POST" : "")) {
        case "top":
            list.addAll(all);
            break;
        case "category":
        case "magazine":
            for (String[] a : all)
                if (a[action.equals("category") ? A_CATEGORY : A_MAGAZINE].equals(id))
                    list.add(a);
            break;
        case "search_keywords":
        case "live_search_keywords":
            String[] words = q.getOrDefault("query", "").toLowerCase().trim().split("\\s+");
            for (String[] a : all) {
                String text = (a[A_NAME] + " " + a[A_KEYWORDS] + " " + a[A_DESCRIPTION] + " " + name("magazines", a[A_MAGAZINE])).toLowerCase();
                boolean match = !words[0].isEmpty();
                for (String w : words)
                    match &= action.startsWith("live") ? a[A_NAME].toLowerCase().startsWith(w) : text.contains(w);
                if (match)
                    list.add(a);
            }
            break;
        case "article_near_location":
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
            double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : DEFAULT_RADIUS_KM;
            for (String[] a : all) {
                double d = km(lat, lng, Double.parseDouble(a[A_LAT]), Double.parseDouble(a[A_LON]));
                if (d <= radius) {
                    list.add(a);
                    distance.put(a, d);
                }
            }
            list.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
            break;
        case "categories":
        case "magazines":
            StringBuilder out = new StringBuilder("{\"" + action + "\":[");
            String key = action.equals("categories") ? "category" : "magazine";
            for (String[] row : table(action)) {
                int count = 0;
                for (String[] a : all)
                    if (a[action.equals("categories") ? A_CATEGORY : A_MAGAZINE].equals(row[0]))
                        count++;
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"").append(key).append("\":{\"id\":").append(row[0])
                        .append(",\"name\":").append(json(row[1])).append(",\"articles_count\":").append(count);
                if (row.length > 3)
                    out.append(",\"description\":").append(json(row[2])).append(",\"image_url\":").append(json(row[3]));
                out.append("}}");
            }
            send(exchange, 200, "application/json", out.append("]}").toString());
            return;
        case "article_by_id":
            if (article != null)
                send(exchange, 200, "application/json", "{\"article\":" + articleJson(article, null) + "}");
            else
                send(exchange, 404, "application/json", "{\"error\":\"no such article\"}");
            return;
        case "fetch_ndf":
            fetchPackage(exchange, article);
            return;
        case "rate POST":
            int rate = Integer.parseInt(q.getOrDefault("rate", "0"));
            if (article == null || rate < 1 || rate > 5) {
                send(exchange, article == null ? 404 : 400, "application/json", "{\"error\":\"no such article or rate\"}");
                return;
            }
            ratings.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(owner, rate);
            send(exchange, 200, "application/json", "{\"article\":" + articleJson(article, null) + "}");
            return;
        case "review POST":
            // the app sends spaces as %2520: decoded once they are still %20
            String title = q.getOrDefault("title", "").replace("%20", " ").trim(), text = q.getOrDefault("review", "").replace("%20", " ").trim();
            if (article == null || text.isEmpty()) {
                send(exchange, article == null ? 404 : 400, "application/json", "{\"error\":\"no such article or empty review\"}");
                return;
            }
            reviews.computeIfAbsent(id, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(0, "{\"review\":{\"title\":" + json(title)
                    + ",\"review\":" + json(text) + ",\"created_at\":" + json(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()) + "}}");
            send(exchange, 200, "application/json", "{\"article\":" + articleJson(article, null) + "}");
            return;
        case "reviews_by_article":
            List<String> of = reviews.getOrDefault(id, List.of());
            send(exchange, article == null ? 404 : 200, "application/json", "{\"reviews\":[" + String.join(",", page(of, q)) + "],\"total\":" + of.size() + "}");
            return;
        default:
            send(exchange, 404, "application/json", "{\"error\":\"no such path\"}");
            return;
        }
        filterLanguages(list, exchange.getRequestURI().getRawQuery());
        if (!distance.isEmpty() || action.startsWith("search") || action.startsWith("live")) {
            // kept in their order: nearest or as found
        } else if ("rating".equals(q.get("order_by"))) {
            list.sort((a, b) -> Double.compare(rating(b[A_ID]), rating(a[A_ID])));
        } else if ("date".equals(q.get("order_by"))) {
            list.sort((a, b) -> b[A_PUBLISHED].compareTo(a[A_PUBLISHED]));
        } else {
            list.sort((a, b) -> downloads(b) - downloads(a));
        }
        List<String> items = new ArrayList<>();
        for (String[] a : list)
            items.add("{\"article\":" + articleJson(a, distance.get(a)) + "}");
        send(exchange, 200, "application/json", "{\"articles\":[" + String.join(",", page(items, q)) + "],\"total\":" + items.size() + "}");
    }

    /** Keeps the articles in the languages asked: languages[]=ID (any of them), languages[]=no_ID (not that one). */
    private static void filterLanguages(List<String[]> list, String rawQuery) {
        List<String> in = new ArrayList<>(), out = new ArrayList<>();
        Matcher m = Pattern.compile("(?:^|&)languages(?:\\[\\]|%5B%5D)=([^&]*)").matcher(rawQuery == null ? "" : rawQuery);
        while (m.find()) {
            String v = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            if (v.startsWith("no_"))
                out.add(v.substring(3));
            else if (!v.isEmpty())
                in.add(v);
        }
        list.removeIf(a -> out.contains(a[A_LANGUAGE]) || (!in.isEmpty() && !in.contains(a[A_LANGUAGE])));
    }

    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "25")));
        int from = Math.min(all.size(), (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    private int downloads(String[] a) {
        return Integer.parseInt(a[A_DOWNLOADS]) + downloads.getOrDefault(a[A_ID], 0);
    }

    private double rating(String id) {
        Map<String, Integer> r = ratings.getOrDefault(id, Map.of());
        return r.isEmpty() ? 0 : r.values().stream().mapToInt(Integer::intValue).average().getAsDouble();
    }

    private String name(String table, String id) throws IOException {
        for (String[] row : table(table))
            if (row[0].equals(id))
                return row[1];
        return "";
    }

    private String articleJson(String[] a, Double distanceKm) throws IOException {
        String id = a[A_ID];
        return "{\"id\":" + id + ",\"name\":" + json(a[A_NAME]) + ",\"description\":" + json(a[A_DESCRIPTION])
                + ",\"magazine_id\":" + a[A_MAGAZINE] + ",\"magazine_name\":" + json(name("magazines", a[A_MAGAZINE]))
                + ",\"category_id\":" + a[A_CATEGORY] + ",\"category_name\":" + json(name("categories", a[A_CATEGORY]))
                + ",\"language\":" + json(a[A_LANGUAGE]) + ",\"lat\":" + a[A_LAT] + ",\"lng\":" + a[A_LON]
                + ",\"published_at\":" + json(a[A_PUBLISHED]) + ",\"price\":\"free\",\"downloads\":" + downloads(a)
                + ",\"rating\":" + Math.round(rating(id) * 10) / 10.0 + ",\"ratings_count\":" + ratings.getOrDefault(id, Map.of()).size()
                + ",\"reviews_count\":" + reviews.getOrDefault(id, List.of()).size()
                + (distanceKm == null ? "" : ",\"distance\":" + Math.round(distanceKm * 10) / 10.0) + "}";
    }

    /** GET /articles/fetch_ndf/ID: a zip of the files of data/articles/packages/ID (counts a download). */
    private void fetchPackage(HttpExchange exchange, String[] article) throws IOException {
        File dir = article == null ? null : new File(data, "articles/packages/" + article[A_ID]);
        if (dir == null || !dir.isDirectory()) {
            send(exchange, 404, "application/json", "{\"error\":\"no such article\"}");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
                java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new java.util.zip.ZipEntry(dir.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        downloads.merge(article[A_ID], 1, Integer::sum);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static final Pattern TILE_NAME = Pattern.compile("(T08|T32)_(-?\\d+)_(-?\\d+)");
    private static final double EARTH_RADIUS = 6378137.0;

    /** A tile's side in mercator metres: T08 32768, T32 131072. */
    private static double tileSide(String set) {
        return set.equals("T08") ? 32768.0 : 131072.0;
    }

    private static double mercatorX(double lon) {
        return EARTH_RADIUS * Math.toRadians(lon);
    }

    private static double mercatorY(double lat) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** A tile of data/tiles zipped: one entry SET/NAME.nv2. */
    private static byte[] zipTile(File file, String set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(set + "/" + file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A tile's version: its V|n line (1 without one). */
    private static int tileVersion(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("V|"))
                return Integer.parseInt(line.substring(2).trim());
        return 1;
    }

    /**
     * The chart tiles of data/tiles/T08 and T32, one file a cell of the set's grid in mercator
     * metres (SET_COLUMN_ROW.nv2). GET /tiles/?y1=&x1=&y2=&x2= (latitudes and longitudes of two
     * corners): a JSON array of {"name", "bytes" (zipped), "version"}, the tiles whose cell meets
     * the bounds. GET /tiles/NAME?token=: the tile zipped; 403 for a token this server did not
     * hand out.
     */
    private void tiles(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String name = exchange.getRequestURI().getPath().substring("/tiles/".length());
        if (name.isEmpty()) {
            double x1 = mercatorX(Double.parseDouble(q.get("x1"))), x2 = mercatorX(Double.parseDouble(q.get("x2")));
            double y1 = mercatorY(Double.parseDouble(q.get("y1"))), y2 = mercatorY(Double.parseDouble(q.get("y2")));
            List<String> found = new ArrayList<>();
            for (String set : new String[] { "T08", "T32" }) {
                File[] files = new File(data, "tiles/" + set).listFiles();
                if (files == null)
                    continue;
                java.util.Arrays.sort(files);
                double side = tileSide(set);
                for (File f : files) {
                    Matcher m = TILE_NAME.matcher(f.getName().replace(".nv2", ""));
                    if (!m.matches())
                        continue;
                    double cx = Integer.parseInt(m.group(2)) * side, cy = Integer.parseInt(m.group(3)) * side;
                    if (cx <= Math.max(x1, x2) && cx + side >= Math.min(x1, x2) && cy <= Math.max(y1, y2) && cy + side >= Math.min(y1, y2))
                        found.add("{\"name\":\"" + m.group() + "\",\"bytes\":" + zipTile(f, set).length + ",\"version\":" + tileVersion(f) + "}");
                }
            }
            send(exchange, 200, "application/json", "[" + String.join(",", found) + "]");
            return;
        }
        Matcher m = TILE_NAME.matcher(name);
        File file = m.matches() ? new File(data, "tiles/" + m.group(1) + "/" + name + ".nv2") : null;
        String token = q.getOrDefault("token", "");
        Long expiry = tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 403, "text/plain", "unknown token");
        } else if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such tile");
        } else {
            byte[] zip = zipTile(file, m.group(1));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        }
    }

    /** GET /basemaps/CODE.zip: the basemap of a region, data/basemaps/CODE.nv2 zipped (one entry CODE.nv2). */
    private void basemaps(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/basemaps/".length());
        File file = new File(data, "basemaps/" + name.replaceAll("\\.zip$", "") + ".nv2");
        if (!name.matches("[A-Za-z0-9_]+\\.zip") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such basemap");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /** The charts of data/downloader/charts zipped (one entry a file, in name order). */
    private byte[] downloaderArchive() throws IOException {
        File[] files = new File(data, "downloader/charts").listFiles();
        java.util.Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * GET / on the downloader's host (DownloaderCommonCostants.getUrl() + device id, kept as the
     * app writes it): the charts' configuration, the version of data/downloader/version and the
     * archive with its size and MD5.
     */
    private void downloaderConfig(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] zip = downloaderArchive();
        String version = new String(Files.readAllBytes(new File(data, "downloader/version").toPath()), StandardCharsets.UTF_8).trim();
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(zip)));
        send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config version=\"" + version + "\">\n"
                + "  <file url=\"http://store.example/downloader/charts.zip\" size=\"" + zip.length + "\" hash=\"" + md5 + "\"/>\n</config>\n");
    }

    /** GET /downloader/charts.zip: the archive the configuration names. */
    private void downloaderCharts(HttpExchange exchange) throws IOException {
        byte[] zip = downloaderArchive();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
    }

    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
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

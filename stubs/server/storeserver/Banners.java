/*
 * Part of the store server stand-in (see StoreServer): the banner server of the local banners
 * (http://store.marinecharts.example/banners, a placeholder host mapped like store.example).
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /banners/?appname=&language=[&lat=&long=]: the first banner of data/banners/banners.txt that
 * is for the app and the language, whose area (if it has one) holds the position, and that this
 * client has not answered yet; 204 when there is none. PUT /banners/ID (the user opened its more
 * info) or DELETE /banners/ID (the user closed it): the client's answer, kept in
 * received/banners.txt; that banner is not given to the client again. A client is known by the
 * cookie banner_client, set on its first request.
 */
class Banners {

    // the columns of data/banners/banners.txt
    private static final int B_ID = 0, B_APP = 1, B_LANGUAGE = 2, B_AREA = 3, B_TITLE = 4, B_MESSAGE = 5, B_LINK = 6, B_PAGE = 7;

    private final File data;
    private final File received;
    private final SecureRandom random = new SecureRandom();
    // client -> the ids of the banners it answered
    private final Map<String, Set<String>> answered = new ConcurrentHashMap<>();

    Banners(File data, File received) {
        this.data = data;
        this.received = received;
    }

    void handle(HttpExchange exchange) throws IOException {
        String client = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("banner_client="))
                    client = c.substring("banner_client=".length());
        if (client == null) {
            client = String.format("%016x", random.nextLong());
            exchange.getResponseHeaders().add("Set-Cookie", "banner_client=" + client + "; Path=/");
        }
        Set<String> done = answered.computeIfAbsent(client, k -> ConcurrentHashMap.newKeySet());
        String method = exchange.getRequestMethod();
        String id = exchange.getRequestURI().getPath().substring("/banners/".length());
        if (method.equals("PUT") || method.equals("DELETE")) {
            done.add(id);
            synchronized (this) {
                received.mkdirs();
                Files.write(new File(received, "banners.txt").toPath(), (client + " " + method + " " + id + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            StoreServer.send(exchange, 200, "text/plain", "OK");
            return;
        }
        Map<String, String> q = StoreServer.query(exchange);
        for (String line : Files.readAllLines(new File(data, "banners/banners.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] b = line.split("\\|", -1);
            if (!b[B_APP].equals(q.get("appname")) || done.contains(b[B_ID]))
                continue;
            if (!b[B_LANGUAGE].equals("*") && !b[B_LANGUAGE].equals(q.get("language")))
                continue;
            if (!b[B_AREA].isEmpty() && !inside(b[B_AREA], q.get("lat"), q.get("long")))
                continue;
            String json = "{\"id\":" + quote(b[B_ID]) + ",\"title\":" + quote(b[B_TITLE]) + ",\"message\":" + quote(b[B_MESSAGE])
                    + ",\"link\":" + quote(b[B_LINK]) + ",\"related_app_page\":" + quote(b[B_PAGE]) + "}";
            StoreServer.send(exchange, 200, "application/json", json);
            return;
        }
        StoreServer.send(exchange, 204, "application/json", "");
    }

    /** Whether lat/lon lie in the area "south,west,north,east" (degrees); no position is in none. */
    private static boolean inside(String area, String lat, String lon) {
        if (lat == null || lon == null)
            return false;
        String[] a = area.split(",");
        double y = Double.parseDouble(lat), x = Double.parseDouble(lon);
        return y >= Double.parseDouble(a[0]) && x >= Double.parseDouble(a[1]) && y <= Double.parseDouble(a[2]) && x <= Double.parseDouble(a[3]);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

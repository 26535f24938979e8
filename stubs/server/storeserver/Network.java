/*
 * Part of the store server stand-in (see StoreServer): the remote configuration and the network
 * logger's uploads of the engine's network module.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

class Network {

    private final File data;
    private final File received;

    Network(File data, File received) {
        this.data = data;
        this.received = received;
    }

    /**
     * GET /configuration?app_name=&app_version=&language=&os_version=: the app's parameters from
     * data/configuration/APP_NAME.txt, one "key=value" a line; a line "key@LANGUAGE=value" gives
     * the value for that language. The answer: "key=value" lines; 404 for an unknown app.
     */
    void configuration(HttpExchange exchange) throws IOException {
        Map<String, String> q = StoreServer.query(exchange);
        File file = new File(data, "configuration/" + q.get("app_name") + ".txt");
        if (q.get("app_name") == null || q.get("app_name").contains("/") || !file.isFile()) {
            StoreServer.send(exchange, 404, "text/plain", "unknown app");
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> localized = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            int at = key.indexOf('@');
            if (at < 0)
                values.put(key, value);
            else if (key.substring(at + 1).equalsIgnoreCase(q.get("language")))
                localized.put(key.substring(0, at), value);
        }
        values.putAll(localized);
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            answer.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        StoreServer.send(exchange, 200, "text/plain", answer.toString());
    }

    /** POST /network_logs (form token, app_version, events): each upload kept as received/network_logs/N.txt. */
    void logs(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            StoreServer.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = StoreServer.decode(new String(StoreServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        File dir = new File(received, "network_logs");
        synchronized (this) {
            dir.mkdirs();
            Files.write(new File(dir, (dir.list().length + 1) + ".txt").toPath(),
                    ("token=" + form.get("token") + "\napp_version=" + form.get("app_version") + "\n" + form.get("events")).getBytes(StandardCharsets.UTF_8));
        }
        StoreServer.send(exchange, 200, "text/plain", "OK");
    }
}

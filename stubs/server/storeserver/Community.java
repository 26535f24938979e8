/*
 * Part of the store server stand-in (see StoreServer): the account and community paths. Sign-in is
 * a service that is not rebuilt here: it answers plainly from the accounts of
 * data/accounts/accounts.txt (nicknames and sign-ups kept while the server runs). The community's
 * objects (UGC) of data/ugc/objects.txt are served as map tiles and changed by what the app
 * uploads, kept while the server runs; the news-stand articles of data/ugc/articles.txt are
 * served as map tiles too.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class Community {

    static final int ZOOM = 11;

    static class Account {
        int id;
        String email, password, nickname;
        boolean confirmed;
    }

    static class UgcObject {
        int id;
        String category, name, user;
        double lat, lon;
        boolean deleted;
    }

    private final StoreServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> userTokens = new LinkedHashMap<>();
    private final Map<Integer, UgcObject> objects = new LinkedHashMap<>();
    // nickname -> objects added and changes accepted
    private final Map<String, Integer> contributions = new LinkedHashMap<>();
    // object id -> nicknames of those who reported it
    final Map<Integer, List<String>> spamReports = new LinkedHashMap<>();

    Community(StoreServer server) throws IOException {
        this.server = server;
        for (String[] f : lines("accounts/accounts.txt")) {
            Account a = new Account();
            a.id = Integer.parseInt(f[0]);
            a.email = f[1];
            a.password = f[2];
            a.nickname = f[3];
            a.confirmed = f[4].equals("1");
            accounts.add(a);
        }
        for (String[] f : lines("ugc/objects.txt")) {
            UgcObject o = new UgcObject();
            o.id = Integer.parseInt(f[0]);
            o.category = f[1];
            o.name = f[2];
            o.lat = Double.parseDouble(f[3]);
            o.lon = Double.parseDouble(f[4]);
            o.user = f[5];
            o.deleted = f[6].equals("1");
            objects.put(o.id, o);
            contributions.merge(o.user, 1, Integer::sum);
        }
    }

    private List<String[]> lines(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(server.data, name).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\\|", -1));
        return rows;
    }

    private Account byEmail(String email) {
        for (Account a : accounts)
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    /** The account the user token signs in, or null. */
    synchronized Account account(String userToken) {
        return userTokens.get(userToken);
    }

    /** The account signed in with the user token of the request's remember_token cookie. */
    private synchronized Account cookieAccount(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("remember_token="))
                    return userTokens.get(c.substring("remember_token=".length()));
        return null;
    }

    // ---- sign-in ----

    /**
     * POST /devices/create?id=&email=&password=: the device signs in; 200 with the user token and
     * the account, 403 for an unknown e-mail or a wrong password.
     */
    synchronized void login(HttpExchange exchange) throws IOException {
        Map<String, String> q = StoreServer.query(exchange);
        Account a = byEmail(q.getOrDefault("email", ""));
        if (!exchange.getRequestMethod().equals("POST")) {
            StoreServer.send(exchange, 405, "text/plain", "POST only");
        } else if (a == null || !a.password.equals(q.get("password")) || q.getOrDefault("id", "").isEmpty()) {
            StoreServer.send(exchange, 403, "application/json", "{\"error\":\"invalid e-mail or password\"}");
        } else {
            String token = String.format("%032x", new BigInteger(128, random));
            userTokens.put(token, a);
            StoreServer.send(exchange, 200, "application/json", String.format(Locale.US,
                    "{\"token\":\"%s\",\"token_expires_at\":\"2099-12-31T23:59:59Z\",\"user\":{\"id\":%d,\"nickname\":\"%s\",\"email_confirmed\":%b}}",
                    token, a.id, json(a.nickname), a.confirmed));
        }
    }

    /** GET /passwords/create?password[email]=: 200 when the e-mail has an account (the mail goes out), else 404. */
    synchronized void forgotPassword(HttpExchange exchange) throws IOException {
        Account a = byEmail(StoreServer.query(exchange).getOrDefault("password[email]", ""));
        StoreServer.send(exchange, a != null ? 200 : 404, "text/plain", a != null ? "OK" : "no such account");
    }

    /**
     * PUT /users/ID?user[nickname]= with the cookie remember_token: the account's new nickname
     * (403 for another account's or an unknown token). POST /users (form email, password,
     * nickname): the sign-up page's new account.
     */
    synchronized void users(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            Map<String, String> form = StoreServer.decode(new String(StoreServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String email = form.getOrDefault("email", "");
            if (email.isEmpty() || form.getOrDefault("password", "").isEmpty() || byEmail(email) != null) {
                StoreServer.send(exchange, 422, "text/html", page("Sign up", "<p>This e-mail cannot be used.</p>"));
                return;
            }
            Account a = new Account();
            a.id = accounts.get(accounts.size() - 1).id + 1;
            a.email = email;
            a.password = form.get("password");
            a.nickname = form.getOrDefault("nickname", "");
            a.confirmed = true;
            accounts.add(a);
            StoreServer.send(exchange, 200, "text/html", page("Sign up", "<p>Your account is ready: log in from the app.</p>"));
            return;
        }
        Account a = cookieAccount(exchange);
        String path = exchange.getRequestURI().getPath();
        String nickname = StoreServer.query(exchange).getOrDefault("user[nickname]", "").trim();
        if (!method.equals("PUT")) {
            StoreServer.send(exchange, 405, "text/plain", "PUT or POST only");
        } else if (a == null || !path.equals("/users/" + a.id)) {
            StoreServer.send(exchange, 403, "text/plain", "not your account");
        } else if (nickname.isEmpty()) {
            StoreServer.send(exchange, 422, "text/plain", "empty nickname");
        } else {
            Integer count = contributions.remove(a.nickname);
            if (count != null)
                contributions.put(nickname, count);
            for (UgcObject o : objects.values())
                if (o.user.equals(a.nickname))
                    o.user = nickname;
            a.nickname = nickname;
            StoreServer.send(exchange, 200, "application/json", "{\"id\":" + a.id + ",\"nickname\":\"" + json(nickname) + "\"}");
        }
    }

    /** GET /sign_up: the sign-up page (a form posting to /users). */
    void signUp(HttpExchange exchange) throws IOException {
        StoreServer.send(exchange, 200, "text/html", page("Sign up",
                "<form method=\"post\" action=\"/users\">E-mail <input name=\"email\"><br>Password <input type=\"password\" name=\"password\"><br>"
                        + "Nickname <input name=\"nickname\"><br><input type=\"submit\" value=\"Sign up\"></form>"));
    }

    // ---- the community's objects ----

    static int[] tileOf(double lat, double lon) {
        double r = Math.toRadians(lat);
        int n = 1 << ZOOM;
        return new int[] { (int) ((lon + 180) / 360 * n), (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n) };
    }

    /** x and y of /PREFIX/11/x/y/, or null. */
    private static int[] tilePath(HttpExchange exchange, String prefix) {
        String[] p = exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
        try {
            return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A tile's XML, with its ETag (a digest of the XML); HEAD answers the ETag only. 403 without a valid app token. */
    private void sendTile(HttpExchange exchange, String xml) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(xml.getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("ETag", "\"" + String.format("%040x", new BigInteger(1, digest)) + "\"");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, -1);
        } else {
            StoreServer.send(exchange, 200, "application/xml", xml);
        }
    }

    /** GET or HEAD /ugc/11/x/y/?token=: the community's objects in the tile, deleted ones flagged. */
    synchronized void ugcTile(HttpExchange exchange) throws Exception {
        int[] t = tilePath(exchange, "/ugc/11/");
        if (!server.knownToken(StoreServer.query(exchange).get("token"))) {
            StoreServer.send(exchange, 403, "text/plain", "unknown token");
        } else if (t == null) {
            StoreServer.send(exchange, 404, "text/plain", "no such tile");
        } else {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ugc zoom=\"11\" x=\"" + t[0] + "\" y=\"" + t[1] + "\">\n");
            for (UgcObject o : objects.values()) {
                int[] ot = tileOf(o.lat, o.lon);
                if (ot[0] == t[0] && ot[1] == t[1])
                    xml.append(String.format(Locale.US, "  <object id=\"%d\" category=\"%s\" name=\"%s\" lat=\"%.6f\" lng=\"%.6f\" user=\"%s\" deleted=\"%d\"/>\n",
                            o.id, xmlText(o.category), xmlText(o.name), o.lat, o.lon, xmlText(o.user), o.deleted ? 1 : 0));
            }
            sendTile(exchange, xml.append("</ugc>\n").toString());
        }
    }

    /** GET or HEAD /news_stand/11/x/y/?token=: the articles placed in the tile. */
    void articleTile(HttpExchange exchange) throws Exception {
        int[] t = tilePath(exchange, "/news_stand/11/");
        if (!server.knownToken(StoreServer.query(exchange).get("token"))) {
            StoreServer.send(exchange, 403, "text/plain", "unknown token");
        } else if (t == null) {
            StoreServer.send(exchange, 404, "text/plain", "no such tile");
        } else {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>\n");
            for (String[] a : lines("ugc/articles.txt")) {
                int[] at = tileOf(Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                if (at[0] == t[0] && at[1] == t[1])
                    xml.append(String.format("  <article id=\"%s\" name=\"%s\" lat=\"%s\" lng=\"%s\"/>\n", a[0], xmlText(a[1]), a[2], a[3]));
            }
            sendTile(exchange, xml.append("</articles>\n").toString());
        }
    }

    /** The elements inside the root of an XML body, or null when it is not XML. */
    private static List<Element> elements(HttpExchange exchange) throws IOException {
        byte[] body = StoreServer.readAll(exchange.getRequestBody());
        List<Element> list = new ArrayList<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    list.add((Element) n);
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    /**
     * POST /ugc?token=&ugc_version=1, an XML body &lt;ugc&gt; of add (category, name, lat, lng),
     * edit (id, name, category), move (id, lat, lng), delete (id) and undelete (id), with the
     * cookie remember_token of a signed-in user, who is recorded as the object's user. 403 without
     * a valid app token or user, 400 for a body that is not one of these, 409 for an unknown
     * object; nothing is changed unless all of it applies.
     */
    synchronized void ugcUpload(HttpExchange exchange) throws IOException {
        Account a = cookieAccount(exchange);
        if (!exchange.getRequestMethod().equals("POST")) {
            StoreServer.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (!server.knownToken(StoreServer.query(exchange).get("token")) || a == null) {
            StoreServer.send(exchange, 403, "text/plain", "sign in first");
            return;
        }
        List<Element> changes = elements(exchange);
        if (changes == null || changes.isEmpty()) {
            StoreServer.send(exchange, 400, "text/plain", "not a UGC change");
            return;
        }
        Map<Integer, UgcObject> next = new LinkedHashMap<>();
        int nextId = objects.keySet().stream().max(Integer::compare).orElse(0) + 1;
        try {
            for (Element c : changes) {
                String op = c.getTagName();
                UgcObject o;
                if (op.equals("add")) {
                    o = new UgcObject();
                    o.id = nextId++;
                    o.category = c.getAttribute("category");
                    o.name = c.getAttribute("name");
                    o.lat = Double.parseDouble(c.getAttribute("lat"));
                    o.lon = Double.parseDouble(c.getAttribute("lng"));
                    if (o.name.isEmpty() || o.category.isEmpty())
                        throw new IllegalArgumentException();
                } else {
                    int id = Integer.parseInt(c.getAttribute("id"));
                    UgcObject old = next.containsKey(id) ? next.get(id) : objects.get(id);
                    if (old == null) {
                        StoreServer.send(exchange, 409, "text/plain", "no object " + id);
                        return;
                    }
                    o = copy(old);
                    if (op.equals("edit")) {
                        o.name = c.getAttribute("name");
                        o.category = c.getAttribute("category");
                        if (o.name.isEmpty() || o.category.isEmpty())
                            throw new IllegalArgumentException();
                    } else if (op.equals("move")) {
                        o.lat = Double.parseDouble(c.getAttribute("lat"));
                        o.lon = Double.parseDouble(c.getAttribute("lng"));
                    } else if (op.equals("delete") || op.equals("undelete")) {
                        o.deleted = op.equals("delete");
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                o.user = a.nickname;
                next.put(o.id, o);
            }
        } catch (IllegalArgumentException e) {
            StoreServer.send(exchange, 400, "text/plain", "not a UGC change");
            return;
        }
        objects.putAll(next);
        contributions.merge(a.nickname, changes.size(), Integer::sum);
        StoreServer.send(exchange, 200, "text/plain", "OK");
    }

    private static UgcObject copy(UgcObject o) {
        UgcObject c = new UgcObject();
        c.id = o.id;
        c.category = o.category;
        c.name = o.name;
        c.user = o.user;
        c.lat = o.lat;
        c.lon = o.lon;
        c.deleted = o.deleted;
        return c;
    }

    /** POST /ugc/suggest_spam?token=, an XML body of spam (id, user): the object is reported. 409 for an unknown object. */
    synchronized void suggestSpam(HttpExchange exchange) throws IOException {
        if (!server.knownToken(StoreServer.query(exchange).get("token"))) {
            StoreServer.send(exchange, 403, "text/plain", "unknown token");
            return;
        }
        List<Element> reports = elements(exchange);
        if (reports == null || reports.isEmpty() || !reports.get(0).getTagName().equals("spam")) {
            StoreServer.send(exchange, 400, "text/plain", "not a report");
            return;
        }
        for (Element r : reports) {
            int id;
            try {
                id = Integer.parseInt(r.getAttribute("id"));
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (!objects.containsKey(id)) {
                StoreServer.send(exchange, 409, "text/plain", "no object " + r.getAttribute("id"));
                return;
            }
            spamReports.computeIfAbsent(id, k -> new ArrayList<>()).add(r.getAttribute("user"));
        }
        StoreServer.send(exchange, 200, "text/plain", "OK");
    }

    /** GET /ugc/top_contributors?token=: the page of the contributors, most contributions first. */
    synchronized void topContributors(HttpExchange exchange) throws IOException {
        if (!server.knownToken(StoreServer.query(exchange).get("token"))) {
            StoreServer.send(exchange, 403, "text/html", page("Top contributors", "<p>Unknown token.</p>"));
            return;
        }
        List<Map.Entry<String, Integer>> ranking = new ArrayList<>(contributions.entrySet());
        ranking.sort((x, y) -> y.getValue() - x.getValue());
        StringBuilder rows = new StringBuilder("<ol>\n");
        for (Map.Entry<String, Integer> e : ranking)
            rows.append("<li>").append(xmlText(e.getKey())).append(" (").append(e.getValue()).append(")</li>\n");
        StoreServer.send(exchange, 200, "text/html", page("Top contributors", rows.append("</ol>").toString()));
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

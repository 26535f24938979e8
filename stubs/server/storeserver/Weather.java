/*
 * Part of the store server stand-in (see StoreServer): the wind forecast, the ski resorts with
 * their snow report and the ski chart, answered from data/wind/forecast.txt,
 * data/ski/resorts.txt and data/ski/skichart.nv2.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Weather {

    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double DEFAULT_RADIUS_KM = 100;
    private static final int DEFAULT_MAX_PER_SIDE = 12;

    private static double number(Map<String, String> q, String name, double min, double max) {
        double v = Double.parseDouble(q.get(name));
        if (!(v >= min && v <= max))
            throw new NumberFormatException(name + " out of range");
        return v;
    }

    /**
     * GET /wind?token=&north=&south=&east=&west=[&hour=][&max=]: the forecast winds inside the
     * area (degrees) at the forecast hour nearest the one asked (hours after the run start, 00:00
     * UTC today; by default the hour now). First line run|start millis|hours of the run
     * (comma-separated)|hour answered, then one wind a line: lat|lon|direction (where it comes
     * from, degrees)|speed (knots). At most max points a side: a wider area takes every 2nd, 3rd...
     * point of the grid.
     */
    static void wind(StoreServer server, HttpExchange exchange) throws IOException {
        Map<String, String> q = StoreServer.query(exchange);
        if (!server.knownToken(q.get("token"))) {
            StoreServer.send(exchange, 403, "text/plain", "unknown token");
            return;
        }
        double north, south, east, west;
        int max;
        try {
            north = number(q, "north", -90, 90);
            south = number(q, "south", -90, north);
            east = number(q, "east", -180, 180);
            west = number(q, "west", -180, east);
            max = q.containsKey("max") ? (int) number(q, "max", 1, 100) : DEFAULT_MAX_PER_SIDE;
        } catch (RuntimeException e) {
            StoreServer.send(exchange, 400, "text/plain", "bad area: " + e.getMessage());
            return;
        }
        double lat0 = 0, lon0 = 0, step = 1;
        // hour -> latitude row -> "direction:speed" by longitude
        TreeMap<Integer, TreeMap<Double, String[]>> hours = new TreeMap<>();
        for (String line : Files.readAllLines(new File(server.data, "wind/forecast.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|");
            if (f[0].equals("grid")) {
                lat0 = Double.parseDouble(f[1]);
                lon0 = Double.parseDouble(f[2]);
                step = Double.parseDouble(f[3]);
            } else {
                hours.computeIfAbsent(Integer.parseInt(f[0]), k -> new TreeMap<>()).put(Double.parseDouble(f[1]), f[2].split(" "));
            }
        }
        long run = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        double asked = q.containsKey("hour") ? Double.parseDouble(q.get("hour")) : (System.currentTimeMillis() - run) / 3600000.0;
        int hour = hours.firstKey();
        for (int h : hours.keySet())
            if (Math.abs(h - asked) < Math.abs(hour - asked))
                hour = h;
        // grid rows and columns inside the area, then every k-th of them
        int r0 = (int) Math.ceil((south - lat0) / step), r1 = (int) Math.floor((north - lat0) / step);
        int c0 = (int) Math.ceil((west - lon0) / step), c1 = (int) Math.floor((east - lon0) / step);
        int kr = Math.max(1, (int) Math.ceil((r1 - r0 + 1) / (double) max));
        int kc = Math.max(1, (int) Math.ceil((c1 - c0 + 1) / (double) max));
        StringBuilder out = new StringBuilder();
        out.append("run|").append(run).append('|');
        StringBuilder list = new StringBuilder();
        for (int h : hours.keySet())
            list.append(list.length() > 0 ? "," : "").append(h);
        out.append(list).append('|').append(hour).append('\n');
        TreeMap<Double, String[]> rows = hours.get(hour);
        for (int r = Math.max(r0, 0); r <= r1; r++) {
            if (r % kr != 0)
                continue;
            String[] row = rows.get(lat0 + r * step);
            if (row == null)
                continue;
            for (int c = Math.max(c0, 0); c <= c1 && c < row.length; c++) {
                if (c % kc != 0)
                    continue;
                String[] w = row[c].split(":");
                out.append(String.format(Locale.US, "%s|%s|%s|%s\n", fmt(lat0 + r * step), fmt(lon0 + c * step), w[0], w[1]));
            }
        }
        StoreServer.send(exchange, 200, "text/plain", out.toString());
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * GET /ski/resorts_near?lat=&lng=&token=[&radius=km]: the resorts of data/ski/resorts.txt
     * within the radius (100 km by default), nearest first, as a JSON array of {name, lat, lng,
     * distance (km), stations: [{name, altitude, depth, fresh}], weather: [{date, sky, min, max,
     * snow}]}; the weather days are counted from today (UTC).
     */
    static void resortsNear(StoreServer server, HttpExchange exchange) throws IOException {
        Map<String, String> q = StoreServer.query(exchange);
        if (!server.knownToken(q.get("token"))) {
            StoreServer.send(exchange, 403, "text/plain", "unknown token");
            return;
        }
        double lat, lng, radius;
        try {
            lat = number(q, "lat", -90, 90);
            lng = number(q, "lng", -180, 180);
            radius = q.containsKey("radius") ? number(q, "radius", 0, 20000) : DEFAULT_RADIUS_KM;
        } catch (RuntimeException e) {
            StoreServer.send(exchange, 400, "text/plain", "bad point: " + e.getMessage());
            return;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // each resort: distance and its JSON object
        List<Object[]> found = new ArrayList<>();
        StringBuilder obj = null, stations = null, weather = null;
        double dist = 0;
        List<String> lines = new ArrayList<>(Files.readAllLines(new File(server.data, "ski/resorts.txt").toPath(), StandardCharsets.UTF_8));
        lines.add("R");
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|");
            if (f[0].equals("R")) {
                if (obj != null && dist <= radius)
                    found.add(new Object[] { dist, obj.append(",\"stations\":[").append(stations).append("],\"weather\":[")
                            .append(weather).append("]}").toString() });
                if (f.length < 4)
                    break;
                double rLat = Double.parseDouble(f[2]), rLng = Double.parseDouble(f[3]);
                dist = distanceKm(lat, lng, rLat, rLng);
                obj = new StringBuilder(String.format(Locale.US, "{\"name\":%s,\"lat\":%s,\"lng\":%s,\"distance\":%.1f",
                        json(f[1]), f[2], f[3], dist));
                stations = new StringBuilder();
                weather = new StringBuilder();
            } else if (f[0].equals("S")) {
                stations.append(stations.length() > 0 ? "," : "").append(String.format(
                        "{\"name\":%s,\"altitude\":%s,\"depth\":%s,\"fresh\":%s}", json(f[1]), f[2], f[3], f[4]));
            } else if (f[0].equals("W")) {
                weather.append(weather.length() > 0 ? "," : "").append(String.format(
                        "{\"date\":%s,\"sky\":%s,\"min\":%s,\"max\":%s,\"snow\":%s}",
                        json(today.plusDays(Integer.parseInt(f[1])).toString()), json(f[2]), f[3], f[4], f[5]));
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        StringBuilder out = new StringBuilder("[");
        for (Object[] r : found)
            out.append(out.length() > 1 ? "," : "").append(r[1]);
        StoreServer.send(exchange, 200, "application/json", out.append("]").toString());
    }

    /**
     * GET /ski/chart: the ski chart file, with its Last-Modified time; 304 when the caller's
     * If-Modified-Since is not older than the file.
     */
    static void skiChart(StoreServer server, HttpExchange exchange) throws IOException {
        File file = new File(server.data, "ski/skichart.nv2");
        long modified = file.lastModified() / 1000 * 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

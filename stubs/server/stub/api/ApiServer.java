/*
 * Stands in for the app's own API server (the base URL in the string resource "server"), which is
 * not available on this machine. A small in-memory replacement on the JDK's HTTP server: it answers
 * every request the app makes (shared notes endpoints.md; the request classes are the authority)
 * from the catalogue in catalogue.json and the state that the calls themselves create. It also
 * answers the walking-route request the deal map sends to the Google Directions API.
 */
package stub.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Entry point, router and the helpers every area shares. All state changes run under {@link #LOCK},
 * so the areas (Members, Deals, Rewards) can use plain collections.
 */
public final class ApiServer {

    static final Object LOCK = new Object();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Where a started server leaves its controls, so a copy of this class loaded by another class
     *  loader in the same JVM (Robolectric sandboxes) can reach it: "reset", "expire", "stop". */
    public static final String CONTROL_PROPERTY = "stub.api.control";

    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static boolean log = Boolean.getBoolean("api.log");
    /** Uploaded files (avatars, receipt photos), served back under images/up/. */
    static final Map<String, byte[]> UPLOADS = new HashMap<>();

    private ApiServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 18080);
        log = true;
        start(port);
        System.out.println("API server stub listening on http://localhost:" + port + "/");
    }

    /** Starts once; a second call while running does nothing. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        Catalogue.get();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", ApiServer::exchange);
        s.start();
        server = s;
        Consumer<String> control = cmd -> {
            switch (cmd) {
                case "reset" -> reset();
                case "expire" -> expireTokens();
                case "stop" -> stop();
                default -> throw new IllegalArgumentException(cmd);
            }
        };
        System.getProperties().put(CONTROL_PROPERTY, control);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            System.getProperties().remove(CONTROL_PROPERTY);
        }
    }

    /** Forgets every member, token, redemption and order; the catalogue stays. */
    public static void reset() {
        synchronized (LOCK) {
            Members.reset();
            Deals.reset();
            Rewards.reset();
            UPLOADS.clear();
        }
    }

    /** Lets every access token issued so far run out, as if its expires_in had passed. */
    public static void expireTokens() {
        synchronized (LOCK) {
            Members.expireTokens();
        }
    }

    /** The 8-character referral code of the member with this e-mail (the app never shows it). */
    public static String referralCode(String email) {
        return Members.codeFor(email);
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    private record Route(String method, Pattern pattern, boolean auth, Handler handler) {
    }

    /** A trailing slash is always allowed (UpdateHomeBranchRequest sends one). */
    static void route(String method, String regex, boolean auth, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(regex + "/?"), auth, handler));
    }

    static {
        Members.routes();
        Deals.routes();
        Rewards.routes();
        route("GET", "images/(.+)", false, ApiServer::image);
        route("GET", "maps/api/directions/json", false, ApiServer::directions);
    }

    /** A reply with its own status; handlers return a JsonElement for a plain 200. */
    record Reply(int status, JsonElement body) {
    }

    /** Thrown by handlers to answer with an error status and body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonElement body;

        ApiError(int status, JsonElement body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** GenericServerError {timestamp, status, error, message}, the app's common error body. */
    static ApiError fail(int status, String message) {
        return new ApiError(status, obj("timestamp", System.currentTimeMillis(), "status", status,
                "error", reason(status), "message", message));
    }

    private static String reason(int status) {
        return switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            default -> "Error";
        };
    }

    private static void exchange(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            // the multipart uploads build server + "/members/…": a path starting "//", which URI
            // would read as a host, so the request target is split by hand
            String target = ex.getRequestURI().toString();
            String rawQuery = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
            String rawPath = target.startsWith("/") ? target.replaceFirst("\\?.*", "") : ex.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8)
                    .replaceAll("/{2,}", "/").replaceFirst("^/", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "localhost:" + ex.getLocalAddress().getPort() : host) + "/";
            int status;
            byte[] out;
            String type = "application/json; charset=UTF-8";
            try {
                Object result;
                synchronized (LOCK) {
                    result = dispatch(method, path, parseQuery(rawQuery),
                            ex.getRequestHeaders(), body, base);
                }
                if (result instanceof byte[] bytes) {
                    status = 200;
                    out = bytes;
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (result instanceof Reply r) {
                    status = r.status();
                    out = r.body() == null ? new byte[0] : text(r.body(), base);
                } else {
                    status = 200;
                    out = text((JsonElement) result, base);
                }
            } catch (ApiError e) {
                status = e.status;
                out = text(e.body, base);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                out = text(obj("status", 500, "error", "Internal Server Error", "message", String.valueOf(e)), base);
            }
            if (log) {
                System.err.println(method + " /" + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + status);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            boolean empty = method.equals("HEAD") || status == 204 || out.length == 0;
            ex.sendResponseHeaders(status, empty ? -1 : out.length);
            if (!empty) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (IOException e) {
            if (log) {
                System.err.println("exchange failed: " + e);
            }
        }
    }

    private static Object dispatch(String method, String path, Map<String, String> q, Headers headers,
                                   byte[] body, String base) throws Exception {
        boolean pathKnown = false;
        for (Route r : ROUTES) {
            Matcher m = r.pattern().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method().equals(method)) continue;
            Call c = new Call(method, path, q, headers, body, base, m);
            if (r.auth()) {
                c.me = Members.authenticate(c);
            }
            return r.handler().handle(c);
        }
        throw pathKnown ? fail(405, method + " is not supported on /" + path) : fail(404, "No endpoint /" + path);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.putIfAbsent(k, v);
            }
        }
        return q;
    }

    /** JSON text with every "images/…" value made absolute against the address the app used. */
    private static byte[] text(JsonElement e, String base) {
        return GSON.toJson(absolute(e, base)).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonElement absolute(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonPrimitive()) {
            return e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("images/")
                    ? new JsonPrimitive(base + e.getAsString()) : e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(absolute(x, base)));
            return a;
        }
        JsonObject o = new JsonObject();
        e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), absolute(en.getValue(), base)));
        return o;
    }

    // ---------------------------------------------------------------- the request

    /** One request: path groups, query (first value of each key), headers, body, member. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> q;
        final Headers headers;
        final byte[] body;
        final String base;
        final Matcher m;
        Members.Member me;

        Call(String method, String path, Map<String, String> q, Headers headers, byte[] body, String base, Matcher m) {
            this.method = method;
            this.path = path;
            this.q = q;
            this.headers = headers;
            this.body = body;
            this.base = base;
            this.m = m;
        }

        String seg(int i) {
            return m.group(i);
        }

        String q(String key) {
            String v = q.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        int qInt(String key, int def) {
            String v = q(key);
            try {
                return v == null ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw fail(400, "Parameter " + key + " must be a number");
            }
        }

        /** "lat,lng" of the location parameter; the app's "0.00,0.00" means none is known. */
        double[] loc() {
            return Geo.parse(q("location"));
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // falls through to the 400 below
            }
            throw fail(400, "A JSON object body is required");
        }

        /** Form fields of an application/x-www-form-urlencoded body. */
        Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }

        /** Parts of a multipart/form-data body: name → list of (filename, bytes). */
        Map<String, List<Part>> multipart() {
            String type = header("Content-Type");
            Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (b == null || !b.find()) throw fail(400, "A multipart/form-data body is required");
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, List<Part>> parts = new LinkedHashMap<>();
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                int end = next - 2; // the CRLF before the boundary
                if (name.find() && end >= headEnd + 4) {
                    byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
                    parts.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                            .add(new Part(file.find() ? file.group(1) : null, data));
                }
                at = next;
            }
            return parts;
        }
    }

    record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** A JSON object from key, value pairs; null values are left out, as Gson would. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) {
            a.add(x instanceof JsonElement e ? e : GSON.toJsonTree(x));
        }
        return a;
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            a.forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    // ---------------------------------------------------------------- images and routes

    /** Uploads as stored; any other *.png is drawn: one colour picked from its name. */
    private static Object image(Call c) throws IOException {
        byte[] up = UPLOADS.get("images/" + c.seg(1));
        if (up != null) return up;
        if (!c.seg(1).endsWith(".png")) throw fail(404, "No image " + c.seg(1));
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x404040 | (c.seg(1).hashCode() & 0xBFBFBF)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /**
     * The Directions API answer MapUtils.setRouteOnMap reads (routes[0].overview_polyline.points):
     * a straight walk of a few points between origin and destination, at 1.4 m/s.
     */
    private static Object directions(Call c) {
        // The real Directions API also takes addresses and place IDs for origin and destination
        // and refuses calls without an API key; this stub reads only "lat,lng" pairs through
        // Geo.parse and ignores every other query parameter, including key and mode.
        double[] from = Geo.parse(c.q("origin"));
        double[] to = Geo.parse(c.q("destination"));
        // As with the real service, a missing origin or destination gives status INVALID_REQUEST
        // and an empty routes array; here the same answer also covers text the real API would
        // geocode, since nothing is geocoded.
        if (from == null || to == null) {
            return obj("routes", new JsonArray(), "status", "INVALID_REQUEST",
                    "error_message", "origin and destination must be lat,lng");
        }
        // The real service follows roads and paths, but this route is five evenly spaced points on
        // the straight segment: f runs 0, 0.25, 0.5, 0.75, 1, so the first point is the origin and
        // the last is the destination.
        int n = 5;
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1);
            points.add(new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        // The real API measures and times the route it found, whatever travel mode was asked for.
        // Here the distance is the straight-line mileage from Geo.miles at 1609.344 metres per
        // mile, and the time assumes a steady walk of 1.4 m/s. For example, 1 mile gives 1609 m,
        // shown as "1.6 km", and round(1609 / 1.4) = 1149 s, shown as round(1149 / 60) = "19
        // mins".
        int metres = (int) Math.round(Geo.miles(from, to) * 1609.344);
        int seconds = (int) Math.round(metres / 1.4);
        JsonObject distance = obj("text", metres >= 1000 ? String.format(Locale.UK, "%.1f km", metres / 1000.0)
                : metres + " m", "value", metres);
        JsonObject duration = obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
        // The real API splits a leg into many steps with turn-by-turn instructions and gives
        // geocoded street addresses. This leg has a single WALKING step whose instruction is only
        // a compass heading, and its start_address and end_address are the formatted coordinates.
        JsonObject leg = obj("distance", distance, "duration", duration, "start_location", latLng(from),
                "end_location", latLng(to), "start_address", Geo.format(from), "end_address", Geo.format(to),
                "steps", arr(List.of(obj("travel_mode", "WALKING", "start_location", latLng(from), "end_location", latLng(to),
                        "distance", distance, "duration", duration, "polyline", obj("points", Geo.encodePolyline(points)),
                        "html_instructions", "Walk <b>" + Geo.heading(from, to) + "</b>"))));
        JsonObject bounds = obj("northeast", latLng(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}),
                "southwest", latLng(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        JsonObject routeJson = obj("bounds", bounds, "copyrights", "Local route stub", "legs", arr(List.of(leg)),
                "overview_polyline", obj("points", Geo.encodePolyline(points)), "summary", "Straight walk",
                "warnings", arr(List.of("Walking directions are a straight line between the two points.")),
                "waypoint_order", new JsonArray());
        return obj("geocoded_waypoints", new JsonArray(), "routes", arr(List.of(routeJson)), "status", "OK");
    }

    private static JsonObject latLng(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }
}

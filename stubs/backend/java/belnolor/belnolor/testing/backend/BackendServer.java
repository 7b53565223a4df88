// Stand-in for the app's back-end (the BFF, the platform API "<belnolor_url>/v<api version>", the micromobility
// API and the card-acquirer proxy): a plain HTTP server on loopback that answers the endpoints the app calls, in
// the shapes its code parses, from one data file (stubs/backend/data.json) and what the app posts while it runs.
// All four bases may point at the same http://127.0.0.1:<port>: the platform's paths start with /v<version>, the
// others do not overlap. The caller is the uid carried by the x-access-token header, the Firebase Auth
// stand-in's ID token "uid:<uid>". Payments stay unpaid until a test calls markPaid(id).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    static final String DATA_PROPERTY = "belnolor.backend.data";

    /** One request: path parameters come from the route's {names}; body is {} when absent or not JSON. */
    static final class Call {
        final String method, path, rawBody, uid, host;
        final Map<String, String> query, params = new HashMap<>();
        final JsonObject body;

        Call(String method, String path, Map<String, String> query, String rawBody, String uid, String host) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.rawBody = rawBody;
            this.uid = uid;
            JsonObject parsed = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(rawBody);
                if (e.isJsonObject()) parsed = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // text/plain bodies (the encrypted card capture) stay raw
            }
            this.body = parsed;
        }

        String q(String name) {
            return query.get(name);
        }

        String p(String name) {
            return params.get(name);
        }

        String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** A reply other than 200 with a JSON body. */
    static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, JsonElement body) {
            this(status, body.toString(), "application/json; charset=utf-8");
        }

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean login;
        final Handler handler;

        Route(String method, String pattern, boolean login, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.login = login;
            this.handler = handler;
        }

        /** "{name}" takes any segment, "v{name}" any segment starting with v (the platform's /v1.5). */
        boolean matches(String[] path, Map<String, String> params) {
            if (path.length != segments.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                int open = s.indexOf('{');
                if (open < 0) {
                    if (!s.equals(path[i])) return false;
                } else {
                    String prefix = s.substring(0, open);
                    if (!path[i].startsWith(prefix) || path[i].length() == prefix.length()) return false;
                    found.put(s.substring(open + 1, s.length() - 1), path[i].substring(prefix.length()));
                }
            }
            params.putAll(found);
            return true;
        }
    }

    /** The platform base: "<belnolor_url>/v<api version>". */
    static final String PLAT = "/v{apiVersion}";

    private final List<Route> routes = new ArrayList<>();
    private final Path dataFile;
    private HttpServer server;
    private ExecutorService executor;
    Store store;

    public BackendServer() {
        this(Paths.get(System.getProperty(DATA_PROPERTY, "stubs/backend/data.json")));
    }

    public BackendServer(Path dataFile) {
        this.dataFile = dataFile;
        StartEndpoints.register(this);
        TransitEndpoints.register(this);
        PaymentEndpoints.register(this);
        RoutesEndpoints.register(this);
        TripEndpoints.register(this);
        ParkingEndpoints.register(this);
        MicromobilityEndpoints.register(this);
        TravelCardEndpoints.register(this);
        ExploreEndpoints.register(this);
        BookingEndpoints.register(this);
    }

    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    /** For the calls the app makes before anyone signs in (makeGetCallToPlatformWithoutLogin). */
    void onWithoutLogin(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** Loads the data file afresh, so each start begins from it with nothing posted yet. */
    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        store = new Store(JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * What a test does in place of the payer: the payment (MB WAY operation, card charge or capture) becomes paid.
     * An MB WAY payment may be named by its alias token.
     */
    public void markPaid(String paymentId) {
        store.markPaid(paymentId);
    }

    /** Ids of the payments started so far, oldest first. */
    public List<String> paymentIds() {
        return store.paymentIds();
    }

    /** A user's trip as the stand-in keeps it, as JSON text (null when there is none). */
    public String trip(String uid, String tripId) {
        return String.valueOf(TripEndpoints.trip(store, uid, tripId));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] segments = split(path);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String token = exchange.getRequestHeaders().getFirst("x-access-token");
            String uid = token != null && token.startsWith("uid:") && token.length() > 4 ? token.substring(4) : null;
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + getPort();
            Call call = new Call(exchange.getRequestMethod(), path, query, read(exchange.getRequestBody()), uid, host);
            reply = null;
            for (Route route : routes) {
                if (!route.method.equals(call.method) || !route.matches(segments, call.params)) continue;
                if (route.login && uid == null) {
                    reply = new Reply(401, error("401", "Invalid or missing access token"));
                } else {
                    Object result;
                    synchronized (store) { // one request at a time: the handlers share the user records
                        result = route.handler.handle(call);
                    }
                    reply = result instanceof Reply ? (Reply) result : new Reply(200, (JsonElement) result);
                }
                break;
            }
            if (reply == null) reply = new Reply(404, error("404", "No such endpoint: " + call.method + " " + path));
        } catch (Exception e) {
            reply = new Reply(500, error("500", String.valueOf(e)));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- reply shapes the app's code reads ----

    /** BFF, micromobility and card replies: {"code":"000","message":"success","data":...}. */
    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "000");
        o.addProperty("message", "success");
        if (data != null) o.add("data", data);
        return o;
    }

    /** The business error the app shows in a dialog: code 991 with data.title/data.message (and "error"). */
    static JsonObject fail(String title, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("code", "991");
        o.addProperty("message", message);
        o.addProperty("error", message);
        o.add("data", data);
        return o;
    }

    /** Platform replies: {"status":"OK", ...}. */
    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    /** Platform business error: {"status":"NOK","message":...,"title":...}. */
    static JsonObject statusError(String title, String message) {
        JsonObject o = status("NOK");
        o.addProperty("title", title);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else o.addProperty(key, v.toString());
        }
        return o;
    }

    static JsonObject latLng(double lat, double lng) {
        return obj("lat", lat, "lng", lng);
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    // ---- plumbing ----

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    /** Also takes a query glued on with "&" and no "?" before it, as some app URLs are built. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** java BackendServer [port] [data file]: serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = args.length > 1 ? new BackendServer(Paths.get(args[1])) : new BackendServer();
        backend.start(port);
        System.out.println("back-end stand-in on http://127.0.0.1:" + backend.getPort());
    }
}

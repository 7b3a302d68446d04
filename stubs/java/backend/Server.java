/*
 * Every request goes to handle, which dispatches by method and path. A POST to a registered route
 * goes to call, which parses the form body, runs Orders.settle, resolves the token to a user and
 * runs the endpoint, all while it holds the lock on state so that calls change it one at a time. A
 * Fail becomes the envelope's code and message, with its own result or else the route's
 * failResult, and any other exception becomes an HTTP 500 with the exception text. The endpoint
 * classes register their routes through api in the constructor, before the HTTP server starts. The
 * helpers build JSON objects, pages of rows, yuan strings, times and URLs.
 */
package backend;

// Replacement for the app's backend (the URLs in com.zendarix.ywzz.app.api.ApiUrls), which cannot
// be had: a small working server on the JDK's HTTP server, its state in memory (State) and seeded
// from backend/seed.json. Server.start(0) starts it on a free loopback port; point the app at
// base() with the JVM system property api.base. Every API call is a form-urlencoded POST answered
// with HTTP 200 and the envelope {code, message, version: {AC}, result}. It also takes the OSS
// SDK's path-style PUT /<bucket>/<objectKey>, serves stored files back on GET, serves /img/* as a
// placeholder image and /page/* as small HTML pages. The endpoints are in Accounts, Catalogue,
// Orders, Wallet and Misc.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    /** An endpoint: returns the reply's result (null for none) or throws Fail. */
    public interface Api { Object call(Req r) throws Exception; }

    /** One API request: its form parameters and its user (null when the token is unknown). */
    public static class Req {
        public final Map<String, String> params;
        public final State.User user;
        /** The reply's message. */
        public String message = "";

        Req(Map<String, String> params, State.User user) {
            this.params = params;
            this.user = user;
        }

        /** A parameter, trimmed; "" when absent. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }
    }

    /** A reply with a code other than 0000. */
    public static class Fail extends RuntimeException {
        final String code;
        final Object result;

        public Fail(String code, String message) { this(code, message, null); }

        public Fail(String code, String message, Object result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    private static class Route { Api api; boolean login; Object failResult; }

    public final State state;
    private final HttpServer http;
    private final String base;
    private final Map<String, Route> routes = new HashMap<>();
    private final byte[] placeholder;

    public static Server start(int port) throws IOException {
        try {
            return new Server(port, new JSONObject(read(Server.class.getResourceAsStream("/backend/seed.json"), "UTF-8")));
        } catch (JSONException e) {
            throw new IOException("backend/seed.json: " + e.getMessage(), e);
        }
    }

    Server(int port, JSONObject seed) throws IOException {
        state = new State(seed);
        placeholder = readBytes(Server.class.getResourceAsStream("/backend/placeholder.png"));
        Accounts.register(this);
        Catalogue.register(this);
        Orders.register(this);
        Wallet.register(this);
        Misc.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL, e.g. http://127.0.0.1:8080, for the system property api.base. */
    public String base() { return base; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement running at " + s.base() + " (start the app with -Dapi.base=" + s.base() + ")");
    }

    /** Adds an endpoint; login: an unknown token gets 9995. */
    void api(String path, boolean login, Api api) { api(path, login, api, null); }

    void api(String path, boolean login, Api api, Object failResult) {
        Route r = new Route();
        r.api = api;
        r.login = login;
        r.failResult = failResult;
        routes.put("/" + path, r);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            Route route = routes.get(path);
            if (route != null && method.equals("POST")) {
                send(x, 200, "application/json;charset=utf-8", call(path, route, read(x.getRequestBody(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("PUT") && path.indexOf('/', 1) > 1) {
                byte[] body = readBytes(x.getRequestBody());
                String bucket = path.substring(1, path.indexOf('/', 1));
                // Any PUT into a listed bucket is stored without checking the request's signature
                // or headers. OSS rejects an unsigned or wrongly signed PUT to a private bucket
                // with 403.
                synchronized (state) {
                    if (state.buckets.contains(bucket)) state.files.put(path.substring(1), body);
                    else bucket = null;
                }
                if (bucket == null) {
                    System.out.println("[oss] refused " + path + ": no such bucket");
                    send(x, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchBucket</Code><Message>The specified bucket does not exist."
                            + "</Message><RequestId>" + requestId() + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                System.out.println("[oss] stored " + path + " (" + body.length + " bytes)");
                x.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)).toUpperCase() + "\"");
                x.getResponseHeaders().set("x-oss-request-id", requestId());
                send(x, 200, null, new byte[0]);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                byte[] file;
                String page = null;
                synchronized (state) {
                    file = state.files.get(path.substring(1));
                    if (file == null && path.startsWith("/page/")) page = Misc.page(this, path.substring(6));
                }
                // The content type is guessed from the file name. OSS instead returns the
                // Content-Type that was stored with the object when it was uploaded.
                if (file != null) send(x, 200, URLConnection.guessContentTypeFromName(path), file);
                else if (path.startsWith("/img/")) send(x, 200, "image/png", placeholder);
                else if (page != null) send(x, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                else send(x, 404, "text/plain", "not found".getBytes());
            } else {
                send(x, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private String call(String path, Route route, String body) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String code = "0000", message;
        Object result;
        JSONObject reply;
        synchronized (state) {
            Orders.settle(this);
            Req r = new Req(params, state.tokens.get(params.getOrDefault("token", "")));
            try {
                if (route.login && r.user == null) throw new Fail("9995", "登录已失效，请重新登录");
                result = route.api.call(r);
                message = r.message;
            } catch (Fail f) {
                code = f.code;
                message = f.getMessage();
                result = f.result != null ? f.result : route.failResult;
            }
            reply = obj("code", code, "message", message, "version", obj("AC", String.valueOf(state.seed.getJSONObject("version").getInt("ver"))),
                    "result", result == null ? new JSONObject() : result);
        }
        System.out.println("[api] " + path + " " + code + (message.isEmpty() ? "" : " " + message));
        return reply.toString();
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) x.getResponseBody().write(body);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    static String read(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }

    // ---- helpers for the endpoints ----

    /** An absolute URL for a path of this server ("img/a.png"); "" and absolute URLs stay. */
    public String url(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return path == null ? "" : path;
        return base + (path.startsWith("/") ? "" : "/") + path;
    }

    /** A seed row's jumpValue; a web page's ("openWindow") is made absolute. */
    String jumpValue(JSONObject o) {
        String v = o.optString("jumpValue");
        return "openWindow".equals(o.optString("jumpType")) ? url(v) : v;
    }

    /** The stored upload named by a remote path the app sends: "objectKey", "bucket/objectKey" or a URL. */
    String uploaded(String path) {
        if (path.startsWith("http")) return path;
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (state.files.containsKey(key)) return key;
        for (String k : state.files.keySet()) if (k.endsWith("/" + key)) return k;
        throw new Fail("9999", "图片上传失败，请重新上传");
    }

    /** A page of rows as the app's lists read it: pageNumber (echoed), totalPage, list. */
    static JSONObject page(Req r, List<JSONObject> rows) {
        int number = Math.max(1, num(r.p("pageNumber"), 1)), size = Math.max(1, num(r.p("pageSize"), 20));
        JSONArray list = new JSONArray();
        for (int i = (number - 1) * size; i >= 0 && i < rows.size() && i < number * size; i++) list.put(rows.get(i));
        return obj("pageNumber", number, "totalPage", (rows.size() + size - 1) / size, "list", list);
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Fen as the app shows yuan: 1990 -> "19.90". */
    static String yuan(long fen) {
        return (fen < 0 ? "-" : "") + Math.abs(fen) / 100 + "." + String.format("%02d", Math.abs(fen) % 100);
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static String date(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms)); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte c : b) s.append(String.format("%02x", c));
        return s.toString();
    }

    static String requestId() {
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

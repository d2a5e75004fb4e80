/*
 * Stand-in for the analytics collector server that the metric SDK (com.elronix.sdk) talks to,
 * which cannot be had here. It serves only the paths the SDK calls, on loopback: it checks
 * x-game-id / x-app-key and the x-mc-* signature headers as RequestSigner builds them (401 when
 * they don't match), gunzips gzip bodies, and keeps every accepted event, user-property upload and
 * diagnostics item in the lists below. Game id, app key, port and the basic-control answer come
 * from its settings (collector.properties), which are read on every request.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectorServer {
    public final Properties settings;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> userProperties = new CopyOnWriteArrayList<>();
    public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
    /** "METHOD path status" for every request, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Set<String> seenNonces = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public CollectorServer(Properties settings) {
        this.settings = settings;
    }

    /** The settings in collector.properties on the class path. */
    public static Properties loadSettings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = CollectorServer.class.getResourceAsStream("/collector.properties")) {
            properties.load(in);
        }
        return properties;
    }

    /** Listens on 127.0.0.1 at the port setting (0 takes a free one) and returns the port. */
    public int start() throws IOException {
        int port = Integer.parseInt(settings.getProperty("port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        String answer = "{\"code\":0}";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (!setting("game_id").equals(exchange.getRequestHeaders().getFirst("x-game-id"))
                    || !setting("app_key").equals(exchange.getRequestHeaders().getFirst("x-app-key"))) {
                status = 401;
            } else if ("GET".equals(method) && path.equals("/api/v1/cloud-config/basic-control/version")) {
                status = 200;
                answer = new JSONObject().put("data", new JSONObject()
                        .put("version", Long.parseLong(setting("basic_control.version")))).toString();
            } else if ("POST".equals(method) && path.equals("/api/v1/cloud-config/basic-control/resolve")) {
                status = 200;
                answer = new JSONObject().put("data", new JSONObject()
                        .put("upload_enabled", Boolean.parseBoolean(setting("basic_control.upload_enabled")))
                        .put("reason", setting("basic_control.reason"))
                        .put("version", Long.parseLong(setting("basic_control.version")))
                        .put("runtime_config", new JSONObject()
                                .put("flush_threshold", Integer.parseInt(setting("basic_control.flush_threshold")))
                                .put("flush_interval_sec", Integer.parseInt(setting("basic_control.flush_interval_sec")))))
                        .toString();
            } else if ("POST".equals(method) && isSignedPath(path)) {
                status = signatureMatches(exchange, path, body) ? accept(path, exchange, body) : 401;
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        requests.add(method + " " + path + " " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isSignedPath(String path) {
        return path.equals("/events/batch") || path.equals("/events/realtime")
                || path.equals("/api/v1/sdk/diagnostics") || path.equals("/api/v1/users/properties");
    }

    private int accept(String path, HttpExchange exchange, byte[] body) throws Exception {
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/events/batch":
                addAll(events, payload.getJSONArray("events"));
                break;
            case "/events/realtime":
                if (payload.has("events")) {
                    addAll(events, payload.getJSONArray("events"));
                } else {
                    events.add(payload);
                }
                break;
            case "/api/v1/sdk/diagnostics":
                addAll(diagnostics, payload.getJSONArray("items"));
                break;
            default:
                if (!setting("game_id").equals(payload.optString("game_id")) || payload.optString("user_id").isEmpty()) {
                    return 400;
                }
                payload.getJSONObject("properties");
                userProperties.add(payload);
        }
        return 200;
    }

    /**
     * Rebuilds the canonical string that RequestSigner signs and compares the HMAC. User-property
     * uploads must carry a nonce that was not seen before.
     */
    private boolean signatureMatches(HttpExchange exchange, String path, byte[] body) throws Exception {
        String timestamp = exchange.getRequestHeaders().getFirst("x-mc-ts");
        String bodySha256 = exchange.getRequestHeaders().getFirst("x-mc-body-sha256");
        String sign = exchange.getRequestHeaders().getFirst("x-mc-sign");
        String nonce = exchange.getRequestHeaders().getFirst("x-mc-nonce");
        if (timestamp == null || bodySha256 == null || sign == null) {
            return false;
        }
        if (!bodySha256.equals(hex(MessageDigest.getInstance("SHA-256").digest(body)))) {
            return false;
        }
        long skew = Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(timestamp));
        if (skew > Long.parseLong(setting("max_clock_skew_sec"))) {
            return false;
        }
        if (path.startsWith("/api/v1/users/properties") && (nonce == null || !seenNonces.add(nonce))) {
            return false;
        }
        String canonical = timestamp + "\n" + (nonce == null ? "" : nonce + "\n") + "POST\n" + path + "\n"
                + setting("game_id") + "\n" + bodySha256;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(setting("app_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8));
    }

    private String setting(String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("collector setting missing: " + key);
        }
        return value.trim();
    }

    private static void addAll(List<JSONObject> target, JSONArray items) throws Exception {
        for (int index = 0; index < items.length(); index++) {
            target.add(items.getJSONObject(index));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            builder.append(String.format("%02x", current & 0xFF));
        }
        return builder.toString();
    }
}

/*
 * Serves a JSON-over-HTTP device console on the loopback address, keeping all devices, enrollment
 * codes and credentials in memory only. Each request body is parsed as JSON and routed by method
 * plus path under a lock on the server, so the maps are never touched by two requests at once. An
 * answer that carries a "status" key has that key removed and used as the HTTP status, and any
 * thrown exception becomes a 400 with its message as "error". Registering an IMEI mints an
 * 8-character code and a UUID token; either one, used once, enrolls the device and returns a
 * bearer credential. Reports and push tokens require that credential, and a report clears the lock
 * when its pending unlock code matches the HMAC for yesterday, today or tomorrow in UTC.
 */
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the operator console, a server that cannot be had here. It
 * speaks the console's protocol on 127.0.0.1 and keeps its devices, codes,
 * tokens, push tokens, lock state and offline keys in memory.
 * Start it with: java -cp target/classes:$ANDROID_ALL console.ConsoleServer [port]
 */
public final class ConsoleServer {

    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    /** Devices by IMEI. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** Enrollment codes and enrollment tokens, each good once, to the IMEI. */
    private final Map<String, String> enrollments = new HashMap<>();
    /** Device credentials to the IMEI. */
    private final Map<String, String> credentials = new HashMap<>();

    public ConsoleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer console = new ConsoleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Console stand-in at " + console.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                answer = answer(exchange, request);
            }
            if (answer.has("status")) {
                status = (Integer) answer.remove("status");
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // A plain string always goes in.
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange, JSONObject request) throws Exception {
        String path = exchange.getRequestURI().getPath();
        switch (exchange.getRequestMethod() + " " + path) {
            case "POST /console/devices": {
                String imei = request.getString("imei");
                JSONObject device = new JSONObject().put("imei", imei)
                        .put("code", random(8)).put("enrollToken", UUID.randomUUID().toString())
                        .put("deviceId", "dev-" + (devices.size() + 1)).put("locked", false)
                        .put("offlineKey", UUID.randomUUID().toString());
                devices.put(imei, device);
                enrollments.put(device.getString("code"), imei);
                enrollments.put(device.getString("enrollToken"), imei);
                return new JSONObject().put("imei", imei).put("code", device.getString("code"))
                        .put("enrollToken", device.getString("enrollToken"));
            }
            case "POST /api/devices/enroll-code":
                return enroll(request.optString("code"));
            case "POST /api/devices/enroll":
                return enroll(request.optString("token"));
            case "POST /api/devices/report": {
                JSONObject device = authorized(exchange);
                if (device == null) {
                    return error(401, "Unknown device credential");
                }
                JSONObject pending = request.optJSONObject("pendingUnlock");
                if (pending != null && codeChecksOut(device, pending)) {
                    device.put("locked", false);
                }
                device.put("lastReport", request);
                return new JSONObject().put("locked", device.getBoolean("locked"))
                        .put("offlineKey", device.getString("offlineKey"));
            }
            case "POST /api/devices/push-token": {
                JSONObject device = authorized(exchange);
                if (device == null) {
                    return error(401, "Unknown device credential");
                }
                device.put("pushToken", request.getString("pushToken"));
                return new JSONObject();
            }
            case "POST /console/lock": {
                JSONObject device = devices.get(request.optString("imei"));
                if (device == null) {
                    return error(404, "Unknown device");
                }
                return device.put("locked", request.getBoolean("locked"));
            }
            case "GET /console/devices":
                return new JSONObject().put("devices", new JSONArray(devices.values()));
            case "GET /console/unlock-code": {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                JSONObject device = devices.get(query.get("imei"));
                if (device == null) {
                    return error(404, "Unknown device");
                }
                return new JSONObject().put("code", code(device, query.get("challenge"), 0));
            }
            default:
                return error(404, "No such endpoint: " + path);
        }
    }

    /** Trades an enrollment code or token, once, for a device credential. */
    private JSONObject enroll(String codeOrToken) throws Exception {
        String imei = enrollments.get(codeOrToken);
        if (imei == null) {
            return error(404, "Unknown or already used enrollment code");
        }
        JSONObject device = devices.get(imei);
        enrollments.remove(device.getString("code"));
        enrollments.remove(device.getString("enrollToken"));
        String token = UUID.randomUUID().toString();
        credentials.put(token, imei);
        device.put("enrolled", true);
        return new JSONObject().put("token", token).put("imei", imei)
                .put("deviceId", device.getString("deviceId")).put("pollSeconds", 60);
    }

    private JSONObject authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String imei = header == null ? null : credentials.get(header.replaceFirst("^Bearer ", ""));
        return imei == null ? null : devices.get(imei);
    }

    private static boolean codeChecksOut(JSONObject device, JSONObject pending) throws Exception {
        for (int days = -1; days <= 1; days++) {
            if (code(device, pending.optString("challenge"), days).equals(pending.optString("code"))) {
                return true;
            }
        }
        return false;
    }

    /** First 8 hex chars, upper case, of HMAC-SHA256(offlineKey, "imei|challenge|yyyy-MM-dd") for a UTC day. */
    private static String code(JSONObject device, String challenge, int days) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(device.getString("offlineKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal((device.getString("imei") + "|" + challenge + "|"
                + day.format(new Date(System.currentTimeMillis() + days * 86_400_000L)))
                .getBytes(StandardCharsets.UTF_8));
        return String.format(Locale.US, "%02X%02X%02X%02X", digest[0], digest[1], digest[2], digest[3]);
    }

    private static JSONObject error(int status, String message) throws Exception {
        return new JSONObject().put("status", status).put("error", message);
    }

    private static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}

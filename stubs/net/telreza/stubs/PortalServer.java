/*
 * Stand-in for the portal server and the release service, which can't be had here: one HTTP
 * server on 127.0.0.1:8787 that keeps its accounts, records, uploads and release in memory and
 * answers from what it was sent. It serves only the routes the app calls.
 */
package net.telreza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalServer {
    public static final int PORT = 8787;
    private static final String[] LISTS = {"members", "claims", "collections", "campaigns", "announcements", "reports"};
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>(), answers = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    private static final Map<String, JSONArray> notifications = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, String> types = new HashMap<>();
    private static JSONObject release;
    private static byte[] apk;

    /**
     * Starts a server owned by this class loader, replacing one left by another loader.
     */
    static synchronized void start() throws Exception {
        Object running = System.getProperties().get("telreza.server");
        if (running != null && System.getProperties().get("telreza.server.loader") == PortalServer.class.getClassLoader()) return;
        if (running != null) ((HttpServer) running).stop(0);
        for (String[] account : new String[][]{{"l1", "Lia Field"}, {"l2", "Leo Review"}, {"l3", "Lou Verify"}, {"admin", "Ada Admin"}}) {
            users.put(account[0], new JSONObject().put("id", "u-" + account[0]).put("name", account[1]).put("role", account[0]).put("username", account[0]));
            passwords.put(account[0], "telreza");
        }
        publish(11, "0.4.2", 26);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception error) { send(exchange, 400, "application/json", error("Bad request: " + error.getMessage())); }
            finally { exchange.close(); }
        });
        server.start();
        System.getProperties().put("telreza.server", server);
        System.getProperties().put("telreza.server.loader", PortalServer.class.getClassLoader());
    }

    /** Offers a release, its package's bytes made from its version. */
    public static synchronized void publish(int code, String version, int minimumSdk) {
        try {
            // The package bytes are a short text made from the version string, not an Android
            // package as the release service's real download is. The sha256 and size_bytes below
            // are computed from these same bytes, so a client that checks the digest and size
            // against them will pass.
            apk = ("Telreza " + version + " package stand-in").getBytes(StandardCharsets.UTF_8);
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02x", b));
            release = new JSONObject().put("version_code", code).put("version", version).put("minimum_sdk", minimumSdk)
                    .put("file", "telreza-" + version + ".apk").put("sha256", digest).put("size_bytes", apk.length)
                    .put("package_id", "net.telreza.app").put("notes", "Telreza " + version + ".");
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** A notification for an account, as the portal makes one when something concerns it. */
    public static synchronized void notify(String username, String title) throws Exception {
        notifications.computeIfAbsent(users.get(username).getString("id"), id -> new JSONArray())
                .put(new JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("read", false));
    }

    private static String error(String message) { return "{\"error\":" + JSONObject.quote(message) + "}"; }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/app-version.php")) { send(exchange, 200, "application/json", release.toString()); return; }
        if (path.equals("/downloads/" + release.getString("file"))) { send(exchange, 200, "application/vnd.android.package-archive", apk); return; }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth == null ? null : users.get(tokens.get(auth.replace("Bearer ", "")));
        if (path.equals("/evidence.php") || path.equals("/payment-proof.php")) {
            if (user == null) { send(exchange, 401, "application/json", error("Sign in again.")); return; }
            if (exchange.getRequestMethod().equals("GET")) {
                String id = path + query.get("id");
                if (!files.containsKey(id)) send(exchange, 404, "application/json", error("Document not found."));
                else send(exchange, 200, types.get(id), files.get(id));
                return;
            }
            send(exchange, 200, "application/json", upload(path, exchange.getRequestHeaders().getFirst("Content-Type"), body).toString());
            return;
        }
        if (!path.equals("/api.php")) { send(exchange, 404, "application/json", error("Not found.")); return; }
        String route = query.getOrDefault("route", "");
        JSONObject input = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (route.equals("login")) {
            JSONObject account = users.get(input.optString("username"));
            if (account == null || !passwords.get(input.optString("username")).equals(input.optString("password"))) {
                send(exchange, 401, "application/json", error("Incorrect username or password.")); return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, input.getString("username"));
            send(exchange, 200, "application/json", new JSONObject().put("token", token).put("user", account).toString());
            return;
        }
        // Recovery sends nothing in this stub and gives the same fixed message for any username,
        // or for none, while the real service sends recovery steps to an account that exists, as
        // the message itself says.
        if (route.equals("recover")) { send(exchange, 200, "application/json", new JSONObject().put("message", "If the account exists, recovery steps were sent.").toString()); return; }
        if (user == null) { send(exchange, 401, "application/json", error("Sign in again.")); return; }
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (exchange.getRequestMethod().equals("POST") && key != null && answers.containsKey(key)) { send(exchange, 200, "application/json", answers.get(key)); return; }
        int[] status = {200};
        JSONObject answer = api(route, exchange.getRequestMethod(), input, query, user, auth.replace("Bearer ", ""), status);
        if (status[0] == 200 && key != null && !key.isEmpty()) answers.put(key, answer.toString());
        send(exchange, status[0], "application/json", answer.toString());
    }

    private static Map<String, JSONObject> table(String name) { return records.computeIfAbsent(name, n -> new LinkedHashMap<>()); }

    private static JSONObject fail(int[] status, int code, String message) throws Exception { status[0] = code; return new JSONObject().put("error", message); }

    private static JSONObject api(String route, String method, JSONObject input, Map<String, String> query, JSONObject user, String token, int[] status) throws Exception {
        String role = user.getString("role");
        String[] parts = route.split("/");
        if (route.equals("me")) return new JSONObject().put("user", user);
        if (route.equals("logout")) { tokens.remove(token); return new JSONObject().put("message", "Signed out."); }
        if (route.equals("password")) {
            if (!passwords.get(user.getString("username")).equals(input.optString("current_password"))) return fail(status, 400, "Current password is incorrect.");
            if (input.optString("new_password").length() < 8) return fail(status, 400, "Use at least 8 characters.");
            passwords.put(user.getString("username"), input.getString("new_password"));
            return new JSONObject().put("message", "Password changed.");
        }
        if (route.equals("notifications")) return new JSONObject().put("items", notifications.getOrDefault(user.getString("id"), new JSONArray()));
        if (route.equals("dashboard")) {
            JSONObject counts = new JSONObject();
            for (String list : LISTS) counts.put(list, table(list).size());
            return new JSONObject().put("user", user).put("counts", counts);
        }
        if (method.equals("POST")) {
            boolean allowed = role.equals("admin") || role.equals("l1") && route.matches("members|claims|collections")
                    || !role.equals("l1") && route.matches("claims/[^/]+/records")
                    || role.equals("l3") && route.matches("reports|claims/[^/]+/clarifications");
            if (!allowed) return fail(status, 403, "Your role cannot do this.");
            if (parts.length == 3 && !table("claims").containsKey(parts[1])) return fail(status, 404, "Claim not found.");
            if (!route.matches("members|claims|collections|reports|claims/[^/]+/(records|clarifications)")) return fail(status, 404, "Unknown route.");
            if (input.optString("id").isEmpty()) return fail(status, 400, "The record needs an id.");
            JSONObject record = new JSONObject(input.toString()).put("status", "accepted").put("created_at", Instant.now().toString()).put("created_by", user.getString("name"));
            table(parts.length == 3 ? parts[2] + ":" + parts[1] : route).put(input.getString("id"), record);
            return new JSONObject().put("id", input.getString("id")).put("message", "Saved.");
        }
        if (parts.length == 1 && route.matches(String.join("|", LISTS))) {
            if (route.equals("reports") && !role.equals("l3") && !role.equals("admin")) return fail(status, 403, "Your role cannot view reports.");
            String search = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            JSONArray items = new JSONArray();
            int seen = 0;
            List<JSONObject> newestFirst = new ArrayList<>(table(route).values());
            Collections.reverse(newestFirst);
            for (JSONObject record : newestFirst) if (record.toString().toLowerCase(Locale.ROOT).contains(search) && seen++ >= offset && items.length() < 20) items.put(record);
            return new JSONObject().put("items", items).put("total", seen);
        }
        if (parts.length == 3 && parts[0].equals("receipts")) {
            JSONObject record = table(parts[1] + "s").get(parts[2]);
            if (record == null) return fail(status, 404, "Receipt not found.");
            JSONArray rows = new JSONArray();
            for (String field : new String[]{"name", "member_id", "amount", "kind"}) if (record.has(field)) rows.put(new JSONArray().put(field).put(record.get(field).toString()));
            return new JSONObject().put("type", parts[1]).put("id", parts[2]).put("title", "Official " + parts[1] + " receipt")
                    .put("reference", record.optString("receipt", parts[2])).put("date", record.getString("created_at")).put("status", "ACCEPTED")
                    .put("rows", rows).put("prepared_by", record.getString("created_by")).put("as_of", Instant.now().toString()).put("notice", "Accepted by the portal server.");
        }
        if (parts.length >= 2 && (parts[0].equals("members") || parts[0].equals("claims"))) {
            JSONObject record = table(parts[0]).get(parts[1]);
            if (record == null) return fail(status, 404, "Record not found.");
            if (parts.length == 2) return record;
            if (parts[0].equals("members") && parts[2].equals("people")) {
                JSONArray people = new JSONArray().put(new JSONObject().put("id", parts[1]).put("name", record.optString("name")).put("kind", "primary"));
                JSONArray beneficiaries = record.optJSONArray("beneficiaries");
                if (beneficiaries != null) for (int i = 0; i < beneficiaries.length(); i++) people.put(beneficiaries.getJSONObject(i));
                return new JSONObject().put("items", people).put("maximum_beneficiaries", 4).put("contribution_owner", parts[1]);
            }
            if (parts[0].equals("claims") && parts[2].equals("workspace"))
                return new JSONObject().put("claim", record).put("records", new JSONArray(table("records:" + parts[1]).values()))
                        .put("reports", new JSONArray()).put("clarifications", new JSONArray(table("clarifications:" + parts[1]).values()));
        }
        return fail(status, 404, "Unknown route.");
    }

    /**
     * Reads the multipart form byte for byte through ISO-8859-1 and keeps the file under its
     * upload_id.
     */
    private static JSONObject upload(String path, String type, byte[] body) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        String file = null, fileType = "application/octet-stream";
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) { file = content; fileType = headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1"); }
            else fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        String id = fields.get("upload_id");
        if (id == null || file == null) throw new Exception("upload_id and file are required");
        files.put(path + id, file.getBytes(StandardCharsets.ISO_8859_1));
        types.put(path + id, fileType);
        return new JSONObject().put("id", id).put("fields", new JSONObject(fields)).put("size", file.length()).put("message", "Attachment received.");
    }
}

/*
 * Serves every HTTPS request under the object's lock and routes it by Host header. TVMaze search
 * and TVMaze or TMDb images come from in-memory tables; all other calls go to backend(). backend()
 * logs the call, answers 503 while down is set, and serves password sign-in or single-use
 * refresh-token rotation. Other paths need a live bearer token and, except the account list, a
 * tenant the user belongs to. From there it handles device leases capped by maxDevices,
 * revision-checked roster saves, and watch rows, where an older change never replaces a newer one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in and subscription backend (player-backend.example) and for the TVMaze
 * and image hosts, on 127.0.0.1:443 over HTTPS with the build's self-signed certificate (the JVM's
 * hosts file points those names here). Its state is in memory: users and passwords, tokens it
 * issues and rotates, accounts with their source, leases, profile rosters with revisions, watch
 * rows, a TMDb title table, TVMaze shows and images. It starts with no user and no active account,
 * so sign-in ends unpaid until a test's own call adds them; it serves no key of any kind.
 */
public final class Backend {
    static final String SERVER = "standin.backend.server";
    static final long HOUR = 3600;

    static final class User { String id, email, password; }
    static final class Account { String tenant, status = "active", expiresAt; final List<String> users = new ArrayList<>(); JSONObject source; }
    static final class Session { String user; long expires; }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Session> access = new HashMap<>();
    final Map<String, String> refresh = new HashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> leases = new HashMap<>();
    final Map<String, JSONArray> rosters = new HashMap<>();
    final Map<String, Long> revisions = new HashMap<>();
    final Map<String, LinkedHashMap<String, JSONObject>> watch = new HashMap<>();
    final Map<String, JSONObject> tmdb = new HashMap<>();
    final List<JSONObject> shows = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    /** Each request as "METHOD path" plus the managed action, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile long expiresIn = HOUR, leaseSeconds = 120;
    /** While set, every backend call answers 503, as an unreachable service would fail. */
    public volatile boolean down;
    /** Devices that may hold a lease on one account at once. */
    public volatile int maxDevices = Integer.MAX_VALUE;

    private Backend() {}

    /** Starts the backend on 127.0.0.1:443 (replacing one started earlier in this JVM) with empty state. */
    public static synchronized Backend start() throws Exception {
        Object old = System.getProperties().get(SERVER);
        if (old instanceof HttpsServer) ((HttpsServer) old).stop(0);
        Backend backend = new Backend();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, new SecureRandom());
        HttpsServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try { server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64); }
            catch (java.net.BindException busy) { if (attempt > 50) throw busy; Thread.sleep(100); }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", backend::handle);
        server.start();
        System.getProperties().put(SERVER, server);
        return backend;
    }

    // ---- a test's own calls ----

    public synchronized String addUser(String email, String password) {
        User user = new User();
        user.id = UUID.randomUUID().toString(); user.email = email; user.password = password;
        users.put(email, user);
        return user.id;
    }

    /** Adds an active customer account for the user, with the content source that `open` hands out. */
    public synchronized void addAccount(String userId, String tenant, JSONObject source, String expiresAt) {
        Account account = new Account();
        account.tenant = tenant; account.source = source; account.expiresAt = expiresAt;
        account.users.add(userId);
        accounts.put(tenant, account);
    }

    public synchronized void setStatus(String tenant, String status) { accounts.get(tenant).status = status; }
    public synchronized void setSource(String tenant, JSONObject source) { accounts.get(tenant).source = source; }
    public synchronized void dropLeases() { leases.clear(); }
    /** Another device takes a lease on the account. */
    public synchronized void occupy(String tenant, String device) { leases.put(tenant + "|" + device, Long.MAX_VALUE); }
    public synchronized void revokeTokens() { access.clear(); refresh.clear(); }

    /** Replaces a tenant's roster as another device would, moving its revision on. */
    public synchronized void saveRoster(String tenant, JSONArray profiles) {
        rosters.put(tenant, profiles);
        revisions.put(tenant, revisions.getOrDefault(tenant, 0L) + 1);
    }
    public synchronized JSONArray roster(String tenant) { return rosters.get(tenant); }

    /** Records a watch change as another device under the same profile would. */
    public synchronized void putWatch(String tenant, String profile, String field, String key, long value) {
        apply(tenant, profile, new JSONObject(Map.of("key", key, "field", field, "value", value, "time", System.currentTimeMillis())));
    }
    public synchronized List<JSONObject> watchRows(String tenant, String profile) { return rows(tenant, profile); }

    public synchronized void putTmdb(String title, JSONObject answer) { tmdb.put(fold(title), answer); }
    public synchronized void addShow(JSONObject show) { shows.add(show); }
    public synchronized void putImage(String url, byte[] data) { images.put(url, data); }

    public boolean logged(String entry) { synchronized (log) { return log.contains(entry); } }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200; byte[] out; String type = "application/json";
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                if (host.equals("api.tvmaze.com")) answer = searchShows(exchange.getRequestURI().getRawQuery());
                else if (host.equals("static.tvmaze.com") || host.equals("image.tmdb.org")) {
                    byte[] image = images.get("https://" + host + exchange.getRequestURI());
                    if (image == null) throw new Refused(404);
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, image.length);
                    try (OutputStream o = exchange.getResponseBody()) { o.write(image); }
                    return;
                } else answer = backend(exchange, path, body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refused refused) {
            status = refused.status; out = ("{\"error\":" + refused.status + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception broken) {
            status = 400; out = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }

    static final class Refused extends Exception { final int status; Refused(int status) { this.status = status; } }

    Object backend(HttpExchange exchange, String path, JSONObject body) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String entry = exchange.getRequestMethod() + " " + path + (body != null && body.has("action") ? " " + body.getString("action") : "");
        log.add(entry);
        if (down) throw new Refused(503);
        if (path.equals("/auth/v1/token")) {
            if ("grant_type=password".equals(query)) {
                User user = users.get(body.optString("email"));
                if (user == null || !user.password.equals(body.optString("password"))) throw new Refused(400);
                return issue(user.id);
            }
            String user = refresh.remove(body.optString("refresh_token"));
            if (user == null) throw new Refused(400);
            return issue(user);
        }
        String user = bearer(exchange);
        if (path.equals("/rest/v1/player_accounts")) {
            JSONArray rows = new JSONArray();
            for (Account account : accounts.values())
                if (account.users.contains(user) && account.status.equals("active"))
                    rows.put(new JSONObject().put("tenant_id", account.tenant).put("role", "customer").put("status", account.status)
                            .put("expires_at", account.expiresAt == null ? JSONObject.NULL : account.expiresAt));
            return rows;
        }
        String tenant = body.has("tenant") ? body.getString("tenant") : body.optString("p_tenant");
        Account account = accounts.get(tenant);
        if (account == null || !account.users.contains(user)) throw new Refused(403);
        boolean active = account.status.equals("active");
        switch (path) {
            case "/functions/v1/player-managed": {
                String lease = tenant + "|" + body.optString("device");
                String action = body.getString("action");
                if (action.equals("close")) { leases.remove(lease); return new JSONObject(); }
                if (!active) throw new Refused(403);
                if (action.equals("heartbeat") && !leases.containsKey(lease)) throw new Refused(403);
                long now = System.currentTimeMillis(), others = leases.entrySet().stream()
                        .filter(e -> e.getKey().startsWith(tenant + "|") && !e.getKey().equals(lease) && e.getValue() > now).count();
                if (action.equals("open") && others >= maxDevices) throw new Refused(403);
                leases.put(lease, System.currentTimeMillis() + leaseSeconds * 1000);
                JSONObject reply = new JSONObject().put("lease_seconds", leaseSeconds);
                if (action.equals("open")) reply.put("source", account.source);
                return reply;
            }
            case "/rest/v1/rpc/player_sync_profiles": {
                String action = body.getString("p_action");
                JSONArray current = rosters.getOrDefault(tenant, new JSONArray());
                long revision = revisions.getOrDefault(tenant, 0L);
                JSONObject reply = new JSONObject();
                if (action.equals("initialize") && current.length() == 0) {
                    current = checked(body.getJSONArray("p_profiles")); revision++;
                } else if (action.equals("save")) {
                    boolean conflict = body.getLong("p_revision") != revision;
                    if (!conflict) { current = checked(body.getJSONArray("p_profiles")); revision++; }
                    reply.put("conflict", conflict);
                } else if (!action.equals("read") && !action.equals("initialize")) throw new Refused(400);
                rosters.put(tenant, current); revisions.put(tenant, revision);
                return reply.put("profiles", current).put("revision", revision);
            }
            case "/rest/v1/rpc/player_sync_watch": {
                String profile = body.getString("p_profile");
                JSONArray changes = body.getJSONArray("p_changes");
                for (int i = 0; i < changes.length(); i++) apply(tenant, profile, changes.getJSONObject(i));
                JSONArray rows = new JSONArray();
                for (JSONObject row : rows(tenant, profile)) rows.put(row);
                return new JSONObject().put("rows", rows);
            }
            case "/functions/v1/player-tmdb": {
                JSONObject hit = tmdb.get(fold(body.optString("title")));
                return hit == null ? new JSONObject().put("found", false) : new JSONObject(hit.toString()).put("found", true);
            }
            default: throw new Refused(404);
        }
    }

    JSONObject issue(String user) throws Exception {
        Session session = new Session();
        session.user = user; session.expires = System.currentTimeMillis() + expiresIn * 1000;
        String token = UUID.randomUUID().toString(), rotated = UUID.randomUUID().toString();
        access.put(token, session); refresh.put(rotated, user);
        return new JSONObject().put("access_token", token).put("refresh_token", rotated)
                .put("expires_in", expiresIn).put("user", new JSONObject().put("id", user));
    }

    String bearer(HttpExchange exchange) throws Refused {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header == null ? null : access.get(header.replaceFirst("^Bearer ", ""));
        if (session == null || session.expires < System.currentTimeMillis()) throw new Refused(401);
        return session.user;
    }

    static JSONArray checked(JSONArray profiles) throws Exception {
        if (profiles.length() == 0 || profiles.length() > 5) throw new Refused(400);
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            int color = p.getInt("color");
            if (p.getString("id").isEmpty() || p.getString("name").isEmpty() || p.getString("name").length() > 24 || color < 0 || color > 5)
                throw new Refused(400);
        }
        return profiles;
    }

    void apply(String tenant, String profile, JSONObject change) {
        LinkedHashMap<String, JSONObject> rows = watch.computeIfAbsent(tenant + "\u001f" + profile, k -> new LinkedHashMap<>());
        String id = change.optString("field") + "|" + change.optString("key");
        JSONObject old = rows.get(id);
        if (old != null && old.optLong("time") > change.optLong("time")) return;
        rows.put(id, change);
    }

    List<JSONObject> rows(String tenant, String profile) {
        ArrayList<JSONObject> rows = new ArrayList<>(watch.getOrDefault(tenant + "\u001f" + profile, new LinkedHashMap<>()).values());
        rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return rows;
    }

    /** Titles compare without case or accents. */
    static String fold(String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    JSONArray searchShows(String rawQuery) throws Exception {
        String q = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            if (pair.startsWith("q=")) q = fold(URLDecoder.decode(pair.substring(2), "UTF-8"));
        JSONArray found = new JSONArray();
        for (JSONObject show : shows)
            if (!q.isEmpty() && fold(show.optString("name")).contains(q))
                found.put(new JSONObject().put("score", 1).put("show", show));
        return found;
    }
}

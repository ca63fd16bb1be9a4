/*
 * Serves Xtream-style calls from JSON files in the data folder, counting each request by path and
 * action. While hold() is in force, a request waits up to 30 seconds. Each call checks the
 * credentials, in the query or in media paths, and maps the action to a file. A missing file gives
 * an empty object or list rather than an error. get.php builds an M3U list from the same files,
 * linking each entry back to this server's media paths.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the content provider (an Xtream-style player_api.php server with its get.php M3U
 * list), on an HTTP loopback port, serving from a data folder: live_categories.json,
 * vod_categories.json, series_categories.json, live_streams.json, vod_streams.json, series.json,
 * series_info/ID.json, vod_info/ID.json, epg/ID.json, images/ and media/ID.EXT. "{base}" in a
 * JSON file stands for this server's address. Every call checks the user and password.
 */
public final class Provider {
    public final String base, user, password;
    final File data;
    final HttpServer server;
    /** Requests served, by path and action. */
    public final Map<String, Integer> hits = new HashMap<>();
    volatile java.util.concurrent.CountDownLatch held;

    public Provider(File data, String user, String password) throws Exception {
        this.data = data; this.user = user; this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 64);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    /** The account's source for an Xtream login, as the backend hands it out. */
    public JSONObject xtream() throws Exception {
        return new JSONObject().put("kind", "xtream").put("url", base).put("username", user).put("password", password);
    }

    /** The account's source for the M3U list of the same data. */
    public JSONObject m3u() throws Exception {
        return new JSONObject().put("kind", "m3u").put("url", base + "/get.php?username=" + user + "&password=" + password + "&type=m3u_plus")
                .put("username", user).put("password", password);
    }

    /** Requests wait from now until release(), as a slow provider would. */
    public void hold() { held = new java.util.concurrent.CountDownLatch(1); }
    public void release() { java.util.concurrent.CountDownLatch latch = held; held = null; if (latch != null) latch.countDown(); }

    public synchronized int hits(String what) { return hits.getOrDefault(what, 0); }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String action = query.getOrDefault("action", "");
        synchronized (this) { hits.merge(path + (action.isEmpty() ? "" : "?" + action), 1, Integer::sum); }
        try {
            java.util.concurrent.CountDownLatch latch = held;
            if (latch != null) latch.await(30, java.util.concurrent.TimeUnit.SECONDS);
            if (path.equals("/player_api.php") || path.equals("/get.php")) {
                if (!user.equals(query.get("username")) || !password.equals(query.get("password"))) { send(exchange, 401, "text/plain", new byte[0]); return; }
                if (path.equals("/get.php")) { send(exchange, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8)); return; }
                String file;
                switch (action) {
                    case "get_live_categories": file = "live_categories.json"; break;
                    case "get_vod_categories": file = "vod_categories.json"; break;
                    case "get_series_categories": file = "series_categories.json"; break;
                    case "get_live_streams": file = "live_streams.json"; break;
                    case "get_vod_streams": file = "vod_streams.json"; break;
                    case "get_series": file = "series.json"; break;
                    case "get_series_info": file = "series_info/" + query.get("series_id") + ".json"; break;
                    case "get_vod_info": file = "vod_info/" + query.get("vod_id") + ".json"; break;
                    case "get_short_epg": file = "epg/" + query.get("stream_id") + ".json"; break;
                    default: file = null;
                }
                String body = file == null ? null : text(file);
                if (body == null) body = action.startsWith("get_") && action.endsWith("_info") || action.equals("get_short_epg") ? "{}" : "[]";
                send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] parts = path.split("/");
            File file = null;
            if (parts.length == 3 && parts[1].equals("images")) file = new File(data, "images/" + parts[2]);
            else if (parts.length == 5 && (parts[1].equals("live") || parts[1].equals("movie") || parts[1].equals("series"))) {
                if (!URLDecoder.decode(parts[2], "UTF-8").equals(user) || !URLDecoder.decode(parts[3], "UTF-8").equals(password)) { send(exchange, 401, "text/plain", new byte[0]); return; }
                file = new File(data, "media/" + parts[4]);
            }
            if (file == null || !file.isFile()) { send(exchange, 404, "text/plain", new byte[0]); return; }
            String name = file.getName();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mkv") ? "video/x-matroska" : name.endsWith(".ts") ? "video/mp2t" : "video/mp4";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } catch (Exception broken) {
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    String text(String name) throws Exception {
        File file = new File(data, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base) : null;
    }

    JSONArray array(String name) throws Exception {
        String text = text(name);
        return text == null ? new JSONArray() : new JSONArray(text);
    }

    /** The M3U list built from the same data: live channels, films and every series episode. */
    String playlist() throws Exception {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        String[][] kinds = {{"live", "live_categories.json", "live_streams.json"}, {"movie", "vod_categories.json", "vod_streams.json"}};
        for (String[] kind : kinds) {
            Map<String, String> names = categories(kind[1]);
            JSONArray rows = array(kind[2]);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String ext = kind[0].equals("live") ? "ts" : row.optString("container_extension", "mp4");
                entry(out, row.optString("name"), names.getOrDefault(row.optString("category_id"), "Geral"),
                        row.optString("stream_icon"), "", kind[0] + "/" + user + "/" + password + "/" + row.optString("stream_id") + "." + ext);
            }
        }
        Map<String, String> names = categories("series_categories.json");
        JSONArray series = array("series.json");
        for (int i = 0; i < series.length(); i++) {
            JSONObject show = series.getJSONObject(i);
            String info = text("series_info/" + show.optString("series_id") + ".json");
            if (info == null) continue;
            JSONObject seasons = new JSONObject(info).optJSONObject("episodes");
            if (seasons == null) continue;
            for (java.util.Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                JSONArray episodes = seasons.getJSONArray(it.next());
                for (int e = 0; e < episodes.length(); e++) {
                    JSONObject episode = episodes.getJSONObject(e);
                    String title = String.format("%s S%02dE%02d", show.optString("name"), episode.optInt("season"), episode.optInt("episode_num"));
                    entry(out, title, names.getOrDefault(show.optString("category_id"), "Séries"), "", show.optString("cover"),
                            "series/" + user + "/" + password + "/" + episode.optString("id") + "." + episode.optString("container_extension", "mp4"));
                }
            }
        }
        return out.toString();
    }

    Map<String, String> categories(String file) throws Exception {
        Map<String, String> names = new HashMap<>();
        JSONArray rows = array(file);
        for (int i = 0; i < rows.length(); i++) names.put(rows.getJSONObject(i).optString("category_id"), rows.getJSONObject(i).optString("category_name"));
        return names;
    }

    void entry(StringBuilder out, String title, String group, String logo, String seriesCover, String path) {
        out.append("#EXTINF:-1 tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append('"');
        if (!seriesCover.isEmpty()) out.append(" series-cover=\"").append(seriesCover).append('"');
        out.append(',').append(title).append('\n').append(base).append('/').append(path).append('\n');
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}

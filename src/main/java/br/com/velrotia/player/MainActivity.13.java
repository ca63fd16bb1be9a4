package br.com.velrotia.player;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    static final Pattern GROUP_MARKS = Pattern.compile("\\p{M}");
    static final Pattern LIVE_GROUP = Pattern.compile("24\\s*h|24 horas|\\bao vivo\\b|\\bcanais?\\b|\\btv\\b|\\bppv\\b");
    static final Pattern SERIES_GROUP = Pattern.compile("\\b(series|seriados|temporadas|novelas|doramas)\\b");
    static final Pattern MOVIE_GROUP = Pattern.compile("\\b(filmes|movies|cinema|vod)\\b");
    static final Pattern OTHER_LIVE = Pattern.compile("\\b(variedades|esportes|noticias|abertos)\\b");
    static final Pattern LIVE_PATH = Pattern.compile(".*/[^/]+/[^/]+/\\d+(\\.ts|\\.m3u8)?$");
    static final Pattern EXPLICIT_PATH = Pattern.compile(".*/(live|movie|series)/[^/]+/[^/]+/[^/]+/?$");
    static final Pattern EP_TITLE = Pattern.compile("(?i)(?:S\\d{1,3}[ ._-]*E\\d{1,4}|T\\d{1,3}[ ._-]*E\\d{1,4}|\\d{1,3}x\\d{2,4})");
    static final Pattern EP_GROUP = Pattern.compile("(?i)^(.*?)[ ._-]+(?:[ST](\\d{1,3})[ ._-]*E(\\d{1,4})|(\\d{1,3})x(\\d{2,4}))(?:\\b.*)?$");

    LinearLayout root;
    XC xc;
    Item detailItem;
    ArrayList<Item> detailRows;
    int selectedSeason = 0;

    interface ParseProgress { void onEntries(int entries); }

    static class XC {
        String base, user, pass;
        XC(String base, String user, String pass) {
            this.base = base; this.user = user; this.pass = pass;
        }
    }

    static class Item {
        String title, group, url, kind;
        int categoryRank = Integer.MAX_VALUE;
        String movieId, seriesId, art, externalSeriesArt, plot, backdrop, year, genre, rating, duration;
        ArrayList<String> seriesAlternates;
        boolean externalCoverLoading = false, sharedSeriesChecked = false;
        String metadataSeriesId, sharedSeriesArt;
        Item parentSeries;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false, metadataLoading = false;
        ArrayList<Item> episodes;
        int season = -1, episode = -1;
        String browseSearch;
        Item(String title,String group,String url,String kind){this.title=title;this.group=group;this.url=url;this.kind=kind;}
    }

    static ArrayList<Item> xcSection(XC c, String kind, JSONArray cats, JSONArray rows) throws Exception {
        ArrayList<Item> out = new ArrayList<Item>();
        Map<String, String> names = new HashMap<String, String>();
        Map<String, Integer> ranks = new HashMap<String, Integer>();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject x = cats.optJSONObject(i);
            if (x != null) {
                String id = x.optString("category_id");
                names.put(id, x.optString("category_name", "Geral"));
                ranks.putIfAbsent(id, i);
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            if ((i & 0x3ff) == 0 && Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            JSONObject x = rows.optJSONObject(i); if (x == null) continue;
            String id = x.optString(kind.equals("series") ? "series_id" : "stream_id");
            if (!id.matches("[0-9]{1,20}")) continue;
            Item item = new Item(x.optString("name", "Sem título"), names.getOrDefault(x.optString("category_id"), "Geral"), null, kind);
            item.categoryRank = ranks.getOrDefault(x.optString("category_id"), Integer.MAX_VALUE);
            item.art = kind.equals("series") ? seriesMetadataPoster(x, c.base + "/") : first(x, "stream_icon", "cover", "movie_image");
            item.plot = x.optString("plot", ""); item.year = x.optString("year", "");
            item.genre = x.optString("genre", ""); item.rating = x.optString("rating", "");
            item.duration = x.optString("duration", "");
            JSONArray backdrops = x.optJSONArray("backdrop_path");
            if (backdrops != null) item.backdrop = backdrops.optString(0, "");
            if (kind.equals("movie")) item.movieId = id;
            if (kind.equals("series")) {
                item.seriesId = id;
                item.seriesAlternates = seriesMetadataCovers(x, c.base + "/");
            }
            else try { item.url = stream(c, kind, id, kind.equals("live") ? "ts" : x.optString("container_extension", "mp4")); } catch (Exception ignored) { continue; }
            out.add(item);
            if (out.size() > 1_000_000) throw new IOException();
        }
        return out;
    }

    // 1 = live, 2 = series, 3 = movies, 4 = other live groups, 0 = unknown
    static int groupType(String group) {
        String g = GROUP_MARKS.matcher(Normalizer.normalize(group, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
        if (LIVE_GROUP.matcher(g).find()) return 1;
        if (SERIES_GROUP.matcher(g).find()) return 2;
        if (MOVIE_GROUP.matcher(g).find()) return 3;
        if (OTHER_LIVE.matcher(g).find()) return 4;
        return 0;
    }

    static String classify(URL url, int group, String title) {
        String p = url.getPath().toLowerCase(Locale.ROOT);
        Matcher explicit = EXPLICIT_PATH.matcher(p);
        if (explicit.matches()) return explicit.group(1);
        if (group == 1 || LIVE_PATH.matcher(p).matches()) return "live";
        if (group == 2 || EP_TITLE.matcher(title).find()) return "series";
        if (group == 3 || p.endsWith(".mp4") || p.endsWith(".mkv") || p.endsWith(".avi") || p.endsWith(".webm") || p.endsWith(".mov")) return "movie";
        if (group == 4 || p.endsWith(".ts")) return "live";
        return "other";
    }

    static ArrayList<Item> parse(InputStream stream, ParseProgress callback) throws Exception {
        ArrayList<Item> out = new ArrayList<Item>();
        Map<String, Item> series = new LinkedHashMap<String, Item>();
        Map<String, Integer> groupTypes = new HashMap<String, Integer>();
        Map<String, String> groupNames = new HashMap<String, String>();
        Pattern groupPat = Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern artPat = Pattern.compile("tvg-logo=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern seriesArtPat = Pattern.compile("(?:^|\\s)(?:series-cover|series-poster|series-logo|tvshow-poster|series_cover|series_poster|tvshow-cover)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern plotPat = Pattern.compile("(?:^|\\s)(?:plot|description|tvg-description|synopsis)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern backdropPat = Pattern.compile("(?:^|\\s)(?:backdrop|fanart|backdrop-url)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        String pendingTitle = null, pendingGroup = "Geral", pendingArt = null, pendingSeriesArt = null, pendingPlot = null, pendingBackdrop = null; long entries = 0, bytes = 0, lastUpdate = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 65536)) {
            String raw;
            while ((raw = r.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                bytes += raw.length() + 1L;
                if (bytes > 500_000_000L || raw.length() > 65_536) throw new IOException();
                String line = raw.trim();
                if (line.startsWith("\uFEFF")) line = line.substring(1).trim();
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    // the title follows the first comma outside quoted attribute values
                    boolean quoted = false; int comma = -1;
                    for (int i = 0; i < line.length(); i++) { char c = line.charAt(i); if (c == '"') quoted = !quoted; else if (c == ',' && !quoted) { comma = i; break; } }
                    if (comma < 0) { pendingTitle = null; continue; }
                    pendingTitle = line.substring(comma + 1).trim();
                    Matcher gm = groupPat.matcher(line.substring(0, comma));
                    pendingGroup = gm.find() ? gm.group(1) : "Geral";
                    final String rawPendingGroup = pendingGroup;
                    pendingGroup = groupNames.computeIfAbsent(rawPendingGroup, k -> k);
                    Matcher am = artPat.matcher(line.substring(0, comma));
                    pendingArt = am.find() ? am.group(1) : null;
                    Matcher sam = seriesArtPat.matcher(line.substring(0, comma));
                    pendingSeriesArt = sam.find() ? sam.group(1) : null;
                    Matcher pm = plotPat.matcher(line.substring(0, comma));
                    Matcher bm = backdropPat.matcher(line.substring(0, comma));
                    pendingPlot = pm.find() ? pm.group(1) : null;
                    pendingBackdrop = bm.find() ? bm.group(1) : null;
                    continue;
                }
                if (pendingTitle == null || line.startsWith("#") || line.isEmpty()) continue;
                try {
                    URL url = valid(line);
                    int type = groupTypes.computeIfAbsent(pendingGroup, MainActivity::groupType);
                    Item item = new Item(pendingTitle, pendingGroup, line, classify(url, type, pendingTitle));
                    item.art = pendingArt; item.plot = pendingPlot; item.backdrop = pendingBackdrop;
                    if (item.kind.equals("series")) {
                        Matcher m = EP_GROUP.matcher(pendingTitle);
                        if (m.matches()) {
                            item.season = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(4));
                            item.episode = Integer.parseInt(m.group(3) != null ? m.group(3) : m.group(5));
                            String base = m.group(1).trim();
                            String key = pendingGroup + "\u0000" + base.toLowerCase(Locale.ROOT);
                            Item show = series.get(key);
                            if (show == null) {
                                show = new Item(base, pendingGroup, null, "series");
                                show.episodes = new ArrayList<Item>();
                                series.put(key, show);
                                out.add(show);
                            }
                            if (pendingSeriesArt != null && !pendingSeriesArt.isEmpty() && show.art == null) show.art = pendingSeriesArt;
                            show.episodes.add(item);
                        } else out.add(item);
                    } else out.add(item);
                } catch (Exception ignored) {}
                entries++;
                if (entries > 1_000_000 || out.size() > 1_000_000) throw new IOException();
                if (callback != null && (entries & 0xff) == 0) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastUpdate >= 250) { lastUpdate = now; callback.onEntries((int) entries); }
                }
                pendingTitle = null;
            }
            if (callback != null) callback.onEntries((int) entries);
        }
        return out;
    }

    void open(Item item) {
        if (!authorized()) { recoverSession(); return; }
        if (item.kind.equals("live") || item.kind.equals("other")) play(item);
        else {
            detailItem = item;
            detailRows = null;
            selectedSeason = 0;
            if (item.kind.equals("movie")) showMovie(item, true);
            else if (item.kind.equals("series")) {
                if (item.episodes != null) {
                    showEpisodes(item.title, item.episodes);
                    requestSeriesMetadata(item);
                }
                else if (item.seriesId != null && xc != null) loadSeries(item);
                else if (item.url != null) showEpisodes(item.title, new ArrayList<>(Collections.singletonList(item)));
            }
        }
    }
    void detailHeader() {
        LinearLayout header = horizontal();
        Button back = button("‹ Voltar", this::showCatalog);
        header.addView(back, new LinearLayout.LayoutParams(-2, dp(42)));
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(brandLogo(6), new LinearLayout.LayoutParams(dp(65), dp(36)));
        root.addView(header, margin(-1, -2, 0, 0, 0, 12));
    }

    String meta(Item item) {
        ArrayList<String> parts = new ArrayList<String>();
        String[] values = {item.year, item.genre, item.duration};
        for (String value : values) if (value != null && !value.trim().isEmpty() && !value.equals("null")) parts.add(value);
        return parts.isEmpty() ? item.group : TextUtils.join("  ·  ", parts);
    }

    LinearLayout detailsTop(Item item) {
        LinearLayout content = vertical();
        FrameLayout cover = new FrameLayout(this);
        cover.setBackground(round(0xFF191C22, 15));
        cover.setClipToOutline(true);
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(art, new FrameLayout.LayoutParams(-1, -1));
        String backdrop = clean(item.backdrop);
        if (item.kind.equals("series")) {
            if (!isSeriesParent(item) || backdrop.isEmpty()) seriesArtwork(art, item);
            else artwork(art, backdrop);
        } else if (backdrop.isEmpty()) artwork(art, item.art);
        else artwork(art, backdrop);
        int width = getResources().getDisplayMetrics().widthPixels - dp(32);
        int height = Math.min(backdrop.isEmpty() ? dp(290) : dp(300), backdrop.isEmpty() ? width * 3 / 4 : width * 9 / 16);
        content.addView(cover, new LinearLayout.LayoutParams(-1, height));

        TextView name = heading(item.title, 31);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(name, margin(-1, -2, 0, 13, 0, 3));
        TextView m = text(meta(item), 13, 0xFFA9ADBC);
        content.addView(m);
        return content;
    }

    static String clean(String value) {
        return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null") ? "" : value.trim();
    }

    static String first(JSONObject info, String... names) {
        for (String name : names) { String value = clean(info.optString(name, "")); if (!value.isEmpty()) return value; }
        return "";
    }

    static ArrayList<String> seriesMetadataCovers(JSONObject info, String base) {
        ArrayList<String> urls = new ArrayList<String>();
        String[] fields = {"cover", "cover_big", "poster_path", "series_cover", "series_poster", "poster", "stream_icon", "movie_image", "tvg-logo", "logo", "cover_url", "poster_url", "image"};
        for (String field : fields) {
            String raw = clean(info.optString(field, ""));
            if (field.equals("poster_path") && SeriesCoverPolicy.tmdbPath(raw)) {
                String url = "https://image.tmdb.org/t/p/w500" + raw;
                if (!urls.contains(url)) urls.add(url);
                continue;
            }
            String normalized = artUrl(raw, base); if (normalized != null && !urls.contains(normalized)) urls.add(normalized);
        }
        return urls;
    }

    static String seriesMetadataPoster(JSONObject info, String base) {
        ArrayList<String> urls = seriesMetadataCovers(info, base);
        return urls.isEmpty() ? null : urls.get(0);
    }

    static void mergeMeta(Item item, JSONObject info, XC context) {
        String p = first(info, "plot", "description", "overview", "synopsis");
        if (!p.isEmpty()) item.plot = p;
        String base = context == null ? null : context.base + "/";
        String cover = isSeriesParent(item) ? seriesMetadataPoster(info, base) :
            artUrl(first(info, "movie_image", "cover", "cover_big", "poster_path", "stream_icon"), base);
        if (cover != null) item.art = cover;
        if (isSeriesParent(item)) {
            ArrayList<String> covers = seriesMetadataCovers(info, base);
            if (!covers.isEmpty()) item.seriesAlternates = covers;
        }
        String y = first(info, "year", "release_date", "releasedate"); if (!y.isEmpty()) item.year = y;
        String g = first(info, "genre"); if (!g.isEmpty()) item.genre = g;
        String d = first(info, "duration", "runtime"); if (!d.isEmpty()) item.duration = d;
        JSONArray b = info.optJSONArray("backdrop_path");
        String raw = b != null ? b.optString(0, "") : first(info, "backdrop_path", "backdrop", "fanart"); String backdrop = artUrl(raw, base); if (backdrop != null) item.backdrop = backdrop;
    }

}

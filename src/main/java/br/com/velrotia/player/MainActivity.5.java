package br.com.velrotia.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    static class Item {
        String title, group, url, kind;
        String browseSearch;
        String art, backdrop, seriesId, plot, year, duration, rating, genre, movieId, metadataSeriesId;
        ArrayList<String> seriesAlternates;
        Item parentSeries;
        String sharedSeriesArt;
        String externalSeriesArt;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading, sharedSeriesChecked;
        int coverState;
        boolean coverDetailTried;
        boolean metadataLoaded, metadataLoading;
        int season = -1, episode = -1;
        ArrayList<Item> episodes;
        Item(String t,String g,String u,String k){title=t;group=g;url=u;kind=k;}
    }
    static class XC {
        String base, user, pass;
        XC(String b,String u,String p){base=b;user=u;pass=p;}
    }
    static final Pattern GROUP_MARKS = Pattern.compile("\\p{M}");
    /**
     * Accents are stripped by decomposing to NFD and deleting combining marks, then lowercased and
     * inner whitespace runs collapsed, so " Ação  Hero " becomes "acao hero". A null title gives
     * "".
     */
    static String seriesKey(String title) {
        if (title == null) return "";
        return GROUP_MARKS.matcher(Normalizer.normalize(title.trim(), Normalizer.Form.NFD))
            .replaceAll("").toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
    }
    static String relaxedSeriesKey(String title) { return SeriesCoverPolicy.normalizedTitle(title); }
    static XC m3uMetadataContext(JSONObject config) {
        try {
            if (config == null || !"m3u".equals(config.optString("kind"))) return null;
            Uri u=Uri.parse(config.getString("url"));
            String path=u.getPath(); if(path==null) return null; String low=path.toLowerCase(java.util.Locale.ROOT);
            // The values are the suffix lengths: "/get.php" is 8 characters and "/player_api.php"
            // is 15, so the substring below cuts exactly that suffix, turning "/x/get.php" into
            // "/x".
            int api=low.endsWith("/get.php")?8:low.endsWith("/player_api.php")?15:0; if(api==0)return null;
            String user=u.getQueryParameter("username"), pass=u.getQueryParameter("password");
            if(user==null||pass==null||user.isEmpty()||pass.isEmpty())return null;
            String base=u.buildUpon().clearQuery().fragment(null).path(path.substring(0,path.length()-api)).build().toString();
            // Any exception from parsing or from valid() makes this return null instead of a
            // context.
            valid(base); return new XC(base,user,pass);
        } catch (Exception ignored) { return null; }
    }
    XC seriesContext(JSONObject config) {
        if (config == null) return null;
        if ("xtream".equals(config.optString("kind"))) return xc;
        XC direct = m3uMetadataContext(config);
        if (direct != null) return direct;
        // The inferred context is computed once per catalogRun, and a null result is cached too.
        if (inferredContextRun == catalogRun) return inferredSeriesContext;
        if (catalog.isEmpty()) return null;
        // Up to 8 series items that yield an endpoint are compared, and one disagreement gives up
        // on inference entirely. Items without an endpoint are skipped and not counted.
        String[] inferred = null; int checked = 0;
        for (Item item : catalog) {
            if (!"series".equals(item.kind)) continue;
            String[] endpoint = SeriesCoverPolicy.endpoint(
                item.episodes != null && !item.episodes.isEmpty() ? item.episodes.get(0).url : item.url
            );
            if (endpoint == null) continue;
            if (inferred == null) inferred = endpoint;
            else if (!Arrays.equals(inferred, endpoint)) { inferred = null; break; }
            if (++checked >= 8) break;
        }
        inferredContextRun = catalogRun;
        inferredSeriesContext = inferred == null ? null : new XC(inferred[0], inferred[1], inferred[2]);
        return inferredSeriesContext;
    }
    XC metadataContext() {
        // A logged-in xtream context always wins over anything derived from the active config.
        return xc != null ? xc : seriesContext(activeConfig);
    }
    static String movieMetadataId(Item item) {
        if (item.movieId != null) return item.movieId; if (item.url == null) return null;
        try {
            String path = new URL(item.url).getPath();
            // An explicit movieId wins; otherwise the id is the last numeric path segment, as in
            // "/movie/a/b/123.mp4" giving "123".
            java.util.regex.Matcher m = Pattern.compile(".*/movie/[^/]+/[^/]+/(\\d{1,20})(?:\\.[a-zA-Z0-9]{1,8})?/?$").matcher(path);
            return m.matches() ? m.group(1) : null;
        } catch (Exception ignored) { return null; }
    }
    static void indexSeries(Map<String, JSONObject> exact, Set<String> ambiguous, String key, JSONObject row) {
        if (key.isEmpty()) return;
        // The first row for a key is kept. A later row with a different series_id marks the key
        // ambiguous, while a repeat with the same series_id does not.
        JSONObject previous = exact.putIfAbsent(key, row);
        if (previous != null && !previous.optString("series_id").equals(row.optString("series_id"))) ambiguous.add(key);
    }
    File seriesIndexFile(String identity) {
        return new File(getFilesDir(), "ltparsed-" + identity + "-series-index-v3.bin");
    }
    SeriesIndex readSeriesIndex(String identity) throws Exception {
        File f = seriesIndexFile(identity);
        // a cached index older than seven days is ignored
        if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > 604800000L) return null;
        SeriesIndex index = new SeriesIndex();
        try (CatalogDisk.Reader encrypted = new CatalogDisk.Reader(new FileInputStream(f), cacheKey(), identity + ":series-index");
             BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(encrypted, 65536),
                 StandardCharsets.UTF_8), 65536)) {
            int n = 0;
            String line;
            while ((line = in.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Limits are 1,000,000 lines and 262,144 characters per line.
                if (++n > 1000000 || line.length() > 262144) throw new IOException("index size");
                index.add(new JSONObject(line));
            }
            encrypted.verifyEnd();
        }
        // An empty cached index counts as missing, so the caller downloads again.
        return index.exact.isEmpty() ? null : index;
    }
    void prepareSeriesIndex(JSONObject cfg, long g, long run, boolean fresh) {
        XC context = seriesContext(cfg);
        if (context == null) { coverIndexStatus = "API de s\u00e9ries n\u00e3o identificada"; return; }
        // A job for this run is already started; the status lines above are still refreshed.
        if (seriesMetaRun == run) return;
        coverIndexStatus = "Consultando fornecedor";
        coverIndexRows = 0; coverIndexMatches = 0;
        // Flags are cleared before the job starts so a previous run's index cannot be applied in
        // the meantime.
        seriesMetaRun = run; seriesMetaReady = false; seriesIndexApplied = false; seriesIndex = null;
        // Captured now so the job reads and writes the file for the identity current at submit
        // time.
        String identity = catalogIdentity;
        // cancel(true) interrupts the old job, which the read and download loops check.
        if (seriesMetaJob != null) seriesMetaJob.cancel(true);
        seriesMetaJob = seriesMetaIo.submit(() -> {
            SeriesIndex index = null;
            File temp = null;
            try {
                if (!fresh) {
                    // A cache that cannot be read falls back to downloading.
                    try { index = readSeriesIndex(identity); } catch (Exception ignored) {}
                }
                if (index == null) {
                    index = new SeriesIndex();
                    File target = seriesIndexFile(identity);
                    // A unique temp name keeps concurrent writers apart; the finally block deletes
                    // it unless it was renamed.
                    temp = new File(target.getPath() + "." + UUID.randomUUID() + ".tmp");
                    try (InputStream stream = connect(api(context, "get_series"));
                         JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                         BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(
                             new CatalogDisk.Writer(new FileOutputStream(temp), cacheKey(), identity + ":series-index"), 65536),
                             StandardCharsets.UTF_8), 65536)) {
                        reader.beginArray();
                        int n = 0;
                        while (reader.hasNext()) {
                            // Non-object array entries are skipped and not counted toward the
                            // limit.
                            if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
                            // Each row re-checks cancellation, shutdown, a new login generation
                            // and a new catalog run.
                            if (Thread.currentThread().isInterrupted() || dead || g != authGeneration || run != catalogRun)
                                throw new InterruptedIOException();
                            if (++n > 1000000) throw new IOException("series limit");
                            // Progress is posted every 500 rows; count copies n because the lambda
                            // needs an effectively final value.
                            if (n % 500 == 0) {
                                int count = n;
                                handler.post(() -> {
                                    if (!dead && g == authGeneration && run == catalogRun && seriesMetaRun == run) {
                                        coverIndexRows = count;
                                        coverIndexStatus = "Recebendo cat\u00e1logo de s\u00e9ries";
                                    }
                                });
                            }
                            JSONObject row = new JSONObject();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String key = reader.nextName();
                                if (Arrays.asList("series_id", "id", "name", "title", "series_name",
                                        "cover", "cover_big", "poster_path", "series_cover", "series_poster",
                                        "stream_icon", "poster", "image", "movie_image", "tvg-logo", "logo",
                                        "cover_url", "poster_url", "plot", "description", "overview", "synopsis",
                                        "year", "release_date", "releasedate", "genre", "duration").contains(key)) {
                                    JsonToken token = reader.peek();
                                    // Only scalar values are kept, and numbers are stored as their
                                    // string text.
                                    if (token != JsonToken.STRING && token != JsonToken.NUMBER) { reader.skipValue(); continue; }
                                    row.put(key, reader.nextString());
                                    continue;
                                }
                                if (key.equals("backdrop_path")) {
                                    // may arrive as an array; only its first string is kept
                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                        reader.beginArray();
                                        if (reader.hasNext() && reader.peek() == JsonToken.STRING) row.put(key, reader.nextString());
                                        while (reader.hasNext()) reader.skipValue();
                                        reader.endArray();
                                        continue;
                                    }
                                    if (reader.peek() == JsonToken.STRING) { row.put(key, reader.nextString()); continue; }
                                }
                                reader.skipValue();
                            }
                            reader.endObject();
                            // Only rows with a 1 to 20 digit id reach the index and the cache
                            // file.
                            if (first(row, "series_id", "id").matches("[0-9]{1,20}")) {
                                index.add(row);
                                out.write(row.toString());
                                out.newLine();
                            }
                        }
                        reader.endArray();
                    }
                    // The file replaces the target only if this run is still current and produced
                    // rows.
                    if (!dead && g == authGeneration && run == catalogRun && !index.exact.isEmpty()) temp.renameTo(target);
                }
                SeriesIndex ready = index;
                handler.post(() -> {
                    if (!dead && g == authGeneration && run == catalogRun) {
                        seriesIndex = ready;
                        // The count reported is distinct ids in the index, not rows received.
                        coverIndexRows = ready == null ? 0 : ready.byId.size();
                        coverIndexStatus = coverIndexRows > 0
                            ? "Cat\u00e1logo de s\u00e9ries recebido"
                            : "Fornecedor retornou cat\u00e1logo vazio";
                        seriesMetaReady = true;
                        // If the catalog is still loading or gated, enrichSeriesPosters applies
                        // the index later.
                        if (!catalogLoading && !catalogGate && authorized()) applySeriesIndex(context, g, run);
                    }
                });
            } catch (Exception | OutOfMemoryError e) {
                Log.w("LTPlayer", "Series index unavailable: " + e.getClass().getSimpleName());
                handler.post(() -> {
                    if (!dead && g == authGeneration && run == catalogRun) {
                        // Ready is set even on failure so callers stop waiting; seriesIndex stays
                        // null, so applying does nothing.
                        seriesMetaReady = true;
                        coverIndexStatus = "Consulta indispon\u00edvel (" + e.getClass().getSimpleName() + ")";
                    }
                });
            } finally {
                if (temp != null) temp.delete();
            }
        });
    }
    void applySeriesIndex(XC context, long g, long run) {
        if (seriesIndex == null || seriesIndexApplied || dead || g != authGeneration || run != catalogRun) return;
        // The index is applied at most once per run.
        seriesIndexApplied = true;
        for (Item item : catalog) {
            if (!isSeriesParent(item)) continue;
            JSONObject row = seriesIndex.match(item);
            if (row == null) continue;
            coverIndexMatches++;
            item.metadataSeriesId = row.optString("series_id");
            mergeMeta(item, row, context);
        }
        refreshBoundSeriesArtwork();
        // An open series detail screen is refreshed with the newly matched metadata.
        if (detailItem != null && detailItem.kind.equals("series") && details && !watching && detailRows != null)
            requestSeriesMetadata(detailItem);
    }
    void enrichSeriesPosters(long g, long run) {
        XC context = seriesContext(activeConfig);
        if (context == null) { coverIndexStatus = "API de s\u00e9ries n\u00e3o identificada"; return; }
        if (seriesMetaRun != run) prepareSeriesIndex(activeConfig, g, run, false);
        if (seriesMetaReady && authorized()) applySeriesIndex(context, g, run);
    }

    final ArrayList<Item> catalog=new ArrayList<>();
    XC xc;
    ArrayList<Item> detailRows;
    Item detailItem;
    boolean details, watching, dead, catalogLoading, catalogGate;
    String catalogIdentity;
    JSONObject activeConfig;
    /**
     * Volatile because the background job reads these to detect a newer run or login.
     */
    volatile long catalogRun=0;
    volatile long authGeneration=0;
    boolean seriesMetaReady, seriesIndexApplied;
    /**
     * A single thread runs index jobs one at a time.
     */
    final ExecutorService seriesMetaIo=Executors.newSingleThreadExecutor();
    SeriesIndex seriesIndex;
    XC inferredSeriesContext; long inferredContextRun=-1;
    Future<?> seriesMetaJob;
    long seriesMetaRun=-1;
    String coverIndexStatus="Ainda não consultado";
    int coverIndexRows, coverIndexMatches;
    final Handler handler=new Handler(Looper.getMainLooper());

}

package br.com.velrotia.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Shared by every activity instance in the process. Volatile because pool threads and the main
     * thread both see it.
     */
    static volatile CatalogMemory processCatalog;
    String activeProfile;
    String catalogIdentity;
    Future<?> catalogJob;
    GridView list;
    String restoreIdentity;
    String restoreProfile;
    XC xc;
    /**
     * Three threads, so the three Xtream sections can load at once.
     */
    final ExecutorService catalogPool = Executors.newFixedThreadPool(3);
    final ArrayList<Future<?>> catalogTasks = new ArrayList<>();
    int totalKinds = 0;
    boolean catalogGate = false;
    int pendingKinds = 0;
    volatile long catalogRun = 0L;
    long lastCatalogProgress = 0L;
    boolean forceCatalog = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<>();
    final ArrayList<Item> shown = new ArrayList<>();
    /**
     * Favorites and progress match items by object identity, so rebuilt items never match old
     * entries.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    final Map<Item, Long> progress = new IdentityHashMap<>();
    boolean profilesSynced = false;
    int section = 0;
    boolean dead = false;
    boolean closingApp = false;
    String currentQuery = "";
    boolean catalogLoading = false;
    int restoreSection = 0;
    int restorePosition = 0;
    String restoreQuery = "";
    String restoreCategory = "";
    boolean restoreFromSystem = false;
    /**
     * Read by pool threads to detect that a load has been superseded.
     */
    volatile long authGeneration = 0L;
    String catalogFailure = "";

    static class Item {
        String art;
        String backdrop;
        String browseSearch;
        String duration;
        ArrayList<Item> episodes;
        String externalSeriesArt;
        String genre;
        String metadataSeriesId;
        String movieId;
        Item parentSeries;
        String plot;
        String rating;
        ArrayList<String> seriesAlternates;
        String seriesId;
        String sharedSeriesArt;
        String year;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false;
        boolean metadataLoading = false;
        int season = -1;
        int episode = -1;
        String title;
        String group;
        String url;
        String kind;

        Item(String t, String g, String u, String k) {
            title = t;
            group = g;
            url = u;
            kind = k;
        }
    }

    /** Catalog and navigation state kept in memory for the running process. */
    static final class CatalogMemory {
        final String identity;
        final String profile;
        final ArrayList<Item> items;
        final int section;
        final int position;
        final String query;
        final String category;

        CatalogMemory(String i, String p, ArrayList<Item> rows, int s, int pos, String q, String c) {
            identity = i;
            profile = p;
            items = rows;
            section = s;
            position = pos;
            query = q;
            category = c;
        }
    }

    static class XC {
        String base;
        String user;
        String pass;

        XC(String b, String u, String p) {
            base = b;
            user = u;
            pass = p;
        }
    }

    static class CatalogError extends IOException {
        final String safe;
        CatalogError(String message) { super(message); safe = message; }
    }
    /** Counts the bytes read so parsing progress can be reported
     * against the expected total. */
    static class CountedInput extends FilterInputStream {
        /**
         * Only bytes actually returned are added. End of stream adds nothing.
         */
        long count = 0L;
        final long total;
        CountedInput(InputStream in, long total) { super(in); this.total = total; }
        @Override public int read() throws IOException { int x = in.read(); if (x >= 0) count++; return x; }
        @Override public int read(byte[] b, int off, int n) throws IOException {
            int got = in.read(b, off, n); if (got > 0) count += got; return got;
        }
    }

    /** Writes the parsed section to an encrypted, compressed temporary file and
     * moves it into place only if this load is still the current one. */
    boolean saveParsedCatalog(String identity, String kind, ArrayList<Item> items, long g, long run) {
        // A stale load writes nothing: its generation or run no longer matches. An empty list is
        // never written either, so a snapshot always holds at least one item.
        if (identity == null || items == null || items.isEmpty() || dead || g != authGeneration
                || run != catalogRun) {
            return false;
        }
        File f = durableSnapshot(identity, kind);
        // A random suffix gives every write its own temporary file, so two saves of the same
        // section cannot interleave bytes. The real file is replaced only by the rename below.
        File tmp = new File(f.getPath() + "." + UUID.randomUUID() + ".tmp");
        int completed = 0;
        long last = 0L;
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(
                    new CatalogDisk.Writer(new FileOutputStream(tmp), cacheKey(), identity + ":" + kind),
                    65536) {
                {
                    // Fast compression: the snapshot is written while the catalog loads.
                    def.setLevel(1);
                }
            }, 65536))) {
                // Snapshot header: format marker, then the item count.
                out.writeInt(1280593971);
                out.writeInt(items.size());
                for (Item item : items) {
                    // Each item re-checks cancellation and staleness. The exception is caught
                    // below and returns false, and the finally block removes the partial file.
                    if (Thread.currentThread().isInterrupted() || dead || g != authGeneration
                            || run != catalogRun) {
                        throw new InterruptedIOException();
                    }
                    writeItem(out, item);
                    completed++;
                    long now = SystemClock.elapsedRealtime();
                    // Progress is reported at most every 128 items and 800 ms apart. For 10,000
                    // items, the report at item 1,280 shows 12%.
                    if ((completed & 0x7f) == 0 && now - last > 800L) {
                        last = now;
                        reportCatalogPhase(g, run, kind,
                                "Salvando cat\u00e1logo no aparelho \u00b7 "
                                + completed * 100 / items.size() + "%");
                    }
                }
            }
            // Checked again after the stream is closed and flushed, because the load may have been
            // replaced while writing. A stale snapshot never overwrites the current one.
            if (!dead && g == authGeneration && run == catalogRun) {
                return tmp.renameTo(f);
            }
            return false;
        } catch (Exception | OutOfMemoryError e) {
            Log.w("LTPlayer", "Catalog snapshot not saved: " + e.getClass().getSimpleName());
            return false;
        } finally {
            // After a successful rename this path no longer exists, so the delete only ever
            // removes a leftover temporary file.
            tmp.delete();
        }
    }

    ArrayList<Item> decodeParsed(DataInputStream in) throws IOException {
        // Must match the marker written in saveParsedCatalog.
        if (in.readInt() != 1280593971) {
            throw new IOException("snapshot format");
        }
        int n = in.readInt();
        // The count is bounded before it sizes the list, so a damaged header cannot request a huge
        // allocation. Zero is rejected because empty snapshots are never saved.
        if (n < 1 || n > 1000000) {
            throw new IOException("snapshot count");
        }
        ArrayList<Item> items = new ArrayList<>(n);
        // One counter shared by every readItem call of this snapshot.
        int[] count = {0};
        for (int k = 0; k < n; k++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            items.add(readItem(in, 0, count));
        }
        // The data must end exactly after the last item. Extra bytes mark the snapshot as damaged.
        if (in.read() != -1) {
            throw new IOException("snapshot trailing data");
        }
        return items;
    }

    /** Reads the encrypted snapshot; a damaged one is deleted. Falls back to
     * the parsed copy in the catalog cache. */
    ArrayList<Item> readParsedCatalog(String identity, String kind, boolean restoring) {
        File f = durableSnapshot(identity, kind);
        if (f.isFile()) {
            try (CatalogDisk.Reader encrypted = new CatalogDisk.Reader(new FileInputStream(f), cacheKey(),
                    identity + ":" + kind);
                 DataInputStream in = new DataInputStream(new BufferedInputStream(
                         new GZIPInputStream(encrypted, 65536), 65536))) {
                ArrayList<Item> items = decodeParsed(in);
                // Verified only after every item decoded. A failure here also deletes the file.
                encrypted.verifyEnd();
                return items;
            } catch (Exception e) {
                // Cancellation is not damage, so the file is kept for the next load.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                f.delete();
                Log.w("LTPlayer", "Snapshot restore failed: " + e.getClass().getSimpleName());
            }
        }
        // Any failure in the fallback returns null, and the caller then rebuilds the section.
        try {
            byte[] bytes = readCatalogCache(identity, "parsed-" + kind, restoring);
            if (bytes == null) {
                return null;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(bytes), 65536), 65536))) {
                return decodeParsed(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    void rememberNavigation() {
        // Only a finished, non-empty catalog with synced profiles is remembered. A half-loaded
        // list would otherwise be restored as complete.
        if (!closingApp && !isFinishing() && catalogIdentity != null && activeProfile != null && !catalogLoading
                && !catalogGate && !catalog.isEmpty() && profilesSynced) {
            // The list is copied because loadManaged clears catalog in place. The items themselves
            // are shared.
            processCatalog = new CatalogMemory(catalogIdentity, activeProfile, new ArrayList<>(catalog), section,
                    list == null ? 0 : list.getFirstVisiblePosition(), currentQuery, categoryValue);
            getSharedPreferences("lt_resume_v1", 0).edit().putString("identity", catalogIdentity)
                    .putString("profile", activeProfile).putInt("section", section)
                    .putInt("position", list != null ? list.getFirstVisiblePosition() : 0)
                    .putString("query", currentQuery).putString("category", categoryValue)
                    .putLong("saved", System.currentTimeMillis()).apply();
        }
    }

    /** Restores the saved navigation if it is less than a day old. */
    void readNavigation() {
        if (restoreFromSystem) {
            return;
        }
        SharedPreferences p = getSharedPreferences("lt_resume_v1", 0);
        // The limit is 86,400,000 ms, which is 24 hours. With no saved time the default 0 makes
        // the entry look expired.
        if (System.currentTimeMillis() - p.getLong("saved", 0L) > 86400000L) {
            return;
        }
        restoreIdentity = p.getString("identity", null);
        restoreProfile = p.getString("profile", null);
        // The section is kept within 0..5 and the position is never negative.
        restoreSection = Math.max(0, Math.min(5, p.getInt("section", 0)));
        restorePosition = Math.max(0, p.getInt("position", 0));
        restoreQuery = p.getString("query", "");
        restoreCategory = p.getString("category", "");
        // Restoring is armed only when an identity was stored. Once armed, later calls return
        // early and keep these values.
        restoreFromSystem = restoreIdentity != null;
    }

    void loadManaged(JSONObject cfg, final long g) {
        // The in-memory copy is dropped first so it cannot be restored while the new load is
        // running.
        processCatalog = null;
        cancelCatalog();
        // Captured after cancelCatalog, so every task of this load compares against the same run
        // value.
        final long run = catalogRun;
        final String identity = catalogIdentity;
        // A forced reload skips every saved copy. The flag is consumed by this call.
        final boolean restoring = !forceCatalog;
        forceCatalog = false;
        catalogLoading = true; catalogFailure = "";
        catalog.clear(); clearMobileCategoryIndex();
        shown.clear(); favorites.clear();
        progress.clear();
        // Xtream loads live, movies and series as three parallel tasks;
        // an M3U list is loaded by a single task.
        pendingKinds = cfg.optString("kind").equals("xtream") ? 3 : 1;
        totalKinds = pendingKinds;
        catalogLoadingScreen(totalKinds == 3);
        if (totalKinds == 1) prepareSeriesIndex(cfg, g, run, !restoring);
        lastCatalogProgress = SystemClock.elapsedRealtime();
        // The stall watch starts 5 seconds after the progress timestamp is reset.
        handler.postDelayed(catalogStallWatch, 5000);
        if (cfg.optString("kind").equals("xtream")) {
            final XC server = new XC(
                    cfg.optString("url"), cfg.optString("username"), cfg.optString("password"));
            xc = server;
            String[][] parts = {{"live", "get_live_categories", "get_live_streams"},
                {"movie", "get_vod_categories", "get_vod_streams"},
                {"series", "get_series_categories", "get_series"}};
            for (String[] part : parts) {
                catalogTasks.add(catalogPool.submit(() -> {
                    ArrayList<Item> loaded = null; String failure = null;
                    byte[] persisted = null;
                    boolean alreadyParsed = false;
                    try {
                        reportCatalogPhase(g, run, part[0], "Verificando cat\u00e1logo salvo\u2026");
                        // Lookup order is parsed snapshot, then raw JSON cache, then the server.
                        loaded = restoring ? readParsedCatalog(identity, part[0], restoring) : null;
                        alreadyParsed = loaded != null;
                        byte[] cachedSection = restoring && loaded == null
                                ? readCatalogCache(identity, part[0], restoring) : null;
                        if (cachedSection != null) try {
                            reportCatalogPhase(g, run, part[0], "Organizando cat\u00e1logo salvo\u2026");
                            JSONObject cached = new JSONObject(new String(cachedSection, StandardCharsets.UTF_8));
                            loaded = xcSection(server, part[0], cached.getJSONArray("categories"),
                                    cached.getJSONArray("rows"));
                        } catch (Exception ignored) { loaded = null; }
                        if (loaded == null) {
                            reportCatalogPhase(g, run, part[0], "Consultando categorias\u2026");
                            JSONArray cats;
                            try { cats = new JSONArray(json(api(server, part[1]))); }
                            catch (Exception e) { if (Thread.currentThread().isInterrupted()) throw e; cats = new JSONArray(); }
                            reportCatalogPhase(g, run, part[0], "Baixando lista do fornecedor\u2026");
                            String response = json(api(server, part[2]));
                            reportCatalogPhase(g, run, part[0], "Organizando conte\u00fados\u2026");
                            JSONArray rows = new JSONArray(response);
                            loaded = xcSection(server, part[0], cats, rows);
                            // Only responses under 16 MiB (16,777,216 chars) are kept as raw
                            // cache.
                            if (response.length() < 16 * 1024 * 1024)
                                persisted = obj("categories", cats, "rows", rows)
                                        .toString().getBytes(StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) { failure = catalogError(e); }
                    catch (OutOfMemoryError noMemory) { loaded = null; failure = "Mem\u00f3ria insuficiente para organizar esta se\u00e7\u00e3o."; }
                    // A snapshot is written when the section was built here, or when it came from
                    // the cache fallback and no durable file exists.
                    if (failure == null && loaded != null && !loaded.isEmpty()
                            && (!alreadyParsed || !durableSnapshot(identity, part[0]).isFile())) {
                        reportCatalogPhase(g, run, part[0], "Salvando cat\u00e1logo no aparelho\u2026");
                        saveParsedCatalog(identity, part[0], loaded, g, run);
                    }
                    final ArrayList<Item> handoff = loaded;
                    final String handoffFailure = failure;
                    // Results go to the main thread. The g and run arguments let acceptSection
                    // ignore a replaced load.
                    handler.post(() -> acceptSection(g, run, part[0], handoff, handoffFailure));
                    // The raw cache is written after the handoff, so the screen does not wait for
                    // it.
                    if (persisted != null && run == catalogRun && !Thread.currentThread().isInterrupted())
                        writeCatalogCache(identity, part[0], persisted, g);
                }));
            }
            return;
        }
        catalogJob = catalogPool.submit(() -> {
            String failure = null; ArrayList<Item> loaded = null;
            byte[] persisted = null;
            boolean alreadyParsed = false;
            try {
                String url = cfg.getString("url"); valid(url);
                reportCatalogPhase(g, run, "m3u", "Verificando cat\u00e1logo salvo\u2026");
                loaded = restoring ? readParsedCatalog(identity, "m3u", restoring) : null;
                alreadyParsed = loaded != null;
                byte[] cachedList = restoring && loaded == null ? readCatalogCache(identity, "m3uz", restoring) : null;
                if (cachedList != null) try {
                    reportCatalogPhase(g, run, "m3u", "Organizando cat\u00e1logo salvo\u2026");
                    CountedInput input = new CountedInput(
                            new ByteArrayInputStream(cachedList), cachedList.length);
                    loaded = parse(new GZIPInputStream(input, 65536),
                            n -> reportM3uProgress(g, run, n, input.count, input.total));
                    if (loaded.isEmpty()) loaded = null;
                } catch (Exception ignored) { loaded = null; }
                if (loaded == null) {
                    reportCatalogPhase(g, run, "m3u", "Baixando e organizando lista\u2026");
                    try (InputStream source = connect(url)) {
                        // The stream from connect may already count bytes against a known total.
                        // Otherwise the total is -1, meaning unknown.
                        CountedInput input = source instanceof CountedInput ? (CountedInput) source : new CountedInput(source, -1);
                        loaded = parse(input,
                                n -> reportM3uProgress(g, run, n, input.count, input.total));
                    }
                }
                // An empty list is reported as a failure, not accepted as a catalog.
                if (loaded.isEmpty()) throw new CatalogError("A lista retornada est\u00e1 vazia.");
            } catch (Exception e) { failure = catalogError(e); }
            catch (OutOfMemoryError noMemory) { loaded = null; failure = "Mem\u00f3ria insuficiente para organizar esta lista. Feche outros aplicativos e tente novamente."; }
            if (failure == null && loaded != null && !loaded.isEmpty()
                    && (!alreadyParsed || !durableSnapshot(identity, "m3u").isFile())) {
                reportCatalogPhase(g, run, "m3u", "Salvando cat\u00e1logo no aparelho\u2026");
                saveParsedCatalog(identity, "m3u", loaded, g, run);
            }
            final ArrayList<Item> handoff = loaded; final String handoffFailure = failure;
            handler.post(() -> acceptSection(g, run, "m3u", handoff, handoffFailure));
            if (failure == null && persisted != null && !Thread.currentThread().isInterrupted())
                writeCatalogCache(identity, "m3uz", persisted, g);
        });
    }
}

package br.com.velrotia.player;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Series cover and artwork handling of MainActivity: binding images to series, fetching
// fallback posters from external sources, showing the cover diagnostics dialog, and
// queueing artwork downloads with retries.
// Members used here but declared elsewhere in the class:
//   static JSONObject obj(Object... fields) throws JSONException
//   static String authRequest(String path, String method, JSONObject payload, String token) throws Exception
//   XC seriesContext(JSONObject cfg)
//   XC metadataContext()
//   void prepareSeriesIndex(JSONObject cfg, long g, long run, boolean fresh)
//   boolean authorized()
//   static String artUrl(String candidate, String base)
//   void refresh()
//   static String enc(String s) throws Exception
//   static String clean(String s)
//   void requestSeriesMetadata(Item item)
public class MainActivity extends FragmentActivity {
  static class Item {
    String title;
    String url;
    String kind;

    String backdrop;
    String art;
    String group;
    String seriesId;
    ArrayList<Item> episodes;
    int categoryRank = Integer.MAX_VALUE;
    boolean externalCoverLoading = false;
    boolean sharedSeriesChecked = false;
    String sharedSeriesArt;
    int season = -1;
    int episode = -1;
    String metadataSeriesId;
    String genre;
    String year;
    String duration;
    String rating;
    String plot;
    ArrayList<String> seriesAlternates;
    String movieId;
    String browseSearch;

    String externalSeriesArt;
    int coverState = 0;
    boolean coverDetailTried = false;

    boolean metadataLoaded = false;
    boolean metadataLoading = false;

    Item parentSeries;

    Item(String t, String g, String u, String k) {
      title = t;
      group = g;
      url = u;
      kind = k;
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

  static class ArtWaiter {
    final WeakReference<ImageView> view;
    final Object tag;
    final boolean portrait;
    final String strict;
    final List<String> urls;
    final int candidate;

    ArtWaiter(ImageView v, Object t, boolean p, List<String> urls, int candidate, String strict) {
      this.strict = strict;
      view = new WeakReference<>(v);
      tag = t;
      portrait = p;
      this.urls = urls;
      this.candidate = candidate;
    }

    boolean strictPortrait() {
      // True only while the current candidate is the poster shared by the episodes. Official and
      // alternate art use the waiter's own portrait flag.
      return strict != null && strict.equals(urls.get(candidate));
    }
  }

  XC xc;
  volatile long authGeneration = 0L;
  volatile long catalogRun = 0L;
  volatile String accessToken;
  volatile String tenant;

  final Handler handler = new Handler(Looper.getMainLooper());
  final ArrayList<Item> catalog = new ArrayList<>();
  boolean watching = false;
  boolean dead = false;
  /**
   * Four threads share a 128-task queue. When the queue is full, execute throws
   * RejectedExecutionException, and enqueueArtwork retries.
   */
  final ThreadPoolExecutor artIo = new ThreadPoolExecutor(
      4,
      4,
      15L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(128),
      new ThreadPoolExecutor.AbortPolicy()
  );
  /**
   * Sized in bytes, so the 32 MiB limit counts bitmap memory rather than entries.
   */
  final LruCache<String, Bitmap> artCache = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
    @Override
    protected int sizeOf(String k, Bitmap b) {
      return b.getAllocationByteCount();
    }
  };
  long seriesMetaRun = -1;
  Future<?> seriesMetaJob;
  boolean seriesMetaReady = false;
  boolean seriesIndexApplied = false;
  JSONObject activeConfig;
  final Map<String, ArrayList<ArtWaiter>> artPending = new HashMap<>();

  /**
   * A series parent has no playable URL of its own and has either an id or an episode list.
   */
  static boolean isSeriesParent(Item item) {
    return "series".equals(item.kind) && item.url == null
        && (item.seriesId != null || item.episodes != null);
  }

  static String sharedSeriesPoster(Item item) {
    if (!isSeriesParent(item) || item.episodes == null) return null;
    if (!item.sharedSeriesChecked) {
      item.sharedSeriesChecked = true;
      ArrayList<String> arts = new ArrayList<>();
      ArrayList<String> ids = new ArrayList<>();
      // At most the first 48 episodes are compared, and episodes without a number get an empty id.
      // The result, even null, is computed once per item.
      for (int i = 0; i < Math.min(48, item.episodes.size()); i++) {
        Item ep = item.episodes.get(i);
        arts.add(ep.art);
        ids.add(ep.episode >= 0 ? ep.season + ":" + ep.episode : "");
      }
      item.sharedSeriesArt = SeriesCoverPolicy.shared(arts, ids);
    }
    return item.sharedSeriesArt;
  }

  static String seriesPoster(Item item) {
    if (isSeriesParent(item) && !clean(item.art).isEmpty()) return item.art;
    return sharedSeriesPoster(item);
  }

  static String seriesPosterKey(Item item) {
    // Changes whenever the poster, the alternates or the external art change.
    // refreshBoundSeriesArtwork compares it against the key stored at bind time.
    return seriesPoster(item) + "|" + item.seriesAlternates + "|" + item.externalSeriesArt;
  }

  void seriesArtwork(ImageView v, Item item) {
    boundSeries.put(v, item);
    boundSeriesCover.put(v, seriesPosterKey(item));
    ArrayList<String> candidates = new ArrayList<>();
    if (isSeriesParent(item) && !clean(item.art).isEmpty()) candidates.add(item.art);
    if (isSeriesParent(item) && item.seriesAlternates != null) {
      for (String art : item.seriesAlternates) {
        if (!candidates.contains(art)) candidates.add(art);
      }
    }
    // A poster shared by the episodes is only accepted when it passes the strict portrait check.
    String shared = sharedSeriesPoster(item);
    // The strict check applies only when the shared poster is not already an official or alternate
    // candidate.
    String strict = shared != null && !candidates.contains(shared) ? shared : null;
    if (strict != null) candidates.add(strict);
    if (isSeriesParent(item) && !clean(item.externalSeriesArt).isEmpty()
        && !candidates.contains(item.externalSeriesArt)) {
      candidates.add(item.externalSeriesArt);
    }
    // coverState means 1 no address, 2 waiting, 3 shown and 4 every candidate failed. A value of 0
    // means not yet bound.
    item.coverState = candidates.isEmpty() ? 1 : 2;
    drawArtwork(v, candidates, false, strict);
    // External and metadata lookups start only when the series has no candidate at all.
    if (candidates.isEmpty()) requestVisibleSeriesCover(item);
  }

  static final long tmdbRetryFailureMs = 120000L;
  /**
   * A single thread runs external lookups strictly in order. A full 24-task queue makes execute
   * throw.
   */
  final ThreadPoolExecutor fallbackCoverIo = new ThreadPoolExecutor(
      1, 1, 15L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(24),
      new ThreadPoolExecutor.AbortPolicy());
  /**
   * Access-ordered, so the least recently used key is evicted once more than 600 are stored.
   */
  final LinkedHashMap<String, String> fallbackCoverCache =
      new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
          return size() > 600;
        }
      };
  static final String tmdbAttribution =
      "This product uses the TMDB API but is not endorsed or certified by TMDB. " +
          "https://www.themoviedb.org/";

  static String fetchExternalPoster(String title, String year)
      throws Exception {
    String q = SeriesCoverPolicy.searchTitle(title);
    // Titles outside 2 to 160 characters return an empty string without any request.
    if (q.length() < 2 || q.length() > 160) return "";
    URL u = new URL("https://api.tvmaze.com/search/shows?q=" + enc(q));
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setConnectTimeout(4500);
    c.setReadTimeout(5500);
    // Redirects are not followed, so a 3xx answer fails the status check below.
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("User-Agent", "LIVE TEAM Player");
    try {
      if (c.getResponseCode() != 200) throw new IOException("external metadata unavailable");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) {
          if (out.size() + n > 1024 * 1024) throw new IOException("metadata limit");
          out.write(b, 0, n);
        }
      }
      JSONArray rows = new JSONArray(out.toString("UTF-8"));
      int matches = 0;
      String chosen = "";
      for (int i = 0; i < Math.min(30, rows.length()); i++) {
        JSONObject hit = rows.optJSONObject(i);
        JSONObject s = hit == null ? null : hit.optJSONObject("show");
        if (s == null) continue;
        if (!SeriesCoverPolicy.matchesExternal(title, year,
            s.optString("name"), s.optString("premiered"))) {
          continue;
        }
        matches++;
        JSONObject im = s.optJSONObject("image");
        String art = im == null ? "" : im.optString("medium");
        if (art.startsWith("https://static.tvmaze.com/")) chosen = art;
      }
      // A poster is returned only when exactly one show matched. Several matches, or a single
      // match whose image is not on the TVmaze host, give an empty string.
      return matches == 1 ? chosen : "";
    } finally {
      c.disconnect();
    }
  }

  volatile long tmdbRetryAfter = 0L;
  int tmdbCoverMatches = 0;
  String tmdbStatus = "Ainda não consultado";

  JSONObject fetchTmdbPoster(String title, String year, String auth,
      String tenantId) throws Exception {
    String query = SeriesCoverPolicy.searchTitle(title);
    // Only a four-digit 19xx or 20xx year is sent as given. Otherwise the year is taken from the
    // title.
    String validatedYear = year.matches("(?:19|20)\\d{2}") ? year
        : SeriesCoverPolicy.titleYear(title);
    String response = authRequest("/functions/v1/player-tmdb", "POST",
        obj("tenant", tenantId, "title", query, "year", validatedYear), auth);
    return new JSONObject(response);
  }

  void requestExternalSeriesCover(Item item) {
    if (!isSeriesParent(item) || item.externalCoverLoading
        || !clean(item.externalSeriesArt).isEmpty()
        || watching || !authorized() || dead) return;
    String title = item.title;
    String year = clean(item.year);
    String key = SeriesCoverPolicy.searchTitle(title) + "|" + year + "|" +
        SeriesCoverPolicy.titleYear(title);
    // A cached empty string is a confirmed miss and stops further lookups for this key.
    if (fallbackCoverCache.containsKey(key)) {
      String remembered = fallbackCoverCache.get(key);
      if (!remembered.isEmpty()) {
        item.externalSeriesArt = remembered;
        refreshBoundSeriesArtwork();
      }
      return;
    }
    // Generation and run are captured now. The result is dropped if either has changed by the time
    // it returns.
    long g = authGeneration, run = catalogRun;
    String auth = accessToken, tenantId = tenant;
    item.externalCoverLoading = true;
    try {
      fallbackCoverIo.execute(() -> {
        String found = null;
        JSONObject tmdb = null;
        String tmdbState = null;
        try {
          if (!dead && !watching && g == authGeneration && run == catalogRun) {
            // After a TMDB failure, TMDB is skipped for 120 s while the TVmaze lookup still runs.
            if (SystemClock.elapsedRealtime() >= tmdbRetryAfter) {
              try {
                tmdb = fetchTmdbPoster(title, year, auth, tenantId);
                tmdbState = "Consulta disponível";
                if (tmdb.optBoolean("found")) {
                  String art = tmdb.optString("poster");
                  if (art.startsWith("https://image.tmdb.org/t/p/")) found = art;
                }
              } catch (Exception tmdbUnavailable) {
                tmdbRetryAfter = SystemClock.elapsedRealtime() + tmdbRetryFailureMs;
                tmdbState = "Indisponível ou aguardando habilitação";
              }
            }
            // An alternative poster is consulted only when TMDB is not connected
            // or has no confirmed poster for this title.
            if (found == null) found = fetchExternalPoster(title, year);
            // On the single worker thread, this keeps completed lookups at least 600 ms apart.
            Thread.sleep(600);
          }
        } catch (Exception ignored) {
        }
        String poster = found;
        String tmdbMessage = tmdbState;
        JSONObject tmdbResult = tmdb;
        handler.post(() -> {
          // Cleared before the staleness check, so a discarded result does not block a later
          // request.
          item.externalCoverLoading = false;
          if (dead || g != authGeneration || run != catalogRun) return;
          if (tmdbMessage != null) tmdbStatus = tmdbMessage;
          // Null means the lookup was skipped or threw. Nothing is cached, so it can be tried
          // again.
          if (poster == null) return;
          if (poster.isEmpty()) {
            // A complete confirmed miss is cached; temporary failures are not.
            if (tmdbResult != null) fallbackCoverCache.put(key, "");
            return;
          }
          fallbackCoverCache.put(key, poster);
          item.externalSeriesArt = poster;
          externalCoverMatches++;
          // TMDB details fill only fields that are still empty.
          if (poster.startsWith("https://image.tmdb.org/t/p/") && tmdbResult != null) {
            tmdbCoverMatches++;
            if (clean(item.plot).isEmpty()) item.plot = tmdbResult.optString("overview", "");
            if (clean(item.year).isEmpty()) item.year = tmdbResult.optString("year", "");
            String banner = tmdbResult.optString("backdrop", "");
            if (clean(item.backdrop).isEmpty() &&
                banner.startsWith("https://image.tmdb.org/t/p/")) {
              item.backdrop = banner;
            }
          }
          refreshBoundSeriesArtwork();
        });
      });
    } catch (RejectedExecutionException ignored) {
      item.externalCoverLoading = false;
    }
  }

  void requestVisibleSeriesCover(Item item) {
    requestExternalSeriesCover(item);
    if (!isSeriesParent(item) || item.coverDetailTried
        || item.metadataLoaded || item.metadataLoading || watching || !authorized()) return;
    String id = item.metadataSeriesId != null ? item.metadataSeriesId : item.seriesId;
    XC a = metadataContext();
    // Only ids of 1 to 20 digits are requested.
    if (a == null || id == null || !id.matches("[0-9]{1,20}")) return;
    // At most 96 detail requests are made per catalog run. The counter restarts when catalogRun
    // changes.
    if (coverRequestRun != catalogRun) {
      coverRequestRun = catalogRun;
      coverDetailRequests = 0;
    }
    if (coverDetailRequests >= 96) return;
    coverDetailRequests++;
    item.coverDetailTried = true;
    requestSeriesMetadata(item);
  }

  void showCoverDiagnostics() {
    int total = 0, official = 0, displayed = 0, failed = 0, unavailable = 0, pending = 0;
    for (Item it : catalog) {
      if (!"series".equals(it.kind)) continue;
      total++;
      if (!clean(it.art).isEmpty() && isSeriesParent(it)) official++;
      if (it.coverState == 3) displayed++;
      else if (it.coverState == 4) failed++;
      else if (it.coverState == 1) unavailable++;
      else if (it.coverState == 2) pending++;
    }
    String report =
        "Tipo de lista: " + (activeConfig == null ? "desconhecido" : activeConfig.optString("kind")) + "\n" +
        "Séries: " + total + "\n" +
        "Endereços oficiais: " + official + "\n" +
        "Metadados: " + coverIndexStatus + "\n" +
        "Registros recebidos: " + coverIndexRows + "\n" +
        "Correspondências: " + coverIndexMatches + "\n" +
        "Capas exibidas: " + displayed + "\n" +
        "Sem endereço nas séries visitadas: " + unavailable + "\n" +
        "Falhas ao baixar: " + failed + "\n" +
        "Aguardando: " + pending + "\n" +
        "Capas alternativas encontradas: " + externalCoverMatches + "\n" +
        "TMDB: " + tmdbStatus + " · " + tmdbCoverMatches + " capas\n" +
        tmdbAttribution + "\n" +
        "TVmaze (CC BY-SA) — https://www.tvmaze.com/";
    new AlertDialog.Builder(this)
        .setTitle("Diagnóstico das capas")
        .setMessage(report)
        .setPositiveButton("Fechar", null)
        .setNeutralButton("Copiar diagnóstico", (d, w) -> {
          ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Diagnóstico de capas", report));
          }
        })
        .setNegativeButton("Reconsultar capas", (d, w) -> {
          // No reset happens while the metadata job is still running.
          if (seriesMetaJob != null && !seriesMetaJob.isDone()) {
            Toast.makeText(this, "Consulta em andamento", Toast.LENGTH_SHORT).show();
            return;
          }
          // Flags, cover states and failure timestamps are cleared before prepareSeriesIndex, so
          // the fresh pass sees every series as untried.
          seriesMetaRun = -1;
          seriesMetaReady = false;
          seriesIndexApplied = false;
          for (Item it : catalog) {
            if ("series".equals(it.kind)) {
              it.coverDetailTried = false;
              it.coverState = 0;
            }
          }
          coverRequestRun = -1;
          artFailures.clear();
          prepareSeriesIndex(activeConfig, authGeneration, catalogRun, true);
          refresh();
        })
        .show();
  }
  final Map<ImageView, Item> boundSeries = new WeakHashMap<>();
  final Map<ImageView, String> boundSeriesCover = new WeakHashMap<>();

  void refreshBoundSeriesArtwork() {
    // Iterates over a copy because seriesArtwork writes to boundSeries, and a WeakHashMap may drop
    // cleared keys on any access.
    for (Map.Entry<ImageView, Item> e : new ArrayList<>(boundSeries.entrySet())) {
      ImageView v = e.getKey();
      if (v == null || !v.isAttachedToWindow()) continue;
      String poster = seriesPosterKey(e.getValue());
      if (!Objects.equals(boundSeriesCover.get(v), poster)) {
        seriesArtwork(v, e.getValue());
      }
    }
  }
  int coverDetailRequests = 0;
  long coverRequestRun = -1;
  String coverIndexStatus = "Ainda não consultado";
  int coverIndexRows = 0, coverIndexMatches = 0, externalCoverMatches = 0;
  final Map<String, Long> artFailures = new HashMap<>();

  void markSeriesCover(ImageView v, int state) {
    Item item = boundSeries.get(v);
    if (item != null) item.coverState = state;
  }

  void applyArtwork(ImageView v, Object tag, Bitmap b, boolean strictSeries) {
    // Drops results for a view rebound since the request, missing bitmaps, and sizes the policy
    // rejects.
    if (v.getTag() != tag || b == null ||
        !SeriesCoverPolicy.allowed(b.getWidth(), b.getHeight(), strictSeries)) return;
    v.setImageBitmap(b);
    markSeriesCover(v, 3);
    if (v.getParent() instanceof FrameLayout) {
      FrameLayout frame = (FrameLayout) v.getParent();
      // A TextView as first child is the placeholder label. It is hidden once an image is shown
      // and made visible again on each new draw.
      if (frame.getChildCount() > 1 && frame.getChildAt(0) instanceof TextView) {
        frame.getChildAt(0).setVisibility(View.GONE);
      }
    }
  }

  void drawArtwork(ImageView v, List<String> candidates, boolean strictSeries) {
    drawArtwork(v, candidates, strictSeries, null);
  }

  void drawArtwork(ImageView v, List<String> candidates, boolean strictSeries, String strict) {
    // Each draw gets a fresh tag, so late results for an earlier binding of this view fail the
    // identity check and are ignored.
    Object tag = new Object();
    v.setTag(tag);
    v.setImageDrawable(null);
    if (v.getParent() instanceof FrameLayout) {
      FrameLayout frame = (FrameLayout) v.getParent();
      if (frame.getChildCount() > 1 && frame.getChildAt(0) instanceof TextView) {
        frame.getChildAt(0).setVisibility(View.VISIBLE);
      }
    }
    // The base comes from xc first, then from the series context of activeConfig, then from the
    // m3u URL.
    String base = xc == null ? null : xc.base + "/";
    if (base == null && activeConfig != null) {
      XC a = seriesContext(activeConfig);
      if (a != null) base = a.base + "/";
      else if (activeConfig.optString("kind").equals("m3u")) base = activeConfig.optString("url", null);
    }
    ArrayList<String> urls = new ArrayList<>();
    for (String candidate : candidates) {
      String resolved = artUrl(candidate, base);
      if (resolved != null && !urls.contains(resolved)) urls.add(resolved);
    }
    if (urls.isEmpty()) {
      markSeriesCover(v, 1);
      return;
    }
    // The shared poster is resolved with the same base as the candidates, so strictPortrait
    // compares resolved URLs with resolved URLs.
    enqueueArtwork(urls.get(0), new ArtWaiter(v, tag, strictSeries, urls, 0, artUrl(strict, base)), authGeneration, 0);
  }

  boolean artVisible(ArtWaiter w) {
    ImageView v = w.view.get();
    return v != null && v.getTag() == w.tag;
  }

  boolean acceptableArt(Bitmap b, boolean strictSeries) {
    return b != null && SeriesCoverPolicy.allowed(b.getWidth(), b.getHeight(), strictSeries);
  }

  void nextArtwork(ArtWaiter w, long g) {
    ImageView v = w.view.get();
    int next = w.candidate + 1;
    if (v == null || !artVisible(w)) return;
    if (next < w.urls.size()) {
      enqueueArtwork(w.urls.get(next), new ArtWaiter(v, w.tag, w.portrait, w.urls, next, w.strict), g, 0);
    } else {
      // Every candidate has failed, so the state becomes 4 and the external and metadata lookups
      // are tried.
      markSeriesCover(v, 4);
      Item item = boundSeries.get(v);
      if (item != null) requestVisibleSeriesCover(item);
    }
  }

  void enqueueArtwork(String url, ArtWaiter waiter, long g, int retry) {
    if (dead || g != authGeneration || !artVisible(waiter)) return;
    Bitmap hit = artCache.get(url);
    if (hit != null) {
      ImageView v = waiter.view.get();
      // A cached bitmap that fails the size check moves on to the next candidate without
      // downloading again.
      if (v != null && acceptableArt(hit, waiter.strictPortrait())) {
        applyArtwork(v, waiter.tag, hit, waiter.strictPortrait());
      } else {
        nextArtwork(waiter, g);
      }
      return;
    }
    Long failed = artFailures.get(url);
    // A URL that failed less than 3000 ms ago is not fetched again. The next candidate is tried
    // instead, or for the last candidate the same call repeats after 3100 ms, by which time the
    // failure window has lapsed.
    if (failed != null && SystemClock.elapsedRealtime() - failed < 3000) {
      if (waiter.candidate + 1 < waiter.urls.size()) {
        nextArtwork(waiter, g);
      } else if (retry < 2) {
        handler.postDelayed(() -> enqueueArtwork(url, waiter, g, retry), 3100);
      } else {
        nextArtwork(waiter, g);
      }
      return;
    }
    // A request for a URL that is already downloading joins its waiter list, so one download
    // serves every view showing that URL.
    ArrayList<ArtWaiter> waiters = artPending.get(url);
    if (waiters != null) {
      waiters.add(waiter);
      return;
    }
    waiters = new ArrayList<>();
    waiters.add(waiter);
    artPending.put(url, waiters);
    try {
      artIo.execute(() -> {
        Bitmap b = null;
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(2500);
          c.setReadTimeout(4000);
          c.setInstanceFollowRedirects(false);
          try (InputStream in = c.getInputStream()) {
            // Reading one byte past the 8 MiB limit is how an oversized body is detected. Such a
            // body leaves b null, so it is recorded as a failure.
            byte[] data = in.readNBytes(8 * 1024 * 1024 + 1);
            if (data.length <= 8 * 1024 * 1024) {
              BitmapFactory.Options o = new BitmapFactory.Options();
              o.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(data, 0, data.length, o);
              int w = o.outWidth, h = o.outHeight, s = 1;
              while (w / s > 144 || h / s > 144) s++;
              BitmapFactory.Options d = new BitmapFactory.Options();
              d.inSampleSize = s;
              b = BitmapFactory.decodeByteArray(data, 0, data.length, d);
            }
          } finally {
            c.disconnect();
          }
        } catch (Exception ignored) {
        }
        final Bitmap result = b;
        handler.post(() -> {
          // Taken out before notifying, so calls made from the waiters below never join a finished
          // list.
          ArrayList<ArtWaiter> done = artPending.remove(url);
          if (result == null) artFailures.put(url, SystemClock.elapsedRealtime());
          // Bitmaps fetched under an older auth generation are not cached.
          if (!dead && g == authGeneration && result != null) artCache.put(url, result);
          if (done != null) {
            for (ArtWaiter w : done) {
              ImageView v = w.view.get();
              if (v == null || !artVisible(w)) continue;
              if (result != null && acceptableArt(result, w.strictPortrait())) {
                applyArtwork(v, w.tag, result, w.strictPortrait());
              } else {
                nextArtwork(w, g);
              }
            }
          }
        });
      });
    } catch (RejectedExecutionException ignored) {
      // The pending entry must go, or the retried call would join a waiter list that no task will
      // ever drain. Delays run 250, 400, 550 and so on up to 1000 ms, and the request is dropped
      // after 30 retries.
      artPending.remove(url);
      if (retry < 30) {
        handler.postDelayed(() -> enqueueArtwork(url, waiter, g, retry + 1), 250 + Math.min(retry, 5) * 150L);
      }
    }
  }

}

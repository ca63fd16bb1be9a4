package br.com.velrotia.player;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends FragmentActivity {
    static final String AUTH_BASE = "https://auth-project.example";

    static final String SESSION_PREF = "player_session_v3";

    static final String SESSION_KEY = "live_team_refresh_v3";


    static final int BG = -16250613, PANEL = -15131614, ACCENT = -37622, WHITE = -526342, MUTED = -5657156;
    static final int CACHE_LIMIT = 32 * 1024 * 1024;
    /**
     * 1,800,000 ms is 30 minutes.
     */
    static final long CACHE_TTL = 1800000L;

    static final class CatalogMemory {
        final String identity, profile, query, category; final ArrayList<Item> items; final int section, position;
        CatalogMemory(String identity, String profile, ArrayList<Item> items, int section, int position,
                String query, String category) {
            this.identity = identity; this.profile = profile; this.items = items; this.section = section;
            this.position = position; this.query = query;
            this.category = category;
        }
    }
    /**
     * This outlives the activity, so a recreated instance in the same process can reuse the
     * catalog.
     */
    static volatile CatalogMemory processCatalog;
    static final Object TOKEN_LOCK = new Object();
    static final int MAX = 1_000_000, SNAP_MAGIC = 1280593971;
    static final long RESTORE_TTL = 24 * 60 * 60 * 1000L;
    LibVLC vlc;
    MediaPlayer player;
    DirectCast directCast;
    LinearLayout root, toolbar, homeRows, navBar;
    ScrollView homeScroll;
    GridView list;
    View mobileTop, mobileBottom, mobileUnlock, mobileCancelNext, pipOverlay;
    EditText search;
    Spinner category;
    Button filterButton, playPause;
    ProgressBar catalogProgress;
    TextView status, time, screenHeading, playbackStatus, catalogProgressText, catalogCountText;
    Button catalogRetry;
    XC xc;
    XC inferredSeriesContext;
    JSONObject activeConfig;
    String accountUserId;
    String profileAccount;
    String catalogIdentity;
    CatalogMemory retainedCatalog;
    Future<?> catalogJob;
    Future<?> seriesMetaJob;
    Item detailItem;
    String detailName;
    ArrayList<Item> detailRows;
    Item mobileNextItem;
    /**
     * Being single-threaded, io runs tasks one at a time in submit order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService catalogPool = Executors.newFixedThreadPool(3);
    final ArrayList<Future<?>> catalogTasks = new ArrayList<>();
    final Set<String> loadedKinds = new HashSet<>();
    final Map<String, TextView> loadLabels = new LinkedHashMap<>();
    final Set<String> finishedKinds = new HashSet<>();
    int totalKinds = 0;
    volatile long catalogRun = 0;
    boolean catalogGate = false;
    int pendingKinds = 0;
    long lastCatalogProgress = 0;  // last time the catalog made progress, checked by the stall watch

    boolean forceCatalog = false;
    final ArrayList<String> catalogErrors = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<>(), shown = new ArrayList<>();

    final Map<String, ArrayList<Item>> catalogByKind = new HashMap<>();
    int indexedSize = -1;
    long indexedRun = -1;

    /**
     * Membership is by reference, so a new Item with the same title and url is not a favorite.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    boolean details = false;
    /**
     * Progress is keyed by Item reference, as with favorites.
     */
    final Map<Item, Long> progress = new IdentityHashMap<>();

    static final int[] PROFILE_COLORS = {-3839945, -11375686, -13334659, -6598533, -8034372, -7702219};
    boolean choosingProfile = false, profilesSynced = false, profilesBusy = false;
    long profilesRevision = 0;
    final ArrayList<ViewerProfile> profiles = new ArrayList<>();
    final Set<String> savedFavorites = new HashSet<>();
    final LinkedHashMap<String, Long> savedProgress = new LinkedHashMap<>();
    long lastProfileSave = 0;
    int section = 0;
    String activeProfile;
    Item playing;
    boolean importing = false, watching = false, dead = false, closingApp = false;
    long generation = 0;
    SeekBar seek;
    boolean seeking = false;
    String currentQuery = "";
    boolean changingCategory = false;
    int selectedSeason = 0;
    int renderEpoch = 0;
    SeriesIndex seriesIndex;

    int columns = 3;
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    /**
     * With AbortPolicy, a submit beyond 4 running and 128 queued tasks throws
     * RejectedExecutionException.
     */
    final ThreadPoolExecutor artIo = new ThreadPoolExecutor(4, 4, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.AbortPolicy());

    /**
     * The cache is measured in bitmap bytes, not entries, so its limit is 32 MiB of allocations.
     */
    final LruCache<String, Bitmap> artCache = new LruCache<String, Bitmap>(CACHE_LIMIT) {
        @Override
        protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    volatile String accessToken, tenant, refreshToken;
    String device;
    volatile long tokenExpiry, leaseUntil, authGeneration = 0;
    Runnable playbackReconnect;
    boolean heartbeatBusy = false, authenticating = false;
    boolean foreground = false, catalogLoading = false;
    long nextRecoveryAt = 0, seriesMetaRun = -1;
    boolean catalogReadyPending = false;
    boolean restoreFromSystem = false;
    String catalogFailure = "";
    final ExecutorService seriesMetaIo = Executors.newSingleThreadExecutor();
    boolean seriesMetaReady = false, seriesIndexApplied = false;
    final Runnable heartbeat = new Runnable() {
        public void run() {
            // Returning here ends the loop, because nothing reposts the runnable; it must be
            // posted again to resume the 30-second cycle.
            if (accessToken == null || tenant == null || dead || authenticating) return;
            // Access is renewed while visible, in picture-in-picture or while casting, but
            // recovery is attempted only in the foreground.
            if (foreground || pipActive() || directCast != null && directCast.active()) {
                if (authorized()) renewInPlace(false);else if (foreground) recoverSession();
            }
            syncWatch();
            handler.postDelayed(this, 30_000);
        }
    };
    final Runnable watchdog = new Runnable() {
        public void run() {
            // This runs every second; the early return stops the loop in the same way as the
            // heartbeat.
            if (accessToken == null || dead || authenticating) return;
            if (!authorized()) {
                if (player != null) protectExpiredAccess();
                if (foreground && accessDialog == null) blockAccess("Reconectando sua sessão…");
                // Recovery waits for nextRecoveryAt and for any running heartbeat, so attempts are
                // not stacked.
                if (foreground && !heartbeatBusy && SystemClock.elapsedRealtime() >= nextRecoveryAt) {
                    recoverSession();
                }
            }
            handler.postDelayed(this, 1_000);
        }
    };
    final Map<String, String> episodeParents = new HashMap<>();
    final Set<String> savedWatched = new HashSet<>();
    final ExecutorService watchIo = Executors.newSingleThreadExecutor();
    boolean watchSyncBusy = false;
    boolean watchRebind = false;
    final Runnable watchSyncTask = () -> syncWatch();
    final Map<Integer, MobileCategoryIndex<Item>> mobileCategories = new HashMap<>();
    long mobileCategoriesRun = -1;
    int mobileCategoriesSize = -1;
    int catalogPage = 0;
    boolean catalogGrid = false, catalogAlphabetical = false;
    final Runnable filterTask = () -> {
        if (!watching && !details && !dead && authorized()) refresh();
    };

    /**
     * With DiscardPolicy, disk work beyond 12 queued tasks is dropped silently.
     */
    final ThreadPoolExecutor artDisk = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(12), new ThreadPoolExecutor.DiscardPolicy());
    final Map<String, ArrayList<ArtWaiter>> artPending = new HashMap<>();
    final Map<String, Long> artFailures = new HashMap<>();
    /**
     * Weak keys let the binding disappear once the ImageView is collected.
     */
    final Map<ImageView, Item> boundSeries = new WeakHashMap<>();
    final Map<ImageView, String> boundSeriesCover = new WeakHashMap<>();
    /**
     * A submit beyond 4 running and 64 queued tasks throws RejectedExecutionException.
     */
    final ThreadPoolExecutor seriesArtIo = new ThreadPoolExecutor(4, 4, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.AbortPolicy());
    int coverDetailRequests = 0;
    long coverRequestRun = -1;
    String coverIndexStatus = "Ainda não consultado";
    int coverIndexRows = 0, coverIndexMatches = 0, externalCoverMatches = 0;
    /**
     * A submit beyond one running and 24 queued tasks throws RejectedExecutionException.
     */
    final ThreadPoolExecutor fallbackCoverIo = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24), new ThreadPoolExecutor.AbortPolicy());
    // Access-ordered map that keeps at most 600 entries.
    final LinkedHashMap<String, String> fallbackCoverCache = new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 600; }
    };
    volatile long tmdbRetryAfter = 0;
    int tmdbCoverMatches = 0;
    String tmdbStatus = "Ainda não consultado";
    final Map<String, Integer> overviewCounts = new HashMap<>();
    boolean fullScreen = false;
    int previousOrientation = -1;
    boolean pipTransition = false;
    long mobileResumePosition = 0;
    boolean mobilePlaybackStarted = false;
    long mobileBufferUpdate = 0;

    int playbackAttempts = 0;
    long offlinePlanEnd = 0;
    boolean offlineScreenOpen = false;
    long castSavedAt = 0;
    final Runnable tick = new Runnable() {
        public void run() {
            if (!watching) return;
            // While casting, only the cast session is ticked and the local player is left alone.
            if (directCast != null && directCast.active()) {
                directCast.tick();
                handler.postDelayed(this, 750);
                return;
            }
            if (player == null) return;
            tryMobileResume(player);
            long t = player.getTime(), len = player.getLength();
            // Position and profile state are saved at most once every 15 seconds of elapsed
            // realtime, not on every 750 ms tick.
            if (playing != null && SystemClock.elapsedRealtime() - lastProfileSave > 15_000) {
                lastProfileSave = SystemClock.elapsedRealtime();
                recordPosition(playing, t, len);
                saveProfileState();
            }
            // The seek bar runs from 0 to 1000; for example, t = 30,000 ms of len = 120,000 ms
            // gives 250, and the result is clamped to that range.
            if (!seeking && len > 0) seek.setProgress((int) Math.max(0L, Math.min(1000L, t * 1000L / len)));
            seek.setEnabled(player.isSeekable());
            if (playing != null && playing.kind.equals("live")) time.setText("\u2022 AO VIVO");
            else time.setText(String.format(Locale.ROOT, "%d:%02d%s",
                    Math.max(0L, t) / 60_000L, Math.max(0L, t) / 1000L % 60L,
                    len > 0 ? String.format(Locale.ROOT, " / %d:%02d", len / 60_000L, len / 1000L % 60L) : ""));
            handler.postDelayed(this, 750);
        }
    };
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();
    final LinkedHashMap<String, Long> mobileDurations = new LinkedHashMap<>();
    // Loads deferred artwork only for views that are currently visible on screen.
    final Runnable mobileArtworkTask = () -> {
        if (dead || watching || details) return;
        Rect r = new Rect();
        // The loop walks a copy, so removing entries inside it does not throw
        // ConcurrentModificationException.
        for (Map.Entry<ImageView, MobileArt> e : new ArrayList<>(mobileDeferred.entrySet())) {
            ImageView v = e.getKey();
            // Views that are detached, hidden or under 12 dp on a side stay deferred for a later
            // pass.
            if (!v.isAttachedToWindow() || !v.getGlobalVisibleRect(r) || r.width() < dp(12) || r.height() < dp(12))
                continue;
            mobileDeferred.remove(v);
            MobileArt a = e.getValue();
            // Wide tiles prefer a non-empty backdrop; otherwise series use series art and
            // everything else uses art.
            if (a.wide && !clean(a.item.backdrop).isEmpty()) artwork(v, a.item.backdrop);
            else if ("series".equals(a.item.kind)) seriesArtwork(v, a.item);
            else artwork(v, a.item.art);
        }
    };
    boolean mobileLocked = false;
    int mobileRatio = 0;
    final Runnable mobileNext = () -> {
        // The pending item is cleared before the checks, so a refused autoplay is not retried
        // later.
        Item next = mobileNextItem;
        mobileNextItem = null;
        if (next != null && watching && foreground && !pipActive() && authorized() && !mobileLocked
                && (directCast == null || !directCast.active())) play(next);
    };
    final Runnable mobileHide = () -> {
        // Controls hide only during unlocked playback that is not seeking and has no next item
        // waiting.
        if (watching && !seeking && !mobileLocked && mobileNextItem == null && player != null && player.isPlaying())
            mobileControls(false);
    };

    static class ViewerProfile {
        final String id;
        String name;
        int color;
        ViewerProfile(String id, String name, int color) { this.id = id; this.name = name; this.color = color; }
    }
    static class Item {
        String
            title,
            group,
            url,
            kind,
            art,
            backdrop,
            browseSearch,
            year,
            genre,
            plot,
            rating,
            duration,
            externalSeriesArt,
            sharedSeriesArt;
        String seriesId, metadataSeriesId, movieId;
        int season = -1, episode = -1;
        int categoryRank = Integer.MAX_VALUE;
        ArrayList<Item> episodes;
        Item parentSeries;
        boolean externalCoverLoading = false, sharedSeriesChecked = false, metadataLoading = false;
        int coverState = 0;
        boolean coverDetailTried = false, metadataLoaded = false;
        ArrayList<String> seriesAlternates;
        Item(String title, String group, String url, String kind) {
            this.title = title;
            this.group = group;
            this.url = url;
            this.kind = kind;
        }
    }
    static class XC {
        String base, user, pass;
        XC(String base, String user, String pass) {
            this.base = base;
            this.user = user;
            this.pass = pass;
        }
    }
    static class ArtWaiter {
        final String strict;
        /**
         * The view is held weakly, so a pending load does not keep a discarded view alive.
         */
        final WeakReference<ImageView> view;
        final Object tag;
        final boolean portrait;
        final List<String> urls;
        final int candidate;
        ArtWaiter(ImageView view, Object tag, boolean portrait, List<String> urls, int candidate,
                String strict) {
            this.strict = strict;
            this.view = new WeakReference<>(view);
            this.tag = tag;
            this.portrait = portrait;
            this.urls = urls;
            this.candidate = candidate;
        }
        /**
         * This is false when strict is null; a candidate outside urls throws
         * IndexOutOfBoundsException.
         */
        boolean strictPortrait() {
            return strict != null && strict.equals(urls.get(candidate));
        }
    }

    static final class MobileArt {
        final Item item;
        final boolean wide;
        MobileArt(Item item, boolean wide) { this.item = item; this.wide = wide; }
    }

    AlertDialog accessDialog;
    TextView accessDialogMessage;
    static final String PUBLIC_KEY = "YOUR_PUBLISHABLE_KEY";
    static final Pattern
        GROUP_MARKS = Pattern.compile("\\p{M}"),
        LIVE_GROUP = Pattern.compile("24\\s*h|24 horas|\\bao vivo\\b|\\bcanais?\\b|\\btv\\b|\\bppv\\b"),
        SERIES_GROUP = Pattern.compile("\\b(series|seriados|temporadas|novelas|doramas)\\b"),
        MOVIE_GROUP = Pattern.compile("\\b(filmes|movies|cinema|vod)\\b"),
        OTHER_LIVE = Pattern.compile("\\b(variedades|esportes|noticias|abertos)\\b"),
        LIVE_PATH = Pattern.compile(".*/[^/]+/[^/]+/\\d+(\\.ts|\\.m3u8)?$"),
        EXPLICIT_PATH = Pattern.compile(".*/(live|movie|series)/[^/]+/[^/]+/[^/]+/?$"),
        EP_TITLE = Pattern.compile(
        "(?i)(?:S\\d{1,3}[ ._-]*E\\d{1,4}|T\\d{1,3}[ ._-]*E\\d{1,4}|\\d{1,3}x\\d{2,4})"),
        EP_GROUP = Pattern.compile(
        "(?i)^(.*?)[ ._-]+(?:[ST](\\d{1,3})[ ._-]*E(\\d{1,4})|(\\d{1,3})x(\\d{2,4}))(?:\\b.*)?$");

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Nothing is retained while a load is running, the gate is up or the catalog is empty, so
        // a partial catalog is never handed to the next instance.
        if (catalogIdentity == null || catalogLoading || catalogGate || catalog.isEmpty())
            return null;
        CatalogMemory memory = new CatalogMemory(catalogIdentity, activeProfile,
                new ArrayList<>(catalog), section, list == null ? 0 : list.getFirstVisiblePosition(),
                currentQuery, categoryValue);
        return memory;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (catalogIdentity != null) {
            // The full catalog belongs to the retained instance; only navigation fits in Binder.
            out.putString("lt_identity", catalogIdentity);
            out.putString("lt_profile", activeProfile);
            out.putInt("lt_section", section);
            out.putInt("lt_position", list == null ? 0 : list.getFirstVisiblePosition());
            out.putString("lt_query", currentQuery);
            out.putString("lt_category", categoryValue);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        directCast = new DirectCast(this);
        // The device id is generated once and then reused from preferences on every later launch.
        device = getPreferences(0).getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            getPreferences(0).edit().putString("device", device).apply();
        }
        Object retained = getLastCustomNonConfigurationInstance();
        // A retained instance from a configuration change wins; the process-wide catalog is the
        // fallback.
        retainedCatalog = retained instanceof CatalogMemory ? (CatalogMemory) retained : processCatalog;
        if (b != null) {
            restoreIdentity = b.getString("lt_identity");
            restoreProfile = b.getString("lt_profile");
            // Restored values are clamped, so the section stays in 0..5 and the position is never
            // negative.
            restoreSection = Math.max(0, Math.min(5, b.getInt("lt_section")));
            restorePosition = Math.max(0, b.getInt("lt_position"));
            restoreQuery = b.getString("lt_query", "");
            restoreCategory = b.getString("lt_category", "");
            restoreFromSystem = restoreIdentity != null;
        }
        // The retained catalog overrides whatever the Bundle supplied, since it also carries the
        // items themselves.
        if (retainedCatalog != null) {
            restoreIdentity = retainedCatalog.identity;
            restoreProfile = retainedCatalog.profile;
            restoreSection = retainedCatalog.section;
            restorePosition = retainedCatalog.position;
            restoreQuery = retainedCatalog.query;
            restoreCategory = retainedCatalog.category;
            restoreFromSystem = true;
        }
        // Without a stored session, the restore state is dropped, so no stale navigation survives
        // into a new login.
        String saved = readSession();
        if (saved == null) {
            clearRestoreState();
            showLogin("");
        } else {
            readNavigation();
            authenticate(null, saved, true);
        }
    }

    String restoreIdentity, restoreProfile;
    int restoreSection = 0, restorePosition = 0;
    String restoreQuery = "", restoreCategory = "";
    final Runnable catalogStallWatch = new Runnable() {
        public void run() {
            if (dead || !catalogLoading || !catalogGate) return;
            // The load fails after 95 s with no recorded progress; the check repeats every 5 s and
            // stops once loading ends or the gate drops.
            if (SystemClock.elapsedRealtime() - lastCatalogProgress > 95_000) {
                cancelCatalog();
                catalogLoading = false;
                catalogFailure = "O carregamento ficou sem resposta. Tente novamente sem sair da sua conta.";
                catalogLoadFailed();
                return;
            }
            handler.postDelayed(this, 5_000);
        }
    };
    long inferredContextRun = -1;

    void rebuildBrowseIndex() {
        // The index is rebuilt only when the catalog size or catalogRun has changed since the last
        // build, so an in-place edit that keeps the size within the same run reuses the old
        // buckets.
        if (indexedSize == catalog.size() && indexedRun == catalogRun) return;
        catalogByKind.clear();
        for (Item item : catalog) {
            ArrayList<Item> bucket = catalogByKind.get(item.kind);
            if (bucket == null) catalogByKind.put(item.kind, bucket = new ArrayList<>());
            bucket.add(item);
        }
        indexedSize = catalog.size();
        indexedRun = catalogRun;
    }

    Collection<Item> browseSource() {
        // Section 0 is everything, 4 is favorites, 1 to 3 are live, movie and series, and any
        // other section is "other"; the live collection is returned, not a copy.
        if (section == 0) return catalog;
        if (section == 4) return favorites;
        rebuildBrowseIndex();
        String kind = section == 1 ? "live" :
                section == 2 ? "movie" : section == 3 ? "series" : "other";
        ArrayList<Item> items = catalogByKind.get(kind);
        return items == null ? Collections.emptyList() : items;
    }

    String browseSearch(Item item) {
        // The search key is built once from title and group and then cached on the item.
        if (item.browseSearch == null) item.browseSearch = PlayerPerformance.search(item.title + " " + item.group);
        return item.browseSearch;
    }

}

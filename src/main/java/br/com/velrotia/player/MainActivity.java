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
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Toast;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;
import org.json.JSONArray;
import org.json.JSONException;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCVideoLayout;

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

    /**
     * Catalog state kept across a reconnect: the items plus the section, position, query and
     * category that were shown. It is reused only when identity equals the new catalog identity.
     */
    static final class CatalogMemory {

        final String identity;

        final String profile;

        final ArrayList<Item> items;

        final int section;

        final int position;

        final String query;

        final String category;

        CatalogMemory(String identity, String profile, ArrayList<Item> items, int section, int position, String query, String category) {
            this.identity = identity;
            this.profile = profile;
            this.items = items;
            this.section = section;
            this.position = position;
            this.query = query;
            this.category = category;
        }
    }
    /**
     * Shared by every activity instance in the process. Volatile because pool threads and the main
     * thread both see it.
     */
    static volatile CatalogMemory processCatalog;

    /**
     * Guards the encrypted session in preferences, so reads, writes, clears and refresh rotation
     * do not interleave.
     */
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
    /**
     * Three threads, so the three Xtream sections can load at once.
     */
    final ExecutorService catalogPool = Executors.newFixedThreadPool(3);

    final ArrayList<Future<?>> catalogTasks = new ArrayList<>();

    final Set<String> loadedKinds = new HashSet<>();

    final Map<String, TextView> loadLabels = new LinkedHashMap<>();

    final Set<String> finishedKinds = new HashSet<>();
    int totalKinds = 0;
    /**
     * Compared with the value captured when a request starts; a mismatch means the result belongs
     * to an older catalog load.
     */
    volatile long catalogRun=0;

    /**
     * Set while the loading or failure screen is shown. Phase reports are ignored when it is
     * false.
     */
    boolean catalogGate = false;

    int pendingKinds = 0;

    long lastCatalogProgress = 0L;  // last time the catalog made progress, checked by the stall watch

    boolean forceCatalog = false;

    final ArrayList<String> catalogErrors = new ArrayList<>();
    final Handler handler=new android.os.Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<>(), shown = new ArrayList<>();

    final Map<String, ArrayList<Item>> catalogByKind = new HashMap<>();

    int indexedSize = -1;

    long indexedRun = -1L;
    /**
     * Favorites are tracked by object identity, so each loaded Item instance counts separately.
     */
    final java.util.Set<Item> favorites = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";

    boolean details = false;
    /**
     * Keyed by object identity, so two Item instances with equal fields count as separate entries.
     */
    final Map<Item, Long> progress = new IdentityHashMap<Item, Long>();

    /**
     * Profile colors are stored as indexes into this palette, not as color values.
     */
    static final int[] PROFILE_COLORS = {-3839945, -11375686, -13334659, -6598533, -8034372, -7702219};
    boolean choosingProfile = false, profilesSynced = false, profilesBusy = false;
    long profilesRevision = 0;
    final java.util.ArrayList<ViewerProfile> profiles = new java.util.ArrayList<>();
    final java.util.Set<String> savedFavorites = new java.util.HashSet<>();
    /**
     * Insertion order doubles as recency for the 300-entry trim in recordPosition.
     */
    final java.util.LinkedHashMap<String, Long> savedProgress = new java.util.LinkedHashMap<>();
    long lastProfileSave = 0;
    int section = 0;
    String activeProfile;
    Item playing;
    boolean importing = false, watching = false, dead = false, closingApp = false;
    long generation = 0L;
    SeekBar seek;
    boolean seeking = false;
    String currentQuery = "";
    boolean changingCategory = false;
    int selectedSeason = 0;
    /**
     * Bumped on every render; delayed work compares its captured value to drop output from an
     * older render.
     */
    int renderEpoch = 0;

    SeriesIndex seriesIndex;

    int columns = 3;

    /**
     * A single thread runs profile RPCs one at a time. Watch sync has its own thread, so it never
     * waits behind them.
     */
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    /**
     * Both threads and the queue are bounded. Once 4 tasks run and 128 wait, a new submission
     * throws RejectedExecutionException.
     */
    final ThreadPoolExecutor artIo = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128), new ThreadPoolExecutor.AbortPolicy());
    /**
     * The cache is bounded by bytes, 32 MiB = 33,554,432. For example, a 500x750 ARGB_8888 bitmap
     * is 1,500,000 bytes, so about 22 fit.
     */
    final LruCache<String, Bitmap> artCache = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap b) {
            return b.getAllocationByteCount();
        }
    };
    volatile String tenant, refreshToken;
    String device;
    volatile long tokenExpiry, leaseUntil;
    Runnable playbackReconnect;
    boolean heartbeatBusy = false, authenticating = false;
    boolean foreground = false, catalogLoading = false;
    long nextRecoveryAt = 0, seriesMetaRun = -1;

    boolean catalogReadyPending = false;
    boolean restoreFromSystem = false;

    String catalogFailure = "";
    /**
     * A single thread runs index jobs one at a time.
     */
    final ExecutorService seriesMetaIo=Executors.newSingleThreadExecutor();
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
    final Set<String> savedWatched = new HashSet<String>();

    final ExecutorService watchIo = Executors.newSingleThreadExecutor();
    boolean watchSyncBusy = false;
    boolean watchRebind = false;
    final Runnable watchSyncTask = () -> syncWatch();
    final Map<Integer, MobileCategoryIndex<Item>> mobileCategories = new HashMap<>();
    /**
     * -1 means no index has been built yet.
     */
    long mobileCategoriesRun = -1;
    int mobileCategoriesSize = -1;
    int catalogPage = 0;
    boolean catalogGrid = false, catalogAlphabetical = false;

    /**
     * This runs 250 ms after typing, so it rechecks that the catalog screen is still active before
     * refreshing.
     */
    final Runnable filterTask = () -> {
        if (!watching && !details && !dead && authorized()) refresh();
    };
    /**
     * DiscardPolicy silently drops work beyond 12 queued disk tasks.
     */
    final ThreadPoolExecutor artDisk = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.DiscardPolicy());
    final Map<String, ArrayList<ArtWaiter>> artPending = new HashMap<>();
    final Map<String, Long> artFailures = new HashMap<>();
    /**
     * Weak keys let the binding disappear once the ImageView is collected.
     */
    final Map<ImageView, Item> boundSeries = new WeakHashMap<>();
    final Map<ImageView, String> boundSeriesCover = new WeakHashMap<>();
    /**
     * This pool has the same 4 threads, but the queue holds only 64 before submissions are
     * rejected.
     */
    final ThreadPoolExecutor seriesArtIo = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64), new ThreadPoolExecutor.AbortPolicy());
    int coverDetailRequests = 0;
    long coverRequestRun = -1;

    String coverIndexStatus = "Ainda não consultado";
    int coverIndexRows = 0, coverIndexMatches = 0, externalCoverMatches = 0;
    final ThreadPoolExecutor fallbackCoverIo = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(24), new ThreadPoolExecutor.AbortPolicy());
  /**
   * Access-ordered, so the least recently used key is evicted once more than 600 are stored.
   */
  final LinkedHashMap<String, String> fallbackCoverCache =
      new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
          return size() > 600;
        }
      };

    volatile long tmdbRetryAfter = 0L;

    int tmdbCoverMatches = 0;

    String tmdbStatus = "Ainda não consultado";
    final Map<String, Integer> overviewCounts = new HashMap<>();
    boolean fullScreen = false;
    /**
     * Restored when leaving full screen.
     */
    int previousOrientation=android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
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

    /**
     * Insertion order is kept, so deferred posters are handled in the order their cards were
     * built.
     */
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();

    /**
     * Capped at 300 keys, evicting the earliest inserted. Updating an existing key does not move
     * it.
     */
    final java.util.LinkedHashMap<String, Long> mobileDurations = new java.util.LinkedHashMap<>();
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
    /**
     * Plays the queued next item only if playback is still allowed when the delay ends. The queued
     * item is consumed either way.
     */
    final Runnable mobileNext = () -> {
        Item next = mobileNextItem;
        mobileNextItem = null;
        if (next != null && watching && foreground && !pipActive() && authorized() && !mobileLocked
                && (directCast == null || !directCast.active())) {
            play(next);
        }
    };
    final Runnable mobileHide = () -> {
        if (watching && !seeking && !mobileLocked && mobileNextItem == null && player != null && player.isPlaying()) {
            mobileControls(false);
        }
    };

    static class ViewerProfile {
        final String id;
        String name;
        int color;

        ViewerProfile(String id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    static class Item {

        Item(String title, String group, String url, String kind) {
            this.title = title;
            this.group = group;
            this.url = url;
            this.kind = kind;
        }

        String title;

        String group;

        String url;

        String kind;

        int categoryRank = Integer.MAX_VALUE;

        String art;

        String backdrop;

        String browseSearch;

        String externalSeriesArt;

        boolean externalCoverLoading = false;

        boolean sharedSeriesChecked = false;

        int coverState = COVER_UNAVAILABLE;

        boolean coverDetailTried = false;

        boolean metadataLoaded = false;

        boolean metadataLoading = false;

        String plot;

        String year;

        String genre;

        String duration;

        String rating;

        /**
         * -1 marks the season or episode as unknown.
         */
        int season = -1;

        int episode = -1;

        String seriesId;

        String metadataSeriesId;

        String sharedSeriesArt;

        String movieId;

        ArrayList<Item> episodes;

        Item parentSeries;

        ArrayList<String> seriesAlternates;
    }



    static class XC {

        XC(String base, String user, String pass) {
            this.base = base;
            this.user = user;
            this.pass = pass;
        }

        String base;

        String user;

        String pass;
    }

    static class ArtWaiter {
        final WeakReference<ImageView> view;
        final Object tag;
        final boolean portrait;
        final List<String> urls;
        final int candidate;
        final String strict;

        ArtWaiter(ImageView image, Object tag, boolean portrait, List<String> urls,
                  int candidate, String strict) {
            this.strict = strict;
            // A weak reference, so a pending artwork load does not keep a discarded view in
            // memory.
            this.view = new WeakReference<ImageView>(image);
            this.tag = tag;
            this.portrait = portrait;
            this.urls = urls;
            this.candidate = candidate;
        }

        boolean strictPortrait() {
            // True only when the URL at the candidate index equals strict. The candidate must be a
            // valid index into urls.
            return strict != null && strict.equals(urls.get(candidate));
        }
    }

    static final class MobileArt {
        final Item item;
        final boolean wide;

        MobileArt(Item item, boolean wide) {
            this.item = item;
            this.wide = wide;
        }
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
    private static final String KEY_ALIAS = "live_team_refresh_v3";
    private static final String PREFS = "player_session_v3";
    private static final String AUTH_URL = "https://player-backend.example";
    private static final String MANAGED_PATH = "/functions/v1/player-managed";
    private static final String ACCOUNTS_PATH = "/rest/v1/player_accounts"
            + "?select=tenant_id,role,status,expires_at&role=eq.customer&status=eq.active";
    private static final String AUTH_PUBLIC = "YOUR_PUBLISHABLE_API_KEY";
    private static final int MAX_SESSION_REQUEST_BYTES = 1_000_000;

    // Erro HTTP com o código de status da resposta.
    static class ApiError extends IOException {
        final int status;
        /**
         * The message takes the form "HTTP 404", and status keeps the numeric code for callers.
         */
        ApiError(int status) { super("HTTP " + status); this.status = status; }
    }
    /**
     * Being an IOException, it is handled by the same catch blocks as network errors.
     */
    static class CatalogError extends IOException { final String safe; CatalogError(String safe){super(safe);this.safe=safe;} }
    /**
     * Volatile because the auth worker thread reads these fields while the main thread writes
     * them.
     */
    volatile String accessToken;
    /**
     * Incremented on auth changes elsewhere. Callbacks compare it against the value they captured
     * to drop stale results.
     */
    volatile long authGeneration = 0L;

    void clearRestoreState() {
        retainedCatalog = null;
        restoreIdentity = null;
        restoreProfile = null;
        restoreFromSystem = false;
        restoreSection = 0;
        restorePosition = 0;
        restoreQuery = "";
        restoreCategory = "";
    }

    /**
     * If profiles are not synced yet, this syncs them and returns without consuming the saved
     * state. The saved fields are copied to locals first because clearRestoreState() wipes them.
     * An unknown or null profile id falls back to the profile picker.
     */
    void restoreCatalogView() {
        if (!profilesSynced) {
            choosingProfile = true;
            syncProfiles(true);
            return;
        }
        String profileId = restoreProfile;
        int savedSection = restoreSection;
        int savedPosition = restorePosition;
        String savedQuery = restoreQuery;
        String savedCategory = restoreCategory;
        clearRestoreState();
        if (profileId != null) {
            for (ViewerProfile profile : profiles) {
                if (profile.id.equals(profileId)) {
                    selectProfile(profile);
                    section = savedSection;
                    currentQuery = savedQuery;
                    categoryValue = savedCategory;
                    if (search != null) search.setText(savedQuery);
                    updateCategories();
                    refresh();
                    if (list != null && savedPosition > 0) {
                        list.setSelection(savedPosition);
                    }
                    return;
                }
            }
        }
        showProfiles();
    }

    /**
     * Arguments are key/value pairs. An odd count throws on the last key. A null value leaves the
     * key out, so a null device is not sent.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            object.put(String.valueOf(values[i]), values[i + 1]);
        }
        return object;
    }

    /**
     * Redirects are not followed, and connect and read each time out after 10 s. A non-2xx status
     * throws ApiError carrying the code. A body over 1,000,000 bytes throws a plain IOException,
     * and the connection is always disconnected.
     */
    static String authRequest(String path, String method, JSONObject body, String token)
            throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(AUTH_URL + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("apikey", AUTH_PUBLIC);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new ApiError(code);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > MAX_SESSION_REQUEST_BYTES) throw new IOException();
                    output.write(buffer, 0, count);
                }
                return output.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    JSONObject managed(String action, String token, String tenant) throws Exception {
        String response = authRequest(MANAGED_PATH, "POST",
                obj("action", action, "tenant", tenant, "device", device), token);
        return new JSONObject(response);
    }

    GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Drops the write if the activity is dead or a newer authentication began since this request.
     * A late worker therefore cannot replace a newer session on disk.
     */
    void storeSession(String value, long requestedGeneration) {
        synchronized (TOKEN_LOCK) {
            if (dead || requestedGeneration != authGeneration) return;
            persistSession(value);
        }
    }

    /**
     * Creates the AES-GCM key on first use. Each encryption gets a fresh IV, which is stored
     * beside the ciphertext, and commit() writes synchronously. Any failure is swallowed, so the
     * session simply is not persisted.
     */
    void persistSession(String value) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec
                        .Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    (SecretKey) keyStore.getKey(KEY_ALIAS, null));
            byte[] encrypted =
                    cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit();
        } catch (Exception ignored) {
        }
    }

    String readSession() {
        synchronized (TOKEN_LOCK) {
            return readSessionUnlocked();
        }
    }

    /**
     * Callers must hold TOKEN_LOCK. It returns null when either value is missing or decryption
     * fails, for example with a missing key or a tag mismatch. Callers cannot tell these cases
     * from "no session".
     */
    String readSessionUnlocked() {
        try {
            String iv = getSharedPreferences(PREFS, MODE_PRIVATE).getString("iv", null);
            String token = getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", null);
            if (iv == null || token == null) return null;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    (SecretKey) keyStore.getKey(KEY_ALIAS, null),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clears the whole preferences file, IV and token together. The keystore key is kept for the
     * next session.
     */
    void forgetSession() {
        synchronized (TOKEN_LOCK) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Holds TOKEN_LOCK across the network call, so concurrent refreshes run one at a time and each
     * sees the token the previous one rotated in. A stored token wins over inputToken because it
     * may already be newer. With no token at all, or once a newer authenticate() has started or
     * the activity is dead, it throws InterruptedIOException without contacting the server.
     */
    JSONObject refreshSession(String inputToken, long requestedGeneration)
            throws Exception {
        synchronized (TOKEN_LOCK) {
            String stored = readSessionUnlocked();
            String token = stored != null ? stored : inputToken;
            if (token == null || dead || requestedGeneration != authGeneration) {
                throw new InterruptedIOException();
            }
            JSONObject response = new JSONObject(authRequest("/auth/v1/token?grant_type=refresh_token",
                    "POST", obj("refresh_token", token), null));
            String rotated = response.getString("refresh_token");
            // Persists the rotated token only if storage still holds what was read at the start.
            // If stored was null and nothing has been written since, the rotated token is saved
            // too.
            if (Objects.equals(readSessionUnlocked(), stored)) persistSession(rotated);
            return response;
        }
    }

    void resumeScreen(String message) {
        watching = false;
        details = false;
        reset();
        root.setGravity(Gravity.CENTER);
        TextView title = heading("Sua sessão está salva", 24);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView note = text(message, 15, MUTED);
        note.setGravity(Gravity.CENTER);
        root.addView(note, margin(-1, -2, 12, 10, 12, 10));
        root.addView(primary("Tentar novamente", () -> {
            // Prefers the in-memory refresh token, which may be newer than the stored one.
            String stored = refreshToken != null ? refreshToken : readSession();
            if (stored == null) showLogin("Entre novamente.");
            else authenticate(null, stored, true);
        }), margin(-1, dp(52), 20, 12, 20, 0));
        // The offline downloads entry is offered only when there is no connection and offline use
        // is allowed.
        if (!OfflineStore.connected(this) && OfflineStore.allowed(this)) {
            root.addView(button("Meus downloads offline", this::launchOffline),
                    margin(-1, dp(48), 20, 8, 20, 0));
        }
        root.addView(button("Sair da conta", () -> logoutManaged("")),
                margin(-1, dp(46), 20, 10, 20, 0));
    }

    GradientDrawable premiumBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                0xFF201A17, 0xFF101116, BG, BG});
    }

    ImageView brandLogo(int radius) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.live_team_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundColor(Color.TRANSPARENT);
        return logo;
    }

    void showLogin(String errorMessage) {
        OfflineStore.revoke(this);
        watching = false;
        details = false;
        reset();
        root.setPadding(0, 0, 0, 0);
        root.setBackground(premiumBackground());
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = vertical();
        page.setBackgroundColor(Color.TRANSPARENT);
        page.setPadding(dp(24), dp(30), dp(24), dp(24));
        page.setGravity(Gravity.CENTER);
        page.addView(brandLogo(12), new LinearLayout.LayoutParams(dp(126), dp(70)));
        TextView title = heading("Seu mundo em cena.", 32);
        title.setGravity(Gravity.CENTER);
        page.addView(title, margin(-1, -2, 0, 24, 0, 0));
        TextView subtitle = text("Filmes, séries e TV ao vivo em um só lugar.", 14, MUTED);
        subtitle.setGravity(Gravity.CENTER);
        page.addView(subtitle, margin(-1, -2, 0, 2, 0, 22));

        LinearLayout card = vertical();
        card.setBackground(round(PANEL, 22));
        card.setPadding(dp(18), dp(20), dp(18), dp(20));
        card.addView(heading("Entrar na sua conta", 20));
        card.addView(text("E-mail", 12, MUTED), margin(-1, -2, 0, 14, 0, 2));
        EditText email = field("Seu e-mail", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(email, new LinearLayout.LayoutParams(-1, dp(54)));
        card.addView(text("Senha", 12, MUTED), margin(-1, -2, 0, 12, 0, 2));
        LinearLayout passwordRow = horizontal();
        EditText password = field("Sua senha", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button reveal = button("Mostrar", () -> {});
        reveal.setOnClickListener(view -> {
            boolean hidden = password.getTransformationMethod()
                    instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden
                    ? null : PasswordTransformationMethod.getInstance());
            // Changing the transformation resets the cursor, so it is moved back to the end.
            password.setSelection(password.length());
            reveal.setText(hidden ? "Ocultar" : "Mostrar");
        });
        passwordRow.addView(reveal, margin(-2, dp(54), 6, 0, 0, 0));
        card.addView(passwordRow);
        Runnable submit = () -> {
            String user = email.getText().toString().trim();
            String pass = password.getText().toString();
            if (user.isEmpty()) { email.setError("Informe o e-mail"); return; }
            if (pass.isEmpty()) { password.setError("Informe a senha"); return; }
            // The password field is emptied before authentication so the text does not stay in the
            // form.
            password.setText("");
            InputMethodManager input =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(email.getWindowToken(), 0);
            authenticate(user, pass, false);
        };
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; }
            return false;
        });
        card.addView(primary("Entrar", submit), margin(-1, dp(54), 0, 20, 0, 0));
        // errorMessage must not be null; an empty string shows no error line.
        if (!errorMessage.isEmpty()) {
            TextView error = text(errorMessage, 13, ACCENT);
            card.addView(error, margin(-1, -2, 0, 10, 0, 0));
        }
        // The card is the screen width minus 48 dp, capped at 460 dp; for example, a 360 dp-wide
        // screen gives 312 dp.
        page.addView(card, new LinearLayout.LayoutParams(Math.min(
                getResources().getDisplayMetrics().widthPixels - dp(48), dp(460)), -2));

        TextView help = text("Seu acesso permanece conectado neste aparelho.\n"
                + "Precisa de ajuda? Fale com seu fornecedor.", 12, MUTED);
        help.setGravity(Gravity.CENTER);
        page.addView(help, margin(-1, -2, 0, 18, 0, 0));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void loadingScreen(String message) {
        reset();
        root.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        root.addView(progressBar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = heading(message, 21);
        title.setGravity(Gravity.CENTER);
        root.addView(title, margin(-1, -2, 20, 12, 20, 0));
        TextView subtitle = text("Estamos preparando sua experiência.", 14, MUTED);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle);
        root.addView(button("Minimizar", () -> moveTaskToBack(true)),
                margin(-2, dp(44), 0, 20, 0, 0));
    }

    void authenticate(String username, String passwordOrToken, boolean restore) {
        if (!restore) OfflineStore.revoke(this);
        // Re-entrant calls are ignored while an attempt is running. Offline access is revoked for
        // a fresh login even when the call is then ignored.
        if (authenticating || dead) return;
        authenticating = true;
        // Every attempt takes a new generation number. Worker results and storeSession() compare
        // against it, so a slower, older attempt cannot overwrite the state of a newer one.
        long requestGeneration = authGeneration + 1L;
        authGeneration = requestGeneration;
        dismissAccessDialog();
        catalogReadyPending = false;
        nextRecoveryAt = 0L;
        cancelCatalog();
        catalogLoading = false;
        handler.removeCallbacks(heartbeat);
        handler.removeCallbacks(watchdog);
        releasePlayer();
        clearProfileMemory();
        accessToken = null;
        leaseUntil = 0;
        heartbeatBusy = false;
        catalog.clear();
        clearMobileCategoryIndex();
        shown.clear();
        favorites.clear();
        progress.clear();
        xc = null;
        activeConfig = null;
        detailRows = null;
        detailItem = null;
        artCache.evictAll();
        clearArtQueue();
        loadingScreen(restore ? "Restaurando sua sessão…" : "Verificando acesso…");
        authIo.execute(() -> {
            String newRefresh = null;
            boolean sessionObtained = false;
            try {
                JSONObject session = restore
                        ? refreshSession(passwordOrToken, requestGeneration)
                        : new JSONObject(authRequest("/auth/v1/token?grant_type=password",
                        "POST", obj("email", username, "password", passwordOrToken), null));
                String token = session.getString("access_token");
                newRefresh = session.getString("refresh_token");
                sessionObtained = true;
                // A password login stores the new refresh token here. A restore already persisted
                // the rotated one inside refreshSession().
                if (!restore) storeSession(newRefresh, requestGeneration);
                long expiresAt = SystemClock.elapsedRealtime()
                        + session.optLong("expires_in", 3600L) * 1000L;

                JSONArray accounts = new JSONArray(authRequest(ACCOUNTS_PATH,
                        "GET", null, token));
                // Zero or several matching accounts are both refused; only exactly one active
                // customer row yields a tenant.
                if (accounts.length() != 1) {
                    throw new CatalogError("Acesso suspenso ou não cadastrado. Fale com o suporte.");
                }
                String tenant = accounts.getJSONObject(0).getString("tenant_id");
                long subscriptionExpiresAt =
                        OfflineStore.expiry(accounts.getJSONObject(0).optString("expires_at", ""));
                JSONObject response = managed("open", token, tenant);
                JSONObject source = response.getJSONObject("source");
                String userId = session.getJSONObject("user").getString("id");
                String viewerIdentity = cacheIdentity(tenant, userId, new JSONObject());
                String identity = cacheIdentity(tenant, userId, source);
                // Saved view state is reused only for a system restore of the same identity.
                // Otherwise the profile list is synced fresh.
                boolean systemRestore = restore && restoreFromSystem
                        && identity.equals(restoreIdentity);
                pruneCatalogCache(identity, requestGeneration, restore);
                clearDurableSnapshots(identity);
                // The lease uses elapsedRealtime so wall-clock changes do not affect it. Without
                // lease_seconds the default is 120 s, i.e. now + 120000 ms.
                long until = SystemClock.elapsedRealtime()
                        + response.optLong("lease_seconds", 120L) * 1000L;
                handler.post(new AuthResultTask(this, requestGeneration, token, newRefresh, tenant, expiresAt, until, subscriptionExpiresAt, source, userId, viewerIdentity, identity, systemRestore));
            } catch (Exception error) {
                // A 400 or 401 before any session exists means the credentials or refresh token
                // were refused. Only that case wipes the stored session. A 403 after sign-in gets
                // the access message instead.
                boolean rejected = !sessionObtained && error instanceof ApiError
                        && (((ApiError) error).status == 400 || ((ApiError) error).status == 401);
                String message = error instanceof CatalogError ? ((CatalogError) error).safe
                        : sessionObtained && error instanceof ApiError
                        && ((ApiError) error).status == 403
                        ? "Acesso indisponível. Confira a validade, o limite de sessões e o catálogo com o suporte."
                        : "Não foi possível conectar. Verifique sua internet e tente novamente.";
                String rotated = newRefresh;
                boolean authOk = sessionObtained;
                handler.post(() -> {
                    if (dead || requestGeneration != authGeneration) return;
                    authenticating = false;
                    accessToken = null;
                    leaseUntil = 0;
                    // Offline access is revoked when the server refused the session, or when it
                    // signed in but the app is online. A network failure while offline leaves
                    // offline access as it was.
                    if (rejected || (authOk && OfflineStore.connected(this))) {
                        OfflineStore.revoke(this);
                    }
                    if (rejected) {
                        refreshToken = null;
                        forgetSession();
                        showLogin("Sessão inválida ou credenciais incorretas. Entre novamente.");
                    } else if (restore || authOk) {
                        // authOk implies rotated is non-null, because newRefresh is assigned
                        // before sessionObtained. A failed restore falls back to passwordOrToken,
                        // which is then the refresh token, so the retry button can use it again.
                        refreshToken = rotated != null ? rotated : passwordOrToken;
                        resumeScreen(message);
                    } else showLogin(message);
                });
            }
        });
    }

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String CACHE_KEY_ALIAS = "live_team_catalog_v1";
    /**
     * Upper bound on a cache file. It is the 32 MiB payload cap from writeCatalogCache plus 64
     * bytes, which covers the 12-byte IV and the 16-byte GCM tag.
     */
    private static final long MAX_CACHE_FILE = 32L * 1024L * 1024L + 64L;
    private static final int COVER_UNAVAILABLE = 0;

    void applyAuthResult(long generation, String response, String refresh, String identifierValue, long expiry, long leaseEnd, long planEnd, JSONObject cfg, String userId, String accountName, String expectedCatalogIdentity, boolean reconnect) {
        // Results of an older authentication attempt are ignored, and so is anything arriving
        // after the activity is gone.
        if (dead || generation != authGeneration) {
            return;
        }
        authenticating = false;
        accessToken = response;
        refreshToken = refresh;
        tenant = identifierValue;
        tokenExpiry = expiry;
        leaseUntil = leaseEnd;
        offlinePlanEnd = planEnd;
        activeConfig = cfg;
        accountUserId = userId;
        profileAccount = accountName;
        readProfiles();
        catalogIdentity = expectedCatalogIdentity;
        forceCatalog = false;
        catalogFailure = "";
        catalogLoading = true;
        handler.postDelayed(heartbeat, 30_000L);
        handler.post(watchdog);
        // On reconnect, a retained catalog is reused only if it was built for the same identity;
        // otherwise the catalog is loaded again. Restore state is cleared only for a fresh login.
        if (reconnect && retainedCatalog != null && expectedCatalogIdentity.equals(retainedCatalog.identity)) {
            catalog.addAll(retainedCatalog.items);
            // xc is rebuilt here because loadManaged is skipped on this path. It stays null for
            // sources that are not xtream.
            xc = "xtream".equals(cfg.optString("kind")) ? new XC(cfg.optString("url"), cfg.optString("username"), cfg.optString("password")) : null;
            catalogLoading = false;
            catalogGate = false;
            restoreCatalogView();
            enrichSeriesPosters(generation, catalogRun);
        } else {
            if (!reconnect) clearRestoreState();
            loadManaged(cfg, generation);
        }
    }

    void cancelCatalog() {
        catalogByKind.clear(); indexedSize=-1; indexedRun=-1L;
        if (seriesMetaJob != null) {
            seriesMetaJob.cancel(true);
            seriesMetaJob = null;
        }
        seriesIndex = null;
        seriesMetaReady = false;
        seriesIndexApplied = false;
        seriesMetaRun = -1L;
        coverIndexStatus = "Ainda não consultado";
        coverIndexRows = 0;
        coverIndexMatches = 0;
        externalCoverMatches = 0;
        tmdbCoverMatches = 0;
        tmdbStatus = "Ainda não consultado";
        tmdbRetryAfter = 0L;
        fallbackCoverCache.clear();
        handler.removeCallbacks(catalogStallWatch);
        catalogReadyPending = false;
        // Bumping catalogRun invalidates callbacks queued by the previous load. Those callbacks
        // compare their run with it before touching the UI.
        catalogRun++;
        if (catalogJob != null) {
            catalogJob.cancel(true);
            catalogJob = null;
        }
        for (Future<?> task : catalogTasks) {
            task.cancel(true);
        }
        catalogTasks.clear();
        loadedKinds.clear();
        finishedKinds.clear();
        catalogErrors.clear();
        loadLabels.clear();
        // The progress views are dropped so that late callbacks find null and skip updating a
        // screen that is gone.
        catalogProgress = null;
        catalogProgressText = null;
        catalogCountText = null;
        catalogGate = false;
        pendingKinds = 0;
    }

    static String cacheIdentity(String tenant, String user, JSONObject cfg) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The fields are joined with newlines, and the password is among them. Any change to the
        // account or the source gives a new identity, and older cache files are then left to
        // pruning.
        digest.update((tenant + "\n" + user + "\n"
                + cfg.optString("kind") + "\n"
                + cfg.optString("url") + "\n"
                + cfg.optString("username") + "\n"
                + cfg.optString("password"))
                .getBytes(StandardCharsets.UTF_8));
        // The 32 digest bytes encode to 43 URL-safe characters with no padding or line breaks.
        // This lets the identity go straight into file names.
        return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    File cacheFile(String identity, String kind) {
        return new File(getCacheDir(), "ltcatalog-" + identity + "-" + kind + ".bin");
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and generate competing keys.
     * The key is created only on first use.
     */
    synchronized SecretKey cacheKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(CACHE_KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(
                    CACHE_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(CACHE_KEY_ALIAS, null);
    }

    byte[] readCatalogCache(String identity, String kind, boolean allowExpired) {
        File file = cacheFile(identity, kind);
        try {
            // Missing, stale or oddly sized files are rejected before reading. The age limit is 24
            // hours with allowExpired and 30 minutes otherwise. The 29-byte minimum is a 12-byte
            // IV, a 16-byte tag and one byte of ciphertext.
            if (!file.isFile()
                    || System.currentTimeMillis() - file.lastModified() > (allowExpired ? RESTORE_TTL : CACHE_TTL)
                    || file.length() > MAX_CACHE_FILE
                    || file.length() < 12L + 16L + 1L) {
                return null;
            }
            // This cast to int cannot overflow, because the length was already bounded by
            // MAX_CACHE_FILE.
            byte[] raw = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(raw);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, cacheKey(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
            // The associated data must be built exactly as in writeCatalogCache. Because it binds
            // identity and kind, a file copied under another name fails authentication.
            cipher.updateAAD((identity + ":" + kind).getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(raw, 12, raw.length - 12);
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized void writeCatalogCache(String identity, String kind, byte[] payload, long run) {
        // Results from a superseded authentication are dropped. Note that run is compared with
        // authGeneration, not with catalogRun.
        if (dead || run != authGeneration || payload.length > CACHE_LIMIT) {
            return;
        }
        File target = cacheFile(identity, kind);
        // The random suffix stops concurrent writers from sharing a temporary file. The target
        // only appears through rename, so readers see either the old file or the complete new one.
        File temporary = new File(target.getPath() + "." + UUID.randomUUID() + ".tmp");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a fresh one for each write. It is read back
            // below with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, cacheKey());
            cipher.updateAAD((identity + ":" + kind).getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(payload);
            // Arquivo: IV de 12 bytes seguido do texto cifrado com a tag GCM.
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(cipher.getIV());
                output.write(encrypted);
            }
            // The generation is checked again after encryption, since a logout or a new login may
            // have happened meanwhile. If the rename fails, the temporary file is discarded too.
            boolean accepted = !dead && run == authGeneration && temporary.renameTo(target);
            if (!accepted) {
                temporary.delete();
            }
        } catch (Exception ignored) {
            temporary.delete();
        }
    }

    synchronized void clearCatalogCache() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("ltcatalog-")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes cache files of other identities, files past the age limit and leftover temporary
     * files. It does so only while run still matches the current authentication.
     */
    synchronized void pruneCatalogCache(String currentIdentity, long run, boolean allowCurrentExpired) {
        if (dead || run != authGeneration) {
            return;
        }
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("ltcatalog-")
                        && (!file.getName().startsWith("ltcatalog-" + currentIdentity + "-")
                        || System.currentTimeMillis() - file.lastModified() > (allowCurrentExpired ? RESTORE_TTL : CACHE_TTL)
                        || file.getName().endsWith(".tmp"))) {
                    file.delete();
                }
            }
        }
    }

    String sectionLabel(String kind) {
        return kind.equals("live") ? "Canais de TV" : kind.equals("movie") ? "Filmes" : kind.equals("series") ? "Séries" : "Carregando conteúdo";
    }

    String number(int value) {
        // Uses pt-BR grouping, so 1234567 becomes "1.234.567".
        return String.format(Locale.forLanguageTag("pt-BR"), "%,d", value);
    }

    void catalogLoadingScreen(boolean progressive) {
        watching = false;
        details = false;
        catalogGate = true;
        reset();
        root.setGravity(Gravity.CENTER);
        ScrollView panel = new ScrollView(this);
        panel.setFillViewport(true);
        panel.setVerticalScrollBarEnabled(false);
        LinearLayout content = vertical();
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(22), dp(20), dp(22), dp(24));

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.live_team_logo);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setBackground(round(0xFF101116, 8));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(108), dp(60));
        content.addView(mark, logoParams);

        TextView intro = heading("Preparando seu catálogo", 26);
        intro.setGravity(Gravity.CENTER);
        content.addView(intro, margin(-1, -2, 0, 26, 0, 4));
        TextView description = text("Organizando seus canais, filmes e séries.",
                14, MUTED);
        description.setGravity(Gravity.CENTER);
        content.addView(description, margin(-1, -2, 0, 0, 0, 20));

        catalogProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Non-progressive loads start indeterminate. reportM3uProgress switches the bar to
        // determinate once a total size is known.
        catalogProgress.setIndeterminate(!progressive);
        catalogProgress.setMax(100);
        catalogProgress.setProgress(0);
        catalogProgress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        catalogProgress.setProgressBackgroundTintList(ColorStateList.valueOf(PANEL));
        content.addView(catalogProgress, margin(-1, dp(10), 0, 0, 0, 8));
        catalogProgressText = text(progressive ? "0% · etapas concluídas" : "Calculando progresso…",
                18, WHITE);
        content.addView(catalogProgressText);
        catalogCountText = text("Preparando conteúdo…", 13, MUTED);
        content.addView(catalogCountText, margin(-1, -2, 0, 0, 0, 18));

        // Progressive loads show one row per kind; other loads show a single "m3u" row. These keys
        // must match the kind passed to reportCatalogPhase and the "m3u" key used by
        // reportM3uProgress.
        String[] phases = progressive
                ? new String[] {"live", "movie", "series"}
                : new String[] {"m3u"};
        for (String phase : phases) {
            LinearLayout row = vertical();
            row.setBackground(round(PANEL, 12));
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            row.addView(heading(sectionLabel(phase), 16));
            TextView detail = text("Aguardando…", 13, MUTED);
            row.addView(detail);
            loadLabels.put(phase, detail);
            content.addView(row, margin(-1, -2, 0, 0, 0, 8));
        }

        TextView note = text("Você pode minimizar o aplicativo. O carregamento continuará enquanto o Android mantiver o processo ativo.", 12, MUTED);
        note.setGravity(Gravity.CENTER);
        content.addView(note, margin(-1, -2, 0, 14, 0, 8));

        Button background = button("Minimizar", () -> moveTaskToBack(true));
        content.addView(background, margin(-1, dp(44), 0, 6, 0, 0));
        Button cancel = button("Cancelar carregamento", () -> {
            // Only the catalog load stops here; the login is kept and the failure screen offers a
            // retry.
            cancelCatalog();
            catalogLoading = false;
            catalogFailure = "Carregamento interrompido. Seu login foi mantido.";
            catalogLoadFailed();
        });
        content.addView(cancel, margin(-1, dp(44), 0, 8, 0, 0));
        panel.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(panel, new LinearLayout.LayoutParams(-1, -1));
    }

    void reportCatalogPhase(long generation, long run, String kind, String message) {
        handler.post(() -> {
            // This runs on the main thread, posted from loader threads. The update applies only
            // while the same authentication and catalog run are current, the loading screen is up,
            // and that kind has not finished.
            if (dead || generation != authGeneration || run != catalogRun || !catalogGate || !catalogLoading
                    || finishedKinds.contains(kind)) {
                return;
            }
            lastCatalogProgress = SystemClock.elapsedRealtime();
            TextView detail = loadLabels.get(kind);
            if (detail != null) detail.setText(message);
        });
    }

    void reportM3uProgress(long generation, long run, int count, long read, long size) {
        handler.post(() -> {
            if (dead || generation != authGeneration || run != catalogRun || !catalogGate || !catalogLoading
                    || finishedKinds.contains("m3u")) {
                return;
            }
            lastCatalogProgress = SystemClock.elapsedRealtime();
            TextView detail = loadLabels.get("m3u");
            if (detail != null) detail.setText(number(count) + " entradas processadas");
            if (catalogCountText != null) {
                catalogCountText.setText("Organizando canais, filmes e séries…");
            }
            if (size > 0L) {
                // Clamped to 0–100. For example, 5,242,880 of 20,971,520 bytes gives 25%.
                int progressPercent = (int) Math.min(
                        100d,
                        Math.max(0d, read * 100d / size));
                if (catalogProgress != null) {
                    catalogProgress.setIndeterminate(false);
                    catalogProgress.setProgress(progressPercent);
                }
                if (catalogProgressText != null) {
                    catalogProgressText.setText(progressPercent + "% · dados recebidos");
                }
            } else {
                // Without a total size, the received amount is shown in MiB. For example,
                // 3,145,728 bytes shows as "3,0 MB" in pt-BR formatting.
                if (catalogProgressText != null) {
                    catalogProgressText.setText(String.format(
                            Locale.forLanguageTag("pt-BR"),
                            "%.1f MB recebidos · total não informado",
                            read / 1_048_576d));
                }
            }
        });
    }

    void catalogLoadFailed() {
        catalogGate = true;
        reset();
        root.setGravity(Gravity.CENTER);
        TextView title = heading("Não foi possível concluir o catálogo", 24);
        title.setGravity(Gravity.CENTER);
        root.addView(title, margin(-1, -2, 16, 0, 16, 12));
        TextView detail = text(catalogFailure, 14, MUTED);
        detail.setGravity(Gravity.CENTER);
        root.addView(detail, margin(-1, -2, 16, 0, 16, 20));
        // Retries with the current configuration while still authorized. Otherwise the session is
        // recovered first.
        Button retry = primary("Tentar novamente", () -> {
            if (authorized() && activeConfig != null) {
                forceCatalog = false;
                loadManaged(activeConfig, authGeneration);
                return;
            }
            recoverSession();
        });
        root.addView(retry, margin(-1, dp(52), 20, 0, 20, 0));
        Button logout = button("Sair da conta", () -> logoutManaged(""));
        root.addView(logout, margin(-1, dp(44), 20, 10, 20, 0));
    }

    /**
     * Layout: 14 length-prefixed UTF-8 strings, each -1 for null and at most 256 KiB. Then come
     * season, episode, categoryRank and the episode count (-1 for none), followed by the episodes.
     * readItem must read the same fields in the same order.
     */
    static void writeItem(DataOutputStream output, Item item) throws IOException {
        String[] values = {
            item.title, item.group, item.url, item.kind, item.art, item.backdrop, item.plot,
            item.year, item.genre, item.duration, item.rating, item.movieId, item.seriesId,
            item.metadataSeriesId
        };
        for (String value : values) {
            if (value == null) {
                output.writeInt(-1);
            } else {
                byte[] raw = value.getBytes(StandardCharsets.UTF_8);
                if (raw.length > 256 * 1024) throw new IOException("metadata size");
                output.writeInt(raw.length);
                output.write(raw);
            }
        }
        output.writeInt(item.season);
        output.writeInt(item.episode);
        output.writeInt(item.categoryRank);
        output.writeInt(item.episodes == null ? -1 : item.episodes.size());
        if (item.episodes != null) {
            for (Item episode : item.episodes) writeItem(output, episode);
        }
    }

    static String readItemString(DataInputStream input) throws IOException {
        int size = input.readInt();
        if (size == -1) return null;
        // -1 is the null marker. Any other negative size, or one above 256 KiB, means the data is
        // corrupt.
        if (size < 0 || size > 256 * 1024) throw new IOException("invalid snapshot");
        byte[] raw = new byte[size];
        input.readFully(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }

    static Item readItem(DataInputStream input, int depth, int[] count) throws IOException {
        // depth allows one level of nesting, series and their episodes. count is shared across the
        // whole read and caps the total at 1,000,000 items.
        if (depth > 1 || ++count[0] > MAX) throw new IOException("snapshot limit");
        Item item = new Item(readItemString(input), readItemString(input),
                readItemString(input), readItemString(input));
        item.art = readItemString(input);
        item.backdrop = readItemString(input);
        item.plot = readItemString(input);
        item.year = readItemString(input);
        item.genre = readItemString(input);
        item.duration = readItemString(input);
        item.rating = readItemString(input);
        item.movieId = readItemString(input);
        item.seriesId = readItemString(input);
        item.metadataSeriesId = readItemString(input);
        item.season = input.readInt();
        item.episode = input.readInt();
        item.categoryRank = input.readInt();
        int episodes = input.readInt();
        // An episode must carry -1 here. Any episode list below the first level is rejected.
        if (episodes > MAX || episodes < -1 || (depth > 0 && episodes >= 0)) {
            throw new IOException("invalid episodes");
        }
        if (episodes >= 0) {
            item.episodes = new ArrayList<>();
            for (int index = 0; index < episodes; index++) {
                item.episodes.add(readItem(input, depth + 1, count));
            }
        }
        // url may be null, but title, group and kind are required.
        if (item.title == null || item.group == null || item.kind == null) {
            throw new IOException("invalid item");
        }
        return item;
    }

    File durableSnapshot(String identity, String kind) {
        return new File(getFilesDir(), "ltparsed-" + identity + "-" + kind + ".bin");
    }

    void clearDurableSnapshots(String keepIdentity) {
        File[] files = getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // A null keepIdentity removes every snapshot. Otherwise only files of that identity
            // survive, apart from leftover temporary files.
            if (name.startsWith("ltparsed-")
                    && (keepIdentity == null || !name.startsWith("ltparsed-" + keepIdentity + "-")
                    || name.endsWith(".tmp"))) {
                file.delete();
            }
        }
    }

    // Conta os bytes lidos do fluxo.
    static class CountedInput extends FilterInputStream { long count = 0L; final long total; CountedInput(InputStream in, long total) { super(in); this.total = total; }
        @Override public int read() throws IOException { int value = in.read(); if (value >= 0) count++; return value; }
        /**
         * End of stream (-1) and zero-length reads leave count unchanged. Only delivered bytes are
         * counted. total is stored as given and never checked against count.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int n = in.read(buffer, offset, length); if (n > 0) count += n; return n; }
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
                out.writeInt(SNAP_MAGIC);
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
        if (in.readInt() != SNAP_MAGIC) {
            throw new IOException("snapshot format");
        }
        int n = in.readInt();
        // The count is bounded before it sizes the list, so a damaged header cannot request a huge
        // allocation. Zero is rejected because empty snapshots are never saved.
        if (n < 1 || n > MAX) {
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
            getSharedPreferences("lt_resume_v1", MODE_PRIVATE).edit().putString("identity", catalogIdentity)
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
        SharedPreferences p = getSharedPreferences("lt_resume_v1", MODE_PRIVATE);
        // The limit is 86,400,000 ms, which is 24 hours. With no saved time the default 0 makes
        // the entry look expired.
        if (System.currentTimeMillis() - p.getLong("saved", 0L) > RESTORE_TTL) {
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
                catalogTasks.add(catalogPool.submit(new XtreamSectionTask(this, g, run, part, restoring, identity, restoring, server)));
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
                            new M3uProgress(this, g, run, input));
                    if (loaded.isEmpty()) loaded = null;
                } catch (Exception ignored) { loaded = null; }
                if (loaded == null) {
                    reportCatalogPhase(g, run, "m3u", "Baixando e organizando lista\u2026");
                    try (InputStream source = connect(url)) {
                        // The stream from connect may already count bytes against a known total.
                        // Otherwise the total is -1, meaning unknown.
                        // The list is copied, compressed, while it is parsed; the copy is the m3uz cache.
                        CatalogCapture input = new CatalogCapture(source, source instanceof CountedInput ? ((CountedInput) source).total : -1);
                        loaded = parse(input,
                                new M3uProgress(this, g, run, input));
                        input.close(); persisted = input.snapshot();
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
            handler.post(new AcceptM3uTask(this, g, run, loaded, failure));
            if (failure == null && persisted != null && !Thread.currentThread().isInterrupted())
                writeCatalogCache(identity, "m3uz", persisted, g);
        });
    }
    void loadXtreamSection(long g, long run, String[] part, boolean restoring, String identity, XC server) {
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
                    // Results go to the main thread. The g and run arguments let acceptSection
                    // ignore a replaced load.
                    handler.post(new AcceptSectionTask(this, g, run, part, loaded, failure));
                    // The raw cache is written after the handoff, so the screen does not wait for
                    // it.
                    if (persisted != null && run == catalogRun && !Thread.currentThread().isInterrupted())
                        writeCatalogCache(identity, part[0], persisted, g);
                }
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
                            // Progress is posted every 500 rows.
                            if (n % 500 == 0) {
                                handler.post(new SeriesIndexProgressTask(this, g, run, n));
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
    void reportSeriesIndexRows(long g, long run, int count) {
                                    if (!dead && g == authGeneration && run == catalogRun && seriesMetaRun == run) {
                                        coverIndexRows = count;
                                        coverIndexStatus = "Recebendo cat\u00e1logo de s\u00e9ries";
                                    }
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

    /**
     * Merges one catalog kind's result. Results from an older auth generation or catalog run, or
     * arriving after logout, are dropped. finishedKinds.add doubles as the duplicate check, so
     * each kind counts toward pendingKinds only once.
     */
    void acceptSection(long g, long run, String kind, ArrayList<Item> items, String error) {
        if (dead || g != authGeneration || run != catalogRun || accessToken==null || !finishedKinds.add(kind)) return;
        // A batch that would push the catalog past 1,000,000 items is rejected whole rather than
        // truncated, and is reported with the limit message.
        boolean ok = error==null && items!=null && catalog.size()+items.size()<=1000000;
        TextView label = loadLabels.get(kind);
        if(ok){catalog.addAll(items); loadedKinds.add(kind); if(label!=null){label.setText("Concluído · "+number(items.size())+" conteúdos"); label.setTextColor(0xFF80D4A5);}}
        else{String reason=error==null?"Limite de catálogo atingido.":error; catalogErrors.add(sectionLabel(kind)+": "+reason); if(label!=null){label.setText("Falha · "+reason); label.setTextColor(ACCENT);}}
        // The counter is clamped at zero.
        pendingKinds=Math.max(0,pendingKinds-1);
        catalogLoading=pendingKinds>0;
        // Percent counts finished kinds, failures included. With 3 kinds and 2 finished, 2*100/3 =
        // 66.
        final int percent=totalKinds==0?0:finishedKinds.size()*100/totalKinds;
        if(catalogProgress!=null){catalogProgress.setIndeterminate(false);catalogProgress.setProgress(percent);}
        if(catalogProgressText!=null)catalogProgressText.setText(percent+"% · "+(totalKinds==3?"etapas finalizadas":"leitura finalizada"));
        if(catalogCountText!=null)catalogCountText.setText(number(catalog.size())+" conteúdos organizados");
        // Everything below runs once, when the last pending kind reports.
        if(catalogLoading)return;

        handler.removeCallbacks(catalogStallWatch);catalogJob=null;catalogTasks.clear();
        catalogFailure=TextUtils.join(" · ",catalogErrors);
        if(catalog.isEmpty()&&catalogFailure.isEmpty())catalogFailure="Nenhum conteúdo disponível.";
        // The in-process snapshot is replaced only after a load with no kind errors; any error
        // leaves the previous snapshot untouched.
        if(catalogFailure.isEmpty())processCatalog=new CatalogMemory(catalogIdentity,activeProfile,new ArrayList<>(catalog),section,0,currentQuery,categoryValue);
        // The catalog is only marked ready here. It is shown once the lease is valid, and renewal
        // success calls finishCatalogIfAuthorized again.
        catalogReadyPending=true;
        finishCatalogIfAuthorized();
    }

    /**
     * Shows a finished catalog once access is authorized. Without a valid lease it keeps
     * catalogReadyPending set and, in the foreground, starts recovery.
     */
    void finishCatalogIfAuthorized(){
        if(!catalogReadyPending)return;
        if(!authorized()){if(foreground)recoverSession();return;}
        catalogReadyPending=false;
        if(catalog.isEmpty()){catalogLoadFailed();return;}
            catalogGate=false;loadLabels.clear();catalogProgress=null;catalogProgressText=null;catalogCountText=null;
            if(seriesMetaReady&&seriesIndex!=null){XC context=seriesContext(activeConfig);if(context!=null)applySeriesIndex(context,authGeneration,catalogRun);}
            if(restoreFromSystem)restoreCatalogView();
            else if(activeProfile==null)showProfiles();
            else{restoreProfileItems(catalog);showCatalog();rememberNavigation();}
            if(activeConfig!=null&&seriesMetaRun!=catalogRun)enrichSeriesPosters(authGeneration,catalogRun);
    }

    void dismissAccessDialog() {
        if (accessDialog != null) {
            accessDialog.dismiss();
            accessDialog = null;
            accessDialogMessage = null;
        }
    }

    /**
     * Keeps a single non-cancelable access dialog. If one is already showing, only its message
     * changes, so repeated failures do not stack dialogs.
     */
    void blockAccess(String message) {
        if(!foreground || dead || isFinishing())return;
        if(accessDialog != null && accessDialog.isShowing()){
            if(accessDialogMessage != null)accessDialogMessage.setText(message);
            return;
        }
        LinearLayout body=vertical();
        body.setPadding(dp(20),dp(12),dp(20),dp(16));
        accessDialogMessage=text(message,15,MUTED);
        body.addView(accessDialogMessage);
        accessDialog=new AlertDialog.Builder(this).setTitle("Verificando acesso").setView(body).setCancelable(false)
            .setPositiveButton("Tentar novamente",null)
            .setNegativeButton("Sair da conta",null).create();
        // Click listeners are replaced after show so a tap does not auto-dismiss the dialog. It
        // stays until a successful renewal or logout calls dismissAccessDialog.
        accessDialog.setOnShowListener(d -> {
            // Retry clears the failure backoff so the reopen is not skipped.
            // The shown dialog is d: accessDialog may already be cleared when this runs.
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { nextRecoveryAt=0L; recoverSession(); });
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> logoutManaged(""));
        });
        accessDialog.show();
    }
    void protectExpiredAccess(){
        if(player!=null||(directCast!=null&&directCast.active())){
            releasePlayer();
            if(playbackStatus!=null)playbackStatus.setText("Aguardando validação do acesso.");
        }
        if(foreground)blockAccess("Reconectando sua sessão sem baixar o catálogo novamente…");
    }

    // Refreshes the token when it is about to expire, then renews (or reopens) the access lease.
    void renewInPlace(boolean reopen){
        // At most one renewal runs at a time. heartbeatBusy is cleared in the posted result.
        if(dead||authenticating||heartbeatBusy||accessToken==null||tenant==null||accountUserId==null)return;
        // A reopen is skipped while the backoff set after a failure is still running.
        if(reopen&&SystemClock.elapsedRealtime()<nextRecoveryAt)return;
        heartbeatBusy=true;
        // Session state is captured here so the worker never reads fields that change meanwhile. g
        // ties the posted result to this session.
        final long g=authGeneration, expected=tokenExpiry;
        final String company=tenant,oldIdentity=catalogIdentity,expectedUser=accountUserId;
        String initialAccess=accessToken,initialRefresh=refreshToken;
        authIo.execute(new RenewAccessTask(this, initialAccess, initialRefresh, expected, g, expectedUser, reopen, company, oldIdentity));
    }

    void renewAccess(String initialAccess, String initialRefresh, long expected, long g, String expectedUser, boolean reopen, String company, String oldIdentity) {
            String nextAccess=initialAccess,nextRefresh=initialRefresh;long nextExpiry=expected;
            boolean refreshFailed=false;
            try{
                // Refreshes when under 60 s of token life remains. With expiry at 1,000,000 ms and
                // now at 950,000 ms, 1,010,000 >= 1,000,000, so it refreshes.
                if(SystemClock.elapsedRealtime()+60_000>=nextExpiry){
                    // refreshFailed stays true only if the refresh step itself throws. This lets
                    // the failure path tell a rejected refresh apart from a failed heartbeat or
                    // open.
                    refreshFailed=true;
                    JSONObject fresh=refreshSession(nextRefresh,g);
                    String user=fresh.getJSONObject("user").getString("id");
                    // A refresh that returns a different user is treated as 401, so the session
                    // never switches to another account.
                    if(!expectedUser.equals(user))throw new ApiError(401);
                    nextAccess=fresh.getString("access_token");
                    String newRefresh=fresh.getString("refresh_token");
                    // expires_in is in seconds and defaults to 3600.
                    nextRefresh=newRefresh;nextExpiry=SystemClock.elapsedRealtime()+fresh.optLong("expires_in",3600)*1000L;
                    refreshFailed=false;
                }
                JSONObject result;
                boolean didOpen=reopen;
                if(reopen)result=managed("open",nextAccess,company);
                else try{result=managed("heartbeat",nextAccess,company);}
                catch(ApiError e){if(e.status!=403&&e.status!=401)throw e;result=managed("open",nextAccess,company);didOpen=true;}
                JSONObject cfg=didOpen?result.getJSONObject("source"):null;
                String identity=cfg==null?oldIdentity:cacheIdentity(company,expectedUser,cfg);
                // When the opened source yields a different identity, cached catalogs are pruned
                // and durable snapshots cleared against the new identity before the result is
                // applied.
                if(cfg!=null&&!Objects.equals(oldIdentity,identity)){pruneCatalogCache(identity,g,false);clearDurableSnapshots(identity);}
                // lease_seconds defaults to 120, so a missing value gives a two-minute lease.
                long leaseEnd=SystemClock.elapsedRealtime()+result.optLong("lease_seconds",120)*1000L;
                // Results from a logged-out or replaced session are dropped. If the source
                // identity changed, resume state and the in-memory snapshot are cleared and the
                // catalog reloads for the new source instead of reusing the old one.
                handler.post(new ApplyRenewalTask(this, g, nextAccess, nextRefresh, nextExpiry, leaseEnd, cfg, identity));
            }catch(Exception failure){
                boolean denied=failure instanceof ApiError&&(((ApiError)failure).status==401||((ApiError)failure).status==403);
                boolean invalidSession=refreshFailed&&failure instanceof ApiError&&(((ApiError)failure).status==400||((ApiError)failure).status==401);
                // Tokens from a successful refresh are kept even when the following heartbeat or
                // open fails, so the rotated refresh token is not lost.
                String latestAccess=nextAccess,latestRefresh=nextRefresh;long latestExpiry=nextExpiry;
                handler.post(()->{
                    if(dead||g!=authGeneration)return;heartbeatBusy=false;accessToken=latestAccess;refreshToken=latestRefresh;tokenExpiry=latestExpiry;
                    // Any failure starts a 30 s backoff before the next reopen.
                    nextRecoveryAt=SystemClock.elapsedRealtime()+30_000;
                    if(invalidSession){
                        // The stored session may hold a newer refresh token than the one just
                        // rejected. If so, recovery restarts at once with it; otherwise access is
                        // revoked and the user is asked to retry.
                        String latest=readSession();
                        if(latest!=null&&!latest.equals(latestRefresh)){refreshToken=latest;tokenExpiry=0L;leaseUntil=0L;nextRecoveryAt=0L;if(foreground)recoverSession();}
                        else{leaseUntil=0L;OfflineStore.revoke(MainActivity.this);blockAccess("Não foi possível renovar o acesso. Tente novamente ou entre outra vez se necessário.");}
                        return;
                    }
                    // Only 401 and 403 revoke the lease and offline grant. Network errors keep the
                    // current lease, and playback is stopped only once that lease has lapsed.
                    if(denied){leaseUntil=0L;OfflineStore.revoke(MainActivity.this);}if(!authorized()){protectExpiredAccess();if(foreground)blockAccess(denied?"Acesso indisponível. Confira seu plano ou limite de sessões com o suporte.":"Sem conexão. Seu catálogo continua salvo nesta sessão. Tente novamente.");}
                });
            }
        }
    void applyRenewal(long g, String finalAccess, String finalRefresh, long finalExpiry, long finalLease, JSONObject finalConfig, String finalIdentity) {if(dead||g!=authGeneration)return;heartbeatBusy=false;accessToken=finalAccess;refreshToken=finalRefresh;tokenExpiry=finalExpiry;leaseUntil=finalLease;nextRecoveryAt=0L;dismissAccessDialog();if(finalConfig!=null&&!Objects.equals(catalogIdentity,finalIdentity)){processCatalog=null;getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().apply();releasePlayer();saveProfileState();activeConfig=finalConfig;catalogIdentity=finalIdentity;forceCatalog=false;loadManaged(finalConfig,g);return;}
                    if(finalConfig!=null)activeConfig=finalConfig;
                    renewOfflineGrant();
                    finishCatalogIfAuthorized();
                    if(seriesMetaReady&&seriesIndex!=null&&!catalogGate&&!catalogLoading&&!seriesIndexApplied){XC context=m3uMetadataContext(activeConfig);if(context!=null)applySeriesIndex(context,g,catalogRun);}
                    if(watching&&player==null&&playbackStatus!=null)playbackStatus.setText("Acesso restaurado. Toque em reproduzir para continuar.");
                }
    /**
     * Access needs both a token and an unexpired lease. elapsedRealtime keeps the lease check
     * unaffected by wall-clock changes.
     */
    boolean authorized(){return accessToken!=null&&SystemClock.elapsedRealtime()<leaseUntil;}

    /**
     * With a live session, reopens the lease in place. Otherwise it re-authenticates from the
     * stored refresh token, falling back to the in-memory one, and logs out if neither exists.
     */
    void recoverSession(){
        if(authenticating||dead)return;
        if(accessToken!=null&&tenant!=null&&accountUserId!=null){
            if(!authorized())protectExpiredAccess();
            renewInPlace(true);
            return;
        }
        String saved=readSession();if(saved==null)saved=refreshToken;if(saved==null){logoutManaged("Entre novamente.");return;}authenticate(null,saved,true);
    }

    void logoutManaged(String message){
        OfflineStore.revoke(this);processCatalog=null;
        getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().apply();
        clearRestoreState();
        dismissAccessDialog();
        // Token and tenant are captured before they are cleared, so the close call can still be
        // sent.
        final String t=accessToken,c=tenant;
        accountUserId=null;nextRecoveryAt=0L;
        // Incrementing authGeneration makes every in-flight result posted with the old generation
        // return without effect.
        authGeneration++;generation++;clearDurableSnapshots(null);authenticating=false;accessToken=null;refreshToken=null;tenant=null;leaseUntil=0;heartbeatBusy=false;catalogLoading=false;activeConfig=null;catalogFailure="";cancelCatalog();clearCatalogCache();forgetSession();handler.removeCallbacks(heartbeat);handler.removeCallbacks(watchdog);releasePlayer();clearProfileMemory();catalog.clear();clearMobileCategoryIndex();shown.clear();favorites.clear();progress.clear();xc=null;detailRows=null;detailItem=null;artCache.evictAll();clearArtQueue();
        // close runs on authIo and its failure is ignored. Logout does not wait for it.
        if(t!=null&&c!=null&&!dead)authIo.execute(()->{try{managed("close",t,c);}catch(Exception ignored){}});
        showLogin(message);
    }

    int dp(int v) {
        // Rounds to the nearest pixel. For example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    LinearLayout.LayoutParams margin(int w, int h, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return p;
    }

    TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        t.setPadding(dp(4), dp(5), dp(4), dp(5));
        return t;
    }

    TextView heading(String value, int size) {
        TextView t = text(value, size, WHITE);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setLetterSpacing(-0.025f);
        return t;
    }

    Button button(String value, Runnable action) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(value);
        b.setTextSize(13);
        b.setTextColor(WHITE);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(PANEL, 12), null));
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(14), dp(5), dp(14), dp(5));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    Button primary(String value, Runnable action) {
        Button b = button(value, action);
        b.setTextColor(BG);
        b.setTextSize(15);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), round(WHITE, 13), null));
        return b;
    }

    EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // Single line first: setSingleLine after a password input type would replace its masking.
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTextColor(WHITE);
        e.setHintTextColor(MUTED);
        e.setTextSize(15);
        e.setPadding(dp(17), 0, dp(17), 0);
        GradientDrawable g = round(PANEL, 13);
        g.setStroke(dp(1), 0xFF303341);
        e.setBackground(g);
        return e;
    }

    LinearLayout vertical() {
        LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.VERTICAL);
        x.setBackgroundColor(BG);
        return x;
    }

    LinearLayout horizontal() {
        LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.HORIZONTAL);
        x.setGravity(Gravity.CENTER_VERTICAL);
        return x;
    }

    /**
     * Pending mobile callbacks and deferred artwork are cancelled before the content view is
     * replaced, so they cannot act on views from the previous screen.
     */
    void reset() {
        handler.removeCallbacks(mobileNext);
        handler.removeCallbacks(mobileHide);
        handler.removeCallbacks(mobileArtworkTask);
        mobileDeferred.clear();
        root = vertical();
        root.setPadding(dp(16), dp(8), dp(16), 0);
        root.setGravity(Gravity.NO_GRAVITY);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(0);
        setContentView(root);
    }

    SharedPreferences profilePrefs() { return getSharedPreferences("lt_viewer_profiles_v1", MODE_PRIVATE); }
    /**
     * Profile keys are scoped per account. Account "a" with key "x" gives "a:x".
     */
    String profileStorage(String local) { return profileAccount + ":" + local; }

    void clearProfileMemory() {
        mobileDurations.clear();
        episodeParents.clear();
        profilesSynced = false;
        profilesBusy = false;
        profilesRevision = 0;
        activeProfile = null;
        profileAccount = null;
        choosingProfile = false;
        profiles.clear();
        savedFavorites.clear();
        savedProgress.clear();
        savedWatched.clear();
        watchRebind = false;
    }

    void readProfiles() {
        profilesSynced = false;
        profilesBusy = false;
        profilesRevision = 0;
        profiles.clear();
        activeProfile = null;
        savedFavorites.clear();
        savedProgress.clear();
        try {
            JSONArray array = new JSONArray(profilePrefs().getString(profileStorage("roster"), "[]"));
            // At most 5 profiles are read, and rows with an empty id or a blank name are skipped.
            // A malformed row ends the loop but keeps the rows read before it.
            for (int index = 0; index < array.length() && profiles.size() < 5; index++) {
                JSONObject row = array.getJSONObject(index);
                String id = row.getString("id");
                String name = row.getString("name");
                if (!id.isEmpty() && !name.trim().isEmpty()) {
                    profiles.add(new ViewerProfile(id, name, row.optInt("color", 0)));
                }
            }
        } catch (Exception ignored) {
        }
        // An empty or unreadable roster gets one default profile with a random id. It is persisted
        // only if an account is set.
        if (profiles.isEmpty()) {
            profiles.add(new ViewerProfile(UUID.randomUUID().toString(), "Principal", 0));
            saveProfiles();
        }
    }

    JSONArray profileRows(Collection<ViewerProfile> source) {
        JSONArray array = new JSONArray();
        for (ViewerProfile profile : source) {
            try {
                array.put(obj("id", profile.id, "name", profile.name, "color", profile.color));
            } catch (Exception ignored) {
            }
        }
        return array;
    }

    void saveProfiles() {
        // The roster is only persisted while an account is set, because the storage key is derived
        // per account.
        if (profileAccount != null) {
            profilePrefs().edit()
                    .putString(profileStorage("roster"), profileRows(profiles).toString())
                    .apply();
        }
    }

    JSONObject profileRpc(String action, JSONArray rows, long revision, String bearer, String slug) throws Exception {
        String response = authRequest("/rest/v1/rpc/player_sync_profiles", "POST",
                obj("p_tenant", slug, "p_action", action,
                        "p_profiles", rows == null ? JSONObject.NULL : rows,
                        "p_revision", revision), bearer);
        return new JSONObject(response);
    }

    void applyCloudRoster(JSONObject response) throws Exception {
        JSONArray array = response.getJSONArray("profiles");
        ArrayList<ViewerProfile> replacement = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.getJSONObject(index);
            replacement.add(new ViewerProfile(row.getString("id"), row.getString("name"), row.getInt("color")));
        }
        // An empty roster throws before the local list is touched. Missing fields also throw
        // during parsing, so profiles is only replaced after the whole response parses.
        if (replacement.isEmpty()) {
            throw new IOException("empty profile roster");
        }
        profiles.clear();
        profiles.addAll(replacement);
        profilesRevision = response.getLong("revision");
        profilesSynced = true;
        saveProfiles();

        if (activeProfile != null) {
            boolean exists = false;
            for (ViewerProfile profile : profiles) {
                if (profile.id.equals(activeProfile)) {
                    exists = true;
                }
            }
            if (!exists) {
                // The selected profile is no longer in the cloud roster:
                // drop its cached data on this device.
                saveProfileState();
                activeProfile = null;
                favorites.clear();
                progress.clear();
                savedFavorites.clear();
                savedProgress.clear();
            }
        }
    }

    void cloudProfilesScreen(String message) {
        reset();
        root.setGravity(Gravity.CENTER);
        TextView title = heading("Seus perfis", 25);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView status = text(message, 14, 0xffa99dbc);
        status.setGravity(Gravity.CENTER);
        root.addView(status, margin(-1, -2, 14, 10, 14, 12));
        root.addView(primary("Tentar novamente", () -> syncProfiles(true)),
                margin(-1, dp(52), 20, 8, 20, 0));
        root.addView(button("Sair da conta", () -> logoutManaged("")),
                margin(-1, dp(44), 20, 8, 20, 0));
    }

    void syncProfiles(boolean showErrors) {
        if (profilesBusy || !authorized() || profileAccount == null) {
            return;
        }
        profilesBusy = true;
        final long generation = authGeneration;
        final String bearer = accessToken;
        final String slug = tenant;
        final JSONArray seed = profileRows(profiles);
        if (showErrors && !profilesSynced) {
            choosingProfile = true;
            cloudProfilesScreen("Sincronizando seus perfis com a conta…");
        }
        authIo.execute(() -> {
            try {
                // If the cloud has no profiles, it is initialized from the local roster captured
                // before the request.
                JSONObject response = profileRpc("read", null, 0, bearer, slug);
                if (response.getJSONArray("profiles").length() == 0) {
                    response = profileRpc("initialize", seed, 0, bearer, slug);
                }
                JSONObject applied = response;
                handler.post(() -> {
                    // Results that arrive after a logout or re-login (generation changed) or after
                    // the activity ends are discarded.
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    try {
                        applyCloudRoster(applied);
                        if (showErrors && choosingProfile) {
                            if (restoreFromSystem) { restoreCatalogView(); return; }
                        } else if (activeProfile != null || catalogGate || catalogLoading || watching || details) {
                            return;
                        }
                        showProfiles();
                    } catch (Exception ignored) {
                        if (showErrors) cloudProfilesScreen("Não foi possível sincronizar os perfis. Tente novamente.");
                    }
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    if (showErrors && choosingProfile) {
                        if (profilesSynced) {
                            showProfiles();
                        } else {
                            cloudProfilesScreen("Não foi possível sincronizar os perfis. Confira a internet.");
                        }
                    }
                });
            }
        });
    }

    void commitProfiles(ArrayList<ViewerProfile> next, Runnable onSaved) {
        if (profilesBusy || !profilesSynced || !authorized()) {
            Toast.makeText(this, "Aguarde a sincronização dos perfis.", Toast.LENGTH_SHORT).show();
            return;
        }
        profilesBusy = true;
        final long generation = authGeneration;
        final long revision = profilesRevision;
        final String bearer = accessToken;
        final String slug = tenant;
        final JSONArray rows = profileRows(next);
        authIo.execute(new SaveProfilesTask(this, rows, revision, bearer, slug, generation, onSaved));
    }

    void saveProfilesRemote(JSONArray rows, long revision, String bearer, String slug, long generation, Runnable onSaved) {
            try {
                // The revision read at send time lets the server detect edits from another device.
                JSONObject response = profileRpc("save", rows, revision, bearer, slug);
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    try {
                        applyCloudRoster(response);
                        // On conflict the cloud roster is still applied, and onSaved does not run.
                        if (response.optBoolean("conflict")) {
                            Toast.makeText(this,
                                    "Perfis alterados em outro aparelho. Tente novamente.",
                                    Toast.LENGTH_LONG).show();
                            showProfiles();
                        } else {
                            onSaved.run();
                        }
                    } catch (Exception ignored) {
                        Toast.makeText(this, "Não foi possível salvar o perfil.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    Toast.makeText(this, "Não foi possível salvar na nuvem. Tente novamente.",
                            Toast.LENGTH_LONG).show();
                });
            }
        }
    String profileName() {
        for (ViewerProfile profile : profiles) if (profile.id.equals(activeProfile)) return profile.name;
        return "Conta";
    }

    /**
     * Fields are joined with U+001F. The id is "s:" plus seriesId, else "m:" plus movieId, else
     * the last URL path segment before any query string, if it is 1 to 20 digits with an optional
     * alphanumeric extension of up to 8 characters. Example: ".../7/123.mp4?t=1" gives "123.mp4",
     * and a key like "series␟G␟T␟1␟2␟123.mp4". Otherwise the id part is empty. Non-episodes carry
     * season and episode -1.
     */
    String profileItemKey(Item x) { String id = (x.seriesId != null) ? ("s:" + x.seriesId) : ((x.movieId != null) ? ("m:" + x.movieId) : ""); if (id.isEmpty() && x.url != null) { int q = x.url.indexOf('?'); int e = (q >= 0) ? q : x.url.length(); int sl = x.url.lastIndexOf('/', e - 1); String t = x.url.substring(sl + 1, e); if (t.matches("[0-9]{1,20}(\\.[a-zA-Z0-9]{1,8})?")) id = t; } return x.kind + "\u001f" + x.group + "\u001f" + x.title + "\u001f" + x.season + "\u001f" + x.episode + "\u001f" + id; }

    // ---- sync (sync-watch) ----
    // Toda mutação entra numa fila durável (uma entrada por campo/chave) e é enviada em
    // segundo plano.

    void scheduleWatchSync() { if (dead) return; handler.removeCallbacks(watchSyncTask); handler.postDelayed(watchSyncTask, 1200); }
    String watchQueueKey() { return profileStorage(activeProfile + ":watch_queue_v1"); }
    /**
     * Unparsable stored JSON yields an empty queue, which the next write then overwrites.
     */
    JSONObject watchQueue() { try { return new JSONObject(profilePrefs().getString(watchQueueKey(), "{}")); } catch (Exception e) { return new JSONObject(); } }
    String watchOpKey(String field, String key) { return field + "|" + key; }
    /**
     * Keys must be 1 to 500 chars and at most 2000 UTF-8 bytes, and must not contain "://". This
     * means a full stream URL is never used as a key. Invalid keys are silently dropped
     * everywhere.
     */
    boolean watchKeyValid(String k) { return k != null && k.length() > 0 && k.length() <= 500 && k.getBytes(StandardCharsets.UTF_8).length <= 2000 && !k.contains("://"); }

    /**
     * There is one row per field|key. A later call replaces the earlier row unless ifAbsent is
     * set.
     */
    void putWatchOp(JSONObject q, String field, String key, long value, long time, boolean ifAbsent) {
        if (!watchKeyValid(key)) return;
        String id = watchOpKey(field, key);
        if (ifAbsent && q.has(id)) return;
        try { JSONObject row = obj("key", key, "field", field, "value", value, "time", time); String parent = episodeParents.get(key); if ("progress".equals(field) && EpisodeHistory.parent(parent)) { row.put("series_id", parent); } q.put(id, row); } catch (Exception ignored) {}
    }

    // Enfileira uma mutação e agenda a sincronização.
    void queueWatch(String field, String key, long value) {
        // Mutations made before both an account and a profile are selected are dropped, not
        // queued.
        if (profileAccount == null || activeProfile == null || !watchKeyValid(key)) return;
        JSONObject q = watchQueue();
        JSONObject old = q.optJSONObject(watchOpKey(field, key));
        long now = System.currentTimeMillis();
        // time sempre crescente por chave: uma segunda mutação no mesmo milissegundo não empata com a anterior.
        if (old != null) now = Math.max(now, old.optLong("time", 0) + 1);
        putWatchOp(q, field, key, value, now, false);
        profilePrefs().edit().putString(watchQueueKey(), q.toString()).apply();
        scheduleWatchSync();
    }

    void loadWatchLocal() {
        episodeParents.clear();
        // Only entries whose key parses as an episode and whose id passes EpisodeHistory.parent
        // are loaded.
        try { JSONObject ids = new JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":episode_parents_v1"), "{}")); Iterator<String> ks = ids.keys(); while (ks.hasNext()) { String key = ks.next(); String id = ids.optString(key); if (EpisodeHistory.parse(key) != null && EpisodeHistory.parent(id)) episodeParents.put(key, id); } } catch (Exception ignored) {}
        savedWatched.clear(); watchRebind = false;
        try { JSONArray a = new JSONArray(profilePrefs().getString(profileStorage(activeProfile + ":watched_v1"), "[]")); for (int i = 0; i < a.length(); i++) savedWatched.add(a.getString(i)); } catch (Exception ignored) {}
    }

    void rememberEpisodeParent(Item item) {
        if (item == null || item.parentSeries == null || !EpisodeHistory.parent(item.parentSeries.seriesId)) return;
        String key = profileItemKey(item);
        if (EpisodeHistory.parse(key) != null) episodeParents.put(key, item.parentSeries.seriesId);
    }

    void restoreCloudEpisodes() {
        if (xc == null || activeProfile == null || savedProgress.isEmpty() || episodeParents.isEmpty()) return;
        HashSet<String> present = new HashSet<>(); for (Item item : progress.keySet()) present.add(profileItemKey(item));
        // Only series with saved progress for an episode not already present are looked up in the
        // catalog.
        HashMap<String, Item> parents = new HashMap<>(); HashSet<String> wanted = new HashSet<>(); for (String key : savedProgress.keySet()) { String id = episodeParents.get(key); if (EpisodeHistory.parent(id) && !present.contains(key)) wanted.add(id); }
        if (wanted.isEmpty()) return;
        for (Item item : catalog) if (item.seriesId != null && wanted.contains(item.seriesId) && isSeriesParent(item)) parents.put(item.seriesId, item);
        // A rebuilt episode is kept only if its key reproduces the saved key exactly, its parent's
        // group matches, and the saved position is positive. Watched entries (-1) are not rebuilt.
        for (Map.Entry<String, Long> e : savedProgress.entrySet()) { String key = e.getKey(); if (present.contains(key)) continue; EpisodeHistory ep = EpisodeHistory.parse(key); Item parent = parents.get(episodeParents.get(key)); if (ep == null || parent == null || !Objects.equals(parent.group, ep.group) || e.getValue() <= 0) continue; try { Item item = new Item(ep.title, ep.group, stream(xc, "series", ep.id, ep.ext), "series"); item.parentSeries = parent; item.season = ep.season; item.episode = ep.episode; if (key.equals(profileItemKey(item))) { progress.put(item, e.getValue()); present.add(key); } } catch (Exception ignored) {} }
    }

    // Associa a série a um episódio com progresso salvo que ainda não a tinha e enfileira essa associação.
    void backfillEpisodeParent(Item item) { if (item == null || item.parentSeries == null || !EpisodeHistory.parent(item.parentSeries.seriesId)) return; String key = profileItemKey(item); Long pos = savedProgress.get(key); if (pos == null || episodeParents.containsKey(key) || EpisodeHistory.parse(key) == null) return; rememberEpisodeParent(item); JSONObject q = watchQueue(); String op = watchOpKey("progress", key); if (!q.has(op)) putWatchOp(q, "progress", key, pos, 0, true); JSONObject row = q.optJSONObject(op); if (row != null) try { row.put("series_id", episodeParents.get(key)); } catch (Exception ignored) {} profilePrefs().edit().putString(watchQueueKey(), q.toString()).apply(); saveProfileState(); }

    // Lê a série associada a uma linha de progresso.
    void readEpisodeParent(JSONObject row, Map<String, String> dest) { if (row != null && "progress".equals(row.optString("field"))) { String key = row.optString("key"), id = row.optString("series_id", ""); if (EpisodeHistory.parse(key) != null && EpisodeHistory.parent(id)) dest.put(key, id); } }

    // Reassocia favoritos/progresso ao catálogo carregado.
    void rebindWatch() {
        // Skipped while watching; the flag stays set so a later call performs the rebind.
        if (!watchRebind || watching || activeProfile == null) return;
        watchRebind = false;
        // Favorites and progress are cleared and rebuilt because they are keyed by object
        // identity, and catalog Items may have been replaced.
        favorites.clear(); progress.clear();
        restoreProfileItems(catalog);
        if (detailRows != null) restoreProfileItems(detailRows);
        restoreCloudEpisodes();
    }

    // Aplica UMA entrada da nuvem sobre os conjuntos informados.
    void readWatchRow(JSONObject r, Set<String> fav, LinkedHashMap<String, Long> hist, Set<String> done) {
        if (r == null) return; String key = r.optString("key"), field = r.optString("field"); if (!watchKeyValid(key)) return;
        long val = r.optLong("value", Long.MIN_VALUE);
        // Favorite value 1 adds and 0 removes. A missing value reads as Long.MIN_VALUE, and it and
        // any other value are ignored.
        if ("favorite".equals(field)) { if (val == 1) fav.add(key); else if (val == 0) fav.remove(key); return; }
        if (!"progress".equals(field)) return;
        // Progress values: positive stores a position, -1 marks watched and clears the position,
        // and 0 clears both.
        if (val > 0) { hist.remove(key); hist.put(key, val); done.remove(key); }
        else if (val == -1) { hist.remove(key); done.add(key); }
        else if (val == 0) { hist.remove(key); done.remove(key); }
    }

    // Envia em lote a fila de mutações pendentes do perfil ativo.
    void syncWatch() {
        if (offlineScreenOpen || dead || watchSyncBusy || !authorized() || !profilesSynced || choosingProfile || catalogGate || profileAccount == null || activeProfile == null || tenant == null || accessToken == null) return;
        // Profile, account, tenant, token and generation are captured here, and the response is
        // applied only if they still match on the main thread.
        final String activeAtStart = activeProfile, accountAtStart = profileAccount, tenantAtStart = tenant, bearer = accessToken; final long g = authGeneration;
        JSONObject q = watchQueue();
        String seedKey = profileStorage(activeAtStart + ":watch_seed_v1");
        // Seed rows use time 0 and ifAbsent, so any mutation already queued for the same field and
        // key wins. A key in both savedProgress and savedWatched produces one progress row with
        // its position; the -1 row is skipped because the op id is already taken.
        if (!profilePrefs().getBoolean(seedKey, false)) {
            // Na primeira sincronização do perfil, a cache existente entra na fila.
            for (String key : savedFavorites) putWatchOp(q, "favorite", key, 1, 0, true);
            for (Map.Entry<String, Long> p : savedProgress.entrySet()) putWatchOp(q, "progress", p.getKey(), p.getValue(), 0, true);
            for (String key : savedWatched) putWatchOp(q, "progress", key, -1, 0, true);
            profilePrefs().edit().putString(watchQueueKey(), q.toString()).putBoolean(seedKey, true).apply();
        }
        JSONArray batch = new JSONArray(); Iterator<String> keys = q.keys();
        // At most 200 rows go per request; the rest stay queued and the rescheduling below sends
        // them later. series_id is attached at send time, so parents learned after the mutation
        // was queued still go out.
        while (keys.hasNext() && batch.length() < 200) { JSONObject row = q.optJSONObject(keys.next()); if (row != null) { String parent = episodeParents.get(row.optString("key")); try { if ("progress".equals(row.optString("field")) && EpisodeHistory.parent(parent)) row.put("series_id", parent); } catch (Exception ignored) {} batch.put(row); } }
        watchSyncBusy = true;
        watchIo.execute(new SyncWatchTask(this, tenantAtStart, activeAtStart, batch, bearer, g, accountAtStart));
    }

    void saveProfileState() {
        // Nothing is stored without both an account and an active profile.
        if (profileAccount == null || activeProfile == null) return;
        org.json.JSONArray fav = new org.json.JSONArray(savedFavorites);
        org.json.JSONObject pro = new org.json.JSONObject();
        for (java.util.Map.Entry<String, Long> e : savedProgress.entrySet())
            try { pro.put(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        profilePrefs().edit().putString(profileStorage(activeProfile + ":favorites"), fav.toString())
                .putString(profileStorage(activeProfile + ":progress"), pro.toString())
                .putString(profileStorage(activeProfile + ":watched_v1"), new org.json.JSONArray(savedWatched).toString())
                .putString(profileStorage(activeProfile + ":episode_parents_v1"), new org.json.JSONObject(episodeParents).toString()).apply();
        // Every save also schedules a remote sync of the watch queue.
        scheduleWatchSync();
    }

    void restoreProfileItems(Collection<Item> items) {
        // With nothing saved there is nothing to restore, so the catalog walk is skipped.
        if (activeProfile == null || (savedFavorites.isEmpty() && savedProgress.isEmpty())) return;
        for (Item item : items) {
            String key = profileItemKey(item);
            if (savedFavorites.contains(key)) favorites.add(item);
            Long saved = savedProgress.get(key);
            if (saved != null) {
                // progress is keyed by identity, so two Item objects for the same episode key
                // could both hold a position. For items with a parent series, the other copies are
                // removed first.
                if (item.parentSeries != null) progress.keySet().removeIf(old -> old != item && key.equals(profileItemKey(old)));
                progress.put(item, saved);
            }
            if (item.episodes != null) {
                // Parent links are set on the episodes before recursing into them. The episode
                // list may include the series item itself, which is not made its own parent nor
                // walked again.
                ArrayList<Item> episodes = new ArrayList<>();
                for (Item episode : item.episodes) if (episode != item) { episode.parentSeries = item; episodes.add(episode); }
                restoreProfileItems(episodes);
            }
        }
    }

    void selectProfile(ViewerProfile selected) {
        // Until profiles are synced the selection is not applied. A sync is started instead.
        if (!profilesSynced) { syncProfiles(true); return; }
        if (!authorized()) { recoverSession(); return; }
        // Outgoing state must be saved before activeProfile changes, because saveProfileState
        // writes under the current profile's keys.
        releasePlayer(); saveProfileState(); activeProfile = selected.id; mobileDurations.clear();
        favorites.clear(); progress.clear(); savedFavorites.clear(); savedProgress.clear(); loadWatchLocal();
        try {
            org.json.JSONArray fav = new org.json.JSONArray(profilePrefs().getString(profileStorage(activeProfile + ":favorites"), "[]"));
            for (int i = 0; i < fav.length(); i++) savedFavorites.add(fav.getString(i));
            org.json.JSONObject pro = new org.json.JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":progress"), "{}"));
            Iterator<String> keys = pro.keys(); while (keys.hasNext()) {
                // Non-positive or unreadable positions are not restored.
                String key = keys.next(); long pos = pro.optLong(key, 0); if (pos > 0) savedProgress.put(key, pos);
            }
        } catch (Exception ignored) { }
        // Navigation and filters start fresh for the new profile.
        restoreProfileItems(catalog); section = 0; currentQuery = ""; categoryValue = ""; choosingProfile = false; showCatalog();
    }

    android.graphics.drawable.GradientDrawable profileSurface(int top, int bottom, int radius, int stroke) {
        android.graphics.drawable.GradientDrawable surface = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        surface.setCornerRadius(dp(radius)); surface.setStroke(dp(1), stroke); return surface;
    }

    android.graphics.drawable.RippleDrawable profileRipple(int top, int bottom, int stroke) {
        return new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(587202559),
                profileSurface(top, bottom, 16, stroke), null);
    }

    LinearLayout profileAction(String label, int ink, boolean primary, Runnable action) {
        LinearLayout content = horizontal(); content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(16), dp(10), dp(16), dp(10));
        content.setBackground(profileRipple(primary ? -13228770 : -15131094, primary ? -14672862 : -15526112, primary ? -7777739 : -13485495));
        ProfileActionIcon icon = new ProfileActionIcon(this, ink, primary ? ACCENT : -4142632);
        content.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView text = heading(label, 14); text.setPadding(dp(12), 0, dp(8), 0);
        content.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = text("\u203a", 23, primary ? ACCENT : MUTED); arrow.setPadding(0, 0, 0, 0);
        content.addView(arrow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.setContentDescription(label); content.setFocusable(true); content.setOnClickListener(v -> action.run());
        return content;
    }

    void showProfiles() {
        if (!authorized()) { recoverSession(); return; }
        // choosingProfile is set before syncing so the sync result knows to come back here.
        if (!profilesSynced) { choosingProfile = true; syncProfiles(true); return; }
        // State is saved and the player released before the views are torn down.
        releasePlayer(); saveProfileState(); choosingProfile = true; watching = details = false; detailItem = null;
        detailRows = null;
        reset(); root.setPadding(0,0,0,0);
        root.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{-14410974, -15658215, -16119026, BG}));
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout scene = vertical(); scene.setBackgroundColor(Color.TRANSPARENT); scene.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); scene.setPadding(dp(16), dp(22), dp(16), dp(24));
        // Guards against a reported width of 0, which the layout math below would receive.
        int availableDp = Math.max(1, getResources().getConfiguration().screenWidthDp);
        int canvasDp = ProfileLayout.contentWidth(availableDp);
        int columns = ProfileLayout.columns(canvasDp);
        int tileDp = ProfileLayout.tileWidth(canvasDp, columns);
        int avatarDp = ProfileLayout.avatarSize(tileDp);
        LinearLayout screen = vertical(); screen.setBackgroundColor(Color.TRANSPARENT);
        screen.setGravity(Gravity.CENTER_HORIZONTAL); scene.addView(screen, new LinearLayout.LayoutParams(dp(canvasDp), LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView logo = brandLogo(12); logo.setElevation(dp(3));
        screen.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(61)));
        TextView eyebrow = text("LIVE TEAM  /  PLAYER", 10, ACCENT); eyebrow.setLetterSpacing(.18f); eyebrow.setGravity(Gravity.CENTER);
        screen.addView(eyebrow, margin(-1, -2, 0, 10, 0, 0));
        TextView titleView = heading("Quem está assistindo?", 27); titleView.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)); titleView.setGravity(Gravity.CENTER);
        screen.addView(titleView, margin(-1, -2, 0, 14, 0, 0));
        TextView subtitle = text("Escolha um perfil para continuar.", 14, MUTED); subtitle.setGravity(Gravity.CENTER);
        screen.addView(subtitle, margin(-1, -2, 0, 2, 0, 22));
        LinearLayout profileHeader = horizontal(); profileHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView section = text("SEUS PERFIS", 10, -4932148); section.setLetterSpacing(.13f); section.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        profileHeader.addView(section, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView count = text(profiles.size() + " de 5", 11, MUTED);
        profileHeader.addView(count); screen.addView(profileHeader, margin(-1, -2, 4, 0, 4, 8));
        // Profiles are laid out in rows of `columns` tiles; the last row may be shorter.
        for (int i = 0; i < profiles.size(); i += columns) {
            LinearLayout row = horizontal(); row.setBackgroundColor(Color.TRANSPARENT); row.setGravity(Gravity.CENTER);
            for (int j = i; j < Math.min(i + columns, profiles.size()); j++) {
                ViewerProfile profile = profiles.get(j); boolean current = profile.id.equals(activeProfile);
                LinearLayout tile = vertical(); tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(5), dp(10), dp(5), dp(8)); tile.setElevation(dp(2));
                tile.setBackground(profileRipple(current ? -13359070 : -14670027, -15460061, current ? -4230332 : -13287600));
                FrameLayout profileAvatar = new FrameLayout(this);
                // floorMod maps any stored color, including negative values, onto the palette. For
                // example, -1 gives index 5.
                int color = PROFILE_COLORS[Math.floorMod(profile.color, PROFILE_COLORS.length)];
                android.graphics.drawable.GradientDrawable avatar = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{color, -14932683});
                avatar.setCornerRadius(dp(17)); avatar.setStroke(dp(1), 1174405119); profileAvatar.setBackground(avatar); profileAvatar.setClipToOutline(true);
                profileAvatar.addView(new ProfileFace(this, color), new FrameLayout.LayoutParams(-1, -1));
                tile.addView(profileAvatar, new LinearLayout.LayoutParams(dp(avatarDp), dp(avatarDp)));
                TextView nameText = heading(profile.name, 14); nameText.setGravity(Gravity.CENTER); nameText.setMaxLines(2); nameText.setEllipsize(android.text.TextUtils.TruncateAt.END); nameText.setMinHeight(dp(37));
                tile.addView(nameText, margin(-1, -2, 0, 5, 0, 0));
                TextView badge = text(current ? "Último perfil" : " ", 10, current ? ACCENT : -7891800); badge.setPadding(0, 0, 0, 0); badge.setGravity(Gravity.CENTER);
                tile.addView(badge, new LinearLayout.LayoutParams(-1, -2)); tile.setContentDescription("Selecionar perfil " + profile.name + (current ? ", último perfil utilizado" : "")); tile.setFocusable(true);
                tile.setOnClickListener(v -> selectProfile(profile));
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(tileDp), LinearLayout.LayoutParams.WRAP_CONTENT); tileParams.setMargins(dp(4), 0, dp(4), dp(10));
                row.addView(tile, tileParams);
            }
            screen.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        // At most five profiles. The add action is hidden at the limit.
        if (profiles.size() < 5) screen.addView(profileAction("Adicionar perfil", 0, true, () -> editProfile(null)), margin(-1, -2, 4, 4, 4, 0));
        LinearLayout meter = horizontal(); meter.setGravity(Gravity.CENTER_VERTICAL); meter.setPadding(dp(4), dp(3), dp(4), dp(3));
        LinearLayout bars = horizontal();
        // One bar per possible profile slot, filled for each slot in use.
        for (int value = 0; value < 5; value++) {
            View bar = new View(this); bar.setBackground(round(value < profiles.size() ? ACCENT : -13551287, 3));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, dp(4), 1); barParams.setMargins(0, 0, dp(4), 0);
            bars.addView(bar, barParams);
        }
        meter.addView(bars, new LinearLayout.LayoutParams(0, -2, 1)); TextView usage = text("At\u00e9 5 perfis \u2022 " + profiles.size() + " em uso", 11, MUTED); meter.addView(usage);
        screen.addView(meter, margin(-1, -2, 4, 10, 4, 16));
        screen.addView(profileAction("Gerenciar perfis", 1, false, () -> {
            ArrayList<String> managedNames = new ArrayList<>(); for (ViewerProfile profile : profiles) managedNames.add(profile.name);
            premiumPicker("Gerenciar perfis", "Escolha o perfil que deseja editar", managedNames, null, -1, index -> { if (index >= 0 && index < profiles.size()) editProfile(profiles.get(index)); });
        }), margin(-1, -2, 4, 0, 4, 0));
        screen.addView(profileAction("Sair da conta", 2, false, () -> logoutManaged("")), margin(-1, -2, 4, 10, 4, 0));
        scroll.addView(scene, new android.widget.FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void editProfile(ViewerProfile existing) {
        LinearLayout form = vertical(); form.setPadding(dp(20), dp(10), dp(20), dp(6));
        EditText name = field("Nome do perfil", android.text.InputType.TYPE_CLASS_TEXT);
        name.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(24) });
        if (existing != null) name.setText(existing.name);
        form.addView(name, new LinearLayout.LayoutParams(-1,dp(53))); form.addView(text("Cor do avatar",14,MUTED));
        LinearLayout colors = horizontal();
        // A new profile defaults to the next palette entry by count, wrapping after six.
        final int[] selected = {existing == null ? profiles.size() % PROFILE_COLORS.length : Math.floorMod(existing.color, PROFILE_COLORS.length)};
        for (int i = 0; i < PROFILE_COLORS.length; i++) { final int index = i;
                TextView color = text(i == selected[0] ? "✓" : "",18,WHITE); color.setGravity(Gravity.CENTER); color.setBackground(round(PROFILE_COLORS[i],14));
                LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(0,dp(43),1); colorParams.setMargins(dp(3),0,dp(3),0); colors.addView(color, colorParams);
                color.setOnClickListener(v -> { selected[0] = index; for (int j=0;j<colors.getChildCount();j++) ((TextView)colors.getChildAt(j)).setText(j==index?"✓":""); }); }
        form.addView(colors); AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Novo perfil" : "Editar perfil").setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", null);
        // Deletion is offered only when another profile would remain.
        if (existing != null && profiles.size() > 1) builder.setNeutralButton("Excluir", (d, w) -> new AlertDialog.Builder(this)
                .setTitle("Excluir " + existing.name + "?").setMessage("Este perfil será removido de todos os dispositivos da conta.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir", (dd, ww) -> { java.util.ArrayList<ViewerProfile> next = new java.util.ArrayList<>(profiles); next.removeIf(p -> p.id.equals(existing.id)); commitProfiles(next, () -> { profilePrefs().edit().remove(profileStorage(existing.id + ":favorites")).remove(profileStorage(existing.id + ":progress")).apply(); showProfiles(); }); }).show());
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nextName = name.getText().toString().trim();
            if (nextName.isEmpty()) { name.setError("Informe um nome"); return; }
            // Names must be unique ignoring case. The edited profile is not compared with itself.
            for (ViewerProfile p : profiles) if ((existing == null || !p.id.equals(existing.id)) && p.name.equalsIgnoreCase(nextName)) { name.setError("Nome já utilizado"); return; }
            java.util.ArrayList<ViewerProfile> updated = new java.util.ArrayList<>();
            // The edited profile is replaced by a new instance with the same id, so the list keeps
            // its order.
            for (ViewerProfile p : profiles) updated.add(existing != null && p.id.equals(existing.id) ? new ViewerProfile(p.id, nextName, selected[0]) : p);
            // The five-profile limit is checked again at save time. At the limit, the click does
            // nothing.
            if (existing == null) { if (updated.size() >= 5) return; updated.add(new ViewerProfile(UUID.randomUUID().toString(), nextName, selected[0])); }
            commitProfiles(updated, () -> { dialog.dismiss(); showProfiles(); });
        }));
        dialog.show();
    }

    void syncWatchRequest(String tenant, String profile, JSONArray changes, String token, long gen, String pendingSession) {
        try { JSONArray rows = new JSONObject(authRequest("/rest/v1/rpc/player_sync_watch", "POST",
                obj("p_tenant", tenant, "p_profile", profile, "p_changes", changes), token)).getJSONArray("rows");
            handler.post(() -> {
                watchSyncBusy = false;
                // Runs on the main thread after the network call. The busy flag is cleared first,
                // so it is cleared even when the result is dropped. Results are discarded if the
                // generation, account or active profile changed while the request was in flight,
                // or if the offline or profile screen is up.
                if (offlineScreenOpen || dead || gen != authGeneration || !Objects.equals(profile, activeProfile)
                        || !Objects.equals(pendingSession, profileAccount) || choosingProfile) return;
                JSONObject remaining = watchQueue();
                // Drop a queued change only if its time and value still equal what was sent. A
                // newer local edit to the same key stays queued for the next sync.
                for (int i = 0; i < changes.length(); i++) { JSONObject change = changes.optJSONObject(i); if (change == null) continue;
                    String key = watchOpKey(change.optString("field"), change.optString("key")); JSONObject current = remaining.optJSONObject(key);
                    if (current != null && current.optLong("time") == change.optLong("time") && current.optLong("value") == change.optLong("value")) remaining.remove(key); }
                profilePrefs().edit().putString(watchQueueKey(), remaining.toString()).apply();
                Set<String> nextFavorites = new HashSet<>(); Set<String> nextWatched = new HashSet<>(); LinkedHashMap<String, Long> nextProgress = new LinkedHashMap<>();
                Map<String, String> nextParents = new HashMap<>(episodeParents);
                // Server rows are read from last to first. The still-pending local changes are
                // read after them.
                for (int i = rows.length() - 1; i >= 0; i--) { JSONObject row = rows.optJSONObject(i); readWatchRow(row, nextFavorites, nextProgress, nextWatched); readEpisodeParent(row, nextParents); }
                Iterator<String> keys = remaining.keys();
                while (keys.hasNext()) { JSONObject row = remaining.optJSONObject(keys.next()); readWatchRow(row, nextFavorites, nextProgress, nextWatched); readEpisodeParent(row, nextParents); }
                // Parent links are kept only for keys that still have progress.
                nextParents.keySet().retainAll(nextProgress.keySet());
                // State, storage and views are touched only when the merged result differs from
                // what is held now.
                boolean changed = !nextFavorites.equals(savedFavorites) || !nextProgress.equals(savedProgress)
                        || !nextWatched.equals(savedWatched) || !nextParents.equals(episodeParents);
                if (changed) {
                    episodeParents.clear(); episodeParents.putAll(nextParents);
                    savedFavorites.clear(); savedFavorites.addAll(nextFavorites);
                    savedProgress.clear(); savedProgress.putAll(nextProgress);
                    savedWatched.clear(); savedWatched.addAll(nextWatched); watchRebind = true;
                    saveProfileState();
                    // The screen is not rebuilt while playing or on a details page. watchRebind
                    // stays set for the next rebind.
                    if (!watching && !details) { rebindWatch(); if (section == 0 || section == 4) refresh(); }
                }
                // Changes made during the request, or left unconfirmed, trigger another sync.
                if (remaining.length() > 0) scheduleWatchSync();
            });
        } catch (Exception ignored) { handler.post(() -> watchSyncBusy = false);
        }
    }

    // Positions in the first 5 s are not kept; the last 8 s mark the item as watched.
    void recordPosition(Item item, long position, long duration) {
        if (activeProfile == null || item.kind.equals("live") || duration <= 0) return;
        String key = profileItemKey(item); mobileDurations.put(key, duration);
        while (mobileDurations.size() > 300) mobileDurations.remove(mobileDurations.keySet().iterator().next());
        String previousParent = episodeParents.get(key); rememberEpisodeParent(item);
        // Resume points are kept strictly between 5 s and 8 s before the end. For a 60 000 ms
        // item, that is 5 001 to 51 999 ms.
        if (position > 5_000 && position < duration - 8_000) {
            Long previous = savedProgress.get(key); progress.put(item, position);
            // Remove before put so the key moves to the end of insertion order. The 300-entry trim
            // below then drops the least recently updated key first.
            savedProgress.remove(key); savedProgress.put(key, position);
            // Queue a change when the position moved, the parent series changed, or the key was
            // marked watched. The watched check removes the key as a side effect, but the
            // short-circuit skips it when an earlier test is true, so the next line removes it
            // again.
            if (!Objects.equals(previous, position) || !Objects.equals(previousParent, episodeParents.get(key)) || savedWatched.remove(key)) queueWatch("progress", key, position);
            savedWatched.remove(key);
            while (savedProgress.size() > 300) savedProgress.remove(savedProgress.keySet().iterator().next());
        } else if (position >= Math.max(5_000, duration - 8_000)) {
            progress.remove(item); savedProgress.remove(key);
            // -1 is queued as the watched marker, and only the first time the key enters
            // savedWatched.
            if (savedWatched.add(key)) queueWatch("progress", key, -1);
        }
    }

    void header(){
        LinearLayout bar = horizontal();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.live_team_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(logo, new LinearLayout.LayoutParams(dp(83), dp(46)));
        View spacer = new View(this);
        bar.addView(spacer, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button downloads = button("↓", this::launchOffline);
        downloads.setContentDescription("Meus downloads");
        bar.addView(downloads, margin(dp(44), dp(38), 0, 0, 6, 0));
        Button account = button(profileName() + "  ▾", () -> {
            ArrayList<String> choices = new ArrayList<>(Arrays.asList("Trocar perfil",
                    "Gerenciar perfis", "Minha lista", "Outros conteúdos",
                    "Atualizar catálogo", "Sair da conta", "Fechar aplicativo",
                    "Diagnóstico das capas", "Ordem das categorias"));
            premiumPicker("Sua conta", "Personalize sua experiência", choices, null, -1, n -> {
                // These indices follow the order of the choices list above. "Minha lista" (2)
                // opens section 4 and "Outros conteúdos" (3) opens section 5, so reordering the
                // list means updating this mapping.
                if (n == 8) chooseCategoryOrder();
                else if (n == 7) showCoverDiagnostics();
                else if (n == 6) closeApplication();
                else if (n == 5) logoutManaged("");
                else if (n == 0 || n == 1) { showProfiles(); syncProfiles(true); }
                else if (n == 4) { if (activeConfig!=null && authorized() && !catalogLoading){ forceCatalog=true; loadManaged(activeConfig, authGeneration); } }
                else navigate(n == 2 ? 4 : 5);
            });
        });
        bar.addView(account, new LinearLayout.LayoutParams(-2, dp(38)));
        root.addView(bar, margin(-1, dp(52), 0, 0, 0, 4));
    }

    boolean categoriesAlphabetical() {
        return getSharedPreferences("lt_display_options",MODE_PRIVATE).getBoolean("categories_az", false);
    }

    MobileCategoryIndex<Item> categoryIndex() {
        // The cached indexes are dropped whenever the catalog run or the catalog size changes, so
        // a reload never shows stale categories.
        if (mobileCategoriesRun != catalogRun || mobileCategoriesSize != catalog.size()) {
            mobileCategories.clear(); mobileCategoriesRun = catalogRun; mobileCategoriesSize = catalog.size();
        }
        // The favorites section is rebuilt on every call because toggling a favorite changes it
        // without changing the run or size.
        if (section == 4) return new MobileCategoryIndex<>(favorites, x -> x.group, x -> x.categoryRank);
        MobileCategoryIndex<Item> result = mobileCategories.get(section);
        if (result == null) { result = new MobileCategoryIndex<>(browseSource(), x -> x.group, x -> x.categoryRank); mobileCategories.put(section, result); }
        return result;
    }

    List<String> orderedCategoryNames(Collection<Item> source) {
        return categoryIndex().names(categoriesAlphabetical());
    }

    /**
     * A size of -1 never equals catalog.size(), so the next categoryIndex() call always rebuilds.
     */
    void clearMobileCategoryIndex() { mobileCategories.clear(); mobileCategoriesRun = -1; mobileCategoriesSize = -1; }

    void chooseCategoryOrder() {
        ArrayList<String> options = new ArrayList<>(Arrays.asList("Ordem padrão da lista", "Ordem alfabética (A–Z)"));
        premiumPicker("Ordem das categorias", "Escolha como organizar as categorias", options, null,
                categoriesAlphabetical() ? 1 : 0, n -> {
                    // The index cache is not cleared because names() takes the alphabetical flag
                    // on every call.
                    getSharedPreferences("lt_display_options", MODE_PRIVATE).edit().putBoolean("categories_az", n == 1).apply();
                    catalogPage = 0; refresh();
                });
    }

    void navigate(int next) {
        // The search field is cleared before removeCallbacks because setText("") fires the
        // TextWatcher, which posts filterTask again. Cancelling afterwards drops that stray
        // refresh, so navigation leaves no pending one.
        mobileDeferred.clear(); catalogPage = 0; catalogGrid = false; section = next; categoryValue = ""; currentQuery=""; if(search!=null)search.setText(""); handler.removeCallbacks(filterTask); updateCategories(); refresh(); if(homeScroll!=null)homeScroll.scrollTo(0,0);
    }

    void drawNav(){
        navBar.removeAllViews(); String[] labels={"Início","Ao vivo","Filmes","Séries","Perfil"};
        // Cell 4 is the profile hub, not section 4 (favorites), so it is never shown as selected.
        for(int i=0;i<labels.length;i++){ final int n=i; boolean selected=section==i&&i!=4; LinearLayout cell=vertical(); cell.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(selected?0xFF211E26:BG,14),null)); cell.setGravity(Gravity.CENTER); int color=selected?ACCENT:MUTED;
            if(i==4){ TextView avatar=heading(MobileSixPolicy.initials(profileName()),14); avatar.setGravity(Gravity.CENTER); avatar.setBackground(round(0xFF33251D,20)); cell.addView(avatar,new LinearLayout.LayoutParams(dp(26),dp(26))); }
            else { View ic=new LineIcon(i,color); cell.addView(ic,new LinearLayout.LayoutParams(dp(23),dp(23))); }
            TextView label=text(labels[i],10,color); label.setPadding(0,dp(4),0,0); label.setGravity(Gravity.CENTER); cell.addView(label); cell.setContentDescription(labels[i]); cell.setFocusable(true); cell.setSelected(selected); cell.setOnClickListener(v->{ if(n==4) mobileProfileHub(); else navigate(n); }); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(63),1); p.setMargins(dp(2),dp(4),dp(2),dp(5)); navBar.addView(cell,p); }
    }
    void showCatalog(){
        // An unauthorized session or missing profile leaves early, before the current screen is
        // reset.
        if(!authorized()){recoverSession(); return;} if(activeProfile==null){showProfiles();return;} choosingProfile=false; watching=false; details=false; detailRows=null; detailItem=null; renewOfflineGrant(); rebindWatch(); restoreCloudEpisodes(); scheduleWatchSync(); reset(); header();
        // The saved query is restored before the TextWatcher is attached on a later line, so
        // rebuilding the screen does not schedule an extra filter pass.
        screenHeading=heading("",25); root.addView(screenHeading); LinearLayout filters=horizontal(); search=field("Buscar no catálogo",InputType.TYPE_CLASS_TEXT); search.setText(currentQuery); filters.addView(search,new LinearLayout.LayoutParams(0,dp(45),1));
        filterButton=button("Categorias", this::chooseCategory); filters.addView(filterButton, margin(-2,dp(45),8,0,0,0)); root.addView(filters,margin(-1,-2,0,4,0,6));
        status=text("",12,MUTED); root.addView(status); catalogRetry=button("Atualizar catálogo", ()->{ if(activeConfig!=null&&authorized()&&!catalogLoading){forceCatalog=true; loadManaged(activeConfig,authGeneration);} }); catalogRetry.setVisibility(View.GONE); root.addView(catalogRetry,margin(-1,dp(44),0,4,0,8));
        homeScroll=new ScrollView(this); homeScroll.setVerticalScrollBarEnabled(false); homeScroll.setOnScrollChangeListener((v,x,y,ox,oy)->scheduleMobileArtwork()); homeRows=vertical(); homeScroll.addView(homeRows); root.addView(homeScroll,new LinearLayout.LayoutParams(-1,0,1));
        // The index is bounds-checked because shown may change between layout and the click. A
        // long press refreshes so the favorites section updates at once.
        list=new GridView(this); columns=MobileSixPolicy.columns(getResources().getConfiguration().screenWidthDp); list.setNumColumns(columns); list.setVerticalSpacing(dp(12)); list.setHorizontalSpacing(dp(10)); list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); list.setVerticalScrollBarEnabled(false); list.setOnItemClickListener((p,v,idx,id)->{if(idx>=0&&idx<shown.size())open(shown.get(idx));}); list.setOnItemLongClickListener((p,v,idx,id)->{if(idx>=0&&idx<shown.size())toggleFavorite(shown.get(idx)); refresh(); return true;}); root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        View line=new View(this); line.setBackgroundColor(0xFF24262B); root.addView(line,new LinearLayout.LayoutParams(-1,dp(1))); navBar=horizontal(); root.addView(navBar,new LinearLayout.LayoutParams(-1,dp(72)));
        // Each keystroke cancels the pending filterTask, so only the last edit within 250 ms
        // refreshes the list.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ currentQuery=s.toString(); handler.removeCallbacks(filterTask); handler.postDelayed(filterTask,250);} public void afterTextChanged(Editable e){}});
        updateCategories(); refresh();
    }
    /**
     * Sections are 0 all, 1 live, 2 movie, 3 series, 4 favorites and 5 other. kind must be
     * non-null for sections 1–3 and 5.
     */
    boolean matchesSection(Item x){ return section==0||(section==1&&x.kind.equals("live"))||(section==2&&x.kind.equals("movie"))||(section==3&&x.kind.equals("series"))||(section==4&&favorites.contains(x))||(section==5&&x.kind.equals("other")); }
    /**
     * When add() returns false the item was already present, so this call removes it instead. The
     * queued value 1 or 0 is the new state.
     */
    void toggleFavorite(Item item){ if(activeProfile==null)return; String key=profileItemKey(item); if(!favorites.add(item)){favorites.remove(item);savedFavorites.remove(key);} else savedFavorites.add(key); queueWatch("favorite",key,savedFavorites.contains(key)?1:0); saveProfileState(); Toast.makeText(this,favorites.contains(item)?"Adicionado à minha lista":"Removido da minha lista",Toast.LENGTH_SHORT).show(); }

    void updateCategories(){ if(filterButton!=null) filterButton.setText("Categorias  ▾"); }

    void chooseCategory(){
        if(!authorized()||catalogGate||watching||details)return;
        MobileCategoryIndex<Item> index=categoryIndex();
        ArrayList<String> names=new ArrayList<>(); names.add("Todas as categorias"); names.addAll(index.names(categoriesAlphabetical()));
        // The counts are copied so the "all categories" total is added without touching the
        // index's own map. A category literally named "Todas as categorias" would show the total
        // instead of its own count.
        Map<String,Integer> counts=new HashMap<>(index.counts); counts.put(names.get(0), index.total);
        int selectedSection=section; long run=catalogRun; String profile=activeProfile;
        // No category selected, or one missing from the list (indexOf gives -1), both preselect
        // row 0.
        premiumPicker("Categorias","Encontre sua próxima escolha",names,counts,categoryValue.isEmpty()?0:Math.max(0,names.indexOf(categoryValue)),n->{
            // The choice is dropped if the section, catalog run or profile changed while the
            // dialog was open, so it never filters a different list.
            if(!authorized()||section!=selectedSection||run!=catalogRun||!Objects.equals(profile,activeProfile))return;
            categoryValue=n==0?"":names.get(n); catalogGrid=true; updateCategories(); refresh();
        });
    }

    interface Choice { void select(int selected); }

    void premiumPicker(String title, String subtitle, ArrayList<String> names, Map<String,Integer> counts, int selected, Choice callback){
        Dialog dialog=new Dialog(this); LinearLayout body=vertical(); body.setBackground(round(0xFF141720,24)); body.setPadding(dp(18),dp(13),dp(18),dp(18));
        LinearLayout header=horizontal(); TextView h=heading(title,24); header.addView(h,new LinearLayout.LayoutParams(0,-2,1)); Button close=button("✕", dialog::dismiss); header.addView(close,new LinearLayout.LayoutParams(dp(42),dp(42))); body.addView(header);
        body.addView(text(subtitle,13,MUTED)); EditText filter=field("Buscar "+title.toLowerCase(Locale.ROOT),InputType.TYPE_CLASS_TEXT); body.addView(filter,margin(-1,dp(48),0,9,0,10));
        ListView choices=new ListView(this); choices.setDivider(null); choices.setVerticalScrollBarEnabled(false); body.addView(choices,new LinearLayout.LayoutParams(-1,0,1));
        // Names are normalized once with seriesKey, so the typed filter and the names compare
        // under the same normalization.
        ArrayList<Integer> visible=new ArrayList<>(); ArrayList<String> searchKeys=new ArrayList<>(names.size()); for(String name:names)searchKeys.add(seriesKey(name));
        BaseAdapter adapter=new BaseAdapter(){public int getCount(){return visible.size();} public Object getItem(int i){return names.get(visible.get(i));} public long getItemId(int i){return visible.get(i);} public View getView(int i,View old,ViewGroup parent){int n=visible.get(i); boolean active=n==selected; LinearLayout row=horizontal(); row.setPadding(dp(12),dp(11),dp(12),dp(11)); row.setBackground(round(active?0xFF343142:0xFF1C202B,12)); LinearLayout col=vertical(); col.setBackgroundColor(0); TextView label=text(names.get(n),15,WHITE); label.setPadding(0,0,0,0); col.addView(label); if(counts!=null&&counts.containsKey(names.get(n)))col.addView(text(number(counts.get(names.get(n)))+" conteúdos",11,MUTED)); row.addView(col,new LinearLayout.LayoutParams(0,-2,1)); row.addView(text(active?"✓":"›",18,active?ACCENT:MUTED)); LinearLayout wrap=vertical(); wrap.setBackgroundColor(0); wrap.addView(row,margin(-1,-2,0,0,0,7)); return wrap;}};
        Runnable update=()->{String q=seriesKey(filter.getText().toString()); visible.clear(); for(int i=0;i<names.size();i++){ if(q.isEmpty()||searchKeys.get(i).contains(q))visible.add(i); } adapter.notifyDataSetChanged();};
        choices.setAdapter(adapter); update.run(); filter.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){update.run();} public void afterTextChanged(Editable e){}});
        // The callback gets the index into names, not the filtered row position. With filter text,
        // row 0 may map to name 5.
        choices.setOnItemClickListener((p,v,n,id)->{int choice=visible.get(n); dialog.dismiss(); callback.select(choice);});
        // The height is min(650dp, 82% of the screen). For example, 2000 px tall gives 1640 px,
        // capped at dp(650).
        dialog.setContentView(body); Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setGravity(Gravity.BOTTOM); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);} body.setFocusableInTouchMode(true); body.requestFocus(); dialog.show(); if(w!=null)w.setLayout(-1,Math.min(dp(650),getResources().getDisplayMetrics().heightPixels*82/100));
    }

    static String artUrl(String candidate, String base){
        // A blank value or the literal text "null" counts as no artwork.
        if(candidate==null||candidate.trim().isEmpty()||candidate.equalsIgnoreCase("null"))return null;
        try{
            // HTML-escaped ampersands are unescaped before the URL is parsed.
            String value=candidate.trim().replace("&amp;","&");
            if(value.startsWith("http://")||value.startsWith("https://"))return valid(value).toExternalForm();
            // A relative value is resolved against base. Any parse or validation exception yields
            // null.
            return valid(base==null?value:new URL(new URL(base),value).toExternalForm()).toExternalForm();
        }catch(Exception e){ return null; }
    }

    static InputStream imageConnection(String url) throws Exception {
        URL u=valid(url);
        // Redirects are followed by hand so that an https source is never downgraded to http.
        for(int n=0;n<=4;n++){
            HttpURLConnection c=(HttpURLConnection)u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept","image/*");
            c.setRequestProperty("User-Agent","LIVE TEAM Player Android");
            int code;
            // If no status code can be read, the connection is released before the error is
            // rethrown.
            try { code=c.getResponseCode(); } catch(Exception e){ c.disconnect(); throw e; }
            if(code==301||code==302||code==303||code==307||code==308){
                String destination=c.getHeaderField("Location");
                c.disconnect();
                // The loop makes at most five requests, n = 0..4. A redirect on the fifth (n == 4)
                // fails instead of being followed, so at most four redirects are honoured.
                if(destination==null||n==4) throw new IOException();
                URL next=valid(new URL(u,destination).toExternalForm());
                // A redirect from https to any other scheme is refused. Going from http to https
                // is still allowed.
                if(u.getProtocol().equals("https") && !next.getProtocol().equals("https")) throw new IOException();
                u=next;
                continue;
            }
            // A declared length above 5,000,000 bytes is rejected. An unknown length (-1) passes
            // this check.
            if(code<200||code>=300||c.getContentLength()>5_000_000){c.disconnect();throw new IOException();}
            try {
                // Closing the returned stream also disconnects. Callers must close it, or the
                // connection stays open.
                return new FilterInputStream(c.getInputStream()){ public void close()throws IOException{ try{super.close();}finally{c.disconnect();} } };
            } catch(Exception e){ c.disconnect(); throw e; }
        }
        throw new IOException();
    }

    /**
     * Only waiting tasks are removed. Tasks already running finish, but their pending waiters have
     * been cleared.
     */
    void clearArtQueue(){ boundSeries.clear(); boundSeriesCover.clear(); artPending.clear(); artFailures.clear(); artIo.getQueue().clear(); seriesArtIo.getQueue().clear(); }

    void artwork(ImageView image,String candidate){ drawArtwork(image,Collections.singletonList(candidate),false); }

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
      fallbackCoverIo.execute(new ExternalCoverTask(this, g, run, title, year, auth, tenantId, item, key));
    } catch (RejectedExecutionException ignored) {
      item.externalCoverLoading = false;
    }
  }

  void lookupExternalCover(long g, long run, String title, String year, String auth, String tenantId, Item item, String key) {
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
        handler.post(new ApplyExternalCoverTask(this, item, g, run, tmdbState, found, key, tmdb));
      }
  void applyExternalCover(Item item, long g, long run, String tmdbMessage, String poster, String key, JSONObject tmdbResult) {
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
      } else if (retry < ART_MAX_RETRIES) {
        handler.postDelayed(new EnqueueArtworkTask(this, url, waiter, g, retry), 3100);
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
      artIo.execute(new LoadArtworkTask(this, url, g, retry));
    } catch (RejectedExecutionException ignored) {
      // The pending entry must go, or the retried call would join a waiter list that no task will
      // ever drain. Delays run 250, 400, 550 and so on up to 1000 ms, and the request is dropped
      // after 30 retries.
      artPending.remove(url);
      if (retry < 30) {
        handler.postDelayed(new RetryArtworkTask(this, url, waiter, g, retry), 250 + Math.min(retry, 5) * 150L);
      }
    }
  }
    /**
     * This is seven days in milliseconds, 604,800,000.
     */
    private static final long ART_NETWORK_TTL = 7L * 24 * 60 * 60 * 1000;
    private static final int ART_MAX_RETRIES = 2;

    void retryEnqueueArtwork(final String key, final ArtWaiter w, final long g, final int retry) {
        enqueueArtwork(key, w, g, retry + 1);
    }

    void loadArtworkAsync(final String key, final long g, final int retry) {
        // Any exception or OutOfMemoryError during load becomes a null bitmap, which is then
        // handled as a failure on the main thread.
        Bitmap decoded = null;
        try {
            decoded = loadArtworkBitmap(key);
        } catch (Exception | OutOfMemoryError ignored) {
        }
        final Bitmap ready = decoded;
        handler.post(() -> {
            // Results are dropped if the activity is gone or the auth generation changed since the
            // load started, so artwork from a previous login never reaches the screen.
            if (dead || g != authGeneration) return;
            // The pending list is removed before the waiters are handled, so each key's waiters
            // are resolved once, and a new request for the same key starts a fresh load.
            ArrayList<ArtWaiter> waiters = artPending.remove(key);
            if (waiters == null) return;
            if (ready != null) {
                artCache.put(key, ready);
                artFailures.remove(key);
                for (ArtWaiter waiter : waiters) {
                    ImageView view = waiter.view.get();
                    // If the view has been collected or the bitmap fails acceptableArt, the waiter
                    // moves on to its next candidate URL.
                    if (view != null && acceptableArt(ready, waiter.strictPortrait())) {
                        applyArtwork(view, waiter.tag, ready, waiter.strictPortrait());
                    } else {
                        nextArtwork(waiter, g);
                    }
                }
            } else {
                // The failure map is capped by clearing all of it once it holds more than 1024
                // keys.
                if (artFailures.size() > 1024) artFailures.clear();
                artFailures.put(key, SystemClock.elapsedRealtime());
                for (ArtWaiter waiter : waiters) {
                    // Waiters that artVisible rejects get no fallback and no retry.
                    if (!artVisible(waiter)) continue;
                    // Remaining candidate URLs are tried before the same key is retried.
                    if (waiter.candidate + 1 < waiter.urls.size()) {
                        nextArtwork(waiter, g);
                        continue;
                    }
                    // A key is retried at most ART_MAX_RETRIES times, 3.1 s apart. The retry count
                    // goes up in retryEnqueueWaiter, so attempts 0, 1 and 2 run before the waiter
                    // falls back.
                    if (retry < ART_MAX_RETRIES) {
                        handler.postDelayed(new RetryWaiterTask(this, key, waiter, g, retry),
                                3100L);
                    } else {
                        nextArtwork(waiter, g);
                    }
                }
            }
        });
    }

    void retryEnqueueWaiter(final String key, final ArtWaiter waiter, final long g,
                                    final int retry) {
        enqueueArtwork(key, waiter, g, retry + 1);
    }

    /**
     * The file name is the URL-safe Base64 of the key's SHA-256 digest. 32 bytes encode to 43
     * characters with no '+', '/' or '=', so the name is "ltart-" plus 43 characters plus ".img".
     */
    File artFile(String key) throws Exception {
        String digest = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                        .digest(key.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new File(getCacheDir(), "ltart-" + digest + ".img");
    }

    Bitmap loadArtworkBitmap(String key) throws Exception {
        File cached = artFile(key);
        // A disk copy is used only if it is under 7 days old and under 5,000,000 bytes. Otherwise
        // the image is fetched again.
        if (cached.isFile()
                && System.currentTimeMillis() - cached.lastModified() < ART_NETWORK_TTL
                && cached.length() < 5000000L) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cached.getAbsolutePath(), bounds);
            // A file with unusable bounds is deleted and the load fails with an exception. It does
            // not fall through to the network.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 20000 || bounds.outHeight > 20000) {
                cached.delete();
                throw new IOException("Invalid artwork");
            }
            // The sample size doubles until the image fits 850x1000. Example: 3000x4000 needs
            // sample 4, which gives 750x1000.
            int sample = 1;
            while (bounds.outWidth / sample > 850
                    || bounds.outHeight / sample > 1000) sample *= 2;
            bounds.inSampleSize = sample;
            bounds.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(cached.getAbsolutePath(), bounds);
            if (b != null) {
                // Touching the file makes it recent, so the mtime-ordered eviction in cacheArtwork
                // treats it as recently used.
                cached.setLastModified(System.currentTimeMillis());
                return b;
            }
        }
        // This is reached when there is no usable disk copy or it failed to decode.
        try (InputStream in = imageConnection(key)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                // Downloads stop past 5,000,000 bytes or when the thread is interrupted, which
                // matches the disk-cache size limit.
                if (Thread.currentThread().isInterrupted() || out.size() + read > 5000000)
                    throw new IOException();
                out.write(chunk, 0, read);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // Bad dimensions from the network return null rather than throwing. The caller treats
            // both the same.
            if (o.outWidth <= 0 || o.outHeight <= 0 || o.outWidth > 20000 || o.outHeight > 20000) return null;
            o.inSampleSize = 1;
            while (o.outWidth / o.inSampleSize > 850 || o.outHeight / o.inSampleSize > 1000)
                o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // Only bytes that decoded are written to disk. The full downloaded bytes are stored,
            // not the downsampled bitmap.
            if (b != null) {
                byte[] original = data;
                try {
                    // With one worker, a 12-slot queue and DiscardPolicy, writes beyond the queue
                    // are dropped silently. That image is then fetched again next time.
                    artDisk.execute(() -> cacheArtwork(cached, original));
                } catch (RejectedExecutionException ignored) {
                }
            }
            return b;
        }
    }

    /**
     * Synchronized so that a write and the eviction scan never overlap another write.
     */
    synchronized void cacheArtwork(File cached, byte[] data) {
        if (dead || Thread.currentThread().isInterrupted()) return;
        // A unique temp name keeps partial writes out of the final name. The rename publishes only
        // a complete file.
        File tmp = new File(cached.getPath() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            // An oversized or unrenamed temp file is removed rather than left in the cache
            // directory.
            if (tmp.length() > 5000000L || !tmp.renameTo(cached)) tmp.delete();
            File[] files = getCacheDir().listFiles((dir, name) ->
                    name.startsWith("ltart-") && name.endsWith(".img"));
            if (files == null) return;
            long total = 0;
            for (File f : files) total += f.length();
            // Eviction starts above 80 MiB and trims down to 64 MiB, so it does not run again on
            // every write near the limit.
            if (total <= 80L * 1024 * 1024) return;
            // Evict the least recently used files until the cache is back under its lower bound.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File f : files) {
                if (total <= 64L * 1024 * 1024) break;
                long size = f.length();
                // The total drops only for files that were actually deleted.
                if (f.delete()) total -= size;
            }
        } catch (Exception ignored) {
            tmp.delete();
        }
    }

    LinearLayout channelRow(Item item) {
        LinearLayout row = horizontal();
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(0xFF191B23, 9), null));
        row.setPadding(dp(12), dp(10), dp(12), dp(10));

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(round(0xFF20222B, 6));
        logo.setPadding(dp(5), dp(5), dp(5), dp(5));
        row.addView(logo, new LinearLayout.LayoutParams(dp(80), dp(68)));
        artwork(logo, item.art);

        LinearLayout copy = vertical();
        copy.setBackgroundColor(Color.TRANSPARENT);
        copy.setPadding(dp(15), 0, 0, 0);
        TextView channel = heading(item.title, 17);
        channel.setMaxLines(2);
        channel.setEllipsize(TextUtils.TruncateAt.END);
        channel.setPadding(0, 0, 0, dp(5));
        copy.addView(channel);
        TextView meta = text(item.group + "  ·  Ao vivo", 12, MUTED);
        meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setPadding(0, 0, 0, 0);
        copy.addView(meta);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button epg = button("Guia", () -> mobileGuide(item));
        epg.setFocusable(false);
        row.addView(epg, margin(dp(60), dp(44), 4, 0, 0, 0));
        row.setContentDescription(item.title);
        return row;
    }

    LinearLayout card(Item item, boolean compact) {
        return card(item, compact, false);
    }

    LinearLayout card(Item source, boolean compact, boolean mobileContinue) {
        // The parent series is used only in the continue rail and only when it is a different
        // Item.
        Item series = mobileContinue && source.parentSeries != null
                && source.parentSeries != source ? source.parentSeries : null;
        boolean episode = series != null && "series".equals(source.kind);
        String title = episode
                ? ContinueSeriesLabel.title(series.title, source.title)
                : source.title;
        Item artItem = episode ? series : source;
        LinearLayout box = vertical();
        box.setBackgroundColor(BG);
        FrameLayout media = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF292B31, PANEL, 0xFF101116});
        background.setCornerRadius(dp(12));
        media.setBackground(background);
        media.setClipToOutline(true);

        ImageView poster = new ImageView(this);
        poster.setScaleType(source.kind.equals("live")
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        TextView empty = heading(title, 16);
        empty.setGravity(Gravity.CENTER);
        empty.setMaxLines(4);
        empty.setEllipsize(TextUtils.TruncateAt.END);
        empty.setPadding(dp(9), dp(9), dp(9), dp(9));
        // The title text is added first and the poster sits above it. The title stays visible
        // until artwork is drawn.
        media.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        poster.setContentDescription(title);
        poster.setBackgroundColor(PANEL);
        media.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        poster.setBackgroundColor(Color.TRANSPARENT);

        // Grid width example: 1080 px wide, density 3, 3 columns gives (1080 - 156) / 3 = 308 px,
        // never below dp(75).
        int width = compact
                ? dp(MobileSixPolicy.railWidth(getResources().getConfiguration()
                        .screenWidthDp, source.kind.equals("live") || mobileContinue))
                : Math.max(dp(75), (getResources().getDisplayMetrics().widthPixels
                        - dp(32 + ((columns - 1) * 10))) / columns);
        // Posters are 2:3 and live or continue cards are 16:9. A width of 308 gives 462 or 173 px.
        int posterHeight = !source.kind.equals("live") && !mobileContinue
                ? width * 3 / 2 : width * 9 / 16;
        box.addView(media, new LinearLayout.LayoutParams(-1, posterHeight));
        if (compact) {
            // Compact cards load art only once scheduleMobileArtwork runs after layout, and again
            // on rail scroll.
            mobileDeferred.put(poster, new MobileArt(artItem, mobileContinue));
            poster.post(this::scheduleMobileArtwork);
        } else if (source.kind.equals("series")) {
            seriesArtwork(poster, artItem);
        } else {
            artwork(poster, source.art);
        }
        if (source.kind.equals("live")) {
            TextView liveBadge = text("• AO VIVO", 9, WHITE);
            liveBadge.setBackground(round(0xE5C45109, 5));
            FrameLayout.LayoutParams liveParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.LEFT);
            liveParams.setMargins(dp(5), dp(5), 0, 0);
            media.addView(liveBadge, liveParams);
        }

        TextView titleText = text(title + (favorites.contains(source) ? " ★" : ""), 13, WHITE);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(0, dp(7), 0, 0);
        box.addView(titleText, new LinearLayout.LayoutParams(-1, dp(40)));
        if (episode) {
            String subtitle = ContinueSeriesLabel.subtitle(
                    source.season, source.episode, source.title);
            TextView sub = text(subtitle, 12, MUTED);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setPadding(dp(4), 0, dp(4), dp(3));
            box.addView(sub, new LinearLayout.LayoutParams(-1, dp(24)));
            box.setContentDescription(title + ", " + subtitle);
        } else if (source.kind.equals("movie") || source.kind.equals("series")) {
            String year = TvCatalogLayout.year(source.year);
            String meta = (year.isEmpty() ? "" : year + "  ·  ")
                    + (source.kind.equals("movie") ? "Filme" : "Série");
            TextView info = text(meta, 11, MUTED);
            info.setSingleLine(true);
            info.setPadding(dp(4), 0, dp(4), dp(2));
            box.addView(info, new LinearLayout.LayoutParams(-1, dp(19)));
            box.setContentDescription(title);
        } else {
            box.setContentDescription(title);
        }
        String key = profileItemKey(source);
        if (savedWatched.contains(key)) {
            box.addView(text("✓ Assistido", 11, 0xFFB0DEC3));
        }
        if (mobileContinue) {
            Long position = progress.get(source);
            // The resume line needs a positive position. A negative percent adds no progress bar.
            if (position != null && position > 0) {
                box.addView(text("Retomar · " + OfflinePlaybackUi.clock(position), 11, ACCENT));
                int percent = MobileSixPolicy.percent(position,
                        mobileDurations.getOrDefault(key, 0L));
                if (percent >= 0) {
                    ProgressBar bar = new ProgressBar(this, null,
                            android.R.attr.progressBarStyleHorizontal);
                    bar.setMax(100);
                    bar.setProgress(percent);
                    bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
                    bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF505158));
                    media.addView(bar, new FrameLayout.LayoutParams(
                            -1, dp(4), Gravity.BOTTOM));
                }
            }
        }
        return box;
    }

    void rail(String label, String kind, Collection<Item> input, int section) {
        rail(label, kind, input, section, null);
    }

    void rail(String label, String kind, Collection<Item> input, int section, String category) {
        ArrayList<Item> rows = new ArrayList<>();
        for (Item item : input) {
            // A null kind accepts every item. At most the first 8 matches are shown.
            if (kind == null || item.kind.equals(kind)) rows.add(item);
            if (rows.size() >= 8) break;
        }
        // A rail with no matching items adds nothing, not even a header.
        if (rows.isEmpty()) return;
        LinearLayout header = horizontal();
        LinearLayout titles = vertical();
        TextView heading = heading(label, 19);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(heading);
        if (category != null) {
            // The count prefers overviewCounts and falls back to the input size, which can exceed
            // the 8 cards shown.
            int total = overviewCounts.getOrDefault(category, input.size());
            // This uses the field this.section, not the parameter of the same name. Field value 2
            // reads "filmes" and anything else "séries".
            titles.addView(text(number(total) + (this.section == 2 ? " filmes" : " séries"),
                    11, MUTED));
        }
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titles, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (section >= 0 || category != null) {
            TextView all = text("Ver todos ›", 12, ACCENT);
            all.setContentDescription("Ver todos: " + label);
            all.setPadding(dp(8), dp(8), 0, dp(8));
            all.setOnClickListener(v -> {
                if (category == null) {
                    navigate(section);
                } else {
                    categoryValue = category;
                    catalogGrid = true;
                    updateCategories();
                    refresh();
                }
            });
            header.addView(all);
        }
        homeRows.addView(header, margin(-1, -2, 0, 17, 0, 6));

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scheduleMobileArtwork());
        LinearLayout line = horizontal();
        line.setGravity(Gravity.TOP);
        for (Item item : rows) {
            // The label text itself switches cards into continue-watching mode.
            LinearLayout c = card(item, true, label.equals("Continuar assistindo"));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    dp(MobileSixPolicy.railWidth(getResources().getConfiguration().screenWidthDp,
                            item.kind.equals("live") || label.equals("Continuar assistindo"))),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, dp(10), dp(8));
            line.addView(c, p);
            c.setOnClickListener(v -> {
                if (label.equals("Continuar assistindo") && item.url != null) {
                    if (item.parentSeries != null && item.parentSeries.episodes != null) {
                        detailItem = item.parentSeries;
                        detailName = item.parentSeries.title;
                        detailRows = item.parentSeries.episodes;
                        // Seasons are ordered by SeasonPolicy.compare. A season not found gives
                        // index -1, which is clamped to 0.
                        TreeSet<Integer> seasons = new TreeSet<>(SeasonPolicy::compare);
                        for (Item episode : detailRows) {
                            seasons.add(episode.season);
                        }
                        selectedSeason = Math.max(0, new ArrayList<>(seasons).indexOf(item.season));
                    } else {
                        // Detail state is kept only for movies. Other non-series items clear it
                        // before playing.
                        detailItem = "movie".equals(item.kind) ? item : null;
                        detailRows = null;
                    }
                    play(item);
                } else {
                    open(item);
                }
            });
            c.setOnLongClickListener(v -> { toggleFavorite(item); refresh(); return true; });
        }
        scroller.addView(line);
        homeRows.addView(scroller);
    }

    /**
     * Prefers the first movie or series with a backdrop, then the first movie or series, then the
     * first shown item. Returns null when nothing is shown.
     */
    Item featured() {
        Item fallback = null;
        for (Item item : shown) {
            if (!item.kind.equals("movie") && !item.kind.equals("series")) continue;
            if (fallback == null) fallback = item;
            if (item.backdrop != null && !item.backdrop.isEmpty()) return item;
        }
        return fallback != null ? fallback : shown.isEmpty() ? null : shown.get(0);
    }

    void changeCatalogPage(int direction, int totalCount) {
        catalogPage = TvCatalogLayout.page(catalogPage + direction, totalCount);
        refresh();
        // The scroll reset comes after refresh so the new page starts at the top.
        if (homeScroll != null) homeScroll.scrollTo(0, 0);
    }

    void mobileCategoryShelves() {
        MobileCategoryIndex<Item> index = categoryIndex();
        overviewCounts.clear();
        overviewCounts.putAll(index.counts);
        List<String> names = index.names(categoriesAlphabetical());
        // Clamps the stored page to the current number of categories before it is used.
        catalogPage = TvCatalogLayout.page(catalogPage, names.size());
        LinearLayout intro = vertical();
        TextView eyebrow = text("EXPLORE O CATÁLOGO", 11, ACCENT);
        eyebrow.setLetterSpacing(.12f); intro.addView(eyebrow);
        intro.addView(heading(section == 2 ? "Filmes para todos os gostos" : "Encontre sua próxima série", 23));
        intro.addView(text(number(shown.size()) + (section == 2 ? " filmes" : " séries") + "  ·  " + number(names.size()) + " categorias", 12, MUTED), margin(-1, -2, 0, 2, 0, 4));
        LinearLayout actions = horizontal();
        Button all = button("Categorias", this::chooseCategory);
        Button grid = button("Todos os títulos", () -> { catalogGrid = true; categoryValue = ""; updateCategories(); refresh(); });
        Button sort = button(catalogAlphabetical ? "Títulos A–Z ✓" : "Títulos A–Z", () -> { catalogAlphabetical = !catalogAlphabetical; refresh(); });
        // The three buttons share the row equally by weight 1, with a 4 dp gap.
        for (Button item : Arrays.asList(all, grid, sort)) { item.setTextSize(11); item.setSingleLine(true); item.setPadding(dp(3), 0, dp(3), 0); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, dp(44), 1); pp.setMargins(0, 0, dp(4), 0); actions.addView(item, pp); }
        intro.addView(actions);
        intro.addView(button(categoriesAlphabetical() ? "Categorias: A–Z" : "Categorias: ordem padrão", this::chooseCategoryOrder), margin(-1, dp(42), 0, 4, 0, 0));
        homeRows.addView(intro, margin(-1, -2, 0, 2, 0, 5));

        int pages = TvCatalogLayout.pages(names.size());
        if (pages > 1) {
            LinearLayout pager = horizontal(); pager.setGravity(Gravity.CENTER_VERTICAL);
            Button previous = button("‹ Anterior", () -> changeCatalogPage(-1, names.size()));
            Button next = button("Próxima ›", () -> changeCatalogPage(1, names.size()));
            previous.setEnabled(catalogPage > 0); next.setEnabled(catalogPage + 1 < pages);
            pager.addView(previous, new LinearLayout.LayoutParams(-2, dp(38)));
            TextView page = text("Categorias  " + (catalogPage + 1) + " / " + pages, 12, MUTED); page.setGravity(Gravity.CENTER);
            pager.addView(page, new LinearLayout.LayoutParams(0, -2, 1));
            pager.addView(next, new LinearLayout.LayoutParams(-2, dp(38)));
            homeRows.addView(pager, margin(-1, -2, 0, 4, 0, 4));
        }
        ArrayList<String> pageNames = new ArrayList<>(TvCatalogLayout.pageNames(names, catalogPage));
        final LinkedHashMap<String, ArrayList<Item>> previews = new LinkedHashMap<>();
        if (catalogAlphabetical) {
            for (String name : pageNames) previews.put(name, new ArrayList<>());
            // shown is already sorted here, so each page category gets its first eight titles in
            // A–Z order; items of other categories are skipped.
            for (Item item : shown) { ArrayList<Item> row = previews.get(item.group); if (row != null && row.size() < 8) row.add(item); }
        } else for (String name : pageNames) { List<Item> rows = index.rows(name); previews.put(name, new ArrayList<>(rows.subList(0, Math.min(8, rows.size())))); }
        final int epoch = renderEpoch;
        final LinearLayout target = homeRows;
        final Iterator<Map.Entry<String, ArrayList<Item>>> pending = previews.entrySet().iterator();
        // Adds one category rail per step so the UI thread is not blocked; stops when the screen changed.
        Runnable batch = new Runnable() { @Override public void run() {
            // Any change of render, container, screen state or authorization stops the chain
            // silently.
            if (dead || epoch != renderEpoch || target != homeRows || !target.isAttachedToWindow() || watching || details || choosingProfile || !authorized()) return;
            if (pending.hasNext()) {
                Map.Entry<String, ArrayList<Item>> row = pending.next();
                rail(row.getKey(), null, row.getValue(), -1, row.getKey());
                // 32 ms between rails; the next-page button is only added after the last rail, or
                // at once if the page is empty.
                if (pending.hasNext()) { handler.postDelayed(this, 32L); return; }
            }
            if (catalogPage + 1 < pages) {
                Button more = button("Próximas categorias  ›", () -> changeCatalogPage(1, names.size()));
                target.addView(more, margin(-1, dp(44), 0, 6, 0, 10));
            }
        }};
        handler.post(batch);
    }

    void hero(Item item) {
        // A null item adds no banner.
        if (item == null) return;
        FrameLayout banner = new FrameLayout(this); banner.setBackground(round(PANEL, 17)); banner.setClipToOutline(true);
        int height = dp(MobileSixPolicy.heroHeight(getResources().getConfiguration().screenWidthDp, getResources().getConfiguration().screenHeightDp));
        ImageView bg = new ImageView(this); bg.setScaleType(ImageView.ScaleType.CENTER_CROP); banner.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        if (item.kind.equals("series")) {
            // Series use the stored backdrop only for a parent series that has one; otherwise the
            // series artwork lookup runs.
            if (!isSeriesParent(item) || clean(item.backdrop).isEmpty()) seriesArtwork(bg, item); else artwork(bg, item.backdrop);
        } else artwork(bg, item.backdrop != null && !item.backdrop.isEmpty() ? item.backdrop : item.art);

        // Fades from fully transparent to opaque toward the bottom, where the title and buttons
        // sit.
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x0008090B, 0x6608090B, BG}));
        banner.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = vertical(); content.setBackgroundColor(Color.TRANSPARENT); content.setPadding(dp(16), 0, dp(16), dp(16));
        TextView kicker = text("EM DESTAQUE", 11, ACCENT); kicker.setLetterSpacing(.16f); content.addView(kicker);
        TextView title = heading(item.title, 27); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END); content.addView(title);
        TextView meta = text(meta(item), 13, WHITE); meta.setMaxLines(1); meta.setEllipsize(TextUtils.TruncateAt.END); content.addView(meta);
        LinearLayout actions = horizontal();
        actions.addView(primary(item.kind.equals("series") ? "Ver episódios" : "▶  Assistir", () -> open(item)), new LinearLayout.LayoutParams(0, dp(47), 1));
        // Refreshes after toggling so the mark switches between ✓ and ＋.
        actions.addView(button(favorites.contains(item) ? "✓" : "＋", () -> { toggleFavorite(item); refresh(); }), margin(dp(50), dp(47), 8, 0, 0, 0));
        content.addView(actions, margin(-1, -2, 0, 10, 0, 0));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); banner.addView(content, cp);
        homeRows.addView(banner, new LinearLayout.LayoutParams(-1, height));
    }
    void refresh() {
        if (choosingProfile || catalogGate || list == null || status == null) return;
        // The epoch only advances once all guards pass, so a skipped refresh leaves pending rails
        // valid.
        if (watching || details || !authorized()) return; renderEpoch++;
        // Deferred artwork belongs to views of the previous render.
        mobileDeferred.clear();
        shown.clear();
        String q = PlayerPerformance.search(currentQuery);
        Collection<Item> candidates = categoryValue.isEmpty() ? browseSource() : categoryIndex().rows(categoryValue);
        for (Item x : candidates) {
            // The query is normalized first; an empty query keeps every candidate.
            if (!q.isEmpty() && !browseSearch(x).contains(q)) continue;
            shown.add(x);
        }
        // Alphabetical order applies only to the movie and series sections.
        if (catalogAlphabetical && (section == 2 || section == 3)) shown.sort((left, right) -> TvCatalogLayout.NAME_ORDER.compare(left.title, right.title));
        // section indexes this array, so it must stay within 0 to 5.
        String[] names = {"Explore", "TV ao vivo", "Filmes", "Séries", "Minha lista", "Outros conteúdos"}; screenHeading.setText(categoryValue.isEmpty() ? names[section] : categoryValue); screenHeading.setSingleLine(true); screenHeading.setEllipsize(TextUtils.TruncateAt.END);
        // Groups digits the Brazilian way, e.g. 12345 shows as "12.345 conteúdos".
        status.setText(String.format(Locale.forLanguageTag("pt-BR"), "%,d conteúdos", shown.size()) + (categoryValue.isEmpty() ? "" : " · " + categoryValue));
        drawNav(); catalogRetry.setVisibility(!catalogLoading && !catalogFailure.isEmpty() ? View.VISIBLE : View.GONE); catalogRetry.setText(catalogFailure.isEmpty() ? "Atualizar catálogo" : "Tentar carregar novamente");
        if (catalogLoading) status.append(" · Carregando " + pendingKinds + " seção(ões)…"); else if (!catalogFailure.isEmpty()) status.append(" · " + catalogFailure);
        // With an empty catalog only the heading and status stay on screen, and layout selection
        // is skipped.
        if (catalog.isEmpty()) { status.setVisibility(View.VISIBLE); screenHeading.setVisibility(View.VISIBLE); status.setText(catalogFailure.isEmpty() ? "Nenhum conteúdo disponível." : catalogFailure); homeRows.setVisibility(View.GONE); homeScroll.setVisibility(View.INVISIBLE); list.setVisibility(View.INVISIBLE); return; }

        // The category overview needs movies or series, no grid, query or category, and at least
        // one match.
        boolean overview = (section == 2 || section == 3) && !catalogGrid && q.isEmpty() && categoryValue.isEmpty() && !shown.isEmpty();
        boolean grouped = section == 0 && !q.isEmpty() && !catalogGrid;
        // && binds before ||: home without query or category, or either special layout.
        boolean home = section == 0 && q.isEmpty() && categoryValue.isEmpty() || overview || grouped;
        screenHeading.setVisibility(section == 0 && q.isEmpty() ? View.GONE : View.VISIBLE);
        // On home layouts the status line is only shown while loading or after a failure.
        status.setVisibility(home && !catalogLoading && catalogFailure.isEmpty() ? View.GONE : View.VISIBLE);
        homeScroll.setVisibility(home ? View.VISIBLE : View.GONE);
        list.setVisibility(home ? View.GONE : View.VISIBLE);
        list.setNumColumns(section == 1 ? 1 : columns);
        list.setVerticalSpacing(dp(section == 1 ? 8 : 12));
        if (home) {
            homeRows.setVisibility(View.VISIBLE);
            homeRows.removeAllViews();
            if (overview) { mobileCategoryShelves(); return; }
            if (grouped) {
                rail("Filmes", "movie", shown, -1); rail("Séries", "series", shown, -1); rail("TV ao vivo", "live", shown, -1); rail("Outros conteúdos", "other", shown, -1);
                homeRows.addView(button("Ver todos os resultados", () -> { catalogGrid = true; refresh(); }), margin(-1, dp(48), 0, 8, 0, 8));
                return;
            }
            Item hero = featured();
            hero(hero);
            rail("Continuar assistindo", null, mobileResumeRows(), -1);
            rail("Minha lista", null, favorites, 4);
            rail("Filmes", "movie", shown, 2);
            rail("Séries", "series", shown, 3);
            // Captured so the delayed rails can tell whether this render is still current.
            int epoch = renderEpoch;
            LinearLayout target = homeRows;
            // Remaining home rails are drawn a moment later, unless the screen changed meanwhile.
            handler.postDelayed(() -> {
                if (dead || epoch != renderEpoch || target != homeRows || section != 0 || watching || details || !authorized()) return;
                rail("Assistidos recentemente", null, mobileRecentRows(), -1);
                rail("TV ao vivo", "live", shown, 1); rail("Outros conteúdos", "other", shown, 5);
                scheduleMobileArtwork();
            }, 90L);
            return;
        }
        if (shown.isEmpty() && !catalogLoading && catalogFailure.isEmpty()) status.setText(section == 4 ? "Sua lista está vazia. Adicione favoritos ao abrir um título." : "Nenhum conteúdo encontrado. Tente outra categoria ou busca.");
        // The adapter reads shown live; the live TV section uses channel rows, matching its single
        // column above.
        list.setAdapter(new BaseAdapter() { @Override public int getCount(){return shown.size();} @Override public Object getItem(int index){return shown.get(index);} @Override public long getItemId(int index){return index;} @Override public View getView(int index,View recycled,ViewGroup parent){Item item=shown.get(index);return section==1?channelRow(item):card(item,false);}});
    }

    /**
     * && binds tighter than ||, so the scheme test is one group: only http or https, a non-empty
     * host, no user info and at most 8192 characters pass.
     */
    static URL valid(String raw) throws Exception { URL address = new URL(raw); if (!"http".equals(address.getProtocol()) && !"https".equals(address.getProtocol()) || address.getHost().isEmpty() || address.getUserInfo() != null || raw.length() > 8192) throw new IOException("invalid URL"); return address; }
    // Follows at most four redirects, only on the same host and never from HTTPS down to HTTP.
    static InputStream connect(String raw) throws Exception {
        URL address = valid(raw);
        for (int redirects = 0; redirects <= 4; redirects++) {
            // Automatic redirects are off so that every hop passes through the checks in this
            // loop.
            HttpURLConnection connection = (HttpURLConnection) address.openConnection(); connection.setConnectTimeout(20_000); connection.setReadTimeout(60_000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "LIVE TEAM Player Android"); connection.setRequestProperty("Accept", "*/*");
            // Releases the connection before rethrowing when no status line could be read.
            int code; try { code = connection.getResponseCode(); } catch (Exception failure) { connection.disconnect(); throw failure; }
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location"); connection.disconnect();
                // With redirects == 4 the fifth redirect is refused here, so at most five requests
                // are made in total.
                if (location == null || redirects == 4) throw new CatalogError("Redirecionamento inválido do fornecedor.");
                // A relative Location is resolved against the current address, then checked again
                // for scheme, host, user info and length.
                URL next = valid(new URL(address, location).toExternalForm());
                if (address.getProtocol().equals("https") && !next.getProtocol().equals("https")) throw new CatalogError("O fornecedor redirecionou HTTPS para HTTP. Confira o endereço original.");
                if (!next.getHost().equalsIgnoreCase(address.getHost())) throw new CatalogError("O fornecedor redirecionou para outro domínio. Cadastre o endereço final autorizado.");
                address = next; continue;
            }
            if (code < 200 || code >= 300) { connection.disconnect(); throw new CatalogError("Fornecedor retornou HTTP " + code + "."); }
            String type = connection.getContentType();
            // Only an explicit text/html type is refused; a missing content type is let through.
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) { connection.disconnect(); throw new CatalogError("O fornecedor retornou uma página HTML, não uma lista de reprodução."); }
            // Content-Length counts encoded bytes, so it is only trusted with no or identity
            // encoding; a missing or malformed header makes parseLong throw and leaves total at
            // -1, meaning unknown.
            long total = -1; try { if (connection.getContentEncoding() == null || "identity".equalsIgnoreCase(connection.getContentEncoding())) total = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) {}
            // Closing the returned stream also disconnects the connection, so callers must close
            // it, for example with try-with-resources as json does.
            try { return new CountedInput(connection.getInputStream(), total) { @Override public void close() throws IOException { try { super.close(); } finally { connection.disconnect(); } } }; }
            catch (Exception failure) { connection.disconnect(); throw failure; }
        }
        throw new CatalogError("Limite de redirecionamentos atingido.");
    }
    /**
     * Any type not listed, including interruption, gets the generic message.
     */
    static String catalogError(Exception failure) {
        if (failure instanceof CatalogError) return ((CatalogError) failure).safe;
        if (failure instanceof SocketTimeoutException) return "O fornecedor demorou demais para responder.";
        if (failure instanceof UnknownHostException) return "Não foi possível localizar o servidor do fornecedor.";
        if (failure instanceof SSLException) return "Falha na conexão HTTPS com o fornecedor.";
        if (failure instanceof JSONException) return "A API XC retornou dados em formato inválido.";
        if (failure instanceof ConnectException) return "Não foi possível conectar à porta do fornecedor.";
        return "Não foi possível ler o catálogo. Confira a lista com o suporte.";
    }
    /**
     * URLEncoder writes spaces as "+"; they become "%20" because values also go into path
     * segments. A literal "+" is already "%2B", so only spaces change, e.g. "a b+c" gives
     * "a%20b%2Bc".
     */
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    /**
     * base is joined as is; action is not encoded, so callers must pass a URL-safe value.
     */
    static String api(XC c, String action) throws Exception { return c.base + "/player_api.php?username=" + enc(c.user) + "&password=" + enc(c.pass) + "&action=" + action; }
    /**
     * Reads 64 KiB chunks and stops at 100,000,000 bytes; the sum is taken in long so it cannot
     * wrap, and an interrupted thread aborts between chunks.
     */
    static String json(String url) throws Exception { try (InputStream in = connect(url); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); if ((long) out.size() + n > 100_000_000L) throw new IOException(); out.write(b, 0, n); } return out.toString("UTF-8"); } }
    /**
     * id must be 1 to 20 digits and extension 1 to 8 letters or digits, so both go in unencoded,
     * e.g. kind "movie", id "42", extension "mp4" gives base/movie/user/pass/42.mp4.
     */
    static String stream(XC c, String kind, String id, String extension) throws Exception { if (!id.matches("[0-9]{1,20}") || !extension.matches("[a-zA-Z0-9]{1,8}")) throw new IOException(); return c.base + "/" + kind + "/" + enc(c.user) + "/" + enc(c.pass) + "/" + id + "." + extension; }

    interface ParseProgress { void onEntries(int parsedTotal); }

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
        cover.setBackground(round(PANEL, 15));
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
        TextView m = text(meta(item), 13, MUTED);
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
    /**
     * Async results are kept only if authGeneration and catalogRun still match the values captured
     * here; otherwise the response is dropped. The API may return details under "info" or
     * "movie_data". metadataLoaded becomes true even when the request fails, which is what makes
     * the retry button appear.
     */
    void showMovie(Item i,boolean fetchDetails){if(!authorized())return;details=true;watching=false;detailItem=i;detailRows=null;reset();detailHeader();ScrollView s=new ScrollView(this);s.setVerticalScrollBarEnabled(false);LinearLayout b=detailsTop(i);LinearLayout row=horizontal();row.addView(primary(progress.containsKey(i)?"▶  Continuar assistindo":(savedWatched.contains(profileItemKey(i))?"▶  Assistir novamente":"▶  Assistir agora"),()->play(i)),new LinearLayout.LayoutParams(0,dp(52),1));Button tog=button(favorites.contains(i)?"✓":"＋",()->{toggleFavorite(i);showMovie(i,false);});tog.setContentDescription("Minha lista");row.addView(tog,margin(dp(55),dp(52),10,0,0,0));b.addView(row,margin(-1,-2,0,13,0,13));if(downloadable(i))b.addView(button("↓ Baixar filme",()->requestDownloads(Collections.singletonList(i))),margin(-1,dp(46),0,0,0,12));b.addView(heading("Sinopse",18));XC context=metadataContext();String metadataId=movieMetadataId(i);boolean canFetch=context!=null&&metadataId!=null;TextView syn=text(!clean(i.plot).isEmpty()?i.plot:(!i.metadataLoaded&&canFetch?"Buscando informações do filme…":"Sinopse indisponível."),15,MUTED);syn.setLineSpacing(dp(4),1f);b.addView(syn);if(canFetch&&clean(i.plot).isEmpty()&&i.metadataLoaded)b.addView(button("Buscar informações novamente",()->{i.metadataLoaded=false;showMovie(i,true);}),margin(-1,dp(44),0,10,0,0));s.addView(b);root.addView(s,new LinearLayout.LayoutParams(-1,0,1));if(fetchDetails&&canFetch&&!i.metadataLoaded&&!i.metadataLoading){i.metadataLoading=true;long g=authGeneration;long c=catalogRun;io.execute(new MovieMetadataTask(this, context, metadataId, g, c, i));}}
    /**
     * Unlike movies, metadataLoaded is set only on success, so a failed fetch can be retried on
     * the next call. The id must be 1 to 20 digits.
     */
    void requestSeriesMetadata(Item item){XC c=metadataContext();String id=item.metadataSeriesId!=null?item.metadataSeriesId:item.seriesId;if(c==null||id==null||!id.matches("[0-9]{1,20}")||item.metadataLoaded||item.metadataLoading)return;item.metadataLoading=true;long g=authGeneration;long c1=catalogRun;io.execute(new SeriesMetadataTask(this, c, id, g, c1, item));}
    void fetchMovieMetadata(XC context, String metadataId, long g, long c, Item i) {JSONObject vod=null;try{JSONObject r=new JSONObject(json(api(context,"get_vod_info")+"&vod_id="+enc(metadataId)));vod=r.optJSONObject("info");if(vod==null)vod=r.optJSONObject("movie_data");}catch(Exception ignored){}JSONObject metadata=vod;handler.post(()->{if(!dead&&g==authGeneration&&c==catalogRun){i.metadataLoading=false;i.metadataLoaded=true;if(metadata!=null)mergeMeta(i,metadata,context);if(detailItem==i&&details&&!watching&&authorized())showMovie(i,false);}});}
    void fetchSeriesMetadata(XC c, String id, long g, long c1, Item item) {JSONObject info=null;try{info=new JSONObject(json(api(c,"get_series_info")+"&series_id="+enc(id))).optJSONObject("info");}catch(Exception ignored){}JSONObject metadata=info;handler.post(()->{if(!dead&&g==authGeneration&&c1==catalogRun){item.metadataLoading=false;item.metadataLoaded=metadata!=null;if(metadata!=null){mergeMeta(item,metadata,c);refreshBoundSeriesArtwork();}if(detailItem==item&&details&&!watching&&detailRows!=null&&authorized())showEpisodes(item.title,detailRows);}});}
    /**
     * If the episode list is empty, CatalogError is thrown so the failure screen appears. If the
     * cap is hit after episodes were added, the partial list is still shown because eps is not
     * empty. The result is ignored if the user has left this series' details.
     */
    void loadSeries(Item s){long g=authGeneration;XC c=xc;details=true;watching=false;detailItem=s;reset();detailHeader();root.addView(detailsTop(s));ProgressBar p=new ProgressBar(this);p.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));root.addView(p,new LinearLayout.LayoutParams(-1,dp(45)));root.addView(text("Carregando temporadas…",14,MUTED));io.execute(()->{ArrayList<Item> eps=new ArrayList<>();String failure=null;JSONObject series=null;try{JSONObject r=new JSONObject(json(api(c,"get_series_info")+"&series_id="+enc(s.seriesId)));series=r.optJSONObject("info");appendEpisodePayload(eps,r.opt("episodes"),-1,s,c,0);if(eps.isEmpty())throw new CatalogError("Nenhum episódio disponível.");}catch(Exception e){failure=catalogError(e);}final JSONObject metadata=series;final String loadFailure=failure;handler.post(()->{if(dead||g!=authGeneration||!authorized()||detailItem!=s||!details||watching)return;if(metadata!=null)mergeMeta(s,metadata,c);if(loadFailure!=null&&eps.isEmpty()){reset();detailHeader();root.addView(detailsTop(s));root.addView(text(loadFailure,14,MUTED));root.addView(button("Tentar novamente",()->loadSeries(s)),margin(-1,dp(48),0,12,0,0));}else{s.episodes=eps;for(Item episode:eps)backfillEpisodeParent(episode);restoreProfileItems(eps);showEpisodes(s.title,eps);}});});}
    // Walks nested arrays and season-keyed objects (up to depth 5), taking the season from the array index or key when none is known yet.
    static void appendEpisodePayload(ArrayList<Item> out,Object payload,int hintedSeason,Item parent,XC c,int depth)throws Exception{if(payload==null||payload==JSONObject.NULL||depth>5)return;if(payload instanceof JSONArray){JSONArray array=(JSONArray)payload;for(int i=0;i<array.length();i++){Object value=array.opt(i);if(value instanceof JSONObject&&((JSONObject)value).has("id"))appendEpisode(out,(JSONObject)value,hintedSeason,parent,c);else appendEpisodePayload(out,value,hintedSeason>=0?hintedSeason:(value instanceof JSONArray?i:hintedSeason),parent,c,depth+1);}}else if(payload instanceof JSONObject){JSONObject object=(JSONObject)payload;if(object.has("id")){appendEpisode(out,object,hintedSeason,parent,c);return;}for(Iterator<String> keys=object.keys();keys.hasNext();){String key=keys.next();appendEpisodePayload(out,object.opt(key),hintedSeason>=0?hintedSeason:SeasonPolicy.number(key,hintedSeason),parent,c,depth+1);}}}
    /**
     * Hitting the 1,000,000 cap throws before the inner try, so it aborts the whole load instead
     * of skipping one entry. A bad stream URL or bad metadata drops only that episode. Ids must be
     * 1 to 20 digits, and the extension defaults to "mp4".
     */
    static void appendEpisode(ArrayList<Item> out,JSONObject value,int hintedSeason,Item parent,XC c)throws Exception{if(out.size()>=1_000_000)throw new CatalogError("Limite de episódios atingido.");String id=value.optString("id","").trim();String extension=SeasonPolicy.extension(value.optString("container_extension","mp4"));if(!id.matches("[0-9]{1,20}")||extension==null)return;try{Item episode=new Item(value.optString("title","Episódio"),parent.group,stream(c,"series",id,extension),"series");episode.parentSeries=parent;episode.season=SeasonPolicy.number(value.optString("season",""),hintedSeason);episode.episode=SeasonPolicy.number(value.optString("episode_num",""),-1);JSONObject info=value.optJSONObject("info");if(info!=null)try{mergeMeta(episode,info,c);}catch(RuntimeException ignored){}out.add(episode);}catch(IOException|RuntimeException ignored){}}
    /**
     * selectedSeason can be left over from another series, so it is clamped. With 3 seasons and
     * selectedSeason 5, index 2 is shown.
     */
    void showEpisodes(String name,ArrayList<Item> episodes){if(!authorized())return;watching=false;details=true;detailName=name;detailRows=episodes;reset();detailHeader();Item parent=detailItem!=null?detailItem:new Item(name,"Séries",null,"series");for(Item episode:episodes)if(episode!=parent)episode.parentSeries=parent;LinearLayout header=detailsTop(parent);header.addView(text(episodes.size()+" episódios",13,MUTED));if(parent.plot!=null&&!parent.plot.isEmpty()){TextView syn=text(parent.plot,14,MUTED);syn.setLineSpacing(dp(3),1f);header.addView(heading("Sinopse",17));header.addView(syn);}Button tog=button(favorites.contains(parent)?"✓  Na minha lista":"＋  Minha lista",()->{toggleFavorite(parent);showEpisodes(name,episodes);});header.addView(tog,margin(-1,dp(42),0,8,0,8));TreeMap<Integer,ArrayList<Item>> grouped=new TreeMap<>(SeasonPolicy::compare);for(Item episode:episodes)grouped.computeIfAbsent(episode.season,key->new ArrayList<>()).add(episode);if(grouped.isEmpty()){root.addView(header);root.addView(text("Nenhum episódio disponível.",16,MUTED));return;}Integer[] seasonKeys=grouped.keySet().toArray(new Integer[0]);String[] labels=new String[seasonKeys.length];for(int index=0;index<labels.length;index++)labels[index]=SeasonPolicy.label(seasonKeys[index]);final int seasonIndex=Math.max(0,Math.min(selectedSeason,seasonKeys.length-1));Button seasonButton=button(labels[seasonIndex]+"  ▾",()->premiumPicker("Temporadas","Escolha os episódios que deseja assistir",new ArrayList<>(Arrays.asList(labels)),null,selectedSeason,selected->{selectedSeason=selected;showEpisodes(name,episodes);}));header.addView(seasonButton,margin(-1,dp(46),0,6,0,8));if(grouped.get(seasonKeys[seasonIndex]).stream().anyMatch(this::downloadable))header.addView(button("↓ Baixar temporada",()->requestDownloads(grouped.get(seasonKeys[seasonIndex]))),margin(-1,dp(46),0,0,0,8));ListView list=new ListView(this);list.addHeaderView(header,null,false);list.setDivider(null);list.setVerticalScrollBarEnabled(false);root.addView(list,new LinearLayout.LayoutParams(-1,0,1));ArrayList<Item> eps=grouped.get(seasonKeys[seasonIndex]);eps.sort(Comparator.comparingInt(item->item.episode<0?Integer.MAX_VALUE:item.episode));list.setAdapter(new BaseAdapter(){public int getCount(){return eps.size();}public Object getItem(int i){return eps.get(i);}public long getItemId(int i){return i;}public View getView(int i,View recycled,ViewGroup parent){Item e=eps.get(i);LinearLayout row=horizontal();row.setPadding(0,dp(7),0,dp(7));ImageView art=new ImageView(MainActivity.this);art.setScaleType(ImageView.ScaleType.CENTER_CROP);art.setBackground(round(PANEL,8));art.setClipToOutline(true);row.addView(art,new LinearLayout.LayoutParams(dp(108),dp(65)));artwork(art,e.art);LinearLayout col=vertical();col.setPadding(dp(9),0,dp(6),0);TextView badge=text(e.episode<0?"Episódio":"Episódio "+e.episode,11,ACCENT);col.addView(badge);TextView title=heading(e.title,14);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);col.addView(title);String item=profileItemKey(e);TextView sub=null;if(savedWatched.contains(item)){sub=text("✓ Assistido",11,0xFFB0DEC3);col.addView(sub);}else if(savedProgress.containsKey(item)){sub=text("Retomar · "+OfflinePlaybackUi.clock(savedProgress.get(item)),11,ACCENT);col.addView(sub);}row.addView(col,new LinearLayout.LayoutParams(0,-2,1));if(downloadable(e)){Button download=button("↓",()->requestDownloads(Collections.singletonList(e)));download.setContentDescription("Baixar episódio");download.setFocusable(false);row.addView(download,new LinearLayout.LayoutParams(dp(46),dp(48)));}TextView play=text("▶",17,WHITE);row.addView(play);return row;}});list.setOnItemClickListener((p,v,position,id)->{position-=list.getHeaderViewsCount();if(position>=0&&position<eps.size())play(eps.get(position));});}
    /**
     * The player is released before any screen is rebuilt. The episode list takes priority over
     * the movie details, which take priority over the catalog.
     */
    void backFromPlayer(){releasePlayer();if(detailRows!=null)showEpisodes(detailName,detailRows);else if(detailItem!=null&&detailItem.kind.equals("movie"))showMovie(detailItem,false);else showCatalog();}
    /**
     * The season rank comes first, and unknown episode numbers (-1) go last. indexOf matches by
     * identity because Item does not override equals. Returns null for the last episode or when
     * current is not in detailRows.
     */
    Item nextEpisode(Item current){if(detailRows==null)return null;ArrayList<Item> ordered=new ArrayList<>(detailRows);ordered.sort(Comparator.comparingInt((Item item)->SeasonPolicy.rank(item.season)).thenComparingInt(item->item.episode<0?Integer.MAX_VALUE:item.episode));int index=ordered.indexOf(current);return index>=0&&index+1<ordered.size()?ordered.get(index+1):null;}
    /**
     * The orientation is saved only on the transition into full screen, so repeated calls never
     * overwrite it with landscape.
     */
    void immersive(boolean on){if(on&&!fullScreen){previousOrientation=getRequestedOrientation();fullScreen=true;setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}else if(!on&&fullScreen){fullScreen=false;setRequestedOrientation(previousOrientation);}getWindow().getDecorView().setSystemUiVisibility(on?View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:0);}
    /**
     * PictureInPictureParams needs API 26.
     */
    boolean pipSupported(){return Build.VERSION.SDK_INT>=26&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);}
    boolean pipActive(){return Build.VERSION.SDK_INT>=26&&isInPictureInPictureMode();}
    /**
     * The overlay is hidden before the PiP window opens and restored if entry is refused or
     * throws. pipTransition stays set until onPictureInPictureModeChanged clears it.
     */
    boolean enterMiniPlayer(){if(!pipSupported()||!watching||player==null||!authorized()||!player.isPlaying()||pipActive())return false;try{pipTransition=true;if(pipOverlay!=null)pipOverlay.setVisibility(View.GONE);boolean entered=enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).build());if(!entered){pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(View.VISIBLE);}return entered;}catch(RuntimeException ignored){pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(View.VISIBLE);return false;}}
    /**
     * The mini player is skipped while casting is active or still loading.
     */
    @Override protected void onUserLeaveHint(){super.onUserLeaveHint();if(watching&&(directCast==null||(!directCast.active()&&!directCast.loading())))enterMiniPlayer();}
    /**
     * pipTransition is cleared on both entry and exit.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPip,Configuration config){super.onPictureInPictureModeChanged(inPip,config);pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(inPip?View.GONE:View.VISIBLE);}
    /**
     * A user-started play resets the retry budget; reconnects call startPlayback directly and keep
     * counting.
     */
    void play(Item i){playbackAttempts=0;startPlayback(i);}
    /**
     * Only one reconnect can be pending. When it fires, it restarts only if the same player
     * instance and item are still active, so switching channels within the 1.2 s delay cancels it.
     */
    void schedulePlaybackReconnect(Item i,MediaPlayer active){if(!PlayerPerformance.canRetry("live".equals(i.kind),playbackAttempts,foreground,authorized())||playbackReconnect!=null)return;playbackAttempts++;playbackStatus.setText("Reconectando ao canal…");playbackReconnect=()->{playbackReconnect=null;if(!dead&&foreground&&authorized()&&watching&&player==active&&playing==i)startPlayback(i);};handler.postDelayed(playbackReconnect,1200L);}
    /**
     * The grant needs a synced profile plus the account, profile and catalog identity; otherwise
     * nothing is written.
     */
    void renewOfflineGrant(){if(!authorized()||!profilesSynced||activeProfile==null||profileAccount==null||catalogIdentity==null)return;OfflineStore.grant(this,profileAccount,activeProfile,catalogIdentity,offlinePlanEnd);}
    /**
     * Live items are never downloadable. Downloads also require a recognized URL extension and API
     * 24 or higher.
     */
    boolean downloadable(Item item){return item!=null&&!"live".equals(item.kind)&&OfflineStore.extension(item.url)!=null&&Build.VERSION.SDK_INT>=24;}

  void requestDownloads(Collection<Item> items) {
    if(!authorized() || activeProfile==null || !profilesSynced) return;
    renewOfflineGrant();
    if(!OfflineStore.allowed(this)) {
      Toast.makeText(this,"Não foi possível validar a autorização offline.",Toast.LENGTH_LONG).show(); return;
    }
    ArrayList<Item> available=new ArrayList<>();
    for(Item x:items) if(downloadable(x) && watchKeyValid(profileItemKey(x))) available.add(x);
    if(available.isEmpty()) {
      Toast.makeText(this,"Nenhum arquivo compatível com downloads.",Toast.LENGTH_LONG).show(); return;
    }
    // A one-element array lets the dialog listener change the choice.
    boolean[] wifi={getPreferences(MODE_PRIVATE).getBoolean("download_wifi",true)};
    new AlertDialog.Builder(this).setTitle("Baixar "+available.size()+" conteúdo(s)")
        .setMultiChoiceItems(new String[]{"Somente pelo Wi-Fi"},wifi,(d,n,v)->wifi[0]=v)
        .setNegativeButton("Cancelar",null).setPositiveButton("Baixar",(d,w)->{
          // Authorization is checked again on confirm, since the dialog may have stayed open for a
          // while.
          if(!authorized()) return;
          if(wifi[0] && !OfflineStore.wifi(this)) {
            Toast.makeText(this,"Conecte-se ao Wi-Fi para baixar.",Toast.LENGTH_LONG).show(); return;
          }
          getPreferences(MODE_PRIVATE).edit().putBoolean("download_wifi",wifi[0]).apply();
          int added=0;
          // At most 30 downloads are queued per request.
          for(Item entry:available) {
            if(added>=30) break;
            if(OfflineDownloadService.enqueue(this,entry,profileAccount,activeProfile,catalogIdentity,
                profileItemKey(entry),wifi[0])) added++;
          }
          Toast.makeText(this,added+" solicitação(ões) de download. Acompanhe em Meus downloads.",Toast.LENGTH_LONG).show();
        }).show();
  }

  void launchOffline() {
    // When signed in, an active profile is required. When not signed in but connected, the offline
    // screen is not opened.
    if(authorized()) { if(activeProfile==null) return; renewOfflineGrant(); }
    else if(OfflineStore.connected(this)) return;
    if(!OfflineStore.allowed(this)) {
      Toast.makeText(this,"Conecte-se à internet para validar os downloads.",Toast.LENGTH_LONG).show(); return;
    }
    releasePlayer(); saveProfileState(); watching=false; offlineScreenOpen=true;
    startActivity(new Intent(this,OfflineActivity.class));
  }

  void reloadOfflineProgress() {
    // Runs only once after each visit to the offline screen; the flag is cleared at once.
    if(!offlineScreenOpen) return;
    offlineScreenOpen=false;
    if(activeProfile==null || profileAccount==null) return;
    // In-memory progress is discarded and rebuilt from local storage. If parsing fails, only what
    // loadWatchLocal restores remains.
    savedProgress.clear();
    loadWatchLocal();
    try {
      JSONObject object = new JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":progress"), "{}"));
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        long value = object.optLong(key, 0);
        // Zero, negative or non-numeric values are not kept as resume points.
        if (value > 0) savedProgress.put(key, value);
      }
    } catch (Exception ignored) {}
    watchRebind=true;
    if(authorized()) showCatalog();
    scheduleWatchSync();
  }

  void castMessage(String msg) {
    if(!dead && foreground) Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
  }

  long localCastPosition() {
    // Negative times from the player are reported as 0.
    try { return player!=null ? Math.max(0L,player.getTime()) : 0L; }
    catch(Exception e) { return 0L; }
  }

  void onCastPlaying() {
    // The local player is paused so audio does not play on the phone while the TV plays.
    if(player!=null) { try { player.pause(); } catch(Exception ignored) {} }
    playbackStatus.setText("Transmitindo somente o vídeo para a TV");
    playPause.setText("\u2161");
    castSavedAt=0L;
  }

  void updateCastProgress(long at, long len, boolean playingNow) {
    if(playing==null || !watching) return;
    // Seek bar scale is 0..1000. For example, at=30000 and len=120000 give 250. The result is
    // clamped in case at exceeds len.
    if(len>0 && !seeking) seek.setProgress((int)Math.max(0L,Math.min(1000L,at*1000L/len)));
    seek.setEnabled(len>0);
    // Cast progress is saved at most every 15 s. onCastPlaying resets castSavedAt to 0, so the
    // first update after casting starts saves at once.
    if(!"live".equals(playing.kind) && len>0 && SystemClock.elapsedRealtime()-castSavedAt>15000) {
      castSavedAt=SystemClock.elapsedRealtime();
      recordPosition(playing,at,len); saveProfileState();
    }
    playPause.setText(playingNow?"\u2161":"\u25b6");
    time.setText("Transmitindo na TV");
  }

  void onCastDisconnected(Item item, long pos) {
    // The paused local player still holds the position casting began at; startPlayback records
    // it on release, so it is moved to the TV's position first.
    if(player!=null) { try { player.setTime(pos); } catch(Exception ignored) {} }
    // Positions of 5 s or less are not kept as resume points. Live items never are.
    if(!"live".equals(item.kind) && pos>5000) {
      rememberEpisodeParent(item);
      savedProgress.put(profileItemKey(item),pos);
      queueWatch("progress",profileItemKey(item),pos);
      saveProfileState();
    }
    startPlayback(item);
  }

  void startPlayback(Item item) {
    if(!authorized()) { recoverSession(); return; }
    // Read before releasePlayer, which leaves full screen, so full screen can be restored after
    // the new player starts.
    boolean wasFullScreen = watching && fullScreen;
    releasePlayer(); watching=true; playing=item;
    lastProfileSave=SystemClock.elapsedRealtime();
    Long sharedProgressValue = savedProgress.get(profileItemKey(item));
    Long progressValue = sharedProgressValue;
    // A missing saved position means start from 0. tryMobileResume applies this value once
    // playback reports Playing.
    mobileResumePosition = progressValue==null?0L:progressValue; mobilePlaybackStarted=false;
    reset(); root.setBackgroundColor(Color.BLACK); root.setPadding(0,0,0,0);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    FrameLayout stage=new FrameLayout(this); stage.setBackgroundColor(Color.BLACK);
    root.addView(stage,new LinearLayout.LayoutParams(-1,-1));
    VLCVideoLayout video=new VLCVideoLayout(this);
    stage.addView(video,new FrameLayout.LayoutParams(-1,-1));
    LinearLayout overlay=vertical();
    overlay.setBackgroundColor(Color.TRANSPARENT); stage.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
    pipOverlay=overlay;
    mobileLocked=false; mobileRatio=0;

    LinearLayout top=horizontal();
    top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xDD000000,0x00000000}));
    top.setPadding(dp(12),dp(10),dp(12),dp(12));
    Button back=button("\u2039",this::backFromPlayer); top.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
    TextView head=heading(item.title,18); head.setMaxLines(2);
    head.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(head,new LinearLayout.LayoutParams(0,-2,1));
    Button full=button("\u26f6",()->immersive(!fullScreen));
    full.setContentDescription("Tela cheia");
    if(pipSupported()) {
      Button pip=button("PiP",()->{ if(!enterMiniPlayer()) Toast.makeText(this,"Inicie a reprodução e confira a permissão Picture-in-Picture.",Toast.LENGTH_LONG).show(); });
      pip.setContentDescription("Janela flutuante"); pip.setTextSize(12);
      top.addView(pip, margin(dp(52),dp(44),4,0,4,0));
    }
    top.addView(full,new LinearLayout.LayoutParams(dp(44),dp(44)));
    overlay.addView(top);

    View center=new View(this); overlay.addView(center,new LinearLayout.LayoutParams(-1,0,1));

    LinearLayout bottom=vertical(); bottom.setPadding(dp(14),dp(15),dp(14),dp(18));
    bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0x00000000,0xDD000000,0xFF000000}));
    playbackStatus=text("Conectando…",13,WHITE); bottom.addView(playbackStatus);
    View casting=directCast==null?null:directCast.button();
    if(casting!=null) {
      LinearLayout host=horizontal(); host.setGravity(Gravity.CENTER_VERTICAL);
      host.addView(casting,new LinearLayout.LayoutParams(dp(52),dp(44)));
      host.addView(text("Transmitir para TV",13,WHITE)); bottom.addView(host);
    }

    seek=new SeekBar(this); seek.setMax(1000);
    seek.setProgressTintList(ColorStateList.valueOf(ACCENT));
    seek.setThumbTintList(ColorStateList.valueOf(ACCENT));
    if(item.kind.equals("live")) seek.setVisibility(View.GONE);
    bottom.addView(seek,new LinearLayout.LayoutParams(-1,dp(34)));
    time=text(item.kind.equals("live")?"• AO VIVO":"0:00",12,MUTED); bottom.addView(time);

    LinearLayout controls=horizontal(); controls.setGravity(Gravity.CENTER);
    if(!item.kind.equals("live")) controls.addView(button("\u221210 s",()->skip(-10000)),margin(dp(64),dp(48),0,0,6,0));
    playPause=primary("\u25b6",()->{
      if(!authorized()) { recoverSession(); return; }
      if(directCast!=null&&directCast.active()) directCast.toggle();
      else if(player==null) play(item);
      else if(player.isPlaying()){ player.pause(); playPause.setText("\u25b6"); }
      else { player.play(); playPause.setText("\u2161"); } });
    controls.addView(playPause,margin(dp(62),dp(48),0,0,6,0));
    if(!item.kind.equals("live")) controls.addView(button("+10 s",()->skip(10000)),margin(dp(64),dp(48),0,0,6,0));
    Button retry=button("\u21bb",()->play(item)); retry.setContentDescription("Tentar novamente");
    controls.addView(retry,new LinearLayout.LayoutParams(dp(48),dp(48)));
    bottom.addView(controls);

    LinearLayout tools=horizontal();
    Button tracks=button("Áudio / CC",()->mobileTracks());
    tools.addView(tracks,new LinearLayout.LayoutParams(0,dp(44),1));
    Button ratio=button("Formato",()->mobileAspect()); tools.addView(ratio,new LinearLayout.LayoutParams(0,dp(44),1));
    if(item.kind.equals("live")) { Button guide=button("Guia",()->mobileGuide(item)); tools.addView(guide,new LinearLayout.LayoutParams(0,dp(44),1)); }
    Button lock=button("Bloquear",()->{ mobileLocked=true; mobileControls(false); });
    tools.addView(lock,new LinearLayout.LayoutParams(0,dp(44),1));
    bottom.addView(tools,margin(-1,-2,0,6,0,0));

    Item next=nextEpisode(item);
    if(next!=null) bottom.addView(button("Próximo episódio  ›",()->play(next)),margin(-1,dp(44),0,8,0,0));
    mobileCancelNext=button("Cancelar próximo episódio",()->{
      handler.removeCallbacks(mobileNext); mobileNextItem=null;
      mobileCancelNext.setVisibility(View.GONE); playbackStatus.setText("Reprodução concluída");
    });
    mobileCancelNext.setVisibility(View.GONE); bottom.addView(mobileCancelNext);
    overlay.addView(bottom);
    mobileTop=top; mobileBottom=bottom;
    mobileUnlock=button("Desbloquear",()->{ mobileLocked=false; mobileControls(true); });
    mobileUnlock.setVisibility(View.GONE);
    // The unlock button sits on the stage rather than the overlay, so it is not part of the top
    // and bottom control bars.
    stage.addView(mobileUnlock, new FrameLayout.LayoutParams(dp(130),dp(48),Gravity.CENTER));
    mobileGesture(center,item);
    mobileControls(true);

    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar s,int p,boolean f){}
      // Starting a drag clears any pending resume, so tryMobileResume cannot override the user's
      // seek.
      public void onStartTrackingTouch(SeekBar s){seeking=true; mobileResumePosition=0L;}
      public void onStopTrackingTouch(SeekBar s){
        // The cast duration is scaled by the same 0..1000 range as the bar.
        if(directCast!=null&&directCast.active()) { directCast.seek(directCast.duration*s.getProgress()/1000); seeking=false; return; }
        // setPosition takes a fraction from 0 to 1.
        if(player!=null&&player.isSeekable()) player.setPosition(s.getProgress()/1000f); seeking=false;}
    });

    try {
      valid(item.url);
      // Live streams start from a smaller base cache (1800 vs 2500), which PlayerPerformance
      // adjusts by the attempt count.
      int cache = PlayerPerformance.reconnectBuffer(item.kind.equals("live")?1800:2500, playbackAttempts);
      ArrayList<String> options=new ArrayList<>(Arrays.asList("--network-caching="+cache,"--no-video-title-show","--drop-late-frames","--skip-frames"));
      vlc=new LibVLC(this,options); player=new MediaPlayer(vlc);
      MediaPlayer activePlayer=player; activePlayer.attachViews(video,null,false,false);
      Item nextItem=next;
      activePlayer.setEventListener(event->{
        int type=event.type;
        // Only these four event types reach the main thread; everything else is dropped here.
        if(type!=MediaPlayer.Event.Playing && type!=MediaPlayer.Event.Buffering
            && type!=MediaPlayer.Event.EncounteredError && type!=MediaPlayer.Event.EndReached) return;
        // The buffering percentage is read on the event's thread, before posting, so the
        // main-thread runnable uses the value from that event.
        float buffered=type==MediaPlayer.Event.Buffering?event.getBuffering():0f;
        handler.post(()->{
          // Events from a player that has since been released or replaced are dropped, because a
          // newer startPlayback reassigns player.
          if(player!=activePlayer) return;
          if(!authorized()) { protectExpiredAccess(); return; }
          if(type==MediaPlayer.Event.Playing) {
            mobilePlaybackStarted=true; tryMobileResume(activePlayer);
            playbackStatus.setText(""); playPause.setText("\u2161");
            scheduleMobileHide();
          } else if(type==MediaPlayer.Event.Buffering) {
            if(buffered>=100f) playbackStatus.setText("");
            else if(SystemClock.elapsedRealtime()-mobileBufferUpdate>=400) {
              mobileBufferUpdate=SystemClock.elapsedRealtime();
              playbackStatus.setText("Carregando · "+Math.max(0,Math.min(99,(int)buffered))+"%");
            }
          } else if(type==MediaPlayer.Event.EncounteredError) {
            playbackStatus.setText("Falha de reprodução. Confira servidor, acesso ou formato.");
            schedulePlaybackReconnect(item, activePlayer);
          } else if(type==MediaPlayer.Event.EndReached) {
            // End of playback drops the resume point. savedWatched.add returns false for a key
            // already present, so the watched entry is queued only once.
            progress.remove(item); String key=profileItemKey(item);
            savedProgress.remove(key);
            if(!item.kind.equals("live") && savedWatched.add(key)) queueWatch("progress", key, -1);
            saveProfileState(); playbackStatus.setText("Reprodução concluída"); playPause.setText("\u25b6"); mobileControls(true);
            // Auto-next defaults to on. It is skipped in PiP, when locked, or when not in the
            // foreground.
            if(nextItem!=null && getPreferences(MODE_PRIVATE).getBoolean("mobile_auto_next",true) && foreground && !pipActive() && !mobileLocked) {
              mobileNextItem=nextItem;
              playbackStatus.setText("Próximo episódio em 5 segundos");
              mobileCancelNext.setVisibility(View.VISIBLE);
              handler.postDelayed(mobileNext,5000);
            } }
        }); });
      Media media=new Media(vlc,Uri.parse(item.url)); media.setHWDecoderEnabled(true,false);
      media.addOption(":network-caching="+cache);
      // The local Media reference is released once handed to the player.
      activePlayer.setMedia(media); media.release(); activePlayer.play(); handler.post(tick);
      if(wasFullScreen) immersive(true);
    } catch(Exception e) { playbackStatus.setText("Não foi possível iniciar o motor nativo."); }
  }
  /**
   * Resumes only past 5 s, and only when the media is seekable with a known length. The position
   * is cleared before seeking, so the resume happens at most once.
   */
  void tryMobileResume(MediaPlayer activePlayer) {
    if(!mobilePlaybackStarted || mobileResumePosition<=5000 ||
        !activePlayer.isSeekable() || activePlayer.getLength()<=0) return;
    long target = PlayerPerformance.resume(mobileResumePosition, true, activePlayer.getLength());
    mobileResumePosition=0L;
    if(target >= 0) activePlayer.setTime(target);
  }

  void skip(long delta){
    if(directCast!=null&&directCast.active()) { directCast.seek(directCast.lastPosition+delta); return; }
    // A manual skip cancels any pending resume. The target is clamped at 0; nothing here caps it
    // at the length.
    mobileResumePosition=0;
    if(player!=null&&player.isSeekable()) player.setTime(Math.max(0,player.getTime()+delta));
  }

  void releasePlayer(){
    handler.removeCallbacks(mobileNext); handler.removeCallbacks(mobileHide);
    mobileNextItem=null; mobileTop=null; mobileBottom=null; mobileUnlock=null; mobileCancelNext=null;
    // Checked before end(): while casting, the local player's position is not the real one, so it
    // is not recorded below.
    boolean wasCasting=directCast!=null&&directCast.active(); if(directCast!=null) directCast.end(); pipOverlay=null; pipTransition=false;
    if(playbackReconnect!=null) { handler.removeCallbacks(playbackReconnect); playbackReconnect=null; }
    if(fullScreen) immersive(false);
    if(!wasCasting && player!=null&&playing!=null&&!playing.kind.equals("live")) {
      try { long position=player.getTime(); long length=player.getLength(); recordPosition(playing,position,length); saveProfileState(); }
      catch(Exception ignored) {}
    }
    playing=null;
    handler.removeCallbacks(tick);
    // The listener is detached before stop and release, so no further events are delivered to this
    // activity.
    if(player!=null){ try{player.setEventListener(null); player.stop();player.detachViews();player.release();}catch(Exception ignored){} player=null; }
    if(vlc!=null){ try{vlc.release();}catch(Exception ignored){} vlc=null; }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  void closeApplication() {
    closingApp=true; processCatalog=null; cancelCatalog(); authGeneration++; clearRestoreState();
    // commit() writes synchronously, because the task is removed right after.
    getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().commit();
    File[] list=getFilesDir().listFiles();
    // Parsed catalog files are removed, except the series index of the current catalog.
    if(list!=null) for(File file:list) if(file.getName().startsWith("ltparsed-")
        && !file.getName().equals(seriesIndexFile(catalogIdentity).getName())) file.delete();
    // releasePlayer may still record a position and save profile state after the caches are
    // cleared.
    clearCatalogCache(); releasePlayer(); finishAndRemoveTask();
  }

    @Override
    public void onBackPressed() {
        // Order matters: leave fullscreen first, then the player, then details, then filters, then
        // the section. Only then is the task sent back.
        if (watching && fullScreen) {
            immersive(false);
        } else if (watching) {
            backFromPlayer();
        } else if (details) {
            showCatalog();
        } else if (!choosingProfile && (!categoryValue.isEmpty() || !currentQuery.isEmpty()
                || catalogGrid)) {
            catalogGrid = false;
            categoryValue = "";
            currentQuery = "";
            if (search != null) search.setText("");
            // Drops a pending filter refresh so it does not run after the reset refresh.
            handler.removeCallbacks(filterTask);
            updateCategories();
            refresh();
        } else if (!choosingProfile && section != 0) {
            navigate(0);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pipTransition = false;
        foreground = true;
        reloadOfflineProgress();
        if (!pipActive() && pipOverlay != null)
            pipOverlay.setVisibility(View.VISIBLE);
        if (accessToken != null && !authenticating) {
            if (!authorized()) {
                protectExpiredAccess();
                // Cleared right before recoverSession, so an earlier recorded time does not hold
                // back this recovery.
                nextRecoveryAt = 0;
                recoverSession();
            } else {
                dismissAccessDialog();
                finishCatalogIfAuthorized();
                // Renova a sessão logo ao voltar se faltar menos de 90 s para expirar.
                if (leaseUntil - SystemClock.elapsedRealtime() < 90000 && !heartbeatBusy) {
                    // Removing before posting leaves exactly one heartbeat queued.
                    handler.removeCallbacks(heartbeat);
                    handler.post(heartbeat);
                }
                if (choosingProfile && profilesSynced) syncProfiles(true);
            }
        }
    }

    @Override
    protected void onPause() {
        rememberNavigation();
        foreground = false;
        super.onPause();
        try {
            // Playback keeps running while in picture-in-picture or entering it.
            if (player != null && player.isPlaying() && !pipActive() && !pipTransition) player.pause();
            // While a direct cast is active, the local player's position is not recorded.
            if (player != null && playing != null && (directCast == null || !directCast.active())) {
                recordPosition(playing, player.getTime(), player.getLength());
                saveProfileState();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pipTransition = false;
        // Skipped while in picture-in-picture, so playback keeps going in the small window.
        if (!pipActive() && player != null) {
            try {
                if (player.isPlaying()) player.pause();
                if (playing != null && (directCast == null || !directCast.active())) {
                    recordPosition(playing, player.getTime(), player.getLength());
                    saveProfileState();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any level from UI hidden upward drops all cached artwork.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            artCache.evictAll();
        }
    }

    @Override
    protected void onDestroy() {
        // The shared catalog is cleared only on a real finish, so rotation and other configuration
        // changes keep it.
        if (isFinishing() && !isChangingConfigurations()) processCatalog = null;
        dismissAccessDialog();
        dead = true;
        // Bumping both generations makes callbacks that captured the old values discard their
        // results. This must happen before the executors shut down.
        authGeneration++;
        generation++; // invalida carregamentos e miniaturas pendentes
        cancelCatalog();
        catalogPool.shutdownNow();
        seriesMetaIo.shutdownNow();
        fallbackCoverIo.shutdownNow();
        // Queued handler work is removed before the player is released, so no posted task touches
        // a released player.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (directCast != null) directCast.dispose();
        watchIo.shutdownNow();
        io.shutdownNow();
        artIo.shutdownNow();
        seriesArtIo.shutdownNow();
        artDisk.shutdownNow();
        authIo.shutdownNow();
        super.onDestroy();
    }

    void scheduleMobileArtwork() {
        handler.removeCallbacks(mobileArtworkTask);
        // Calls within 45 ms collapse into a single run.
        handler.postDelayed(mobileArtworkTask, 45);
    }

    ArrayList<Item> mobileResumeRows() {
        ArrayList<Item> result = new ArrayList<Item>(progress.keySet());
        // Sorts newest first by position in savedProgress. Items with no saved key get -1 and go
        // last. Each comparison scans savedProgress, so the sort costs grow with both list sizes.
        result.sort((left, right) -> Long.compare(savedProgressOrder(right), savedProgressOrder(left)));
        return result;
    }

    // Posição da chave do item na ordem de salvamento; -1 se ausente.
    long savedProgressOrder(Item item) {
        String key = profileItemKey(item);
        long index = 0;
        for (String progressKey : savedProgress.keySet()) {
            if (progressKey.equals(key)) return index;
            index++;
        }
        return -1;
    }

    ArrayList<Item> mobileRecentRows() {
        ArrayList<Item> rows = new ArrayList<Item>();
        for (Item item : catalog) {
            if (savedWatched.contains(profileItemKey(item))) rows.add(item);
            if (item.episodes != null) for (Item child : item.episodes)
                if (savedWatched.contains(profileItemKey(child))) rows.add(child);
            // The limit is checked only after a whole item and its episodes are added, so the
            // result can pass 20. For example, 19 rows followed by a series with 5 watched
            // episodes gives 24.
            if (rows.size() >= 20) break;
        }
        return rows;
    }

    void mobileProfileHub() {
        if (!authorized()) return;
        ArrayList<String> options = new ArrayList<String>(Arrays.asList(
                "Minha lista", "Meus downloads", "Trocar ou editar perfil",
                "Ativar televisão por código", "Próximo episódio automático", "Ordem das categorias",
                "Atualizar catálogo", "Sair da conta"));
        // Indices follow the options order. Index 7 logs out.
        premiumPicker(profileName(), "Seu perfil NOVA PLAY", options, null, -1, index -> {
            if (index == 0) navigate(4);
            else if (index == 1) launchOffline();
            else if (index == 2) {
                showProfiles();
                syncProfiles(true);
            } else if (index == 3) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.novaplay.example/ativar.html")));
                } catch (Exception error) {
                    Toast.makeText(this, "Abra player.novaplay.example/ativar.html no navegador.", Toast.LENGTH_LONG).show();
                }
            } else if (index == 4) {
                // Auto-next defaults to on, and each choice flips it.
                boolean enabled = getPreferences(0).getBoolean("mobile_auto_next", true);
                getPreferences(0).edit().putBoolean("mobile_auto_next", !enabled).apply();
                Toast.makeText(this, !enabled ? "Próximo episódio automático ativado"
                        : "Próximo episódio automático desativado", Toast.LENGTH_SHORT).show();
            } else if (index == 5) chooseCategoryOrder();
            else if (index == 6) {
                // Ignored while a catalog load is already running.
                if (activeConfig != null && !catalogLoading) {
                    forceCatalog = true;
                    loadManaged(activeConfig, authGeneration);
                }
            } else logoutManaged("");
        });
    }

    void scheduleMobileHide() {
        handler.removeCallbacks(mobileHide);
        // No auto-hide while locked or while a next item is offered. Otherwise controls hide after
        // 5 s.
        if (!mobileLocked && mobileNextItem == null) handler.postDelayed(mobileHide, 5000);
    }

    void mobileControls(boolean show) {
        if (mobileTop == null || mobileBottom == null) return;
        // INVISIBLE keeps the bars' layout space, so the video does not shift.
        mobileTop.setVisibility(show && !mobileLocked ? View.VISIBLE : View.INVISIBLE);
        mobileBottom.setVisibility(show && !mobileLocked ? View.VISIBLE : View.INVISIBLE);
        if (mobileUnlock != null) mobileUnlock.setVisibility(mobileLocked ? View.VISIBLE : View.GONE);
        handler.removeCallbacks(mobileHide);
        if (show) scheduleMobileHide();
    }

    void mobileGesture(View space, Item item) {
        // Arrays let the lambdas update captured state. start holds the down x, down y and
        // starting brightness.
        final float[] start = new float[3];
        final boolean[] dragging = new boolean[1];
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        final int[] volume = new int[1];
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mobileLocked || mobileTop == null) return true;
                mobileControls(mobileTop.getVisibility() != View.VISIBLE);
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Live items cannot seek. The left half skips back 10 s and the right half forward
                // 10 s.
                if (mobileLocked || "live".equals(item.kind)) return true;
                long amount = e.getX() < space.getWidth() / 2f ? -10_000 : 10_000;
                skip(amount);
                Toast.makeText(MainActivity.this, amount < 0 ? "\u221210 segundos" : "+10 segundos", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Arrasto vertical: metade esquerda ajusta o brilho, metade direita o volume.
        space.setOnTouchListener((view, event) -> {
            if (mobileLocked) return true;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                dragging[0] = false;
                start[0] = event.getX();
                start[1] = event.getY();
                float brightness = getWindow().getAttributes().screenBrightness;
                // A negative screenBrightness means the window follows the system setting, so the
                // drag starts from 0.5.
                start[2] = brightness < 0 ? .5f : brightness;
                volume[0] = am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float deltaY = start[1] - event.getY();
                // Dragging starts after more than 24 dp of vertical movement that exceeds the
                // horizontal movement. It lasts until the next ACTION_DOWN.
                if (Math.abs(deltaY) > dp(24) && Math.abs(deltaY) > Math.abs(event.getX() - start[0])) dragging[0] = true;
                if (dragging[0]) {
                    // A drag across the full view height moves the full range. For example, with a
                    // height of 1000 px, a 250 px upward drag gives a ratio of 0.25, so brightness
                    // goes from 0.5 to 0.75 and a volume of 15 steps gains round(3.75) = 4. The
                    // 100 dp floor keeps a tiny view from making the ratio explode.
                    float ratio = deltaY / Math.max(dp(100), space.getHeight());
                    if (start[0] < space.getWidth() / 2f) {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        // The 0.04 floor keeps the screen from going fully dark.
                        params.screenBrightness = Math.max(.04f, Math.min(1f, start[2] + ratio));
                        getWindow().setAttributes(params);
                    } else if (am != null) {
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                Math.max(0, Math.min(max, volume[0] + Math.round(max * ratio))), 0);
                    }
                    return true;
                }
            }
            // Once dragging, the rest of the gesture bypasses the detector, so lifting the finger
            // is not taken as a tap.
            if (dragging[0]) return true;
            return detector.onTouchEvent(event);
        });
    }

    void mobileAspect() {
        if (player == null) return;
        try {
            // Cycles 0, 1, 2, 0. A null ratio restores the stream's own aspect.
            mobileRatio = (mobileRatio + 1) % 3;
            String[] labels = {"Original", "16:9", "4:3"};
            String[] ratios = {null, "16:9", "4:3"};
            player.setAspectRatio(ratios[mobileRatio]);
            Toast.makeText(this, labels[mobileRatio], Toast.LENGTH_SHORT).show();
            scheduleMobileHide();
        } catch (Exception ignored) {}
    }

    void mobileTracks() {
        if (player == null || !authorized()) return;
        handler.removeCallbacks(mobileHide);
        new AlertDialog.Builder(this).setTitle("Áudio e legendas")
                .setItems(new String[]{"Faixas de áudio", "Legendas"},
                        (dialog, index) -> mobileTrackPicker(index == 1))
                .setNegativeButton("Fechar", null).show();
    }

    void mobileTrackPicker(boolean subtitle) {
        MediaPlayer active = player;
        if (active == null) return;
        try {
            MediaPlayer.TrackDescription[] tracks = subtitle ? active.getSpuTracks() : active.getAudioTracks();
            if (tracks == null || tracks.length == 0) {
                Toast.makeText(this, "Nenhuma faixa disponível.", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] names = new String[tracks.length];
            int current = subtitle ? active.getSpuTrack() : active.getAudioTrack();
            int checked = -1;
            for (int i = 0; i < tracks.length; i++) {
                // Track id -1 is the entry that turns the track off.
                names[i] = tracks[i].id == -1 ? (subtitle ? "Desativar legendas" : "Desativar áudio") : tracks[i].name;
                if (tracks[i].id == current) checked = i;
            }
            new AlertDialog.Builder(this).setTitle(subtitle ? "Legendas" : "Áudio")
                    .setSingleChoiceItems(names, checked, (dialog, index) -> {
                        // The choice applies only if the same player is still active. A player
                        // replaced while the dialog was open is left alone.
                        if (player == active && authorized()) {
                            if (subtitle) active.setSpuTrack(tracks[index].id);
                            else active.setAudioTrack(tracks[index].id);
                        }
                        dialog.dismiss();
                        scheduleMobileHide();
                    }).setNegativeButton("Fechar", null).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "Faixas indisponíveis.", Toast.LENGTH_SHORT).show();
        }
    }

    void mobileGuide(Item item) {
        if (!authorized()) return;
        TextView text = text("Consultando programação…", 15, WHITE);
        text.setPadding(dp(20), dp(16), dp(20), dp(16));
        AlertDialog box = new AlertDialog.Builder(this).setTitle(item.title).setView(text)
                .setPositiveButton("Fechar", null).create();
        box.show();
        XC context = xc;
        long generation = authGeneration;
        io.execute(new FetchGuideTask(this, context, item, generation, box, text));
    }

    void fetchGuide(XC context, Item item, long generation, AlertDialog box, TextView text) {
            String result = "Programação não fornecida por este canal.";
            try {
                if (context != null && item.url != null) {
                    String path = new URL(item.url).getPath();
                    int slash = path.lastIndexOf('/');
                    // The stream id is the last path segment without its extension, e.g.
                    // "/live/a/b/1234.ts" gives "1234". Only ids of 1 to 20 digits are queried.
                    String streamId = path.substring(slash + 1).replaceFirst("\\.[A-Za-z0-9]+$", "");
                    if (streamId.matches("[0-9]{1,20}")) {
                        JSONArray rows = new JSONObject(json(api(context,
                                "get_short_epg") + "&stream_id=" + enc(streamId) + "&limit=4"))
                                .optJSONArray("epg_listings");
                        if (rows != null && rows.length() > 0) {
                            StringBuilder values = new StringBuilder();
                            // At most 4 rows are shown, matching limit=4.
                            for (int i = 0; i < Math.min(4, rows.length()); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                if (row == null) continue;
                                String title = clean(row.optString("title"));
                                // Alguns servidores enviam o título da programação em Base64.
                                try {
                                    // Decoding is tried only when the title is all Base64
                                    // characters and its length is a multiple of 4. The decoded
                                    // text replaces it only if it is non-empty and has no U+FFFD,
                                    // meaning the bytes were valid UTF-8.
                                    if (title.matches("[A-Za-z0-9+/]+={0,2}") && title.length() % 4 == 0) {
                                        String decoded = new String(Base64.decode(title, Base64.DEFAULT),
                                                StandardCharsets.UTF_8);
                                        if (!decoded.isEmpty() && !decoded.contains("\uFFFD")) title = decoded;
                                    }
                                } catch (Exception ignored) {}
                                values.append(row.optString("start", "")).append("\n")
                                        .append(title).append("\n\n");
                            }
                            if (values.length() > 0) result = values.toString().trim();
                        }
                    }
                }
            } catch (Exception ignored) {}
            final String finalResult = result;
            handler.post(() -> {
                // The result is dropped if the activity died, the auth generation changed since
                // the request, or the dialog was closed.
                if (!dead && generation == authGeneration && box.isShowing())
                    text.setText(finalResult);
            });
        }
    // Índice secundário exato e relaxado com colisões removidas.
    static class SeriesIndex {
        final Map<String, JSONObject> exact = new HashMap<>();
        final Map<String, JSONObject> relaxed = new HashMap<>();
        final Map<String, JSONObject> byId = new HashMap<>();
        final Set<String> ambExact = new HashSet<>();
        final Set<String> ambRelaxed = new HashSet<>();
        void add(JSONObject row) {
            String name = MainActivity.first(row, "name", "title", "series_name"); String id = MainActivity.first(row, "series_id", "id");
            // Ids must be 1 to 20 ASCII digits. Rows failing this are not indexed by id or by
            // name.
            if (!id.matches("[0-9]{1,20}")) return; // Ignora séries sem id numérico.
            // The chosen id is stored back under series_id, so every indexed row carries it under
            // that key.
            try { row.put("series_id", id); } catch (Exception ignored) {}
            byId.put(id, row);
            MainActivity.indexSeries(exact, ambExact, MainActivity.seriesKey(name), row); MainActivity.indexSeries(relaxed, ambRelaxed, MainActivity.relaxedSeriesKey(name), row);
        }
        /**
         * seriesId wins over metadataSeriesId. The title match is used only when neither id is
         * present in byId.
         */
        JSONObject match(Item item) { JSONObject direct = item.seriesId == null ? null : byId.get(item.seriesId); if (direct == null && item.metadataSeriesId != null) direct = byId.get(item.metadataSeriesId); return direct != null ? direct : match(item.title); }
        /**
         * An ambiguous exact key returns null even if the relaxed key is unique. The relaxed index
         * is consulted only when the exact key has no hit, and it is skipped when the relaxed key
         * is ambiguous.
         */
        JSONObject match(String name) { String exactKey = MainActivity.seriesKey(name); String relaxedKey = MainActivity.relaxedSeriesKey(name); if (ambExact.contains(exactKey)) return null; JSONObject hit = exact.get(exactKey); return hit != null ? hit : (ambRelaxed.contains(relaxedKey) ? null : relaxed.get(relaxedKey)); }
    }

    static class ProfileActionIcon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final int kind; final int color;
        ProfileActionIcon(Context context, int kind, int color) { super(context); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * The drawing is laid out on a 24×24 grid, scaled to the shorter side and centered. For a
         * 48×36 view, s = 1.5 and the offset is (6, 0).
         */
        @Override protected void onDraw(Canvas c) { super.onDraw(c); float s = Math.min(getWidth(), getHeight()) / 24f; c.save(); c.translate((getWidth() - 24f*s)/2f, (getHeight() - 24f*s)/2f); c.scale(s,s); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 0) { c.drawLine(12,5,12,19,p); c.drawLine(5,12,19,12,p); }
            else if (kind == 1) { c.drawCircle(10,7,3.2f,p); c.drawArc(new RectF(3,12,17,23),180,180,false,p); c.drawLine(18,12,22,16,p); c.drawLine(17,17,21,13,p); }
            else { Path path = new Path(); path.moveTo(11,4); path.lineTo(4,4); path.lineTo(4,20); path.lineTo(11,20); c.drawPath(path,p); c.drawLine(9,12,21,12,p); c.drawLine(17,8,21,12,p); c.drawLine(21,12,17,16,p); }
            c.restore(); }
    }

    static class ProfileFace extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int shade;
        ProfileFace(Context context, int color) { super(context); this.shade = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float w = getWidth(), h = getHeight();
            // A zero-sized view has nothing to draw, so no gradient or paths are built.
            if (w <= 0 || h <= 0) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, w, h, new int[] {0x38FFFFFF, 0x00FFFFFF, 0x18000000}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
            Path c = new Path(); c.moveTo(0, h * 0.84f); c.cubicTo(w * 0.22f, h * 0.70f, w * 0.58f, h * 0.94f, w, h * 0.46f); c.lineTo(w, h); c.lineTo(0, h); c.close();
            paint.setColor(0x16FFFFFF); canvas.drawPath(c, paint);
            paint.setColor(0xF5FFFFFF); canvas.drawCircle(w * 0.5f, h * 0.36f, w * 0.137f, paint);
            canvas.drawRoundRect(new RectF(w * 0.25f, h * 0.54f, w * 0.75f, h * 0.79f), w * 0.125f, w * 0.125f, paint);
        }
    }

    class LineIcon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final int kind; final int color;
        LineIcon(int kind, int color) { super(MainActivity.this); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); c.save();
            // This uses the same 24-unit grid as ProfileActionIcon, centered in the longer
            // dimension.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            c.translate((getWidth() - scale * 24f) / 2f, (getHeight() - 24f * scale) / 2f); c.scale(scale, scale);
            p.setColor(color); p.setStrokeWidth(1.7f); p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            switch (kind) {
                case 0: path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11); path.lineTo(21,21); path.lineTo(3,21); path.close(); c.drawPath(path,p); c.drawRect(9,14,15,21,p); break;
                case 1: c.drawRoundRect(new RectF(3,4,21,17),2,2,p); c.drawLine(12,17,12,21,p); c.drawLine(8,21,16,21,p); break;
                case 2: c.drawRoundRect(new RectF(3,9,21,21),2,2,p); c.drawLine(3,9,21,5,p); c.drawLine(4,5,20,1.5f,p); c.drawLine(8,4,11,7,p); c.drawLine(15,2.5f,18,5.5f,p); break;
                case 3: c.drawRoundRect(new RectF(3,7,21,21),2,2,p); c.drawLine(7,3,17,3,p); path.moveTo(10,10); path.lineTo(16,14); path.lineTo(10,18); path.close(); c.drawPath(path,p); break;
                case 4: path.moveTo(6,3); path.lineTo(18,3); path.lineTo(18,21); path.lineTo(12,16); path.lineTo(6,21); path.close(); c.drawPath(path,p); break;
                // Unknown kinds fall back to the three-dot icon.
                default: c.drawCircle(5,12,1,p); c.drawCircle(12,12,1,p); c.drawCircle(19,12,1,p); break;
            }
            c.restore();
        }
    }

    // Guarda uma cópia comprimida do catálogo enquanto é lido; a cópia é descartada em caso de erro.
    static final class CatalogCapture extends CountedInput { BoundedCache copy = new BoundedCache(); GZIPOutputStream gzip;
        /**
         * BEST_SPEED keeps compression cheap while reading. If the stream cannot be set up, copy
         * is null and gzip stays null, so reads pass through uncopied.
         */
        CatalogCapture(InputStream in, long total) { super(in, total); try { gzip = new GZIPOutputStream(copy, 65536) { { def.setLevel(Deflater.BEST_SPEED); } }; } catch (Exception e) { copy = null; } }
        void discard() { try { if (gzip != null) gzip.close(); } catch (Exception ignored) {} gzip = null; copy = null; }
        /**
         * Only the n bytes actually read are copied. A failed copy, including the 16 MiB limit
         * error from BoundedCache, only turns capture off. The caller still receives the data.
         */
        @Override public int read(byte[] b,int o,int l) throws IOException { int n = super.read(b,o,l); if (n > 0 && gzip != null) { try { gzip.write(b,o,n); } catch (Exception e) { discard(); } } return n; }
        @Override public int read() throws IOException { int v = super.read(); if (v >= 0 && gzip != null) { try { gzip.write(v); } catch (Exception e) { discard(); } } return v; }
        /**
         * The gzip stream is finished in finally, so the trailer is written even if closing the
         * source throws. If finishing fails, the copy is dropped and snapshot() returns null
         * instead of a truncated archive.
         */
        @Override public void close() throws IOException { try { super.close(); } finally { if (gzip != null) try { gzip.close(); gzip = null; } catch (Exception e) { discard(); } } }
        /**
         * Before close() the gzip trailer is not yet written, so a snapshot taken mid-read is not
         * a complete archive. Null means capture was off or discarded.
         */
        byte[] snapshot() { return copy == null ? null : copy.toByteArray(); }
    }

    // Limita a cópia em memória a 16 MiB.
    static final class BoundedCache extends ByteArrayOutputStream {
        BoundedCache() { super(65536); }
        /**
         * IllegalStateException is unchecked, so callers must catch Exception rather than
         * IOException to see it. CatalogCapture does this.
         */
        @Override public synchronized void write(int v) { if (count >= 16*1024*1024) throw new IllegalStateException("cache limit"); super.write(v); }
        /**
         * The sum is widened to long so count + l cannot wrap past int. For example, 16,777,000 +
         * 300 = 16,777,300 exceeds 16,777,216 and throws before anything is written.
         */
        @Override public synchronized void write(byte[] b,int o,int l) { if ((long)count + l > 16*1024*1024L) throw new IllegalStateException("cache limit"); super.write(b,o,l); }
    }
}

package br.com.velrotia.player;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {
    Item detailItem;
    String detailName;
    ArrayList<Item> detailRows;
    LinearLayout homeRows;
    ScrollView homeScroll;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> shown = new ArrayList<>();
    /**
     * Favorites and progress are keyed by object identity, so only the exact Item instances added
     * are found.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    final Map<Item, Long> progress = new IdentityHashMap<>();
    int section = 0;
    boolean dead = false;
    int selectedSeason = 0;
    int columns = 3;
    /**
     * The cache budget is counted in bytes, 32 MiB. A 750x1000 ARGB_8888 bitmap takes 3,000,000
     * bytes, so about ten such posters fit.
     */
    final LruCache<String, Bitmap> artCache =
            new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    volatile long authGeneration = 0;
    final Set<String> savedWatched = new HashSet<>();
    int catalogPage = 0;
    boolean catalogGrid = false;
    final ThreadPoolExecutor artDisk = new ThreadPoolExecutor(
            1, 1, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(12),
            new ThreadPoolExecutor.DiscardPolicy());
    final Map<String, ArrayList<ArtWaiter>> artPending = new HashMap<>();
    final Map<String, Long> artFailures = new HashMap<>();
    final Map<String, Integer> overviewCounts = new HashMap<>();
    /**
     * This is seven days in milliseconds, 604,800,000.
     */
    private static final long ART_NETWORK_TTL = 7L * 24 * 60 * 60 * 1000;
    private static final int ART_MAX_RETRIES = 2;

    static class Item {
        String title;
        String group;
        String url;
        String art;
        String externalSeriesArt;
        String backdrop;
        String kind;
        String plot;
        String rating;
        String genre;
        String year;
        String duration;
        String movieId;
        String browseSearch;
        String metadataSeriesId;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        int coverState = 0;
        boolean coverDetailTried = false;
        String seriesId;
        ArrayList<String> seriesAlternates;
        String sharedSeriesArt;
        Item parentSeries;
        boolean metadataLoaded = false;
        boolean metadataLoading = false;
        int season = -1;
        int episode = -1;
        ArrayList<Item> episodes;
        Item(String t, String g, String u, String k) { title = t; group = g; url = u; kind = k; }
    }

    static class ArtWaiter {
        final WeakReference<ImageView> view;
        final Object tag;
        final boolean portrait;
        final List<String> urls;
        final int candidate;
        final String strict;

        ArtWaiter(ImageView view, Object tag, boolean portrait, List<String> urls,
                  int candidate, String strict) {
            this.strict = strict;
            this.view = new WeakReference<>(view);
            this.tag = tag;
            this.portrait = portrait;
            this.urls = urls;
            this.candidate = candidate;
        }

        boolean strictPortrait() {
            // This is true only when the URL being loaded is the one marked strict.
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

    /**
     * Insertion order is kept, so deferred posters are handled in the order their cards were
     * built.
     */
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();
    final LinkedHashMap<String, Long> mobileDurations = new LinkedHashMap<>();

    private void retryEnqueueArtwork(final String key, final ArtWaiter w, final long g, final int retry) {
        enqueueArtwork(key, w, g, retry + 1);
    }

    private void loadArtworkAsync(final String key, final long g, final int retry) {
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
                        handler.postDelayed(() -> retryEnqueueWaiter(key, waiter, g, retry),
                                3100L);
                    } else {
                        nextArtwork(waiter, g);
                    }
                }
            }
        });
    }

    private void retryEnqueueWaiter(final String key, final ArtWaiter waiter, final long g,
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
        TextView meta = text(item.group + "  ·  Ao vivo", 12, 0xFFA9ADBC);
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
        box.setBackgroundColor(0xFF08090B);
        FrameLayout media = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF292B31, 0xFF191C22, 0xFF101116});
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
        poster.setBackgroundColor(0xFF191C22);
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
            TextView liveBadge = text("• AO VIVO", 9, 0xFFF7F7FA);
            liveBadge.setBackground(round(0xE5C45109, 5));
            FrameLayout.LayoutParams liveParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.LEFT);
            liveParams.setMargins(dp(5), dp(5), 0, 0);
            media.addView(liveBadge, liveParams);
        }

        TextView titleText = text(title + (favorites.contains(source) ? " ★" : ""), 13, 0xFFF7F7FA);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(0, dp(7), 0, 0);
        box.addView(titleText, new LinearLayout.LayoutParams(-1, dp(40)));
        if (episode) {
            String subtitle = ContinueSeriesLabel.subtitle(
                    source.season, source.episode, source.title);
            TextView sub = text(subtitle, 12, 0xFFA9ADBC);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setPadding(dp(4), 0, dp(4), dp(3));
            box.addView(sub, new LinearLayout.LayoutParams(-1, dp(24)));
            box.setContentDescription(title + ", " + subtitle);
        } else if (source.kind.equals("movie") || source.kind.equals("series")) {
            String year = TvCatalogLayout.year(source.year);
            String meta = (year.isEmpty() ? "" : year + "  ·  ")
                    + (source.kind.equals("movie") ? "Filme" : "Série");
            TextView info = text(meta, 11, 0xFFA9ADBC);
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
                box.addView(text("Retomar · " + OfflinePlaybackUi.clock(position), 11, 0xFFFF6D0A));
                int percent = MobileSixPolicy.percent(position,
                        mobileDurations.getOrDefault(key, 0L));
                if (percent >= 0) {
                    ProgressBar bar = new ProgressBar(this, null,
                            android.R.attr.progressBarStyleHorizontal);
                    bar.setMax(100);
                    bar.setProgress(percent);
                    bar.setProgressTintList(ColorStateList.valueOf(0xFFFF6D0A));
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
                    11, 0xFFA9ADBC));
        }
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titles, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (section >= 0 || category != null) {
            TextView all = text("Ver todos ›", 12, 0xFFFF6D0A);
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
}

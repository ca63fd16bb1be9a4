package br.com.velrotia.player;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String CACHE_KEY_ALIAS = "live_team_catalog_v1";
    /**
     * Upper bound on a cache file. It is the 32 MiB payload cap from writeCatalogCache plus 64
     * bytes, which covers the 12-byte IV and the 16-byte GCM tag.
     */
    private static final long MAX_CACHE_FILE = 32L * 1024L * 1024L + 64L;
    private static final int COVER_UNAVAILABLE = 0;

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

    volatile String tenant;

    String accountUserId;

    String profileAccount;

    volatile String accessToken;

    volatile String refreshToken;

    volatile long tokenExpiry;

    volatile long leaseUntil;

    long offlinePlanEnd;

    JSONObject activeConfig;

    XC xc;

    CatalogMemory retainedCatalog;

    LinearLayout root;

    final ArrayList<Item> catalog = new ArrayList<>();

    final Map<String, ArrayList<Item>> catalogByKind = new HashMap<>();

    int indexedSize = -1;

    long indexedRun = -1L;

    Future<?> catalogJob;

    final ArrayList<Future<?>> catalogTasks = new ArrayList<>();

    final Set<String> loadedKinds = new HashSet<>();

    final Map<String, TextView> loadLabels = new LinkedHashMap<>();

    final Set<String> finishedKinds = new HashSet<>();

    /**
     * Set while the loading or failure screen is shown. Phase reports are ignored when it is
     * false.
     */
    boolean catalogGate = false;

    int pendingKinds = 0;

    volatile long catalogRun = 0L;

    long lastCatalogProgress = 0L;

    boolean forceCatalog = false;

    final ArrayList<String> catalogErrors = new ArrayList<>();

    ProgressBar catalogProgress;

    TextView catalogProgressText;

    TextView catalogCountText;

    final Handler handler = new Handler(Looper.getMainLooper());

    boolean details = false;

    boolean watching = false;

    boolean dead = false;

    boolean authenticating = false;

    boolean catalogLoading = false;

    boolean catalogReadyPending = false;

    String catalogIdentity;
    volatile long authGeneration = 0L;

    String catalogFailure = "";

    Future<?> seriesMetaJob;

    long seriesMetaRun = -1L;

    boolean seriesMetaReady = false;

    boolean seriesIndexApplied = false;

    SeriesIndex seriesIndex;

    String coverIndexStatus = "Ainda não consultado";

    int coverIndexRows = 0;

    int coverIndexMatches = 0;

    int externalCoverMatches = 0;

    final LinkedHashMap<String, String> fallbackCoverCache =
            new LinkedHashMap<String, String>(64, 0.75f, true) {

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 600;
                }
            };

    volatile long tmdbRetryAfter = 0L;

    int tmdbCoverMatches = 0;

    String tmdbStatus = "Ainda não consultado";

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

    private void applyAuthResult(long generation, String response, String refresh, String identifierValue, long expiry, long leaseEnd, long planEnd, JSONObject cfg, String userId, String accountName, String expectedCatalogIdentity, boolean reconnect) {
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
                    || System.currentTimeMillis() - file.lastModified() > (allowExpired ? 24L * 60L * 60_000L : 30L * 60_000L)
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
        if (dead || run != authGeneration || payload.length > 32 * 1024 * 1024) {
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
                        || System.currentTimeMillis() - file.lastModified() > (allowCurrentExpired ? 24L * 60L * 60_000L : 30L * 60_000L)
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
                14, 0xFFA9ADBC);
        description.setGravity(Gravity.CENTER);
        content.addView(description, margin(-1, -2, 0, 0, 0, 20));

        catalogProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Non-progressive loads start indeterminate. reportM3uProgress switches the bar to
        // determinate once a total size is known.
        catalogProgress.setIndeterminate(!progressive);
        catalogProgress.setMax(100);
        catalogProgress.setProgress(0);
        catalogProgress.setProgressTintList(ColorStateList.valueOf(0xFFFF6D0A));
        catalogProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF191C22));
        content.addView(catalogProgress, margin(-1, dp(10), 0, 0, 0, 8));
        catalogProgressText = text(progressive ? "0% · etapas concluídas" : "Calculando progresso…",
                18, 0xFFF7F7FA);
        content.addView(catalogProgressText);
        catalogCountText = text("Preparando conteúdo…", 13, 0xFFA9ADBC);
        content.addView(catalogCountText, margin(-1, -2, 0, 0, 0, 18));

        // Progressive loads show one row per kind; other loads show a single "m3u" row. These keys
        // must match the kind passed to reportCatalogPhase and the "m3u" key used by
        // reportM3uProgress.
        String[] phases = progressive
                ? new String[] {"live", "movie", "series"}
                : new String[] {"m3u"};
        for (String phase : phases) {
            LinearLayout row = vertical();
            row.setBackground(round(0xFF191C22, 12));
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            row.addView(heading(sectionLabel(phase), 16));
            TextView detail = text("Aguardando…", 13, 0xFFA9ADBC);
            row.addView(detail);
            loadLabels.put(phase, detail);
            content.addView(row, margin(-1, -2, 0, 0, 0, 8));
        }

        TextView note = text("Você pode minimizar o aplicativo. O carregamento continuará enquanto o Android mantiver o processo ativo.", 12, 0xFFA9ADBC);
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
        TextView detail = text(catalogFailure, 14, 0xFFA9ADBC);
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
        if (depth > 1 || ++count[0] > 1_000_000) throw new IOException("snapshot limit");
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
        if (episodes > 1_000_000 || episodes < -1 || (depth > 0 && episodes >= 0)) {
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

}

package br.com.velrotia.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends FragmentActivity {
    static class XC {
        String base, user, pass;

        XC(String base, String user, String pass) {
            this.base = base;
            this.user = user;
            this.pass = pass;
        }
    }

    static class Item {
        String title;
        String group;
        String url;
        String kind;
        int categoryRank = Integer.MAX_VALUE;
        String art, backdrop, genre, rating, duration, year, plot, seriesId;
        ArrayList<String> seriesAlternates;
        String movieId;
        ArrayList<Item> episodes;
        String externalSeriesArt;
        boolean externalCoverLoading;
        boolean sharedSeriesChecked;
        int coverState;
        boolean coverDetailTried;
        boolean metadataLoaded, metadataLoading;
        /**
         * Season and episode stay -1 until assigned.
         */
        int season = -1, episode = -1;
        String browseSearch;
        Item parentSeries;
        String sharedSeriesArt;
        String metadataSeriesId;

        Item(String t, String g, String u, String k) {
            title = t;
            group = g;
            url = u;
            kind = k;
        }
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

    static volatile CatalogMemory processCatalog;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService catalogPool = Executors.newFixedThreadPool(3);
    boolean forceCatalog = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<Item>();
    MediaPlayer player;
    String categoryValue = "", currentQuery = "";
    EditText search;
    boolean details = false;
    XC xc;
    /**
     * Keyed by object identity, so two Item instances with equal fields count as separate entries.
     */
    final Map<Item, Long> progress = new IdentityHashMap<Item, Long>();
    boolean choosingProfile = false, profilesSynced = false;
    /**
     * Insertion order matters, because savedProgressOrder ranks entries by their position here.
     * Re-putting an existing key keeps its old position.
     */
    final LinkedHashMap<String, Long> savedProgress = new LinkedHashMap<String, Long>();
    int section = 0;
    boolean watching = false, dead = false;
    long generation = 0;
    volatile String accessToken;
    volatile long leaseUntil;
    volatile long authGeneration = 0;
    JSONObject activeConfig;
    Item playing;
    DirectCast directCast;
    View pipOverlay;
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    /**
     * AbortPolicy throws RejectedExecutionException once 4 tasks run and 128 wait, so callers must
     * handle rejection.
     */
    final ThreadPoolExecutor artIo = new ThreadPoolExecutor(4, 4, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(128), new ThreadPoolExecutor.AbortPolicy());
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
    boolean heartbeatBusy = false, authenticating = false;
    boolean foreground = false, catalogLoading = false;
    long nextRecoveryAt = 0;
    final ExecutorService seriesMetaIo = Executors.newSingleThreadExecutor();
    final Set<String> savedWatched = new HashSet<String>();
    final ExecutorService watchIo = Executors.newSingleThreadExecutor();
    boolean catalogGrid = false;
    /**
     * Runs from the handler and does nothing while watching, in details, destroyed or
     * unauthorized.
     */
    final Runnable filterTask = () -> {
        if (!watching && !details && !dead && authorized()) refresh();
    };
    /**
     * DiscardPolicy silently drops work beyond 12 queued disk tasks.
     */
    final ThreadPoolExecutor artDisk = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(12), new ThreadPoolExecutor.DiscardPolicy());
    final ThreadPoolExecutor seriesArtIo = new ThreadPoolExecutor(4, 4, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(64), new ThreadPoolExecutor.AbortPolicy());
    final ThreadPoolExecutor fallbackCoverIo = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(24), new ThreadPoolExecutor.AbortPolicy());
    boolean fullScreen = false;
    boolean pipTransition = false;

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

    int mobileRatio = 0;
    View mobileTop, mobileBottom, mobileUnlock;
    boolean mobileLocked = false;
    Item mobileNextItem;
    final Runnable mobileHide = () -> {
        // Controls stay visible while seeking, locked, offering a next item, or paused.
        if (watching && !seeking && !mobileLocked && mobileNextItem == null && player != null && player.isPlaying())
            mobileControls(false);
    };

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
        TextView text = text("Consultando programação…", 15, -526342);
        text.setPadding(dp(20), dp(16), dp(20), dp(16));
        AlertDialog box = new AlertDialog.Builder(this).setTitle(item.title).setView(text)
                .setPositiveButton("Fechar", null).create();
        box.show();
        XC context = xc;
        long generation = authGeneration;
        io.execute(() -> {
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
        });
    }

}

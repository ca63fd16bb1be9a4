/*
 * Lists the current profile's offline downloads and plays one of them with LibVLC, building every
 * view in code. showList builds the list page and drawList fills it from OfflineStore records and
 * the matching OfflineDownloadService jobs. play swaps the content for a video surface with
 * overlay controls, and release tears the player down before either screen is built again. A
 * one-second tick posted on the main handler drives both modes: in list mode it rebuilds the list
 * when its snapshot changes, and during playback it applies the resume point, refreshes the
 * controls and saves progress. Shared flags (playing, seeked, scrubbing, complete, playFailed)
 * gate auto-hiding, seeking and saving.
 */
package br.com.velrotia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class OfflineActivity extends Activity {
    static final int BG = 0xff08090b;
    static final int WHITE = 0xfff5f6fa;
    static final int ACCENT = 0xffff6d0a;
    static final int MUTED = 0xffaeb8ca;
    static final int PANEL = 0xff191c22;

    /**
     * Every delayed task runs on the main thread through this handler: the tick loop, the
     * auto-hide timer and player events. onDestroy clears all of them at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout page;
    LinearLayout rows;
    TextView info;

    LibVLC vlc;
    MediaPlayer player;
    View overlay;
    SeekBar seek;
    TextView elapsed, duration, playStatus;
    Button toggle, fullButton;
    /**
     * playing is true while the player screen is shown. seeked becomes true once the resume point
     * has been handled or the user has sought, and no progress is saved before then, so a fresh
     * start cannot overwrite the stored position with zero. complete is set on EndReached and
     * playFailed on an error.
     */
    boolean playing, seeked, controlsVisible = true, scrubbing, complete, playFailed, fullScreen;
    /**
     * Holds the orientation requested before entering full screen, so leaving full screen can
     * restore it.
     */
    int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * last is the elapsedRealtime of the latest periodic save. resumePosition is the stored
     * position in milliseconds, loaded by play.
     */
    long last, resumePosition;
    JSONObject current;

    /**
     * Re-checks the state when it fires, so a hide that was scheduled before a pause, a drag, the
     * end or an error leaves the controls up.
     */
    final Runnable hideControls = () -> {
        if (playing && player != null && player.isPlaying() && !scrubbing
                && !complete && !playFailed) setControls(false);
    };

    // Runs every second: closes when offline access is revoked, applies the resume
    // position once, saves progress periodically and refreshes the download list.
    final Runnable tick = new Runnable() { public void run() {
        // Ownership of the playing item is rechecked every second, so playback stops as soon as
        // the item no longer belongs to the active account and profile.
        if (!OfflineStore.allowed(OfflineActivity.this)
                || (playing && current != null && !mine(current))) {
            release();
            finish();
            return;
        }
        if (playing && player != null && current != null) try {
            long duration = player.getLength();
            long position = player.getTime();
            // The resume point is handled once, as soon as the length is known and the media is
            // seekable. seeked is set even when the saved position is not used, so it is never
            // retried. Example: with a length of 600000, a resume point of 595000 is not below
            // 592000, so playback keeps its start; 4000 is ignored for being at or under 5000.
            if (!seeked && !scrubbing && duration > 0 && player.isSeekable()) {
                seeked = true;
                if (resumePosition > 5000L && resumePosition < duration - 8000L) {
                    player.setTime(resumePosition);
                    position = resumePosition;
                }
            }
            refreshControls();
            // Saves at most once every 15 s. The interval counts from the time play set last, so
            // the first save comes about 15 s into playback.
            if (seeked && !scrubbing && !complete && !playFailed
                    && SystemClock.elapsedRealtime() - last > 15000) {
                last = SystemClock.elapsedRealtime();
                OfflineStore.record(OfflineActivity.this, current, position, duration, false);
            }
        } catch (Exception ignored) {}
        else drawList();
        // Reposts itself to form the loop; it stops only when onDestroy removes all callbacks.
        handler.postDelayed(this, 1000);
    }};

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: 13 dp at density 1.5 gives
     * 19.5 + 0.5, which becomes 20 px.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    TextView text(String value, int size) {
        TextView view = new TextView(this); view.setTextColor(WHITE); view.setTextSize(size);
        view.setText(value); return view;
    }

    /**
     * Radius is given in dp. A stroke colour of 0 means no border, otherwise the border is 1 dp
     * wide.
     */
    GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(dp(1), stroke); return shape;
    }

    /**
     * The minimum sizes are zeroed so that padding and the caller's layout params alone size the
     * button. The ripple draws over the rounded panel shape.
     */
    Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false); button.setTextColor(WHITE);
        button.setTextSize(13); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff),
                surface(PANEL, 0xff30343b, 12), null));
        button.setOnClickListener(view -> action.run()); return button;
    }

    LinearLayout col() { LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(BG);
        return layout;
    }
    LinearLayout line() { LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    /**
     * Width and height go in as raw pixels or the -1/-2 layout constants, while the margins are in
     * dp and are converted here.
     */
    LinearLayout.LayoutParams margin(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params;
    }

    /**
     * The fullScreen guards make repeated calls harmless and keep previousOrientation from being
     * overwritten by the landscape request. The system bars and the button's label are refreshed
     * on every call.
     */
    void immersive(boolean enabled) {
        if (enabled && !fullScreen) {
            previousOrientation = getRequestedOrientation();
            fullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (!enabled && fullScreen) {
            fullScreen = false;
            setRequestedOrientation(previousOrientation);
        }
        applySystemBars();
        if (fullButton != null) {
            fullButton.setText(fullScreen ? "↙" : "⛶");
            fullButton.setContentDescription(fullScreen
                    ? "Sair da tela cheia" : "Tela cheia");
        }
    }

    /**
     * Full screen hides the status and navigation bars in sticky immersive mode. Otherwise all
     * flags are cleared.
     */
    void applySystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(fullScreen
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The system can show the bars again when focus returns, so they are reapplied during
        // playback.
        if (focused && playing) applySystemBars();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // During playback a configuration change reapplies the bar flags and shows the controls
        // again, which restarts the hide timer.
        if (playing) { applySystemBars(); showControls(); }
    }

    /**
     * Only changes visibility; the auto-hide timer is handled by showControls.
     */
    void setControls(boolean visible) {
        controlsVisible = visible;
        if (overlay != null) overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call restarts the 4.5 s auto-hide timer. The timer is scheduled only while the media is
     * actually playing, so paused, ended or failed playback keeps the controls visible.
     */
    void showControls() {
        setControls(true);
        handler.removeCallbacks(hideControls);
        if (playing && player != null && player.isPlaying() && !scrubbing
                && !complete && !playFailed) handler.postDelayed(hideControls, 4500);
    }

    /**
     * A tap hides the controls only when they could have auto-hidden anyway. In any other state it
     * shows them.
     */
    void toggleControls() {
        if (controlsVisible && player != null && player.isPlaying() && !scrubbing
                && !complete && !playFailed) {
            handler.removeCallbacks(hideControls);
            setControls(false);
        } else showControls();
    }

    /**
     * Every user action goes through this check, which re-verifies ownership of the current item.
     */
    boolean canPlay() {
        return playing && player != null && current != null && mine(current);
    }

    /**
     * The raw sum can fall below zero or run past the length, so it goes through
     * OfflinePlaybackUi.clampTime with the length. Setting seeked stops a later tick from jumping
     * to the saved resume point over the user's seek.
     */
    void move(long delta) {
        if (!canPlay() || !player.isSeekable()) return;
        long duration = player.getLength();
        if (duration <= 0) return;
        seeked = true;
        player.setTime(OfflinePlaybackUi.clampTime(player.getTime() + delta, duration));
        complete = false; showControls(); refreshControls();
    }

    /**
     * After EndReached, stop followed by play restarts from the beginning. A failed player ignores
     * the toggle.
     */
    void togglePlayback() {
        if (!canPlay() || playFailed) return;
        if (complete) {
            complete = false; seeked = true; player.stop(); player.play();
        } else if (player.isPlaying()) player.pause(); else player.play();
        showControls(); refreshControls();
    }

    /**
     * While the user drags, the seek bar and the elapsed label are left to the drag listener; the
     * length label and the toggle button still update. The bar has a maximum of 1000, and
     * OfflinePlaybackUi.progress maps the position onto it.
     */
    void refreshControls() {
        if (player == null || seek == null) return;
        long duration = player.getLength();
        long position = player.getTime();
        if (!scrubbing) {
            seek.setEnabled(duration > 0 && player.isSeekable());
            seek.setProgress(OfflinePlaybackUi.progress(position, duration));
            elapsed.setText(OfflinePlaybackUi.clock(position));
        }
        this.duration.setText(duration > 0 ? OfflinePlaybackUi.clock(duration) : "--:--");
        toggle.setText(complete ? "↻" : player.isPlaying() ? "Ⅱ" : "▶");
        toggle.setContentDescription(complete ? "Reproduzir novamente"
                : player.isPlaying() ? "Pausar" : "Reproduzir");
    }

    /**
     * Access is checked before any view is built. The tick loop is started only here and runs for
     * the life of the activity.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!OfflineStore.allowed(this)) { finish(); return; }
        showList();
        handler.post(tick);
    }

    /**
     * release runs first so that any open player saves its position and is freed, and
     * immersive(false) restores the orientation. Clearing lastList forces drawList to fill the new
     * rows container.
     */
    void showList() {
        release(); immersive(false);
        if (!OfflineStore.allowed(this)) { finish(); return; }
        playing = false;
        lastList = "";
        page = col(); page.setPadding(dp(16), dp(12), dp(16), dp(12));
        page.addView(button("‹ Voltar", this::finish), margin(-1, dp(44), 0, 0, 0, 14));
        TextView title = text("Meus downloads", 26);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        page.addView(title);
        TextView subtitle = text("Assista sem conexão à internet", 13);
        subtitle.setTextColor(MUTED);
        page.addView(subtitle, margin(-1, -2, 0, 3, 0, 12));
        info = text("", 12); info.setTextColor(MUTED); page.addView(info);
        ScrollView scroll = new ScrollView(this); rows = col(); scroll.addView(rows);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page); drawList();
    }

    /**
     * A null item is never owned. Ownership is decided from the item's account, profile and source
     * fields.
     */
    boolean mine(JSONObject item) {
        return item != null && OfflineStore.owns(this, item.optString("account"),
                item.optString("profile"), item.optString("source"));
    }

    String lastList = "";
    /**
     * Does nothing during playback or before the list page exists.
     */
    void drawList() {
        if (rows == null || playing) return;
        JSONObject records = OfflineStore.rows(this);
        // Snapshot of stored rows and job progress; the list is only rebuilt when it changes.
        StringBuilder state = new StringBuilder(records.toString());
        for (OfflineDownloadService.Job downloading : OfflineDownloadService.jobs.values())
            if (OfflineStore.owns(this, downloading.account, downloading.profile, downloading.source))
                state.append(downloading.id).append(downloading.downloaded)
                        .append(downloading.state);
        // While downloads run, the downloaded byte counts change the snapshot, so the list is
        // rebuilt on most ticks. With no active jobs and unchanged records, the list is left
        // alone.
        if (lastList.contentEquals(state)) return;
        lastList = state.toString();
        rows.removeAllViews();
        long stored = 0; int total = 0;
        // Records that fail the ownership check, or whose file cannot be resolved, are skipped
        // without being shown.
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            String id = keys.next(); JSONObject item = records.optJSONObject(id);
            if (!mine(item)) continue;
            File file;
            try { file = OfflineStore.file(this, id, item.optString("ext")); }
            catch (Exception ignored) { continue; }
            // Missing or incomplete files are dropped from the store.
            if (!file.isFile() || file.length() != item.optLong("bytes")) {
                OfflineStore.delete(this, id); continue;
            }
            // Sizes are shown in MB of 1048576 bytes each. Example: 734003200 bytes appears as 700
            // MB.
            total++; stored += file.length();
            TextView name = text(item.optString("title"), 17);
            name.setPadding(0, dp(12), 0, 0); rows.addView(name);
            rows.addView(text(String.format(Locale.ROOT, "Disponível offline · %.0f MB",
                    file.length() / 1048576.0), 12));
            LinearLayout actions = new LinearLayout(this);
            actions.addView(button("▶ Assistir", () -> play(item, file)),
                    new LinearLayout.LayoutParams(0, dp(48), 1));
            actions.addView(button("Excluir", () -> new AlertDialog.Builder(this)
                    .setTitle("Excluir download?").setNegativeButton("Cancelar", null)
                    .setPositiveButton("Excluir", (dialog, which) -> {
                        // Clearing lastList makes the list redraw at once after the deletion.
                        OfflineStore.delete(this, id); lastList = ""; drawList();
                    }).show()));
            rows.addView(actions);
        }
        // Active jobs are listed after the finished files. total counts both, so the empty message
        // appears only when there are neither.
        for (OfflineDownloadService.Job downloading : OfflineDownloadService.jobs.values()) {
            if (!OfflineStore.owns(this, downloading.account, downloading.profile, downloading.source))
                continue;
            total++;
            rows.addView(text(downloading.title + " · " + downloading.state, 16));
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            // Example: 30 MB downloaded of 120 MB gives 25. Math.min caps the value at 100, and a
            // job with an unknown total shows an indeterminate bar.
            if (downloading.total > 0) progress.setProgress((int) Math.min(100,
                    downloading.downloaded * 100 / downloading.total));
            else progress.setIndeterminate(true);
            rows.addView(progress);
            // Only sets the job's cancel flag. The row changes on a later tick, once the job's
            // state or byte count changes the snapshot.
            rows.addView(button("Cancelar download", () -> downloading.cancel = true));
        }
        if (total == 0) rows.addView(text("Nenhum download neste perfil. Baixe filmes ou episódios pelo catálogo.", 15));
        info.setText(String.format(Locale.ROOT, "%.0f MB armazenados · autorização offline temporária",
                stored / 1048576.0));
    }

    /**
     * Resets all playback flags, loads the saved resume point and keeps the screen on until
     * release clears the flag.
     */
    void play(JSONObject item, File file) {
        if (!mine(item) || !file.isFile()) return;
        release();
        playing = true; current = item; complete = false; seeked = false; scrubbing = false;
        playFailed = false;
        last = SystemClock.elapsedRealtime(); resumePosition = OfflineStore.resume(this, item);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout view = new FrameLayout(this); view.setBackgroundColor(Color.BLACK);
        VLCVideoLayout video = new VLCVideoLayout(this);
        view.addView(video, new FrameLayout.LayoutParams(-1, -1));
        // A clickable layer over the video, so taps still toggle the controls while the overlay is
        // GONE.
        FrameLayout tap = new FrameLayout(this); tap.setClickable(true);
        tap.setContentDescription("Mostrar ou ocultar controles de reprodução");
        tap.setOnClickListener(click -> toggleControls());
        view.addView(tap, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout controls = col(); controls.setBackgroundColor(Color.TRANSPARENT);
        // The whole controls column is the overlay that setControls shows and hides.
        overlay = controls; view.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = line(); top.setPadding(dp(12), dp(10), dp(12), dp(14));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xee000000, 0}));
        Button tapBack = button("‹", this::showList); tapBack.setContentDescription("Voltar aos downloads");
        tapBack.setTextSize(25); top.addView(tapBack, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout headings = col(); headings.setBackgroundColor(Color.TRANSPARENT);
        headings.setPadding(dp(12), 0, dp(8), 0);
        TextView source = text("DOWNLOAD  •  OFFLINE", 10);
        source.setTextColor(ACCENT); source.setLetterSpacing(.10f); headings.addView(source);
        TextView heading = text(item.optString("title"), 17);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        headings.addView(heading);
        top.addView(headings, new LinearLayout.LayoutParams(0, -2, 1));
        fullButton = button("⛶", () -> { immersive(!fullScreen); showControls(); });
        fullButton.setTextSize(23); fullButton.setContentDescription("Tela cheia");
        top.addView(fullButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        controls.addView(top, new LinearLayout.LayoutParams(-1, -2));
        // Taps in the empty middle band between the top and bottom bars also toggle the controls.
        FrameLayout center = new FrameLayout(this); center.setOnClickListener(click -> toggleControls());
        controls.addView(center, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout transport = line(); transport.setGravity(Gravity.CENTER);
        transport.setPadding(dp(6), dp(4), dp(6), dp(4));
        center.addView(transport, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button back = button("−10 s", () -> move(-10000)); back.setContentDescription("Voltar 10 segundos");
        transport.addView(back, new LinearLayout.LayoutParams(dp(76), dp(48)));
        toggle = button("Ⅱ", this::togglePlayback); toggle.setTextSize(27);
        toggle.setContentDescription("Pausar");
        toggle.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff),
                surface(0xffbb6228, 0xfff4a16c, 30), null));
        transport.addView(toggle, margin(dp(60), dp(60), 12, 0, 12, 0));
        Button forward = button("+10 s", () -> move(10000)); forward.setContentDescription("Avançar 10 segundos");
        transport.addView(forward, new LinearLayout.LayoutParams(dp(76), dp(48)));
        LinearLayout bottom = col(); bottom.setPadding(dp(14), dp(16), dp(14), dp(15));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0xe9000000, 0xff000000}));
        playStatus = text("Abrindo download…", 12); playStatus.setTextColor(MUTED); bottom.addView(playStatus);
        // The bar stays disabled until refreshControls finds a seekable media with a known length.
        seek = new SeekBar(this); seek.setMax(1000); seek.setEnabled(false);
        seek.setProgressTintList(ColorStateList.valueOf(ACCENT));
        seek.setThumbTintList(ColorStateList.valueOf(ACCENT));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xff626978));
        bottom.addView(seek, new LinearLayout.LayoutParams(-1, dp(42)));
        LinearLayout times = line(); elapsed = text("0:00", 12); duration = text("--:--", 12);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1)); times.addView(duration);
        bottom.addView(times); controls.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        setContentView(view); applySystemBars(); setControls(true);
        // A drag stops the auto-hide timer and updates only the elapsed label. The player seeks
        // once, on release, and then the timer starts again.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                scrubbing = true; handler.removeCallbacks(hideControls);
            }
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user || player == null) return;
                elapsed.setText(OfflinePlaybackUi.clock(OfflinePlaybackUi.position(
                        progress, player.getLength())));
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (canPlay() && player.isSeekable() && player.getLength() > 0) {
                    seeked = true; complete = false;
                    player.setTime(OfflinePlaybackUi.position(bar.getProgress(), player.getLength()));
                }
                scrubbing = false; showControls();
            }
        });
        try {
            // These LibVLC options turn off the title overlay and let late frames be dropped.
            ArrayList<String> options = new ArrayList<>(Arrays.asList("--no-video-title-show",
                    "--drop-late-frames"));
            vlc = new LibVLC(this, options); player = new MediaPlayer(vlc);
            // The player is captured here so the event callback can tell whether it still belongs
            // to the current player.
            MediaPlayer active = player;
            active.attachViews(video, null, false, false);
            active.setEventListener(event -> {
                int type = event.type;
                // Only these four events cause work; all others return before anything is posted.
                if (type != MediaPlayer.Event.Playing && type != MediaPlayer.Event.Paused
                        && type != MediaPlayer.Event.EndReached
                        && type != MediaPlayer.Event.EncounteredError) return;
                // Events arrive off the main thread; ignore those from a player already replaced.
                handler.post(() -> {
                    // Events are ignored once the user has gone back to the list or another item
                    // has replaced this player.
                    if (player != active || !playing) return;
                    if (!mine(item)) { release(); finish(); return; }
                    if (type == MediaPlayer.Event.EndReached) {
                        // Marks the item as finished, passing zero for the position and the
                        // length.
                        complete = true; OfflineStore.record(this, item, 0, 0, true);
                        playStatus.setText("Reprodução concluída"); showControls();
                    } else if (type == MediaPlayer.Event.EncounteredError) {
                        playFailed = true;
                        playStatus.setText("Não foi possível reproduzir o arquivo. Volte aos downloads e tente novamente.");
                        showControls();
                    } else if (type == MediaPlayer.Event.Playing) {
                        playStatus.setText(""); showControls();
                    } else if (type == MediaPlayer.Event.Paused) showControls();
                    refreshControls();
                });
            });
            Media media = new Media(vlc, Uri.fromFile(file));
            media.setHWDecoderEnabled(true, false); active.setMedia(media);
            media.release(); active.play();
        } catch (Exception error) {
            Toast.makeText(this, "Falha ao abrir download.", Toast.LENGTH_LONG).show();
            showList();
        }
    }
    /**
     * Uses the same gating as the periodic save, so nothing is recorded before the resume point is
     * handled, during a drag, or after the end or an error.
     */
    void save() {
        if (player == null || current == null || !seeked || scrubbing || complete || playFailed) return;
        try {
            OfflineStore.record(this, current, player.getTime(), player.getLength(), false);
        } catch (Exception ignored) {}
    }
    /**
     * Saves before stopping, while the player still reports its live position. Clearing the event
     * listener first keeps late events from landing. Nulling the view fields makes refreshControls
     * return early until play builds them again.
     */
    void release() {
        handler.removeCallbacks(hideControls);
        save();
        if (player != null) {
            try { player.setEventListener(null); player.stop(); player.detachViews();
                player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vlc != null) { try { vlc.release(); } catch (Exception ignored) {}
            vlc = null; }
        current = null; overlay = null; seek = null; toggle = null; fullButton = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Back leaves full screen first, then returns from playback to the list, and only closes the
     * activity from the list.
     */
    @Override public void onBackPressed() {
        if (playing && fullScreen) { immersive(false); showControls(); }
        else if (playing) showList(); else finish();
    }
    /**
     * Saves progress and pauses the player when the activity goes into the background. The pending
     * hide is dropped so the controls are visible on return.
     */
    @Override protected void onPause() {
        save();
        if (player != null && player.isPlaying()) player.pause();
        handler.removeCallbacks(hideControls);
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        // Access and ownership can change while the activity is in the background, so both are
        // checked again on return.
        if (!OfflineStore.allowed(this) || (playing && current != null && !mine(current))) {
            release(); finish();
        } else if (playing) { applySystemBars(); showControls(); }
    }
    @Override protected void onDestroy() {
        // All callbacks are removed before release, so no tick or hide can run against a player
        // that has been torn down.
        handler.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

}

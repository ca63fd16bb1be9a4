/*
 * No status updates or callbacks are ever sent to the app, unlike the real client, which reports
 * receiver changes through registered callbacks.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.net.HttpURLConnection;
import java.net.URL;
import standin.Mp4Header;

/**
 * Stand-in for the Cast receiver's media client: a load fetches the URL (success only on HTTP
 * 200) and reads its MP4 header for the duration; play, pause, seek and the position run on the
 * Android clock. The result arrives on the
 * main thread.
 */
public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {}
    final Handler handler = new Handler(Looper.getMainLooper());
    String loaded;
    boolean playing;
    long base, startedAt, duration;

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        PendingResult<MediaChannelResult> pending = new PendingResult<>();
        String url = request.getMediaInfo().getContentId();
        new Thread(() -> {
            int code;
            long length = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
                code = connection.getResponseCode();
                if (code == 200) try { length = Mp4Header.read(connection.getInputStream()).length; } catch (Exception unreadable) { length = 0; }
                connection.disconnect();
            } catch (Exception e) { code = -1; }
            boolean ok = code == 200;
            long duration = length;
            handler.post(() -> {
                if (ok) { loaded = url; this.duration = duration; base = request.getCurrentTime(); playing = request.getAutoplay(); startedAt = SystemClock.uptimeMillis(); }
                Status status = new Status(ok ? 0 : 2100);
                pending.deliver(() -> status);
            });
        }, "cast-receiver").start();
        return pending;
    }
    /**
     * The real play, pause, stop and seek return a PendingResult from the receiver; here they
     * return nothing and only move the local clock.
     */
    public void play() { if (loaded != null && !playing) { playing = true; startedAt = SystemClock.uptimeMillis(); } }
    public void pause() { if (playing) { base = getApproximateStreamPosition(); playing = false; } }
    public void stop() { playing = false; loaded = null; base = 0; }
    public void seek(MediaSeekOptions options) { if (loaded != null) { base = Math.max(0, options.getPosition()); startedAt = SystemClock.uptimeMillis(); } }
    public boolean isPlaying() { return playing; }
    public long getApproximateStreamPosition() {
        long at = playing ? base + SystemClock.uptimeMillis() - startedAt : base;
        return duration > 0 ? Math.min(at, duration) : at;
    }
    public long getStreamDuration() { return duration; }
}

/*
 * Connects MainActivity's playback to a Cast receiver. The constructor registers this object as
 * the session listener, send loads the current item on the TV, and the other methods relay pause,
 * seek, progress and disconnection between the remote client and the host. item and remote are set
 * only after a successful load, and active needs both plus a connected session, so toggle, seek
 * and tick do nothing otherwise. When the cast context cannot be obtained, context stays null and
 * button returns null.
 */
package br.com.velrotia.player;

import android.net.Uri;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Locale;

final class DirectCast implements SessionManagerListener<CastSession> {
    final MainActivity host;
    CastContext context;
    CastSession session;
    RemoteMediaClient remote;
    MainActivity.Item item;
    /**
     * lastPosition is handed back to the host when the session ends, so playback can continue
     * locally from there.
     */
    long lastPosition, duration;
    /**
     * loading blocks another send while a load is pending.
     */
    boolean loading;
    DirectCast(MainActivity activity) {
        host = activity;
        try {
            context = CastContext.getSharedInstance(activity);
            context.getSessionManager().addSessionManagerListener(this, CastSession.class);
            session = context.getSessionManager().getCurrentCastSession();
        } catch (Exception | LinkageError ignored) { context = null; }
    }
    View button() {
        if (context == null) return null;
        try {
            MediaRouteButton button = new MediaRouteButton(host);
            button.setContentDescription("Transmitir conteúdo para TV");
            CastButtonFactory.setUpMediaRouteButton(host, button);
            return button;
        } catch (Exception | LinkageError ignored) { return null; }
    }
    static String mime(String url) {
        if (url == null) return null;
        // Only the lowercased path is checked, so a URL whose path ends in /Clip.MP4 and has a
        // query string maps to video/mp4.
        String path = Uri.parse(url).getPath();
        if (path == null) return null;
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mp4") || path.endsWith(".m4v")) return "video/mp4";
        if (path.endsWith(".webm")) return "video/webm";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".ts")) return "video/mp2t";
        return null;
    }
    boolean active() {
        return item != null && remote != null && session != null && session.isConnected();
    }
    boolean loading() { return loading; }
    void send(MainActivity.Item request) {
        // Sends nothing unless the host is authorized and watching and a connected session exists.
        if (request == null || !host.authorized() || !host.watching || session == null
                || !session.isConnected() || loading) return;
        String mime = mime(request.url);
        if (mime == null) {
            host.castMessage("Formato não compatível com o receptor padrão Chromecast.");
            return;
        }
        Uri uri = Uri.parse(request.url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            host.castMessage("Este conteúdo não pode ser transmitido.");
            return;
        }
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client == null) return;
        long position = host.localCastPosition();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, request.title);
        MediaInfo info = new MediaInfo.Builder(request.url)
                .setContentType(mime)
                .setStreamType("live".equals(request.kind)
                        ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
        loading = true;
        // Live streams start at 0; other content resumes at the local position, with negative
        // values clamped to 0.
        MediaLoadRequestData data = new MediaLoadRequestData.Builder()
                .setMediaInfo(info).setAutoplay(true)
                .setCurrentTime("live".equals(request.kind) ? 0 : Math.max(0, position)).build();
        client.load(data).setResultCallback(result -> {
            loading = false;
            // The callback can arrive after the user has moved on, so the load is stopped on the
            // TV if the host died, changed item or lost authorization in the meantime.
            if (host.dead || host.playing != request || !host.authorized() || !host.watching) {
                try { client.stop(); } catch (Exception ignored) {}
                return;
            }
            if (!result.getStatus().isSuccess()) {
                host.castMessage("A TV não conseguiu abrir este vídeo. Verifique formato, rede e servidor.");
                return;
            }
            // State is recorded only on success, which makes active true from here on.
            remote = client;
            item = request;
            lastPosition = position;
            host.onCastPlaying();
        });
    }
    void toggle() {
        if (!active()) return;
        if (remote.isPlaying()) remote.pause(); else remote.play();
    }
    void seek(long target) {
        if (active() && !"live".equals(item.kind)) {
            remote.seek(new MediaSeekOptions.Builder()
                    .setPosition(Math.max(0, target)).build());
        }
    }
    void tick() {
        if (!active()) return;
        lastPosition = remote.getApproximateStreamPosition();
        duration = remote.getStreamDuration();
        host.updateCastProgress(lastPosition, duration, remote.isPlaying());
    }
    void end() {
        MainActivity.Item old = item;
        // Clearing item before ending the session means the resulting onSessionEnded finds no item
        // and does not call onCastDisconnected.
        item = null;
        loading = false;
        remote = null;
        if (old != null && session != null && session.isConnected() && context != null) {
            try { context.getSessionManager().endCurrentSession(true); }
            catch (Exception ignored) {}
        }
    }
    void dispose() {
        end();
        if (context != null) {
            try {
                context.getSessionManager().removeSessionManagerListener(this, CastSession.class);
            } catch (Exception ignored) {}
        }
    }
    @Override public void onSessionStarting(CastSession session) {}
    @Override public void onSessionStarted(CastSession session, String id) {
        this.session = session;
        // A new session immediately casts whatever the host is playing, subject to the same guards
        // in send.
        send(host.playing);
    }
    @Override public void onSessionStartFailed(CastSession session, int error) {
        loading = false;
        host.castMessage("Não foi possível conectar à TV.");
    }
    @Override public void onSessionEnding(CastSession session) {}
    @Override public void onSessionEnded(CastSession session, int error) {
        MainActivity.Item old = item;
        item = null;
        remote = null;
        this.session = null;
        loading = false;
        // Playback returns to the host only if the item that was cast is still the one playing.
        if (old != null && !host.dead && host.authorized() && host.watching
                && host.playing == old) host.onCastDisconnected(old, lastPosition);
    }
    @Override public void onSessionResuming(CastSession session, String id) {}
    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
        this.session = session;
        // The remote client is fetched again only while an item is being cast.
        if (item != null) remote = session.getRemoteMediaClient();
    }
    @Override public void onSessionResumeFailed(CastSession session, int error) {
        // A failed resume is handled like an ended session.
        onSessionEnded(session, error);
    }
    @Override public void onSessionSuspended(CastSession session, int reason) {}
}

/*
 * No TimeChanged or PositionChanged events are sent while playing, unlike LibVLC, so callers see
 * the time only by calling getTime.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Stand-in for LibVLC's MediaPlayer: opens the media on play (Buffering then Playing, or
 * EncounteredError when it cannot be opened), advances the time on the Android clock while
 * playing, reports Paused and EndReached, and seeks within the length. Events arrive on the main
 * thread.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 259, Playing = 260, Paused = 261, EndReached = 265, EncounteredError = 266;
        public final int type;
        final float buffering;
        Event(int type, float buffering) { this.type = type; this.buffering = buffering; }
        public float getBuffering() { return buffering; }
    }
    public interface EventListener { void onEvent(Event event); }
    public static class TrackDescription {
        public final int id;
        public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    EventListener listener;
    Media media;
    boolean opened, playing, released;
    long base, startedAt;
    int audioTrack = -1, spuTrack = -1;
    final Runnable end = this::checkEnd;

    public MediaPlayer(LibVLC vlc) {}
    /**
     * Views and the aspect ratio are ignored and nothing is drawn, unlike LibVLC, which renders
     * into the attached layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager display, boolean subtitles, boolean textureView) {}
    public void detachViews() {}
    public void setEventListener(EventListener listener) { this.listener = listener; }
    public void setMedia(Media media) { this.media = media; opened = false; base = 0; playing = false; }
    public void setAspectRatio(String ratio) {}

    public void play() {
        if (media == null || released || playing) return;
        emit(Event.Buffering, 0f);
        if (!opened) {
            try { media.open(); opened = true; audioTrack = media.header.audio.isEmpty() ? -1 : 1; }
            catch (Exception e) { emit(Event.EncounteredError, 0f); return; }
        }
        if (base >= media.header.length) base = 0;
        playing = true; startedAt = SystemClock.uptimeMillis();
        emit(Event.Buffering, 100f); emit(Event.Playing, 0f);
        schedule();
    }
    public void pause() {
        if (!playing) return;
        base = getTime(); playing = false; handler.removeCallbacks(end);
        emit(Event.Paused, 0f);
    }
    /**
     * No Stopped event is sent, unlike LibVLC's stop.
     */
    public void stop() { playing = false; base = 0; handler.removeCallbacks(end); }
    public void release() { stop(); released = true; listener = null; }
    public boolean isPlaying() { return playing; }
    public boolean isSeekable() { return opened && media.header.length > 0; }
    public long getLength() { return opened ? media.header.length : -1; }
    public long getTime() {
        if (!opened) return -1;
        return Math.min(media.header.length, playing ? base + SystemClock.uptimeMillis() - startedAt : base);
    }
    public void setTime(long time) {
        if (!isSeekable()) return;
        base = Math.max(0, Math.min(media.header.length, time)); startedAt = SystemClock.uptimeMillis();
        if (playing) schedule();
    }
    public void setPosition(float position) { if (isSeekable()) setTime((long) (position * media.header.length)); }

    public TrackDescription[] getAudioTracks() { return tracks(media == null ? null : media.header.audio, "Desativar"); }
    public TrackDescription[] getSpuTracks() { return tracks(media == null ? null : media.header.subtitles, "Desativar"); }
    public int getAudioTrack() { return audioTrack; }
    public int getSpuTrack() { return spuTrack; }
    /**
     * Only the id is recorded; no track is switched, because nothing is decoded.
     */
    public boolean setAudioTrack(int id) { audioTrack = id; return true; }
    public boolean setSpuTrack(int id) { spuTrack = id; return true; }

    private TrackDescription[] tracks(java.util.List<String> names, String off) {
        if (!opened || names.isEmpty()) return null;
        TrackDescription[] tracks = new TrackDescription[names.size() + 1];
        tracks[0] = new TrackDescription(-1, off);
        for (int i = 0; i < names.size(); i++) tracks[i + 1] = new TrackDescription(i + 1, names.get(i));
        return tracks;
    }
    private void schedule() {
        handler.removeCallbacks(end);
        handler.postDelayed(end, Math.max(0, media.header.length - getTime()));
    }
    private void checkEnd() {
        if (!playing) return;
        if (getTime() < media.header.length) { schedule(); return; }
        playing = false; base = media.header.length;
        emit(Event.EndReached, 0f);
    }
    private void emit(int type, float buffering) {
        Event event = new Event(type, buffering);
        handler.post(() -> { if (listener != null && !released) listener.onEvent(event); });
    }
}

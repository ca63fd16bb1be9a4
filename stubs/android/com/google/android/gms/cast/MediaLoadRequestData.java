/*
 * Holds only the media, the autoplay flag and the start time; the real request also carries queue
 * data, credentials and custom data.
 */
package com.google.android.gms.cast;

/** Stand-in for Google Cast's load request: the media, autoplay and start position. */
public class MediaLoadRequestData {
    MediaInfo info;
    boolean autoplay;
    long currentTime;
    public MediaInfo getMediaInfo() { return info; }
    public boolean getAutoplay() { return autoplay; }
    public long getCurrentTime() { return currentTime; }
    public static class Builder {
        final MediaLoadRequestData data = new MediaLoadRequestData();
        public Builder setMediaInfo(MediaInfo info) { data.info = info; return this; }
        public Builder setAutoplay(boolean autoplay) { data.autoplay = autoplay; return this; }
        public Builder setCurrentTime(long time) { data.currentTime = time; return this; }
        public MediaLoadRequestData build() { return data; }
    }
}

/*
 * Keeps only the URL, content type, stream type and metadata; the real MediaInfo also carries the
 * duration and the tracks.
 */
package com.google.android.gms.cast;

/** Stand-in for Google Cast's MediaInfo: the URL, content type, stream type and metadata sent. */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1, STREAM_TYPE_LIVE = 2;
    final String url;
    String contentType;
    int streamType;
    MediaMetadata metadata;
    MediaInfo(String url) { this.url = url; }
    public String getContentId() { return url; }
    public static class Builder {
        final MediaInfo info;
        public Builder(String url) { info = new MediaInfo(url); }
        public Builder setContentType(String type) { info.contentType = type; return this; }
        public Builder setStreamType(int type) { info.streamType = type; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public MediaInfo build() { return info; }
    }
}

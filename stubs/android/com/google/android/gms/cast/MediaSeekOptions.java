/*
 * Only the position is kept; the real options also carry a resume state.
 */
package com.google.android.gms.cast;

/** Stand-in for Google Cast's seek options: the target position in ms. */
public class MediaSeekOptions {
    long position;
    public long getPosition() { return position; }
    public static class Builder {
        final MediaSeekOptions options = new MediaSeekOptions();
        public Builder setPosition(long position) { options.position = position; return this; }
        public MediaSeekOptions build() { return options; }
    }
}

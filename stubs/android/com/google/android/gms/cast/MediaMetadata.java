/*
 * Values go into a Bundle with no getters, unlike the real getString.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

/** Stand-in for Google Cast's MediaMetadata (a device SDK not served here): a typed bundle of strings. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final String KEY_TITLE = "title";
    final int type;
    final Bundle values = new Bundle();
    public MediaMetadata(int type) { this.type = type; }
    public void putString(String key, String value) { values.putString(key, value); }
}

/*
 * Loads no native engine, and release does nothing.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

/** Stand-in for LibVLC (a native renderer no registry serves): holds the options, renders nothing. */
public class LibVLC {
    final List<String> options;
    public LibVLC(Context context, List<String> options) { this.options = options; }
    public void release() {}
}

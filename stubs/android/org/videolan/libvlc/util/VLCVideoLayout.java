/*
 * There is no video surface inside, unlike LibVLC's layout.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for LibVLC's video surface: an empty FrameLayout, as nothing is rendered. */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}

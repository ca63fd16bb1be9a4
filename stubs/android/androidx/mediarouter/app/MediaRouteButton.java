/*
 * Unlike the real MediaRouteButton, a View that opens a route chooser, this is a plain Button
 * labelled TV.
 */
package androidx.mediarouter.app;

import android.content.Context;
import android.widget.Button;

/** Stand-in for androidx.mediarouter's cast button: a plain button labelled "TV"; CastButtonFactory gives it its click. */
public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context) { super(context); setText("TV"); }
}

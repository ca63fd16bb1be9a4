/*
 * A click starts or ends a session directly, with no route chooser dialog, unlike the real
 * factory.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteButton;

/** Stand-in for Google Cast's button set-up: a click connects to the stand-in receiver, a second click ends it. */
public class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        button.setOnClickListener(v -> {
            if (sessions.getCurrentCastSession() == null) sessions.startSession();
            else sessions.endCurrentSession(true);
        });
    }
}

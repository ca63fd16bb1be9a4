/*
 * The context is ignored and no options provider is read, unlike the real CastContext.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

/** Stand-in for Google Cast's CastContext: one per process, holding the SessionManager. */
public class CastContext {
    static CastContext shared;
    final SessionManager sessions = new SessionManager();
    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) shared = new CastContext();
        return shared;
    }
    public SessionManager getSessionManager() { return sessions; }
}

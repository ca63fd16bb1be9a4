/*
 * The real startSession takes an Intent. Here it takes no argument, is package-private and runs at
 * once, calling starting and then started synchronously and never the failed, resume or suspend
 * callbacks.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;

/** Stand-in for Google Cast's SessionManager: starts and ends sessions with the stand-in receiver. */
public class SessionManager {
    final ArrayList<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    CastSession current;
    int started;

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }
    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }
    public CastSession getCurrentCastSession() { return current; }
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(session);
        if (stopCasting) session.client.stop();
        session.connected = false; current = null;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
    }
    void startSession() {
        CastSession session = new CastSession("standin-" + (++started));
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(session);
        current = session;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(session, session.id);
    }
}
